package fenvadex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import norveto.premiumAdvancements.PremiumAdvancements;
import standin.hosts.Hosts;
import standin.server.StandInServer;

/**
 * Placeholders, the Discord webhook, the web-editor round trip and the update check,
 * through the plugin running in the stand-in server against the local HTTP stand-ins.
 */
class IntegrationsTest {

    /**
     * One client is shared by all tests. It only talks to the local HTTP side on the chosen port.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    @TempDir
    Path run;
    private StandInServer server;
    private PrintStream restoreOut;

    @AfterEach
    void stopServer() {
        if (server != null) server.stop();
        server = null;
        // This restores the stream swapped in by captureStdout, and the properties are cleared so
        // the next test does not inherit a port or a release tag.
        if (restoreOut != null) System.setOut(restoreOut);
        System.clearProperty("standin.httpPort");
        System.clearProperty("standin.releaseTag");
    }

    /**
     * Starts the server with config.yml pointing the editor, webhook and update check at the HTTP
     * stand-ins. The port is chosen before the start, since the update check runs during onEnable.
     */
    private void start(boolean webhook, String updateApi) throws IOException {
        int port;
        // Port 0 makes the system choose a free port. The socket is closed again so the server can
        // bind to that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("standin.httpPort", String.valueOf(port));
        String base = "http://127.0.0.1:" + port;
        String config;
        // Starting from the bundled config means only the three URLs differ. Each replace must
        // match the bundled text exactly, or that URL is silently left unchanged.
        try (InputStream in = PremiumAdvancements.class.getResourceAsStream("/config.yml")) {
            config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        config = config
                .replace("webhook:\n  enabled: false\n  url: ''",
                        "webhook:\n  enabled: " + webhook + "\n  url: " + base + "/webhook")
                .replace("api-url: https://api.norveto.net", "api-url: " + base)
                .replace("api-url: https://api.github.com", "api-url: " + (updateApi != null ? updateApi : base));
        Path data = Files.createDirectories(run.resolve("plugins/PremiumAdvancements"));
        // The version file is set to 2.0 so the updater leaves the edited config as written.
        Files.writeString(data.resolve(".config-version"), "2.0");
        Files.writeString(data.resolve("config.yml"), config);
        server = StandInServer.start(run, Set.of());
        // This checks that the HTTP side listens on the port written into the config.
        assertEquals(port, Hosts.httpPort());
    }

    private String base() {
        return "http://127.0.0.1:" + Hosts.httpPort();
    }

    /** A console line's output without colour codes. */
    private String run(String line) {
        return plain(server.run(line));
    }

    private static String plain(String text) {
        // This also drops ANSI colour sequences such as ESC[0;33m that the console logger adds.
        return text.replaceAll("§.", "").replaceAll("\u001B\\[[0-9;]*m", "");
    }

    /** Everything the server prints from now on (the update check may answer while the server starts). */
    private ByteArrayOutputStream captureStdout() {
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        PrintStream original = System.out;
        // Every byte goes to both the original stream and the buffer, so the output still shows
        // while it is recorded.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                original.write(b);
                captured.write(b);
            }
        }, true, StandardCharsets.UTF_8));
        restoreOut = original;
        return captured;
    }

    private String papi(String player, String placeholder) {
        // Answers come prefixed with "[papi] ". An unknown placeholder comes back as written.
        return run("papi " + player + " %premiumadvancements_" + placeholder + "%").trim().replace("[papi] ", "");
    }

    @Test
    void placeholdersAnswerFromDatabaseAndDefinitions() throws IOException {
        start(false, null);
        run("join Steve op");
        run("join Alex");
        run("wait 40"); // UI up, first_join granted to both on join
        // Three breaks of STONE toward stone_breaker's count of 10.
        for (int i = 0; i < 3; i++) run("do Steve break STONE");
        run("padv give Steve nether_explorer");
        run("wait 10");

        // 2 completed means first_join plus nether_explorer. 2 of 6 is 33.3, given as 33. 3 of 10
        // is 30. Steve ranks 1 with two completed, and Alex ranks 2 with one.
        assertEquals("2", papi("Steve", "completed"));
        assertEquals("6", papi("Steve", "total"));
        assertEquals("33", papi("Steve", "percent"));
        assertEquals("3/10", papi("Steve", "progress_stone_breaker"));
        assertEquals("3/10", papi("Steve", "progress_default:stone_breaker"));
        assertEquals("30", papi("Steve", "percent_stone_breaker"));
        assertEquals("1/1", papi("Steve", "progress_nether_explorer"));
        assertEquals("false", papi("Steve", "completed_stone_breaker"));
        assertEquals("true", papi("Steve", "completed_nether_explorer"));
        assertEquals("Into the Fire", papi("Steve", "latest"));
        assertEquals("1", papi("Steve", "ranking"));
        assertEquals("2", papi("Alex", "ranking"));
        assertEquals("Welcome!", papi("Alex", "latest"));
        assertEquals("2", papi("Steve", "tab_completed_default"));
        assertEquals("6", papi("Steve", "tab_total_default"));
        assertEquals("33", papi("Steve", "tab_percent_default"));
        assertEquals("%premiumadvancements_nonsense%", papi("Steve", "nonsense"));
    }

    @Test
    void webhookPostsTheEmbedOnlyWhenEnabled() throws IOException {
        start(true, null);
        run("join Steve op");
        run("wait 40");
        String on = run("padv give Steve nether_explorer") + run("wait 20");
        // The webhook receiver prints "[webhook] " followed by the body, so group 1 is the posted
        // JSON.
        Matcher body = Pattern.compile("\\[webhook] (.*)").matcher(on);
        assertTrue(body.find(), on);
        JsonObject embed = JsonParser.parseString(body.group(1)).getAsJsonObject()
                .getAsJsonArray("embeds").get(0).getAsJsonObject();
        assertEquals("🏆 Steve completed Into the Fire!", embed.get("title").getAsString());
        assertEquals("> Enter the Nether", embed.get("description").getAsString());
        assertEquals("🎁 Rewards", embed.getAsJsonArray("fields").get(0).getAsJsonObject().get("name").getAsString());

        // Permission rewards that are switched off are not listed, as they are not given
        Path tab = run.resolve("plugins/PremiumAdvancements/Advancements/default.yml");
        // One replacement removes the permission-reward switch, leaving it off, and sets
        // webhook-enabled in its place.
        Files.writeString(tab, Files.readString(tab).replace("rewards-permission-enabled: true", "webhook-enabled: true"));
        run("padv reload");
        run("wait 40");
        String workshop = run("padv give Steve crafting_table") + run("wait 20");
        assertTrue(workshop.contains("\"value\":\"*No rewards*\""), workshop);

        Path config = run.resolve("plugins/PremiumAdvancements/config.yml");
        // This only matches the webhook block written by start, where enabled sits right before
        // url.
        Files.writeString(config, Files.readString(config).replace("enabled: true\n  url:", "enabled: false\n  url:"));
        run("padv reload");
        run("join Alex");
        run("wait 40");
        String off = run("padv give Alex nether_explorer") + run("wait 20");
        assertTrue(off.contains("[Alex advancement] Into the Fire granted"), off);
        assertFalse(off.contains("[webhook]"), off);
    }

    @Test
    void webhookErrorAnswerIsLogged() throws IOException {
        start(true, null);
        Path config = run.resolve("plugins/PremiumAdvancements/config.yml");
        // The changed path makes the receiver answer 404.
        Files.writeString(config, Files.readString(config).replace("/webhook", "/repos/missing"));
        run("padv reload");
        run("join Steve op");
        run("wait 40");
        String out = run("padv give Steve nether_explorer") + run("wait 20");
        assertTrue(out.contains("Failed to send Discord webhook for 'nether_explorer': HTTP 404"), out);
    }

    /** Uploads with /padv editor, then edits the paste as the web editor does and posts it as a new paste. */
    private String editedPaste(String trustCode) throws Exception {
        String out = run("padv editor") + run("wait 20");
        Matcher token = Pattern.compile("Token: (\\w+)").matcher(out);
        assertTrue(token.find(), out);
        assertTrue(out.contains("URL: https://plugin-site.example/editor#" + token.group(1)), out);

        JsonObject paste = JsonParser.parseString(get("/paste/" + token.group(1))).getAsJsonObject();
        paste.getAsJsonObject("tabs").getAsJsonObject("default").getAsJsonObject("advancements")
                .getAsJsonObject("stone_breaker").addProperty("title", "Rock Crusher");
        // The trust code rides in the paste. Apply checks it against the codes registered with
        // editor-trust.
        paste.addProperty("__trust__", trustCode);
        return post(paste);
    }

    private String get(String path) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(base() + path)).GET().build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    /** Posts a paste as the web editor does and returns its key. */
    private String post(JsonObject paste) throws Exception {
        HttpResponse<String> posted = HTTP.send(HttpRequest.newBuilder(URI.create(base() + "/paste"))
                .POST(HttpRequest.BodyPublishers.ofString(paste.toString())).build(), HttpResponse.BodyHandlers.ofString());
        return JsonParser.parseString(posted.body()).getAsJsonObject().get("key").getAsString();
    }

    private String tabFile() throws IOException {
        return Files.readString(run.resolve("plugins/PremiumAdvancements/Advancements/default.yml"));
    }

    @Test
    void editedPasteAppliesOnlyOnceItsBrowserIsTrusted() throws Exception {
        start(false, null);
        String edited = editedPaste("browser-42");

        // This apply comes before editor-trust, so the code is still unknown.
        String refused = run("padv apply " + edited) + run("wait 5");
        assertTrue(refused.contains("Apply rejected: unknown trust code 'browser-42'"), refused);
        assertFalse(tabFile().contains("Rock Crusher"));

        run("padv editor-trust browser-42");
        String applied = run("padv apply " + edited) + run("wait 30");
        assertTrue(applied.contains("Advancements applied successfully!"), applied);
        assertTrue(tabFile().contains("title: Rock Crusher"), tabFile());
        assertEquals("Rock Crusher", PremiumAdvancements.getInstance().getAdvancementManager()
                .findAdvancement("stone_breaker").getTitle());

        // A paste whose tab has lost its tab block fails, and the advancements stay as they were
        JsonObject broken = JsonParser.parseString(get("/paste/" + editedPaste("browser-42"))).getAsJsonObject();
        broken.getAsJsonObject("tabs").getAsJsonObject("default").remove("tab");
        String failed = run("padv apply " + post(broken)) + run("wait 30");
        assertTrue(failed.contains("Failed to apply advancements."), failed);
        assertEquals("Rock Crusher", PremiumAdvancements.getInstance().getAdvancementManager()
                .findAdvancement("stone_breaker").getTitle());

        // A paste with no tabs applies the advancements keyed at its top level
        JsonObject flat = JsonParser.parseString(get("/paste/" + editedPaste("browser-42"))).getAsJsonObject();
        // With an empty tabs object, apply takes the advancements keyed at the top level of the
        // paste.
        flat.add("tabs", new JsonObject());
        flat.getAsJsonObject("stone_breaker").addProperty("title", "Pebble Crusher");
        String appliedFlat = run("padv apply " + post(flat)) + run("wait 30");
        assertTrue(appliedFlat.contains("Advancements applied successfully!"), appliedFlat);
        assertEquals("Pebble Crusher", PremiumAdvancements.getInstance().getAdvancementManager()
                .findAdvancement("stone_breaker").getTitle());

        // The paste is fetched off the main thread: an editor API that does not answer holds no tick
        try (ServerSocket silent = new ServerSocket(0)) {
            // The URL is only set in memory, not written to config.yml.
            PremiumAdvancements.getInstance().getConfig().set("editor.api-url", "http://127.0.0.1:" + silent.getLocalPort());
            long start = System.nanoTime();
            run("padv apply " + edited);
            run("wait 5");
            assertTrue(System.nanoTime() - start < 5_000_000_000L, "apply held the main thread");
        }
    }

    @Test
    void pasteFromAnOlderSessionNeedsForce() throws Exception {
        start(false, null);
        run("padv editor-trust browser-42");
        String edited = editedPaste("browser-42");
        // The session key names the paste holding the current session id, which a reload replaces.
        String sessionKey = PremiumAdvancements.getInstance().getEditorSessionManager().getCurrentSessionKey();
        String before = JsonParser.parseString(get("/paste/" + sessionKey)).getAsJsonObject()
                .getAsJsonObject("__meta__").get("session").getAsString();

        run("padv reload");
        run("wait 30");
        String after = JsonParser.parseString(get("/paste/" + sessionKey)).getAsJsonObject()
                .getAsJsonObject("__meta__").get("session").getAsString();
        assertNotEquals(before, after);
        assertEquals(after, PremiumAdvancements.getInstance().getEditorSessionManager().getCurrentSessionId());

        String refused = run("padv apply " + edited) + run("wait 5");
        assertTrue(refused.contains("This paste was created before the last server reload"), refused);
        assertFalse(tabFile().contains("Rock Crusher"));

        // --force applies a paste from an older session anyway.
        String forced = run("padv apply " + edited + " --force") + run("wait 30");
        assertTrue(forced.contains("Advancements applied successfully!"), forced);
        assertTrue(tabFile().contains("title: Rock Crusher"));
    }

    @Test
    void updateCheckLogsANewerRelease() throws IOException {
        // The release tag is set before the start, since the update check runs during onEnable.
        System.setProperty("standin.releaseTag", "v9.9");
        ByteArrayOutputStream stdout = captureStdout();
        start(false, null);
        run("wait 20");
        String out = plain(stdout.toString(StandardCharsets.UTF_8));
        assertTrue(out.contains("WARNING:   ⚠ A new version is available: v9.9 (current: v2.0)"), out);
    }

    @Test
    void updateCheckWithoutAnswerIsLoggedQuietly() throws IOException {
        // The port is closed again at once, so the update check gets no connection.
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        ByteArrayOutputStream stdout = captureStdout();
        start(false, "http://127.0.0.1:" + closed);
        run("wait 20");
        String out = plain(stdout.toString(StandardCharsets.UTF_8));
        assertTrue(out.contains("INFO:   ℹ Could not check for updates"), out);
        assertFalse(out.contains("new version"), out);
        // A failed update check leaves the plugin enabled.
        assertTrue(PremiumAdvancements.getInstance().isEnabled());
    }
}
