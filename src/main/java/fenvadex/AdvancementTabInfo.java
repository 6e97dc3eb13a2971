package fenvadex;

import com.fren_gor.ultimateAdvancementAPI.AdvancementTab;
import org.bukkit.Material;

import java.util.ArrayList;
import java.util.List;

/**
 * One advancement tab (one file in Advancements/, or a vanilla group).
 */
public class AdvancementTabInfo {

    private String tabKey;                        // tab.namespace
    private String tabTitle;                      // root.title
    private String tabDescription = "";           // root.description
    private String tabSubtitle = "textures/block/stone.png"; // root.background
    private Material icon = Material.NETHER_STAR; // root.icon
    private String background;                    // file name the tab is saved to
    private boolean enabled;                      // true = vanilla group, never registered nor saved
    private AdvancementTab tab;
    private final List<String> labels = new ArrayList<>(); // advancement ids, in file order

    public String getTabKey() { return tabKey; }
    public void setTabKey(String tabKey) { this.tabKey = tabKey; }

    public String getTabTitle() { return tabTitle; }
    public void setTabTitle(String tabTitle) { this.tabTitle = tabTitle; }

    public String getTabDescription() { return tabDescription; }
    public void setTabDescription(String tabDescription) { this.tabDescription = tabDescription; }

    public String getTabSubtitle() { return tabSubtitle; }
    public void setTabSubtitle(String tabSubtitle) { this.tabSubtitle = tabSubtitle; }

    public Material getIcon() { return icon; }
    public void setIcon(Material icon) { this.icon = icon; }

    public String getBackground() { return background; }
    public void setBackground(String background) { this.background = background; }

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public AdvancementTab getTab() { return tab; }
    public void setTab(AdvancementTab tab) { this.tab = tab; }

    public List<String> getLabels() { return labels; }
    public int getLabelCount() { return labels.size(); }
    public void addLabel(String id) {
        if (!labels.contains(id)) labels.add(id);
    }
    public void removeLabel(String id) { labels.remove(id); }
}
