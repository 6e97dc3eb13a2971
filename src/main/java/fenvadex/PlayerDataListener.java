/*
 * Keeps advancement progress in step between the plugin's database, its in-memory cache and the
 * advancement API across a player's session. When the API finishes loading a player, stored
 * completions are re-granted, saved partial progress that is ahead of the live value is replayed,
 * and the live progress is then copied into the cache. On quit, live progress above the cached
 * value and below completion is written to the database, and the player's cache entry is saved and
 * unloaded.
 */
package fenvadex;

import com.fren_gor.ultimateAdvancementAPI.events.PlayerLoadingCompletedEvent;
import com.fren_gor.ultimateAdvancementAPI.exceptions.UserNotLoadedException;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

import norveto.premiumAdvancements.PremiumAdvancements;

public class PlayerDataListener implements Listener {

    /**
     * MONITOR priority runs this after handlers of lower priority, so other listeners have
     * finished with the loaded player before progression is read or changed.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerLoadCompleted(PlayerLoadingCompletedEvent event) {
        Player player = event.getPlayer();
        AdvancementDatabase db = PremiumAdvancements.getInstance().getDatabase();
        AdvancementCache cache = PremiumAdvancements.getInstance().getAdvancementManager().getCache();

        // Re-grant advancements that are stored as completed
        List<String> granted = db.getAdvancements(player.getUniqueId());
        for (String key : granted) {
            AdvancementDefinition def = PremiumAdvancements.getInstance().getAdvancementManager().findAdvancement(key);
            if (def == null || def.getAdvancement() == null) continue;
            // Skipping granted advancements avoids adding the count's increments on top of a
            // completed one.
            if (def.getAdvancement().isGranted(player)) continue;
            int count = def.getCount();
            // The full count is applied as single increments, whatever the current progression is.
            for (int i = 0; i < count; i++) {
                def.getAdvancement().incrementProgression(player);
            }
        }

        // Restore partial progress that is ahead of the loaded state
        Map<String, Integer> savedProgress = db.getProgressMap(player.getUniqueId());
        for (Map.Entry<String, Integer> entry : savedProgress.entrySet()) {
            String advKey = entry.getKey();
            int saved = entry.getValue();
            // Keys in the granted list were already handled by the first loop.
            if (granted.contains(advKey)) continue;

            AdvancementDefinition def = PremiumAdvancements.getInstance().getAdvancementManager().findAdvancement(advKey);
            if (def == null || def.getAdvancement() == null || saved <= 0) continue;

            int current = def.getAdvancement().getProgression(player);
            int count = def.getCount();
            // Only values strictly between the live value and the count are replayed; for example
            // saved 3, current 1 and count 5 give two increments, ending at 3.
            if (saved > current && saved < count) {
                int toAdd = Math.min(saved - current, count - current);
                for (int i = 0; i < toAdd; i++) {
                    def.getAdvancement().incrementProgression(player);
                }
                PremiumAdvancements.getInstance().getLogger().info(
                    "Restored progress for " + player.getName() + " on '" + def.getTitle() + "': " + saved + "/" + count
                );
            }
        }

        // This pass runs after the restores, so the cache gets the live values, and zero progress
        // is never cached.
        for (Map.Entry<String, Integer> entry : savedProgress.entrySet()) {
            String advKey = entry.getKey();
            if (granted.contains(advKey)) continue;
            AdvancementDefinition def = PremiumAdvancements.getInstance().getAdvancementManager().findAdvancement(advKey);
            if (def == null || def.getAdvancement() == null) continue;
            int prog = def.getAdvancement().getProgression(player);
            if (prog > 0) {
                cache.setProgress(player, advKey, prog);
            }
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        GuiListener.clearPage(uuid);

        AdvancementCache cache = PremiumAdvancements.getInstance().getAdvancementManager().getCache();
        for (AdvancementDefinition def : PremiumAdvancements.getInstance().getAdvancementManager().getAdvancements().values()) {
            if (def.getAdvancement() == null) continue;
            // A player whose API data is not loaded is skipped for that advancement.
            try {
                if (def.getAdvancement().isGranted(player)) continue;
                int prog = def.getAdvancement().getProgression(player);
                int cached = cache.getProgress(player, def.getKey());
                // For example prog 4, cached 2 and count 5 stores 4, while prog 5 is not stored.
                if (prog > cached && prog < def.getCount()) {
                    PremiumAdvancements.getInstance().getDatabase().setProgress(uuid, def.getKey(), prog);
                }
            } catch (UserNotLoadedException e) { }
        }

        // An interrupt during the pause sets the thread's flag again instead of stopping the
        // handler.
        try { Thread.sleep(50); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        // Saving comes before unloading so the player's cached values are written before they are
        // removed.
        cache.savePlayer(player);
        cache.unloadPlayer(player);
    }
}
