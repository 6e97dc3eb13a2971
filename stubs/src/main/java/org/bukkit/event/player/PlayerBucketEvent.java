// Stand-in for Bukkit's org.bukkit.event.player.PlayerBucketEvent: a player filled or emptied a bucket.
package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

public abstract class PlayerBucketEvent extends PlayerEvent implements Cancellable {

    private final Material bucket;
    private final ItemStack itemStack;
    private boolean cancelled;

    protected PlayerBucketEvent(Player player, Material bucket, ItemStack itemStack) {
        super(player);
        this.bucket = bucket;
        this.itemStack = itemStack;
    }

    public Material getBucket() {
        return bucket;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
