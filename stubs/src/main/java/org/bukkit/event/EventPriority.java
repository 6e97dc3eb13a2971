// Stand-in for Bukkit's org.bukkit.event.EventPriority: handler order, LOWEST first, MONITOR last.
package org.bukkit.event;

public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
