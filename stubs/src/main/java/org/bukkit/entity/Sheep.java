// Stand-in for Bukkit's org.bukkit.entity.Sheep: a sheep and its wool colour.
package org.bukkit.entity;

import org.bukkit.DyeColor;

public interface Sheep extends LivingEntity {

    DyeColor getColor();
}
