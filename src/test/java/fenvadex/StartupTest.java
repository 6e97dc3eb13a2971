package fenvadex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInServer;

/**
 * Start and stop of the plugin in the stand-in server, and the API health check that refuses to run
 * without UltimateAdvancementAPI.
 */
class StartupTest {

    @TempDir
    Path run;
    private StandInServer server;

    @BeforeAll
    static void properties() {
        System.setProperty("standin.httpPort", "0");
    }

    @AfterEach
    void stopServer() {
        if (server != null) server.stop();
    }

    @Test
    void pluginEnablesAnswersAndDisablesCleanly() {
        server = StandInServer.start(run, Set.of());
        assertTrue(Bukkit.getPluginManager().getPlugin("PremiumAdvancements").isEnabled());
        server.run("join Steve op");
        assertTrue(server.run("sudo Steve padv help").contains("[Steve] §e/padv give <player> <id>"));

        server.stop();
        assertFalse(Bukkit.getPluginManager().getPlugin("PremiumAdvancements").isEnabled());
        // Already stopped here, so the after-each stop is skipped.
        server = null;
    }

    @Test
    void healthCheckFailsAndDisablesThePluginWithoutUltimateAdvancementApi() {
        server = StandInServer.start(run, Set.of("UltimateAdvancementAPI"));
        assertFalse(Bukkit.getPluginManager().getPlugin("PremiumAdvancements").isEnabled());
        // A disabled plugin still answers its command, with a message.
        assertTrue(server.run("padv help").contains("plugin is disabled"));
    }

    @Test
    void metricsSwitchStartsBStatsOnlyWhenEnabled() throws IOException {
        Path off = Files.createDirectories(run.resolve("off/plugins/PremiumAdvancements"));
        Files.writeString(off.resolve("config.yml"), "metrics:\n  enabled: false\n");
        // Separate run folders, so the bStats file of one start cannot satisfy the other.
        server = StandInServer.start(run.resolve("off"), Set.of());
        assertFalse(Files.exists(run.resolve("off/plugins/bStats/config.yml")));
        server.stop();

        // "on" has no config file, so metrics run with the defaults and bStats writes its file.
        server = StandInServer.start(run.resolve("on"), Set.of());
        assertTrue(Files.exists(run.resolve("on/plugins/bStats/config.yml")));
    }
}
