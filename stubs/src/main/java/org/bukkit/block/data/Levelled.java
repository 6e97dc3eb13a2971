// Stand-in for Bukkit's org.bukkit.block.data.Levelled: block data with a fill level (composter, cauldron).
package org.bukkit.block.data;

public interface Levelled extends BlockData {

    int getLevel();
}
