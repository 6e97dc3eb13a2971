// Stand-in for Bukkit's org.bukkit.block.Block: a block in a world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public interface Block {

    Material getType();

    Location getLocation();

    BlockData getBlockData();
}
