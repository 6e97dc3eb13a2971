// Stand-in for Bukkit's org.bukkit.entity.AbstractVillager: a trading mob.
package org.bukkit.entity;

public interface AbstractVillager extends LivingEntity {
}
