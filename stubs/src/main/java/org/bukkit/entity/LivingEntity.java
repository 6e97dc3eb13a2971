// Stand-in for Bukkit's org.bukkit.entity.LivingEntity: an entity with a killer and movement states.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface LivingEntity extends Entity, ProjectileSource {

    Player getKiller();

    boolean isGliding();

    boolean isSwimming();

    boolean isClimbing();
}
