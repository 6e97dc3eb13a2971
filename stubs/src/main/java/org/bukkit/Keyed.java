// Stand-in for Bukkit's org.bukkit.Keyed: something named by a NamespacedKey.
package org.bukkit;

public interface Keyed {

    NamespacedKey getKey();
}
