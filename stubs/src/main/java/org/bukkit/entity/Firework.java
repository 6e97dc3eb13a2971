// Stand-in for Bukkit's org.bukkit.entity.Firework: a firework rocket.
package org.bukkit.entity;

public interface Firework extends Projectile {
}
