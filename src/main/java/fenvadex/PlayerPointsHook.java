package fenvadex;

import java.util.UUID;

import org.black_ixx.playerpoints.PlayerPoints;
import org.bukkit.Bukkit;

/**
 * PlayerPoints access for points rewards.
 */
public class PlayerPointsHook {

    private final boolean available;

    public PlayerPointsHook() {
        this.available = Bukkit.getPluginManager().getPlugin("PlayerPoints") != null;
    }

    public boolean isAvailable() {
        return available;
    }

    public boolean give(UUID uuid, int amount) {
        return available && PlayerPoints.getInstance().getAPI().give(uuid, amount);
    }
}
