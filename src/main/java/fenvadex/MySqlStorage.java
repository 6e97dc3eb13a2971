package fenvadex;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.bukkit.plugin.Plugin;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

/**
 * MySQL / MariaDB storage backend over a HikariCP connection pool
 * The SQL comes from SqliteStorage; only the connections and the two dialect clauses differ
 */
public class MySqlStorage extends SqliteStorage {

    private HikariDataSource dataSource;

    public MySqlStorage(Plugin plugin) {
        super(plugin);
    }

    // ==================== Dialect ====================

    @Override
    protected String insertIgnore() {
        return "INSERT IGNORE";
    }

    @Override
    protected String upsert(String key, String... columns) {
        // MySQL finds the key itself
        return "ON DUPLICATE KEY UPDATE " + Arrays.stream(columns)
                .map(column -> column + " = VALUES(" + column + ")")
                .collect(Collectors.joining(", "));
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
}
