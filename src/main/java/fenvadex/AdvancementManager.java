/*
 * Keeps the custom advancement definitions in memory, grouped into tabs. It loads them from one
 * YAML file per tab, registers them with UltimateAdvancementAPI and writes them back to disk. The
 * constructor creates the Advancements folder and converts any legacy single-file layout first.
 * After that, loadAdvancements must run before initializeUi, and unregisterUi must run before
 * initializeUi can register again. The add and remove methods rebuild the trigger index and save
 * at once. Vanilla advancements are gathered separately into vanillaTabs and vanillaPositions as
 * display data only, and initializeUi never registers them.
 */
package fenvadex;

import com.fren_gor.ultimateAdvancementAPI.AdvancementTab;
import com.fren_gor.ultimateAdvancementAPI.UltimateAdvancementAPI;
import com.fren_gor.ultimateAdvancementAPI.advancement.Advancement;
import com.fren_gor.ultimateAdvancementAPI.advancement.BaseAdvancement;
import com.fren_gor.ultimateAdvancementAPI.advancement.RootAdvancement;
import com.fren_gor.ultimateAdvancementAPI.advancement.display.AdvancementDisplay;
import com.fren_gor.ultimateAdvancementAPI.advancement.display.AdvancementFrameType;
import com.fren_gor.ultimateAdvancementAPI.database.TeamProgression;
import com.fren_gor.ultimateAdvancementAPI.events.PlayerLoadingCompletedEvent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

import norveto.premiumAdvancements.PremiumAdvancements;

/**
 * Central manager for multi-tab advancements.
 * <p>
 * Loads YAML files from the plugin's Advancements/*.yml folder,
 * each representing a separate advancement tab.
 * </p>
 */
public class AdvancementManager {

    private final Plugin plugin;
    private final UltimateAdvancementAPI advancementApi;
    /**
     * Built over the same progress store given to the constructor and handed out through getCache.
     */
    private final AdvancementCache cache;
    /**
     * The visibility check for hidden advancements in buildBaseAdvancement reads progress through
     * PremiumAdvancements.getInstance().getDatabase(), not through this field.
     */
    private final AdvancementDatabase progressStore;

    /** advancementId -> definition (global, across all files) */
    private final Map<String, AdvancementDefinition> advancements = new LinkedHashMap<>();

    /** tabKey -> tab metadata */
    private final Map<String, AdvancementTabInfo> tabs = new LinkedHashMap<>();
    /**
     * Filled only by loadVanillaAdvancements, with keys of the form vanilla_<group>. Because it is
     * kept apart from tabs, saveAll, initializeUi and findTabContaining never see it, while getTab
     * and getAllTabs merge both maps.
     */
    private final Map<String, AdvancementTabInfo> vanillaTabs = new LinkedHashMap<>();

    /** vanillaKey -> vanilla advancement display properties { title, description, icon, parent, hidden, frame, x, y } */
    private final Map<String, Map<String, Object>> vanillaPositions = new LinkedHashMap<>();

    /**
     * Pairs initializeUi with unregisterUi. While it is true, a second initializeUi only logs and
     * returns, and unregisterUi is the only method that sets it back to false.
     */
    private boolean initialized = false;
    /**
     * Assigned by ensureFolder during construction, so it is non-null for every later method that
     * lists, reads or writes tab files.
     */
    private File advancementsFolder;
    /**
     * Set by addAdvancement, addAdvancementToTab, removeAdvancement and forceSave, and cleared by
     * saveAll once every custom tab has been written. While it is false, saveAll writes nothing.
     */
    private boolean unsavedChanges = false;
    /**
     * Becomes true as soon as either legacy file is found, before any copy or write. It stays true
     * even if the migration then fails with an IOException.
     */
    private boolean migrated = false;

    /**
     * Derived from advancements and grouped by the exact trigger string. It goes stale after any
     * change to the advancements map until rebuildTriggerIndex runs again.
     */
    private final Map<String, List<AdvancementDefinition>> advancementsByTrigger = new HashMap<>();
    /**
     * Returned for triggers that have no entry, so callers can iterate without a null check.
     * List.of is immutable, so any attempt to add to it throws.
     */
    private static final List<AdvancementDefinition> EMPTY_LIST = List.of();

    /**
     * Rebuilds the index from scratch, so it can be called any number of times. Each list keeps
     * the insertion order of the advancements map, which is load order followed by later
     * additions. Example: two BREAK_BLOCK definitions and one KILL definition give two keys, with
     * lists of sizes 2 and 1.
     */
    public void rebuildTriggerIndex() {
        advancementsByTrigger.clear();
        for (AdvancementDefinition def : advancements.values()) {
            String trigger = def.getTriggerMode();
            advancementsByTrigger.computeIfAbsent(trigger, k -> new ArrayList<>()).add(def);
        }
    }

    /**
     * Returns the index's own list rather than a copy. The lookup uses the exact trigger string,
     * so a key spelled with different case finds nothing and gets the empty list.
     */
    public List<AdvancementDefinition> getAdvancementsByTrigger(String trigger) {
        List<AdvancementDefinition> list = advancementsByTrigger.get(trigger);
        return list != null ? list : EMPTY_LIST;
    }

    /**
     * Only prepares the folder and runs the legacy migration; nothing is loaded here. ensureFolder
     * must come first, because the migration writes default.yml into advancementsFolder.
     */
    public AdvancementManager(final Plugin plugin, final AdvancementDatabase progressStore) {
        this.plugin = plugin;
        this.progressStore = progressStore;
        this.advancementApi = UltimateAdvancementAPI.getInstance(plugin);
        this.cache = new AdvancementCache(progressStore);

        ensureFolder();
        migrateLegacyFiles();
    }

    // ─── Initialization ────────────────────────────────────────

    private void ensureFolder() {
        // mkdirs also creates the plugin data folder when it does not exist yet.
        advancementsFolder = new File(plugin.getDataFolder(), "Advancements");
        if (!advancementsFolder.exists()) {
            advancementsFolder.mkdirs();
        }
    }

