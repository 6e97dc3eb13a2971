package fenvadex;

import com.fren_gor.ultimateAdvancementAPI.exceptions.UserNotLoadedException;

import io.papermc.paper.event.player.PlayerTradeEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.Levelled;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.enchantment.EnchantItemEvent;
import org.bukkit.event.entity.EntityBreedEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.entity.EntityTameEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.FurnaceExtractEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;

import norveto.premiumAdvancements.PremiumAdvancements;

/**
 * Listener that triggers advancements based on Minecraft game events.
 */
public class TriggerListener implements Listener {

    private final AdvancementTracker tracker = new AdvancementTracker();
    // Track items in inventory on open to only trigger on NEW items received
    private final Map<UUID, Map<Material, Integer>> materialCountsOnOpen = new ConcurrentHashMap<>();
    /**
     * Keys have the form "MATERIAL:customModelData". This map is filled and removed together with
     * materialCountsOnOpen.
     */
    private final Map<UUID, Map<String, Integer>> modelDataCountsOnOpen = new ConcurrentHashMap<>();
    
    // Track distance traveled for TRAVEL_DISTANCE advancements with decimal precision
    private final Map<UUID, Map<String, Double>> travelDistanceProgress = new ConcurrentHashMap<>();
    // Track last player location for movement detection
    private final Map<UUID, org.bukkit.Location> lastLocations = new ConcurrentHashMap<>();
    
    // Track last ground state for jump detection
    private final Map<UUID, Boolean> lastOnGround = new ConcurrentHashMap<>();
    // Cooldown to prevent duplicate jump triggers - tracks last jump time per player
    private final Map<UUID, Long> lastJumpTimes = new ConcurrentHashMap<>();
    
    // Track glide progress for GLIDE advancements
    private final Map<UUID, Map<String, Double>> glideProgress = new ConcurrentHashMap<>();
    // Track swim progress for SWIM advancements
    private final Map<UUID, Map<String, Double>> swimProgress = new ConcurrentHashMap<>();
    // Track climb progress for CLIMB advancements
    private final Map<UUID, Map<String, Double>> climbProgress = new ConcurrentHashMap<>();
    // Track armor snapshots taken before a possible equip for ARMOR_EQUIP delta detection
    private final Map<UUID, ItemStack[]> armorSnapshots = new ConcurrentHashMap<>();
    // Flag: player right-clicked with an armor piece in hand
    private final Map<UUID, Boolean> pendingArmorEquips = new ConcurrentHashMap<>();
    
    // Track player's last dimension for ENTER_DIMENSION
    private final Map<UUID, String> lastDimensions = new ConcurrentHashMap<>();
    
    // Track pending death triggers - processed on respawn after death screen is closed
    private final Map<UUID, List<String>> pendingDeathTriggers = new ConcurrentHashMap<>();

    // Set of crop materials that qualify for harvest
    public static final java.util.Set<Material> harvestableCrops = java.util.Set.of(
            Material.WHEAT, Material.CARROTS, Material.POTATOES, Material.BEETROOTS,
            Material.NETHER_WART, Material.COCOA, Material.SWEET_BERRY_BUSH,
            Material.PITCHER_CROP, Material.TORCHFLOWER_CROP,
            Material.PUMPKIN, Material.MELON,
            Material.SUGAR_CANE, Material.CACTUS,
            Material.BAMBOO, Material.BAMBOO_SAPLING,
            Material.KELP, Material.KELP_PLANT, Material.SEA_PICKLE,
            Material.CHORUS_PLANT, Material.CHORUS_FLOWER,
            Material.PITCHER_PLANT, Material.TORCHFLOWER, Material.CAVE_VINES,
            Material.CAVE_VINES_PLANT, Material.GLOW_LICHEN,
            Material.TWISTING_VINES, Material.TWISTING_VINES_PLANT,
            Material.WEEPING_VINES, Material.WEEPING_VINES_PLANT,
            Material.VINE
    );

    // Harvestable plants whose age only times their growth, so they count whenever broken
    private static final java.util.Set<Material> growthTimedPlants = java.util.Set.of(
            Material.SUGAR_CANE, Material.CACTUS, Material.BAMBOO, Material.KELP,
            Material.CAVE_VINES, Material.TWISTING_VINES, Material.WEEPING_VINES
    );

    /**
     * This set splits consume events between CONSUME, for these items, and EAT, for other edible
     * items.
     */
    private static final java.util.Set<Material> drinkableItems = java.util.Set.of(
            Material.POTION, Material.SPLASH_POTION, Material.LINGERING_POTION,
            Material.MILK_BUCKET, Material.HONEY_BOTTLE, Material.OMINOUS_BOTTLE
    );

    /**
     * Get the tracker for external access.
     */
    public AdvancementTracker getTracker() {
        return tracker;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Tick 10: Load player data
        Bukkit.getScheduler().runTaskLater(PremiumAdvancements.getInstance(), () -> {
            AdvancementManager manager = PremiumAdvancements.getInstance().getAdvancementManager();
            manager.getCache().loadPlayer(player);

            // If the UI is not initialized yet, retry the JOIN advancements 30 ticks later.
            if (!manager.isInitialized()) {
                Bukkit.getScheduler().runTaskLater(PremiumAdvancements.getInstance(), () -> {
                    if (manager.isInitialized()) {
                        tracker.trigger(player, "JOIN");
                        checkObtainItems(player);
                    } else {
                        PremiumAdvancements.getInstance().getLogger().warning(
                                "Could not trigger JOIN advancements for " + player.getName()
                                    + ": UI still not initialized after retry");
                    }
                }, 30L);
                // The early return keeps JOIN and the item scan from running both here and in the
                // retry.
                return;
            }

            tracker.trigger(player, "JOIN");
            checkObtainItems(player);
        }, 10L);
    }

