// Stand-in for Bukkit's org.bukkit.inventory.EquipmentSlot: hands and armour slots.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD, BODY
}
