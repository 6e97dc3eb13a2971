/*
 * Routes clicks in the plugin's chest menus, which are recognised only by their exact view titles,
 * to the matching menu logic, and clears per-player menu state after those menus close. Browsing
 * state (list page, stats page, chosen tab) lives in three static maps keyed by player UUID;
 * onClick reads and writes them, and the static accessors expose them to the menu classes. The
 * list and stats menus handle paging and navigation here, while the create, edit and delete
 * screens receive the raw slot and click flags. onClose keeps state while chat input or world
 * typing is pending, and otherwise clears it two ticks later if no container is open.
 */
package fenvadex;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;

import norveto.premiumAdvancements.PremiumAdvancements;

public class GuiListener implements Listener {

    /**
     * Current page of the advancement list per player; a missing entry counts as page 0.
     */
    private static final Map<UUID, Integer> pages = new HashMap<>();
    private static final Map<UUID, Integer> statsPages = new HashMap<>();
    /**
     * Tab chosen in the tab picker; no entry means the full advancement list.
     */
    private static final Map<UUID, String> selectedTabs = new HashMap<>();

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        String title = event.getView().getTitle();

        // Titles are compared exactly, colour prefix included, so changing a menu title means
        // updating this check and the matching one in onClose.
        boolean isAdvGui = title.equals("§8Premium Advancements")
                || title.equals("§8Create Advancement")
                || title.startsWith("§8Edit: ")
                || title.equals("§cConfirm Delete")
                || title.startsWith("§8Stats: ")
                || title.equals("§8Select Tab")
                || title.startsWith("§8Tab: ");

        if (!isAdvGui) return;

        // The click is cancelled before the slot check, so item movement is blocked even for
        // clicks in the player's own inventory while one of these menus is open.
        event.setCancelled(true);

        // Raw slots number the top inventory from 0, and the player's inventory follows, so any
        // slot at or above the top size is outside the menu.
        int slot = event.getRawSlot();
        // Clicks in the player's own inventory are ignored
        if (slot >= event.getView().getTopInventory().getSize()) return;

        // SHIFT_RIGHT counts as both a right click and a shift click.
        boolean rightClick = event.getClick() == ClickType.RIGHT
                || event.getClick() == ClickType.SHIFT_RIGHT;
        boolean shiftClick = event.getClick() == ClickType.SHIFT_LEFT
                || event.getClick() == ClickType.SHIFT_RIGHT;
        boolean middleClick = event.getClick() == ClickType.MIDDLE;

        if (title.equals("§8Select Tab")) {
            UUID uuid = player.getUniqueId();
            // TabSelectMenu keeps a per-player map of slots to tab ids; empty or decorative slots
            // give null, and the click then does nothing.
            String tabKey = TabSelectMenu.getTabIdAt(uuid, slot);
            if (tabKey != null) {
                selectedTabs.put(uuid, tabKey);
                new AdvancementMenu(player, 0, tabKey).open();
            }
            return;
        }

        if (title.equals("§8Premium Advancements") || title.startsWith("§8Tab: ")) {
            UUID uuid = player.getUniqueId();
            int page = pages.getOrDefault(uuid, 0);
            String tabKey = selectedTabs.get(uuid);
            // On the main list the tab is forced to null even if one is stored, so paging stays on
            // all advancements.
            if (title.equals("§8Premium Advancements")) tabKey = null;

            // Slot 45 goes back one page; at page 0 nothing happens.
            if (slot == 45) {
                if (page > 0) {
                    page--;
                    pages.put(uuid, page);
                    new AdvancementMenu(player, page, tabKey).open();
                }
                return;
            }

            if (slot == 53) {
                var mgr = PremiumAdvancements.getInstance().getAdvancementManager();
                int total;
                if (tabKey != null) {
                    var tab = mgr.getTab(tabKey);
                    total = tab != null ? tab.getAdvancementCount() : 0;
                } else {
                    total = mgr.getAdvancements().size();
                }
                // The last page index is derived from the entry count: with 28 entry slots and 60
                // advancements, ceil(60/28) = 3, so maxPage = 2; with 0 advancements maxPage is -1
                // and the page never advances.
                int maxPage = (int) Math.ceil(total / (double) AdvancementMenu.ENTRY_SLOTS.length) - 1;
                if (page < maxPage) {
                    page++;
                    pages.put(uuid, page);
                    new AdvancementMenu(player, page, tabKey).open();
                }
                return;
            }

            if (slot == 48) {
                var mgr = PremiumAdvancements.getInstance().getAdvancementManager();
                // The tab picker opens only when more than one tab exists, and the stored tab is
                // dropped first.
                if (mgr.getTabCount() > 1) {
                    selectedTabs.remove(uuid);
                    new TabSelectMenu(player).open();
                }
                return;
            }

            if (slot == 49) {
                // The creation menu receives the tab being viewed, or null on the main list.
                new CreationMenu(player, tabKey).open();
                return;
            }

            // AdvancementMenu records which advancement id it placed in each slot for this player;
            // other slots give null.
            String key = AdvancementMenu.getAdvancementIdAt(uuid, slot);
            if (key == null) return;

            AdvancementDefinition def = PremiumAdvancements.getInstance().getAdvancementManager().findAdvancement(key);
            if (def == null) return;

            // Right and shift-right clicks open the delete confirmation; left, shift-left and
            // middle clicks open the editor.
            if (rightClick) {
                new DeleteConfirmMenu(player, def).open();
            } else {
                new AdvancementEditor(player, def).open();
            }
            return;
        }

