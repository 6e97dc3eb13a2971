package fenvadex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import norveto.premiumAdvancements.PremiumAdvancements;
import standin.server.StandInServer;

/**
 * /padv give, take, list, stats and the admin menus (clicks and chat prompts),
 * through the plugin running in the stand-in server with two tabs: default and quests.
 */
class CommandMenuTest {

    /**
     * Second tab file with one advancement. It is written beside default.yml before start, so both
     * load when the plugin enables.
     */
    private static final String QUESTS = """
            tab:
              namespace: quests
            root:
              icon: BOOK
              title: Quests
              description: Side quests
            advancements:
              first_steps:
                title: First Steps
                description: Jump once
                icon: FEATHER
                trigger: JUMP
            """;

    @TempDir
    Path run;
    private StandInServer server;

    /**
     * bStats refuses to run from unrelocated packages unless this property is "false", and the
     * test classpath has it unrelocated.
     */
    @BeforeAll
    static void unrelocatedMetrics() {
        System.setProperty("bstats.relocatecheck", "false");
    }

    @BeforeEach
    void start() throws IOException {
        // Tab files must be in place before the server starts; default.yml comes from the plugin's
        // own resource.
        Path tabs = Files.createDirectories(run.resolve("plugins/PremiumAdvancements/Advancements"));
        try (InputStream in = getClass().getResourceAsStream("/Advancements/default.yml")) {
            Files.copy(in, tabs.resolve("default.yml"));
        }
        Files.writeString(tabs.resolve("quests.yml"), QUESTS);
        server = StandInServer.start(run, Set.of());
        // The UI is built 20 ticks after enabling; UltimateAdvancementAPI loads players after they join
        run("wait 25", "join Steve op", "join Alex", "wait 10");
    }

    @AfterEach
    void stop() {
        // Closes Steve's menu and lets the close handling run before the server stops.
        run("close Steve", "wait 3");
        server.stop();
    }

