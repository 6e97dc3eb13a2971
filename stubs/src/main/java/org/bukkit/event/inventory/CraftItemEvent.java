// Stand-in for Bukkit's org.bukkit.event.inventory.CraftItemEvent: a player took the result of a crafting grid (the top inventory's slot 0).
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;

public class CraftItemEvent extends InventoryClickEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    public CraftItemEvent(InventoryView view, int rawSlot, ClickType click) {
        super(view, rawSlot, click);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
