package fenvadex;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

import norveto.premiumAdvancements.PremiumAdvancements;

public class TabSelectMenu {

    // Slot -> tab key; the tab list is the same for every viewer
    private static final Map<Integer, String> slotTabs = new HashMap<>();

    private final Player player;
    private final Inventory inventory;

    public TabSelectMenu(Player player) {
        this.player = player;
        this.inventory = Bukkit.createInventory(null, 54, "§8Select Tab");
        render();
    }

    private void render() {
        AdvancementManager mgr = PremiumAdvancements.getInstance().getAdvancementManager();
        slotTabs.clear();
        int i = 0;
        for (AdvancementTabInfo tab : mgr.getTabs().values()) {
            if (i >= AdvancementMenu.ENTRY_SLOTS.length) break;
            int slot = AdvancementMenu.ENTRY_SLOTS[i++];
            slotTabs.put(slot, tab.getTabKey());
            inventory.setItem(slot, ItemBuilder.create(tab.getIcon(),
                    "§6" + tab.getTabTitle(),
                    "§7Tab: §f" + tab.getTabKey(),
                    "§7Advancements: §f" + tab.getLabelCount(),
                    "",
                    "§eClick to open"));
        }
    }

    public void open() {
        player.openInventory(inventory);
    }

    public static String getTabIdAt(int slot) {
        return slotTabs.get(slot);
    }
}
