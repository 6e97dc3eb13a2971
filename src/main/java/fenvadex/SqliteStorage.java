package fenvadex;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * SQLite storage backend (plugins/PremiumAdvancements/data.db)
 * One shared connection, used by one thread at a time
 */
public class SqliteStorage implements AdvancementStore {

    private final Plugin plugin;
    private final String url;
    private Connection connection;

    public SqliteStorage(Plugin plugin) {
        this.plugin = plugin;
        File file = new File(plugin.getDataFolder(), "data.db");
        this.url = "jdbc:sqlite:" + file.getAbsolutePath();
    }

    private Connection connection() throws SQLException {
        if (connection == null || connection.isClosed()) {
            plugin.getDataFolder().mkdirs();
            connection = DriverManager.getConnection(url);
            try (Statement st = connection.createStatement()) {
                st.execute("PRAGMA journal_mode=WAL");
                st.execute("PRAGMA busy_timeout=5000");
            }
        }
        return connection;
    }

    // ==================== Lifecycle ====================

    @Override
    public synchronized boolean isAvailable() {
        try {
            return connection().isValid(5);
        } catch (SQLException e) {
            plugin.getLogger().severe("SQLite connection error: " + e.getMessage());
            return false;
        }
    }

    @Override
    public synchronized void initialize() {
        try (Statement st = connection().createStatement()) {
            st.executeUpdate("CREATE TABLE IF NOT EXISTS pa_completions ("
                    + "uuid VARCHAR(36) NOT NULL, advancement VARCHAR(255) NOT NULL, completed_at BIGINT NOT NULL, "
                    + "PRIMARY KEY (uuid, advancement))");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS pa_progress ("
                    + "uuid VARCHAR(36) NOT NULL, advancement VARCHAR(255) NOT NULL, progress INT NOT NULL, "
                    + "PRIMARY KEY (uuid, advancement))");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS pa_players ("
                    + "uuid VARCHAR(36) NOT NULL PRIMARY KEY, name VARCHAR(16) NOT NULL, last_seen BIGINT NOT NULL)");
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to create tables: " + e.getMessage());
        }
    }

    @Override
    public synchronized void close() {
        try {
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to close SQLite connection: " + e.getMessage());
        }
        connection = null;
    }

    @Override
    public Connection openConnection() throws SQLException {
        // A connection of its own: the caller closes it
        return DriverManager.getConnection(url);
    }

    // ==================== Completions ====================

    @Override
    public synchronized void grantAdvancement(UUID uuid, String advancements) {
        try (PreparedStatement ps = connection().prepareStatement(
                "INSERT OR IGNORE INTO pa_completions (uuid, advancement, completed_at) VALUES (?, ?, ?)")) {
            ps.setString(1, uuid.toString());
            ps.setString(2, advancements);
            ps.setLong(3, System.currentTimeMillis());
            ps.executeUpdate();
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                try (PreparedStatement names = connection().prepareStatement(
                        "INSERT INTO pa_players (uuid, name, last_seen) VALUES (?, ?, ?) "
                                + "ON CONFLICT(uuid) DO UPDATE SET name = excluded.name, last_seen = excluded.last_seen")) {
                    names.setString(1, uuid.toString());
                    names.setString(2, player.getName());
                    names.setLong(3, System.currentTimeMillis());
                    names.executeUpdate();
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to grant advancement " + advancements + " to " + uuid + ": " + e.getMessage());
        }
    }

    @Override
    public synchronized void revokeAdvancement(UUID uuid, String advancementName) {
        try (PreparedStatement ps = connection().prepareStatement(
                "DELETE FROM pa_completions WHERE uuid = ? AND advancement = ?")) {
            ps.setString(1, uuid.toString());
            ps.setString(2, advancementName);
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to revoke advancement " + advancementName + " from " + uuid + ": " + e.getMessage());
        }
    }

    @Override
    public synchronized boolean hasAdvancement(UUID uuid, String advancementName) {
        try (PreparedStatement ps = connection().prepareStatement(
                "SELECT 1 FROM pa_completions WHERE uuid = ? AND advancement = ?")) {
            ps.setString(1, uuid.toString());
            ps.setString(2, advancementName);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to check advancement " + advancementName + " for " + uuid + ": " + e.getMessage());
            return false;
        }
    }

    @Override
    public synchronized List<String> getAdvancements(UUID uuid) {
        List<String> result = new ArrayList<>();
        try (PreparedStatement ps = connection().prepareStatement(
                "SELECT advancement FROM pa_completions WHERE uuid = ? ORDER BY completed_at")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) result.add(rs.getString(1));
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load advancements of " + uuid + ": " + e.getMessage());
        }
        return result;
    }