    /** Runs console lines (a tick after each chat line, whose input is handled on the main thread) without colours. */
    private String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            out.append(server.run(line));
            if (line.startsWith("chat ")) out.append(server.run("wait 1"));
        }
        // "§." drops each colour sign with its code letter, so assertions compare plain text.
        return out.toString().replaceAll("§.", "");
    }

    private AdvancementManager manager() {
        return PremiumAdvancements.getInstance().getAdvancementManager();
    }

    private AdvancementDatabase db() {
        return PremiumAdvancements.getInstance().getDatabase();
    }

    private Player steve() {
        return Bukkit.getPlayerExact("Steve");
    }

    /**
     * Reads the section straight from the file on disk, so checks see what was written, not the
     * cache. Null when the key is absent.
     */
    private ConfigurationSection saved(String tabFile, String key) {
        return YamlConfiguration.loadConfiguration(
                run.resolve("plugins/PremiumAdvancements/Advancements/" + tabFile).toFile())
                .getConfigurationSection("advancements." + key);
    }

    @Test
    void giveTakeAndListThroughTheCommand() {
        UUID steve = steve().getUniqueId();
        String give = run("padv give Steve stone_breaker");
        assertTrue(give.contains("[Steve advancement] Stone Breaker granted"), give);
        // The balance shows the money reward paid for stone_breaker.
        assertTrue(run("balance Steve").contains("$50.00"));
        String list = run("padv list Steve");
        assertTrue(list.contains("Welcome! (first_join)") && list.contains("Stone Breaker (stone_breaker)"), list);

        // take accepts the tab:key form as well as the bare key.
        String take = run("padv take Steve default:stone_breaker");
        assertTrue(take.contains("[Steve] The advancement Stone Breaker was taken from you."), take);
        assertFalse(db().hasAdvancement(steve, "stone_breaker"));
        assertFalse(run("padv list Steve").contains("stone_breaker"));

        // Vanilla advancements go through the same command.
        assertTrue(run("padv give Steve minecraft:story/mine_stone").contains("[Steve advancement] Stone Age granted"));
        assertTrue(run("padv take Steve minecraft:story/mine_stone").contains("[Steve advancement] Stone Age revoked"));

        run("padv give Steve zombie_hunter");
        String all = run("padv take Steve all");
        // Steve still holds first_join and zombie_hunter here, hence 2.
        assertTrue(all.contains("Reset 2 advancement(s) of Steve"), all);
        assertEquals(List.of(), db().getAdvancements(steve));
        assertTrue(run("padv list Steve").contains("Steve has not completed any advancement yet."));
    }

    @Test
    void takeByTabAndIdClearsTheProgressOfTheAdvancement() {
        run("do Steve break STONE", "do Steve break STONE", "do Steve break STONE");
        // Three breaks count 3 toward stone_breaker, whose target is 10.
        assertEquals(3, manager().getCache().getProgress(steve(), "stone_breaker"));

        // take clears the cached and the stored progress.
        run("padv take Steve default:stone_breaker");
        assertEquals(0, manager().getCache().getProgress(steve(), "stone_breaker"));
        assertEquals(0, db().getProgress(steve().getUniqueId(), "stone_breaker"));
    }

    @Test
    void commandsAnswerPermissionAndUsageErrors() {
        for (String line : new String[]{"padv give Steve stone_breaker", "padv take Steve stone_breaker",
                "padv list Steve", "padv stats Steve", "padv gui"}) {
            // Alex is not an op, so every admin subcommand must be refused.
            String out = run("sudo Alex " + line);
            assertTrue(out.contains("[Alex] You don't have permission to do that."), line + ": " + out);
        }
        assertTrue(run("padv give Steve").contains("Usage: /padv give <player> <advancement>"));
        assertTrue(run("padv take Steve").contains("Usage: /padv take <player> <advancement|all>"));
        assertTrue(run("padv give Bob stone_breaker").contains("Player Bob not found."));
        assertTrue(run("padv take Steve nope").contains("Advancement nope not found."));
        assertTrue(run("padv stats").contains("Only players can use this command."));
        // The refused give granted nothing.
        assertFalse(db().hasAdvancement(steve().getUniqueId(), "stone_breaker"));
    }

    @Test
    void createThroughTheMenuAndChatIntoTheChosenTab() throws IOException {
        String tabs = run("sudo Steve padv gui", "view Steve");
        // Quests sits in slot 10 and the default tab in 11; the clicks below depend on that order.
        assertTrue(tabs.contains("Select Tab") && tabs.contains("10: BOOK \"Quests\"")
                && tabs.contains("11: NETHER_STAR \"Premium Advancements\""), tabs);
        String list = run("click Steve 10", "view Steve");
        assertTrue(list.contains("Tab: Quests") && list.contains("First Steps")
                && !list.contains("Stone Breaker"), list);

        // The first open, before any draft exists, draws every control
        String menu = run("click Steve 49", "view Steve");
        assertTrue(menu.contains("21: COMPASS") && menu.contains("44: LEVER"), menu);
        // A click on a field opens a chat prompt, and the following chat line fills it.
        run("click Steve 10", "chat Steve Miner Pro",
                "click Steve 11", "chat Steve Break some dirt",
                "click Steve 12", "chat Steve DIAMOND_PICKAXE",
                "click Steve 19", "chat Steve BREAK_BLOCK",
                "click Steve 28", "chat Steve DIRT",
                "click Steve 29 right",
                "click Steve 37", "click Steve 38", "chat Steve say %player% mined");
        // World names are typed in chat with the menu closed
        String worlds = run("click Steve 42", "wait 5", "chat Steve world_nether", "wait 5", "chat Steve done");
        assertTrue(worlds.contains("World world_nether added."), worlds);
        // The second click on 49 saves the draft.
        String created = run("click Steve 49");
        assertTrue(created.contains("Advancement created!"), created);

        ConfigurationSection yml = saved("quests.yml", "miner_pro");
        assertNotNull(yml);
        assertEquals("Miner Pro", yml.getString("title"));
        assertEquals("Break some dirt", yml.getString("description"));
        assertEquals("DIAMOND_PICKAXE", yml.getString("icon"));
        assertEquals("BREAK_BLOCK", yml.getString("trigger"));
        assertEquals("DIRT", yml.getString("block"));
        assertEquals(11, yml.getInt("amount"));
        assertEquals(List.of("say %player% mined"), yml.getStringList("rewards"));
        assertEquals(List.of("world_nether"), yml.getStringList("conditions.worlds"));

        // The new entry is built only after a reload. A non-null getAdvancement shows it was
        // registered, not merely read from the file.
        run("padv reload", "wait 30");
        AdvancementDefinition def = manager().findAdvancement("quests:miner_pro");
        assertNotNull(def);
        assertNotNull(def.getAdvancement());
        assertTrue(run("padv give Steve quests:miner_pro").contains("[Steve advancement] Miner Pro granted"));

        // A creation closed in the Quests tab leaves no tab behind: once that tab is gone, the next goes to the default tab
        run("sudo Steve padv gui", "click Steve 10", "click Steve 49", "close Steve", "wait 3");
        Files.delete(run.resolve("plugins/PremiumAdvancements/Advancements/quests.yml"));
        // Slot 49 of the list starts a new creation here, and its only field, the title, is filled
        // before saving.
        run("padv reload", "wait 30", "sudo Steve padv gui",
                "click Steve 49", "click Steve 10", "chat Steve Digger", "click Steve 49");
        assertNotNull(saved("default.yml", "digger"));
    }

    @Test
    void editThroughTheMenuAndChatThenSave() {
        run("sudo Steve padv gui", "click Steve 11");
        // Slot 13 of the default tab holds Zombie Hunter.
        String editor = run("click Steve 13", "view Steve");
        assertTrue(editor.contains("Edit: Zombie Hunter"), editor);

        // The reward pool at slot 24 takes two chat lines: the command, then its weight.
        run("click Steve 10", "chat Steve Undead Slayer",
                "click Steve 29",
                "click Steve 39", "click Steve 39 right", "chat Steve 75",
                "click Steve 15", "click Steve 15 right", "chat Steve vip.slayer",
                "click Steve 24", "chat Steve give %player% diamond 1", "chat Steve 3",
                "click Steve 42", "wait 5", "chat Steve world_the_end", "wait 5", "chat Steve done");
        String saved = run("click Steve 49", "view Steve");
        assertTrue(saved.contains("Changes saved.") && saved.contains("Tab: Premium Advancements")
                && saved.contains("\"Undead Slayer\""), saved);

        ConfigurationSection yml = saved("default.yml", "zombie_hunter");
        assertEquals("Undead Slayer", yml.getString("title"));
        assertEquals(6, yml.getInt("amount"));
        assertTrue(yml.getBoolean("money.enabled"));
        assertEquals(75.0, yml.getDouble("money.amount"));
        assertTrue(yml.getBoolean("rewards-permission-enabled"));
        assertEquals(List.of("vip.slayer"), yml.getStringList("rewards-permissions"));
        ConfigurationSection pool = yml.getConfigurationSection("rewards-pools");
        // The pool key is generated, so the test takes the first one.
        ConfigurationSection entry = pool.getConfigurationSection(pool.getKeys(false).iterator().next() + ".rewards.0");
        assertEquals("give %player% diamond 1", entry.getString("command"));
        assertEquals(3, entry.getInt("weight"));
        assertEquals(List.of("world_the_end"), yml.getStringList("conditions.worlds"));

        // With Alex on the Quests tab, Steve's click still opens the entry Steve sees
        run("op Alex", "sudo Alex padv gui", "click Alex 10");
        String welcome = run("click Steve 10", "view Steve");
        assertTrue(welcome.contains("Edit: Welcome!"), welcome);
    }

    @Test
    void deleteAsksForConfirmationAndCancelKeepsTheAdvancement() {
        run("sudo Steve padv gui", "click Steve 11");
        // A right click on a list entry asks for confirmation instead of opening the editor.
        String confirm = run("click Steve 12 right", "view Steve");
        assertTrue(confirm.contains("Confirm Delete") && confirm.contains("Lumberjack"), confirm);

        // Cancel returns to the same tab and page with the entry still listed.
        String cancelled = run("click Steve 15", "view Steve");
        assertTrue(cancelled.contains("Tab: Premium Advancements") && cancelled.contains("12: IRON_AXE \"Lumberjack\""),
                cancelled);
        assertNotNull(manager().findAdvancement("lumberjack"));

        // Slot 11 is the confirm button.
        String deleted = run("click Steve 12 right", "click Steve 11", "view Steve");
        assertTrue(deleted.contains("Advancement Lumberjack deleted.") && !deleted.contains("Lumberjack\""), deleted);
        assertNull(manager().findAdvancement("lumberjack"));
        assertNull(saved("default.yml", "lumberjack"));
        // Only the deleted key leaves the file; the other entries stay.
        assertNotNull(saved("default.yml", "stone_breaker"));
    }

    @Test
    void statsShowCompletedAndProgressOnOnePageWithinTheTrialLimit() {
        run("do Steve break STONE", "do Steve break STONE", "do Steve break STONE");
        run("sudo Steve padv stats");
        String view = run("view Steve");
        assertTrue(view.contains("Stats: Steve (54 slots)"), view);
        assertTrue(view.contains("\"✔ Welcome!\"") && view.contains("Completed"), view);
        assertTrue(view.contains("\"Stone Breaker\"") && view.contains("Progress: 3/10"), view);
        // Only first_join is completed: 1 of the 7 advancements.
        assertTrue(view.contains("49: BOOK \"Steve\" lore: Completed: 1/7"), view);
        // Seven advancements fit one page of 21: no arrows, and the arrow slots keep the page
        assertFalse(view.contains("45: ARROW") || view.contains("53: ARROW"), view);
        // Clicks on the empty arrow slots must leave the view and the page unchanged.
        run("click Steve 53", "click Steve 45");
        assertEquals(view, run("view Steve"));
        assertEquals(0, GuiListener.getStatsPage(steve().getUniqueId()));

        // A name argument shows another player's stats to the one who runs the command.
        String other = run("sudo Steve padv stats Alex", "view Steve");
        assertTrue(other.contains("Stats: Alex (54 slots)") && other.contains("Progress: 0/10"), other);
    }
}
