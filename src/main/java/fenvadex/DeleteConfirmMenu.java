package fenvadex;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

import norveto.premiumAdvancements.PremiumAdvancements;

/**
 * Three-button chest that confirms the removal of one advancement. What it would delete is stored
 * per player and outlives this object, so a later click can still reach it.
 */
public class DeleteConfirmMenu {

    private static final int CONFIRM_SLOT = 11;
    private static final int INFO_SLOT = 13;
    private static final int CANCEL_SLOT = 15;

    /**
     * Player UUID to the advancement awaiting confirmation. Static and shared by every menu;
     * entries leave only through a confirm or cancel click or clearPending.
     */
    private static final Map<UUID, AdvancementDefinition> pending = new HashMap<>();

    private final Player player;
    private final AdvancementDefinition advancement;
    private final Inventory inventory;

    public DeleteConfirmMenu(Player player, AdvancementDefinition advancement) {
        this.player = player;
        this.advancement = advancement;
        this.inventory = Bukkit.createInventory(null, 27, "§cConfirm Delete");
        inventory.setItem(CONFIRM_SLOT, ItemBuilder.create(Material.LIME_WOOL, "§aConfirm",
                "§7Delete §f" + advancement.getTitle()));
        inventory.setItem(INFO_SLOT, ItemBuilder.create(advancement.getIcon(), "§6" + advancement.getTitle(),
                "§7ID: §f" + advancement.getKey()));
        inventory.setItem(CANCEL_SLOT, ItemBuilder.create(Material.RED_WOOL, "§cCancel",
                "§7Back to the list"));
    }

    public void open() {
        pending.put(player.getUniqueId(), advancement);
        player.openInventory(inventory);
    }

    /**
     * A click with nothing pending, or on a slot other than the two buttons, does nothing and
     * keeps the entry. Both buttons reopen the list at the player's saved page and tab.
     */
    public static void onClick(Player player, int slot) {
        UUID uuid = player.getUniqueId();
        // Read before opening another menu: closing this one clears it
        AdvancementDefinition def = pending.get(uuid);
        if (def == null || (slot != CONFIRM_SLOT && slot != CANCEL_SLOT)) return;
        // Removed before acting, so a repeated click finds nothing and cannot delete the same
        // entry twice.
        pending.remove(uuid);

        int page = GuiListener.getPage(uuid);
        String tabKey = GuiListener.getSelectedTab(uuid);

        if (slot == CONFIRM_SLOT) {
            AdvancementManager mgr = PremiumAdvancements.getInstance().getAdvancementManager();
            mgr.removeAdvancement(def.getKey());
            Messages messages = PremiumAdvancements.getInstance().getLanguageManager();
            player.sendMessage(messages.getPrefix() + "§aAdvancement §f" + def.getTitle() + " §adeleted.");
            AdvancementTabInfo tab = tabKey != null ? mgr.getTab(tabKey) : null;
            // With a tab selected, only that tab's advancements decide whether the page still
            // exists. Example: with n entries per page, page 1 shows entries n to 2n-1; once total
            // drops to n, 1 * n >= n sends the player to page 0.
            int total = tab != null ? tab.getAdvancementCount() : mgr.getAdvancements().size();
            // The last entry of a page is gone: start over from the first page
            if (page * AdvancementMenu.ENTRY_SLOTS.length >= total) page = 0;
        }
        new AdvancementMenu(player, page, tabKey).open();
    }

    public static void clearPending(UUID uuid) {
        pending.remove(uuid);
    }
}
