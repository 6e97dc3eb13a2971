// Stand-in for Bukkit's org.bukkit.event.entity.EntityDamageByEntityEvent: an entity took damage from another (handled through EntityDamageEvent's handler list, as in Bukkit).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityDamageByEntityEvent extends EntityDamageEvent {

    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damagee, DamageCause cause, double damage, Entity damager) {
        super(damagee, cause, damage);
        this.damager = damager;
    }

    public Entity getDamager() {
        return damager;
    }
}
