// Stand-in for Bukkit's org.bukkit.enchantments.Enchantment: the vanilla enchantments, looked up by key.
package org.bukkit.enchantments;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public final class Enchantment implements Keyed {

    private static final Map<NamespacedKey, Enchantment> BY_KEY = new LinkedHashMap<>();

    static {
        for (String name : ("protection fire_protection feather_falling blast_protection projectile_protection respiration "
                + "aqua_affinity thorns depth_strider frost_walker binding_curse soul_speed swift_sneak sharpness smite "
                + "bane_of_arthropods knockback fire_aspect looting sweeping_edge efficiency silk_touch unbreaking fortune "
                + "power punch flame infinity luck_of_the_sea lure loyalty impaling riptide channeling multishot quick_charge "
                + "piercing density breach wind_burst mending vanishing_curse").split(" ")) {
            NamespacedKey key = NamespacedKey.minecraft(name);
            BY_KEY.put(key, new Enchantment(key));
        }
    }

    private final NamespacedKey key;

    private Enchantment(NamespacedKey key) {
        this.key = key;
    }

    public static Enchantment getByKey(NamespacedKey key) {
        return key == null ? null : BY_KEY.get(key);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public String toString() {
        return "Enchantment[" + key + "]";
    }
}
