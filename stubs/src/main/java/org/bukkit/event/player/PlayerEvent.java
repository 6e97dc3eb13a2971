// Stand-in for Bukkit's org.bukkit.event.player.PlayerEvent: an event about a player.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public abstract class PlayerEvent extends Event {

    private final Player player;

    protected PlayerEvent(Player player) {
        this.player = player;
    }

    protected PlayerEvent(boolean async, Player player) {
        super(async);
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
