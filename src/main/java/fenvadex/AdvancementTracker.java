package fenvadex;

import com.fren_gor.ultimateAdvancementAPI.exceptions.UserNotLoadedException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import norveto.premiumAdvancements.PremiumAdvancements;

/**
 * Counts progress towards custom advancements and hands out the rewards on completion.
 */
public class AdvancementTracker {

    // Completed advancement keys per player, loaded from the database on first use (read from async tasks too)
    private final Map<UUID, Set<String>> completed = new ConcurrentHashMap<>();
    // Last time a player progressed an advancement at a block location: "uuid|key|world:x:y:z" -> millis
    private final Map<String, Long> locationTimes = new ConcurrentHashMap<>();
    /**
     * One shared Random serves every pool pick and chance roll.
     */
    private final Random random = new Random();

    /**
     * Progresses every advancement of the given trigger type by one.
     */
    public void trigger(Player player, String mode) {
        AdvancementManager manager = PremiumAdvancements.getInstance().getAdvancementManager();
        for (AdvancementDefinition adv : manager.getAdvancementsByTrigger(mode)) {
            progress(player, adv, manager.getCache());
        }
    }

    public void progress(Player player, AdvancementDefinition adv, AdvancementCache cache) {
        progressBy(player, adv, cache, 1);
    }

    /**
     * Adds the amount to the player's progress (at most up to the required count) and grants at the count.
     */
    public void progressBy(Player player, AdvancementDefinition adv, AdvancementCache cache, int amount) {
        // Zero or negative amounts, and definitions not yet registered, change nothing.
        if (amount <= 0 || adv.getAdvancement() == null) return;
        try {
            // A completion recorded either here or in the advancement API stops further counting.
            if (isCompleted(player.getUniqueId(), adv.getKey()) || adv.getAdvancement().isGranted(player)) return;
            if (!meetsConditions(player, adv)) return;

            int required = adv.getCount();
            int current = cache.getProgress(player, adv.getKey());
            // Steps are capped at what remains. Example: required 10, current 8, amount 5 gives 2
            // increments. If already at or past the count, no increments run but the grant below
            // still happens.
            int steps = Math.min(amount, required - current);
            for (int i = 0; i < steps; i++) {
                current = cache.incrementProgress(player, adv.getKey());
            }
            // Capped so the API never receives more progress than the count.
            adv.getAdvancement().setProgression(player, Math.min(current, required));

            if (current >= required) {
                // grant is a no-op when the key is already in the completed set, so repeated calls
                // don't repeat rewards.
                grant(player, adv);
                cache.completeProgress(player, adv.getKey());
            } else if (PremiumAdvancements.getInstance().isActionbarShown() && adv.isShowActionBar()) {
                player.sendActionBar(PremiumAdvancements.getInstance().getLanguageManager().getMessage(
                        "progression.actionbar",
                        "{title}", adv.getTitle(),
                        "{current}", String.valueOf(current),
                        "{required}", String.valueOf(required)
                ));
            }
        } catch (UserNotLoadedException e) {
            // The API has not loaded the player yet: nothing is counted
        }
    }

    /**
     * Anti-exploit: the same block location counts once per player and advancement within the cooldown.
     */
    public boolean canTriggerAt(Player player, String key, Location location, long cooldownMs) {
        long now = System.currentTimeMillis();
        // Entries older than this call's cooldown are pruned on every call, across all players and
        // keys, so the map does not grow without bound.
        locationTimes.values().removeIf(time -> now - time >= cooldownMs);
        String id = player.getUniqueId() + "|" + key + "|" + location.getWorld().getName() + ":"
                + location.getBlockX() + ":" + location.getBlockY() + ":" + location.getBlockZ();
        // True only when no live entry exists. A repeat within the cooldown returns false and does
        // not extend the window.
        return locationTimes.putIfAbsent(id, now) == null;
    }

    public boolean isCompleted(UUID uuid, String key) {
        return completedOf(uuid).contains(key);
    }

