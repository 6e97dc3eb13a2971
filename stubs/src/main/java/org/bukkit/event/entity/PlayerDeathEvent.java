// Stand-in for Bukkit's org.bukkit.event.entity.PlayerDeathEvent: a player died (handled through EntityDeathEvent's handler list, as in Bukkit).
package org.bukkit.event.entity;

import org.bukkit.entity.Player;

public class PlayerDeathEvent extends EntityDeathEvent {

    public PlayerDeathEvent(Player entity) {
        super(entity);
    }

    @Override
    public Player getEntity() {
        return (Player) super.getEntity();
    }
}
