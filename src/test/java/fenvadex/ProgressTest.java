package fenvadex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import norveto.premiumAdvancements.PremiumAdvancements;
import standin.hosts.Hosts;
import standin.server.StandInServer;

/**
 * Progress and completion: game events through TriggerListener and AdvancementTracker, rewards,
 * conditions and the player's data, in the stand-in server. Advancements live in tab "t".
 */
class ProgressTest {

    @TempDir
    Path run;
    private StandInServer server;

    @BeforeAll
    static void properties() {
        // Port 0 lets the local HTTP host take any free port; the webhook test reads it back
        // through Hosts.httpPort().
        System.setProperty("standin.httpPort", "0");
        System.setProperty("bstats.relocatecheck", "false");
    }

    @AfterEach
    void stopServer() {
        if (server != null) server.stop();
        // Cleared so restart() and the next test never stop a server twice.
        server = null;
    }

    /** One advancement entry of the tab file; extra holds its other keys, one a line. */
    private static String adv(String key, String trigger, String extra) {
        // Key lines sit at two spaces under "advancements:" and fields at four; indent(4) shifts
        // every extra line by four and ends it with a newline, so nested lines such as "  one:
        // {...}" land at six, under rewards-pools. An empty extra adds nothing.
        return "  " + key + ":\n    title: T_" + key + "\n    description: d\n    icon: STONE\n    trigger: " + trigger
                + "\n" + extra.indent(4);
    }

    /** Writes the tab file, then starts the server with Steve online; returns what the join printed. */
    private String start(String advancements, String... leftOut) throws IOException {
        // data is the Advancements folder, so resolveSibling puts the version and config files one
        // level up, in plugins/PremiumAdvancements.
        Path data = Files.createDirectories(run.resolve("plugins/PremiumAdvancements/Advancements"));
        Files.writeString(data.resolve("t.yml"), "advancements:\n" + advancements);
        Files.writeString(data.resolveSibling(".config-version"), "2.0");
        // The update check points at a local port. Metrics and the webhook start off.
        Files.writeString(data.resolveSibling("config.yml"), "update-checker:\n  api-url: http://127.0.0.1:9\n"
                + "metrics:\n  enabled: false\nwebhook:\n  enabled: false\n");
        return restart(leftOut);
    }

    private String restart(String... leftOut) {
        if (server != null) server.stop();
        // Names in leftOut are kept from loading; Set.of rejects a name given twice.
        server = StandInServer.start(run, Set.of(leftOut));
        server.run("wait 25");
        // The join output and the wait after it are returned together, so grants made on join show
        // up in the result.
        return server.run("join Steve") + server.run("wait 15");
    }

    private String run(String line) {
        // Drops each "§" with its code character, so text checks compare plain words. The prize
        // check calls server.run directly because it needs the codes.
        return server.run(line).replaceAll("§.", "");
    }

    private String state(String key) {
        for (String line : run("advancements Steve").split("\n")) {
            // The trailing space keeps key "em1" from matching a longer key that starts with it.
            // The offset skips "t:", the key and the space: for "t:brk progress 0/2" it returns
            // "progress 0/2".
            if (line.contains("t:" + key + " ")) return line.substring(line.indexOf("t:" + key + " ") + key.length() + 3);
        }
        return "missing";
    }

