// Stand-in for Bukkit's org.bukkit.event.entity.EntityPotionEffectEvent: a potion effect was added, changed, removed or cleared.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.potion.PotionEffect;

public class EntityPotionEffectEvent extends EntityEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final PotionEffect newEffect;
    private final Action action;
    private boolean cancelled;

    public EntityPotionEffectEvent(LivingEntity entity, PotionEffect newEffect, Action action) {
        super(entity);
        this.newEffect = newEffect;
        this.action = action;
    }

    public PotionEffect getNewEffect() {
        return newEffect;
    }

    public Action getAction() {
        return action;
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) super.getEntity();
    }

    public enum Action {
        ADDED, CHANGED, CLEARED, REMOVED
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
