// Stand-in for Bukkit's org.bukkit.entity.Entity: a thing in a world.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.entity.EntityDamageEvent;

public interface Entity {

    EntityType getType();

    UUID getUniqueId();

    World getWorld();

    Location getLocation();

    boolean isOnGround();

    boolean isInsideVehicle();

    Entity getVehicle();

    EntityDamageEvent getLastDamageCause();
}