    private static int count(String text, String part) {
        // Limit -1 keeps trailing empty strings, so a match at the very end counts: "x pool A"
        // splits into ["x ", ""], giving 1. Without it the result would be 0.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void blocksCountWhenTheyMatchTheFilter() throws IOException {
        start(adv("brk", "BREAK_BLOCK", "block: STONE\namount: 2") + adv("plc", "PLACE_BLOCK", "block: OAK_LOG")
                + adv("hrv", "HARVEST", "amount: 5"));
        run("do Steve break DIRT");
        // Dirt matches neither filter.
        run("do Steve place DIRT");
        assertEquals("progress 0/2", state("brk"));
        // A break that another plugin cancels counts nothing
        Listener protection = new Listener() {
            @EventHandler
            public void protect(BlockBreakEvent event) {
                event.setCancelled(true);
            }
        };
        // The listener cancels the break before this assertion. The block must still count
        // nothing, so the plugin has to skip cancelled breaks.
        Bukkit.getPluginManager().registerEvents(protection, PremiumAdvancements.getInstance());
        run("do Steve break STONE");
        // Unregistered at once, so the next breaks of STONE count again.
        BlockBreakEvent.getHandlerList().unregister(protection);
        assertEquals("progress 0/2", state("brk"));
        assertTrue(run("do Steve break STONE").contains("[Steve actionbar] T_brk: 1/2"));
        assertTrue(run("do Steve break STONE").contains("T_brk granted"));
        assertTrue(run("do Steve place OAK_LOG").contains("T_plc granted"));
        // A crop counts once grown; cane, cactus, bamboo, kelp and vines count whenever broken
        run("do Steve break WHEAT");
        assertEquals("progress 0/5", state("hrv"));
        // Four plants make 4/5, so the fifth grants.
        for (String plant : new String[] {"SUGAR_CANE", "CACTUS", "BAMBOO", "KELP"}) run("do Steve break " + plant);
        assertTrue(run("do Steve break TWISTING_VINES").contains("T_hrv granted"));
    }

    @Test
    void sameBlockLocationCountsOnceWithinTheCooldown() throws IOException {
        start(adv("brk", "BREAK_BLOCK", "block: STONE\namount: 5"));
        run("do Steve break STONE 5 64 5");
        run("do Steve break STONE 5 64 5");
        assertEquals("progress 1/5", state("brk"));
        run("do Steve break STONE 6 64 5");
        assertEquals("progress 2/5", state("brk"));
        run("wait 45"); // past the 2 second cooldown
        run("do Steve break STONE 5 64 5");
        assertEquals("progress 3/5", state("brk"));
    }

    @Test
    void killsCountTheirEntityType() throws IOException {
        start(adv("kil", "KILL", "entity: ZOMBIE\namount: 2"));
        run("do Steve kill SKELETON");
        run("do Steve kill ZOMBIE");
        assertEquals("progress 1/2", state("kil"));
        assertTrue(run("do Steve kill ZOMBIE").contains("T_kil granted"));
    }

    @Test
    void itemsCountByTheAmountTakenUpToTheRequired() throws IOException {
        start(adv("obt", "OBTAIN_ITEM", "itemType: DIAMOND\namount: 5")
                + adv("cft", "CRAFT_ITEM", "itemType: CRAFTING_TABLE\namount: 4")
                + adv("sml", "SMELT_ITEM", "itemType: IRON_INGOT\namount: 3")
                + adv("fsh", "FISH", "itemType: COD")
                + adv("em1", "OBTAIN_ITEM", "itemType: EMERALD\namount: 10") + adv("em2", "OBTAIN_ITEM", "itemType: EMERALD\namount: 10")
                + adv("grd", "GRINDSTONE_USE", "amount: 2") + adv("anv", "ANVIL_USE", "amount: 2"));
        run("do Steve pickup DIAMOND 3");
        assertEquals("progress 3/5", state("obt"));
        // Taking 64 grants without going past the required 5.
        assertTrue(run("do Steve pickup DIAMOND 64").contains("T_obt granted"));
        // Two advancements on one item each count the items taken from a chest once
        run("do Steve open CHEST EMERALD 3");
        run("click Steve 0");
        run("close Steve");
        run("wait 2");
        assertEquals("progress 3/10", state("em1"));
        assertEquals("progress 3/10", state("em2"));
        assertTrue(run("do Steve craft CRAFTING_TABLE 4").contains("T_cft granted"));
        // Gold does not match the filter, so only the 2 iron ingots count.
        run("do Steve smelt GOLD_INGOT 3");
        run("do Steve smelt IRON_INGOT 2");
        assertEquals("progress 2/3", state("sml"));
        run("do Steve fish SALMON");
        assertEquals("progress 0/1", state("fsh"));
        assertTrue(run("do Steve fish COD").contains("T_fsh granted"));
        // Only the result slot counts: slot 32 of the view is slot 2 of Steve's own inventory
        run("do Steve open GRINDSTONE");
        run("click Steve 32");
        run("close Steve");
        run("item Steve IRON_SWORD");
        run("do Steve open ANVIL");
        run("click Steve 32");
        run("close Steve");
        assertEquals("progress 0/2", state("grd"));
        assertEquals("progress 0/2", state("anv"));
        run("do Steve grindstone");
        run("do Steve anvil");
        assertEquals("progress 1/2", state("grd"));
        assertEquals("progress 1/2", state("anv"));
    }