    /**
     * Completion: grants the advancement once, stores it and gives the rewards it enables.
     */
    public void grant(Player player, AdvancementDefinition adv) {
        UUID uuid = player.getUniqueId();
        // add returns false when the key was already completed, which makes granting and rewards a
        // one-time action per player.
        if (!completedOf(uuid).add(adv.getKey())) return;
        PremiumAdvancements plugin = PremiumAdvancements.getInstance();

        // The API grant is skipped when the API already shows the advancement as granted, but
        // storage and rewards still run.
        if (adv.getAdvancement() != null && !adv.getAdvancement().isGranted(player)) {
            adv.getAdvancement().grant(player);
        }
        plugin.getDatabase().grantAdvancement(uuid, adv.getKey());
        giveRewards(player, adv);

        // The webhook call runs off the main thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> plugin.getDiscordWebhook().sendNotification(player, adv));
    }

    public void clearPlayer(UUID uuid) {
        completed.remove(uuid);
        // Removes every cooldown whose id begins with this player's UUID.
        locationTimes.keySet().removeIf(id -> id.startsWith(uuid + "|"));
    }

    /**
     * Forgets the completion and location cooldowns of one advancement.
     */
    public void resetTrigger(UUID uuid, String key) {
        Set<String> done = completed.get(uuid);
        if (done != null) {
            done.remove(key);
        }
        // The trailing "|" keeps key "a" from also clearing cooldowns of key "ab".
        locationTimes.keySet().removeIf(id -> id.startsWith(uuid + "|" + key + "|"));
    }

    /**
     * Brings the advancement up to the items the player holds; with no items to hold
     * (a PLACEHOLDER whose condition is met) the advancement is completed.
     */
    public void checkObtainItems(Player player, AdvancementDefinition adv) {
        if (adv.getAdvancement() == null || isCompleted(player.getUniqueId(), adv.getKey())) return;
        AdvancementCache cache = PremiumAdvancements.getInstance().getAdvancementManager().getCache();

        // With no item filter, held equals the count, so the advancement completes in one step.
        int held = adv.getCount();
        if (adv.hasRequiredItems()) {
            held = 0;
            for (ItemStack item : player.getInventory().getContents()) {
                if (item == null || !adv.getRequiredItems().contains(item.getType())) continue;
                if (adv.hasCustomModelData()) {
                    ItemMeta meta = item.getItemMeta();
                    // With a model data filter set, only stacks carrying exactly that value are
                    // counted.
                    if (meta == null || !meta.hasCustomModelData() || meta.getCustomModelData() != adv.getCustomModelData()) continue;
                }
                held += item.getAmount();
            }
        }

        int current = cache.getProgress(player, adv.getKey());
        // Progress only rises. Example: count 64 while holding 70 gives 64. Holding 20 with
        // progress already at 30 changes nothing.
        int target = Math.min(held, adv.getCount());
        if (target > current) {
            progressBy(player, adv, cache, target - current);
        }
    }

    private Set<String> completedOf(UUID uuid) {
        // The database is read once per player, and the result is kept in a concurrent set because
        // async tasks read it too.
        return completed.computeIfAbsent(uuid, id -> {
            Set<String> keys = ConcurrentHashMap.newKeySet();
            keys.addAll(PremiumAdvancements.getInstance().getDatabase().getAdvancements(id));
            return keys;
        });
    }

    // Worlds, permission and required advancements
    private boolean meetsConditions(Player player, AdvancementDefinition adv) {
        if (adv.hasWorlds() && !adv.getWorlds().contains(player.getWorld().getName())) return false;
        if (adv.hasPermission() && !player.hasPermission(adv.getPermission())) return false;
        // Requirements are checked against this tracker's completed set, so each must be done
        // before any progress counts.
        for (String required : adv.getRequirements()) {
            if (!isCompleted(player.getUniqueId(), required)) return false;
        }
        return true;
    }

