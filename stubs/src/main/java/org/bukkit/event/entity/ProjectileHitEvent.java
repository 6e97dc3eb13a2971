// Stand-in for Bukkit's org.bukkit.event.entity.ProjectileHitEvent: a projectile hit a block or an entity.
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class ProjectileHitEvent extends EntityEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Block hitBlock;
    private boolean cancelled;

    public ProjectileHitEvent(Projectile projectile, Block hitBlock) {
        super(projectile);
        this.hitBlock = hitBlock;
    }

    public Block getHitBlock() {
        return hitBlock;
    }

    @Override
    public Projectile getEntity() {
        return (Projectile) super.getEntity();
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
