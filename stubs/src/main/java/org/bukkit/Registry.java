// Stand-in for Bukkit's org.bukkit.Registry: keyed lookups of game registries (enchantments only here).
package org.bukkit;

import org.bukkit.enchantments.Enchantment;

public interface Registry<T extends Keyed> {

    Registry<Enchantment> ENCHANTMENT = Enchantment::getByKey;

    T get(NamespacedKey key);
}
