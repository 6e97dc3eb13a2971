// Stand-in for Bukkit's org.bukkit.inventory.ItemStack: a material, an amount and item meta.
package org.bukkit.inventory;

import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.ItemMetaImpl;

public class ItemStack implements Cloneable {

    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.isBlock() || type.isEdible() || !STACK_OF_ONE.matcher(type.name()).find() ? 64 : 1;
    }

    private static final java.util.regex.Pattern STACK_OF_ONE = java.util.regex.Pattern.compile(
            "_(SWORD|SHOVEL|PICKAXE|AXE|HOE|HELMET|CHESTPLATE|LEGGINGS|BOOTS|BUCKET|BOAT|RAFT|MINECART|HORSE_ARMOR)$"
            + "|^(POTION|SPLASH_POTION|LINGERING_POTION|ELYTRA|SHIELD|BOW|CROSSBOW|TRIDENT|MACE|FISHING_ROD|SHEARS"
            + "|ENCHANTED_BOOK|WRITABLE_BOOK|WRITTEN_BOOK|TOTEM_OF_UNDYING|SADDLE|MINECART|FLINT_AND_STEEL|MUSIC_DISC_.*)$");

    /** A copy of the meta (null for air), as Bukkit hands out. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) {
            return null;
        }
        return meta == null ? new ItemMetaImpl() : meta.clone();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        this.meta = itemMeta == null ? null : itemMeta.clone();
        return true;
    }

    /** Same type and same meta, whatever the amount. */
    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type && Objects.equals(metaOrEmpty(), other.metaOrEmpty());
    }

    private ItemMeta metaOrEmpty() {
        return meta == null ? new ItemMetaImpl() : meta;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack other && other.amount == amount && isSimilar(other);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, metaOrEmpty());
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (meta == null ? "" : ", " + meta) + "}";
    }
}