        if (title.startsWith("§8Stats: ")) {
            UUID uuid = player.getUniqueId();
            int page = statsPages.getOrDefault(uuid, 0);
            if (slot == 45) {
                if (page > 0) { page--; statsPages.put(uuid, page);
                    // The target player's name is the title text after the prefix; the page is
                    // stored first, so if that player is offline the menu is simply not reopened.
                    Player target = Bukkit.getPlayerExact(title.substring("§8Stats: ".length()));
                    if (target != null) new PlayerStatsMenu(player, target, page).open();
                }
                return;
            }
            if (slot == 53) {
                int total = PremiumAdvancements.getInstance().getAdvancementManager().getAdvancements().size();
                // Stats paging always counts every advancement, regardless of any selected tab.
                int totalPages = (int) Math.ceil(total / (double) AdvancementMenu.ENTRY_SLOTS.length);
                if (page < totalPages - 1) { page++; statsPages.put(uuid, page);
                    Player target = Bukkit.getPlayerExact(title.substring("§8Stats: ".length()));
                    if (target != null) new PlayerStatsMenu(player, target, page).open();
                }
            }
            return;
        }

        if (title.equals("§8Create Advancement")) {
            CreationMenu.handleClick(player, slot, rightClick, shiftClick);
            return;
        }

        if (title.startsWith("§8Edit: ")) {
            AdvancementEditor.handleClick(player, slot, rightClick, shiftClick, middleClick);
            return;
        }

        if (title.equals("§cConfirm Delete")) {
            DeleteConfirmMenu.onClick(player, slot);
            return;
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;
        String title = event.getView().getTitle();
        UUID uuid = player.getUniqueId();

        // The menu closes while waiting for chat input; keep the state in that case
        boolean waitingCreate = CreationMenu.hasSession(uuid)
                && CreationMenu.getInputMode(uuid) != null;
        boolean waitingEdit = AdvancementEditor.isEditing(uuid)
                && AdvancementEditor.getInputMode(uuid) != null;

        // Returning here also skips clearing a pending deletion, since the player is still
        // mid-input.
        if (waitingCreate || waitingEdit) return;

        // The pending deletion is cleared immediately, before the delayed check, so even switching
        // straight to another menu drops it.
        if (title.equals("§cConfirm Delete")) {
            DeleteConfirmMenu.clearPending(uuid);
        }

        boolean isAdvGui = title.equals("§8Premium Advancements")
                || title.equals("§8Create Advancement")
                || title.startsWith("§8Edit: ")
                || title.equals("§cConfirm Delete")
                || title.startsWith("§8Stats: ")
                || title.equals("§8Select Tab")
                || title.startsWith("§8Tab: ");

        if (isAdvGui) {
            // Wait a moment so switching between menus does not clear the state
            Bukkit.getScheduler().runTaskLater(PremiumAdvancements.getInstance(), () -> {
                // A top inventory of type CRAFTING means the player has only their own inventory
                // open, so no menu was reopened within the two ticks.
                if (player.getOpenInventory().getTopInventory().getType()
                        == InventoryType.CRAFTING) {
                    // Input modes are checked again because chat input may have started during the
                    // delay.
                    boolean stillCreate = CreationMenu.hasSession(uuid)
                            && CreationMenu.getInputMode(uuid) != null;
                    boolean stillEdit = AdvancementEditor.isEditing(uuid)
                            && AdvancementEditor.getInputMode(uuid) != null;
                    // World names are still being typed in chat: keep the session for them
                    boolean typingWorlds = ChatInputListener.worldEditTargets.containsKey(uuid)
                            || ChatInputListener.worldEditPairs.containsKey(uuid);
                    if (!stillCreate && !stillEdit && !typingWorlds) {
                        pages.remove(uuid);
                        statsPages.remove(uuid);
                        selectedTabs.remove(uuid);
                        // Both the editor session and the creation session are ended, along with
                        // the three browsing maps.
                        AdvancementEditor.clearSession(uuid);
                        CreationMenu.endSession(uuid);
                    }
                }
            }, 2L);
        }
    }

    public static int getPage(UUID uuid) { return pages.getOrDefault(uuid, 0); }
    public static void setStatsPage(UUID uuid, int page) { statsPages.put(uuid, page); }
    public static int getStatsPage(UUID uuid) { return statsPages.getOrDefault(uuid, 0); }
    public static void clearPage(UUID uuid) { pages.remove(uuid); }
    /**
     * Clears the list page and tab but leaves the stats page untouched.
     */
    public static void clearState(UUID uuid) { pages.remove(uuid); selectedTabs.remove(uuid); }
    public static String getSelectedTab(UUID uuid) { return selectedTabs.get(uuid); }
    public static void setSelectedTab(UUID uuid, String key) { selectedTabs.put(uuid, key); }
}
