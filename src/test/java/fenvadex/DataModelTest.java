package fenvadex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import norveto.premiumAdvancements.PremiumAdvancements;
import norveto.premiumAdvancements.editor.AdvancementPositioner;
import standin.server.StandInServer;

/**
 * Advancement files, resources, config update, migration, trial limit and languages,
 * through the plugin running in the stand-in server.
 */
class DataModelTest {

    /**
     * JUnit gives each test an empty folder as the server root, so no test sees files a previous
     * one wrote.
     */
    @TempDir
    Path run;
    private StandInServer server;

    @BeforeAll
    static void unrelocatedMetrics() {
        // bStats refuses to start unrelocated; the tests run the plugin's classes before shading
        System.setProperty("bstats.relocatecheck", "false");
    }

    @AfterEach
    void stopServer() {
        // Some tests never start a server, and a test can fail before the start, so the null check
        // is needed. Resetting the field stops the same server from being stopped twice.
        if (server != null) server.stop();
        server = null;
    }

    private Path data() throws IOException {
        // createDirectories does not fail when the folder already exists, so this can be called
        // both before and after the server has started.
        return Files.createDirectories(run.resolve("plugins/PremiumAdvancements"));
    }

    private void write(String name, String text) throws IOException {
        // Names may hold a subfolder, such as Advancements/quests.yml, so the parent folder is
        // created first.
        Path file = data().resolve(name);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /** A data folder already at this version, so ConfigUpdater leaves config.yml as written. */
    private void currentConfig(String config) throws IOException {
        // With the version file already at 2.0, the plugin treats the folder as current and does
        // not rewrite or back up the config.
        write(".config-version", "2.0");
        write("config.yml", config);
    }

    /** A console line's output without colour codes. */
    private String run(String line) {
        // "§." removes the section sign and the one code character after it, so "§6Omega" becomes
        // "Omega".
        return server.run(line).replaceAll("§.", "");
    }

    private AdvancementManager manager() {
        return PremiumAdvancements.getInstance().getAdvancementManager();
    }

    @Test
    void firstStartCreatesFilesAndLoadsTheDefaultTab() throws IOException {
        server = StandInServer.start(run, Set.of());
        Path data = data();
        for (String f : new String[]{"config.yml", "webhook.yml", "languages/en.yml", "languages/fr.yml",
                "Advancements/default.yml"}) {
            assertTrue(Files.exists(data.resolve(f)), f);
        }
        assertEquals("2.0", Files.readString(data.resolve(".config-version")).trim());

        // The count is read from the shipped file rather than fixed in the test, so the check
        // still holds if the default tab changes.
        int shipped = YamlConfiguration.loadConfiguration(data.resolve("Advancements/default.yml").toFile())
                .getConfigurationSection("advancements").getKeys(false).size();
        assertEquals(shipped, manager().getAdvancementCount());
        // The default tab must stay under the trial cap of ten, or some shipped advancements would
        // be skipped.
        assertTrue(shipped < 10);

        String tabs = run("padv tabs");
        assertTrue(tabs.contains("default"), tabs);
        String info = run("padv info stone_breaker");
        assertTrue(info.contains("Stone Breaker") && info.contains("BREAK_BLOCK") && info.contains("Block: STONE")
                && info.contains("Money reward"), info);
        String unknown = run("padv frobnicate");
        assertTrue(unknown.contains("Unknown subcommand: frobnicate"), unknown);
    }

    @Test
    void loadingThenSavingATabFileKeepsEveryField() throws IOException {
        // alpha and beta are minimal entries. omega sets every optional key once, so a field lost
        // on save shows up as a missing key in the comparison.
        currentConfig("language: en\ndatabase:\n  type: sqlite\n");
        String tab = """
                tab:
                  namespace: quests
                root:
                  icon: DIAMOND
                  title: Quests
                  description: Side quests
                  background: textures/block/dirt.png
                advancements:
                  alpha:
                    title: Alpha
                    description: First
                    icon: STONE
                    trigger: JOIN
                    hasReward: false
                    display: {x: 1.0, y: 0.0, frame: TASK, showToast: true, announceChat: false, showActionBar: true}
                    sound: {enabled: true, type: UI_TOAST_CHALLENGE_COMPLETE, volume: 1.0, pitch: 1.0}
                    money: {enabled: false, amount: 0.0}
                  beta:
                    title: Beta
                    description: Second
                    icon: DIRT
                    trigger: PLACE_BLOCK
                    block: [OAK_LOG, BIRCH_LOG]
                    amount: 3
                    hasReward: false
                    display: {x: 2.0, y: 0.0, frame: GOAL, showToast: false, announceChat: true, showActionBar: false}
                    sound: {enabled: false, type: ENTITY_PLAYER_LEVELUP, volume: 0.5, pitch: 2.0}
                    money: {enabled: false, amount: 0.0}
                  omega:
                    title: '&6Omega'
                    description: Everything at once
                    icon: ENCHANTED_BOOK
                    trigger: ENCHANT
                    iconCustomModelData: 7
                    dimension: NETHER
                    block: STONE
                    itemType: [DIAMOND_SWORD, IRON_SWORD]
                    entity: [ZOMBIE, SKELETON]
                    customModelData: 12
                    inputItem: COAL
                    outputItem: [IRON_INGOT, GOLD_INGOT]
                    enchantmentType: sharpness
                    minimumLevel: 3
                    dimensionType: THE_END
                    travelMode: BOAT
                    distanceRequired: 250.5
                    villagerProfession: FARMER
                    potionEffectType: speed
                    minimumAmplifier: 2
                    deathCause: LAVA
                    sheepColor: RED
                    bedColor: BLUE
                    amount: 5
                    hasReward: true
                    rewards: [say %player% one, give %player% diamond 1]
                    display: {x: 3.5, y: 1.5, frame: CHALLENGE, showToast: true, announceChat: true, showActionBar: true}
                    sound: {enabled: true, type: BLOCK_NOTE_BLOCK_PLING, volume: 0.75, pitch: 1.25}
                    money: {enabled: true, amount: 42.5}
                    rewards-items:
                      '0': {material: DIAMOND, amount: 2, name: Shiny, lore: [a, b], enchantments: {SHARPNESS: 2}, customModelData: 9}
                      '1': {material: APPLE, amount: 1}
                    rewards-permissions: [kit.vip, fly.use]
                    rewards-permission-enabled: true
                    rewards-playerpoints: 15
                    rewards-pools:
                      loot:
                        picks: 2
                        rewards:
                          '0': {command: say a, weight: 3, chance: 0.5, delay: 20}
                          '1': {command: say b, weight: 1}
                    broadcast: {enabled: true, message: '%player% did it'}
                    connection: {target: beta}
                    requires: [alpha, beta]
                    hidden: true
                    webhook-enabled: true
                    placeholder: '%player_level%'
                    placeholderValue: '30'
                    placeholderOperator: '>='
                    conditions: {worlds: [world, world_nether], permission: quest.omega}
                """;
        write("Advancements/quests.yml", tab);
        server = StandInServer.start(run, Set.of());
        // Three entries loaded means none of the three was rejected.
        assertEquals(3, manager().getAdvancementCount());

        // forceSave writes the file again from the loaded definitions, which overwrites the text
        // written above.
        manager().forceSave();

        File saved = data().resolve("Advancements/quests.yml").toFile();
        YamlConfiguration before = new YamlConfiguration();
        YamlConfiguration after = YamlConfiguration.loadConfiguration(saved);
        try {
            // The expected side is parsed from the same text the file was written with.
            before.loadFromString(tab);
        } catch (Exception e) {
            fail(e);
        }
        // Both sides are compared as flat path-to-leaf maps, so key order, quoting and flow or
        // block style do not count.
        assertEquals(flatten(before), flatten(after));
    }

    private static Map<String, Object> flatten(YamlConfiguration config) {
        Map<String, Object> flat = new TreeMap<>();
        config.getValues(true).forEach((k, v) -> {
            // Section nodes are skipped. Only leaf values are compared, each under its full dotted
            // path.
            if (config.isConfigurationSection(k)) return;
            // Numbers become doubles, so an int written back as a double still matches: amount 5
            // and 5.0 both give 5.0. Any other value is compared by its string form, lists
            // included.
            flat.put(k, v instanceof Number n ? (Object) n.doubleValue() : String.valueOf(v));
        });
        return flat;
    }

    @Test
    void aDuplicateNamespaceFileIsKeptAndALinkToAnotherTabStays() throws IOException {
        currentConfig("language: en\ndatabase:\n  type: sqlite\n");
        String quests = "tab:\n  namespace: quests\nadvancements:\n  alpha:\n    title: Alpha\n    description: d\n"
                + "    icon: STONE\n    trigger: JOIN\n";
        write("Advancements/quests.yml", quests);
        // dup.yml declares the same namespace as quests.yml, so only one of the two files can be
        // loaded as the quests tab.
        write("Advancements/dup.yml", quests);
        // gamma's connection points at alpha, which lives in the quests tab.
        write("Advancements/side.yml", "tab:\n  namespace: side\nadvancements:\n  gamma:\n    title: Gamma\n"
                + "    description: d\n    icon: STONE\n    trigger: JOIN\n    connection: {target: alpha}\n");
        server = StandInServer.start(run, Set.of());
        run("wait 25"); // the advancement UI comes up after the start
        // A target in another tab: gamma stands under its own tab's root, and the target is kept
        assertEquals("side", manager().findAdvancement("gamma").getAdvancement().getAdvancementTab().getNamespace());

        manager().forceSave();
        // The file skipped for its duplicate namespace goes to backups, beside the saved tab's own backup
        for (String file : new String[]{"quests", "dup"}) {
            // Both the saved tab and the skipped duplicate must have a backup holding alpha.
            assertTrue(Files.readString(data().resolve("backups/" + file + ".yml.backup")).contains("alpha:"), file);
        }
        // Saving must not drop or rewrite a target that lies in another tab.
        assertEquals("alpha", YamlConfiguration.loadConfiguration(data().resolve("Advancements/side.yml").toFile())
                .getString("advancements.gamma.connection.target"));
    }

    @Test
    void trialLimitSkipsTheEleventhAndRefusesANewOne() throws IOException {
        currentConfig("language: en\ndatabase:\n  type: sqlite\n");
        StringBuilder tab = new StringBuilder("tab:\n  namespace: many\nadvancements:\n");
        // This builds eleven entries, a1 to a11, which is one past the cap.
        for (int i = 1; i <= 11; i++) {
            tab.append("  a").append(i).append(":\n    title: A").append(i)
                    .append("\n    description: d\n    icon: STONE\n    trigger: JOIN\n");
        }
        write("Advancements/many.yml", tab.toString());

        server = StandInServer.start(run, Set.of());
        // The cap is ten, and the eleventh entry in file order is the one left out.
        assertEquals(10, manager().getAdvancementCount());
        assertNull(manager().findAdvancement("a11"));

        // A reload reads the file again and reports the skipped key on the console.
        String out = run("padv reload");
        assertTrue(out.contains("TRIAL LIMIT: Skipping advancement 'a11'"), out);

        // Adding at the cap is refused without an exception. The count stays at ten and the key is
        // not registered.
        manager().addAdvancement(new AdvancementDefinition("extra", "Extra", "d", Material.STONE, "JOIN"));
        assertEquals(10, manager().getAdvancementCount());
        assertNull(manager().findAdvancement("extra"));
    }

    @Test
    void anOldConfigIsUpdatedWithABackupAndAnAdminIsTold() throws IOException {
        // A version below 2.0 makes the plugin update config.yml at start.
        write(".config-version", "1.0");
        write("config.yml", "database:\n  type: sqlite\nold-setting: kept\n");

        server = StandInServer.start(run, Set.of());
        YamlConfiguration config = YamlConfiguration.loadConfiguration(data().resolve("config.yml").toFile());
        // Missing keys are filled from the defaults, and a key the defaults lack is kept.
        assertEquals("https://api.github.com", config.getString("update-checker.api-url"));
        assertFalse(config.getBoolean("webhook.enabled", true));
        assertEquals("kept", config.getString("old-setting"));
        assertEquals("2.0", Files.readString(data().resolve(".config-version")).trim());

        // Exactly one backup whose name starts with config_ must exist, and it holds the config as
        // it was before the update.
        File[] backups = data().resolve("backups").toFile().listFiles((d, n) -> n.startsWith("config_"));
        assertEquals(1, backups.length);
        assertTrue(Files.readString(backups[0].toPath()).contains("old-setting"));

        // The update notice goes to an op who joins, after a delay, so the test waits 60 ticks.
        server.run("join Steve op");
        String told = run("wait 60");
        assertTrue(told.contains("configuration updated") && told.contains("config.yml"), told);
    }

    @Test
    void legacyFilesAreMigratedIntoTheDefaultTab() throws IOException {
        // There is no version file and no Advancements folder here, only the two legacy files.
        write("adv-gui.yml", "tab:\n  namespace: legacy\nroot:\n  icon: BOOK\n  title: Old Tab\n");
        write("advancements.yml", """
                advancements:
                  old_miner:
                    title: Old Miner
                    description: Break stone
                    icon: STONE
                    trigger: BREAK_BLOCK
                    block: STONE
                    amount: 4
                """);

        server = StandInServer.start(run, Set.of());
        Path data = data();
        // The legacy files are renamed with a .migrated suffix, so the next start does not migrate
        // them again.
        assertTrue(Files.exists(data.resolve("advancements.yml.migrated")));
        assertTrue(Files.exists(data.resolve("adv-gui.yml.migrated")));
        YamlConfiguration tab = YamlConfiguration.loadConfiguration(data.resolve("Advancements/default.yml").toFile());
        assertEquals("legacy", tab.getString("tab.namespace"));
        assertEquals("Old Tab", tab.getString("root.title"));

        AdvancementDefinition def = manager().findAdvancement("old_miner");
        assertNotNull(def);
        // The legacy amount of 4 becomes the required count.
        assertEquals(4, def.getCount());
        assertTrue(def.matchesRequiredBlock(Material.STONE) && !def.matchesRequiredBlock(Material.DIRT));

        server.run("join Steve op");
        String told = run("wait 70");
        assertTrue(told.contains("advancements migrated"), told);
    }

    @Test
    void theLanguageSettingPicksTheTextsAndFallsBackToEnglish() throws IOException {
        currentConfig("language: fr\ndatabase:\n  type: sqlite\n");
        server = StandInServer.start(run, Set.of());
        server.run("join Steve op");

        String fr = run("sudo Steve padv frobnicate");
        assertTrue(fr.contains("Sous-commande inconnue : frobnicate"), fr);
        // This key is answered in English while the language is fr.
        assertEquals("§8Create Advancement", PremiumAdvancements.getInstance().getLanguageManager().get("gui.create-title"));

        // There is no de file, so the reload falls back to en.
        write("config.yml", "language: de\ndatabase:\n  type: sqlite\n");
        server.run("padv reload");
        assertEquals("en", PremiumAdvancements.getInstance().getLanguageManager().getLanguage());
        String en = run("sudo Steve padv frobnicate");
        assertTrue(en.contains("Unknown subcommand: frobnicate"), en);
    }

    @Test
    void layoutPlacesDepthOnXAndSiblingsOnYAndLeavesACycleAsItWas() {
        Map<String, AdvancementDefinition> all = new TreeMap<>();
        // r is the root, a and b are its children, and c is a's child. p and q are each other's
        // parent, which forms a cycle.
        for (String[] kp : new String[][]{{"r", null}, {"a", "r"}, {"b", "r"}, {"c", "a"}, {"p", "q"}, {"q", "p"}}) {
            AdvancementDefinition def = new AdvancementDefinition(kp[0], kp[0], "", Material.STONE, "JOIN");
            def.setParent(kp[1]);
            // Every node starts at 7,7, so any node the layout does not touch keeps those values.
            def.setX(7);
            def.setY(7);
            all.put(kp[0], def);
        }
        AdvancementPositioner.layout(all);

        // {key, x, y}: r sits midway over its children a and b, c keeps a's row
        for (Object[] want : new Object[][]{{"r", 0f, 0.5f}, {"a", 1f, 0f}, {"b", 1f, 1f}, {"c", 2f, 0f}, {"p", 7f, 7f}, {"q", 7f, 7f}}) {
            assertEquals(want[1], all.get(want[0]).getX(), "x of " + want[0]);
            assertEquals(want[2], all.get(want[0]).getY(), "y of " + want[0]);
        }

        // s has t (three children), the leaf u, then v (three children): v's children clear t's, past u
        Map<String, AdvancementDefinition> wide = new TreeMap<>();
        for (String[] kp : new String[][]{{"s", null}, {"t", "s"}, {"u", "s"}, {"v", "s"},
                {"t1", "t"}, {"t2", "t"}, {"t3", "t"}, {"v1", "v"}, {"v2", "v"}, {"v3", "v"}}) {
            AdvancementDefinition def = new AdvancementDefinition(kp[0], kp[0], "", Material.STONE, "JOIN");
            def.setParent(kp[1]);
            wide.put(kp[0], def);
        }
        AdvancementPositioner.layout(wide);
        Set<String> places = new HashSet<>();
        for (AdvancementDefinition def : wide.values()) {
            // Set.add returns false on a repeated "x,y" pair, so two nodes in one place fail the
            // test.
            assertTrue(places.add(def.getX() + "," + def.getY()), "overlap at " + def.getKey());
        }
    }
}