    /**
     * Migrate from legacy advancements.yml + adv-gui.yml to Advancements/default.yml
     */
    private void migrateLegacyFiles() {
        // Runs when either legacy file exists, even if only one of them does. Example: only
        // adv-gui.yml present gives a default.yml that holds tab and root settings but no
        // advancements section.
        File dataFolder = plugin.getDataFolder();
        File legacyAdv = new File(dataFolder, "advancements.yml");
        File legacyGui = new File(dataFolder, "adv-gui.yml");

        boolean hasLegacyAdv = legacyAdv.exists();
        boolean hasLegacyGui = legacyGui.exists();

        if (!hasLegacyAdv && !hasLegacyGui) {
            return;
        }

        // Set before any file work, so wasMigrated reports true even when the copy or save below
        // throws.
        migrated = true;
        plugin.getLogger().warning("============================================");
        plugin.getLogger().warning("  MIGRATION MULTI-TABS DETECTED");
        plugin.getLogger().warning("============================================");

        // Backup (including adv-gui.yml)
        String timestamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
        // The folder name uses second resolution. Two migrations within the same second share a
        // folder, and REPLACE_EXISTING lets the second overwrite the first copies.
        File backupDir = new File(dataFolder, "backups/migration_" + timestamp);
        backupDir.mkdirs();

        try {
            if (hasLegacyAdv) {
                Files.copy(legacyAdv.toPath(), new File(backupDir, "advancements.yml").toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            if (hasLegacyGui) {
                Files.copy(legacyGui.toPath(), new File(backupDir, "adv-gui.yml").toPath(), StandardCopyOption.REPLACE_EXISTING);
            }

            // Extract tab info from adv-gui.yml
            String namespace = "default";
            // These defaults apply when adv-gui.yml is absent or lacks a key. They are written
            // explicitly into default.yml, so the new file never depends on loadTabFile's own
            // fallbacks, such as the title defaulting to the file name.
            String iconName = "NETHER_STAR";
            String rootTitle = "Advancements";
            String rootDesc = "Server advancements";
            String rootBackground = "textures/block/stone.png";

            if (hasLegacyGui) {
                FileConfiguration guiConfig = YamlConfiguration.loadConfiguration(legacyGui);
                namespace = guiConfig.getString("tab.namespace", "default");
                iconName = guiConfig.getString("root.icon", "NETHER_STAR");
                rootTitle = guiConfig.getString("root.title", "Advancements");
                rootDesc = guiConfig.getString("root.description", "Server advancements");
                rootBackground = guiConfig.getString("root.background", "textures/block/stone.png");
            }

            // Create Advancements/default.yml
            File defaultFile = new File(advancementsFolder, "default.yml");
            // A fresh configuration is built rather than editing a legacy file. Only the keys set
            // below end up in default.yml.
            YamlConfiguration newConfig = new YamlConfiguration();

            newConfig.set("tab.namespace", namespace);
            newConfig.set("root.icon", iconName);
            newConfig.set("root.title", rootTitle);
            newConfig.set("root.description", rootDesc);
            newConfig.set("root.background", rootBackground);

            // Copy advancements section
            if (hasLegacyAdv) {
                YamlConfiguration legacyAdvConfig = YamlConfiguration.loadConfiguration(legacyAdv);
                ConfigurationSection advSection = legacyAdvConfig.getConfigurationSection("advancements");
                if (advSection != null) {
                    // Places the legacy advancements section under the same key, so each
                    // advancement keeps its id and field layout and parseAdvancement can read it
                    // unchanged.
                    newConfig.set("advancements", advSection);
                }
            }

            // Writing replaces any default.yml already in the folder. If this save throws, the
            // renames below are skipped, so the legacy files stay in place and the migration runs
            // again at the next construction.
            newConfig.save(defaultFile);

            // Rename old files
            if (hasLegacyAdv) {
                // The legacy files are renamed only after default.yml was saved. Their copies
                // already sit in the backup folder.
                legacyAdv.renameTo(new File(dataFolder, "advancements.yml.migrated"));
            }
            if (hasLegacyGui) {
                legacyGui.renameTo(new File(dataFolder, "adv-gui.yml.migrated"));
            }

            // The count is read back from the merged configuration, so it reports what default.yml
            // actually holds. It is 0 when there was no advancements section.
            int count = newConfig.isConfigurationSection("advancements")
                    ? newConfig.getConfigurationSection("advancements").getKeys(false).size() : 0;
            plugin.getLogger().warning("  Backup: backups/migration_" + timestamp + "/");
            plugin.getLogger().warning("  Created: Advancements/default.yml (merged)");
            plugin.getLogger().warning("  Old files renamed to .migrated");
            plugin.getLogger().warning("  Migration complete! 1 tab loaded with " + count + " advancements.");
            plugin.getLogger().warning("============================================");

        } catch (IOException e) {
            // One catch covers the backups, the save and the renames. A failure at any point
            // leaves whatever files were already written.
            plugin.getLogger().severe("Migration failed: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Initialize the advancement UI. Must be called AFTER loadAdvancements().
     */
    public void initializeUi() {
        // The guard stops a second registration of the same namespaces while the first is still
        // live. Call unregisterUi first to register again.
        if (initialized) {
            plugin.getLogger().warning("Advancement UI already initialized! Skipping...");
            return;
        }

        // The tabs map is empty when loadAdvancements has not run or found no usable file. In that
        // case initialized stays false.
        if (tabs.isEmpty()) {
            plugin.getLogger().warning("No tabs loaded, nothing to initialize.");
            return;
        }

        // Each custom tab is registered in tabs order. registerTab returns early on its own
        // failure without throwing, so later tabs still register and initialized still becomes
        // true.
        for (AdvancementTabInfo tabInfo : tabs.values()) {
            if (tabInfo.isVanilla()) continue;
            registerTab(tabInfo);
        }

        initialized = true;
        // The logged count covers every loaded definition, including any whose tab failed to
        // register.
        plugin.getLogger().info("Registered " + advancements.size()
                + " custom advancements across " + tabs.size() + " tab(s)");
    }

    /**
     * Creates or reuses the API tab for this tab key, makes sure it has a root, and builds one
     * BaseAdvancement per definition listed in the tab. Definitions are taken parents first, so
     * each child can link to an already built parent. It then registers everything in one call and
     * hooks player loading so the tab is shown and its root granted. Each built object is stored
     * on its definition, which is how resolveParent and unregisterUi find it later.
     */
    private void registerTab(AdvancementTabInfo tabInfo) {
        String tabKey = tabInfo.getTabKey();

        boolean reusedTab = false;
        AdvancementTab tab;
        try {
            // Any exception from createAdvancementTab is taken to mean the namespace exists
            // already. The existing tab is then fetched instead, and the method gives up only if
            // that also returns null.
            tab = advancementApi.createAdvancementTab(tabKey);
        } catch (Exception e) {
            plugin.getLogger().info("Tab namespace '" + tabKey + "' already registered, reusing existing.");
            tab = advancementApi.getAdvancementTab(tabKey);
            if (tab == null) {
                plugin.getLogger().severe("Cannot create or get tab '" + tabKey + "'");
                return;
            }
            reusedTab = true;
        }

        // The tab is stored before anything else, so unregisterUi can unregister it even if a
        // later step here fails.
        tabInfo.setTab(tab);

        Material rootIcon = tabInfo.getIcon();
        String rootTitle = tabInfo.getTabTitle();
        String rootDesc = tabInfo.getTabDescription();
        String rootBackground = tabInfo.getBackground();

        RootAdvancement rootAdvancement;

        // A reused tab may already carry a root. A failing getter is treated as no root, and a
        // fresh one is then built the same way as for a new tab.
        if (reusedTab) {
            try {
                rootAdvancement = tab.getRootAdvancement();
            } catch (Exception ignored) {
                rootAdvancement = null;
            }

            if (rootAdvancement == null) {
                // The root uses a TASK frame with no toast and no chat announcement, placed at
                // 0,0, under the key "root".
                AdvancementDisplay rootDisplay = new AdvancementDisplay(
                        rootIcon, rootTitle, AdvancementFrameType.TASK, false, false, 0, 0, rootDesc
                );
                rootAdvancement = new RootAdvancement(tab, "root", rootDisplay, rootBackground);
            }
        } else {
            AdvancementDisplay rootDisplay = new AdvancementDisplay(
                    rootIcon, rootTitle, AdvancementFrameType.TASK, false, false, 0, 0, rootDesc
            );
            rootAdvancement = new RootAdvancement(tab, "root", rootDisplay, rootBackground);
        }

        // Walks every advancement in every tab, not only this one, and clears bad parent links on
        // the definitions themselves. saveTab therefore writes the cleared state, and calls for
        // later tabs find those links already gone.
        breakCircularConnections();

        // The order covers all tabs; the loop below skips ids not listed in this tab. Parents come
        // before their children, so resolveParent finds a same-tab parent already built.
        List<String> processed = sortByDependencies();
        // Collects keys whose parent link was dropped during this registration, so each one is
        // warned about only once and the total is logged after the loop.
        Set<String> reset = new HashSet<>();
        List<BaseAdvancement> baseAdvancements = new ArrayList<>();

        for (String advKey : processed) {
            AdvancementDefinition def = advancements.get(advKey);
            if (def == null) continue;
            if (!tabInfo.getAdvancementIds().contains(advKey)) continue;

            Advancement parent = resolveParent(def, reset, rootAdvancement);
            BaseAdvancement base = buildBaseAdvancement(def, parent);
            // The freshly built object replaces any preserved one on the definition. Children
            // later in this loop link to it through resolveParent.
            def.setAdvancement(base);
            baseAdvancements.add(base);
        }

        if (!reset.isEmpty()) {
            plugin.getLogger().warning("Connection targets reset for "
                    + reset.size() + " advancement(s) due to invalid references.");
        }

        // A tab with no listed advancements still registers its root, so the tab itself appears.
        if (baseAdvancements.isEmpty()) {
            tab.registerAdvancements(rootAdvancement);
        } else {
            BaseAdvancement[] bases = baseAdvancements.toArray(new BaseAdvancement[0]);
            // Tabs with one to five advancements use direct calls. With six or more, the varargs
            // method is looked up by reflection and called with the whole array. If that fails,
            // only the root is registered, although the definitions keep their built
            // BaseAdvancement objects.
            switch (bases.length) {
                case 1 -> tab.registerAdvancements(rootAdvancement, bases[0]);
                case 2 -> tab.registerAdvancements(rootAdvancement, bases[0], bases[1]);
                case 3 -> tab.registerAdvancements(rootAdvancement, bases[0], bases[1], bases[2]);
                case 4 -> tab.registerAdvancements(rootAdvancement, bases[0], bases[1], bases[2], bases[3]);
                case 5 -> tab.registerAdvancements(rootAdvancement, bases[0], bases[1], bases[2], bases[3], bases[4]);
                default -> {
                    plugin.getLogger().info("Registering " + bases.length + " advancements using reflection for tab '" + tabKey + "'...");
                    try {
                        // getMethod finds the varargs method by its array parameter type. invoke
                        // then receives bases as that single array argument, not as separate
                        // values.
                        AdvancementTab.class.getMethod("registerAdvancements", RootAdvancement.class, BaseAdvancement[].class)
                                .invoke(tab, rootAdvancement, bases);
                    } catch (Exception e) {
                        plugin.getLogger().severe("Failed to register advancements via reflection: " + e.getMessage());
                        tab.registerAdvancements(rootAdvancement);
                    }
                }
            }
        }

        // The lambda below needs effectively final variables, and tab and rootAdvancement are each
        // assigned more than once above.
        final AdvancementTab finalTab = tab;
        final RootAdvancement finalRootAdvancement = rootAdvancement;
        // Runs once the API has finished loading a player's data. It makes the tab visible and
        // grants the root if not yet granted, so every player who completes loading has the root
        // unlocked and can see the tree below it.
        finalTab.getEventManager().register(finalTab, PlayerLoadingCompletedEvent.class, event -> {
            Player player = event.getPlayer();
            finalTab.showTab(player);
            if (!finalRootAdvancement.isGranted(player)) {
                finalRootAdvancement.grant(player);
            }
        });
    }

    /**
     * Unregister the advancement UI for hot-reload.
     */
    public void unregisterUi() {
        // Without a prior initializeUi there are no registered tabs to remove, so this only logs
        // and returns.
        if (!initialized) {
            plugin.getLogger().warning("Advancement UI is not initialized, nothing to unregister.");
            return;
        }

        plugin.getLogger().info("Unregistering advancement UI for hot-reload...");

        // Only tabs on which registerTab reached setTab are unregistered. Clearing the stored tab
        // marks each one as free for the next initializeUi.
        for (AdvancementTabInfo tabInfo : tabs.values()) {
            if (tabInfo.getTab() != null) {
                advancementApi.unregisterAdvancementTab(tabInfo.getTabKey());
                tabInfo.setTab(null);
            }
        }

        // The flag is reset before definitions are cleared, which allows the next initializeUi
        // call. Any loadAdvancements run in between preserves nothing, since every reference below
        // becomes null.
        initialized = false;

        // Clears each definition's BaseAdvancement, so no definition keeps pointing at an object
        // that belonged to a tab now unregistered.
        for (AdvancementDefinition def : advancements.values()) {
            def.setAdvancement(null);
        }

        plugin.getLogger().info("Advancement UI unregistered successfully.");
    }

    /**
     * Picks the display parent for one definition: its own parent's BaseAdvancement, or the tab
     * root as a fallback. A self-reference, an unknown target or a parent not yet built also
     * clears the stored link and adds the key to reset. A target listed in another tab falls back
     * to root but keeps the link. Example: b with target a, both in tab mining and a already
     * built, returns a's object.
     */
    private Advancement resolveParent(AdvancementDefinition definition, Set<String> reset, RootAdvancement rootAdvancement) {
        if (!definition.hasParent()) {
            return rootAdvancement;
        }

        String parentKey = definition.getParent();
        // Normally already cleared by breakCircularConnections; reset keeps the warning to one per
        // key for this registration.
        if (parentKey.equals(definition.getKey())) {
            if (!reset.contains(definition.getKey())) {
                plugin.getLogger().warning("Advancement '" + definition.getKey()
                        + "' has a self-referencing connection target. Falling back to root.");
                reset.add(definition.getKey());
            }
            definition.setParent(null);
            return rootAdvancement;
        }

        // A target that matches no loaded id cannot be linked, so the link is removed from the
        // definition and is not written back on save.
        AdvancementDefinition parentDef = advancements.get(parentKey);
        if (parentDef == null) {
            if (!reset.contains(definition.getKey())) {
                plugin.getLogger().warning("Advancement '" + definition.getKey()
                        + "' references unknown connection target '" + parentKey + "'. Falling back to root.");
                reset.add(definition.getKey());
            }
            definition.setParent(null);
            return rootAdvancement;
        }

        // A target in another tab can't be linked in this tab: fall back to root, keeping the target
        if (!tabs.get(rootAdvancement.getAdvancementTab().getNamespace()).getAdvancementIds().contains(parentKey)) {
            // The tab is looked up by the namespace of the root's tab, which registerTab created
            // from this tab key. The link stays on the definition, so saveTab still writes the
            // other tab's target. Since reset is not updated, this warning repeats on every
            // registration.
            plugin.getLogger().warning("Advancement '" + definition.getKey()
                    + "' references connection target '" + parentKey + "' in another tab. Falling back to root.");
            return rootAdvancement;
        }

        // A parent in this tab that has no BaseAdvancement yet cannot be linked. The child falls
        // back to root and its link is cleared like an unknown target.
        BaseAdvancement parentAdv = parentDef.getAdvancement();
        if (parentAdv == null) {
            if (!reset.contains(definition.getKey())) {
                plugin.getLogger().warning("Advancement '" + definition.getKey()
                        + "' references connection target '" + parentKey + "' not yet created. Falling back to root.");
                reset.add(definition.getKey());
            }
            definition.setParent(null);
            return rootAdvancement;
        }
        return parentAdv;
    }

    /**
     * Orders all advancement ids parents first, using an indegree count and a queue. Example: c
     * with parent b, b with parent a, and d alone give indegrees a0 b1 c1 d0. a and d start the
     * queue, popping a frees b, and popping b frees c. Ids with no parent start in HashMap
     * iteration order, not file order.
     */
    private List<String> sortByDependencies() {
        Map<String, Integer> indegree = new HashMap<>();
        Map<String, List<String>> children = new HashMap<>();

        for (String key : advancements.keySet()) {
            indegree.put(key, 0);
            children.put(key, new ArrayList<>());
        }

        for (AdvancementDefinition def : advancements.values()) {
            if (def.hasParent()) {
                String parentKey = def.getParent();
                // An edge is only recorded for an existing parent other than the advancement
                // itself, matching the links resolveParent can actually make.
                if (advancements.containsKey(parentKey) && !parentKey.equals(def.getKey())) {
                    children.get(parentKey).add(def.getKey());
                    indegree.merge(def.getKey(), 1, Integer::sum);
                }
            }
        }

        Queue<String> queue = new LinkedList<>();
        for (Map.Entry<String, Integer> entry : indegree.entrySet()) {
            if (entry.getValue() == 0) {
                queue.add(entry.getKey());
            }
        }

        List<String> result = new ArrayList<>();
        while (!queue.isEmpty()) {
            String current = queue.poll();
            result.add(current);
            for (String child : children.getOrDefault(current, new ArrayList<>())) {
                indegree.merge(child, -1, Integer::sum);
                if (indegree.get(child) == 0) {
                    queue.add(child);
                }
            }
        }

        // Ids never reached sit in or below a cycle. They are appended in map order so every
        // advancement is still processed, and resolveParent decides their parent.
        for (String key : advancements.keySet()) {
            if (!result.contains(key)) {
                result.add(key);
            }
        }

        return result;
    }

    /**
     * Clears the parent link of any advancement whose chain of parents leads back to itself, or
     * whose target is missing or itself. Example: A with parent B and B with parent A. Checking A
     * walks B then A, so A's link is cleared. Checking B then walks A, which now has no parent, so
     * B keeps A.
     */
    private void breakCircularConnections() {
        for (AdvancementDefinition def : advancements.values()) {
            if (!def.hasParent()) continue;

            String parent = def.getParent();
            if (parent.equals(def.getKey())) {
                plugin.getLogger().warning("Circular connection detected for advancement '"
                        + def.getKey() + "' (self-reference). Connection cleared.");
                def.setParent(null);
                continue;
            }

            if (!advancements.containsKey(parent)) {
                plugin.getLogger().warning("Connection target '" + parent + "' for advancement '"
                        + def.getKey() + "' does not exist. Connection cleared.");
                def.setParent(null);
                continue;
            }

            // The walk goes up from the parent. visited stops a loop that does not pass through
            // this advancement. Example: A to B, B to C, C to B. From A the walk sees B, C, B and
            // stops, so A keeps B. Later B's own walk reaches B and its link is cleared.
            Set<String> visited = new HashSet<>();
            String current = parent;
            while (current != null && advancements.containsKey(current)) {
                if (current.equals(def.getKey())) {
                    plugin.getLogger().warning("Circular connection detected for advancement '"
                            + def.getKey() + "' -> '" + parent + "'. Connection cleared.");
                    def.setParent(null);
                    break;
                }
                if (visited.contains(current)) break;
                visited.add(current);
                AdvancementDefinition next = advancements.get(current);
                current = (next != null && next.hasParent()) ? next.getParent() : null;
            }
        }
    }

    /**
     * Turns a definition into a BaseAdvancement under the given parent. The frame name must match
     * an AdvancementFrameType constant exactly, so "goal" falls back to TASK with a warning. The
     * icon gets custom model data only when the definition has some, and count becomes the maximum
     * progression.
     */
    private BaseAdvancement buildBaseAdvancement(AdvancementDefinition definition, Advancement parent) {
        float x = definition.getX();
        float y = definition.getY();

        AdvancementFrameType frameType;
        try {
            frameType = AdvancementFrameType.valueOf(definition.getFrame());
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid frame type '" + definition.getFrame()
                    + "' for advancement '" + definition.getKey() + "'. Using TASK.");
            frameType = AdvancementFrameType.TASK;
        }

        boolean showToast = definition.isShowToast();
        boolean announceChat = definition.isAnnounceInChat();

        ItemStack icon = new ItemStack(definition.getIcon());
        if (definition.hasIconCustomModelData()) {
            ItemMeta meta = icon.getItemMeta();
            if (meta != null) {
                meta.setCustomModelData(definition.getIconCustomModelData());
                icon.setItemMeta(meta);
            }
        }

        AdvancementDisplay display = new AdvancementDisplay(
                icon, definition.getTitle(), frameType, showToast, announceChat,
                x, y, definition.getDescription()
        );

        // The API tracks progress up to this count, so an amount of 5 needs five progress steps
        // before the advancement is done.
        int maxProgression = definition.getCount();

        // Only hidden advancements that also have requirements get the visibility override. A
        // hidden one without requirements is a plain BaseAdvancement.
        if (definition.isHidden() && definition.hasRequirements()) {
            return new BaseAdvancement(definition.getKey(), display, parent, maxProgression) {
                @Override
                public boolean isVisible(Player player) {
                    // Visibility depends on this player's stored progress, checked through
                    // hasAccess.
                    return hasAccess(player.getUniqueId());
                }
                @Override
                public boolean isVisible(TeamProgression team) {
                    // For a team, only the one member returned is checked. A null member means the
                    // advancement is not visible.
                    UUID member = team.getAMember();
                    return member != null && hasAccess(member);
                }

                // Visible once the advancement itself is earned, or once every requirement is
                // earned. Example: requires x and y while the player holds only x gives false
                // until y is earned.
                private boolean hasAccess(UUID uuid) {
                    AdvancementDatabase store = PremiumAdvancements.getInstance().getDatabase();
                    if (store.hasAdvancement(uuid, definition.getKey())) return true;
                    for (String req : definition.getRequirements()) {
                        if (!store.hasAdvancement(uuid, req)) return false;
                    }
                    return true;
                }
            };
        }

        return new BaseAdvancement(definition.getKey(), display, parent, maxProgression);
    }

    // ─── Loading ───────────────────────────────────────────────

    /**
     * Load all advancements from all .yml files in Advancements/ folder.
     */
    public void loadAdvancements() {
        // Preserve existing Advancement objects
        Map<String, BaseAdvancement> preserved = new HashMap<>();
        // Existing BaseAdvancement objects are kept by id so the definitions rebuilt below can
        // take them back when the same id is loaded again.
        for (Map.Entry<String, AdvancementDefinition> entry : advancements.entrySet()) {
            if (entry.getValue().getAdvancement() != null) {
                preserved.put(entry.getKey(), entry.getValue().getAdvancement());
            }
        }

        // Only the custom data is reset here; vanillaTabs and vanillaPositions are left as they
        // are.
        advancements.clear();
        tabs.clear();
        advancementsByTrigger.clear();

        // The filter ignores case of the extension. File.listFiles gives no ordering guarantee,
        // and that order decides which file wins a duplicate namespace or id.
        File[] yamlFiles = advancementsFolder.listFiles((dir, name) -> name.toLowerCase().endsWith(".yml"));

        // When the folder holds no tab file, the bundled default.yml is copied once and the folder
        // is listed again. saveResource with false never overwrites an existing file.
        if (yamlFiles == null || yamlFiles.length == 0) {
            plugin.getLogger().warning("No .yml files found in Advancements/ folder.");
            File defaultFile = new File(advancementsFolder, "default.yml");
            if (!defaultFile.exists()) {
                plugin.saveResource("Advancements/default.yml", false);
                plugin.getLogger().info("Created default.yml in Advancements/");
            }
            yamlFiles = advancementsFolder.listFiles((dir, name) -> name.toLowerCase().endsWith(".yml"));
        }

        int totalLoaded = 0;
        int trialSkipped = 0;
        int tabsLoaded = 0;

        if (yamlFiles != null) {
            for (File yamlFile : yamlFiles) {
                AdvancementTabInfo tabInfo = loadTabFile(yamlFile, preserved);
                if (tabInfo == null) continue;

                String tabKey = tabInfo.getTabKey();
                // A file whose namespace is already taken is skipped whole, so none of its
                // advancements load. saveTab later moves such a file into backups, because it
                // declares the same namespace as the tab being saved.
                if (tabs.containsKey(tabKey)) {
                    plugin.getLogger().warning("Duplicate namespace '" + tabKey
                            + "' in file '" + yamlFile.getName() + "'. Skipping.");
                    continue;
                }

                tabs.put(tabKey, tabInfo);
                tabsLoaded++;

                int loadedFromFile = 0;
                int skippedFromFile = 0;

                // The file is read a second time here for its advancements section. The tab data
                // came from the separate read in loadTabFile.
                YamlConfiguration config = YamlConfiguration.loadConfiguration(yamlFile);
                ConfigurationSection advSection = config.getConfigurationSection("advancements");
                if (advSection != null) {
                    for (String advKey : advSection.getKeys(false)) {
                        String basePath = "advancements." + advKey;

                        // Each key is checked with DefaultValues.acceptAnyValue against the
                        // running total of advancements accepted so far across all files. A false
                        // result skips the key and adds it to the trial-skipped count.
                        if (!DefaultValues.acceptAnyValue(totalLoaded)) {
                            skippedFromFile++;
                            trialSkipped++;
                            plugin.getLogger().warning("TRIAL LIMIT: Skipping advancement '" + advKey + "'");
                            continue;
                        }

                        try {
                            // A null result means required fields were missing; parseAdvancement
                            // has already logged it.
                            AdvancementDefinition def = parseAdvancement(config, advKey, basePath);
                            if (def != null) {
                                BaseAdvancement old = preserved.get(advKey);
                                // The preserved object is attached before the duplicate check. A
                                // duplicate definition is discarded just below, so attaching to it
                                // has no effect.
                                if (old != null) {
                                    def.setAdvancement(old);
                                }

                                // Ids are global across files. The first definition loaded for an
                                // id wins, and later ones are skipped with a warning.
                                if (advancements.containsKey(advKey)) {
                                    plugin.getLogger().warning("Duplicate advancement ID '" + advKey
                                            + "' in file '" + yamlFile.getName() + "'. Skipping.");
                                    continue;
                                }

                                advancements.put(advKey, def);
                                tabInfo.addAdvancementId(advKey);
                                loadedFromFile++;
                                totalLoaded++;
                            }
                        } catch (Exception e) {
                            plugin.getLogger().severe("Failed to load advancement '"
                                    + advKey + "' from '" + yamlFile.getName() + "': " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }

                plugin.getLogger().info("Loaded " + loadedFromFile + " advancement(s) from '"
                        + yamlFile.getName() + "' (tab: " + tabKey + ")");
            }
        }

        if (trialSkipped > 0) {
            plugin.getLogger().warning("Skipped " + trialSkipped + " advancements (trial limit)");
        }

        // The index is rebuilt before the requirement check. validateRequirements may clear
        // requirement lists in place but does not change triggers.
        rebuildTriggerIndex();
        validateRequirements();
        plugin.getLogger().info("Loaded " + totalLoaded + " advancements across " + tabsLoaded + " tab(s)");
    }

    /**
     * Load vanilla Minecraft advancements.
     * Groups vanilla advancements by namespace prefix into tabs (story, adventure, nether, end, husbandry).
     * Does NOT create RootAdvancements — only wraps vanilla Bukkit advancements.
     */
    public void loadVanillaAdvancements() {
        // vanillaPositions is not cleared, so entries from earlier calls stay and are replaced one
        // key at a time.
        vanillaTabs.clear();

        // Define namespace, tab title, icon, background
        String[][] tabGroups = {
            {"story",     "Minecraft",     "GRASS_BLOCK",  "textures/block/stone.png"},
            {"adventure", "Adventure",     "MAP",          "textures/block/oak_planks.png"},
            {"nether",    "Nether",        "NETHERRACK",   "textures/block/netherrack.png"},
            {"end",       "The End",       "END_STONE",    "textures/block/end_stone.png"},
            {"husbandry", "Husbandry",     "HAY_BLOCK",    "textures/block/dirt.png"},
        };

        // Keyed by the short group prefix. Insertion order fixes both the matching order below and
        // the order of vanillaTabs.
        Map<String, AdvancementTabInfo> groupTabs = new LinkedHashMap<>();
        for (String[] g : tabGroups) {
            AdvancementTabInfo info = new AdvancementTabInfo();
            info.setTabKey("vanilla_" + g[0]);
            info.setTabTitle(g[1]);
            info.setTabDescription("Vanilla " + g[1] + " advancements");
            info.setBackground(g[3]);
            try {
                // An icon name the running server does not know falls back to GRASS_BLOCK.
                info.setIcon(Material.valueOf(g[2]));
            } catch (IllegalArgumentException e) {
                info.setIcon(Material.GRASS_BLOCK);
            }
            info.setVanilla(true); // Don't create actual tab — just grouping
            info.setFileName("vanilla_" + g[0]);
            groupTabs.put(g[0], info);
        }

        // Iterate all vanilla advancements and group by namespace
        Iterator<org.bukkit.advancement.Advancement> advIter = Bukkit.advancementIterator();
        // Every advancement the server knows is scanned. Only keys in the minecraft namespace are
        // kept, and those under recipes/ are dropped.
        while (advIter.hasNext()) {
            org.bukkit.advancement.Advancement adv = advIter.next();
            String fullKey = adv.getKey().toString();

            if (!fullKey.startsWith("minecraft:")) continue;
            String path = fullKey.substring("minecraft:".length());

            // Skip recipe advancements
            if (path.startsWith("recipes/")) continue;

            // Determine namespace group
            AdvancementTabInfo targetTab = null;
            // The first group whose prefix matches wins. Example: minecraft:story/mine_stone has
            // path story/mine_stone and goes to vanilla_story. Paths outside the five prefixes
            // belong to no tab.
            for (String ns : groupTabs.keySet()) {
                if (path.startsWith(ns + "/") || path.equals(ns + "/root")) {
                    targetTab = groupTabs.get(ns);
                    break;
                }
            }

            if (targetTab != null) {
                String advKey = adv.getKey().toString(); // full "minecraft:stone_pickaxe" key
                // Vanilla tabs list full namespaced keys, while custom tabs list plain ids.
                targetTab.addAdvancementId(advKey);

                // Capture display properties from Paper Advancement API
                try {
                    // An advancement without display data is still counted in its tab but gets no
                    // entry in vanillaPositions.
                    io.papermc.paper.advancement.AdvancementDisplay display = adv.getDisplay();
                    if (display != null) {
                        Map<String, Object> props = new LinkedHashMap<>();

                        // Title (net.kyori.adventure.text.Component)
                        try {
                            // Serialized to plain text so callers get a string without formatting.
                            // toString is the fallback if serializing fails.
                            props.put("title", PlainTextComponentSerializer.plainText().serialize(display.title()));
                        } catch (Exception e) {
                            props.put("title", display.title().toString());
                        }

                        // Description
                        try {
                            props.put("description", PlainTextComponentSerializer.plainText().serialize(display.description()));
                        } catch (Exception e) {
                            props.put("description", display.description().toString());
                        }

                        // Icon
                        try {
                            // Only the icon's material name is kept; GRASS_BLOCK stands in if it
                            // cannot be read.
                            props.put("icon", display.icon().getType().name());
                        } catch (Exception e) {
                            props.put("icon", "GRASS_BLOCK");
                        }

                        // Parent
                        try {
                            // The parent is stored as its full namespaced key, the same form used
                            // for the tab ids.
                            org.bukkit.advancement.Advancement parent = adv.getParent();
                            if (parent != null) {
                                props.put("parent", parent.getKey().toString());
                            }
                        } catch (Exception ignored) {}

                        // Hidden
                        try {
                            props.put("hidden", display.isHidden());
                        } catch (Exception ignored) {}

                        // Frame
                        try {
                            props.put("frame", display.frame().name());
                        } catch (Exception ignored) {}

                        // Position via reflection: getHandle() -> inner advancement -> display -> x/y
                        float displayX = 0f, displayY = 0f;
                        // Reads the on-screen position through reflection on the server handle.
                        // For each step the listed names are tried in turn and the first one that
                        // exists is used. In the first loop only a missing method moves on; any
                        // other error jumps to the outer catch, leaving both coordinates at 0.
                        try {
                            Object nmsAdv = adv.getClass().getMethod("getHandle").invoke(adv);
                            // Try multiple paths to find inner NMS Advancement
                            Object innerAdv = null;
                            for (String mn : new String[]{"advancement", "value", "getAdvancement", "a"}) {
                                try {
                                    innerAdv = nmsAdv.getClass().getMethod(mn).invoke(nmsAdv);
                                    break;
                                } catch (NoSuchMethodException ignored) {}
                            }
                            // The first existing method is used even when it returns null; in that
                            // case the handle itself is searched for the display.
                            if (innerAdv == null) innerAdv = nmsAdv;

                            // Find the display (possibly wrapped in an Optional)
                            Object optDisplay = null;
                            // Unlike the loop above, this one keeps trying names while a method
                            // returns null.
                            for (String fn : new String[]{"display", "c", "getDisplay"}) {
                                try {
                                    optDisplay = innerAdv.getClass().getMethod(fn).invoke(innerAdv);
                                    if (optDisplay != null) break;
                                } catch (NoSuchMethodException ignored) {}
                            }

                            if (optDisplay != null) {
                                // Unwrap Optional
                                Object disp = null;
                                try {
                                    // An empty Optional leaves disp null and the position at 0,0.
                                    // Any object without isPresent and get is taken as the display
                                    // itself.
                                    boolean isPresent = (boolean) optDisplay.getClass().getMethod("isPresent").invoke(optDisplay);
                                    if (isPresent) disp = optDisplay.getClass().getMethod("get").invoke(optDisplay);
                                } catch (Exception ignored) {
                                    disp = optDisplay; // not an Optional, use directly
                                }

                                if (disp != null) {
                                    // Any failure tries the next name, including a missing method
                                    // or a result that is not a Number. If every name fails, the
                                    // coordinate stays 0. The y loop below works the same way.
                                    for (String xm : new String[]{"x", "getX", "a"}) {
                                        try {
                                            displayX = ((Number) disp.getClass().getMethod(xm).invoke(disp)).floatValue();
                                            break;
                                        } catch (Exception ignored) {}
                                    }
                                    for (String ym : new String[]{"y", "getY", "b"}) {
                                        try {
                                            displayY = ((Number) disp.getClass().getMethod(ym).invoke(disp)).floatValue();
                                            break;
                                        } catch (Exception ignored) {}
                                    }
                                }
                            }
                        } catch (Exception ignored) {
                            // Reflection path failed — position stays at what was read so far
                        }

                        // Both coordinates are always stored as Float, which the count below
                        // relies on through Number.
                        props.put("x", displayX);
                        props.put("y", displayY);
                        vanillaPositions.put(advKey, props);
                    }
                } catch (Exception ignored) {
                    // Silent: display info unavailable for this advancement
                }
            }
        }

        // Only register tabs that have advancements
        for (Map.Entry<String, AdvancementTabInfo> entry : groupTabs.entrySet()) {
            // Only groups that received at least one advancement become tabs, so a server with no
            // husbandry advancements shows no such tab.
            if (entry.getValue().getAdvancementCount() > 0) {
                vanillaTabs.put(entry.getValue().getTabKey(), entry.getValue());
            }
        }

        int totalVanilla = 0;
        for (AdvancementTabInfo ti : vanillaTabs.values()) {
            totalVanilla += ti.getAdvancementCount();
        }
        int posCount = 0;
        for (Map<String, Object> pos : vanillaPositions.values()) {
            // Counts every entry in vanillaPositions with a non-zero coordinate, including entries
            // left over from earlier calls.
            float px = pos.containsKey("x") ? ((Number) pos.get("x")).floatValue() : 0;
            float py = pos.containsKey("y") ? ((Number) pos.get("y")).floatValue() : 0;
            if (px != 0 || py != 0) posCount++;
        }
        plugin.getLogger().info("Loaded " + totalVanilla + " vanilla advancements across "
                + vanillaTabs.size() + " tab(s) (" + posCount + " with non-zero positions)");
    }

    /**
     * Load tab metadata from a YAML file.
     */
    private AdvancementTabInfo loadTabFile(File file, Map<String, BaseAdvancement> preserved) {
        // Builds the tab data only; advancements are read separately by loadAdvancements. Example:
        // mining.yml with no tab.namespace gets namespace mining, and its title defaults to mining
        // as well.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        String fileKey = file.getName().replace(".yml", "");

        // Resolve namespace
        String namespace = config.getString("tab.namespace");
        if (namespace == null || namespace.isEmpty()) {
            plugin.getLogger().warning("Tab file '" + file.getName()
                    + "' has no 'tab.namespace'. Using filename as namespace.");
            namespace = fileKey;
        }

        // Resolve icon
        String iconName = config.getString("root.icon", "NETHER_STAR");
        Material icon;
        try {
            // Material.valueOf needs the exact constant name, so nether_star in lower case falls
            // back to NETHER_STAR. parseMaterials upper-cases its names; this lookup does not.
            icon = Material.valueOf(iconName);
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid root icon '" + iconName
                    + "' in '" + file.getName() + "'. Using NETHER_STAR.");
            icon = Material.NETHER_STAR;
        }

        // The title falls back to the file key, the description to an empty string, and the
        // background to the stone texture.
        String title = config.getString("root.title", fileKey);
        String description = config.getString("root.description", "");
        String background = config.getString("root.background", "textures/block/stone.png");

        AdvancementTabInfo tabInfo = new AdvancementTabInfo();
        tabInfo.setTabKey(namespace);
        tabInfo.setTabTitle(title);
        tabInfo.setTabDescription(description);
        tabInfo.setBackground(background);
        tabInfo.setIcon(icon);
        tabInfo.setFileName(fileKey); // store original filename for save lookups

        return tabInfo;
    }

    // ─── Saving ────────────────────────────────────────────────

    public void saveAll() {
        // Nothing is written unless a change has been marked; forceSave marks one when a write is
        // needed anyway.
        if (!unsavedChanges) {
            plugin.getLogger().info("No unsaved changes detected, skipping save.");
            return;
        }

        // Every custom tab is rewritten, not only the one that changed.
        for (AdvancementTabInfo tab : tabs.values()) {
            if (tab.isVanilla()) continue;
            saveTab(tab);
        }

        // saveTab catches its own IOException, so the flag is cleared and the success line logged
        // even when a tab failed to write.
        unsavedChanges = false;
        plugin.getLogger().info("Saved " + advancements.size()
                + " advancements across " + tabs.size() + " tab(s)");
    }

    /**
     * Rewrites one tab file from the in-memory definitions. It first moves aside any other file
     * declaring the same namespace and copies the current file to backups/<name>.yml.backup. It
     * then builds a fresh configuration and writes it. On an IOException it copies the backup back
     * into place.
     */
    private void saveTab(AdvancementTabInfo tab) {
        // Use original filename for backup/save (namespace may differ if file had duplicate)
        String saveKey = tab.getFileName() != null ? tab.getFileName() : tab.getTabKey();

        // saveKey is the file name the tab was loaded from when known, otherwise the tab key, so a
        // renamed namespace still saves over its original file.
        File yamlFile = new File(advancementsFolder, saveKey + ".yml");

        // Clean up old files for this namespace that don't match saveKey
        // (handles case where file was copied/renamed manually)
        if (advancementsFolder.exists()) {
            // Every other tab file is a candidate; the target file itself is excluded by name.
            File[] allYamls = advancementsFolder.listFiles((dir, name) ->
                name.toLowerCase().endsWith(".yml") && !name.equals(saveKey + ".yml"));
            if (allYamls != null) {
                for (File oldFile : allYamls) {
                    try {
                        YamlConfiguration oldConfig = YamlConfiguration.loadConfiguration(oldFile);
                        String oldNs = oldConfig.getString("tab.namespace");
                        if (oldNs != null && oldNs.equals(tab.getTabKey())) {
                            File backupDir = new File(plugin.getDataFolder(), "backups");
                            backupDir.mkdirs();
                            Files.move(oldFile.toPath(), new File(backupDir, oldFile.getName() + ".backup").toPath(),
                                    StandardCopyOption.REPLACE_EXISTING);
                            plugin.getLogger().info("Moved old file '" + oldFile.getName() + "' to backups"
                                    + " (namespace " + oldNs + " now in " + saveKey + ".yml)");
                        }
                    } catch (Exception ignored) {}
                }
            }
        }

        try {
            // Backup
            File backupDir = new File(plugin.getDataFolder(), "backups");
            backupDir.mkdirs();
            // The backup is overwritten on each save, so it always holds the version from just
            // before this write.
            File backup = new File(backupDir, saveKey + ".yml.backup");
            if (yamlFile.exists()) {
                Files.copy(yamlFile.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }

            // The file is built from scratch, so keys this method does not write, such as the
            // legacy item alias, are gone from the saved file.
            YamlConfiguration config = new YamlConfiguration();
            config.set("tab.namespace", tab.getTabKey());
            config.set("root.icon", tab.getIcon().name());
            config.set("root.title", tab.getTabTitle());
            config.set("root.description", tab.getTabDescription());
            config.set("root.background", tab.getBackground());

            // Definitions are written in the tab's id order. An id with no loaded definition is
            // dropped from the file.
            for (String advKey : tab.getAdvancementIds()) {
                AdvancementDefinition def = advancements.get(advKey);
                if (def == null) continue;

                String base = "advancements." + def.getKey();
                if (def.getKey() == null || def.getKey().isEmpty()) {
                    plugin.getLogger().warning("Skipping advancement with null/empty ID");
                    continue;
                }

                config.set(base + ".title", def.getTitle());
                config.set(base + ".description", def.getDescription());
                config.set(base + ".icon", def.getIcon().name());
                // The trigger is written as stored. A CHOP_TREE advancement was parsed as
                // BREAK_BLOCK with a list of log blocks, and is saved in that form.
                config.set(base + ".trigger", def.getTriggerMode());

                if (def.hasIconCustomModelData()) config.set(base + ".iconCustomModelData", def.getIconCustomModelData());
                if (def.hasDimension()) config.set(base + ".dimension", def.getDimension());

                // Block materials
                if (def.hasRequiredBlocks()) {
                    // A single material is written as a plain value and several as a list.
                    // parseMaterials reads either form. The item, entity, input and output blocks
                    // below follow the same rule.
                    if (def.getRequiredBlocks().size() == 1) {
                        config.set(base + ".block", def.getRequiredBlocks().iterator().next().name());
                    } else {
                        List<String> blocks = new ArrayList<>();
                        for (Material m : def.getRequiredBlocks()) blocks.add(m.name());
                        config.set(base + ".block", blocks);
                    }
                }

                // Item materials
                if (def.hasRequiredItems()) {
                    if (def.getRequiredItems().size() == 1) {
                        config.set(base + ".itemType", def.getRequiredItems().iterator().next().name());
                    } else {
                        List<String> items = new ArrayList<>();
                        for (Material m : def.getRequiredItems()) items.add(m.name());
                        config.set(base + ".itemType", items);
                    }
                }

                // Entity types
                if (def.hasRequiredEntities()) {
                    if (def.getRequiredEntities().size() == 1) {
                        config.set(base + ".entity", def.getRequiredEntities().iterator().next());
                    } else {
                        config.set(base + ".entity", new ArrayList<>(def.getRequiredEntities()));
                    }
                }

                if (def.hasCustomModelData()) config.set(base + ".customModelData", def.getCustomModelData());
                if (def.hasInputItems()) {
                    if (def.getInputItems().size() == 1) {
                        config.set(base + ".inputItem", def.getInputItems().iterator().next().name());
                    } else {
                        List<String> inputItems = new ArrayList<>();
                        for (Material m : def.getInputItems()) inputItems.add(m.name());
                        config.set(base + ".inputItem", inputItems);
                    }
                }
                if (def.hasOutputItems()) {
                    if (def.getOutputItems().size() == 1) {
                        config.set(base + ".outputItem", def.getOutputItems().iterator().next().name());
                    } else {
                        List<String> outputItems = new ArrayList<>();
                        for (Material m : def.getOutputItems()) outputItems.add(m.name());
                        config.set(base + ".outputItem", outputItems);
                    }
                }

                if (def.getEnchantmentType() != null) config.set(base + ".enchantmentType", def.getEnchantmentType());
                // Numeric options are written only when positive, so a value of 0 is left out.
                // parseAdvancement then leaves the definition's own value in place.
                if (def.getMinimumLevel() > 0) config.set(base + ".minimumLevel", def.getMinimumLevel());
                if (def.getDimensionType() != null) config.set(base + ".dimensionType", def.getDimensionType());
                if (def.getTravelMode() != null) config.set(base + ".travelMode", def.getTravelMode());
                if (def.getDistanceRequired() > 0) config.set(base + ".distanceRequired", def.getDistanceRequired());
                if (def.getVillagerProfession() != null) config.set(base + ".villagerProfession", def.getVillagerProfession());
                if (def.getPotionEffect() != null) config.set(base + ".potionEffectType", def.getPotionEffect());
                if (def.getMinAmplifier() > 0) config.set(base + ".minimumAmplifier", def.getMinAmplifier());
                if (def.hasDeathCause()) config.set(base + ".deathCause", def.getDeathCause());
                if (def.hasSheepColor()) config.set(base + ".sheepColor", def.getSheepColor());
                if (def.hasBedColor()) config.set(base + ".bedColor", def.getBedColor());
                // A count of 1 is left out except for TRAVEL_DISTANCE, whose amount is always
                // written.
                if (def.getCount() > 1 || def.getTriggerMode().equals("TRAVEL_DISTANCE")) {
                    config.set(base + ".amount", def.getCount());
                }

                // The command-reward switch is always written, even when false.
                config.set(base + ".hasReward", def.isCommandRewardsEnabled());

                // Commands
                if (!def.getCommands().isEmpty()) {
                    config.set(base + ".rewards", def.getCommands());
                }

                // Display settings
                String disp = base + ".display";
                // The display block is always written. After one save the file always has a
                // display section, so the parser's defaults for a missing x or y are no longer
                // used.
                config.set(disp + ".x", def.getX());
                config.set(disp + ".y", def.getY());
                config.set(disp + ".frame", def.getFrame());
                config.set(disp + ".showToast", def.isShowToast());
                config.set(disp + ".announceChat", def.isAnnounceInChat());
                config.set(disp + ".showActionBar", def.isShowActionBar());

                // Sound settings
                String snd = base + ".sound";
                config.set(snd + ".enabled", def.isSoundEnabled());
                // The sound's constant name is written. The parser accepts it unchanged, since
                // replacing dots and upper-casing leaves a constant name as it is.
                config.set(snd + ".type", def.getSound().name());
                config.set(snd + ".volume", def.getSoundVolume());
                config.set(snd + ".pitch", def.getSoundPitch());

                // Money settings
                String money = base + ".money";
                config.set(money + ".enabled", def.isMoneyEnabled());
                config.set(money + ".amount", def.getMoneyReward());

                // Item rewards
                if (def.hasItemRewards()) {
                    // Item rewards are stored under index keys 0, 1, 2 and so on; the parser reads
                    // them back in key order.
                    int idx = 0;
                    for (ItemConfig item : def.getItemRewards()) {
                        String itemPath = base + ".rewards-items." + idx;
                        config.set(itemPath + ".material", item.getMaterial().name());
                        config.set(itemPath + ".amount", item.getAmount());
                        if (item.getName() != null) config.set(itemPath + ".name", item.getName());
                        if (item.getLore() != null && !item.getLore().isEmpty())
                            config.set(itemPath + ".lore", item.getLore());
                        if (item.getEnchantments() != null && !item.getEnchantments().isEmpty()) {
                            for (Map.Entry<String, Integer> e : item.getEnchantments().entrySet()) {
                                config.set(itemPath + ".enchantments." + e.getKey(), e.getValue());
                            }
                        }
                        if (item.hasCustomModelData()) config.set(itemPath + ".customModelData", item.getCustomModelData());
                        idx++;
                    }
                }

                if (def.hasPermissionRewards()) config.set(base + ".rewards-permissions", def.getPermissionRewards());
                if (def.isPermissionRewardsEnabled()) config.set(base + ".rewards-permission-enabled", true);
                if (def.hasPlayerPoints()) config.set(base + ".rewards-playerpoints", def.getPlayerPoints());

                // Reward pools
                if (def.hasRewardPools()) {
                    for (RewardPool pool : def.getRewardPools()) {
                        // Each pool is written under its name, with entries under rewards.<index>.
                        // Chance is written only below 1.0 and delay only above 0, which match the
                        // parser's defaults when those keys are missing.
                        String poolPath = base + ".rewards-pools." + pool.getName();
                        config.set(poolPath + ".picks", pool.getPicks());
                        int entryIdx = 0;
                        for (RewardPool.PoolEntry entry : pool.getEntries()) {
                            String ePath = poolPath + ".rewards." + entryIdx;
                            config.set(ePath + ".command", entry.getCommand());
                            config.set(ePath + ".weight", entry.getWeight());
                            if (entry.getChance() < 1.0) config.set(ePath + ".chance", entry.getChance());
                            if (entry.getDelay() > 0) config.set(ePath + ".delay", entry.getDelay());
                            entryIdx++;
                        }
                    }
                }

                // Broadcast
                if (def.isBroadcastOnCompletion()) {
                    // The broadcast block is written only when it is enabled, so a message on a
                    // disabled broadcast is not stored.
                    config.set(base + ".broadcast.enabled", true);
                    config.set(base + ".broadcast.message", def.getBroadcastMessage());
                }

                // Connection / parent
                if (def.hasParent()) {
                    // The parent is written as stored, including a target that resolveParent
                    // linked to root because it lies in another tab.
                    config.set(base + ".connection.target", def.getParent());
                }

                // Requirements
                if (def.hasRequirements()) {
                    // A single requirement is written as a plain value; the parser accepts either
                    // a scalar or a list.
                    if (def.getRequirements().size() == 1) {
                        config.set(base + ".requires", def.getRequirements().get(0));
                    } else {
                        config.set(base + ".requires", def.getRequirements());
                    }
                }

                if (def.isHidden()) config.set(base + ".hidden", true);
                if (def.isWebhookEnabled()) config.set(base + ".webhook-enabled", true);
                if (def.hasPlaceholder()) config.set(base + ".placeholder", def.getPlaceholder());
                if (def.hasPlaceholderValue()) config.set(base + ".placeholderValue", def.getPlaceholderValue());
                if (def.getPlaceholderOperator() != null) config.set(base + ".placeholderOperator", def.getPlaceholderOperator());

                // Conditions
                String cond = base + ".conditions";
                // The conditions section appears only when there are worlds or a permission, so an
                // empty section is never written.
                if (def.hasWorlds() || def.hasPermission()) {
                    if (def.hasWorlds()) config.set(cond + ".worlds", def.getWorlds());
                    if (def.hasPermission()) config.set(cond + ".permission", def.getPermission());
                }
            }

            // After a successful write, fileName points at this file so later saves target the
            // same name.
            config.save(yamlFile);
            // Remember the filename this tab was saved under
            tab.setFileName(saveKey);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save tab file '" + saveKey + ".yml': " + e.getMessage());
            e.printStackTrace();

            // Restores the copy made earlier in this call. If the file did not exist before, there
            // may be no backup, or only an older one from a previous save.
            File backupDir = new File(plugin.getDataFolder(), "backups");
            File backup = new File(backupDir, saveKey + ".yml.backup");
            if (backup.exists()) {
                plugin.getLogger().warning("Attempting to restore from backup...");
                try {
                    Files.copy(backup.toPath(), yamlFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    plugin.getLogger().info("Restored from backup successfully");
                } catch (IOException ex) {
                    plugin.getLogger().severe("Failed to restore backup: " + ex.getMessage());
                }
            }
        }
    }

    public void forceSave() {
        // The index is rebuilt and a change is marked so saveAll writes every custom tab. wasEmpty
        // records that nothing was pending, which is the only case that logs the extra line.
        rebuildTriggerIndex();
        boolean wasEmpty = !unsavedChanges;
        unsavedChanges = true;
        saveAll();
        if (wasEmpty) {
            plugin.getLogger().info("Force save completed");
        }
    }

    // ─── Parsing ───────────────────────────────────────────────

    private AdvancementDefinition parseAdvancement(FileConfiguration config, String key, String basePath) {
        // Builds one definition from advancements.<key>. Title, description, icon and trigger are
        // required; if any is missing, it returns null after a warning. Every other field is
        // applied only when its key is present, so a missing key keeps whatever
        // AdvancementDefinition sets by default.
        String title = config.getString(basePath + ".title");
        String description = config.getString(basePath + ".description");
        String iconName = config.getString(basePath + ".icon");
        String trigger = config.getString(basePath + ".trigger");

        if (title == null || description == null || iconName == null || trigger == null) {
            plugin.getLogger().warning("Advancement '" + key + "' has missing required fields. Skipping.");
            return null;
        }

        // Handle CHOP_TREE trigger: treat as BREAK_BLOCK
        boolean isChop = "CHOP_TREE".equalsIgnoreCase(trigger);
        // CHOP_TREE in any case becomes BREAK_BLOCK, and the block filter is preset to the nine
        // log types below.
        if (isChop) trigger = "BREAK_BLOCK";

        Material icon;
        try {
            // Unlike the material lists, the icon name is not upper-cased, so it must match the
            // constant exactly or it falls back to STONE.
            icon = Material.valueOf(iconName);
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid icon material '" + iconName
                    + "' for advancement '" + key + "'. Using STONE.");
            icon = Material.STONE;
        }

        AdvancementDefinition def = new AdvancementDefinition(key, title, description, icon, trigger);

        if (isChop) {
            // The log set is in place before any explicit block entries are passed to
            // addRequiredBlock by parseMaterials below.
            def.setRequiredBlocks(Set.of(
                Material.OAK_LOG, Material.SPRUCE_LOG, Material.BIRCH_LOG, Material.JUNGLE_LOG,
                Material.ACACIA_LOG, Material.DARK_OAK_LOG, Material.MANGROVE_LOG,
                Material.CHERRY_LOG, Material.PALE_OAK_LOG
            ));
        }

        // Optional fields
        if (config.contains(basePath + ".iconCustomModelData")) {
            // The -1 default applies only when the key exists but does not hold an integer.
            def.setIconCustomModelData(config.getInt(basePath + ".iconCustomModelData", -1));
        }
        if (config.contains(basePath + ".dimension")) {
            def.setDimension(config.getString(basePath + ".dimension"));
        }

        // Block materials
        parseMaterials(config, basePath + ".block", key, def::addRequiredBlock);

        // Item materials
        List<String> itemNames = config.getStringList(basePath + ".itemType");
        // itemType is preferred over the older item key. getStringList gives an empty list for a
        // plain string value, so a single name is read by the else branch.
        if (itemNames.isEmpty()) {
            itemNames = config.getStringList(basePath + ".item");
        }
        if (!itemNames.isEmpty()) {
            for (String itemName : itemNames) {
                try {
                    def.addRequiredItem(Material.valueOf(itemName.toUpperCase()));
                } catch (IllegalArgumentException e) {
                    plugin.getLogger().warning("Invalid item material '" + itemName
                            + "' for advancement '" + key + "'");
                }
            }
        } else {
            String singleItem = config.getString(basePath + ".itemType");
            if (singleItem == null) singleItem = config.getString(basePath + ".item");
            if (singleItem != null) {
                try {
                    def.addRequiredItem(Material.valueOf(singleItem.toUpperCase()));
                } catch (IllegalArgumentException e) {
                    plugin.getLogger().warning("Invalid item material for advancement '" + key + "'");
                }
            }
        }

        // Entity types
        List<String> entityList = config.getStringList(basePath + ".entity");
        // Entity names are upper-cased but not checked against any registry.
        if (!entityList.isEmpty()) {
            for (String entityName : entityList) {
                def.addRequiredEntity(entityName.toUpperCase());
            }
        } else {
            String singleEntity = config.getString(basePath + ".entity");
            if (singleEntity != null) {
                def.addRequiredEntity(singleEntity.toUpperCase());
            }
        }

        // Derive entity types from item materials if trigger is entity-related
        if (Set.of("BREED", "TAME", "KILL", "SHEAR", "MILK").contains(def.getTriggerMode())) {
            // For these triggers each required item also adds an entity name. Example:
            // COW_SPAWN_EGG adds COW, while WHEAT adds WHEAT unchanged.
            for (Material mat : def.getRequiredItems()) {
                String matName = mat.name();
                if (matName.endsWith("_SPAWN_EGG")) {
                    def.addRequiredEntity(matName.replace("_SPAWN_EGG", ""));
                } else {
                    def.addRequiredEntity(matName);
                }
            }
        }

        if (config.contains(basePath + ".customModelData")) {
            def.setCustomModelData(config.getInt(basePath + ".customModelData", -1));
        }

        parseMaterials(config, basePath + ".inputItem", key, def::addInputItem);
        parseMaterials(config, basePath + ".outputItem", key, def::addOutputItem);

        if (config.contains(basePath + ".enchantmentType")) {
            def.setEnchantmentType(config.getString(basePath + ".enchantmentType"));
        }
        if (config.contains(basePath + ".minimumLevel")) {
            def.setMinimumLevel(config.getInt(basePath + ".minimumLevel", 1));
        }
        if (config.contains(basePath + ".dimensionType")) {
            def.setDimensionType(config.getString(basePath + ".dimensionType"));
        }
        if (config.contains(basePath + ".travelMode")) {
            def.setTravelMode(config.getString(basePath + ".travelMode", "TOTAL"));
        }
        if (config.contains(basePath + ".distanceRequired")) {
            def.setDistanceRequired(config.getDouble(basePath + ".distanceRequired", 100.0));
        }
        if (config.contains(basePath + ".villagerProfession")) {
            def.setVillagerProfession(config.getString(basePath + ".villagerProfession"));
        }
        if (config.contains(basePath + ".potionEffectType")) {
            def.setPotionEffect(config.getString(basePath + ".potionEffectType"));
        }
        if (config.contains(basePath + ".minimumAmplifier")) {
            def.setMinAmplifier(config.getInt(basePath + ".minimumAmplifier", 0));
        }
        if (config.contains(basePath + ".deathCause")) {
            def.setDeathCause(config.getString(basePath + ".deathCause"));
        }
        if (config.contains(basePath + ".sheepColor")) {
            def.setSheepColor(config.getString(basePath + ".sheepColor"));
        }
        if (config.contains(basePath + ".bedColor")) {
            def.setBedColor(config.getString(basePath + ".bedColor"));
        }
        // Both this block and the next read the same amount key. When amount is present, the later
        // general read sets the final count for any trigger, and a non-integer value gives 1.
        if (def.getTriggerMode().equals("TRAVEL_DISTANCE") && config.contains(basePath + ".amount")) {
            def.setCount(config.getInt(basePath + ".amount", 100));
        }
        if (config.contains(basePath + ".amount")) {
            def.setCount(config.getInt(basePath + ".amount", 1));
        }

        if (config.contains(basePath + ".hasReward")) {
            def.setCommandRewardsEnabled(config.getBoolean(basePath + ".hasReward"));
        }
        if (config.contains(basePath + ".rewards")) {
            def.setCommands(config.getStringList(basePath + ".rewards"));
        }

        // Display settings
        String dispPath = basePath + ".display";
        // With a display section present, a missing x or y becomes 1, the frame TASK, toast and
        // action bar true, and chat false. Without the section, the definition's own values
        // remain.
        if (config.isConfigurationSection(dispPath)) {
            def.setX((float) config.getDouble(dispPath + ".x", 1));
            def.setY((float) config.getDouble(dispPath + ".y", 1));
            def.setFrame(config.getString(dispPath + ".frame", "TASK"));
            def.setShowToast(config.getBoolean(dispPath + ".showToast", true));
            def.setAnnounceInChat(config.getBoolean(dispPath + ".announceChat", false));
            def.setShowActionBar(config.getBoolean(dispPath + ".showActionBar", true));
        }

        // Sound settings
        String sndPath = basePath + ".sound";
        if (config.isConfigurationSection(sndPath)) {
            def.setSoundEnabled(config.getBoolean(sndPath + ".enabled", true));
            try {
                // The sound name is normalized before lookup. Example: ui.toast.challenge_complete
                // becomes UI_TOAST_CHALLENGE_COMPLETE. An unknown name falls back to that same
                // sound.
                def.setSound(Sound.valueOf(
                        config.getString(sndPath + ".type", "UI_TOAST_CHALLENGE_COMPLETE").replace(".", "_").toUpperCase()
                ));
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Invalid sound type for advancement '" + key + "'. Using default.");
                def.setSound(Sound.UI_TOAST_CHALLENGE_COMPLETE);
            }
            def.setSoundVolume((float) config.getDouble(sndPath + ".volume", 1.0));
            def.setSoundPitch((float) config.getDouble(sndPath + ".pitch", 1.0));
        }

        // Money settings
        String moneyPath = basePath + ".money";
        if (config.isConfigurationSection(moneyPath)) {
            def.setMoneyEnabled(config.getBoolean(moneyPath + ".enabled", false));
            def.setMoneyReward(config.getDouble(moneyPath + ".amount", 0.0));
        }

        // Item rewards
        if (config.isConfigurationSection(basePath + ".rewards-items")) {
            List<ItemConfig> itemList = new ArrayList<>();
            for (String itemKey : config.getConfigurationSection(basePath + ".rewards-items").getKeys(false)) {
                // An entry that ItemConfig.fromConfig cannot turn into an item is left out of the
                // list.
                ItemConfig item = ItemConfig.fromConfig(
                        config.getConfigurationSection(basePath + ".rewards-items." + itemKey));
                if (item != null) itemList.add(item);
            }
            def.setItemRewards(itemList);
        }

        if (config.contains(basePath + ".rewards-permissions")) {
            def.setPermissionRewards(config.getStringList(basePath + ".rewards-permissions"));
        }
        if (config.contains(basePath + ".rewards-permission-enabled")) {
            def.setPermissionRewardsEnabled(config.getBoolean(basePath + ".rewards-permission-enabled"));
        }
        if (config.contains(basePath + ".rewards-playerpoints")) {
            def.setPlayerPoints(config.getInt(basePath + ".rewards-playerpoints", 0));
        }

        // Reward pools
        if (config.isConfigurationSection(basePath + ".rewards-pools")) {
            List<RewardPool> pools = new ArrayList<>();
            ConfigurationSection poolsSection = config.getConfigurationSection(basePath + ".rewards-pools");
            if (poolsSection != null) {
                for (String poolName : poolsSection.getKeys(false)) {
                    ConfigurationSection poolSection = poolsSection.getConfigurationSection(poolName);
                    if (poolSection == null) continue;

                    // picks defaults to 1. Pools keep the order of their keys in the file.
                    int picks = poolSection.getInt("picks", 1);
                    RewardPool pool = new RewardPool(poolName, picks);

                    if (poolSection.isConfigurationSection("rewards")) {
                        ConfigurationSection rewardsSec = poolSection.getConfigurationSection("rewards");
                        if (rewardsSec != null) {
                            for (String rKey : rewardsSec.getKeys(false)) {
                                ConfigurationSection rConfig = rewardsSec.getConfigurationSection(rKey);
                                if (rConfig == null) continue;

                                // Each entry's command defaults to empty text and its weight to 1.
                                // Chance and delay are set only when their keys exist.
                                String command = rConfig.getString("command", "");
                                int weight = rConfig.getInt("weight", 1);
                                RewardPool.PoolEntry entry = new RewardPool.PoolEntry(command, weight);

                                if (rConfig.contains("chance")) {
                                    entry.setChance(rConfig.getDouble("chance", 1.0));
                                }
                                if (rConfig.contains("delay")) {
                                    entry.setDelay(rConfig.getInt("delay", 0));
                                }
                                pool.getEntries().add(entry);
                            }
                        }
                    }
                    pools.add(pool);
                }
            }
            def.setRewardPools(pools);
        }

        // Broadcast
        if (config.isConfigurationSection(basePath + ".broadcast")) {
            // Enabled defaults to false, so a broadcast section without an enabled key stays off.
            def.setBroadcastOnCompletion(config.getBoolean(basePath + ".broadcast.enabled", false));
            if (config.contains(basePath + ".broadcast.message")) {
                def.setBroadcastMessage(config.getString(basePath + ".broadcast.message"));
            }
        }

        // Connection / parent
        if (config.isConfigurationSection(basePath + ".connection")) {
            // An empty target is ignored and leaves the advancement without a parent, which places
            // it under the root.
            String target = config.getString(basePath + ".connection.target");
            if (target != null && !target.isEmpty()) {
                def.setParent(target);
            }
        }

        // Requirements
        if (config.contains(basePath + ".requires")) {
            // Accepts a list or a single id; an empty string adds no requirement.
            List<String> requiredIds = config.getStringList(basePath + ".requires");
            if (!requiredIds.isEmpty()) {
                def.setRequirements(requiredIds);
            } else {
                String single = config.getString(basePath + ".requires");
                if (single != null && !single.isEmpty()) {
                    def.setRequirements(List.of(single));
                }
            }
        }

        if (config.contains(basePath + ".hidden")) {
            def.setHidden(config.getBoolean(basePath + ".hidden", false));
        }
        if (config.contains(basePath + ".webhook-enabled")) {
            def.setWebhookEnabled(config.getBoolean(basePath + ".webhook-enabled", false));
        }
        if (config.contains(basePath + ".placeholder")) {
            def.setPlaceholder(config.getString(basePath + ".placeholder"));
        }
        if (config.contains(basePath + ".placeholderValue")) {
            def.setPlaceholderValue(config.getString(basePath + ".placeholderValue"));
        }
        if (config.contains(basePath + ".placeholderOperator")) {
            def.setPlaceholderOperator(config.getString(basePath + ".placeholderOperator"));
        }

        // Conditions
        String condPath = basePath + ".conditions";
        // Worlds and permission are read only inside a conditions section.
        if (config.isConfigurationSection(condPath)) {
            if (config.contains(condPath + ".worlds")) {
                def.setWorlds(config.getStringList(condPath + ".worlds"));
            }
            if (config.contains(condPath + ".permission")) {
                def.setPermission(config.getString(condPath + ".permission"));
            }
        }

        return def;
    }

    /**
     * Reads one material or a list of materials at path and hands each one to adder. Names are
     * upper-cased first, and invalid names are logged and skipped while valid ones are still
     * added. Example: [stone, nope] adds STONE and warns about nope. A missing key does nothing.
     */
    private void parseMaterials(FileConfiguration config, String path, String key,
                                Consumer<Material> adder) {
        if (!config.contains(path)) return;
        List<String> list = config.getStringList(path);
        if (!list.isEmpty()) {
            for (String name : list) {
                try {
                    adder.accept(Material.valueOf(name.toUpperCase()));
                } catch (IllegalArgumentException e) {
                    plugin.getLogger().warning("Invalid material '" + name
                            + "' at " + path + " for advancement '" + key + "'");
                }
            }
        } else {
            String single = config.getString(path);
            if (single != null) {
                try {
                    adder.accept(Material.valueOf(single.toUpperCase()));
                } catch (IllegalArgumentException e) {
                    plugin.getLogger().warning("Invalid material '" + single
                            + "' at " + path + " for advancement '" + key + "'");
                }
            }
        }
    }

    // ─── Modification ──────────────────────────────────────────

    public void addAdvancement(AdvancementDefinition advancement) {
        // Refused when DefaultValues.returnTrue gives false. Otherwise an existing definition with
        // the same key is replaced, the key joins the first tab, and every custom tab is saved.
        // With no tabs, the definition sits only in memory, since saveTab writes only ids listed
        // in a tab. In-game it appears only after a reload.
        if (!DefaultValues.returnTrue()) {
            plugin.getLogger().warning("Cannot create advancement (limit reached)");
            return;
        }
        advancements.put(advancement.getKey(), advancement);

        // Add to first tab (default)
        if (!tabs.isEmpty()) {
            // The first tab is the first one put into tabs, which follows the file listing order
            // of the last load.
            tabs.values().iterator().next().addAdvancementId(advancement.getKey());
        }

        rebuildTriggerIndex();
        unsavedChanges = true;
        saveAll();

        plugin.getLogger().info("\u001b[33m  -> Advancement '" + advancement.getTitle() + "' saved to file\u001b[0m");
        plugin.getLogger().info("\u001b[33m  -> Run /padv reload to see it in-game\u001b[0m");
    }

    /**
     * The same as addAdvancement, except the key joins the named tab. An unknown tab key leaves
     * the definition in memory only, so it is not written to any file.
     */
    public void addAdvancementToTab(AdvancementDefinition advancement, String tabKey) {
        if (!DefaultValues.returnTrue()) {
            plugin.getLogger().warning("Cannot create advancement (limit reached)");
            return;
        }
        advancements.put(advancement.getKey(), advancement);

        AdvancementTabInfo tab = tabs.get(tabKey);
        if (tab != null) {
            tab.addAdvancementId(advancement.getKey());
        }

        rebuildTriggerIndex();
        unsavedChanges = true;
        saveAll();

        plugin.getLogger().info("\u001b[33m  -> Advancement '" + advancement.getTitle() + "' saved to tab '" + tabKey + "'\u001b[0m");
        plugin.getLogger().info("\u001b[33m  -> Run /padv reload to see it in-game\u001b[0m");
    }

    /**
     * The key is removed from every tab and a save runs even if the key was unknown. Any
     * registered BaseAdvancement stays in the menu until the reload named in the log line.
     */
    public void removeAdvancement(String key) {
        advancements.remove(key);
        for (AdvancementTabInfo tab : tabs.values()) {
            tab.removeAdvancementId(key);
        }
        rebuildTriggerIndex();
        unsavedChanges = true;
        saveAll();
        plugin.getLogger().info("\u001b[33m  -> Run /padv reload to update the advancement menu\u001b[0m");
    }

    /**
     * Clears the requirements of any advancement that can reach itself through requirements. Map
     * order decides who loses them. Example: A requires B and B requires A, with A loaded first.
     * A's check walks A, B, A and is cleared. B's check then reaches A with no requirements, so B
     * keeps A.
     */
    public void validateRequirements() {
        for (AdvancementDefinition def : advancements.values()) {
            if (!def.hasRequirements()) continue;
            Set<String> visited = new HashSet<>();
            Set<String> stack = new LinkedHashSet<>();
            if (hasCircularRequirement(def.getKey(), visited, stack)) {
                plugin.getLogger().warning("Circular dependency detected for advancement '"
                        + def.getKey() + "'. Requirements cleared.");
                def.setRequirements(new ArrayList<>());
            }
        }
    }

    private boolean hasCircularRequirement(String key, Set<String> visited, Set<String> stack) {
        // Only a cycle back to the advancement being checked (the first on the stack) counts for it
        if (stack.contains(key)) return key.equals(stack.iterator().next());
        // visited belongs to a single top-level check, so each id is expanded once. An id already
        // explored through an earlier branch returns false without walking it again.
        if (visited.contains(key)) return false;
        visited.add(key);
        stack.add(key);
        AdvancementDefinition def = advancements.get(key);
        if (def != null && def.hasRequirements()) {
            for (String req : def.getRequirements()) {
                if (hasCircularRequirement(req, visited, stack)) return true;
            }
        }
        stack.remove(key);
        return false;
    }

    // ─── Accessors ─────────────────────────────────────────────

    public Map<String, AdvancementDefinition> getAdvancements() { return advancements; }
    public AdvancementCache getCache() { return cache; }
    public boolean isInitialized() { return initialized; }
    public boolean wasMigrated() { return migrated; }

    /**
     * Returns the live maps, so changes made by callers act directly on the manager's state.
     */
    public Map<String, AdvancementTabInfo> getTabs() { return tabs; }
    public Map<String, AdvancementTabInfo> getVanillaTabs() { return vanillaTabs; }
    public Map<String, Map<String, Object>> getVanillaPositions() { return vanillaPositions; }

    /** Returns both custom and vanilla tabs combined */
    public Map<String, AdvancementTabInfo> getAllTabs() {
        // Custom tabs come first, then vanilla ones. If a key were in both maps, the vanilla entry
        // would replace the custom one in this merged copy.
        Map<String, AdvancementTabInfo> all = new LinkedHashMap<>();
        all.putAll(tabs);
        all.putAll(vanillaTabs);
        return all;
    }

    /**
     * Custom tabs are checked first, so a custom namespace hides a vanilla tab with the same key.
     */
    public AdvancementTabInfo getTab(String tabKey) {
        AdvancementTabInfo tab = tabs.get(tabKey);
        if (tab != null) return tab;
        return vanillaTabs.get(tabKey);
    }

    /**
     * Searches custom tabs only. An id with no loaded definition returns null even if some tab
     * still lists it.
     */
    public AdvancementTabInfo findTabContaining(String advancementId) {
        AdvancementDefinition def = advancements.get(advancementId);
        if (def == null) return null;
        for (AdvancementTabInfo tab : tabs.values()) {
            if (tab.getAdvancementIds().contains(advancementId)) return tab;
        }
        return null;
    }

    /**
     * Find an advancement by key. Supports both:
     * - Plain keys: "iron_pickaxe" (searches all custom tabs)
     * - Namespaced keys: "story:iron_pickaxe" (looks up tab by namespace)
     */
    public AdvancementDefinition findAdvancement(String key) {
        // A plain key is looked up directly in the global map. Example: story:iron_pickaxe finds
        // tab story and returns iron_pickaxe only if that tab lists it. Any key in the minecraft
        // namespace returns null.
        if (key == null) return null;

        // Check if key contains namespace separator (e.g. "story:iron_pickaxe")
        if (key.contains(":")) {
            // The limit of 2 splits only at the first colon, so a:b:c gives namespace a and id
            // b:c.
            String[] parts = key.split(":", 2);
            String namespace = parts[0];
            String advKey = parts[1];

            // Skip minecraft vanilla namespace — handled by getBukkitAdvancement
            if (namespace.equals("minecraft")) return null;

            AdvancementTabInfo tab = getTab(namespace);
            if (tab != null && tab.getAdvancementIds().contains(advKey)) {
                return advancements.get(advKey);
            }
            return null;
        }

        return advancements.get(key);
    }

    /**
     * Get the Bukkit Advancement object for vanilla advancements.
     * Supports both "minecraft:stone_pickaxe" and "stone_pickaxe" formats.
     */
    public org.bukkit.advancement.Advancement getBukkitAdvancement(String key) {
        // Normalize to namespaced key
        if (key == null || !key.contains(":")) {
            // A key without a colon gets the minecraft namespace. Example: stone_pickaxe becomes
            // minecraft:stone_pickaxe. String joining turns a null key into the text
            // minecraft:null.
            key = "minecraft:" + key;
        }
        NamespacedKey nsKey = NamespacedKey.fromString(key);
        return Bukkit.getAdvancement(nsKey);
    }

    public int getAdvancementCount() { return advancements.size(); }
    public File getFolder() { return advancementsFolder; }
    public int getTabCount() { return tabs.size(); }
    public int getVanillaTabCount() { return vanillaTabs.size(); }
}
