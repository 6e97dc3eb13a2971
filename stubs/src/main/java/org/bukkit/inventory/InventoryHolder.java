// Stand-in for Bukkit's org.bukkit.inventory.InventoryHolder: the owner of an inventory (always null in createInventory here).
package org.bukkit.inventory;

public interface InventoryHolder {
}
