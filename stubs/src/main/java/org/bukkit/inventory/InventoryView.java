// Stand-in for Bukkit's org.bukkit.inventory.InventoryView: what a player has open (top and bottom inventories, title).
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {

    String getTitle();

    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();
}