    @Test
    void enchantMatchesTheStoredEnchantmentAndLevel() throws IOException {
        start(adv("ench", "ENCHANT", "enchantmentType: sharpness\nminimumLevel: 2"));
        run("do Steve enchant DIAMOND_SWORD unbreaking 3");
        // Unbreaking is the wrong enchantment and sharpness 1 is below minimumLevel 2.
        run("do Steve enchant DIAMOND_SWORD sharpness 1");
        assertEquals("progress 0/1", state("ench"));
        assertTrue(run("do Steve enchant DIAMOND_SWORD sharpness 2").contains("T_ench granted"));
    }

    @Test
    void enteringTheDimensionGrants() throws IOException {
        start(adv("dim", "ENTER_DIMENSION", "dimension: NETHER"));
        // The end does not match NETHER.
        run("do Steve portal world_the_end");
        run("wait 15");
        assertEquals("progress 0/1", state("dim"));
        run("do Steve portal world_nether");
        assertTrue(run("wait 15").contains("T_dim granted"));
    }

    @Test
    void travelGrantsAtTheDistance() throws IOException {
        start(adv("trav", "TRAVEL_DISTANCE", "amount: 5"));
        run("do Steve move 4"); // the first move only sets the starting point
        // Four steps count three, so 3/5; two more steps reach 5.
        assertEquals("progress 3/5", state("trav"));
        assertTrue(run("do Steve move 2").contains("T_trav granted"));
    }

    @Test
    void deathCountsItsCauseAfterRespawn() throws IOException {
        start(adv("dth", "DEATH", "deathCause: FALL"));
        // Lava is not the FALL cause, so the respawn after it counts nothing.
        run("do Steve death LAVA");
        run("do Steve respawn");
        run("wait 3");
        assertEquals("progress 0/1", state("dth"));
        run("do Steve death FALL");
        run("do Steve respawn");
        assertTrue(run("wait 3").contains("T_dth granted"));
    }

    @Test
    void drinksAndFoodCountSeparately() throws IOException {
        start(adv("drk", "CONSUME", "itemType: POTION") + adv("eat", "EAT", "itemType: BREAD\namount: 2"));
        // Bread counts for EAT only, not for CONSUME.
        run("do Steve consume BREAD");
        assertEquals("progress 0/1", state("drk"));
        assertEquals("progress 1/2", state("eat"));
        assertTrue(run("do Steve consume POTION").contains("T_drk granted"));
    }

    @Test
    void joinGrantsOnceWithItsRewardAcrossRestart() throws IOException {
        String join = start(adv("jn", "JOIN", "hasReward: true\nrewards: ['say hello %player%']"));
        assertTrue(join.contains("T_jn granted"), join);
        assertTrue(join.contains("hello Steve"), join);
        String again = restart();
        assertEquals("granted", state("jn"));
        // The restart rejoins Steve, but a stored completion neither grants nor rewards again.
        assertFalse(again.contains("hello Steve"), again);
    }

