// Stand-in for Bukkit's org.bukkit.event.HandlerList: the registered handlers of one event type, in priority order.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {

    private static final List<HandlerList> ALL_LISTS = new CopyOnWriteArrayList<>();

    private final EnumMap<EventPriority, List<RegisteredListener>> slots = new EnumMap<>(EventPriority.class);
    private volatile RegisteredListener[] handlers;

    public HandlerList() {
        for (EventPriority priority : EventPriority.values()) {
            slots.put(priority, new ArrayList<>());
        }
        ALL_LISTS.add(this);
    }

    public synchronized void register(RegisteredListener listener) {
        slots.get(listener.getPriority()).add(listener);
        handlers = null;
    }

    public synchronized void unregister(Plugin plugin) {
        for (List<RegisteredListener> list : slots.values()) {
            list.removeIf(l -> l.getPlugin().equals(plugin));
        }
        handlers = null;
    }

    public synchronized void unregister(Listener listener) {
        for (List<RegisteredListener> list : slots.values()) {
            list.removeIf(l -> l.getListener().equals(listener));
        }
        handlers = null;
    }

    /** All handlers, LOWEST first and MONITOR last. */
    public RegisteredListener[] getRegisteredListeners() {
        RegisteredListener[] current = handlers;
        if (current == null) {
            synchronized (this) {
                List<RegisteredListener> all = new ArrayList<>();
                slots.values().forEach(all::addAll);
                current = all.toArray(new RegisteredListener[0]);
                handlers = current;
            }
        }
        return current;
    }

    public static ArrayList<RegisteredListener> getRegisteredListeners(Plugin plugin) {
        ArrayList<RegisteredListener> result = new ArrayList<>();
        for (HandlerList list : ALL_LISTS) {
            for (RegisteredListener listener : list.getRegisteredListeners()) {
                if (listener.getPlugin().equals(plugin)) {
                    result.add(listener);
                }
            }
        }
        return result;
    }

    public static void unregisterAll(Plugin plugin) {
        for (HandlerList list : ALL_LISTS) {
            list.unregister(plugin);
        }
    }
}