    private void giveRewards(Player player, AdvancementDefinition adv) {
        PremiumAdvancements plugin = PremiumAdvancements.getInstance();

        if (adv.isCommandRewardsEnabled()) {
            for (String command : adv.getCommands()) {
                runCommand(command, player);
            }
        }

        if (adv.isMoneyEnabled() && adv.getMoneyReward() > 0) {
            EconomyHook.deposit(player, adv.getMoneyReward());
        }

        for (ItemConfig reward : adv.getItemRewards()) {
            player.getInventory().addItem(buildItem(reward));
        }

        // Permission rewards are skipped entirely when the LuckPerms hook is unavailable.
        if (adv.isPermissionRewardsEnabled() && plugin.getLuckPermsHook().isAvailable()) {
            for (String permission : adv.getPermissionRewards()) {
                plugin.getLuckPermsHook().addPermission(player.getUniqueId(), permission);
            }
        }

        if (adv.hasPlayerPoints() && plugin.getPlayerPointsHook().isAvailable()) {
            plugin.getPlayerPointsHook().give(player.getUniqueId(), adv.getPlayerPoints());
        }

        for (RewardPool pool : adv.getRewardPools()) {
            givePool(player, pool);
        }

        if (adv.isBroadcastOnCompletion() && adv.getBroadcastMessage() != null) {
            Bukkit.broadcastMessage(ChatColor.translateAlternateColorCodes('&',
                    adv.getBroadcastMessage().replace("%player%", player.getName())));
        }

        if (adv.isSoundEnabled()) {
            player.playSound(player.getLocation(), adv.getSound(), adv.getSoundVolume(), adv.getSoundPitch());
        }
    }

    // Draws the pool's picks by weight (each entry at most once), then rolls each pick's chance
    private void givePool(Player player, RewardPool pool) {
        List<RewardPool.PoolEntry> left = new ArrayList<>(pool.getEntries());
        // The number of picks is capped by the number of entries, since every drawn entry leaves
        // the list.
        for (int pick = 0; pick < pool.getPicks() && !left.isEmpty(); pick++) {
            int total = left.stream().mapToInt(RewardPool.PoolEntry::getWeight).sum();
            // A total weight of zero or less ends the pool early. nextInt would reject it.
            if (total <= 0) return;
            // Example: weights 3 and 1 give rolls 0 to 3. Rolls 0 to 2 pick the first entry and 3
            // picks the second.
            int roll = random.nextInt(total);
            // Starts at the last entry, so that entry is chosen if the loop never goes below zero.
            RewardPool.PoolEntry chosen = left.get(left.size() - 1);
            for (RewardPool.PoolEntry entry : left) {
                roll -= entry.getWeight();
                if (roll < 0) {
                    chosen = entry;
                    break;
                }
            }
            // The entry is removed before its chance roll, so a failed roll still uses up the
            // pick.
            left.remove(chosen);
            // A chance of 1.0 always passes and 0 never does.
            if (random.nextDouble() >= chosen.getChance()) continue;

            String command = chosen.getCommand();
            if (chosen.getDelay() > 0) {
                // The delay is given in server ticks.
                Bukkit.getScheduler().runTaskLater(PremiumAdvancements.getInstance(), () -> runCommand(command, player), chosen.getDelay());
            } else {
                runCommand(command, player);
            }
        }
    }

    private void runCommand(String command, Player player) {
        if (command == null || command.isEmpty()) return;
        // Runs as the console with %player% replaced by the player's name. Null or empty commands
        // are skipped.
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command.replace("%player%", player.getName()));
    }

    private ItemStack buildItem(ItemConfig reward) {
        ItemStack item = new ItemStack(reward.getMaterial(), reward.getAmount());
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            if (reward.getName() != null) {
                meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', reward.getName()));
            }
            if (reward.getLore() != null && !reward.getLore().isEmpty()) {
                meta.setLore(reward.getLore().stream().map(line -> ChatColor.translateAlternateColorCodes('&', line)).toList());
            }
            for (Map.Entry<String, Integer> enchant : reward.getEnchantments().entrySet()) {
                // Enchantment names are lowercased into the minecraft namespace. Names that don't
                // resolve are skipped.
                Enchantment enchantment = Enchantment.getByKey(NamespacedKey.minecraft(enchant.getKey().toLowerCase()));
                if (enchantment != null) {
                    // true lets the level go beyond the enchantment's normal maximum.
                    meta.addEnchant(enchantment, enchant.getValue(), true);
                }
            }
            if (reward.hasCustomModelData()) {
                meta.setCustomModelData(reward.getCustomModelData());
            }
            item.setItemMeta(meta);
        }
        return item;
    }
}