    @Override
    public synchronized int getCompletedCount(UUID uuid) {
        try (PreparedStatement ps = connection().prepareStatement(
                "SELECT COUNT(*) FROM pa_completions WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to count advancements of " + uuid + ": " + e.getMessage());
            return 0;
        }
    }

    @Override
    public synchronized Map<UUID, Integer> getPlayerCounts() {
        Map<UUID, Integer> result = new HashMap<>();
        try (PreparedStatement ps = connection().prepareStatement(
                "SELECT uuid, COUNT(*) FROM pa_completions GROUP BY uuid");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) result.put(UUID.fromString(rs.getString(1)), rs.getInt(2));
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to count advancements per player: " + e.getMessage());
        }
        return result;
    }

    @Override
    public synchronized String getPlayerName(UUID uuid) {
        try (PreparedStatement ps = connection().prepareStatement(
                "SELECT name FROM pa_players WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load the name of " + uuid + ": " + e.getMessage());
            return null;
        }
    }

    @Override
    public synchronized Map<String, Long> getTimestamps(UUID uuid) {
        Map<String, Long> result = new HashMap<>();
        try (PreparedStatement ps = connection().prepareStatement(
                "SELECT advancement, completed_at FROM pa_completions WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) result.put(rs.getString(1), rs.getLong(2));
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load completion times of " + uuid + ": " + e.getMessage());
        }
        return result;
    }

    // ==================== Progress ====================

    @Override
    public synchronized void setProgress(UUID uuid, String advancementName, int progress) {
        try (PreparedStatement ps = connection().prepareStatement(
                "INSERT INTO pa_progress (uuid, advancement, progress) VALUES (?, ?, ?) "
                        + "ON CONFLICT(uuid, advancement) DO UPDATE SET progress = excluded.progress")) {
            ps.setString(1, uuid.toString());
            ps.setString(2, advancementName);
            ps.setInt(3, progress);
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to save progress " + advancementName + " of " + uuid + ": " + e.getMessage());
        }
    }

    @Override
    public synchronized int getProgress(UUID uuid, String advancementName) {
        try (PreparedStatement ps = connection().prepareStatement(
                "SELECT progress FROM pa_progress WHERE uuid = ? AND advancement = ?")) {
            ps.setString(1, uuid.toString());
            ps.setString(2, advancementName);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load progress " + advancementName + " of " + uuid + ": " + e.getMessage());
            return 0;
        }
    }

    @Override
    public synchronized void resetProgress(UUID uuid, String advancementName) {
        try (PreparedStatement ps = connection().prepareStatement(
                "DELETE FROM pa_progress WHERE uuid = ? AND advancement = ?")) {
            ps.setString(1, uuid.toString());
            ps.setString(2, advancementName);
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to reset progress " + advancementName + " of " + uuid + ": " + e.getMessage());
        }
    }

    @Override
    public synchronized Map<String, Integer> getProgressMap(UUID uuid) {
        Map<String, Integer> result = new HashMap<>();
        try (PreparedStatement ps = connection().prepareStatement(
                "SELECT advancement, progress FROM pa_progress WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) result.put(rs.getString(1), rs.getInt(2));
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load progress of " + uuid + ": " + e.getMessage());
        }
        return result;
    }
}