    /**
     * Only the advancement key is recorded here; the grant is deferred to PlayerRespawnEvent
     * so it does not appear in the inventory behind the death screen.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        // Support both "DEATH" and category-based triggers (like "LAVA")
        org.bukkit.event.entity.EntityDamageEvent damageEvent = player.getLastDamageCause();
        AdvancementManager manager = PremiumAdvancements.getInstance().getAdvancementManager();
        List<String> matching = new ArrayList<>();

        // A definition with no death cause matches every death; one with a category must also
        // match the last damage cause.
        for (AdvancementDefinition adv : manager.getAdvancementsByTrigger("DEATH")) {
            // Death category filtering
            String category = adv.getDeathCause();
            if (category == null || category.isEmpty()) {
                // Generic advancement without category - always matches
                matching.add(adv.getKey());
                continue;
            }

            // The category is upper-cased, so config values are case-insensitive. Unknown
            // categories never match.
            boolean matches = switch (category.toUpperCase()) {
                case "FALL" -> damageEvent != null &&
                    damageEvent.getCause() == org.bukkit.event.entity.EntityDamageEvent.DamageCause.FALL;
                case "LAVA" -> damageEvent != null &&
                    (damageEvent.getCause() == org.bukkit.event.entity.EntityDamageEvent.DamageCause.LAVA ||
                     damageEvent.getCause() == org.bukkit.event.entity.EntityDamageEvent.DamageCause.FIRE ||
                     damageEvent.getCause() == org.bukkit.event.entity.EntityDamageEvent.DamageCause.FIRE_TICK ||
                     damageEvent.getCause() == org.bukkit.event.entity.EntityDamageEvent.DamageCause.HOT_FLOOR);
                // PVP is decided by the killer, not the damage cause, so it does not need the null
                // guard the other cases use.
                case "PVP" -> player.getKiller() != null;
                // The instanceof pattern is false for a null cause, so this case needs no separate
                // null check.
                case "MOB" -> damageEvent instanceof org.bukkit.event.entity.EntityDamageByEntityEvent dbce &&
                    !(dbce.getDamager() instanceof Player);
                default -> false;
            };
            if (matches) {
                matching.add(adv.getKey());
            }
        }

        if (!matching.isEmpty()) {
            // Only a non-empty list is stored, and a second death before respawn replaces the
            // earlier list.
            pendingDeathTriggers.put(player.getUniqueId(), matching);
        }
    }

    /**
     * Fires after the player has respawned and the death screen is gone/closed.
     * Grants all advancements that were flagged during onDeath.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        // remove() grants each death's list at most once, even if respawn fires again.
        List<String> pending = pendingDeathTriggers.remove(player.getUniqueId());
        if (pending == null || pending.isEmpty()) return;

        AdvancementManager manager = PremiumAdvancements.getInstance().getAdvancementManager();
        // The grant runs one tick after respawn so it lands after the respawn has completed.
        Bukkit.getScheduler().runTaskLater(PremiumAdvancements.getInstance(), () -> {
            for (String key : pending) {
                // Keys are looked up again at grant time, and a key with no definition is skipped.
                AdvancementDefinition adv = manager.findAdvancement(key);
                if (adv != null) {
                    tracker.progress(player, adv, manager.getCache());
                }
            }
        }, 1L);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Material broken = event.getBlock().getType();
        Player player = event.getPlayer();
        Location loc = event.getBlock().getLocation();
        AdvancementManager manager = PremiumAdvancements.getInstance().getAdvancementManager();

        for (AdvancementDefinition adv : manager.getAdvancementsByTrigger("BREAK_BLOCK")) {
            if (!adv.matchesRequiredBlock(broken)) continue;
            // The tracker gates repeats per key and location with the same 2000L value used by
            // PLACE_BLOCK, HARVEST and SNIFF; keep them in step.
            if (!tracker.canTriggerAt(player, adv.getKey(), loc, 2000L)) continue;
            tracker.progress(player, adv, manager.getCache());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        Material placed = event.getBlock().getType();
        Player player = event.getPlayer();
        Location loc = event.getBlock().getLocation();
        AdvancementManager manager = PremiumAdvancements.getInstance().getAdvancementManager();

        for (AdvancementDefinition adv : manager.getAdvancementsByTrigger("PLACE_BLOCK")) {
            if (!adv.matchesRequiredBlock(placed)) continue;
            if (!tracker.canTriggerAt(player, adv.getKey(), loc, 2000L)) continue;
            tracker.progress(player, adv, manager.getCache());
        }
    }

    @EventHandler
    public void onKill(EntityDeathEvent event) {
        // Only deaths with a player killer are credited.
        if (event.getEntity().getKiller() == null) return;
        Player player = event.getEntity().getKiller();
        String mobType = event.getEntity().getType().name();
        AdvancementManager manager = PremiumAdvancements.getInstance().getAdvancementManager();

        for (AdvancementDefinition adv : manager.getAdvancementsByTrigger("KILL")) {
            if (!adv.matchesRequiredEntity(mobType)) continue;
            tracker.progress(player, adv, manager.getCache());
        }
    }

    @EventHandler
    public void onItemPickup(org.bukkit.event.entity.EntityPickupItemEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        ItemStack picked = event.getItem().getItemStack();
        // The whole picked-up stack counts; picking up 12 items adds 12.
        triggerItemObtained(player, picked, picked.getAmount());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEnchantItem(EnchantItemEvent event) {
        if (event.isCancelled()) return;
        Player player = event.getEnchanter();
        ItemStack item = event.getItem();
        AdvancementManager manager = PremiumAdvancements.getInstance().getAdvancementManager();

        // ENCHANT_ITEM and ENCHANT both listen to the same event: the first filters by item type,
        // the second by enchantment and level.
        for (AdvancementDefinition adv : manager.getAdvancementsByTrigger("ENCHANT_ITEM")) {
            if (!adv.matchesRequiredItem(item.getType())) continue;
            tracker.progress(player, adv, manager.getCache());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEnchant(EnchantItemEvent event) {
        if (event.isCancelled()) return;
        Player player = event.getEnchanter();
        java.util.Map<org.bukkit.enchantments.Enchantment, Integer> toAdd = event.getEnchantsToAdd();
        AdvancementManager manager = PremiumAdvancements.getInstance().getAdvancementManager();

        for (AdvancementDefinition adv : manager.getAdvancementsByTrigger("ENCHANT")) {
            boolean matched = false;
            for (var entry : toAdd.entrySet()) {
                // This is the key part without the namespace, such as "sharpness".
                String enchKey = entry.getKey().getKey().getKey();
                int level = entry.getValue();
                // A null enchantment type matches any enchantment, and a minimum level of zero or
                // less turns off the level check. With a minimum of 3, Sharpness II does not match
                // and Sharpness III does.
                boolean keyMatch = adv.getEnchantmentType() == null || enchKey.equalsIgnoreCase(adv.getEnchantmentType());
                boolean levelMatch = adv.getMinimumLevel() <= 0 || level >= adv.getMinimumLevel();
                // One match is enough; the advancement progresses once per enchant event, however
                // many enchantments qualify.
                if (keyMatch && levelMatch) { matched = true; break; }
            }
            if (matched) tracker.progress(player, adv, manager.getCache());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEnterDimension(PlayerPortalEvent event) {
        if (event.isCancelled()) return;
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        // Use a delayed task to check actual world after portal teleport
        Bukkit.getScheduler().runTaskLater(PremiumAdvancements.getInstance(), () -> {
            // The environment is read 10 ticks after the portal event so it reflects the world the
            // player arrived in.
            String newDimension = player.getWorld().getEnvironment().name();

            // Check if this is a new dimension for the player
            String lastDimension = lastDimensions.get(uuid);
            // Progress is made only when the environment differs from the last one recorded. The
            // first recorded portal trip always counts.
            if (lastDimension == null || !lastDimension.equals(newDimension)) {
                lastDimensions.put(uuid, newDimension);

                AdvancementManager manager = PremiumAdvancements.getInstance().getAdvancementManager();
                for (AdvancementDefinition adv : manager.getAdvancementsByTrigger("ENTER_DIMENSION")) {
                    // A definition without a dimension matches any environment; the comparison
                    // ignores case.
                    if (adv.getDimension() != null && !adv.getDimension().equalsIgnoreCase(newDimension)) continue;
                    tracker.progress(player, adv, manager.getCache());
                }
            }
        }, 10L); // Check 10 ticks after portal event
    }

    // Movements shorter than this are ignored
    private static final double DIST_MIN = 0.1;

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerMove(PlayerMoveEvent event) {
        org.bukkit.Location from = event.getFrom();
        org.bukkit.Location to = event.getTo();

        if (to == null || from.getWorld() != to.getWorld()) return;

        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        // Get last recorded location
        org.bukkit.Location lastLoc = lastLocations.get(uuid);

        if (lastLoc == null) {
            // First move - store location and skip
            lastLocations.put(uuid, to);
            return;
        }

        // Check if same world
        if (lastLoc.getWorld() != to.getWorld()) {
            lastLocations.put(uuid, to);
            return;
        }

        // Calculate distance moved since last check
        double distance = lastLoc.distance(to);

        // Ignore micro-movements
        if (distance < DIST_MIN) return;

        // Update last location
        lastLocations.put(uuid, to);

        // The distance is measured from the last stored location, which only moves once a step
        // reaches DIST_MIN, so small steps add up instead of being lost. For example, two
        // 0.06-block moves from one stored point give 0.12 and are counted.
        AdvancementManager manager = PremiumAdvancements.getInstance().getAdvancementManager();
        for (AdvancementDefinition adv : manager.getAdvancementsByTrigger("TRAVEL_DISTANCE")) {
            // Skip advancements the player already completed
            if (adv.getAdvancement() != null && adv.getAdvancement().isGranted(player)) continue;

            // Filter by travel mode (WALKING, BOAT, etc.)
            boolean modeMatches = switch (adv.getTravelMode() != null ? adv.getTravelMode() : "TOTAL") {
                // WALKING requires ground contact and no vehicle, so airborne ticks of a walk are
                // not counted.
                case "WALKING" -> player.isOnGround() && !player.isInsideVehicle();
                // This matches any vehicle whose type name contains BOAT, so chest-boat variants
                // also count.
                case "BOAT" -> player.isInsideVehicle() &&
                               player.getVehicle() != null &&
                               player.getVehicle().getType().name().contains("BOAT");
                // Unknown mode strings also fall through here and count every movement.
                default -> true; // TOTAL or no mode - accumulates all categories
            };

            if (!modeMatches) continue;

            // Add distance to accumulated progress
            travelDistanceProgress.putIfAbsent(uuid, new ConcurrentHashMap<>());
            Map<String, Double> progress = travelDistanceProgress.get(uuid);
            // The in-memory double is seeded from the stored integer progress the first time a key
            // is used, so after a rejoin the fractional part restarts at zero. A stored 37 resumes
            // as 37.0.
            double currentProgress = progress.computeIfAbsent(adv.getKey(), key -> (double) manager.getCache().getProgress(player, key));
            currentProgress += distance;
            progress.put(adv.getKey(), currentProgress);

            int requiredDistance = adv.getCount();

            // The integer count is compared against the double total. With count 100, a total of
            // 99.8 plus a 0.3 step gives 100.1 and grants.
            if (currentProgress >= requiredDistance) {
                // Target reached - grant the advancement
                tracker.progress(player, adv, manager.getCache());
                // The total is reset after the grant. Later moves are skipped by the isGranted
                // check above whenever the advancement object exists.
                progress.put(adv.getKey(), 0.0);
            } else {
                // Bring the cached progress up to the whole blocks travelled
                AdvancementCache cache = manager.getCache();
                // Truncation means only whole blocks reach the cache; 37.9 is stored as 37.
                int distInt = (int) currentProgress;  // Truncate to integer
                int storedProgress = cache.getProgress(player, adv.getKey());

                // The cache is touched only when a new whole block has been crossed since the
                // stored value, so progress never goes down here.
                if (distInt > storedProgress) {
                    int delta = distInt - storedProgress;

                    // The cache is raised one increment at a time by the gap. For example, stored
                    // 35 and distInt 37 make two incrementProgress calls.
                    for (int i = 0; i < delta; i++) {
                        cache.incrementProgress(player, adv.getKey());
                    }

                    // Increment our manual counter
                    if (adv.getAdvancement() != null) {
                        int current = adv.getAdvancement().getProgression(player);
                        // The displayed progression is raised to distInt rather than by delta, and
                        // capped at the required count, so it never exceeds the target even if it
                        // drifted from the cache.
                        while (current < distInt && current < requiredDistance) {
                            adv.getAdvancement().incrementProgression(player);
                            current++;
                        }
                    }

                    // Actionbar progress every 10 blocks or first block
                    if (distInt % 10 == 0 || distInt == 1) {
                        boolean actionbarEnabled = PremiumAdvancements.getInstance().isActionbarShown();
                        boolean showActionBar = adv.isShowActionBar();

                        if (actionbarEnabled && showActionBar) {
                            String actionbarMsg = PremiumAdvancements.getInstance().getLanguageManager().getMessage(
                                "progression.actionbar",
                                "{title}", adv.getTitle(),
                                "{current}", String.valueOf(distInt),
                                "{required}", String.valueOf(requiredDistance)
                            );
                            player.sendActionBar(actionbarMsg);
                        }
                    }
                }
            }
        }

        // GLIDE: distance covered while gliding
        if (player.isGliding()) {
            // GLIDE, SWIM and CLIMB keep their own maps, so one move can add to each of these and
            // to TRAVEL_DISTANCE at the same time.
            for (AdvancementDefinition adv : manager.getAdvancementsByTrigger("GLIDE")) {
                // isGranted throws when the advancement API has not loaded the user. The
                // advancement is then treated as not granted and distance still accumulates.
                try {
                    if (adv.getAdvancement() != null && adv.getAdvancement().isGranted(player)) continue;
                } catch (UserNotLoadedException e) { /* ignored: progress is still counted */ }
                glideProgress.putIfAbsent(uuid, new ConcurrentHashMap<>());
                Map<String, Double> progress = glideProgress.get(uuid);
                double current = progress.computeIfAbsent(adv.getKey(), key -> (double) manager.getCache().getProgress(player, key));
                current += distance;
                progress.put(adv.getKey(), current);
                int required = adv.getCount();
                if (current >= required) {
                    tracker.progress(player, adv, manager.getCache());
                    progress.put(adv.getKey(), 0.0);
                } else {
                    AdvancementCache cache = manager.getCache();
                    int distInt = (int) current;
                    int storedProgress = cache.getProgress(player, adv.getKey());
                    if (distInt > storedProgress) {
                        // This is the same whole-block catch-up as TRAVEL_DISTANCE, written as a
                        // loop from the stored value up to distInt.
                        for (int i = storedProgress; i < distInt; i++) cache.incrementProgress(player, adv.getKey());
                        if (adv.getAdvancement() != null) {
                            int cur = adv.getAdvancement().getProgression(player);
                            while (cur < distInt && cur < required) { adv.getAdvancement().incrementProgression(player); cur++; }
                        }
                        if (distInt % 10 == 0 || distInt == 1) {
                            boolean actionbarEnabled = PremiumAdvancements.getInstance().isActionbarShown();
                            boolean showActionBar = adv.isShowActionBar();
                            if (actionbarEnabled && showActionBar) {
                                String msg = PremiumAdvancements.getInstance().getLanguageManager().getMessage(
                                    "progression.actionbar",
                                    "{title}", adv.getTitle(),
                                    "{current}", String.valueOf(distInt),
                                    "{required}", String.valueOf(required)
                                );
                                player.sendActionBar(msg);
                            }
                        }
                    }
                }
            }
        }

        // SWIM: distance covered while swimming
        if (player.isSwimming()) {
            for (AdvancementDefinition adv : manager.getAdvancementsByTrigger("SWIM")) {
                if (adv.getAdvancement() != null && adv.getAdvancement().isGranted(player)) continue;
                swimProgress.putIfAbsent(uuid, new ConcurrentHashMap<>());
                Map<String, Double> progress = swimProgress.get(uuid);
                double current = progress.computeIfAbsent(adv.getKey(), key -> (double) manager.getCache().getProgress(player, key));
                current += distance;
                progress.put(adv.getKey(), current);
                int required = adv.getCount();
                if (current >= required) {
                    tracker.progress(player, adv, manager.getCache());
                    progress.put(adv.getKey(), 0.0);
                } else {
                    AdvancementCache cache = manager.getCache();
                    int distInt = (int) current;
                    int storedProgress = cache.getProgress(player, adv.getKey());
                    if (distInt > storedProgress) {
                        for (int i = storedProgress; i < distInt; i++) cache.incrementProgress(player, adv.getKey());
                        if (adv.getAdvancement() != null) {
                            int cur = adv.getAdvancement().getProgression(player);
                            while (cur < distInt && cur < required) { adv.getAdvancement().incrementProgression(player); cur++; }
                        }
                        if (distInt % 10 == 0 || distInt == 1) {
                            boolean actionbarEnabled = PremiumAdvancements.getInstance().isActionbarShown();
                            boolean showActionBar = adv.isShowActionBar();
                            if (actionbarEnabled && showActionBar) {
                                String msg = PremiumAdvancements.getInstance().getLanguageManager().getMessage(
                                    "progression.actionbar",
                                    "{title}", adv.getTitle(),
                                    "{current}", String.valueOf(distInt),
                                    "{required}", String.valueOf(required)
                                );
                                player.sendActionBar(msg);
                            }
                        }
                    }
                }
            }
        }

        // CLIMB: distance covered while climbing
        if (player.isClimbing()) {
            for (AdvancementDefinition adv : manager.getAdvancementsByTrigger("CLIMB")) {
                if (adv.getAdvancement() != null && adv.getAdvancement().isGranted(player)) continue;
                climbProgress.putIfAbsent(uuid, new ConcurrentHashMap<>());
                Map<String, Double> progress = climbProgress.get(uuid);
                double current = progress.computeIfAbsent(adv.getKey(), key -> (double) manager.getCache().getProgress(player, key));
                current += distance;
                progress.put(adv.getKey(), current);
                int required = adv.getCount();
                if (current >= required) {
                    tracker.progress(player, adv, manager.getCache());
                    progress.put(adv.getKey(), 0.0);
                } else {
                    AdvancementCache cache = manager.getCache();
                    int distInt = (int) current;
                    int storedProgress = cache.getProgress(player, adv.getKey());
                    if (distInt > storedProgress) {
                        for (int i = storedProgress; i < distInt; i++) cache.incrementProgress(player, adv.getKey());
                        if (adv.getAdvancement() != null) {
                            int cur = adv.getAdvancement().getProgression(player);
                            while (cur < distInt && cur < required) { adv.getAdvancement().incrementProgression(player); cur++; }
                        }
                        if (distInt % 10 == 0 || distInt == 1) {
                            boolean actionbarEnabled = PremiumAdvancements.getInstance().isActionbarShown();
                            boolean showActionBar = adv.isShowActionBar();
                            if (actionbarEnabled && showActionBar) {
                                String msg = PremiumAdvancements.getInstance().getLanguageManager().getMessage(
                                    "progression.actionbar",
                                    "{title}", adv.getTitle(),
                                    "{current}", String.valueOf(distInt),
                                    "{required}", String.valueOf(required)
                                );
                                player.sendActionBar(msg);
                            }
                        }
                    }
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onGrindstoneUse(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (event.getInventory().getType() != InventoryType.GRINDSTONE) return;
        // Raw slot 2 is the result slot of the grindstone view; only a click there holding an item
        // counts.
        if (event.getRawSlot() != 2) return;
        if (event.getCurrentItem() == null || event.getCurrentItem().getType() == Material.AIR) return;

        AdvancementManager manager = PremiumAdvancements.getInstance().getAdvancementManager();
        for (AdvancementDefinition adv : manager.getAdvancementsByTrigger("GRINDSTONE_USE")) {
            tracker.progress(player, adv, manager.getCache());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onAnvilUse(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (event.getInventory().getType() != InventoryType.ANVIL) return;
        // Raw slot 2 is the anvil's result slot, the same rule as the grindstone.
        if (event.getRawSlot() != 2) return;
        if (event.getCurrentItem() == null || event.getCurrentItem().getType() == Material.AIR) return;

        AdvancementManager manager = PremiumAdvancements.getInstance().getAdvancementManager();
        for (AdvancementDefinition adv : manager.getAdvancementsByTrigger("ANVIL_USE")) {
            tracker.progress(player, adv, manager.getCache());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onSmeltItem(FurnaceExtractEvent event) {
        Player player = event.getPlayer();
        org.bukkit.Material smelted = event.getItemType();
        int amount = event.getItemAmount();
        AdvancementManager manager = PremiumAdvancements.getInstance().getAdvancementManager();

        for (AdvancementDefinition adv : manager.getAdvancementsByTrigger("SMELT_ITEM")) {
            if (!adv.matchesRequiredItem(smelted)) continue;
            // The whole extracted amount counts; taking 16 ingots adds 16.
            tracker.progressBy(player, adv, manager.getCache(), amount);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onCraftItem(CraftItemEvent event) {
        if (event.isCancelled()) return;
        if (!(event.getWhoClicked() instanceof Player player)) return;
        ItemStack crafted = event.getCurrentItem();
        if (crafted == null || crafted.getType() == Material.AIR) return;
        // One craft of a recipe that yields 4 items counts as 4.
        int amount = crafted.getAmount();
        AdvancementManager manager = PremiumAdvancements.getInstance().getAdvancementManager();

        for (AdvancementDefinition adv : manager.getAdvancementsByTrigger("CRAFT_ITEM")) {
            if (!adv.matchesRequiredItem(crafted.getType())) continue;
            tracker.progressBy(player, adv, manager.getCache(), amount);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerFish(PlayerFishEvent event) {
        if (event.isCancelled()) return;
        if (event.getState() != PlayerFishEvent.State.CAUGHT_FISH) return;
        Player player = event.getPlayer();
        // The catch may not be an item entity. In that case the material is null and the amount
        // defaults to 1, and the matcher receives that null.
        ItemStack caught = (event.getCaught() instanceof Item item) ? item.getItemStack() : null;
        org.bukkit.Material caughtMaterial = caught != null ? caught.getType() : null;
        int amount = caught != null ? caught.getAmount() : 1;
        AdvancementManager manager = PremiumAdvancements.getInstance().getAdvancementManager();

        for (AdvancementDefinition adv : manager.getAdvancementsByTrigger("FISH")) {
            if (!adv.matchesRequiredItem(caughtMaterial)) continue;
            tracker.progressBy(player, adv, manager.getCache(), amount);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntityBreed(EntityBreedEvent event) {
        if (event.isCancelled()) return;
        if (!(event.getBreeder() instanceof Player player)) return;
        String mobType = event.getEntity().getType().name();
        AdvancementManager manager = PremiumAdvancements.getInstance().getAdvancementManager();

        for (AdvancementDefinition adv : manager.getAdvancementsByTrigger("BREED")) {
            if (!adv.matchesRequiredEntity(mobType)) continue;
            tracker.progress(player, adv, manager.getCache());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntityTame(EntityTameEvent event) {
        if (event.isCancelled()) return;
        if (!(event.getOwner() instanceof Player player)) return;
        String mobType = event.getEntity().getType().name();
        AdvancementManager manager = PremiumAdvancements.getInstance().getAdvancementManager();

        for (AdvancementDefinition adv : manager.getAdvancementsByTrigger("TAME")) {
            if (!adv.matchesRequiredEntity(mobType)) continue;
            tracker.progress(player, adv, manager.getCache());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onHarvestBlock(BlockBreakEvent event) {
        if (event.isCancelled()) return;
        Player player = event.getPlayer();
        Material broken = event.getBlock().getType();
        // The same break event also reaches onBlockBreak, so a harvest can progress both
        // BREAK_BLOCK and HARVEST.
        if (!harvestableCrops.contains(broken)) return;

        // For crops with Ageable data, only count fully grown ones
        if (event.getBlock().getBlockData() instanceof org.bukkit.block.data.Ageable ageable
                && !growthTimedPlants.contains(broken)) {
            if (ageable.getAge() < ageable.getMaximumAge()) return;
        }

        Location loc = event.getBlock().getLocation();
        AdvancementManager manager = PremiumAdvancements.getInstance().getAdvancementManager();

        for (AdvancementDefinition adv : manager.getAdvancementsByTrigger("HARVEST")) {
            if (!adv.matchesRequiredBlock(broken)) continue;
            if (!tracker.canTriggerAt(player, adv.getKey(), loc, 2000L)) continue;
            tracker.progress(player, adv, manager.getCache());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onConsumeItem(PlayerItemConsumeEvent event) {
        if (event.isCancelled()) return;
        Player player = event.getPlayer();
        ItemStack item = event.getItem();
        Material type = item.getType();

        if (!drinkableItems.contains(type)) return;

        AdvancementManager manager = PremiumAdvancements.getInstance().getAdvancementManager();

        for (AdvancementDefinition adv : manager.getAdvancementsByTrigger("CONSUME")) {
            if (!adv.matchesRequiredItem(type)) continue;

            // If advancement requires specific CMD, check it
            if (adv.hasCustomModelData()) {
                ItemMeta meta = item.getItemMeta();
                if (meta == null || !meta.hasCustomModelData()) continue;
                if (meta.getCustomModelData() != adv.getCustomModelData()) continue;
            }

            tracker.progress(player, adv, manager.getCache());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEatItem(PlayerItemConsumeEvent event) {
        if (event.isCancelled()) return;
        Player player = event.getPlayer();
        ItemStack item = event.getItem();
        Material type = item.getType();

        // Drinkables go to CONSUME and are excluded here, so one consumption never counts as both
        // EAT and CONSUME.
        if (!type.isEdible() || drinkableItems.contains(type)) return;

        AdvancementManager manager = PremiumAdvancements.getInstance().getAdvancementManager();

        for (AdvancementDefinition adv : manager.getAdvancementsByTrigger("EAT")) {
            if (!adv.matchesRequiredItem(type)) continue;

            if (adv.hasCustomModelData()) {
                ItemMeta meta = item.getItemMeta();
                if (meta == null || !meta.hasCustomModelData()) continue;
                if (meta.getCustomModelData() != adv.getCustomModelData()) continue;
            }

            tracker.progress(player, adv, manager.getCache());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPotionEffect(EntityPotionEffectEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        // ADDED and CHANGED both pass, so refreshing or upgrading an active effect counts again.
        if (event.getAction() == EntityPotionEffectEvent.Action.REMOVED ||
            event.getAction() == EntityPotionEffectEvent.Action.CLEARED) return;

        PotionEffect newEffect = event.getNewEffect();
        if (newEffect == null) return;

        @SuppressWarnings("deprecation")
        String effectName = newEffect.getType().getKey().getKey();
        int amplifier = newEffect.getAmplifier();
        AdvancementManager manager = PremiumAdvancements.getInstance().getAdvancementManager();

        for (AdvancementDefinition adv : manager.getAdvancementsByTrigger("POTION_EFFECT")) {
            // The effect is compared by its unnamespaced key, such as "speed", ignoring case.
            if (adv.hasPotionEffect() && !effectName.equalsIgnoreCase(adv.getPotionEffect())) continue;
            // The amplifier is zero-based, so 1 means level II. A minimum of zero or less turns
            // off the check.
            if (adv.getMinAmplifier() > 0 && amplifier < adv.getMinAmplifier()) continue;
            tracker.progress(player, adv, manager.getCache());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onVillagerTrade(PlayerTradeEvent event) {
        Player player = event.getPlayer();
        if (!(event.getVillager() instanceof Villager villager)) return;
        String profession = villager.getProfession().name();
        AdvancementManager manager = PremiumAdvancements.getInstance().getAdvancementManager();

        for (AdvancementDefinition adv : manager.getAdvancementsByTrigger("TRADE")) {
            // The profession is compared case-sensitively against the upper-case enum name.
            if (adv.hasVillagerProfession() && !adv.getVillagerProfession().equals(profession)) continue;
            tracker.progress(player, adv, manager.getCache());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onInventoryOpen(InventoryOpenEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;

        // Only track storage containers (not player inventory, not crafting tables, etc.)
        org.bukkit.event.inventory.InventoryType invType = event.getInventory().getType();
        // Only these storage types take a snapshot. Other inventories leave none, and
        // onInventoryClose then returns early.
        if (invType != org.bukkit.event.inventory.InventoryType.CHEST &&
            invType != org.bukkit.event.inventory.InventoryType.FURNACE &&
            invType != org.bukkit.event.inventory.InventoryType.BLAST_FURNACE &&
            invType != org.bukkit.event.inventory.InventoryType.SMOKER &&
            invType != org.bukkit.event.inventory.InventoryType.HOPPER &&
            invType != org.bukkit.event.inventory.InventoryType.DROPPER &&
            invType != org.bukkit.event.inventory.InventoryType.DISPENSER &&
            invType != org.bukkit.event.inventory.InventoryType.SHULKER_BOX &&
            invType != org.bukkit.event.inventory.InventoryType.BARREL &&
            invType != org.bukkit.event.inventory.InventoryType.ENDER_CHEST) {
            return;
        }

        UUID uuid = player.getUniqueId();
        Map<Material, Integer> materialCounts = new HashMap<>();
        Map<String, Integer> modelDataCounts = new HashMap<>();

        // Store current inventory items with their custom model data
        for (ItemStack item : player.getInventory().getContents()) {
            if (item == null || item.getType() == Material.AIR) continue;

            Material material = item.getType();
            int amount = item.getAmount();

            materialCounts.merge(material, amount, Integer::sum);

            // Track custom model data items separately
            ItemMeta meta = item.getItemMeta();
            if (meta != null && meta.hasCustomModelData()) {
                String key = material.name() + ":" + meta.getCustomModelData();
                modelDataCounts.merge(key, amount, Integer::sum);
            }
        }

        materialCountsOnOpen.put(uuid, materialCounts);
        modelDataCountsOnOpen.put(uuid, modelDataCounts);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;

        UUID uuid = player.getUniqueId();
        Map<Material, Integer> beforeCountsMaterial = materialCountsOnOpen.get(uuid);
        Map<String, Integer> beforeCountsModelData = modelDataCountsOnOpen.get(uuid);

        // The before-maps are read now but removed only inside the delayed task, after the
        // comparison.
        if (beforeCountsMaterial == null) return; // Inventory was not tracked on open

        // Delay detection by one tick so the player inventory reflects the items moved on close.
        Bukkit.getScheduler().runTaskLater(PremiumAdvancements.getInstance(), () -> {
            // Get current counts in player inventory
            Map<Material, Integer> afterCountsMaterial = new HashMap<>();
            Map<String, Integer> afterCountsModelData = new HashMap<>();

            for (ItemStack item : player.getInventory().getContents()) {
                if (item == null || item.getType() == Material.AIR) continue;

                Material material = item.getType();
                int amount = item.getAmount();

                afterCountsMaterial.merge(material, amount, Integer::sum);

                ItemMeta meta = item.getItemMeta();
                if (meta != null && meta.hasCustomModelData()) {
                    String key = material.name() + ":" + meta.getCustomModelData();
                    afterCountsModelData.merge(key, amount, Integer::sum);
                }
            }

            // Check for new items added to inventory
            AdvancementManager manager = PremiumAdvancements.getInstance().getAdvancementManager();
            for (AdvancementDefinition adv : manager.getAdvancementsByTrigger("OBTAIN_ITEM")) {
                if (!adv.hasRequiredItems()) continue;

                // Each required material is checked separately, so an advancement listing two
                // materials is progressed once for each that increased.
                for (Material required : adv.getRequiredItems()) {
                    int afterCount;
                    int beforeCount;

                    // With custom model data only stacks carrying that exact value count. The key
                    // has the form "MATERIAL:value", as in "DIAMOND:5".
                    if (adv.hasCustomModelData()) {
                        // Using custom model data
                        String key = required.name() + ":" + adv.getCustomModelData();
                        // The model-data map is always stored alongside the material map, so it is
                        // present whenever the material guard above passed.
                        beforeCount = beforeCountsModelData.getOrDefault(key, 0);
                        afterCount = afterCountsModelData.getOrDefault(key, 0);
                    } else {
                        // Using material only
                        beforeCount = beforeCountsMaterial.getOrDefault(required, 0);
                        afterCount = afterCountsMaterial.getOrDefault(required, 0);
                    }

                    // Only the net gain of the player's own inventory counts. For example, 5
                    // diamonds before and 12 after give +7. Rearranged or removed items give zero
                    // or less and count nothing.
                    int newItems = afterCount - beforeCount;

                    if (newItems > 0) {
                        // Progress this advancement only; the outer loop reaches each other one that needs the item
                        tracker.progressBy(player, adv, manager.getCache(), newItems);
                    }
                }
            }

            // Clean up
            materialCountsOnOpen.remove(uuid);
            modelDataCountsOnOpen.remove(uuid);
        }, 1L);
    }

    /**
     * Checks existing inventory items against OBTAIN_ITEM advancements.
     * Handles progressive counting: if player has 64 of 448 required, progress = 64.
     * Only called on JOIN - item pickups use triggerItemObtained() instead.
     */
    private void checkObtainItems(Player player) {
        AdvancementManager manager = PremiumAdvancements.getInstance().getAdvancementManager();

        // Build item counts (material-based and model-data-based)
        Map<Material, Integer> materialCounts = new ConcurrentHashMap<>();
        Map<String, Integer> modelDataCounts = new ConcurrentHashMap<>();

        for (ItemStack item : player.getInventory().getContents()) {
            if (item == null || item.getType() == Material.AIR) continue;

            Material mat = item.getType();
            int amount = item.getAmount();
            materialCounts.merge(mat, amount, Integer::sum);

            ItemMeta meta = item.getItemMeta();
            if (meta != null && meta.hasCustomModelData()) {
                String key = mat.name() + ":" + meta.getCustomModelData();
                modelDataCounts.merge(key, amount, Integer::sum);
            }
        }

        // Check each OBTAIN_ITEM advancement
        for (AdvancementDefinition adv : manager.getAdvancementsByTrigger("OBTAIN_ITEM")) {
            // getAdvancement() is dereferenced in both loops below, so definitions without it are
            // skipped up front.
            if (adv.getAdvancement() == null) continue;
            if (tracker.isCompleted(player.getUniqueId(), adv.getKey())) continue;
            if (!adv.hasRequiredItems()) continue;

            // Calculate how many items player has for this advancement
            int currentItemCount = 0;
            // Counts from all required materials are summed here. For example, 40 of one and 30 of
            // another give 70 toward one count.
            for (Material mat : adv.getRequiredItems()) {
                if (adv.hasCustomModelData()) {
                    String key = mat.name() + ":" + adv.getCustomModelData();
                    currentItemCount += modelDataCounts.getOrDefault(key, 0);
                } else {
                    currentItemCount += materialCounts.getOrDefault(mat, 0);
                }
            }

            if (currentItemCount <= 0) continue;

            // Count at most the required number of items
            int requiredCount = adv.getCount();
            // Progress is capped at the required count; holding 500 of 448 counts as 448.
            int itemsToAdd = Math.min(currentItemCount, requiredCount);

            AdvancementCache cache = manager.getCache();
            int storedProgress = cache.getProgress(player, adv.getKey());

            // In the grant branch, a stored 64 with 448 held makes 384 increments before the grant
            // and completeProgress.
            if (storedProgress < requiredCount && itemsToAdd >= requiredCount) {
                // Player has enough items to complete - grant the advancement
                for (int i = storedProgress; i < requiredCount; i++) {
                    cache.incrementProgress(player, adv.getKey());
                    // This guard keeps the displayed progression from passing the required count
                    // when it is already ahead of the cache.
                    if (adv.getAdvancement().getProgression(player) < requiredCount) {
                        adv.getAdvancement().incrementProgression(player);
                    }
                }
                tracker.grant(player, adv);
                cache.completeProgress(player, adv.getKey());
            } else if (storedProgress < requiredCount) {
                // Player has some items - update progress (but don't grant yet)
                for (int i = storedProgress; i < itemsToAdd; i++) {
                    cache.incrementProgress(player, adv.getKey());
                    if (adv.getAdvancement().getProgression(player) < requiredCount) {
                        adv.getAdvancement().incrementProgression(player);
                    }
                }
            }
        }
    }

    /**
     * Triggers OBTAIN_ITEM advancements when player obtains items.
     */
    private void triggerItemObtained(Player player, ItemStack item, int amount) {
        if (item == null || item.getType() == Material.AIR) return;

        AdvancementManager manager = PremiumAdvancements.getInstance().getAdvancementManager();
        for (AdvancementDefinition adv : manager.getAdvancementsByTrigger("OBTAIN_ITEM")) {
            // Each matching definition receives the full amount. With custom model data, only
            // stacks carrying that exact value pass.
            if (!adv.matchesRequiredItem(item.getType())) continue;

            // Handle items with custom model data
            if (adv.hasCustomModelData()) {
                ItemMeta meta = item.getItemMeta();
                if (meta == null || !meta.hasCustomModelData()) {
                    continue;
                }
                if (meta.getCustomModelData() != adv.getCustomModelData()) {
                    continue;
                }
            }

            // Trigger progression for each item obtained
            tracker.progressBy(player, adv, manager.getCache(), amount);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamageDealt(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player player)) return;

        // Final damage is rounded up. For example, 2.5 becomes 3, 0.1 becomes 1, and 0 stays 0.
        int damage = (int) Math.ceil(event.getFinalDamage());
        AdvancementManager manager = PremiumAdvancements.getInstance().getAdvancementManager();

        for (AdvancementDefinition adv : manager.getAdvancementsByTrigger("DAMAGE_DEALT")) {
            tracker.progressBy(player, adv, manager.getCache(), damage);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamageTaken(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;

        // Rounded up the same way as dealt damage, using damage after reductions.
        int damage = (int) Math.ceil(event.getFinalDamage());
        AdvancementManager manager = PremiumAdvancements.getInstance().getAdvancementManager();

        for (AdvancementDefinition adv : manager.getAdvancementsByTrigger("DAMAGE_TAKEN")) {
            tracker.progressBy(player, adv, manager.getCache(), damage);
        }
    }

    /**
     * This is a separate handler on the same move event as onPlayerMove and keeps its own state
     * maps.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerJump(PlayerMoveEvent event) {
        Player player = event.getPlayer();

        // Skip if player is flying/gliding/swimming
        if (player.isFlying() || player.isGliding() || player.isSwimming()) return;

        if (event.getTo() == null) return;

        // Ignore moves across worlds
        if (event.getFrom().getWorld() != event.getTo().getWorld()) return;

        UUID uuid = player.getUniqueId();
        boolean onGround = player.isOnGround();
        Boolean wasOnGround = lastOnGround.get(uuid);

        // Update last ground state
        lastOnGround.put(uuid, onGround);

        // The ground state is updated before this check, so a player's first move only seeds the
        // state.
        if (wasOnGround == null) return;

        // Detect jump: was on ground, now not on ground
        if (wasOnGround && !onGround) {
            // Check cooldown to avoid duplicate triggers
            long currentTime = System.currentTimeMillis();
            Long lastJumpTime = lastJumpTimes.get(uuid);
            // Jumps within 200 ms of the last counted one are dropped; for example, air
            // transitions at 1000 and 1150 ms count once.
            if (lastJumpTime != null && (currentTime - lastJumpTime) < 200) {
                return; // Ignore if jump detected too soon (200ms cooldown)
            }

            lastJumpTimes.put(uuid, currentTime);
            tracker.trigger(player, "JUMP");
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerDropItem(PlayerDropItemEvent event) {
        Player player = event.getPlayer();
        ItemStack droppedStack = event.getItemDrop().getItemStack();
        Material droppedItem = droppedStack.getType();
        int amount = droppedStack.getAmount();
        AdvancementManager manager = PremiumAdvancements.getInstance().getAdvancementManager();

        for (AdvancementDefinition adv : manager.getAdvancementsByTrigger("DROP_ITEM")) {
            if (!adv.matchesRequiredItem(droppedItem)) continue;

            // If the advancement requires a specific custom model data, check it
            if (adv.hasCustomModelData()) {
                org.bukkit.inventory.meta.ItemMeta meta = droppedStack.getItemMeta();
                if (meta == null || !meta.hasCustomModelData()) continue;
                if (meta.getCustomModelData() != adv.getCustomModelData()) continue;
            }
            tracker.progressBy(player, adv, manager.getCache(), amount);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onShearEntity(org.bukkit.event.player.PlayerShearEntityEvent event) {
        Player player = event.getPlayer();
        String entityType = event.getEntity().getType().name();
        AdvancementManager manager = PremiumAdvancements.getInstance().getAdvancementManager();

        for (AdvancementDefinition adv : manager.getAdvancementsByTrigger("SHEAR")) {
            if (!adv.matchesRequiredEntity(entityType)) continue;
            if (adv.hasSheepColor() && event.getEntity() instanceof org.bukkit.entity.Sheep sheep) {
                if (!sheep.getColor().name().equalsIgnoreCase(adv.getSheepColor())) continue;
            }
            tracker.progress(player, adv, manager.getCache());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMilkCow(PlayerInteractEntityEvent event) {
        if (event.isCancelled()) return;
        String entityType = event.getRightClicked().getType().name();
        if (!entityType.equals("COW") && !entityType.equals("MOOSHROOM")) return;

        Player player = event.getPlayer();
        // The bucket is checked in whichever hand made the interaction, so an off-hand bucket
        // counts too.
        ItemStack heldItem = player.getInventory().getItem(event.getHand());
        if (heldItem == null || heldItem.getType() != Material.BUCKET) return;

        AdvancementManager manager = PremiumAdvancements.getInstance().getAdvancementManager();
        for (AdvancementDefinition adv : manager.getAdvancementsByTrigger("MILK")) {
            if (!adv.matchesRequiredEntity(entityType)) continue;
            tracker.progress(player, adv, manager.getCache());
        }
    }

    /**
     * Handles COMPOSTER_USE trigger.
     * We snapshot the composter level and the held stack size before the
     * interaction is processed and check one tick later whether the level
     * rose or the held stack shrank, which means an item was inserted.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onComposterUse(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Block block = event.getClickedBlock();
        if (block == null || block.getType() != Material.COMPOSTER) return;
        if (!(block.getBlockData() instanceof Levelled levelled)) return;

        int levelBefore = levelled.getLevel();
        Player player = event.getPlayer();
        // Captures getAmount() at snapshot time (before the item is consumed)
        ItemStack inHand = event.getItem();
        int stackSizeBefore = (inHand != null && inHand.getType() != Material.AIR)
                ? inHand.getAmount() : 0;
        // The location is cloned so the task checks the block that was clicked.
        Location composterLoc = block.getLocation().clone();
        EquipmentSlot hand = event.getHand();

        Bukkit.getScheduler().runTask(PremiumAdvancements.getInstance(), () -> {
            Block fresh = composterLoc.getBlock();
            // If the composter is gone one tick later, nothing is credited.
            if (fresh.getType() != Material.COMPOSTER) return;
            boolean levelRose = fresh.getBlockData() instanceof Levelled levelledAfter
                    && levelledAfter.getLevel() > levelBefore;
            // Item left the hand slot if the slot has fewer items than before (an empty slot counts as 0)
            boolean itemUsed = false;
            // With an empty hand only a level rise can count. An insert whose chance roll leaves
            // the level unchanged is still caught when the held stack shrinks.
            if (stackSizeBefore > 0) {
                ItemStack inHandAfter = player.getInventory().getItem(hand);
                itemUsed = (inHandAfter != null ? inHandAfter.getAmount() : 0) < stackSizeBefore;
            }
            if (!levelRose && !itemUsed) return;
            AdvancementManager manager = PremiumAdvancements.getInstance().getAdvancementManager();
            for (AdvancementDefinition adv : manager.getAdvancementsByTrigger("COMPOSTER_USE")) {
                tracker.progress(player, adv, manager.getCache());
            }
        });
    }

    // Blocks that can contain buried treasure — detected when player right-clicks with a brush
    public static final java.util.Set<Material> suspiciousBlocks = java.util.Set.of(
            Material.SUSPICIOUS_SAND,
            Material.SUSPICIOUS_GRAVEL
    );

    // Log, stem, wood and hyphae blocks, stripped or not.
    public static final java.util.Set<Material> logBlocks = java.util.Set.of(
        // Regular logs & stems
        Material.OAK_LOG, Material.SPRUCE_LOG, Material.BIRCH_LOG,
        Material.JUNGLE_LOG, Material.ACACIA_LOG, Material.DARK_OAK_LOG,
        Material.MANGROVE_LOG, Material.CHERRY_LOG, Material.PALE_OAK_LOG,
        Material.CRIMSON_STEM, Material.WARPED_STEM,
        // Stripped logs & stems
        Material.STRIPPED_OAK_LOG, Material.STRIPPED_SPRUCE_LOG, Material.STRIPPED_BIRCH_LOG,
        Material.STRIPPED_JUNGLE_LOG, Material.STRIPPED_ACACIA_LOG, Material.STRIPPED_DARK_OAK_LOG,
        Material.STRIPPED_MANGROVE_LOG, Material.STRIPPED_CHERRY_LOG, Material.STRIPPED_PALE_OAK_LOG,
        Material.STRIPPED_CRIMSON_STEM, Material.STRIPPED_WARPED_STEM,
        // Regular woods (6-sided)
        Material.OAK_WOOD, Material.SPRUCE_WOOD, Material.BIRCH_WOOD,
        Material.JUNGLE_WOOD, Material.ACACIA_WOOD, Material.DARK_OAK_WOOD,
        Material.MANGROVE_WOOD, Material.CHERRY_WOOD, Material.PALE_OAK_WOOD,
        Material.CRIMSON_HYPHAE, Material.WARPED_HYPHAE,
        // Stripped woods (6-sided)
        Material.STRIPPED_OAK_WOOD, Material.STRIPPED_SPRUCE_WOOD, Material.STRIPPED_BIRCH_WOOD,
        Material.STRIPPED_JUNGLE_WOOD, Material.STRIPPED_ACACIA_WOOD, Material.STRIPPED_DARK_OAK_WOOD,
        Material.STRIPPED_MANGROVE_WOOD, Material.STRIPPED_CHERRY_WOOD, Material.STRIPPED_PALE_OAK_WOOD,
        Material.STRIPPED_CRIMSON_HYPHAE, Material.STRIPPED_WARPED_HYPHAE
    );

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSniff(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Block clicked = event.getClickedBlock();
        if (clicked == null) return;
        Material type = clicked.getType();
        if (!suspiciousBlocks.contains(type)) return;
        Player player = event.getPlayer();
        // Only the main hand is checked; brushing from the off hand is not counted.
        if (player.getInventory().getItemInMainHand().getType() != Material.BRUSH) return;

        Location loc = clicked.getLocation();
        AdvancementManager manager = PremiumAdvancements.getInstance().getAdvancementManager();
        for (AdvancementDefinition adv : manager.getAdvancementsByTrigger("SNIFF")) {
            if (!adv.matchesRequiredBlock(type)) continue;
            if (!tracker.canTriggerAt(player, adv.getKey(), loc, 2000L)) continue;
            tracker.progress(player, adv, manager.getCache());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onRiptide(org.bukkit.event.player.PlayerRiptideEvent event) {
        Player player = event.getPlayer();
        tracker.trigger(player, "RIPTIDE");
    }

    // Pre-built set of armor item types for O(1) slot matching.
    private static final java.util.Set<Material> armorMaterials = collectArmorMaterials();

    private static java.util.Set<Material> collectArmorMaterials() {
        java.util.Set<Material> set = new java.util.HashSet<>();
        for (Material mat : Material.values()) {
            // Name-based detection of armor pieces and the elytra.
            String name = mat.name();
            // Pieces are detected by name suffix, so any armor material with these endings is
            // included without listing it, plus the elytra by exact name.
            if (name.endsWith("_HELMET") || name.endsWith("_CHESTPLATE")
                    || name.endsWith("_LEGGINGS") || name.endsWith("_BOOTS")
                    || name.equals("ELYTRA")) {
                set.add(mat);
            }
        }
        return set;
    }

    // InventoryClickEvent: armor from inventory → check on next tick after slot update.
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onArmorEquipInventory(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        // Every click in any inventory schedules a next-tick comparison; whether armor actually
        // changed is decided in checkArmorEquip.
        checkArmorEquip(player);
    }

    // LOWEST priority — runs before other handlers of the event.
    // Flags the player when right-clicking with an armor piece so the
    // MONITOR handler below checks for an armor equip.
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPreArmorEquipInteract(PlayerInteractEvent event) {
        // This runs at LOWEST so the held item is read before later handlers act on the click. The
        // MONITOR handler below consumes the flag.
        if (event.getAction() != Action.RIGHT_CLICK_AIR
                && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        org.bukkit.inventory.ItemStack item = event.getItem();
        // Only names in armorMaterials set the flag. Right-click equips of other wearable items
        // are caught only through inventory clicks.
        if (item == null || !armorMaterials.contains(item.getType())) return;
        pendingArmorEquips.put(event.getPlayer().getUniqueId(), true);
    }

    // MONITOR — runs only when pendingArmorEquips has an entry for this player;
    // the armor slots are compared on the next tick.
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onArmorEquipInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_AIR
                && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        var player = event.getPlayer();
        // remove() returns null if no pending equip — cheap O(1) guard for every right-click
        if (pendingArmorEquips.remove(player.getUniqueId()) == null) return;
        checkArmorEquip(player);
    }

    private void checkArmorEquip(Player player) {
        UUID uuid = player.getUniqueId();
        // The snapshot is taken before other handlers and the server apply the click, and is
        // compared one tick later once the armor slots hold their new contents.
        armorSnapshots.put(uuid, player.getInventory().getArmorContents().clone());
        Bukkit.getScheduler().runTask(PremiumAdvancements.getInstance(), () -> {
            // remove() makes each snapshot serve one check. If two checks are queued in the same
            // tick, the first task consumes the snapshot and the second finds null and returns.
            ItemStack[] before = armorSnapshots.remove(uuid);
            if (before == null) return;
            ItemStack[] after = player.getInventory().getArmorContents();
            AdvancementManager manager = PremiumAdvancements.getInstance().getAdvancementManager();
            for (int i = 0; i < after.length; i++) {
                ItemStack prev = before[i];
                ItemStack now = after[i];
                // Only slots that hold an item after the change can count; taking armor off never
                // triggers.
                if (now == null || now.getType() == Material.AIR) continue;
                // An unchanged piece is not counted again. Because equals also compares meta,
                // swapping in a different piece of the same type does count.
                if (prev != null && !prev.getType().isAir() && prev.equals(now)) continue;
                for (AdvancementDefinition adv : manager.getAdvancementsByTrigger("ARMOR_EQUIP")) {
                    if (!adv.matchesRequiredItem(now.getType())) continue;
                    if (adv.hasCustomModelData()) {
                        ItemMeta meta = now.getItemMeta();
                        if (meta == null || !meta.hasCustomModelData()) continue;
                        if (meta.getCustomModelData() != adv.getCustomModelData()) continue;
                    }
                    tracker.progress(player, adv, manager.getCache());
                }
            }
        });
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBucketFill(org.bukkit.event.player.PlayerBucketFillEvent event) {
        Player player = event.getPlayer();
        ItemStack filledItem = event.getItemStack();
        // The item is the filled bucket produced, such as WATER_BUCKET; it may be null, which
        // gives a null type.
        org.bukkit.Material filledType = filledItem != null ? filledItem.getType() : null;
        AdvancementManager manager = PremiumAdvancements.getInstance().getAdvancementManager();

        for (AdvancementDefinition adv : manager.getAdvancementsByTrigger("FILL_BUCKET")) {
            if (!adv.matchesRequiredItem(filledType)) continue;
            if (adv.hasCustomModelData() && filledItem != null) {
                ItemMeta meta = filledItem.getItemMeta();
                if (meta == null || !meta.hasCustomModelData()) continue;
                if (meta.getCustomModelData() != adv.getCustomModelData()) continue;
            }
            tracker.progress(player, adv, manager.getCache());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBucketEmpty(PlayerBucketEmptyEvent event) {
        Player player = event.getPlayer();
        // This is the material of the bucket being emptied, such as LAVA_BUCKET.
        org.bukkit.Material bucketType = event.getBucket();
        ItemStack bucketItem = event.getItemStack();
        AdvancementManager manager = PremiumAdvancements.getInstance().getAdvancementManager();

        for (AdvancementDefinition adv : manager.getAdvancementsByTrigger("EMPTY_BUCKET")) {
            if (!adv.matchesRequiredItem(bucketType)) continue;
            // Item meta check when using custom model data
            if (adv.hasCustomModelData() && bucketItem != null) {
                ItemMeta meta = bucketItem.getItemMeta();
                if (meta == null || !meta.hasCustomModelData()) continue;
                if (meta.getCustomModelData() != adv.getCustomModelData()) continue;
            }
            tracker.progress(player, adv, manager.getCache());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(PlayerChangedWorldEvent event) {
        Player player = event.getPlayer();
        String worldName = player.getWorld().getName();

        // The definition filter runs off the main thread; the inventory is read in the main-thread
        // task scheduled below.
        Bukkit.getScheduler().runTaskAsynchronously(PremiumAdvancements.getInstance(), () -> checkWorldObtainItems(player, worldName));
    }

    private void checkWorldObtainItems(Player player, String worldName) {
        AdvancementManager manager = PremiumAdvancements.getInstance().getAdvancementManager();
        // Collect the OBTAIN_ITEM advancements tied to the new world
        List<AdvancementDefinition> applicable = new ArrayList<>();
        for (AdvancementDefinition adv : manager.getAdvancementsByTrigger("OBTAIN_ITEM")) {
            if (!adv.hasWorlds()) continue;
            if (!adv.getWorlds().contains(worldName)) continue;
            // Only the first required item is counted for world-bound advancements, unlike the
            // join scan, which sums all of them.
            if (adv.getFirstRequiredItem() == null) continue;
            if (tracker.isCompleted(player.getUniqueId(), adv.getKey())) continue;
            applicable.add(adv);
        }

        if (applicable.isEmpty()) return;

        // Inventory reads must happen on the main thread to avoid data races with
        // concurrent inventory mutations.
        Map<Material, Integer> materialCounts = new HashMap<>();
        // These maps are created here but only filled and read inside the main-thread task.
        Map<String, Integer> modelDataCounts = new HashMap<>();

        Bukkit.getScheduler().runTask(PremiumAdvancements.getInstance(), () -> {
            for (ItemStack item : player.getInventory().getContents()) {
                if (item == null || item.getType() == Material.AIR) continue;
                Material mat = item.getType();
                int amount = item.getAmount();
                materialCounts.merge(mat, amount, Integer::sum);
                ItemMeta meta = item.getItemMeta();
                if (meta != null && meta.hasCustomModelData()) {
                    String key = mat.name() + ":" + meta.getCustomModelData();
                    modelDataCounts.merge(key, amount, Integer::sum);
                }
            }

            for (AdvancementDefinition adv : applicable) {
                if (adv.getAdvancement() == null) continue;
                Material mat = adv.getFirstRequiredItem();
                int currentItemCount = 0;

                if (adv.hasCustomModelData()) {
                    currentItemCount = modelDataCounts.getOrDefault(mat.name() + ":" + adv.getCustomModelData(), 0);
                } else {
                    currentItemCount = materialCounts.getOrDefault(mat, 0);
                }

                if (currentItemCount <= 0) continue;

                // Count at most the required number of items
                int requiredCount = adv.getCount();
                int itemsToAdd = Math.min(currentItemCount, requiredCount);

                AdvancementCache cache = manager.getCache();
                int storedProgress = cache.getProgress(player, adv.getKey());

                // The grant and partial branches follow the same rules as checkObtainItems:
                // progress is capped at count and never decreases.
                if (storedProgress < requiredCount && itemsToAdd >= requiredCount) {
                    // Player has enough items - grant the advancement
                    for (int i = storedProgress; i < requiredCount; i++) {
                        cache.incrementProgress(player, adv.getKey());
                        if (adv.getAdvancement().getProgression(player) < requiredCount) {
                            adv.getAdvancement().incrementProgression(player);
                        }
                    }
                    tracker.grant(player, adv);
                    cache.completeProgress(player, adv.getKey());
                } else if (storedProgress < requiredCount) {
                    // Player has some items - update progress (but don't grant yet)
                    for (int i = storedProgress; i < itemsToAdd; i++) {
                        cache.incrementProgress(player, adv.getKey());
                        if (adv.getAdvancement().getProgression(player) < requiredCount) {
                            adv.getAdvancement().incrementProgression(player);
                        }
                    }
                }
            }
        });
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onRaidWin(org.bukkit.event.raid.RaidFinishEvent event) {
        org.bukkit.Raid raid = event.getRaid();
        if (raid.getStatus() != org.bukkit.Raid.RaidStatus.VICTORY) return;
        org.bukkit.World world = raid.getLocation().getWorld();
        if (world == null) return;
        // Every player in the raid's world gets the trigger
        for (org.bukkit.entity.Player player : world.getPlayers()) {
            tracker.trigger(player, "RAID_WIN");
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTargetBlockHit(org.bukkit.event.entity.ProjectileHitEvent event) {
        if (event.getHitBlock() == null) return;
        if (event.getHitBlock().getType() != Material.TARGET) return;
        if (!(event.getEntity().getShooter() instanceof Player player)) return;
        tracker.trigger(player, "TARGET_BLOCK");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBellRing(org.bukkit.event.block.BellRingEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        tracker.trigger(player, "BELL_RING");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCrossbowShot(org.bukkit.event.entity.EntityShootBowEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (event.getBow() == null || event.getBow().getType() != Material.CROSSBOW) return;
        tracker.trigger(player, "CROSSBOW_SHOT");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFireworkLaunch(org.bukkit.event.entity.ProjectileLaunchEvent event) {
        if (!(event.getEntity().getShooter() instanceof Player player)) return;
        if (!(event.getEntity() instanceof org.bukkit.entity.Firework)) return;
        tracker.trigger(player, "FIREWORK");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerSleep(org.bukkit.event.player.PlayerBedEnterEvent event) {
        if (event.getBedEnterResult() != org.bukkit.event.player.PlayerBedEnterEvent.BedEnterResult.OK) return;
        Player player = event.getPlayer();
        AdvancementManager manager = PremiumAdvancements.getInstance().getAdvancementManager();

        for (AdvancementDefinition adv : manager.getAdvancementsByTrigger("SLEEP")) {
            if (adv.hasBedColor()) {
                // Bed colour, e.g. "RED" for RED_BED
                String bedColor = event.getBed().getType().name().replace("_BED", "");
                if (!bedColor.equalsIgnoreCase(adv.getBedColor())) continue;
            }
            tracker.progress(player, adv, manager.getCache());
        }
    }

    private static boolean matchesSpawnEgg(String entityType, Material eggMaterial) {
        String matName = eggMaterial.name();
        // This accepts either the bare entity name or its spawn egg, so "ZOMBIE" matches ZOMBIE
        // and ZOMBIE_SPAWN_EGG.
        return entityType.equals(matName) || matName.equals(entityType + "_SPAWN_EGG");
    }

    /**
     * Cleans up player data.
     */
    public void removePlayer(UUID uuid) {
        // Every per-player map in this class is cleared here, so any new per-player map needs a
        // line of its own.
        tracker.clearPlayer(uuid);
        materialCountsOnOpen.remove(uuid);
        modelDataCountsOnOpen.remove(uuid);
        travelDistanceProgress.remove(uuid);
        lastLocations.remove(uuid);
        lastDimensions.remove(uuid);
        pendingDeathTriggers.remove(uuid);
        lastOnGround.remove(uuid);
        lastJumpTimes.remove(uuid);
        armorSnapshots.remove(uuid);
        pendingArmorEquips.remove(uuid);
        glideProgress.remove(uuid);
        swimProgress.remove(uuid);
        climbProgress.remove(uuid);
    }

    /**
     * Resets progression for specific triggers (commands).
     */
    public void resetTrigger(UUID uuid, String key) {
        tracker.resetTrigger(uuid, key);
    }
}
