// Stand-in for EventManagerAPI's EventManager (bundled with UltimateAdvancementAPI): event handlers grouped by owner object.
package com.fren_gor.eventManagerAPI;

import org.bukkit.event.Event;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public final class EventManager {

    private record Handler<E extends Event>(Class<E> eventClass, Consumer<E> consumer) {
        void call(Event event) {
            if (eventClass.isInstance(event)) consumer.accept(eventClass.cast(event));
        }
    }

    private final Map<Object, List<Handler<?>>> handlers = new LinkedHashMap<>();

    public synchronized <E extends Event> void register(Object listener, Class<E> eventClass, Consumer<E> consumer) {
        handlers.computeIfAbsent(listener, l -> new ArrayList<>()).add(new Handler<>(eventClass, consumer));
    }

    public synchronized void unregister(Object listener) {
        handlers.remove(listener);
    }

    public void callEvent(Event event) {
        List<Handler<?>> all = new ArrayList<>();
        synchronized (this) {
            handlers.values().forEach(all::addAll);
        }
        for (Handler<?> handler : all) {
            handler.call(event);
        }
    }
}
