// Stand-in for the UltimateAdvancementAPI plugin: its tabs, per-player progression in memory, player loading on join.
package standin.hosts;

import com.fren_gor.eventManagerAPI.EventManager;
import com.fren_gor.ultimateAdvancementAPI.AdvancementTab;
import com.fren_gor.ultimateAdvancementAPI.advancement.Advancement;
import com.fren_gor.ultimateAdvancementAPI.events.PlayerLoadingCompletedEvent;
import com.fren_gor.ultimateAdvancementAPI.exceptions.UserNotLoadedException;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import standin.server.Console;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class UltimateAdvancementAPIHost extends JavaPlugin implements Listener {

    private static volatile UltimateAdvancementAPIHost instance;

    private final Map<String, AdvancementTab> tabs = new LinkedHashMap<>();
    private final Map<UUID, Map<String, Integer>> progressions = new ConcurrentHashMap<>();
    private final Set<UUID> loaded = ConcurrentHashMap.newKeySet();
    private final EventManager eventManager = new EventManager();

    /** The enabled host, or null when UltimateAdvancementAPI is not running. */
    public static UltimateAdvancementAPIHost get() {
        UltimateAdvancementAPIHost host = instance;
        return host != null && host.isEnabled() ? host : null;
    }

    @Override
    public void onEnable() {
        instance = this;
        Bukkit.getPluginManager().registerEvents(this, this);
    }

    @Override
    public void onDisable() {
        synchronized (tabs) {
            tabs.values().forEach(AdvancementTab::dispose);
            tabs.clear();
        }
        loaded.clear();
        instance = null;
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // The progression is "loaded" on the next tick, then the loading event goes out
        Bukkit.getScheduler().runTask(this, () -> {
            loaded.add(player.getUniqueId());
            PlayerLoadingCompletedEvent loadingCompleted = new PlayerLoadingCompletedEvent(player);
            eventManager.callEvent(loadingCompleted);
            Bukkit.getPluginManager().callEvent(loadingCompleted);
        });
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        Bukkit.getScheduler().runTask(this, () -> {
            loaded.remove(uuid);
            for (AdvancementTab tab : getTabs()) tab.hideTab(uuid);
        });
    }

    public AdvancementTab createTab(String namespace) {
        synchronized (tabs) {
            if (tabs.containsKey(namespace)) {
                throw new IllegalArgumentException("A tab with namespace '" + namespace + "' already exists.");
            }
            AdvancementTab tab = new AdvancementTab(namespace, this);
            tabs.put(namespace, tab);
            return tab;
        }
    }

    public AdvancementTab getTab(String namespace) {
        synchronized (tabs) {
            return tabs.get(namespace);
        }
    }

    public void unregisterTab(String namespace) {
        AdvancementTab tab;
        synchronized (tabs) {
            tab = tabs.remove(namespace);
        }
        if (tab != null) tab.dispose();
    }

    public List<AdvancementTab> getTabs() {
        synchronized (tabs) {
            return new ArrayList<>(tabs.values());
        }
    }

    public EventManager getEventManager() {
        return eventManager;
    }

    public int getProgression(Player player, String namespacedKey) {
        checkLoaded(player);
        return progressions.getOrDefault(player.getUniqueId(), Map.of()).getOrDefault(namespacedKey, 0);
    }

    /** Stores the new progression and returns the previous one. */
    public int setProgression(Player player, String namespacedKey, int progression) {
        checkLoaded(player);
        Integer old = progressions.computeIfAbsent(player.getUniqueId(), u -> new ConcurrentHashMap<>())
                .put(namespacedKey, progression);
        return old == null ? 0 : old;
    }

    public void announceGrant(Player player, String title) {
        Console.print("[" + player.getName() + " advancement] " + title + " granted");
    }

    private void checkLoaded(Player player) {
        if (!loaded.contains(player.getUniqueId())) throw new UserNotLoadedException(player.getUniqueId());
    }

    /** Console line {@code advancements <name>}: every advancement of every tab, granted or progress n/max. */
    void printAdvancements(String name, UUID uuid, Player online) {
        String prefix = "[" + name + " advancements] ";
        List<AdvancementTab> all = getTabs();
        if (all.isEmpty()) {
            Console.print(prefix + "no tabs registered");
            return;
        }
        Map<String, Integer> progression = progressions.getOrDefault(uuid, Map.of());
        for (AdvancementTab tab : all) {
            Console.print(prefix + "tab " + tab.getNamespace() + (tab.isShownTo(uuid) ? " (shown)" : " (not shown)"));
            for (Advancement advancement : tab.getAdvancements()) {
                int value = progression.getOrDefault(tab.getNamespace() + ":" + advancement.getKey(), 0);
                String state = value >= advancement.getMaxProgression()
                        ? "granted" : "progress " + value + "/" + advancement.getMaxProgression();
                String hidden = online != null && !advancement.isVisible(online) ? " (hidden)" : "";
                Console.print(prefix + tab.getNamespace() + ":" + advancement.getKey() + " " + state + hidden);
            }
        }
    }

    Set<UUID> knownPlayers() {
        return progressions.keySet();
    }
}
