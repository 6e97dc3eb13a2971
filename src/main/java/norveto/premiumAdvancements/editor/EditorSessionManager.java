/*
 * Moves the plugin's advancement tabs and definitions to and from a remote paste API as JSON so an
 * external editor can change them. uploadSession flattens the advancement manager's state into
 * nested maps through serializeAdvancements, serializeTabEntry and serializeAdvancement. It then
 * adds a __meta__ block holding a version counter and a session ID, and posts the result.
 * downloadAndApply fetches a paste and requires a trusted __trust__ code and, unless forced, a
 * matching session ID; it then hands the map to deserializeAndSave on the main server thread. The
 * paste key, version counter and session ID are shared state, kept in editor-session.json in the
 * plugin data folder. refreshSession replaces the session ID before re-uploading, so pastes that
 * still carry the old ID count as outdated in isPasteStale and downloadAndApply.
 */
package norveto.premiumAdvancements.editor;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import fenvadex.AdvancementDefinition;
import fenvadex.AdvancementManager;
import fenvadex.AdvancementTabInfo;
import fenvadex.ItemConfig;
import fenvadex.RewardPool;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.file.YamlConfiguration;

import norveto.premiumAdvancements.PremiumAdvancements;

/**
 * Manages the editor session upload/download lifecycle.
 *
 * Uploads the current advancement data as a JSON paste to the editor API,
 * and downloads edited pastes, checks their trust code and session ID,
 * and applies them to the advancement manager.
 */
public class EditorSessionManager {

    /**
     * Every method draws on this for config values, the logger, the data folder, the advancement
     * manager and the trust manager.
     */
    private final PremiumAdvancements plugin;
    /**
     * One pretty-printing Gson instance serves the session file, uploads and downloads, and
     * getGson hands it out.
     */
    private final Gson gson;

    /** The paste key of the current session. */
    private String currentSessionKey;

    /** Version counter, incremented on every upload. */
    private int dataVersion;

    /** Per-session unique identifier — regenerated when the session is refreshed. */
    private String currentSessionId;

    /**
     * The version starts at 0, and loadSessionData may then replace the key, version and session
     * ID with saved values. Once construction finishes, currentSessionId is non-null.
     */
    public EditorSessionManager(PremiumAdvancements plugin) {
        this.plugin = plugin;
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        this.dataVersion = 0;
        // This must run after gson is built, because the session file is parsed with it.
        loadSessionData();
    }

    /**
     * This stays null until an upload returns a key or a saved key is loaded.
     */
    public String getCurrentSessionKey() {
        return currentSessionKey;
    }

    /**
     * Each upload sends this value as version inside its __meta__ block.
     */
    public int getDataVersion() {
        return dataVersion;
    }

    /**
     * It is compared with the session field in a paste's __meta__ block to decide whether the
     * paste is outdated.
     */
    public String getCurrentSessionId() {
        return currentSessionId;
    }

    /**
     * Loads the session key, version, and session ID from plugin data folder if saved.
     */
    private void loadSessionData() {
        try {
            // saveSessionData writes the same file name. When the file is missing, the key stays
            // null and the version stays 0.
            File sessionFile = new File(plugin.getDataFolder(), "editor-session.json");
            if (sessionFile.exists()) {
                // The bytes are decoded with the platform default charset, which matches the
                // getBytes() call in saveSessionData.
                String json = new String(Files.readAllBytes(sessionFile.toPath()));
                @SuppressWarnings("unchecked")
                java.util.Map<String, Object> data = gson.fromJson(json, new TypeToken<java.util.Map<String, Object>>() {}.getType());
                // An empty file, or one holding only JSON null, makes fromJson return null, and
                // every field keeps its default.
                if (data != null) {
                    if (data.containsKey("key")) {
                        // A non-string value here throws ClassCastException, which the catch below
                        // absorbs. Any fields already assigned keep their values.
                        currentSessionKey = (String) data.get("key");
                    }
                    if (data.containsKey("version")) {
                        Object v = data.get("version");
                        // A non-numeric version is ignored, and the counter keeps its prior value.
                        if (v instanceof Number) {
                            dataVersion = ((Number) v).intValue();
                        }
                    }
                    if (data.containsKey("sessionId")) {
                        currentSessionId = (String) data.get("sessionId");
                    }
                }
            }
        } catch (Exception e) {
            // A read or parse failure is only logged, and the manager starts with whatever fields
            // were set before the failure.
            plugin.getLogger().warning("[Editor] Could not load saved session: " + e.getMessage());
        }
        // Generate a fresh session ID if none was loaded
        if (currentSessionId == null) {
            // This check runs after a failed load too, so currentSessionId is never null once the
            // constructor returns.
            currentSessionId = UUID.randomUUID().toString();
        }
    }

    /**
     * Returns true if debug logging is enabled in config.
     */
    private boolean isDebug() {
        // When the editor.debug key is absent the result is false, and the extra info lines in
        // this class are not logged.
        return plugin.getConfig().getBoolean("editor.debug", false);
    }

    /**
     * Saves the current session key, version, and session ID to the data folder.
     */
    private void saveSessionData() {
        try {
            File sessionFile = new File(plugin.getDataFolder(), "editor-session.json");
            // The key is left out when null, so the next load also leaves it null. The version and
            // session ID are always written.
            java.util.Map<String, Object> data = new java.util.LinkedHashMap<>();
            if (currentSessionKey != null) data.put("key", currentSessionKey);
            data.put("version", dataVersion);
            data.put("sessionId", currentSessionId);
            // This replaces the whole file. Its bytes use the platform default charset, which
            // loadSessionData reads back the same way.
            Files.write(sessionFile.toPath(), gson.toJson(data).getBytes());
        } catch (Exception e) {
            // A failure is logged and swallowed, so the in-memory key, version and ID can differ
            // from what is on disk until the next save.
            plugin.getLogger().warning("[Editor] Could not save session: " + e.getMessage());
        }
    }

    /**
     * Uploads the current advancements to the API.
     * Always creates a new session key (used when no key exists).
     * Use {@link #uploadSession(String)} to overwrite an existing ID instead.
     */
    public String uploadSession() {
        // Passing null skips the overwrite attempt and goes straight to creating a new paste.
        return uploadSession(null);
    }

