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
    /**
     * Default background used when the file gives none.
     */
    private String background = "textures/block/stone.png";  // root.background
    private Material icon = Material.NETHER_STAR; // root.icon
    private String fileName;                      // file name the tab is saved to
    private boolean vanilla;                      // true = vanilla group, never registered nor saved
    private AdvancementTab tab;
    private final List<String> advancementIds = new ArrayList<>(); // advancement ids, in file order

    public String getTabKey() { return tabKey; }
    public void setTabKey(String tabKey) { this.tabKey = tabKey; }

    public String getTabTitle() { return tabTitle; }
    public void setTabTitle(String tabTitle) { this.tabTitle = tabTitle; }

    public String getTabDescription() { return tabDescription; }
    public void setTabDescription(String tabDescription) { this.tabDescription = tabDescription; }

    public String getBackground() { return background; }
    public void setBackground(String background) { this.background = background; }

    public Material getIcon() { return icon; }
    public void setIcon(Material icon) { this.icon = icon; }

    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }

    public boolean isVanilla() { return vanilla; }
    public void setVanilla(boolean vanilla) { this.vanilla = vanilla; }

    public AdvancementTab getTab() { return tab; }
    public void setTab(AdvancementTab tab) { this.tab = tab; }

    public List<String> getAdvancementIds() { return advancementIds; }
    /**
     * Counts listed ids, so a tab total includes any id whose definition is missing.
     */
    public int getAdvancementCount() { return advancementIds.size(); }
    /**
     * Duplicates are ignored, so an id keeps its first position and is counted once.
     */
    public void addAdvancementId(String id) {
        if (!advancementIds.contains(id)) advancementIds.add(id);
    }
    /**
     * Only the first occurrence is removed, which is enough because addAdvancementId never stores
     * duplicates.
     */
    public void removeAdvancementId(String id) { advancementIds.remove(id); }
}
