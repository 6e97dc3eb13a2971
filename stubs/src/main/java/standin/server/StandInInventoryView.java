// Stand-in for CraftBukkit's InventoryView: what a player has open, the top inventory over the player's own.
package standin.server;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class StandInInventoryView implements InventoryView {

    private final StandInInventory top;
    private final StandInPlayer player;
    private final String title;

    StandInInventoryView(StandInInventory top, StandInPlayer player, String title) {
        this.top = top;
        this.player = player;
        this.title = title;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    @Override
    public Inventory getBottomInventory() {
        return player.getInventory();
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }

    /**
     * The player inventory slot of a raw slot below the top inventory. With nothing open (the 2x2 crafting view)
     * raw 5-8 are the armour, 9-35 the main slots, 36-44 the hotbar and 45 the off hand; under a container the
     * main slots come first, then the hotbar.
     */
    int bottomSlot(int rawSlot) {
        int slot = rawSlot - top.getSize();
        if (top.getType() == org.bukkit.event.inventory.InventoryType.CRAFTING) {
            if (rawSlot <= 8) {
                return 39 - (rawSlot - 5);
            }
            if (rawSlot <= 35) {
                return rawSlot;
            }
            return rawSlot == 45 ? 40 : rawSlot - 36;
        }
        return slot >= 27 ? slot - 27 : slot + 9;
    }

    int countSlots() {
        return top.getSize() + (top.getType() == org.bukkit.event.inventory.InventoryType.CRAFTING ? 41 : 36);
    }

    ItemStack getItem(int rawSlot) {
        return rawSlot < top.getSize() ? top.getItem(rawSlot) : player.getInventory().getItem(bottomSlot(rawSlot));
    }

    void setItem(int rawSlot, ItemStack item) {
        if (rawSlot < top.getSize()) {
            top.setItem(rawSlot, item);
        } else {
            player.getInventory().setItem(bottomSlot(rawSlot), item);
        }
    }
}
