// Stand-in for PlayerPoints' PlayerPointsAPI: points per player UUID, in memory.
package org.black_ixx.playerpoints;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PlayerPointsAPI {

    private final Map<UUID, Integer> points = new ConcurrentHashMap<>();

    public boolean give(UUID playerId, int amount) {
        if (amount <= 0) return false;
        synchronized (points) {
            points.merge(playerId, amount, Integer::sum);
            return true;
        }
    }

    public boolean take(UUID playerId, int amount) {
        if (amount <= 0) return false;
        synchronized (points) {
            int current = look(playerId);
            if (current < amount) return false;
            points.put(playerId, current - amount);
            return true;
        }
    }

    public int look(UUID playerId) {
        return points.getOrDefault(playerId, 0);
    }

    /** The players holding points (the stand-in console looks names up among them). */
    public Set<UUID> getPlayers() {
        return points.keySet();
    }
}
