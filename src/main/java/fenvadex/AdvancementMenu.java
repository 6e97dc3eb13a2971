package fenvadex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

import norveto.premiumAdvancements.PremiumAdvancements;

public class AdvancementMenu {

    // 21 entries per page, the same count GuiListener pages by
    static final int[] ENTRY_SLOTS = {
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34
    };

    // Player -> slot -> advancement key of the last page rendered for that player
    private static final Map<UUID, Map<Integer, String>> slotKeys = new HashMap<>();

    private final Player player;
    private final Inventory inventory;

    /**
     * The listener state is cleared after the delegated constructor has run. Only the cleared
     * state remains once the first page is built.
     */
    public AdvancementMenu(Player player) {
        this(player, 0, null);
        GuiListener.clearState(player.getUniqueId());
    }

    public AdvancementMenu(Player player, int page, String tabKey) {
        this.player = player;
        UUID uuid = player.getUniqueId();
        AdvancementManager mgr = PremiumAdvancements.getInstance().getAdvancementManager();
        AdvancementTabInfo tab = tabKey != null ? mgr.getTab(tabKey) : null;

        // Opening page 0 resets the page stored for the player.
        if (page == 0) GuiListener.clearPage(uuid);
        if (tabKey != null) GuiListener.setSelectedTab(uuid, tabKey);

        String title = tabKey == null ? "§8Premium Advancements"
                : "§8Tab: " + (tab != null && tab.getTabTitle() != null ? tab.getTabTitle() : tabKey);
        // 54 slots make six rows. Slots 45, 48, 49 and 53 are bottom-row controls, outside
        // ENTRY_SLOTS.
        this.inventory = Bukkit.createInventory(null, 54, title);

        List<String> keys = new ArrayList<>();
        if (tabKey != null) {
            // An unknown tab key leaves the page empty, and the title falls back to the raw key.
            if (tab != null) keys.addAll(tab.getAdvancementIds());
        } else {
            keys.addAll(mgr.getAdvancements().keySet());
        }
        render(mgr, keys, page, mgr.getTabCount() > 1);
    }

    private void render(AdvancementManager mgr, List<String> keys, int page, boolean manyTabs) {
        // A fresh map on every render keeps slots from an earlier page from resolving to stale
        // keys.
        slotKeys.put(player.getUniqueId(), new HashMap<>());
        // Example: page 2 starts at key index 42 and shows keys 42 to 62.
        int start = page * ENTRY_SLOTS.length;
        for (int i = 0; i < ENTRY_SLOTS.length && start + i < keys.size(); i++) {
            String key = keys.get(start + i);
            AdvancementDefinition def = mgr.findAdvancement(key);
            // Keys with no definition leave their slot empty and unmapped, so pages may show fewer
            // than 21 entries.
            if (def == null) continue;
            slotKeys.get(player.getUniqueId()).put(ENTRY_SLOTS[i], def.getKey());
            inventory.setItem(ENTRY_SLOTS[i], ItemBuilder.create(def.getIcon(),
                    "§6" + def.getTitle(),
                    "§7ID: §f" + def.getKey(),
                    "§7Trigger: §e" + def.getTriggerMode(),
                    "§7Amount: §f" + def.getCount(),
                    "",
                    "§eLeft-click: edit",
                    "§cRight-click: delete"));
        }

        if (page > 0) {
            inventory.setItem(45, ItemBuilder.create(Material.ARROW, "§ePrevious Page", "§7Page " + page));
        }
        // The arrow labels are 1-based. From page index 1, "Previous" reads Page 1 and "Next"
        // reads Page 3.
        if (start + ENTRY_SLOTS.length < keys.size()) {
            inventory.setItem(53, ItemBuilder.create(Material.ARROW, "§eNext Page", "§7Page " + (page + 2)));
        }
        if (manyTabs) {
            inventory.setItem(48, ItemBuilder.create(Material.BOOK, "§eBack to Tabs"));
        }
        inventory.setItem(49, ItemBuilder.create(Material.EMERALD, "§aCreate Advancement",
                "§7Click to create a new advancement"));
    }

    public void open() {
        player.openInventory(inventory);
    }

    public static String getAdvancementIdAt(UUID uuid, int slot) {
        // An unknown player or an empty slot gives null.
        return slotKeys.getOrDefault(uuid, Map.of()).get(slot);
    }
}
