// Stand-in for CraftBukkit's PlayerInventory: hotbar 0-8, main 9-35, boots/leggings/chestplate/helmet 36-39, off hand 40.
package standin.server;

import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandInPlayerInventory extends StandInInventory implements PlayerInventory {

    private int heldItemSlot;

    StandInPlayerInventory() {
        super(InventoryType.PLAYER, 41, null, "Inventory");
    }

    @Override
    protected int storageSize() {
        return 36;
    }

    static int slotOf(EquipmentSlot slot, int heldItemSlot) {
        return switch (slot) {
            case HAND -> heldItemSlot;
            case OFF_HAND -> 40;
            case FEET -> 36;
            case LEGS -> 37;
            case CHEST -> 38;
            case HEAD, BODY -> 39;
        };
    }

    @Override
    public ItemStack getItem(EquipmentSlot slot) {
        return getItem(slotOf(slot, heldItemSlot));
    }

    public void setItem(EquipmentSlot slot, ItemStack item) {
        setItem(slotOf(slot, heldItemSlot), item);
    }

    @Override
    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(heldItemSlot);
        return item == null ? new ItemStack(org.bukkit.Material.AIR) : item;
    }

    public int getHeldItemSlot() {
        return heldItemSlot;
    }

    public void setHeldItemSlot(int slot) {
        this.heldItemSlot = slot;
    }

    /** Boots, leggings, chestplate, helmet (the order Bukkit gives). */
    @Override
    public ItemStack[] getArmorContents() {
        return new ItemStack[] {slots[36], slots[37], slots[38], slots[39]};
    }

    /** The armour slot an item is worn in, or -1 when it is not armour. */
    static int armorSlotFor(org.bukkit.Material type) {
        String name = type.name();
        if (name.endsWith("_BOOTS")) {
            return 36;
        }
        if (name.endsWith("_LEGGINGS")) {
            return 37;
        }
        if (name.endsWith("_CHESTPLATE") || name.equals("ELYTRA")) {
            return 38;
        }
        if (name.endsWith("_HELMET") || name.endsWith("_HEAD") || name.endsWith("_SKULL") || name.equals("CARVED_PUMPKIN")) {
            return 39;
        }
        return -1;
    }
}
