/*
 * Picks a storage backend from the plugin config at construction, checks that it can connect,
 * creates its tables, and then forwards every advancement, progress and lookup call to it. The
 * store field is the shared state. It is null when the connection check fails or after a
 * successful close. Each delegating method checks it, so callers get a warning, a silent no-op, or
 * an empty, zero or null default rather than an exception. openConnection is the one method that
 * throws in that state. The constructor does all the setup, so no separate init call is needed.
 */
package fenvadex;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.plugin.Plugin;

/**
 * Advancement progression data storage facade
 * Supports both MySQL and SQLite
 */
public class AdvancementDatabase {

    private final Plugin plugin;
    private AdvancementStore store;
    private DatabaseType type;

    public enum DatabaseType { SQLITE, MYSQL }

    public AdvancementDatabase(Plugin plugin) {
        this.plugin = plugin;
        initDatabase();
    }

    private void initDatabase() {
        // The value is lower-cased so "MySQL" or "MARIADB" still match. Any other value, including
        // a typo, falls through to the SQLite default branch.
        String configType = plugin.getConfig().getString("database.type", "sqlite").toLowerCase();

        plugin.getLogger().info(MessageFormatter.divider());
        plugin.getLogger().info(MessageFormatter.title("         Database Configuration"));
        plugin.getLogger().info(MessageFormatter.divider());

        switch (configType) {
            case "mysql", "mariadb" -> {
                type = DatabaseType.MYSQL;
                plugin.getLogger().info(MessageFormatter.info("Type: \u001B[33mMySQL/MariaDB\u001B[0m"));
                String host = plugin.getConfig().getString("database.host", "localhost");
                int port = plugin.getConfig().getInt("database.port", 3306);
                String dbname = plugin.getConfig().getString("database.database", "premiumadvancements");
                plugin.getLogger().info(MessageFormatter.info("Host: \u001B[33m" + host + ":" + port + "\u001B[0m"));
                plugin.getLogger().info(MessageFormatter.info("Database: \u001B[33m" + dbname + "\u001B[0m"));
                plugin.getLogger().info(MessageFormatter.info("Connection Pool: \u001B[33mHikariCP\u001B[0m"));
                store = new MySqlStorage(plugin);
            }
            default -> {
                type = DatabaseType.SQLITE;
                plugin.getLogger().info(MessageFormatter.info("Type: \u001B[33mSQLite (File-based)\u001B[0m"));
                plugin.getLogger().info(MessageFormatter.info("Location: \u001B[33mplugins/PremiumAdvancements/data.db\u001B[0m"));
                plugin.getLogger().info(MessageFormatter.warning("For production servers, consider using MySQL!"));
                store = new SqliteStorage(plugin);
            }
        }

        plugin.getLogger().info("\u001B[33m  → Connecting to database...\u001B[0m");
        // Tables are created only after the store reports it is reachable. On failure the store is
        // dropped, and nothing in this class sets it again, so every delegate stays on its
        // fallback.
        if (!store.isAvailable()) {
            plugin.getLogger().severe(MessageFormatter.error("CRITICAL: Database connection failed!"));
            plugin.getLogger().severe(MessageFormatter.info("Player progression will NOT be saved!"));
            plugin.getLogger().severe(MessageFormatter.info("Check your database configuration"));
            // type keeps the configured backend, so getType can report MYSQL while isConnected is
            // false.
            store = null;
        } else {
            plugin.getLogger().info(MessageFormatter.success("Connection established"));
            plugin.getLogger().info("\u001B[33m  → Creating tables if needed...\u001B[0m");
            store.initialize();
            plugin.getLogger().info(MessageFormatter.success("Database ready"));
        }

        plugin.getLogger().info(MessageFormatter.divider());
    }

    // ==================== Core Delegation ====================

    public void grantAdvancement(UUID uuid, String advancementName) {
        // With no store, a grant is not queued for later. It is only logged as a warning and lost.
        if (store != null) store.grantAdvancement(uuid, advancementName);
        else plugin.getLogger().warning(MessageFormatter.warning("Cannot grant advancement - database unavailable"));
    }

    public void revokeAdvancement(UUID uuid, String advancementName) {
        if (store != null) store.revokeAdvancement(uuid, advancementName);
        else plugin.getLogger().warning(MessageFormatter.warning("Cannot revoke advancement - database unavailable"));
    }

    public boolean hasAdvancement(UUID uuid, String advancementName) {
        // The short-circuit returns false without a query, so "not granted" and "no database" look
        // the same to callers.
        return store != null && store.hasAdvancement(uuid, advancementName);
    }

    public List<String> getAdvancements(UUID uuid) {
        // List.of() and Map.of() are immutable empty collections, so callers must not try to
        // modify a fallback result.
        return store != null ? store.getAdvancements(uuid) : List.of();
    }

    public void setProgress(UUID uuid, String advancementName, int progress) {
        // Unlike grant and revoke, progress writes are dropped silently when the store is
        // unavailable.
        if (store != null) store.setProgress(uuid, advancementName, progress);
    }

    public int getProgress(UUID uuid, String advancementName) {
        return store != null ? store.getProgress(uuid, advancementName) : 0;
    }

    public void resetProgress(UUID uuid, String advancementName) {
        if (store != null) store.resetProgress(uuid, advancementName);
    }

    public Map<String, Integer> getProgressMap(UUID uuid) {
        return store != null ? store.getProgressMap(uuid) : Map.of();
    }

    public int getCompletedCount(UUID uuid) {
        return store != null ? store.getCompletedCount(uuid) : 0;
    }

    public Map<UUID, Integer> getPlayerCounts() {
        return store != null ? store.getPlayerCounts() : Map.of();
    }

    public String getPlayerName(UUID uuid) {
        // A null here can mean the database is unavailable, so callers must null-check the name.
        return store != null ? store.getPlayerName(uuid) : null;
    }

    public Map<String, Long> getTimestamps(UUID uuid) {
        return store != null ? store.getTimestamps(uuid) : Map.of();
    }

    // ==================== Lifecycle ====================

    public void close() {
        if (store != null) {
            try {
                store.close();
                // The reference is cleared only after close succeeds. If close throws, isConnected
                // stays true and a later close call tries again.
                store = null;
            } catch (Exception e) {
                plugin.getLogger().warning("Error closing database: " + e.getMessage());
            }
        }
    }

    /**
     * Open raw JDBC connection
     */
    public Connection openConnection() throws SQLException {
        if (store != null) {
            return store.openConnection();
        }
        // This method throws instead of returning a default, because a raw JDBC connection has no
        // sensible empty value.
        throw new SQLException("Database not initialized");
    }

    // ==================== Accessors ====================

    public DatabaseType getType()      { return type; }
    /**
     * This reflects the startup check and close only. It does not re-test the live link.
     */
    public boolean isConnected()       { return store != null; }
}
