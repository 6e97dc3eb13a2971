// Stand-in for Bukkit's org.bukkit.entity.Projectile: a thrown or shot entity.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface Projectile extends Entity {

    ProjectileSource getShooter();
}