    @Test
    void completionGivesEveryRewardOnce() throws IOException {
        start(adv("brk", "BREAK_BLOCK", String.join("\n",
                "block: STONE",
                "hasReward: true",
                "rewards: ['say reward for %player%']",
                "money: {enabled: true, amount: 25.0}",
                "rewards-items: {0: {material: DIAMOND_SWORD, amount: 1, name: '&bPrize', lore: ['&7well done'], enchantments: {SHARPNESS: 2}}}",
                "rewards-permissions: [test.node]",
                "rewards-permission-enabled: true",
                "rewards-playerpoints: 7",
                "rewards-pools:",
                "  one: {picks: 1, rewards: {0: {command: say pool A, weight: 1}, 1: {command: say pool B, weight: 1}}}",
                "  never: {picks: 1, rewards: {0: {command: say pool never, weight: 1, chance: 0.0}}}",
                "  later: {picks: 1, rewards: {0: {command: say pool later, weight: 1, delay: 20}}}",
                "broadcast: {enabled: true, message: '&e%player% broke it'}",
                "sound: {enabled: true, type: ENTITY_PLAYER_LEVELUP}",
                "webhook-enabled: true")));
        PremiumAdvancements plugin = PremiumAdvancements.getInstance();
        // The config file starts with the webhook off. It is switched on here, after start, and
        // aimed at the local HTTP host on its chosen port.
        plugin.getConfig().set("webhook.enabled", true);
        plugin.getConfig().set("webhook.url", "http://127.0.0.1:" + Hosts.httpPort() + "/webhook");

        String out = run("do Steve break STONE") + run("wait 10");
        assertTrue(out.contains("T_brk granted"), out);
        assertTrue(out.contains("reward for Steve"), out);
        // Picks 1 over two entries of equal weight: exactly one of them runs.
        assertEquals(1, count(out, "pool A") + count(out, "pool B"), out);
        // Chance 0.0 never picks its entry, and the entry with delay 20 has not run after 10
        // ticks.
        assertFalse(out.contains("pool never") || out.contains("pool later"), out);
        assertTrue(out.contains("[broadcast] Steve broke it"), out);
        assertTrue(out.contains("[Steve sound] ENTITY_PLAYER_LEVELUP"), out);
        assertTrue(out.contains("[webhook]"), out);
        // 10 + 15 ticks passes the delay of 20, so the delayed pool entry runs now.
        assertTrue(run("wait 15").contains("pool later"));

        // Raw output, because the item name and lore keep their colour codes ("&b" is shown as
        // "§b").
        String view = server.run("view Steve");
        assertTrue(view.contains("\"§bPrize\"") && view.contains("lore: §7well done"), view);
        assertTrue(Bukkit.getPlayer("Steve").hasPermission("test.node"));
        assertTrue(run("balance Steve").contains("25.00"));
        assertTrue(run("points Steve").contains("7"));

        // The wait outlasts the pool delay, so a second grant would show its delayed command too.
        // The balance staying at 25.00 shows the money was paid once.
        String again = run("do Steve break STONE") + run("wait 25");
        assertFalse(again.contains("granted") || again.contains("reward for") || again.contains("pool"), again);
        assertTrue(run("balance Steve").contains("25.00"));
    }

    @Test
    void rewardsWithoutTheirHostsLeaveTheRestWorking() throws IOException {
        String join = start(adv("jn", "JOIN", String.join("\n",
                "hasReward: true",
                "rewards: ['say hello %player%']",
                "money: {enabled: true, amount: 5.0}",
                "rewards-permissions: [x.y]",
                "rewards-permission-enabled: true",
                "rewards-playerpoints: 3")), "Vault", "PlayerPoints", "LuckPerms");
        assertTrue(join.contains("T_jn granted") && join.contains("hello Steve"), join);
        // With Vault, PlayerPoints and LuckPerms left out, the other rewards still run and nothing
        // throws.
        assertFalse(join.contains("Exception"), join);
    }

    @Test
    void conditionsHoldProgressBack() throws IOException {
        start(adv("brk", "BREAK_BLOCK", "block: STONE")
                + adv("kil", "KILL", "entity: ZOMBIE\namount: 2\nconditions: {worlds: [world_nether]}")
                + adv("plc", "PLACE_BLOCK", "block: OAK_LOG\nconditions: {permission: test.place}")
                + adv("req", "CRAFT_ITEM", "itemType: CRAFTING_TABLE\namount: 2\nrequires: brk"));
        run("do Steve kill ZOMBIE");
        run("do Steve place OAK_LOG");
        // Each of these is held back by its condition: wrong world, missing permission, and "brk"
        // not yet granted.
        run("do Steve craft CRAFTING_TABLE 1");
        assertEquals("progress 0/2", state("kil"));
        assertEquals("progress 0/1", state("plc"));
        assertEquals("progress 0/2", state("req"));

        run("do Steve tp world_nether");
        run("do Steve kill ZOMBIE");
        assertEquals("progress 1/2", state("kil"));
        run("perm Steve test.place true");
        assertTrue(run("do Steve place OAK_LOG").contains("T_plc granted"));
        run("do Steve break STONE");
        run("do Steve craft CRAFTING_TABLE 1");
        // The craft before brk was granted counted nothing; only this one counts.
        assertEquals("progress 1/2", state("req"));
    }

