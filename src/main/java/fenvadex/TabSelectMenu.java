package fenvadex;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

import norveto.premiumAdvancements.PremiumAdvancements;

/**
 * Chest of tabs, one per ENTRY_SLOTS position in getTabs() order. There is no paging, so tabs
 * beyond the last slot are not shown.
 */
public class TabSelectMenu {

    // Player -> slot -> tab key of the list rendered for that player
    private static final Map<UUID, Map<Integer, String>> slotTabs = new HashMap<>();

    private final Player player;
    private final Inventory inventory;

    public TabSelectMenu(Player player) {
        this.player = player;
        this.inventory = Bukkit.createInventory(null, 54, "§8Select Tab");
        render();
    }

    private void render() {
        AdvancementManager mgr = PremiumAdvancements.getInstance().getAdvancementManager();
        // A fresh map on each render, so slots from an earlier list stop resolving. Closing the
        // menu removes nothing.
        slotTabs.put(player.getUniqueId(), new HashMap<>());
        int i = 0;
        for (AdvancementTabInfo tab : mgr.getTabs().values()) {
            if (i >= AdvancementMenu.ENTRY_SLOTS.length) break;
            int slot = AdvancementMenu.ENTRY_SLOTS[i++];
            slotTabs.get(player.getUniqueId()).put(slot, tab.getTabKey());
            inventory.setItem(slot, ItemBuilder.create(tab.getIcon(),
                    "§6" + tab.getTabTitle(),
                    "§7Tab: §f" + tab.getTabKey(),
                    "§7Advancements: §f" + tab.getAdvancementCount(),
                    "",
                    "§eClick to open"));
        }
    }

    public void open() {
        player.openInventory(inventory);
    }

    public static String getTabIdAt(UUID uuid, int slot) {
        // Null for an empty slot or for a player who never had a list rendered.
        return slotTabs.getOrDefault(uuid, Map.of()).get(slot);
    }
}
