/*
 * Bootstraps the plugin as a fixed, logged sequence and tears it down in the reverse dependency
 * order. Enabling updates and validates config files, then builds the language, webhook, database,
 * optional economy and permission hooks, and API check, then the advancement manager and scheduled
 * tasks, and finally commands, listeners, metrics, placeholders and the update check. The static
 * instance and the getters are how the other classes reach these shared components. A repeating
 * task re-checks placeholder-based advancements for online players. onDisable saves cached
 * progress and closes the database last, and reload rebuilds config, language and advancement UI
 * without a restart.
 */
package norveto.premiumAdvancements;

import com.fren_gor.ultimateAdvancementAPI.AdvancementTab;
import com.fren_gor.ultimateAdvancementAPI.UltimateAdvancementAPI;

import me.clip.placeholderapi.PlaceholderAPI;

import fenvadex.AdvancementManager;
import fenvadex.ApiHealthCheck;
import fenvadex.AdvancementCommand;
import fenvadex.ConfigValidator;
import fenvadex.ConfigUpdater;
import fenvadex.AdvancementDatabase;
import fenvadex.LuckPermsBridge;
import fenvadex.PlayerPointsHook;
import fenvadex.AdvancementExpansion;
import fenvadex.EconomyHook;
import fenvadex.Messages;
import org.bstats.bukkit.Metrics;
import fenvadex.TriggerListener;
import fenvadex.GuiListener;
import fenvadex.ChatInputListener;
import fenvadex.PlayerDataListener;
import fenvadex.AdvancementDefinition;
import fenvadex.AdvancementTabInfo;
import fenvadex.MessageFormatter;
import fenvadex.UpdateChecker;
import fenvadex.DiscordWebhook;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

import norveto.premiumAdvancements.editor.EditorSessionManager;
import norveto.premiumAdvancements.editor.TrustManager;

/**
 * Main plugin class; the server creates one instance and calls onEnable and onDisable on it. Each
 * field below stays null until its step in onEnable has run, so code that reads them through the
 * getters must expect null after an early disable.
 */
public final class PremiumAdvancements extends JavaPlugin {
    
    /**
     * Set as the very first step of onEnable so that components constructed later can call
     * getInstance() during their own construction.
     */
    private static PremiumAdvancements instance;
    private AdvancementManager advancementManager;
    private AdvancementDatabase database;
    private ConfigValidator configValidator;
    /**
     * Package-private rather than private; the anonymous join listener in onEnable reads it when
     * it sends its notice.
     */
    Messages languageManager;
    private ApiHealthCheck apiHealthCheck;
    private Metrics metrics;
    /**
     * Kept after startup because the admin join notice asks it for the summary of updated files
     * long after onEnable returns.
     */
    ConfigUpdater configUpdater;
    private TriggerListener advancementListener;
    private PlayerPointsHook playerPointsHook;
    private LuckPermsBridge luckPermsHook;
    private DiscordWebhook discordWebhook;
    private EditorSessionManager editorSessionManager;
    private TrustManager trustManager;

