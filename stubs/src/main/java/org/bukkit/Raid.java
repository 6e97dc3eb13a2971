// Stand-in for Bukkit's org.bukkit.Raid: a village raid with its status and place.
package org.bukkit;

public interface Raid {

    RaidStatus getStatus();

    Location getLocation();

    enum RaidStatus {
        ONGOING, VICTORY, LOSS, STOPPED
    }
}
