/*
 * Declares the storage operations for per-player advancement data, keyed by player UUID and
 * advancement name: granted names, integer progress, completion counts, timestamps and stored
 * player names, plus lifecycle calls around a JDBC connection.
 */
package fenvadex;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Common contract for MySQL and SQLite storage backends.
 */
public interface AdvancementStore {
    boolean isAvailable();

    void initialize();

    void close();

    /**
     * Hands out a raw JDBC connection beside the higher-level methods, so callers of this method
     * must handle SQLException themselves.
     */
    Connection openConnection() throws SQLException;

    void grantAdvancement(UUID uuid, String advancementName);

    void revokeAdvancement(UUID uuid, String advancementName);

    boolean hasAdvancement(UUID uuid, String advancementName);

    List<String> getAdvancements(UUID uuid);

    void setProgress(UUID uuid, String advancementName, int progress);

    int getProgress(UUID uuid, String advancementName);

    void resetProgress(UUID uuid, String advancementName);

    Map<String, Integer> getProgressMap(UUID uuid);

    int getCompletedCount(UUID uuid);

    Map<UUID, Integer> getPlayerCounts();

    String getPlayerName(UUID uuid);

    Map<String, Long> getTimestamps(UUID uuid);
}