    @Override
    public void onEnable() {
        // Must run before any component is built, since those components may look the plugin up
        // statically.
        instance = this;
        // Start of the load-time measurement that printSummary reports in milliseconds.
        long startTime = System.currentTimeMillis();

        printBanner();

        // ================================================================
        // 0. CONFIG UPDATER
        // ================================================================
        getLogger().info("\u001B[33m[0/10] \u001B[37mChecking for configuration updates...\u001B[0m");
        // Runs before validation and loading, so that every later step reads files already brought
        // up to the current format.
        configUpdater = new ConfigUpdater(this);
        // The three calls keep this order: apply the updates, then record the new config version
        // so they are not applied again on the next start, then trim old backups.
        if (configUpdater.isVersionOutdated()) {
            getLogger().info("\u001B[33m  → Configuration update detected!\u001B[0m");
            configUpdater.runUpdates();
            configUpdater.markConfigVersion();
            configUpdater.pruneBackups();
        } else {
            getLogger().info(MessageFormatter.info("Configurations are up to date"));
        }

        // ================================================================
        // 1. VALIDATE CONFIGURATION
        // ================================================================
        getLogger().info("\u001B[33m[1/10] \u001B[37mValidating configuration files...\u001B[0m");
        configValidator = new ConfigValidator(this);
        // Validation runs before the language system is built, so the language and later steps
        // read config that has already been checked.
        configValidator.validate();
        
        // ================================================================
        // 2. INITIALIZE MESSAGES SYSTEM
        // ================================================================
        getLogger().info("\u001B[33m[2/10] \u001B[37mLoading language system...\u001B[0m");
        languageManager = new Messages(this);
        
        // ================================================================
        // 2.2 INITIALIZE DISCORD WEBHOOK
        // ================================================================
        getLogger().info("\u001B[33m[2.2/10] \u001B[37mLoading Discord webhook configuration...\u001B[0m");
        discordWebhook = new DiscordWebhook(this);
        // The URL is read only when the webhook is enabled, because && short-circuits. An enabled
        // webhook with an empty URL is logged as disabled.
        if (discordWebhook.isEnabled() && !discordWebhook.getUrl().isEmpty()) {
            getLogger().info(MessageFormatter.info("Webhook configured and \u001B[32menabled\u001B[0m"));
        } else {
            getLogger().info(MessageFormatter.info("Discord webhook \u001B[33mdisabled\u001B[0m"));
        }
        
        // ================================================================
        // 3. INITIALIZE DATABASE
        // ================================================================
        getLogger().info("\u001B[33m[3/10] \u001B[37mInitializing database connection...\u001B[0m");
        // Built before the advancement manager, which takes it in its constructor. Only MYSQL gets
        // the production label; every other type is logged as SQLite.
        database = new AdvancementDatabase(this);
        if (database.getType() == AdvancementDatabase.DatabaseType.MYSQL) {
            getLogger().info(MessageFormatter.info("Using \u001B[32mMySQL/MariaDB\u001B[37m (Production mode)\u001B[0m"));
        } else {
            getLogger().info(MessageFormatter.info("Using \u001B[33mSQLite\u001B[37m (Development mode)\u001B[0m"));
        }
        
        // ================================================================
        // 4. CHECK VAULT ECONOMY INTEGRATION
        // ================================================================
        getLogger().info("\u001B[33m[4/10] \u001B[37mSetting up Vault integration...\u001B[0m");
        // EconomyHook is used statically, so its state is global. A false result only disables
        // money rewards and startup continues.
        if (EconomyHook.setup()) {
            getLogger().info(MessageFormatter.success("Vault economy integration enabled"));
            getLogger().info(MessageFormatter.info("Currency: \u001B[36m" + EconomyHook.getCurrencyName() + "\u001B[0m"));
        } else {
            getLogger().info(MessageFormatter.warning("Vault not found - Money rewards disabled"));
            getLogger().info(MessageFormatter.info("Install Vault for economy integration"));
        }
        
        // ================================================================
        // 4.5 CHECK PLAYERPOINTS INTEGRATION
        // ================================================================
        getLogger().info("\u001B[33m[4.5/10] \u001B[37mSetting up PlayerPoints integration...\u001B[0m");
        // PlayerPoints and LuckPerms are optional. When unavailable, the hook object still exists
        // and the getters return it; callers must check isAvailable().
        playerPointsHook = new PlayerPointsHook();
        if (playerPointsHook.isAvailable()) {
            getLogger().info(MessageFormatter.success("PlayerPoints integration enabled"));
        } else {
            getLogger().info(MessageFormatter.warning("PlayerPoints not found - Points rewards disabled"));
        }
        
        // ================================================================
        // 4.6 CHECK LUCKPERMS INTEGRATION
        // ================================================================
        getLogger().info("\u001B[33m[4.6/10] \u001B[37mSetting up LuckPerms integration...\u001B[0m");
        luckPermsHook = new LuckPermsBridge();
        if (luckPermsHook.isAvailable()) {
            getLogger().info(MessageFormatter.success("LuckPerms integration enabled"));
        } else {
            getLogger().info(MessageFormatter.warning("LuckPerms not found - Permission rewards disabled"));
        }
        
        // ================================================================
        // 5. API HEALTH CHECK
        // ================================================================
        getLogger().info("\u001B[33m[5/10] \u001B[37mChecking API health...\u001B[0m");
        // The only step that aborts startup. On failure the plugin disables itself and returns, so
        // the manager, listeners, commands and tasks below are never created. onDisable's null
        // checks cover this state.
        UltimateAdvancementAPI api = UltimateAdvancementAPI.getInstance(this);
        apiHealthCheck = new ApiHealthCheck(this, api);
        if (!apiHealthCheck.runHealthCheck()) {
            getLogger().severe(MessageFormatter.divider());
            getLogger().severe("\u001B[1;31m✖ FATAL ERROR: API health check failed!\u001B[0m");
            getLogger().severe("\u001B[31m✖ Plugin cannot start without UltimateAdvancementAPI\u001B[0m");
            getLogger().severe(MessageFormatter.divider());
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }
        
        // ================================================================
        // 6. LOAD ADVANCEMENTS
        // ================================================================
        getLogger().info("\u001B[33m[6/10] \u001B[37mLoading custom advancements...\u001B[0m");
        // Custom advancements load before vanilla ones, and both loads come before any UI or
        // trigger work that reads the manager's maps.
        advancementManager = new AdvancementManager(this, database);
        advancementManager.loadAdvancements();
        advancementManager.loadVanillaAdvancements();
        
        // Counts only the custom map; vanilla advancements are counted separately in printSummary.
        int advancementCount = advancementManager.getAdvancements().size();
        if (advancementCount == 0) {
            getLogger().warning(MessageFormatter.warning("No advancements loaded"));
            getLogger().warning(MessageFormatter.info("Add .yml files in the Advancements/ folder"));
        } else {
            // Plural suffix only when more than one: a count of 1 logs "advancement" and a count
            // of 3 logs "advancements".
            getLogger().info(MessageFormatter.info("Loaded \u001B[36m" + advancementCount + "\u001B[37m custom advancement" + 
                (advancementCount > 1 ? "s" : "") + "\u001B[0m"));
        }
        
        // ================================================================
        // 7. INITIALIZE UI (DELAYED)
        // ================================================================
        getLogger().info("\u001B[33m[7/10] \u001B[37mScheduling UI initialization...\u001B[0m");
        // Builds the advancement UI 20 ticks (about one second at normal tick rate) after enable
        // rather than immediately. Exceptions are caught and logged so that a UI failure does not
        // abort the task with no message.
        Bukkit.getScheduler().runTaskLater(this, () -> {
            try {
                advancementManager.initializeUi();
                getLogger().info(MessageFormatter.info("UI initialized successfully!"));
                getLogger().info(MessageFormatter.info("Tabs: \u001B[33m" + advancementManager.getTabCount() + 
                    "\u001B[37m with \u001B[33m" + advancementManager.getAdvancementCount() + "\u001B[37m advancements\u001B[0m"));
            } catch (Exception e) {
                getLogger().severe(MessageFormatter.info("UI initialization failed: " + e.getMessage()));
                e.printStackTrace();
            }
        }, 20L);

        // Placeholder condition checker — runs every 30 seconds for placeholder type advancements
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            // Skips each run until the delayed UI initialization has finished, since the
            // advancement objects checked below exist only after that.
            if (advancementManager == null || !advancementManager.isInitialized()) return;
            for (Player player : Bukkit.getOnlinePlayers()) {
                // Checks every PLACEHOLDER-triggered advancement for every online player, so the
                // work grows with players times advancements on each 30-second run.
                advancementManager.getAdvancementsByTrigger("PLACEHOLDER").forEach(adv -> {
                    // Definitions whose UI advancement was not built are skipped instead of
                    // dereferenced.
                    if (adv.getAdvancement() == null) return;
                    if (adv.getAdvancement().isGranted(player)) return; // already granted
                    grantIfConditionMet(player, adv);
                });
            }
        }, 200L, 600L); // initial 10s delay, then every 30s
        
        // ================================================================
        // 7.5 INITIALIZE WEB EDITOR
        // ================================================================
        if (getConfig().getBoolean("editor.enabled", true)) {
            getLogger().info("\u001B[33m[7.5/10] \u001B[37mInitializing web editor...\u001B[0m");
            editorSessionManager = new EditorSessionManager(this);
            trustManager = new TrustManager(this);
            getLogger().info(MessageFormatter.info("Run \u001B[33m/padv editor\u001B[37m to get the editor URL\u001B[0m"));
        } else {
            getLogger().info("\u001B[33m[7.5/10] \u001B[37mWeb editor \u001B[33mdisabled\u001B[37m in config\u001B[0m");
        }
        
        // ================================================================
        // 8. REGISTER COMMANDS & LISTENERS
        // ================================================================
        getLogger().info("\u001B[33m[8/10] \u001B[37mRegistering commands & listeners...\u001B[0m");
        // Commands and listeners are registered only after the manager exists, so their handlers
        // never see a null manager from the normal startup path.
        registerCommands();
        registerListeners();
        getLogger().info(MessageFormatter.info("All components registered"));
        
        // ================================================================
        // 8.5 INITIALIZE METRICS (bStats)
        // ================================================================
        if (getConfig().getBoolean("metrics.enabled", true)) {
            metrics = new Metrics(this, 28395);
            getLogger().info(MessageFormatter.success("Metrics enabled - Thank you for supporting development!"));
            getLogger().info(MessageFormatter.info("View stats: \u001B[36mhttps://bstats.org/plugin/bukkit/PremiumAdvancements\u001B[0m"));
        } else {
            getLogger().info(MessageFormatter.warning("Metrics disabled in config.yml"));
        }
        
        // ================================================================
        // 9. REGISTER PLACEHOLDERAPI
        // ================================================================
        getLogger().info("\u001B[33m[9/10] \u001B[37mRegistering PlaceholderAPI expansion...\u001B[0m");
        // Registers the expansion only when the PlaceholderAPI plugin is present; the same
        // presence check guards every PlaceholderAPI call in grantIfConditionMet.
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            new AdvancementExpansion(this).register();
            getLogger().info(MessageFormatter.success("PlaceholderAPI expansion registered"));
        } else {
            getLogger().info(MessageFormatter.warning("PlaceholderAPI not found - placeholders disabled"));
            getLogger().info(MessageFormatter.info("Install PlaceholderAPI for placeholder support"));
        }
        
        // ================================================================
        // 10. CHECK FOR UPDATES
        // ================================================================
        getLogger().info("\u001B[33m[10/10] \u001B[37mChecking for updates...\u001B[0m");
        new UpdateChecker(this, "ExampleDev", "PremiumAdvancements-Releases").checkForUpdates();

        // ================================================================
        // ADMIN NOTIFICATION — configuration files were updated
        // ================================================================
        if (configUpdater.hasUpdates()) {
            // The listener stays registered until the plugin is disabled, so it notifies each
            // qualifying admin on every join during this server session, not only once.
            final Listener updateNotifier = new Listener() {
                @EventHandler
                public void onAdminJoin(PlayerJoinEvent event) {
                    Player player = event.getPlayer();
                    // Ops qualify even without the permission node. The migration notice below
                    // checks only the permission.
                    if (!player.isOp() && !player.hasPermission("premiumadvancements.admin")) return;
                    // Delays 40 ticks (about two seconds) after the join event, so the notice is
                    // sent after the player has finished joining.
                    Bukkit.getScheduler().runTaskLater(PremiumAdvancements.getInstance(), () -> {
                        player.sendMessage("");
                        player.sendMessage(languageManager.get("messages.config-updated-title"));
                        player.sendMessage(languageManager.getReplaced("messages.config-updated-files",
                                "{files}", configUpdater.updatedFilesSummary()));
                        player.sendMessage(languageManager.get("messages.config-updated-backups"));
                        player.sendMessage(languageManager.get("messages.config-updated-console"));
                        player.sendMessage("");
                    }, 40L);
                }
            };
            Bukkit.getPluginManager().registerEvents(updateNotifier, this);
        }

        // ================================================================
        // ADMIN NOTIFICATION — advancements were migrated
        // ================================================================
        Bukkit.getScheduler().runTaskLater(this, () -> {
            if (advancementManager != null && advancementManager.wasMigrated()) {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    if (!player.hasPermission("premiumadvancements.admin")) continue;
                    player.sendMessage("");
                    player.sendMessage(languageManager.get("messages.migration-title"));
                    player.sendMessage(languageManager.get("messages.migration-message"));
                    player.sendMessage(languageManager.get("messages.migration-backup"));
                    player.sendMessage("");
                }
            }
        }, 60L);

        // Elapsed wall-clock time for all synchronous steps. The UI initialization is scheduled
        // for later, so its time is not included.
        long loadTime = System.currentTimeMillis() - startTime;
        printSummary(loadTime);
    }
    
    @Override
    public void onDisable() {
        getLogger().info(MessageFormatter.divider());
        getLogger().info("\u001B[1;33m     Shutting down Premium Advancements...\u001B[0m");
        getLogger().info(MessageFormatter.divider());
        
        // Step 1: Check for unsaved advancement changes
        if (advancementManager != null) {
            getLogger().info(MessageFormatter.info("Checking for unsaved advancement changes..."));
            advancementManager.saveAll();
            getLogger().info(MessageFormatter.success("Advancement check complete"));
        }
        
        // Step 2: Save all cached player progress to the database
        if (advancementManager != null && advancementManager.getCache() != null) {
            int onlinePlayers = Bukkit.getOnlinePlayers().size();
            // The per-player save loop runs only when someone is online; flushDirty below runs
            // regardless of the player count.
            if (onlinePlayers > 0) {
                getLogger().info(MessageFormatter.info("Saving final state for " + onlinePlayers + " player(s)..."));
                advancementManager.getCache().saveAll();
                
                // Save each online player
                for (Player player : Bukkit.getOnlinePlayers()) {
                    advancementManager.getCache().savePlayer(player);
                }
                
                getLogger().info(MessageFormatter.success("Player data saved"));
            }
            
            // Force-save all pending progress
            getLogger().info(MessageFormatter.info("Force-saving all pending progress..."));
            // Writes any progress still marked dirty in the cache, including that of players who
            // left before shutdown.
            advancementManager.getCache().flushDirty();
            getLogger().info(MessageFormatter.success("All progress saved"));
        }
        
        // Step 3: Give the API time to finish saving before the database is closed
        getLogger().info(MessageFormatter.info("Waiting for API to finish saving..."));
        // Blocks the thread running onDisable for 100 ms. If that thread is interrupted, the
        // interrupt flag is restored rather than swallowed.
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        getLogger().info(MessageFormatter.success("API save completed"));
        
        // Step 4: Editor session manager
        if (editorSessionManager != null) {
            getLogger().info(MessageFormatter.info("Editor session manager cleaned up"));
        }
        
        // Step 5: Close database connections last
        if (database != null) {
            getLogger().info(MessageFormatter.info("Closing database connections..."));
            database.close();
            getLogger().info(MessageFormatter.success("Database closed cleanly"));
        }
        
        getLogger().info(MessageFormatter.divider());
        getLogger().info("\u001B[1;32m✓ Premium Advancements disabled successfully\u001B[0m");
        getLogger().info("\u001B[97m       Thank you for using our plugin!\u001B[0m");
        getLogger().info(MessageFormatter.divider());
    }
    
    /**
     * getCommand resolves the command declared in the plugin's descriptor. One AdvancementCommand
     * object handles both execution and tab completion.
     */
    private void registerCommands() {
        AdvancementCommand command = new AdvancementCommand();
        getCommand("premiumadvancements").setExecutor(command);
        getCommand("premiumadvancements").setTabCompleter(command);
    }
    
    /**
     * The TriggerListener is kept in a field because grantIfConditionMet and
     * getAdvancementListener need its tracker. The other listeners are registered without keeping
     * a reference.
     */
    private void registerListeners() {
        Bukkit.getPluginManager().registerEvents(new GuiListener(), this);
        
        Bukkit.getPluginManager().registerEvents(new ChatInputListener(), this);
        
        advancementListener = new TriggerListener();
        Bukkit.getPluginManager().registerEvents(advancementListener, this);
        
        Bukkit.getPluginManager().registerEvents(new PlayerDataListener(), this);
    }
    
    private void printBanner() {
        getLogger().info("\u001B[33m╔═══════════════════════════════════════════════╗\u001B[0m");
        getLogger().info("\u001B[33m║                                               ║\u001B[0m");
        getLogger().info("\u001B[33m║  \u001B[93m      ★ \u001B[1;36mPREMIUM ADVANCEMENTS \u001B[93mv2.0 ★          \u001B[33m║\u001B[0m");
        getLogger().info("\u001B[33m║  \u001B[37m             by \u001B[35mAcme Software                \u001B[33m║\u001B[0m");
        getLogger().info("\u001B[33m║                                               ║\u001B[0m");
        getLogger().info("\u001B[33m╚═══════════════════════════════════════════════╝\u001B[0m");
        getLogger().info("");
        getLogger().info("\u001B[93mStarting up...\u001B[0m");
        getLogger().info("");
    }
    
    /**
     * Reached only when onEnable ran to its end, so languageManager, database and
     * advancementManager are non-null here.
     */
    private void printSummary(long loadTime) {
        getLogger().info("");
        getLogger().info(MessageFormatter.divider());
        getLogger().info("\u001B[1;32m✓✓✓ PREMIUM ADVANCEMENTS ENABLED\u001B[0m");
        getLogger().info(MessageFormatter.divider());
        getLogger().info(MessageFormatter.info("Version: \u001B[33mv2.0\u001B[0m"));
        getLogger().info(MessageFormatter.info("Language: \u001B[33m" + languageManager.getLanguage().toUpperCase() + "\u001B[0m"));
        getLogger().info(MessageFormatter.info("Database: \u001B[33m" + database.getType() + "\u001B[0m"));
        // Vanilla advancements are counted as the sum of each vanilla tab's count, for example
        // tabs of 5 and 7 give 12.
        getLogger().info(MessageFormatter.info("Advancements: \u001B[33m" + advancementManager.getAdvancements().size() + " custom + " 
            + advancementManager.getVanillaTabs().values().stream().mapToInt(t -> t.getAdvancementCount()).sum() + " vanilla\u001B[0m"));
        getLogger().info(MessageFormatter.info("Vault: " + (EconomyHook.isEnabled() ? "\u001B[32mEnabled" : "\u001B[31mDisabled") + "\u001B[0m"));
        getLogger().info(MessageFormatter.info("PlaceholderAPI: " + 
            (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null ? "\u001B[32mEnabled" : "\u001B[33mNot Installed") + "\u001B[0m"));
        // Re-reads the config key instead of checking the metrics field, so the line reflects the
        // setting, defaulting to enabled.
        getLogger().info(MessageFormatter.info("Metrics: " + 
            (getConfig().getBoolean("metrics.enabled", true) ? "\u001B[32mEnabled" : "\u001B[33mDisabled") + "\u001B[0m"));
        getLogger().info(MessageFormatter.info("Load Time: \u001B[33m" + loadTime + "ms\u001B[0m"));
        getLogger().info(MessageFormatter.divider());
        getLogger().info("\u001B[32m Ready to rock! Type \u001B[1;37m/padv help\u001B[32m to get started\u001B[0m");
        getLogger().info(MessageFormatter.divider());
        getLogger().info("");
    }
    
    /**
     * Default reload uses the 20-tick UI delay.
     */
    public void reload() {
        reload(false);
    }
    
    /**
     * Reloads the plugin.
     * 
     * @param immediate If true, shows UI after 1 tick. If false, waits 20 ticks.
     */
    public void reload(boolean immediate) {
        getLogger().info(MessageFormatter.divider());
        getLogger().info("\u001B[1;33m     Reloading Premium Advancements...\u001B[0m");
        getLogger().info(MessageFormatter.divider());
        
        // Reload config
        reloadConfig();
        getLogger().info(MessageFormatter.success("config.yml reloaded"));
        
        // Reload webhook config
        if (discordWebhook != null) {
            discordWebhook.reloadConfig();
            getLogger().info(MessageFormatter.success("webhook.yml reloaded"));
        }
        
        // Reload language
        if (languageManager != null) {
            languageManager.reload();
            getLogger().info(MessageFormatter.success("Language system reloaded (" + 
                languageManager.getLanguage().toUpperCase() + ")"));
        }
        
        // Reload advancements, unregistering the UI first
        if (advancementManager != null) {
            // The existing UI is unregistered before reloading definitions, so the old tabs do not
            // remain registered while the new ones are built.
            getLogger().info(MessageFormatter.info("Reloading advancements from file..."));
            advancementManager.unregisterUi();
            advancementManager.loadAdvancements();
            advancementManager.loadVanillaAdvancements();
            getLogger().info(MessageFormatter.success("Advancements reloaded (" + 
                advancementManager.getAdvancements().size() + " total)"));
            
            // Re-initialize UI
            long delay = immediate ? 1L : 20L;
            
            Bukkit.getScheduler().runTaskLater(this, () -> {
                try {
                    advancementManager.initializeUi();
                    
                    // Re-show all tabs for currently online players
                    for (AdvancementTabInfo tabInfo : advancementManager.getTabs().values()) {
                        AdvancementTab tab = tabInfo.getTab();
                        if (tab != null) {
                            for (Player player : Bukkit.getOnlinePlayers()) {
                                tab.showTab(player);
                                if (tab.getRootAdvancement() != null && !tab.getRootAdvancement().isGranted(player)) {
                                    tab.getRootAdvancement().grant(player);
                                }
                            }
                        }
                    }
                    getLogger().info(MessageFormatter.success("UI re-shown to " + 
                        Bukkit.getOnlinePlayers().size() + " online player(s) across " + 
                        advancementManager.getTabCount() + " tab(s)"));
                    getLogger().info(MessageFormatter.success("UI re-initialized with updated positions!"));
                    
                    // The editor session refresh runs off the main thread after the UI is rebuilt.
                    // It is skipped when the editor is disabled and the manager is null.
                    Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
                        if (editorSessionManager != null) {
                            editorSessionManager.refreshSession();
                        }
                    });
                } catch (Exception e) {
                    getLogger().severe("UI re-initialization failed: " + e.getMessage());
                    e.printStackTrace();
                }
            }, delay);
        }
        
        getLogger().info(MessageFormatter.divider());
        getLogger().info("\u001B[32m✓ Reload complete!\u001B[0m");
        getLogger().info(MessageFormatter.divider());
    }
    
    // Getters
    public ConfigUpdater getConfigUpdater() { return configUpdater; }
    /**
     * Returns null before onEnable has run.
     */
    public static PremiumAdvancements getInstance() { return instance; }
    public AdvancementManager getAdvancementManager() { return advancementManager; }
    public AdvancementDatabase getDatabase() { return database; }
    public Messages getLanguageManager() { return languageManager; }
    public TriggerListener getAdvancementListener() { return advancementListener; }
    /**
     * Reads the config on every call, so a reload takes effect without restart; missing key means
     * shown.
     */
    public boolean isActionbarShown() { return getConfig().getBoolean("progression.show-actionbar", true); }
    public PlayerPointsHook getPlayerPointsHook() { return playerPointsHook; }
    public LuckPermsBridge getLuckPermsHook() { return luckPermsHook; }
    public DiscordWebhook getDiscordWebhook() { return discordWebhook; }
    public EditorSessionManager getEditorSessionManager() { return editorSessionManager; }
    public TrustManager getTrustManager() { return trustManager; }

    /**
     * Called every 30 seconds for every online player for all PLACEHOLDER type advancements.
     * Resolves PlaceholderAPI, compares it with the placeholder value via the operator, and grants if met.
     */
    private void grantIfConditionMet(Player player, AdvancementDefinition adv) {
        // Both flags must hold: the definition must be a placeholder type and carry a placeholder
        // string to resolve.
        if (!adv.isPlaceholder()) return;
        if (!adv.hasPlaceholder()) return;
        // Without PlaceholderAPI nothing can be resolved, so no placeholder advancement is granted
        // by this path.
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") == null) return;
        String resolved = PlaceholderAPI.setPlaceholders(player, adv.getPlaceholder());

        // An empty or null resolution never meets any condition, even "!=".
        if (resolved == null || resolved.isEmpty()) return;

        // A missing expected value becomes "", which fails numeric parsing and so always takes the
        // string comparison below.
        String expected = adv.hasPlaceholderValue() ? adv.getPlaceholderValue() : "";
        // A missing operator means equality. Any unrecognised operator also falls to the equality
        // default in both branches.
        String op = adv.getPlaceholderOperator() != null ? adv.getPlaceholderOperator() : "==";

        boolean condMet;
        try {
            // Numeric comparison applies only when both strings parse as doubles; "10.0" and "10"
            // then compare equal.
            double r = Double.parseDouble(resolved);
            double e = Double.parseDouble(expected);
            // Example: resolved "12", expected "10", op ">=" gives 12 >= 10, so the condition is
            // met. "contains" between two numbers falls to the default here, so "15" contains "5"
            // is false because 15 != 5.
            condMet = switch (op) {
                case ">" -> r > e;
                case ">=" -> r >= e;
                case "<" -> r < e;
                case "<=" -> r <= e;
                case "!=" -> r != e;
                default -> r == e;
            };
        } catch (NumberFormatException e) {
            // String fallback
            condMet = switch (op) {
                case "!=" -> !resolved.equals(expected);
                case "contains" -> resolved.contains(expected);
                default -> resolved.equals(expected);
            };
        }

        // A met condition does not grant directly; it hands the player and definition to the
        // trigger tracker, which does the granting. Nothing happens when the listener was not
        // registered.
        if (condMet && advancementListener != null) {
            advancementListener.getTracker().checkObtainItems(player, adv);
        }
    }
}
