// Stand-in for PlaceholderAPI's PlaceholderExpansion: an identifier and the answers to its placeholders.
package me.clip.placeholderapi.expansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import standin.hosts.PlaceholderAPIHost;

public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether the expansion stays registered across a PlaceholderAPI reload. */
    public boolean persist() {
        return false;
    }

    public boolean register() {
        PlaceholderAPIHost host = PlaceholderAPIHost.get();
        return host != null && host.register(this);
    }

    public String onRequest(OfflinePlayer player, String params) {
        return onPlaceholderRequest(player == null ? null : player.getPlayer(), params);
    }

    public String onPlaceholderRequest(Player player, String params) {
        return null;
    }
}
