package fenvadex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import norveto.premiumAdvancements.PremiumAdvancements;
import standin.server.StandInServer;

/**
 * The storage backends through the plugin's own AdvancementDatabase, in the stand-in server.
 * The MariaDB case needs the server of .ci/mariadb.sh (premiumadv, padv/padv on 127.0.0.1:3306).
 */
class StorageTest {

    @TempDir
    Path run;
    private StandInServer server;

    @BeforeAll
    static void properties() {
        System.setProperty("standin.httpPort", "0");
        // bStats refuses to start unrelocated; the tests run the plugin's classes before shading
        System.setProperty("bstats.relocatecheck", "false");
    }

    @AfterEach
    void stopServer() {
        if (server != null) server.stop();
        server = null;
    }

    private void writeDatabaseConfig(String type, int port) throws IOException {
        Path data = Files.createDirectories(run.resolve("plugins/PremiumAdvancements"));
        Files.writeString(data.resolve("config.yml"), "database:\n"
                + "  type: " + type + "\n"
                + "  host: 127.0.0.1\n"
                + "  port: " + port + "\n"
                + "  database: premiumadv\n"
                + "  username: padv\n"
                + "  password: padv\n");
    }

    /** Starts the server and returns what it printed while starting. */
    private String start() {
        // Start output is captured to check the log, then printed again. The finally block
        // restores System.out even if the start throws.
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            server = StandInServer.start(run, Set.of());
        } finally {
            System.setOut(out);
        }
        System.out.print(captured);
        return captured.toString();
    }

    @ParameterizedTest
    @ValueSource(strings = {"sqlite", "mariadb"})
    void storeKeepsCompletionsAndProgressAcrossRestart(String type) throws Exception {
        // The sqlite case writes no config and runs with the plugin's defaults.
        if (type.equals("mariadb")) writeDatabaseConfig("mariadb", 3306);
        start();
        AdvancementDatabase db = PremiumAdvancements.getInstance().getDatabase();
        assertTrue(db.isConnected(), type + " is not reachable (MariaDB: run .ci/mariadb.sh)");

        // The last name is known for players who were online; a new name each run, as MariaDB outlives the test
        String name = "P" + Integer.toHexString(ThreadLocalRandom.current().nextInt(1 << 28));
        server.run("wait 60"); // the advancement UI is set up after the start
        server.run("join " + name);
        server.run("wait 20");
        UUID online = Bukkit.getPlayer(name).getUniqueId();
        db.grantAdvancement(online, "storage_a");
        assertEquals(name, db.getPlayerName(online));
        // The rest on a player the plugin itself leaves alone
        UUID uuid = UUID.randomUUID();
        assertNull(db.getPlayerName(uuid));
        assertEquals(List.of(), db.getAdvancements(uuid));

        long before = System.currentTimeMillis();
        db.grantAdvancement(uuid, "storage_a");
        db.grantAdvancement(uuid, "storage_b");
        long grantedAt = db.getTimestamps(uuid).get("storage_a");
        // 20 ms apart, so a re-grant that rewrote the time would show a different value.
        Thread.sleep(20);
        db.grantAdvancement(uuid, "storage_a"); // granted again: the first time is kept
        assertEquals(Set.of("storage_a", "storage_b"), Set.copyOf(db.getAdvancements(uuid)));
        assertTrue(db.hasAdvancement(uuid, "storage_b"));
        assertEquals(2, db.getCompletedCount(uuid));
        assertEquals(2, db.getPlayerCounts().get(uuid));
        assertEquals(grantedAt, db.getTimestamps(uuid).get("storage_a"));
        assertTrue(grantedAt >= before && grantedAt <= System.currentTimeMillis());

        db.revokeAdvancement(uuid, "storage_b");
        assertFalse(db.hasAdvancement(uuid, "storage_b"));
        assertEquals(List.of("storage_a"), db.getAdvancements(uuid));
        assertEquals(1, db.getCompletedCount(uuid));

        db.setProgress(uuid, "storage_a", 3);
        db.setProgress(uuid, "storage_a", 7);
        db.setProgress(uuid, "storage_b", 2);
        assertEquals(7, db.getProgress(uuid, "storage_a"));
        // Reset removes the entry: it reads as 0 and drops out of the map.
        db.resetProgress(uuid, "storage_b");
        assertEquals(0, db.getProgress(uuid, "storage_b"));
        assertEquals(Map.of("storage_a", 7), db.getProgressMap(uuid));

        // Main thread and async tasks at once
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<?>> writes = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            int thread = t;
            writes.add(pool.submit(() -> {
                for (int i = 0; i < 25; i++) {
                    db.setProgress(uuid, "storage_" + thread + "_" + i, i);
                    db.hasAdvancement(uuid, "storage_a");
                }
            }));
        }
        // The main thread keeps reading while the pool writes.
        for (int i = 0; i < 50; i++) db.getProgressMap(uuid);
        // get() rethrows any failure of a writer, failing the test.
        for (Future<?> write : writes) write.get();
        pool.shutdown();
        // 4 threads times 25 keys make 100 entries, plus storage_a: 101.
        assertEquals(101, db.getProgressMap(uuid).size());
        assertWritten(db.getProgressMap(uuid));

        try (Connection connection = db.openConnection()) {
            assertTrue(connection.isValid(2));
        }

        // What the program itself stores while the player plays: the join advancement and block progress
        for (int i = 0; i < 3; i++) server.run("do " + name + " break STONE");
        server.run("wait 20");
        // The save after quit runs off the main thread, so it gets time before the stop.
        server.run("quit " + name);
        server.run("wait 20");

        server.stop();
        if (type.equals("sqlite")) assertTrue(Files.size(run.resolve("plugins/PremiumAdvancements/data.db")) > 0);
        start();
        AdvancementDatabase restarted = PremiumAdvancements.getInstance().getDatabase();
        assertEquals(List.of("storage_a"), restarted.getAdvancements(uuid));
        assertEquals(grantedAt, restarted.getTimestamps(uuid).get("storage_a"));
        assertEquals(name, restarted.getPlayerName(online));
        assertTrue(restarted.hasAdvancement(online, "first_join"));
        assertEquals(3, restarted.getProgress(online, "stone_breaker"));
        assertEquals(7, restarted.getProgress(uuid, "storage_a"));
        assertEquals(101, restarted.getProgressMap(uuid).size());
        assertWritten(restarted.getProgressMap(uuid));
    }

    private static void assertWritten(Map<String, Integer> progress) {
        for (int t = 0; t < 4; t++) {
            for (int i = 0; i < 25; i++) assertEquals(i, progress.get("storage_" + t + "_" + i));
        }
    }

    @Test
    void unreachableDatabaseStillStarts() throws Exception {
        // A port just handed out and released, with no database behind it.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        writeDatabaseConfig("mariadb", closedPort);
        String log = start();
        assertTrue(log.contains("Database connection failed"), log);

        PremiumAdvancements plugin = PremiumAdvancements.getInstance();
        assertTrue(plugin.isEnabled());
        assertFalse(plugin.getDatabase().isConnected());
        server.run("join Steve");
        UUID uuid = Bukkit.getPlayer("Steve").getUniqueId();
        plugin.getDatabase().grantAdvancement(uuid, "storage_a");
        // Writes made without a connection leave nothing stored.
        assertEquals(List.of(), plugin.getDatabase().getAdvancements(uuid));
        assertFalse(server.run("padv help").isBlank());
    }
}
