// Stand-in for Bukkit's org.bukkit.potion.PotionEffectType: the vanilla effects, looked up by key.
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public final class PotionEffectType implements Keyed {

    private static final Map<NamespacedKey, PotionEffectType> BY_KEY = new LinkedHashMap<>();

    static {
        for (String name : ("speed slowness haste mining_fatigue strength instant_health instant_damage jump_boost nausea "
                + "regeneration resistance fire_resistance water_breathing invisibility blindness night_vision hunger "
                + "weakness poison wither health_boost absorption saturation glowing levitation luck unluck slow_falling "
                + "conduit_power dolphins_grace bad_omen hero_of_the_village darkness trial_omen raid_omen wind_charged "
                + "weaving oozing infested").split(" ")) {
            NamespacedKey key = NamespacedKey.minecraft(name);
            BY_KEY.put(key, new PotionEffectType(key));
        }
    }

    private final NamespacedKey key;

    private PotionEffectType(NamespacedKey key) {
        this.key = key;
    }

    public static PotionEffectType getByKey(NamespacedKey key) {
        return key == null ? null : BY_KEY.get(key);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public String toString() {
        return "PotionEffectType[" + key + "]";
    }
}
