// Stand-in for Bukkit's org.bukkit.event.EventException: a handler threw while handling an event.
package org.bukkit.event;

public class EventException extends Exception {

    public EventException(Throwable cause) {
        super(cause);
    }
}