    @Test
    void progressSurvivesQuitRejoinAndRestart() throws IOException {
        start(adv("brk", "BREAK_BLOCK", "block: STONE\namount: 4")
                + adv("obt", "OBTAIN_ITEM", "itemType: DIAMOND\namount: 5\nconditions: {worlds: [world]}")
                + adv("trav", "TRAVEL_DISTANCE", "amount: 12") + adv("gld", "GLIDE", "amount: 12")
                + adv("swm", "SWIM", "amount: 12") + adv("clm", "CLIMB", "amount: 12"));
        run("do Steve break STONE");
        run("do Steve pickup DIAMOND 3");
        run("do Steve move 10"); // the first move only sets the starting point
        run("quit Steve");
        run("wait 10"); // the quit saves progress off the main thread
        run("join Steve");
        run("wait 15");
        run("do Steve break STONE");
        assertEquals("progress 2/4", state("brk"));
        // The join check and each entry into the world bring progress up to the 3 diamonds held, not past them
        for (int i = 0; i < 2; i++) {
            run("do Steve tp world_nether");
            run("do Steve tp world");
            run("wait 5");
        }
        assertEquals("progress 3/5", state("obt"));
        assertTrue(run("do Steve pickup DIAMOND 2").contains("T_obt granted"));

        restart();
        assertEquals("progress 2/4", state("brk"));
        assertEquals("progress 9/12", state("trav"));
        assertTrue(run("do Steve move 4").contains("T_trav granted"));
        run("do Steve break STONE");
        assertTrue(run("do Steve break STONE").contains("T_brk granted"));
        for (String mode : new String[] {"glide", "swim", "climb"}) run("do Steve move 10 " + mode);

        restart();
        assertEquals("granted", state("brk"));
        // Gliding, swimming and climbing resume from the saved distance, as travel does
        for (String[] keyMode : new String[][]{{"gld", "glide"}, {"swm", "swim"}, {"clm", "climb"}}) {
            assertEquals("progress 10/12", state(keyMode[0]));
            assertTrue(run("do Steve move 4 " + keyMode[1]).contains("T_" + keyMode[0] + " granted"), keyMode[0]);
        }
        assertFalse(run("do Steve break STONE").contains("granted"));
        assertTrue(PremiumAdvancements.getInstance().getDatabase().hasAdvancement(Bukkit.getPlayer("Steve").getUniqueId(), "brk"));

        // Progress counted right after a join, before the stored progress is loaded, adds to the stored progress
        var steve = Bukkit.getPlayer("Steve").getUniqueId();
        run("quit Steve");
        run("wait 10");
        PremiumAdvancements.getInstance().getDatabase().setProgress(steve, "lone", 4);
        run("join Steve");
        // "lone" is no advancement of the tab, so only the stored 4 plus this 1 make the 5.
        assertEquals(5, PremiumAdvancements.getInstance().getAdvancementManager().getCache()
                .incrementProgress(Bukkit.getPlayer("Steve"), "lone"));
    }

    @Test
    void placeholderAdvancementIsGrantedWhenItsConditionHolds() throws IOException {
        start(adv("jn", "JOIN", "") + adv("ph", "PLACEHOLDER", String.join("\n",
                "placeholder: '%premiumadvancements_completed%'",
                "placeholderValue: '1'",
                "placeholderOperator: '>='")));
        assertEquals("progress 0/1", state("ph"));
        // The condition check runs 200 ticks after the start, then every 600
        assertTrue(run("wait 170").contains("T_ph granted"));
    }
}
