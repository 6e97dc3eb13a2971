package fenvadex;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.sqlite.SQLiteConfig;

/**
 * SQLite storage backend (plugins/PremiumAdvancements/data.db)
 * A connection per call; the write-ahead log and a busy timeout let several threads share the file.
 * The SQL is shared with MySqlStorage, which only swaps the connections and the two dialect clauses.
 */
public class SqliteStorage implements AdvancementStore {

    /**
     * Protected so a subclass can log and reach the data folder.
     */
    protected final Plugin plugin;
    private final String url;
    /**
     * Handed to every connection through toProperties, so each one gets the busy timeout.
     */
    private final SQLiteConfig config = new SQLiteConfig();

    public SqliteStorage(Plugin plugin) {
        this.plugin = plugin;
        File file = new File(plugin.getDataFolder(), "data.db");
        // Absolute path, so the file does not depend on the server's working directory.
        this.url = "jdbc:sqlite:" + file.getAbsolutePath();
        // A writer waits up to 5 s for another one instead of failing at once
        config.setBusyTimeout(5000);
    }

    // ==================== Dialect ====================

    /** Insert that skips rows whose key is already there */
    protected String insertIgnore() {
        // SQLite form. A duplicate (uuid, advancement) is skipped, so the first completed_at
        // stays.
        return "INSERT OR IGNORE";
    }

    /** Clause that turns an insert on the given key into an update of the given columns */
    protected String upsert(String key, String... columns) {
        // Example: upsert("uuid", "name", "last_seen") gives "ON CONFLICT(uuid) DO UPDATE SET name
        // = excluded.name, last_seen = excluded.last_seen". The key may list several columns, as
        // in "uuid, advancement". "excluded" is the row whose insert hit the conflict.
        return "ON CONFLICT(" + key + ") DO UPDATE SET " + Arrays.stream(columns)
                .map(column -> column + " = excluded." + column)
                .collect(Collectors.joining(", "));
    }

    // ==================== Lifecycle ====================

    @Override
    public boolean isAvailable() {
        // SQLite does not create missing parent directories. The result is ignored, since an
        // existing folder is fine.
        plugin.getDataFolder().mkdirs();
        try (Connection c = openConnection(); Statement st = c.createStatement()) {
            // Readers don't wait for the writer; the mode is kept in the file
            st.execute("PRAGMA journal_mode=WAL");
            // Timeout in seconds.
            return c.isValid(5);
        } catch (SQLException e) {
            // Any failure reports the store as unavailable instead of throwing.
            plugin.getLogger().severe("SQLite connection error: " + e.getMessage());
            return false;
        }
    }

