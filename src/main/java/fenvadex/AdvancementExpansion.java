package fenvadex;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

import norveto.premiumAdvancements.PremiumAdvancements;

/**
 * PlaceholderAPI expansion: %premiumadvancements_<params>%.
 * Advancement ids and tab namespaces contain underscores, so params are matched by prefix.
 */
public class AdvancementExpansion extends PlaceholderExpansion {

    private final PremiumAdvancements plugin;

    public AdvancementExpansion(PremiumAdvancements plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getIdentifier() {
        return "premiumadvancements";
    }

    @Override
    public String getAuthor() {
        return "Acme Software";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // true keeps the expansion registered when PlaceholderAPI reloads.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // Placeholders for a null player resolve to an empty string.
        if (player == null) return "";

        AdvancementManager manager = plugin.getAdvancementManager();
        AdvancementDatabase db = plugin.getDatabase();
        // Before the manager or database exists, every placeholder resolves to an empty string.
        if (manager == null || db == null) return "";
        UUID uuid = player.getUniqueId();

        // Everything after the prefix is taken whole as the tab namespace, so namespaces
        // containing underscores still resolve.
        if (params.startsWith("tab_completed_")) {
            AdvancementTabInfo tab = manager.getTab(params.substring("tab_completed_".length()));
            return tab == null ? "0" : String.valueOf(countCompletedIn(tab, db.getAdvancements(uuid)));
        }
        if (params.startsWith("tab_total_")) {
            AdvancementTabInfo tab = manager.getTab(params.substring("tab_total_".length()));
            return tab == null ? "0" : String.valueOf(tab.getAdvancementCount());
        }
        if (params.startsWith("tab_percent_")) {
            AdvancementTabInfo tab = manager.getTab(params.substring("tab_percent_".length()));
            if (tab == null) return "0";
            return String.valueOf(percent(countCompletedIn(tab, db.getAdvancements(uuid)), tab.getAdvancementCount()));
        }
        if (params.startsWith("progress_")) {
            AdvancementDefinition def = manager.findAdvancement(params.substring("progress_".length()));
            // An unknown advancement id renders as "0/0".
            if (def == null) return "0/0";
            return currentProgress(player, def) + "/" + def.getCount();
        }
        if (params.startsWith("completed_")) {
            AdvancementDefinition def = manager.findAdvancement(params.substring("completed_".length()));
            // An unknown advancement renders "false", the same as an incomplete one.
            return String.valueOf(def != null && db.hasAdvancement(uuid, def.getKey()));
        }
        if (params.startsWith("percent_")) {
            AdvancementDefinition def = manager.findAdvancement(params.substring("percent_".length()));
            if (def == null) return "0";
            return String.valueOf(percent(currentProgress(player, def), def.getCount()));
        }

        switch (params) {
            case "completed":
                return String.valueOf(db.getCompletedCount(uuid));
            case "total":
                return String.valueOf(manager.getAdvancements().size());
            case "percent":
                return String.valueOf(percent(db.getCompletedCount(uuid), manager.getAdvancements().size()));
            case "latest": {
                String latestKey = null;
                // The newest timestamp wins. Null timestamps are skipped, and on a tie the first
                // entry seen is kept.
                long latestTime = Long.MIN_VALUE;
                for (Map.Entry<String, Long> entry : db.getTimestamps(uuid).entrySet()) {
                    if (entry.getValue() != null && entry.getValue() > latestTime) {
                        latestTime = entry.getValue();
                        latestKey = entry.getKey();
                    }
                }
                if (latestKey == null) return "None";
                AdvancementDefinition def = manager.findAdvancement(latestKey);
                // A key with no loaded definition is shown raw instead of by title.
                return def != null ? def.getTitle() : latestKey;
            }
            case "ranking": {
                int own = db.getCompletedCount(uuid);
                // The rank is 1 plus the number of other players with strictly more completions,
                // so ties share a rank. Example: counts 5, 5, 3 give both 5s rank 1 and the 3 rank
                // 3.
                int rank = 1;
                for (Map.Entry<UUID, Integer> entry : db.getPlayerCounts().entrySet()) {
                    if (!entry.getKey().equals(uuid) && entry.getValue() > own) rank++;
                }
                return String.valueOf(rank);
            }
            default:
                // Returning null tells PlaceholderAPI that these params are not a known
                // placeholder.
                return null;
        }
    }

    /** Progress towards the advancement's amount; a completed advancement counts as full. */
    private int currentProgress(OfflinePlayer player, AdvancementDefinition def) {
        // Once the advancement is completed, progress shows as full, whatever counter remains.
        if (plugin.getDatabase().hasAdvancement(player.getUniqueId(), def.getKey())) {
            return def.getCount();
        }
        Player online = player.getPlayer();
        int current = online != null
                ? plugin.getAdvancementManager().getCache().getProgress(online, def.getKey())
                : plugin.getDatabase().getProgress(player.getUniqueId(), def.getKey());
        // Capped so the display never shows more than the count. Example: 12 of 10 shows 10/10.
        return Math.min(current, def.getCount());
    }

    private int countCompletedIn(AdvancementTabInfo tab, List<String> completed) {
        int count = 0;
        for (String key : tab.getAdvancementIds()) {
            if (completed.contains(key)) count++;
        }
        return count;
    }

    private int percent(int part, int whole) {
        // A whole of 0 or less gives 0 instead of dividing by zero. Example: 2 of 3 is 66.67,
        // which rounds to 67.
        return whole <= 0 ? 0 : (int) Math.round(part * 100.0 / whole);
    }
}
