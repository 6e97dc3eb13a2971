// Stand-in for Bukkit's org.bukkit.inventory.PlayerInventory: a player's slots, hands and armour.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {

    ItemStack getItem(EquipmentSlot slot);

    ItemStack getItemInMainHand();

    ItemStack[] getArmorContents();
}