    @Override
    public void initialize() {
        // IF NOT EXISTS makes this repeatable on every start. A failure is only logged, and every
        // later call then logs its own error.
        try (Connection c = openConnection(); Statement st = c.createStatement()) {
            // The primary key allows one completion per player and advancement; the
            // insert-or-ignore in grantAdvancement depends on it.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS pa_completions ("
                    + "uuid VARCHAR(36) NOT NULL, advancement VARCHAR(255) NOT NULL, completed_at BIGINT NOT NULL, "
                    + "PRIMARY KEY (uuid, advancement))");
            // (uuid, advancement) is the conflict target of the upsert in setProgress, so it has
            // to stay the primary key.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS pa_progress ("
                    + "uuid VARCHAR(36) NOT NULL, advancement VARCHAR(255) NOT NULL, progress INT NOT NULL, "
                    + "PRIMARY KEY (uuid, advancement))");
            // uuid is the conflict target of the player upsert in grantAdvancement.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS pa_players ("
                    + "uuid VARCHAR(36) NOT NULL PRIMARY KEY, name VARCHAR(16) NOT NULL, last_seen BIGINT NOT NULL)");
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to create tables: " + e.getMessage());
        }
    }

    @Override
    public void close() {
        // Nothing held open: every call closes its own connection
    }

    @Override
    public Connection openConnection() throws SQLException {
        // A connection of its own: the caller closes it
        return DriverManager.getConnection(url, config.toProperties());
    }

    // ==================== Completions ====================

    @Override
    public void grantAdvancement(UUID uuid, String advancementName) {
        // Stores the completion, then, only while the player is online, their name and last-seen
        // time on the same connection. Each statement commits on its own, so a failed player
        // update leaves the completion stored.
        try (Connection c = openConnection();
             PreparedStatement ps = c.prepareStatement(
                insertIgnore() + " INTO pa_completions (uuid, advancement, completed_at) VALUES (?, ?, ?)")) {
            ps.setString(1, uuid.toString());
            ps.setString(2, advancementName);
            ps.setLong(3, System.currentTimeMillis());
            ps.executeUpdate();
            // Offline players get no name update, and getPlayerName keeps returning the last
            // stored name, or null.
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                try (PreparedStatement playerUpsert = c.prepareStatement(
                        "INSERT INTO pa_players (uuid, name, last_seen) VALUES (?, ?, ?) "
                                + upsert("uuid", "name", "last_seen"))) {
                    playerUpsert.setString(1, uuid.toString());
                    playerUpsert.setString(2, player.getName());
                    playerUpsert.setLong(3, System.currentTimeMillis());
                    playerUpsert.executeUpdate();
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to grant advancement " + advancementName + " to " + uuid + ": " + e.getMessage());
        }
    }

    @Override
    public void revokeAdvancement(UUID uuid, String advancementName) {
        // Touches only the completion; the pa_progress row stays until resetProgress. Deleting a
        // row that isn't there does nothing.
        try (Connection c = openConnection();
             PreparedStatement ps = c.prepareStatement(
                "DELETE FROM pa_completions WHERE uuid = ? AND advancement = ?")) {
            ps.setString(1, uuid.toString());
            ps.setString(2, advancementName);
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to revoke advancement " + advancementName + " from " + uuid + ": " + e.getMessage());
        }
    }

    @Override
    public boolean hasAdvancement(UUID uuid, String advancementName) {
        // A database error reads as "not completed".
        try (Connection c = openConnection();
             PreparedStatement ps = c.prepareStatement(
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
    public List<String> getAdvancements(UUID uuid) {
        List<String> result = new ArrayList<>();
        try (Connection c = openConnection();
             PreparedStatement ps = c.prepareStatement(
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
    public int getCompletedCount(UUID uuid) {
        try (Connection c = openConnection();
             PreparedStatement ps = c.prepareStatement(
                "SELECT COUNT(*) FROM pa_completions WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                // COUNT(*) always yields one row; 0 is also the answer on error.
                return rs.next() ? rs.getInt(1) : 0;
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to count advancements of " + uuid + ": " + e.getMessage());
            return 0;
        }
    }

    @Override
    public Map<UUID, Integer> getPlayerCounts() {
        // Players with no completion are absent rather than 0. A stored uuid that UUID.fromString
        // rejects throws IllegalArgumentException, which is not caught here.
        Map<UUID, Integer> result = new HashMap<>();
        try (Connection c = openConnection();
             PreparedStatement ps = c.prepareStatement(
                "SELECT uuid, COUNT(*) FROM pa_completions GROUP BY uuid");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) result.put(UUID.fromString(rs.getString(1)), rs.getInt(2));
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to count advancements per player: " + e.getMessage());
        }
        return result;
    }

    @Override
    public String getPlayerName(UUID uuid) {
        try (Connection c = openConnection();
             PreparedStatement ps = c.prepareStatement(
                "SELECT name FROM pa_players WHERE uuid = ?")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                // Null when the player never got a completion while online, or on error.
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load the name of " + uuid + ": " + e.getMessage());
            return null;
        }
    }

    @Override
    public Map<String, Long> getTimestamps(UUID uuid) {
        Map<String, Long> result = new HashMap<>();
        // Unordered, since the result is a HashMap.
        try (Connection c = openConnection();
             PreparedStatement ps = c.prepareStatement(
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
    public void setProgress(UUID uuid, String advancementName, int progress) {
        // Overwrites any stored value; nothing here bounds the number.
        try (Connection c = openConnection();
             PreparedStatement ps = c.prepareStatement(
                "INSERT INTO pa_progress (uuid, advancement, progress) VALUES (?, ?, ?) "
                        + upsert("uuid, advancement", "progress"))) {
            ps.setString(1, uuid.toString());
            ps.setString(2, advancementName);
            ps.setInt(3, progress);
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to save progress " + advancementName + " of " + uuid + ": " + e.getMessage());
        }
    }

    @Override
    public int getProgress(UUID uuid, String advancementName) {
        try (Connection c = openConnection();
             PreparedStatement ps = c.prepareStatement(
                "SELECT progress FROM pa_progress WHERE uuid = ? AND advancement = ?")) {
            ps.setString(1, uuid.toString());
            ps.setString(2, advancementName);
            try (ResultSet rs = ps.executeQuery()) {
                // A missing row reads as 0, so a deleted row and a stored 0 look the same.
                return rs.next() ? rs.getInt(1) : 0;
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load progress " + advancementName + " of " + uuid + ": " + e.getMessage());
            return 0;
        }
    }

    @Override
    public void resetProgress(UUID uuid, String advancementName) {
        // Deletes the row instead of writing 0; getProgress returns 0 either way.
        try (Connection c = openConnection();
             PreparedStatement ps = c.prepareStatement(
                "DELETE FROM pa_progress WHERE uuid = ? AND advancement = ?")) {
            ps.setString(1, uuid.toString());
            ps.setString(2, advancementName);
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to reset progress " + advancementName + " of " + uuid + ": " + e.getMessage());
        }
    }

    @Override
    public Map<String, Integer> getProgressMap(UUID uuid) {
        Map<String, Integer> result = new HashMap<>();
        // Advancements without a row are left out and count as 0.
        try (Connection c = openConnection();
             PreparedStatement ps = c.prepareStatement(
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
