// Stand-in for CraftBukkit's inventories: numbered slots of item stacks (chests from createInventory, workstations).
package standin.server;

import java.util.HashMap;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class StandInInventory implements Inventory {

    private final InventoryType type;
    private final InventoryHolder holder;
    private final String title;
    protected final ItemStack[] slots;

    StandInInventory(InventoryType type, int size, InventoryHolder holder, String title) {
        this.type = type;
        this.holder = holder;
        this.title = title;
        this.slots = new ItemStack[size];
    }

    /** A workstation or container of its vanilla size and default title. */
    static StandInInventory of(InventoryType type) {
        int size = switch (type) {
            case CRAFTING, HOPPER -> 5;
            case WORKBENCH -> 10;
            case ANVIL, GRINDSTONE, FURNACE, BLAST_FURNACE, SMOKER, MERCHANT -> 3;
            case ENCHANTING -> 2;
            case DISPENSER, DROPPER -> 9;
            default -> 27;
        };
        String name = type.name().charAt(0) + type.name().substring(1).toLowerCase().replace('_', ' ');
        return new StandInInventory(type, size, null, name);
    }

    public String getTitle() {
        return title;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public InventoryType getType() {
        return type;
    }

    @Override
    public ItemStack getItem(int index) {
        return slots[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item;
    }

    @Override
    public ItemStack[] getContents() {
        return slots.clone();
    }

    /** The slots addItem fills (all of them; a player inventory keeps armour and off hand out). */
    protected int storageSize() {
        return slots.length;
    }

    /** Tops up similar stacks first, then fills empty slots; what does not fit comes back by argument index. */
    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item == null || item.getType().isAir()) {
                continue;
            }
            int remaining = item.getAmount();
            int max = item.getMaxStackSize();
            for (int s = 0; s < storageSize() && remaining > 0; s++) {
                ItemStack slot = slots[s];
                if (slot != null && slot.isSimilar(item) && slot.getAmount() < max) {
                    int moved = Math.min(remaining, max - slot.getAmount());
                    slot.setAmount(slot.getAmount() + moved);
                    remaining -= moved;
                }
            }
            for (int s = 0; s < storageSize() && remaining > 0; s++) {
                if (slots[s] == null) {
                    ItemStack stack = item.clone();
                    stack.setAmount(Math.min(remaining, max));
                    slots[s] = stack;
                    remaining -= stack.getAmount();
                }
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    /** Takes up to amount items of the stack's kind; returns how many were taken. */
    int take(ItemStack like, int amount) {
        int taken = 0;
        for (int s = 0; s < slots.length && taken < amount; s++) {
            ItemStack slot = slots[s];
            if (slot != null && slot.isSimilar(like)) {
                int moved = Math.min(amount - taken, slot.getAmount());
                slot.setAmount(slot.getAmount() - moved);
                if (slot.getAmount() <= 0) {
                    slots[s] = null;
                }
                taken += moved;
            }
        }
        return taken;
    }
}
