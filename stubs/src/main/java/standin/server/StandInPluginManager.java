// Stand-in for CraftBukkit's plugin manager: plugins by name, @EventHandler registration by priority, event calls, disabling.
package standin.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;

public class StandInPluginManager implements PluginManager {

    private final StandInServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    synchronized void add(Plugin plugin) {
        plugins.put(plugin.getName().toLowerCase(), plugin);
    }

    synchronized List<Plugin> all() {
        return new ArrayList<>(plugins.values());
    }

    @Override
    public synchronized Plugin getPlugin(String name) {
        return plugins.get(name.toLowerCase());
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    /** Logs "Enabling ...", then onEnable; an exception there leaves the plugin disabled, as on Paper. */
    void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Enabling " + fullName(plugin));
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable e) {
            StandInServer.log(Level.SEVERE, "Error occurred while enabling " + fullName(plugin) + " (Is it up to date?)", e);
            disablePlugin(plugin);
        }
    }

    /** Logs "Disabling ...", runs onDisable, then drops the plugin's tasks, listeners and services. */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            plugin.getLogger().info("Disabling " + fullName(plugin));
            try {
                ((JavaPlugin) plugin).setEnabled(false);
            } catch (Throwable e) {
                StandInServer.log(Level.SEVERE, "Error occurred while disabling " + fullName(plugin) + " (Is it up to date?)", e);
            }
        }
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        HandlerList.unregisterAll(plugin);
    }

    static String fullName(Plugin plugin) {
        return plugin.getName() + " v" + plugin.getDescription().getVersion();
    }

    /**
     * Registers every @EventHandler method of the listener in its event's handler list. A method whose one
     * parameter is not an event is skipped with a log line, as Paper does.
     */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        List<Method> methods = new ArrayList<>(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : listener.getClass().getMethods()) {
            if (!methods.contains(method)) {
                methods.add(method);
            }
        }
        for (Method method : methods) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.isBridge() || method.isSynthetic()) {
                continue;
            }
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                plugin.getLogger().severe(fullName(plugin) + " attempted to register an invalid EventHandler method signature \""
                        + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            Class<? extends Event> eventClass = method.getParameterTypes()[0].asSubclass(Event.class);
            HandlerList handlers;
            try {
                handlers = handlerListOf(eventClass);
            } catch (IllegalStateException e) {
                plugin.getLogger().severe(e.getMessage());
                continue;
            }
            method.setAccessible(true);
            handlers.register(new RegisteredListener(listener, (l, event) -> {
                if (!eventClass.isAssignableFrom(event.getClass())) {
                    return;
                }
                try {
                    method.invoke(l, event);
                } catch (InvocationTargetException e) {
                    throw new EventException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new EventException(e);
                }
            }, annotation.priority(), plugin, annotation.ignoreCancelled()));
        }
    }

    /** The static getHandlerList() of the event class, or of the nearest superclass declaring one. */
    static HandlerList handlerListOf(Class<? extends Event> eventClass) {
        Class<?> clazz = eventClass;
        while (clazz != null && Event.class.isAssignableFrom(clazz) && clazz != Event.class) {
            try {
                Method getter = clazz.getDeclaredMethod("getHandlerList");
                getter.setAccessible(true);
                return (HandlerList) getter.invoke(null);
            } catch (NoSuchMethodException e) {
                clazz = clazz.getSuperclass();
            } catch (ReflectiveOperationException e) {
                break;
            }
        }
        throw new IllegalStateException("Unable to find handler list for event " + eventClass.getName()
                + ". Static getHandlerList method required!");
    }

    /** Calls every handler, LOWEST to MONITOR; synchronous events only on the main thread, async ones only off it. */
    @Override
    public void callEvent(Event event) {
        boolean primary = server.isPrimaryThread();
        if (event.isAsynchronous() && primary) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
        }
        if (!event.isAsynchronous() && !primary) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        for (RegisteredListener registration : event.getHandlers().getRegisteredListeners()) {
            if (!registration.getPlugin().isEnabled()) {
                continue;
            }
            try {
                registration.callEvent(event);
            } catch (EventException e) {
                StandInServer.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + fullName(registration.getPlugin()), e.getCause());
            } catch (Throwable e) {
                StandInServer.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + fullName(registration.getPlugin()), e);
            }
        }
    }
}
