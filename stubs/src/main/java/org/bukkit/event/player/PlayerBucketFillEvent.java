// Stand-in for Bukkit's org.bukkit.event.player.PlayerBucketFillEvent: a player filled a bucket (itemStack is the filled bucket).
package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

public class PlayerBucketFillEvent extends PlayerBucketEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    public PlayerBucketFillEvent(Player player, Material bucket, ItemStack itemStack) {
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
