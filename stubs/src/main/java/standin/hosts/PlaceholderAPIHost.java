// Stand-in for the PlaceholderAPI plugin: the registry of placeholder expansions.
package standin.hosts;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.plugin.java.JavaPlugin;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PlaceholderAPIHost extends JavaPlugin {

    private static volatile PlaceholderAPIHost instance;

    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    /** The enabled host, or null when PlaceholderAPI is not running. */
    public static PlaceholderAPIHost get() {
        PlaceholderAPIHost host = instance;
        return host != null && host.isEnabled() ? host : null;
    }

    @Override
    public void onEnable() {
        instance = this;
    }

    @Override
    public void onDisable() {
        expansions.clear();
        instance = null;
    }

    /** A new expansion replaces one registered under the same identifier. */
    public boolean register(PlaceholderExpansion expansion) {
        String identifier = expansion.getIdentifier();
        if (identifier == null || identifier.isEmpty()) return false;
        expansions.put(identifier.toLowerCase(Locale.ROOT), expansion);
        getLogger().info("Successfully registered expansion: " + identifier + " [" + expansion.getVersion() + "]");
        return true;
    }

    public PlaceholderExpansion getExpansion(String identifier) {
        return expansions.get(identifier.toLowerCase(Locale.ROOT));
    }
}