    /**
     * Uploads the current advancements to the API.
     * If {@code sessionKey} is provided, it first tries to overwrite that existing paste.
     * Otherwise, or if that fails, a new paste is created.
     *
     * @param sessionKey existing paste key to overwrite, or null for a new one
     * @return the session key, or null on failure
     */
    public String uploadSession(String sessionKey) {
        // The steps run in this order: raise the version and build the payload, try to overwrite
        // sessionKey, and otherwise create a new paste and mirror it to /paste/latest. Every
        // outcome other than a returned key ends in null.
        try {
            // Build the advancement data payload
            dataVersion++;
            // The counter is raised just above, before the payload is built, so every attempt
            // sends a new number. For example, a stored version of 4 sends 5. The raised value is
            // saved only when a key comes back.
            java.util.Map<String, Object> data = serializeAdvancements();

            // Add metadata: version + session ID
            java.util.Map<String, Object> meta = new java.util.LinkedHashMap<>();
            // These go under __meta__ as version and session. downloadAndApply and isPasteStale
            // read back only the session field.
            meta.put("version", dataVersion);
            meta.put("session", currentSessionId);

            // Wrap data in an envelope with metadata
            data.put("__meta__", meta);

            // The JSON is serialized once, and the same string is the body of the overwrite,
            // create and /paste/latest requests.
            String jsonData = gson.toJson(data);
            // When editor.api-url is unset, the built-in default is used. Paths are appended
            // directly, so a base value ending in a slash produces a double slash before paste.
            String apiUrl = plugin.getConfig().getString("editor.api-url", "https://api.norveto.net");

            // Try to overwrite existing paste if key is provided
            if (sessionKey != null) {
                // The overwrite attempt POSTs to /paste/{key}. A 200 answer with a key in the body
                // ends the method here, and no new paste is created.
                try {
                    java.net.http.HttpRequest updateRequest = java.net.http.HttpRequest.newBuilder()
                            .uri(URI.create(apiUrl + "/paste/" + sessionKey))
                            .header("Content-Type", "application/json")
                            .POST(java.net.http.HttpRequest.BodyPublishers.ofString(jsonData))
                            .timeout(Duration.ofSeconds(30))
                            .build();

                    // Each request gets a fresh client with a 10 second connect timeout, on top of
                    // the 30 second request timeout set on the request.
                    var updateResponse = HttpClient.newBuilder()
                            .connectTimeout(Duration.ofSeconds(10))
                            .build()
                            .send(updateRequest, java.net.http.HttpResponse.BodyHandlers.ofString());

                    // Only status 200 counts as success. Any other status, or a 200 body without
                    // key, falls through to the create path below.
                    if (updateResponse.statusCode() == 200) {
                        @SuppressWarnings("unchecked")
                        java.util.Map<String, Object> result = gson.fromJson(updateResponse.body(),
                                new com.google.gson.reflect.TypeToken<java.util.Map<String, Object>>() {}.getType());
                        // The key taken from the response, not the one sent, becomes the current
                        // key and is written to the session file.
                        String updatedKey = (String) result.get("key");
                        if (updatedKey != null) {
                            currentSessionKey = updatedKey;
                            saveSessionData();
                            return updatedKey;
                        }
                    }
                    // Overwrite failed — fall through to create a new one
                    if (isDebug()) {
                        // This is logged only in debug mode, and the create path still runs
                        // afterwards.
                        plugin.getLogger().info("[Editor] POST upsert failed (HTTP " + updateResponse.statusCode() + "), creating new paste...");
                    }
                } catch (Exception e) {
                    // The overwrite threw: create a new one as well
                }
            }

            // Create new paste
            HttpClient http = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(10))
                    .build();

            // The create path POSTs to /paste. It is reached when no key was given, or when the
            // overwrite returned no key or threw.
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(apiUrl + "/paste"))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(jsonData))
                    .timeout(Duration.ofSeconds(30))
                    .build();

            // send blocks the calling thread until the response arrives or the 30 second request
            // timeout runs out.
            var response = http.send(request, java.net.http.HttpResponse.BodyHandlers.ofString());

            // A 200 body is parsed as a JSON object. A body that is not an object makes fromJson
            // throw, and the outer catch turns that into null.
            if (response.statusCode() == 200) {
                @SuppressWarnings("unchecked")
                java.util.Map<String, Object> result = gson.fromJson(response.body(),
                        new com.google.gson.reflect.TypeToken<java.util.Map<String, Object>>() {}.getType());
                // If a 200 body carries no key, currentSessionKey and the session file are left
                // unchanged.
                String newKey = (String) result.get("key");
                if (newKey != null) {
                    currentSessionKey = newKey;
                    // The key is saved before the /paste/latest mirror, so the new key and version
                    // stay on disk even if that second request fails.
                    saveSessionData();

                    // Also post the same data to /paste/latest
                    try {
                        // This reuses the same client and body with a shorter 10 second timeout.
                        // Its status is only logged and never affects the returned key.
                        var latestResponse = http.send(HttpRequest.newBuilder()
                                .uri(URI.create(apiUrl + "/paste/latest"))
                                .header("Content-Type", "application/json")
                                .POST(HttpRequest.BodyPublishers.ofString(jsonData))
                                .timeout(Duration.ofSeconds(10))
                                .build(), java.net.http.HttpResponse.BodyHandlers.ofString());
                        if (isDebug()) {
                            plugin.getLogger().info("[Editor] /paste/latest POST status: " + latestResponse.statusCode());
                        }
                    } catch (Exception e) {
                        // A failed mirror request is logged as a warning, but the method still
                        // returns the new key.
                        plugin.getLogger().warning("[Editor] /paste/latest POST failed: " + e.getMessage());
                    }

                    return newKey;
                }
                // This is reached when a 200 response has no key, so null is returned and no state
                // is updated.
                return newKey;
            } else {
                // A non-200 answer to the create request returns null. The raised version stays in
                // memory, and the next successful save writes it.
                plugin.getLogger().warning("[Editor] Upload failed: HTTP " + response.statusCode());
                return null;
            }
        } catch (Exception e) {
            // Connection errors, timeouts, interruptions and malformed responses all end here,
            // with only the exception message logged.
            plugin.getLogger().severe("[Editor] Failed to upload session: " + e.getMessage());
            return null;
        }
    }

    /**
     * Refreshes the current editor session with the server's latest advancement data.
     * If no session key exists, this does nothing (no active session to refresh).
     */
    public void refreshSession() {
        // Without a key there is no paste to overwrite, so the session ID is left unchanged as
        // well.
        if (currentSessionKey == null) return;
        // Generate a fresh session ID so older pastes count as stale
        currentSessionId = UUID.randomUUID().toString();
        // The new ID is saved before the upload. It therefore persists even when the upload fails,
        // and pastes carrying the old ID stay rejected without force.
        saveSessionData();
        if (isDebug()) {
            plugin.getLogger().info("[Editor] Refreshing editor session with latest data...");
        }
        // The current key is passed so that uploadSession first tries to overwrite that paste.
        // Only if that fails does a newly created key replace it.
        String key = uploadSession(currentSessionKey);
        if (key != null) {
            if (isDebug()) {
                plugin.getLogger().info("[Editor] Editor session refreshed (key: " + key + ", version: " + dataVersion + ", session: " + currentSessionId + ")");
            }
        } else {
            // On failure the new session ID stays in effect, while the old key remains stored.
            plugin.getLogger().warning("[Editor] Failed to refresh editor session");
        }
    }

    /**
     * Checks whether a paste's session ID matches the current editor session.
     * Returns true if the paste is stale (its session ID differs from the current one).
     */
    @SuppressWarnings("unchecked")
    public boolean isPasteStale(String sessionKey) {
        // The result is true only when the paste loads with status 200 and carries a
        // __meta__.session different from currentSessionId. A missing meta block, another status
        // or any exception all give false.
        try {
            // The timeouts here are shorter than in downloadAndApply: 5 seconds to connect and 10
            // seconds for the whole request.
            HttpClient http = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(5))
                    .build();
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(plugin.getConfig().getString("editor.api-url", "https://api.norveto.net") + "/paste/" + sessionKey))
                    .GET()
                    .timeout(Duration.ofSeconds(10))
                    .build();
            var response = http.send(request, java.net.http.HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) return false;

            // A body that is not a JSON object makes fromJson throw, and the catch below turns
            // that into false.
            java.util.Map<String, Object> result = gson.fromJson(response.body(),
                    new com.google.gson.reflect.TypeToken<java.util.Map<String, Object>>() {}.getType());

            String metaSession = null;
            // The instanceof test covers a missing or non-object __meta__. A non-string session
            // value throws ClassCastException and also yields false through the catch.
            if (result.get("__meta__") instanceof java.util.Map) {
                metaSession = (String) ((java.util.Map<String, Object>) result.get("__meta__")).get("session");
            }

            // Paste is stale if its session ID doesn't match the current editor session
            return metaSession != null && currentSessionId != null && !metaSession.equals(currentSessionId);
        } catch (Exception e) {
            return false; // Can't verify — allow through
        }
    }

    /**
     * Downloads saved advancement data from the API and applies it to the plugin.
     */
    public boolean downloadAndApply(String sessionKey) {
        // This delegates with force set to false, so a paste from an outdated session is rejected.
        return downloadAndApply(sessionKey, false);
    }

    /**
     * Downloads saved advancement data from the API and applies it to the plugin.
     * Rejects if the session is outdated unless force=true.
     * Call it off the main thread: it waits there for the main thread to apply the data.
     */
    @SuppressWarnings("unchecked")
    public boolean downloadAndApply(String sessionKey, boolean force) {
        // The checks run in order: HTTP 200, a non-empty trust code, approval by the trust
        // manager, then a matching session. The first failing check returns false before any
        // advancement is touched.
        try {
            // Download from API
            HttpClient http = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(10))
                    .build();

            // This is the same paste URL that isPasteStale uses, but with a 30 second request
            // timeout.
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(plugin.getConfig().getString("editor.api-url", "https://api.norveto.net") + "/paste/" + sessionKey))
                    .GET()
                    .timeout(Duration.ofSeconds(30))
                    .build();

            var response = http.send(request, java.net.http.HttpResponse.BodyHandlers.ofString());

            if (response.statusCode() == 200) {
                java.util.Map<String, Object> data = gson.fromJson(response.body(),
                        new com.google.gson.reflect.TypeToken<java.util.Map<String, Object>>() {}.getType());

                // Check trust code before applying
                String trustCode = data.containsKey("__trust__") ? (String) data.get("__trust__") : null;
                // A missing, null or empty __trust__ value causes rejection. A non-string value
                // fails the cast above, throws ClassCastException and reaches the outer catch.
                if (trustCode == null || trustCode.isEmpty()) {
                    plugin.getLogger().warning("[Editor] Apply rejected: no trust code in data.");
                    return false;
                }
                // Approval is left to the trust manager. The warning tells the operator which
                // in-game command accepts the shown code.
                if (!plugin.getTrustManager().isTrusted(trustCode)) {
                    plugin.getLogger().warning("[Editor] Apply rejected: unknown trust code '" + trustCode + "'. Run /padv editor-trust " + trustCode + " in-game first.");
                    return false;
                }

                // Remove trust code before deserialization
                data.remove("__trust__");

                // Check session ID — reject apply if editor session changed
                String metaSession = null;
                // __meta__ is read only when it is a JSON object, so a paste without a meta block
                // or without a session field passes this check.
                if (data.get("__meta__") instanceof java.util.Map) {
                    java.util.Map<String, Object> metaMap = (java.util.Map<String, Object>) data.get("__meta__");
                    metaSession = (String) metaMap.get("session");
                }
                // This value is non-null once the constructor has run, so of the null checks below
                // only the one on the paste's side can be false.
                String myCurrentSession = getCurrentSessionId();
                // For example, a paste with session abc and a current session of xyz is rejected
                // without force. With force, a warning is logged and the apply goes ahead.
                if (metaSession != null && myCurrentSession != null && !metaSession.equals(myCurrentSession)) {
                    if (!force) {
                        plugin.getLogger().warning("[Editor] ⚠ Apply REJECTED: session is outdated. Use --force to override.");
                        return false;
                    }
                    plugin.getLogger().warning("[Editor] ⚠ Editor session is outdated (forced override). Run /padv editor for a fresh session.");
                }

                // The advancements are replaced on the main thread; the download runs off it
                java.util.concurrent.CompletableFuture<Boolean> applied = new java.util.concurrent.CompletableFuture<>();
                // runTask queues the rebuild for a later server tick on the main thread, and the
                // future carries the boolean from deserializeAndSave back to this thread.
                Bukkit.getScheduler().runTask(plugin, () -> applied.complete(deserializeAndSave(data)));
                // join waits for that main-thread task. Called on the main thread itself, it would
                // wait for a task that cannot run until the current one returns.
                return applied.join();
            } else {
                // A non-200 answer leaves the advancements and tab files untouched.
                plugin.getLogger().warning("[Editor] Download failed: HTTP " + response.statusCode());
                return false;
            }
        } catch (Exception e) {
            // Network, parse and cast errors raised before the scheduled task all return false
            // here, with nothing applied.
            plugin.getLogger().severe("[Editor] Failed to download/apply session: " + e.getMessage());
            return false;
        }
    }

    /**
     * Returns the GSON instance for external use.
     */
    public Gson getGson() {
        // This is the same pretty-printing instance that writes the session file and the paste
        // bodies.
        return gson;
    }

    // ─── Serialization ───────────────────────────────────────────────

    /**
     * Serializes all tabs and advancements from the AdvancementManager into a map.
     */
    private java.util.Map<String, Object> serializeAdvancements() {
        // The resulting map holds the tabs under tabs and also lists each plugin-tab advancement
        // at the top level by its key. __root__ is present only when there are no tabs, and
        // __version__ is added at the end.
        AdvancementManager mgr = plugin.getAdvancementManager();
        // A LinkedHashMap keeps tab and advancement order in the JSON text, and a parsed download
        // preserves that order.
        java.util.Map<String, Object> result = new LinkedHashMap<>();

        // Tabs keyed by namespace
        java.util.Map<String, Object> tabsMap = new LinkedHashMap<>();

        // Plugin-created advancement tabs
        for (AdvancementTabInfo tab : mgr.getTabs().values()) {
            // Plugin tabs are added first. A vanilla tab put later under the same key replaces
            // that entry.
            tabsMap.put(tab.getTabKey(), serializeTabEntry(tab, mgr));
        }

        // Vanilla tabs
        for (AdvancementTabInfo tab : mgr.getVanillaTabs().values()) {
            java.util.Map<String, Object> tabEntry = serializeTabEntry(tab, mgr);
            // Mark vanilla tabs so the frontend can identify them
            ((java.util.Map<String, Object>) tabEntry.get("tab")).put("vanilla", true);
            tabsMap.put(tab.getTabKey(), tabEntry);
        }

        // If no tabs exist, add a placeholder root entry
        if (tabsMap.isEmpty()) {
            // This placeholder gives the payload a root when there are no tabs. deserializeAndSave
            // skips the __root__ key on the way back.
            java.util.Map<String, Object> rootEntry = new LinkedHashMap<>();
            rootEntry.put("id", "__root__");
            rootEntry.put("title", "Advancements");
            rootEntry.put("description", "Server advancements");
            rootEntry.put("icon", "NETHER_STAR");
            rootEntry.put("displayX", 0.0f);
            rootEntry.put("displayY", 0.0f);
            rootEntry.put("frame", "TASK");
            result.put("__root__", rootEntry);
        }
        result.put("tabs", tabsMap);

        // Advancements of the plugin tabs, also keyed at the top level
        for (AdvancementTabInfo tab : mgr.getTabs().values()) {
            // Advancements of plugin tabs are written again at the top level. Vanilla tabs
            // contribute nothing here, since only getTabs is walked.
            for (String advancementId : tab.getAdvancementIds()) {
                AdvancementDefinition def = mgr.findAdvancement(advancementId);
                // IDs for which findAdvancement returns null are skipped. When several tabs list
                // the same key, containsKey keeps a single copy.
                if (def != null && !result.containsKey(def.getKey())) {
                    result.put(def.getKey(), serializeAdvancement(def));
                }
            }
        }

        // Plugin version
        result.put("__version__", plugin.getDescription().getVersion());

        return result;
    }

    /**
     * Serializes a single tab entry with its metadata and advancements.
     */
    private java.util.Map<String, Object> serializeTabEntry(AdvancementTabInfo tab, AdvancementManager mgr) {
        // The entry has the shape {tab: metadata, advancements: map keyed by ID}, which
        // deserializeAndSave reads back one tab at a time.
        java.util.Map<String, Object> tabEntry = new LinkedHashMap<>();
        java.util.Map<String, Object> tabMeta = new LinkedHashMap<>();
        // namespace repeats the tab key. deserializeAndSave takes the key from the enclosing map
        // entry instead.
        tabMeta.put("namespace", tab.getTabKey());
        tabMeta.put("rootTitle", tab.getTabTitle());
        tabMeta.put("rootDescription", tab.getTabDescription());
        // getIcon must return a non-null Material, since name() is called on it.
        tabMeta.put("rootIcon", tab.getIcon().name());
        tabMeta.put("background", tab.getBackground());
        tabEntry.put("tab", tabMeta);

        // Serialize advancements for this tab
        java.util.Map<String, Object> tabAdvs = new LinkedHashMap<>();

        // Regular tabs: advancements come from the manager's advancement definitions
        if (!tab.isVanilla()) {
            // IDs for which findAdvancement returns null are left out of the tab's map.
            for (String advancementId : tab.getAdvancementIds()) {
                AdvancementDefinition def = mgr.findAdvancement(advancementId);
                if (def != null) {
                    tabAdvs.put(def.getKey(), serializeAdvancement(def));
                }
            }
        } else {
            // Vanilla tabs: use the cached vanilla data, or build an entry from the key.
            // Missing positions are laid out on a grid of 10 columns.
            java.util.Map<String, java.util.Map<String, Object>> vanillaPositions = mgr.getVanillaPositions();
            // The counter advances for every vanilla advancement in the tab, cached or not, so
            // fallback slots follow list order. Index 0 maps to (0, 0) and index 11 to (1.5, 1.5).
            int gridCol = 0;
            for (String advancementId : tab.getAdvancementIds()) {
                java.util.Map<String, Object> advData = new LinkedHashMap<>();
                // Every vanilla entry is tagged with trigger VANILLA and vanilla true, so
                // deserializeAdvancement sees a non-null trigger.
                advData.put("id", advancementId);
                advData.put("trigger", "VANILLA");
                advData.put("vanilla", true);

                // Cached values pass through as stored. getOrDefault fills in only absent keys, so
                // a cached entry without x falls back to its grid column.
                java.util.Map<String, Object> cached = vanillaPositions.get(advancementId);
                if (cached != null) {
                    advData.put("title", cached.getOrDefault("title", advancementId));
                    advData.put("description", cached.getOrDefault("description", ""));
                    advData.put("icon", cached.getOrDefault("icon", "MAP"));
                    // Worked example for gridCol 23: the x fallback is 23 % 10 * 1.5 = 4.5.
                    // Integer division in the y fallback gives 23 / 10 = 2, so y is 3.0.
                    advData.put("displayX", cached.getOrDefault("x", (float) (gridCol % 10 * 1.5)));
                    advData.put("displayY", cached.getOrDefault("y", (float) (gridCol / 10 * 1.5)));
                    advData.put("frame", cached.getOrDefault("frame", "TASK"));
                    advData.put("hidden", cached.getOrDefault("hidden", false));
                    // parent is copied only when the cache holds one, so otherwise the entry has
                    // no parent key.
                    Object parent = cached.get("parent");
                    if (parent != null) {
                        advData.put("parent", parent);
                    }
                } else {
                    // Fallback: generate title from key
                    String path = advancementId.contains(":") ? advancementId.substring(advancementId.indexOf(':') + 1) : advancementId;
                    String title;
                    // Only the text after the first slash is kept, and underscores become spaces.
                    // story/mine_stone gives mine stone, while a/b/c keeps b/c.
                    if (path.contains("/")) {
                        title = path.substring(path.indexOf('/') + 1).replace('_', ' ');
                    } else {
                        title = path.replace('_', ' ');
                    }
                    // Each word gets an upper-case first letter and a trailing space that trim
                    // removes, so mine stone becomes Mine Stone. Empty pieces from repeated spaces
                    // are skipped.
                    String[] parts = title.split(" ");
                    StringBuilder titleBuilder = new StringBuilder();
                    for (String p : parts) {
                        if (p.length() > 0) {
                            titleBuilder.append(Character.toUpperCase(p.charAt(0)))
                                    .append(p.substring(1))
                                    .append(" ");
                        }
                    }
                    // Fallback entries get an empty description and the MAP icon, and they carry
                    // no frame, hidden or parent key.
                    advData.put("title", titleBuilder.toString().trim());
                    advData.put("description", "");
                    advData.put("icon", "MAP");
                    // Without a cached entry, the grid slot from gridCol is used directly for both
                    // coordinates.
                    advData.put("displayX", (float) (gridCol % 10 * 1.5));
                    advData.put("displayY", (float) (gridCol / 10 * 1.5));
                }
                // The entry is keyed by the full advancement ID, and gridCol then advances to the
                // next slot.
                tabAdvs.put(advancementId, advData);
                gridCol++;
            }
        }
        tabEntry.put("advancements", tabAdvs);

        return tabEntry;
    }

    /**
     * Serializes a single AdvancementDefinition into a map.
     */
    private java.util.Map<String, Object> serializeAdvancement(AdvancementDefinition def) {
        // Optional fields are written only when set or non-default. For example, amount appears
        // only when the count exceeds 1, and deserializeAdvancement leaves the definition's
        // defaults in place for absent keys.
        java.util.Map<String, Object> m = new LinkedHashMap<>();

        // ── Basic fields ──
        m.put("title", def.getTitle());
        m.put("description", def.getDescription());
        // The icon is stored as its Material enum name. On the way back an unknown name turns into
        // STONE.
        m.put("icon", def.getIcon().name());
        if (def.hasIconCustomModelData()) m.put("iconCustomModelData", def.getIconCustomModelData());
        m.put("trigger", def.getTriggerMode());

        // ── Trigger-specific fields ──
        if (def.hasRequiredBlocks()) m.put("block", serializeMaterialSet(def.getRequiredBlocks()));
        // Material sets become lists of enum names. The reader accepts either a list or a single
        // string under these keys.
        if (def.hasRequiredItems()) m.put("itemType", serializeMaterialSet(def.getRequiredItems()));
        // Entity names are copied into a new list rather than putting the set itself into the map.
        if (def.hasRequiredEntities()) m.put("entity", new ArrayList<>(def.getRequiredEntities()));
        if (def.hasInputItems()) m.put("inputItem", serializeMaterialSet(def.getInputItems()));
        if (def.hasOutputItems()) m.put("outputItem", serializeMaterialSet(def.getOutputItems()));
        if (def.hasCustomModelData()) m.put("customModelData", def.getCustomModelData());
        // A count of 1 or less is omitted, and the reader then keeps the definition's own count.
        if (def.getCount() > 1) m.put("amount", def.getCount());
        // putIfNotNull drops both null and empty strings, so an empty dimension reads back the
        // same as no dimension.
        putIfNotNull(m, "dimension", def.getDimension());
        putIfNotNull(m, "enchantmentType", def.getEnchantmentType());
        // Thresholds of zero or below are left out, like count.
        if (def.getMinimumLevel() > 0) m.put("minimumLevel", def.getMinimumLevel());
        putIfNotNull(m, "dimensionType", def.getDimensionType());
        putIfNotNull(m, "travelMode", def.getTravelMode());
        if (def.getDistanceRequired() > 0) m.put("distanceRequired", def.getDistanceRequired());
        putIfNotNull(m, "villagerProfession", def.getVillagerProfession());
        putIfNotNull(m, "potionEffectType", def.getPotionEffect());
        if (def.getMinAmplifier() > 0) m.put("minimumAmplifier", def.getMinAmplifier());
        putIfNotNull(m, "deathCause", def.getDeathCause());
        putIfNotNull(m, "sheepColor", def.getSheepColor());
        putIfNotNull(m, "bedColor", def.getBedColor());

        // ── Display settings ──
        java.util.Map<String, Object> display = new LinkedHashMap<>();
        // The display, sound and money blocks are always written in full, unlike the optional
        // trigger fields above.
        display.put("x", def.getX());
        display.put("y", def.getY());
        display.put("frame", def.getFrame());
        display.put("showToast", def.isShowToast());
        display.put("announceChat", def.isAnnounceInChat());
        display.put("showActionBar", def.isShowActionBar());
        m.put("display", display);

        // ── Sound ──
        java.util.Map<String, Object> sound = new LinkedHashMap<>();
        sound.put("enabled", def.isSoundEnabled());
        // getSound must return a non-null value. The reader restores it with Sound.valueOf and
        // keeps the definition's current sound if the name is unknown.
        sound.put("type", def.getSound().name());
        sound.put("volume", def.getSoundVolume());
        sound.put("pitch", def.getSoundPitch());
        m.put("sound", sound);

        // ── Money ──
        java.util.Map<String, Object> money = new LinkedHashMap<>();
        money.put("enabled", def.isMoneyEnabled());
        // The money amount is written whether or not money is enabled, so a disabled reward keeps
        // its value through a round trip.
        money.put("amount", def.getMoneyReward());
        m.put("money", money);

        // ── Reward flag ──
        m.put("hasReward", def.isCommandRewardsEnabled());

        // ── Reward sections ──
        // Commands
        if (!def.getCommands().isEmpty()) {
            // The command list itself goes into the map and is written as a JSON array. An empty
            // list is left out.
            m.put("rewards", def.getCommands());
        }
        // Items
        if (def.hasItemRewards()) {
            // Item rewards become an object keyed 0, 1, 2 and so on in list order. The reader
            // walks the values in parsed order, so the order survives a round trip.
            java.util.Map<String, Object> itemsMap = new LinkedHashMap<>();
            int idx = 0;
            for (ItemConfig item : def.getItemRewards()) {
                java.util.Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("material", item.getMaterial().name());
                entry.put("amount", item.getAmount());
                if (item.getName() != null) entry.put("name", item.getName());
                // A null name, null or empty lore, and null or empty enchantments are all left out
                // of the entry.
                if (item.getLore() != null && !item.getLore().isEmpty()) entry.put("lore", item.getLore());
                if (item.getEnchantments() != null && !item.getEnchantments().isEmpty())
                    entry.put("enchantments", new java.util.LinkedHashMap<>(item.getEnchantments()));
                if (item.hasCustomModelData()) entry.put("customModelData", item.getCustomModelData());
                // The index keys only give each item a distinct slot; the reader ignores them.
                itemsMap.put(String.valueOf(idx++), entry);
            }
            m.put("rewards-items", itemsMap);
        }
        // Permissions
        if (def.hasPermissionRewards()) {
            m.put("rewards-permissions", def.getPermissionRewards());
        }
        // Permission enabled flag
        if (def.isPermissionRewardsEnabled()) {
            // This flag is written only when true. The reader sets it only when the key is
            // present, so false travels as an absent key.
            m.put("rewards-permission-enabled", true);
        }
        // PlayerPoints reward
        if (def.hasPlayerPoints()) {
            // The points reward is written only when hasPlayerPoints reports one, and the reader
            // converts it back with toInt.
            m.put("rewards-playerpoints", def.getPlayerPoints());
        }
        // Reward pools
        if (def.hasRewardPools()) {
            // Pools become an object keyed by pool name, so two pools with the same name collapse
            // into the later one.
            java.util.Map<String, Object> poolsMap = new LinkedHashMap<>();
            for (RewardPool pool : def.getRewardPools()) {
                java.util.Map<String, Object> poolEntry = new LinkedHashMap<>();
                poolEntry.put("picks", pool.getPicks());
                java.util.Map<String, Object> rewardsMap = new LinkedHashMap<>();
                int rIdx = 0;
                for (RewardPool.PoolEntry re : pool.getEntries()) {
                    java.util.Map<String, Object> reward = new LinkedHashMap<>();
                    reward.put("command", re.getCommand());
                    reward.put("weight", re.getWeight());
                    // chance is written only when below 1.0, and delay only when above 0. When
                    // they are absent, the reader leaves the PoolEntry values as the constructor
                    // set them.
                    if (re.getChance() < 1.0) reward.put("chance", re.getChance());
                    if (re.getDelay() > 0) reward.put("delay", re.getDelay());
                    rewardsMap.put(String.valueOf(rIdx++), reward);
                }
                poolEntry.put("rewards", rewardsMap);
                poolsMap.put(pool.getName(), poolEntry);
            }
            m.put("rewards-pools", poolsMap);
        }
        // Broadcast
        if (def.isBroadcastOnCompletion()) {
            // Only an enabled broadcast is written. This Gson builder does not serialize nulls, so
            // a null message is dropped from the JSON.
            java.util.Map<String, Object> broadcast = new LinkedHashMap<>();
            broadcast.put("enabled", true);
            broadcast.put("message", def.getBroadcastMessage());
            m.put("broadcast", broadcast);
        }
        // Parent connection
        if (def.hasParent()) {
            // The parent is stored as connection.target. The reader ignores an empty target or one
            // equal to __root__.
            java.util.Map<String, Object> connection = new LinkedHashMap<>();
            connection.put("target", def.getParent());
            m.put("connection", connection);
        }

        // ── Requires ──
        if (def.hasRequirements()) {
            // A single requirement is written as a bare string and several as a list.
            // deserializeAdvancement accepts both shapes.
            if (def.getRequirements().size() == 1) {
                m.put("requires", def.getRequirements().get(0));
            } else {
                m.put("requires", def.getRequirements());
            }
        }

        // ── Hidden flag ──
        if (def.isHidden()) m.put("hidden", true);

        // ── Webhook enabled ──
        if (def.isWebhookEnabled()) m.put("webhook-enabled", true);

        // ── Placeholder fields ──
        if (def.isPlaceholder()) {
            // Placeholder fields are written only for placeholder definitions, but the reader
            // applies them whenever they are present.
            if (def.hasPlaceholder()) m.put("placeholder", def.getPlaceholder());
            if (def.getPlaceholderOperator() != null) m.put("placeholderOperator", def.getPlaceholderOperator());
            if (def.hasPlaceholderValue()) m.put("placeholderValue", def.getPlaceholderValue());
        }

        // ── Conditions ──
        if (def.hasWorlds() || def.hasPermission()) {
            // The conditions block appears only when worlds, permission or both are set.
            java.util.Map<String, Object> conditions = new LinkedHashMap<>();
            if (def.hasWorlds()) conditions.put("worlds", def.getWorlds());
            if (def.hasPermission()) conditions.put("permission", def.getPermission());
            m.put("conditions", conditions);
        }

        return m;
    }

    // ─── Deserialization ─────────────────────────────────────────────

    /**
     * Deserializes downloaded data and writes it to the advancement manager.
     */
    @SuppressWarnings("unchecked")
    private boolean deserializeAndSave(java.util.Map<String, Object> data) {
        // The order is: unregister the UI, clear both maps, rebuild tabs and advancements from the
        // map, forceSave, prune YAML files, then reload. Any exception ends in the catch at the
        // bottom.
        try {
            AdvancementManager mgr = plugin.getAdvancementManager();

            // This runs before the clears below, while the old definitions are still in the
            // manager.
            mgr.unregisterUi();

            // Both maps are changed in place through their getters. Everything this method builds
            // is put straight into them.
            mgr.getAdvancements().clear();
            mgr.getTabs().clear();

            // Read tabs map
            java.util.Map<String, Object> tabsMap = (java.util.Map<String, Object>) data.get("tabs");

            // A non-empty tabs object takes the per-tab path. Otherwise every other top-level key
            // is read as an advancement under one default tab.
            if (tabsMap != null && !tabsMap.isEmpty()) {
                // Tabs map with per-tab advancements
                for (java.util.Map.Entry<String, Object> tabEntry : tabsMap.entrySet()) {
                    String tabKey = tabEntry.getKey();
                    // Each tab value must be an object with a tab metadata object. A missing tab
                    // block throws NullPointerException at getOrDefault and sends the whole apply
                    // to the catch.
                    java.util.Map<String, Object> tabData = (java.util.Map<String, Object>) tabEntry.getValue();

                    // Read tab metadata
                    java.util.Map<String, Object> tabMeta = (java.util.Map<String, Object>) tabData.get("tab");
                    AdvancementTabInfo tabInfo = new AdvancementTabInfo();
                    tabInfo.setTabKey(tabKey);
                    tabInfo.setTabTitle((String) tabMeta.getOrDefault("rootTitle", tabKey));
                    tabInfo.setTabDescription((String) tabMeta.getOrDefault("rootDescription", ""));
                    tabInfo.setBackground((String) tabMeta.getOrDefault("background", "textures/block/stone.png"));

                    // An unknown icon name falls back to NETHER_STAR instead of failing the tab.
                    String iconName = (String) tabMeta.getOrDefault("rootIcon", "NETHER_STAR");
                    try {
                        tabInfo.setIcon(Material.valueOf(iconName));
                    } catch (Exception e) {
                        tabInfo.setIcon(Material.NETHER_STAR);
                    }
                    // The file name is set to the tab key, which the file-name match in the
                    // pruning step below compares against.
                    tabInfo.setFileName(tabKey); // Use namespace as file name

                    // Preserve vanilla flag from editor metadata
                    if (Boolean.TRUE.equals(tabMeta.get("vanilla"))) {
                        tabInfo.setVanilla(true);
                    }

                    // Deserialize advancements for this tab
                    java.util.Map<String, Object> tabAdvs = (java.util.Map<String, Object>) tabData.get("advancements");
                    if (tabAdvs != null) {
                        for (java.util.Map.Entry<String, Object> advEntry : tabAdvs.entrySet()) {
                            String key = advEntry.getKey();
                            java.util.Map<String, Object> adv = (java.util.Map<String, Object>) advEntry.getValue();
                            // An entry missing its title, description, icon or trigger comes back
                            // null and is dropped without a log line.
                            AdvancementDefinition def = deserializeAdvancement(key, adv);
                            if (def != null) {
                                // The first tab to list a key keeps it. A later tab neither
                                // replaces the definition nor records the ID.
                                if (mgr.getAdvancements().containsKey(key)) continue; // skip duplicates across tabs
                                mgr.getAdvancements().put(key, def);
                                tabInfo.addAdvancementId(key);
                            }
                        }
                    }

                    // The tab is registered even when none of its advancements was accepted.
                    mgr.getTabs().put(tabKey, tabInfo);
                }
            } else {
                // Fallback: single default tab with all top-level advancements
                AdvancementTabInfo defaultTab = new AdvancementTabInfo();
                // This default tab is built only when tabs is absent or empty in the download.
                defaultTab.setTabKey("default");
                defaultTab.setTabTitle("Advancements");
                defaultTab.setTabDescription("Server advancements");
                defaultTab.setBackground("textures/block/stone.png");
                defaultTab.setIcon(Material.NETHER_STAR);
                defaultTab.setFileName("default");

                // Accepted entries are counted so that a download with no valid advancements
                // registers no default tab.
                int addedCount = 0;
                for (java.util.Map.Entry<String, Object> entry : data.entrySet()) {
                    String key = entry.getKey();
                    // Metadata keys are skipped. Every other top-level value must be a JSON
                    // object, or the cast below throws and aborts the apply.
                    if (key.equals("__root__") || key.equals("__trust__") || key.equals("tabs") || key.equals("__meta__") || key.equals("__version__")) continue;

                    java.util.Map<String, Object> info = (java.util.Map<String, Object>) entry.getValue();
                    AdvancementDefinition def = deserializeAdvancement(key, info);
                    if (def != null) {
                        // Top-level keys are unique within the parsed map, so each becomes one
                        // definition listed in the default tab.
                        mgr.getAdvancements().put(key, def);
                        defaultTab.addAdvancementId(key);
                        addedCount++;
                    }
                }

                if (addedCount > 0) {
                    mgr.getTabs().put("default", defaultTab);
                }
            }

            // Save to disk
            mgr.forceSave();

            // Delete tab files that match no tab, and files of vanilla tabs
            java.io.File advancementsFolder = mgr.getFolder();
            // Pruning runs only when the download had a tabs key, even an empty one. A download
            // without tabs deletes no files.
            if (advancementsFolder.exists() && tabsMap != null) {
                // The filter matches .yml case-insensitively. listFiles returns null on an I/O
                // error, which the next check handles.
                File[] existingFiles = advancementsFolder.listFiles((dir, name) -> name.toLowerCase().endsWith(".yml"));
                if (existingFiles != null) {
                    for (File existingFile : existingFiles) {
                        // For example, quests.yml yields the key quests, which is compared against
                        // tab keys and file names.
                        String fileKey = existingFile.getName().replace(".yml", "");
                        // Three matches are tried in turn: tab key, tab file name, then the
                        // tab.namespace value inside the YAML. The first that succeeds also sets
                        // isVanilla from that tab.
                        boolean inTabs = false;
                        boolean isVanilla = false;

                        // Check direct key match
                        if (mgr.getTabs().containsKey(fileKey)) {
                            inTabs = true;
                            isVanilla = mgr.getTabs().get(fileKey).isVanilla();
                        }

                        // Check file name match
                        if (!inTabs) {
                            for (AdvancementTabInfo tab : mgr.getTabs().values()) {
                                if (tab.getFileName() != null && tab.getFileName().equals(fileKey)) {
                                    inTabs = true;
                                    isVanilla = tab.isVanilla();
                                    break;
                                }
                            }
                        }

                        // Check YAML namespace match
                        if (!inTabs) {
                            try {
                                // A file whose tab.namespace names no registered tab, or whose
                                // load throws, stays unmatched and is deleted below.
                                YamlConfiguration cfg = YamlConfiguration.loadConfiguration(existingFile);
                                String ns = cfg.getString("tab.namespace");
                                if (ns != null && mgr.getTabs().containsKey(ns)) {
                                    inTabs = true;
                                    isVanilla = mgr.getTabs().get(ns).isVanilla();
                                }
                            } catch (Exception ignored) {}
                        }

                        // Unmatched files and files of vanilla tabs are deleted. For example, the
                        // YAML of a tab removed in the editor disappears here.
                        if (!inTabs || isVanilla) {
                            existingFile.delete();
                            if (isDebug()) {
                                plugin.getLogger().info("[Editor] Removed tab file: " + existingFile.getName() + (isVanilla ? " (vanilla)" : ""));
                            }
                        }
                    }
                }
            }

            // The reload runs after pruning, so it reads only the files saved by forceSave that
            // survived.
            plugin.reload(true);
            return true;
        } catch (Exception e) {
            // Besides the log line, the stack trace is printed, and the reload below still runs.
            plugin.getLogger().severe("Failed to apply editor changes: " + e.getMessage());
            e.printStackTrace();
            // Read the advancements back from the files, as the cleared maps may hold only part of the paste
            plugin.reload(true);
            // downloadAndApply returns this false to its caller even though the reload has run.
            return false;
        }
    }


    /**
     * Deserializes a single advancement map into an AdvancementDefinition.
     */
    @SuppressWarnings("unchecked")
    private AdvancementDefinition deserializeAdvancement(String key, java.util.Map<String, Object> adv) {
        // These casts expect strings. A non-string title, description, icon or trigger throws
        // ClassCastException, which reaches deserializeAndSave and aborts the apply.
        String title = (String) adv.get("title");
        String desc = (String) adv.get("description");
        String iconName = (String) adv.get("icon");
        String trigger = (String) adv.get("trigger");

        // These four keys are required. Returning null lets both callers drop the entry.
        if (title == null || desc == null || iconName == null || trigger == null) {
            return null;
        }

        Material icon;
        try {
            // An unknown icon name falls back to STONE, unlike tab icons, which fall back to
            // NETHER_STAR.
            icon = Material.valueOf(iconName);
        } catch (Exception e) {
            icon = Material.STONE;
        }

        AdvancementDefinition def = new AdvancementDefinition(key, title, desc, icon, trigger);

        // ── Basic fields ──
        if (adv.containsKey("iconCustomModelData")) def.setIconCustomModelData(toInt(adv.get("iconCustomModelData")));
        if (adv.containsKey("customModelData")) def.setCustomModelData(toInt(adv.get("customModelData")));
        if (adv.containsKey("amount")) def.setCount(toInt(adv.get("amount")));
        // String fields are set only when their key is present, and a JSON null value is passed on
        // as null.
        if (adv.containsKey("dimension")) def.setDimension((String) adv.get("dimension"));
        if (adv.containsKey("enchantmentType")) def.setEnchantmentType((String) adv.get("enchantmentType"));
        if (adv.containsKey("minimumLevel")) def.setMinimumLevel(toInt(adv.get("minimumLevel")));
        if (adv.containsKey("dimensionType")) def.setDimensionType((String) adv.get("dimensionType"));
        if (adv.containsKey("travelMode")) def.setTravelMode((String) adv.get("travelMode"));
        if (adv.containsKey("distanceRequired")) def.setDistanceRequired(toDouble(adv.get("distanceRequired")));
        if (adv.containsKey("villagerProfession")) def.setVillagerProfession((String) adv.get("villagerProfession"));
        if (adv.containsKey("potionEffectType")) def.setPotionEffect((String) adv.get("potionEffectType"));
        if (adv.containsKey("minimumAmplifier")) def.setMinAmplifier(toInt(adv.get("minimumAmplifier")));
        if (adv.containsKey("deathCause")) def.setDeathCause((String) adv.get("deathCause"));
        if (adv.containsKey("sheepColor")) def.setSheepColor((String) adv.get("sheepColor"));
        if (adv.containsKey("bedColor")) def.setBedColor((String) adv.get("bedColor"));

        // Boolean flags are cast directly, so a value such as the string "true" throws
        // ClassCastException.
        if (adv.containsKey("hidden")) def.setHidden((Boolean) adv.get("hidden"));
        if (adv.containsKey("webhook-enabled")) def.setWebhookEnabled((Boolean) adv.get("webhook-enabled"));
        // Placeholder fields are read whenever present, whatever the trigger is.
        if (adv.containsKey("placeholder")) def.setPlaceholder((String) adv.get("placeholder"));
        if (adv.containsKey("placeholderOperator")) def.setPlaceholderOperator((String) adv.get("placeholderOperator"));
        if (adv.containsKey("placeholderValue")) def.setPlaceholderValue((String) adv.get("placeholderValue"));

        // ── Handle trigger-specific list fields ──
        if (adv.containsKey("block")) {
            // Each material key accepts a JSON array or a single string. Unknown names are skipped
            // one at a time, so [STONE, BAD] yields only STONE.
            Object val = adv.get("block");
            if (val instanceof List) {
                // A non-string element fails the cast in the loop header, outside the per-item
                // try, and the exception leaves this method.
                for (String s : (List<String>) val) {
                    try { def.addRequiredBlock(Material.valueOf(s)); } catch (Exception ignored) {}
                }
            } else if (val instanceof String) {
                try { def.addRequiredBlock(Material.valueOf((String) val)); } catch (Exception ignored) {}
            }
        }
        if (adv.containsKey("itemType")) {
            Object val = adv.get("itemType");
            if (val instanceof List) {
                for (String s : (List<String>) val) {
                    try { def.addRequiredItem(Material.valueOf(s)); } catch (Exception ignored) {}
                }
            } else if (val instanceof String) {
                try { def.addRequiredItem(Material.valueOf((String) val)); } catch (Exception ignored) {}
            }
        }
        if (adv.containsKey("entity")) {
            Object val = adv.get("entity");
            if (val instanceof List) {
                // Entity names are added without any check, unlike the material lists.
                for (String s : (List<String>) val) def.addRequiredEntity(s);
            } else if (val instanceof String) {
                def.addRequiredEntity((String) val);
            }
        }
        if (adv.containsKey("inputItem")) {
            Object val = adv.get("inputItem");
            if (val instanceof List) {
                for (String s : (List<String>) val) {
                    try { def.addInputItem(Material.valueOf(s)); } catch (Exception ignored) {}
                }
            } else if (val instanceof String) {
                try { def.addInputItem(Material.valueOf((String) val)); } catch (Exception ignored) {}
            }
        }
        if (adv.containsKey("outputItem")) {
            Object val = adv.get("outputItem");
            if (val instanceof List) {
                for (String s : (List<String>) val) {
                    try { def.addOutputItem(Material.valueOf(s)); } catch (Exception ignored) {}
                }
            } else if (val instanceof String) {
                try { def.addOutputItem(Material.valueOf((String) val)); } catch (Exception ignored) {}
            }
        }

        // ── Display settings ──
        if (adv.containsKey("display")) {
            // The display, sound and money blocks are read key by key, so a partial block changes
            // only the keys it carries.
            java.util.Map<String, Object> d = (java.util.Map<String, Object>) adv.get("display");
            if (d.containsKey("x")) def.setX(toFloat(d.get("x")));
            if (d.containsKey("y")) def.setY(toFloat(d.get("y")));
            if (d.containsKey("frame")) def.setFrame((String) d.get("frame"));
            if (d.containsKey("showToast")) def.setShowToast((Boolean) d.get("showToast"));
            if (d.containsKey("announceChat")) def.setAnnounceInChat((Boolean) d.get("announceChat"));
            if (d.containsKey("showActionBar")) def.setShowActionBar((Boolean) d.get("showActionBar"));
        }

        // ── Sound ──
        if (adv.containsKey("sound")) {
            java.util.Map<String, Object> s = (java.util.Map<String, Object>) adv.get("sound");
            if (s.containsKey("enabled")) def.setSoundEnabled((Boolean) s.get("enabled"));
            if (s.containsKey("type")) {
                // An unknown sound name leaves the definition's current sound in place.
                try { def.setSound(Sound.valueOf((String) s.get("type"))); } catch (Exception ignored) {}
            }
            if (s.containsKey("volume")) def.setSoundVolume(toFloat(s.get("volume")));
            if (s.containsKey("pitch")) def.setSoundPitch(toFloat(s.get("pitch")));
        }

        // ── Money ──
        if (adv.containsKey("money")) {
            java.util.Map<String, Object> m = (java.util.Map<String, Object>) adv.get("money");
            if (m.containsKey("enabled")) def.setMoneyEnabled((Boolean) m.get("enabled"));
            if (m.containsKey("amount")) def.setMoneyReward(toDouble(m.get("amount")));
        }

        // ── Reward flag ──
        if (adv.containsKey("hasReward")) def.setCommandRewardsEnabled((Boolean) adv.get("hasReward"));

        if (adv.containsKey("rewards")) {
            // The parsed list is passed on as is, and its elements are expected to be strings.
            def.setCommands((List<String>) adv.get("rewards"));
        }
        // ── Item rewards ──
        if (adv.containsKey("rewards-items")) {
            // Items are read in the parsed order of the map values, and their 0, 1, 2 keys are
            // ignored.
            java.util.Map<String, Object> itemsMap = (java.util.Map<String, Object>) adv.get("rewards-items");
            java.util.List<ItemConfig> configs = new java.util.ArrayList<>();
            for (Object itemObj : itemsMap.values()) {
                java.util.Map<String, Object> itemMap = (java.util.Map<String, Object>) itemObj;
                String matName = (String) itemMap.get("material");
                // An entry without a material is skipped. An unknown material or a failed cast
                // inside the try drops only that item.
                if (matName == null) continue;
                try {
                    Material mat = Material.valueOf(matName);
                    // The amount defaults to 1 when absent.
                    int amt = itemMap.containsKey("amount") ? toInt(itemMap.get("amount")) : 1;
                    ItemConfig config = new ItemConfig(mat, amt);
                    if (itemMap.containsKey("name")) config.setName((String) itemMap.get("name"));
                    if (itemMap.containsKey("lore")) config.setLore((List<String>) itemMap.get("lore"));
                    if (itemMap.containsKey("enchantments")) {
                        java.util.Map<String, Object> ench = (java.util.Map<String, Object>) itemMap.get("enchantments");
                        for (java.util.Map.Entry<String, Object> e : ench.entrySet()) {
                            // Each level goes through toInt, so 2.0 becomes 2, and it is written
                            // into the map returned by getEnchantments.
                            config.getEnchantments().put(e.getKey(), toInt(e.getValue()));
                        }
                    }
                    if (itemMap.containsKey("customModelData")) config.setCustomModelData(toInt(itemMap.get("customModelData")));
                    configs.add(config);
                } catch (Exception e) {
                    // Skip invalid material
                }
            }
            // An object whose items are all invalid still replaces the rewards with an empty list.
            def.setItemRewards(configs);
        }
        // ── Permission rewards ──
        if (adv.containsKey("rewards-permissions")) {
            def.setPermissionRewards((List<String>) adv.get("rewards-permissions"));
        }
        // ── Permission enabled ──
        if (adv.containsKey("rewards-permission-enabled")) {
            def.setPermissionRewardsEnabled((Boolean) adv.get("rewards-permission-enabled"));
        }
        // ── PlayerPoints reward ──
        if (adv.containsKey("rewards-playerpoints")) {
            def.setPlayerPoints(toInt(adv.get("rewards-playerpoints")));
        }
        // ── Reward pools ──
        if (adv.containsKey("rewards-pools")) {
            java.util.Map<String, Object> poolsMap = (java.util.Map<String, Object>) adv.get("rewards-pools");
            java.util.List<RewardPool> pools = new java.util.ArrayList<>();
            for (java.util.Map.Entry<String, Object> poolEntry : poolsMap.entrySet()) {
                java.util.Map<String, Object> poolData = (java.util.Map<String, Object>) poolEntry.getValue();
                // picks and weight default to 1 when absent, and pool names come from the map
                // keys.
                int picks = poolData.containsKey("picks") ? toInt(poolData.get("picks")) : 1;
                RewardPool pool = new RewardPool(poolEntry.getKey(), picks);
                if (poolData.containsKey("rewards")) {
                    java.util.Map<String, Object> rewardsMap = (java.util.Map<String, Object>) poolData.get("rewards");
                    for (Object rObj : rewardsMap.values()) {
                        java.util.Map<String, Object> rData = (java.util.Map<String, Object>) rObj;
                        // A reward without command produces an entry with a null command.
                        String cmd = (String) rData.get("command");
                        int wt = rData.containsKey("weight") ? toInt(rData.get("weight")) : 1;
                        RewardPool.PoolEntry poolEnt = new RewardPool.PoolEntry(cmd, wt);
                        // Only a present key overrides the PoolEntry defaults, mirroring the
                        // writer, which omits chance at 1.0 and delay at 0.
                        if (rData.containsKey("chance")) poolEnt.setChance(toDouble(rData.get("chance")));
                        if (rData.containsKey("delay")) poolEnt.setDelay(toInt(rData.get("delay")));
                        pool.getEntries().add(poolEnt);
                    }
                }
                pools.add(pool);
            }
            def.setRewardPools(pools);
        }
        // ── Broadcast ──
        if (adv.containsKey("broadcast")) {
            java.util.Map<String, Object> b = (java.util.Map<String, Object>) adv.get("broadcast");
            if (b.containsKey("enabled")) def.setBroadcastOnCompletion((Boolean) b.get("enabled"));
            if (b.containsKey("message")) def.setBroadcastMessage((String) b.get("message"));
        }
        // ── Parent connection ──
        if (adv.containsKey("connection")) {
            java.util.Map<String, Object> conn = (java.util.Map<String, Object>) adv.get("connection");
            if (conn.containsKey("target")) {
                String parent = (String) conn.get("target");
                // An empty or __root__ target means no parent, which matches the root placeholder
                // written when no tabs exist.
                if (parent != null && !parent.isEmpty() && !parent.equals("__root__")) {
                    def.setParent(parent);
                }
            }
        }

        // ── Requires ──
        if (adv.containsKey("requires")) {
            Object reqVal = adv.get("requires");
            if (reqVal instanceof List) {
                // A list is used as parsed, while a single string is wrapped in an immutable
                // List.of.
                def.setRequirements((List<String>) reqVal);
            } else if (reqVal instanceof String) {
                def.setRequirements(java.util.List.of((String) reqVal));
            }
        }

        // ── Conditions ──
        if (adv.containsKey("conditions")) {
            java.util.Map<String, Object> c = (java.util.Map<String, Object>) adv.get("conditions");
            // worlds is passed on as the parsed list, and permission as a string.
            if (c.containsKey("worlds")) def.setWorlds((List<String>) c.get("worlds"));
            if (c.containsKey("permission")) def.setPermission((String) c.get("permission"));
        }

        return def;
    }

    // ─── Helpers ─────────────────────────────────────────────────────

    /** Converts a set of materials to a list of their names. */
    private List<String> serializeMaterialSet(java.util.Set<Material> materials) {
        // The names follow the set's iteration order.
        java.util.List<String> names = new java.util.ArrayList<>();
        for (Material m : materials) {
            names.add(m.name());
        }
        return names;
    }

    /** Puts a value into a map only if it is non-null and non-empty (for String values). */
    private void putIfNotNull(java.util.Map<String, Object> map, String key, Object value) {
        // Only strings are checked for emptiness, so values such as 0 or an empty list are still
        // stored.
        if (value != null && !(value instanceof String && ((String) value).isEmpty())) {
            map.put(key, value);
        }
    }

    private int toInt(Object val) {
        // Numbers are truncated by intValue, so 2.9 gives 2. Other values are parsed from
        // toString, and anything unparsable, including null through the caught
        // NullPointerException, gives 0.
        if (val instanceof Number) return ((Number) val).intValue();
        try { return Integer.parseInt(val.toString()); } catch (Exception e) { return 0; }
    }

    private double toDouble(Object val) {
        // Same rules as toInt: a number is widened, a numeric string is parsed, and null or
        // unparsable input gives 0.0.
        if (val instanceof Number) return ((Number) val).doubleValue();
        try { return Double.parseDouble(val.toString()); } catch (Exception e) { return 0.0; }
    }

    private float toFloat(Object val) {
        // Same rules again: a numeric string such as "1.5" parses to 1.5f, and null or unparsable
        // input gives 0.0f.
        if (val instanceof Number) return ((Number) val).floatValue();
        try { return Float.parseFloat(val.toString()); } catch (Exception e) { return 0.0f; }
    }

}
