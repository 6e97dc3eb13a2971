// Stand-in for Bukkit's org.bukkit.World: a named world with an environment, its players and its blocks.
package org.bukkit;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public interface World {

    String getName();

    Environment getEnvironment();

    List<Player> getPlayers();

    Block getBlockAt(int x, int y, int z);

    Item dropItemNaturally(Location location, ItemStack item);

    enum Environment {
        NORMAL, NETHER, THE_END, CUSTOM
    }
}
