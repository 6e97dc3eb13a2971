// Stand-in for Bukkit's org.bukkit.event.player.PlayerBucketEmptyEvent: a player emptied a bucket (itemStack is the empty bucket left).
package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

public class PlayerBucketEmptyEvent extends PlayerBucketEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    public PlayerBucketEmptyEvent(Player player, Material bucket, ItemStack itemStack) {
        super(player, bucket, itemStack);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
