// Stand-in for Bukkit's org.bukkit.event.block.BlockPlaceEvent: a player placed a block.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/**
 * Not Cancellable here, unlike Bukkit's.
 */
public class BlockPlaceEvent extends BlockEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;

    public BlockPlaceEvent(Block block, Player player) {
        super(block);
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
