// Stand-in for Bukkit's org.bukkit.event.inventory.InventoryClickEvent: a click in an open inventory view (raw slots count the top inventory first, -999 is outside).
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final int rawSlot;
    private final ClickType click;
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click) {
        super(view);
        this.rawSlot = rawSlot;
        this.click = click;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public ClickType getClick() {
        return click;
    }

    public HumanEntity getWhoClicked() {
        return getView().getPlayer();
    }

    /** The slot index within the clicked inventory (a player inventory numbers its hotbar 0-8 and the rest 9-35). */
    public int getSlot() {
        // Bukkit takes this from the view's convertSlot; the stub always assumes a player
        // inventory below the top.
        int topSize = getView().getTopInventory().getSize();
        if (rawSlot < topSize) {
            return rawSlot;
        }
        int slot = rawSlot - topSize;
        return slot >= 27 ? slot - 27 : slot + 9;
    }

    /** The item in the clicked slot, or null (outside the window or an empty slot). */
    public ItemStack getCurrentItem() {
        if (rawSlot < 0) {
            return null;
        }
        if (rawSlot < getView().getTopInventory().getSize()) {
            return getView().getTopInventory().getItem(rawSlot);
        }
        return getView().getBottomInventory().getItem(getSlot());
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
