// Stand-in for Bukkit's org.bukkit.block.data.Ageable: block data with a growth age (crops).
package org.bukkit.block.data;

public interface Ageable extends BlockData {

    int getAge();

    int getMaximumAge();
}
