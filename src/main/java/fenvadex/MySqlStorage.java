package fenvadex;

import java.sql.Connection;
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

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

/**
 * MySQL / MariaDB storage backend over a HikariCP connection pool
 */
public class MySqlStorage implements AdvancementStore {

    private final Plugin plugin;
    private HikariDataSource dataSource;

    public MySqlStorage(Plugin plugin) {
        this.plugin = plugin;
    }

    // ==================== Lifecycle ====================

    @Override
    public boolean isAvailable() {
        try {
            if (dataSource == null) {
                String host = plugin.getConfig().getString("database.host", "localhost");
                int port = plugin.getConfig().getInt("database.port", 3306);
                String dbname = plugin.getConfig().getString("database.database", "premiumadvancements");

                HikariConfig config = new HikariConfig();
                config.setPoolName("PremiumAdvancements");
                config.setDriverClassName("com.mysql.cj.jdbc.Driver");
                config.setJdbcUrl("jdbc:mysql://" + host + ":" + port + "/" + dbname);
                config.setUsername(plugin.getConfig().getString("database.username", "root"));
                config.setPassword(plugin.getConfig().getString("database.password", ""));
                config.setMaximumPoolSize(10);
                config.setConnectionTimeout(5000);
                dataSource = new HikariDataSource(config);
            }
            try (Connection c = dataSource.getConnection()) {
                return c.isValid(5);
            }
        } catch (Exception e) {
            plugin.getLogger().severe("MySQL connection error: " + e.getMessage());
            close();
            return false;
        }
    }

    @Override
    public void initialize() {
        try (Connection c = openConnection(); Statement st = c.createStatement()) {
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
    public void close() {
        if (dataSource != null) {
            dataSource.close();
            dataSource = null;
        }
    }

    @Override
    public Connection openConnection() throws SQLException {
        return dataSource.getConnection();
    }

    // ==================== Completions ====================

    @Override
    public void grantAdvancement(UUID uuid, String advancements) {
        try (Connection c = openConnection();
             PreparedStatement ps = c.prepareStatement(
                "INSERT IGNORE INTO pa_completions (uuid, advancement, completed_at) VALUES (?, ?, ?)")) {
            ps.setString(1, uuid.toString());
            ps.setString(2, advancements);
            ps.setLong(3, System.currentTimeMillis());
            ps.executeUpdate();
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                try (PreparedStatement names = c.prepareStatement(
                        "INSERT INTO pa_players (uuid, name, last_seen) VALUES (?, ?, ?) "
                                + "ON DUPLICATE KEY UPDATE name = VALUES(name), last_seen = VALUES(last_seen)")) {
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
    public void revokeAdvancement(UUID uuid, String advancementName) {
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
                return rs.next() ? rs.getInt(1) : 0;
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to count advancements of " + uuid + ": " + e.getMessage());
            return 0;
        }
    }

    @Override
    public Map<UUID, Integer> getPlayerCounts() {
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
        try (Connection c = openConnection();
             PreparedStatement ps = c.prepareStatement(
                "INSERT INTO pa_progress (uuid, advancement, progress) VALUES (?, ?, ?) "
                        + "ON DUPLICATE KEY UPDATE progress = VALUES(progress)")) {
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
                return rs.next() ? rs.getInt(1) : 0;
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to load progress " + advancementName + " of " + uuid + ": " + e.getMessage());
            return 0;
        }
    }

    @Override
    public void resetProgress(UUID uuid, String advancementName) {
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
