// Stand-in for Bukkit's org.bukkit.event.raid.RaidFinishEvent: a raid ended.
package org.bukkit.event.raid;

import org.bukkit.Raid;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class RaidFinishEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Raid raid;

    public RaidFinishEvent(Raid raid) {
        this.raid = raid;
    }

    public Raid getRaid() {
        return raid;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
