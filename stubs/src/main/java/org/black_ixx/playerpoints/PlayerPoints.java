// Stand-in for the PlayerPoints plugin main class: gives access to its API.
package org.black_ixx.playerpoints;

import org.bukkit.plugin.java.JavaPlugin;

public class PlayerPoints extends JavaPlugin {

    private static volatile PlayerPoints instance;

    private final PlayerPointsAPI api = new PlayerPointsAPI();

    public static PlayerPoints getInstance() {
        return instance;
    }

    @Override
    public void onEnable() {
        instance = this;
    }

    @Override
    public void onDisable() {
        instance = null;
    }

    public PlayerPointsAPI getAPI() {
        return api;
    }
}
