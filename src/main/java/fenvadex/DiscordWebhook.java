/*
 * Builds a Discord embed announcing that a player completed an advancement, then posts it. The
 * on/off switch and the target URL come from the plugin's main config, while the embed layout
 * comes from webhook.yml. sendNotification first checks shouldNotify. buildPayload then resolves
 * each template through resolveTemplate and replacePlaceholders, writes the JSON by hand with
 * escapeJson, and hands it to WebhookClient.post. Any exception is logged as a warning rather than
 * thrown. Edits to webhook.yml take effect only after reloadConfig runs again.
 */
package fenvadex;

import java.io.File;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

import norveto.premiumAdvancements.PremiumAdvancements;

public class DiscordWebhook {

    /**
     * The single %s is filled with the Java player name; Bedrock players get a separate form in
     * getAvatarUrl.
     */
    private static final String AVATAR_URL_FORMAT = "https://mc-heads.net/avatar/%s/64";

    private final PremiumAdvancements plugin;
    /**
     * Holds the parsed webhook.yml, which supplies the embed layout only; reloadConfig replaces
     * it.
     */
    private FileConfiguration config;
    private File configFile;

    public DiscordWebhook(PremiumAdvancements plugin) {
        this.plugin = plugin;
        // Loads webhook.yml at construction, so buildPayload never reads a null config.
        reloadConfig();
    }

    /**
     * Copies the bundled webhook.yml into the data folder only when none exists, so user edits
     * survive, then parses whatever file is there.
     */
    public void reloadConfig() {
        configFile = new File(plugin.getDataFolder(), "webhook.yml");
        if (!configFile.exists()) {
            plugin.saveResource("webhook.yml", false);
        }
        config = YamlConfiguration.loadConfiguration(configFile);
    }

    /**
     * Read from the plugin's main config rather than webhook.yml; stays off unless the key is
     * explicitly true.
     */
    public boolean isEnabled() {
        return plugin.getConfig().getBoolean("webhook.enabled", false);
    }

    public String getUrl() {
        return plugin.getConfig().getString("webhook.url", "");
    }

    /**
     * All three must hold: the global switch is on, the advancement's own webhook flag is on, and
     * the URL is non-empty (a missing key yields "", which fails).
     */
    public boolean shouldNotify(AdvancementDefinition advancement) {
        if (!isEnabled()) return false;

        if (!advancement.isWebhookEnabled()) return false;

        String url = getUrl();
        if (url == null || url.isEmpty()) return false;

        return true;
    }

    public void sendNotification(Player player, AdvancementDefinition advancement) {
        if (!shouldNotify(advancement)) {
            return;
        }

        // Every exception from building or posting is caught here, so a failed webhook never
        // reaches the caller; only a warning naming the advancement key is logged.
        try {
            String payload = buildPayload(player, advancement);
            WebhookClient.post(getUrl(), payload);
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to send Discord webhook for '" + advancement.getKey() + "': " + e.getMessage());
        }
    }

    /**
     * Produces {"embeds":[{...}]}. Title, description and color are always written; author,
     * thumbnail, fields, image, footer and timestamp are added only when enabled and, where they
     * carry a value, non-empty.
     */
    private String buildPayload(Player player, AdvancementDefinition advancement) {
        String rewards = buildRewardsSummary(advancement);

        // Each template falls back to the given default when its key is absent, and then has
        // %player%, %advancement%, %description% and %rewards% substituted.
        String title = resolveTemplate("embed.title", "🏆 %player% completed %advancement%!", player, advancement, rewards);
        String description = resolveTemplate("embed.description", "> %description%", player, advancement, rewards);
        // Discord takes the color as a decimal integer, e.g. "#F5A623" becomes 16098851.
        int color = parseColor(config.getString("embed.color", "#F5A623"));
        boolean timestamp = config.getBoolean("embed.timestamp", true);

        boolean authorEnabled = config.getBoolean("embed.author.enabled", true);
        String authorName = resolveTemplate("embed.author.name", "%player%", player, advancement, rewards);
        String authorIconUrl = resolveTemplate("embed.author.icon_url", "", player, advancement, rewards);
        String authorUrl = resolveTemplate("embed.author.url", "", player, advancement, rewards);

        // When the author block is on but no icon is configured, the player's avatar fills in.
        if (authorEnabled && (authorIconUrl == null || authorIconUrl.isEmpty())) {
            authorIconUrl = getAvatarUrl(player);
        }

        boolean thumbnailEnabled = config.getBoolean("embed.thumbnail.enabled", true);
        String thumbnailUrl = resolveTemplate("embed.thumbnail.url", "", player, advancement, rewards);

        // The thumbnail gets the same avatar fallback when it is enabled but has no URL.
        if (thumbnailEnabled && (thumbnailUrl == null || thumbnailUrl.isEmpty())) {
            thumbnailUrl = getAvatarUrl(player);
        }

        boolean imageEnabled = config.getBoolean("embed.image.enabled", false);
        String imageUrl = resolveTemplate("embed.image.url", "", player, advancement, rewards);

        boolean footerEnabled = config.getBoolean("embed.footer.enabled", true);
        String footerText = resolveTemplate("embed.footer.text", "PremiumAdvancements", player, advancement, rewards);
        String footerIconUrl = resolveTemplate("embed.footer.icon_url", "", player, advancement, rewards);

        boolean rewardsFieldEnabled = config.getBoolean("embed.fields.rewards.enabled", true);
        String rewardsFieldName = resolveTemplate("embed.fields.rewards.name", "🎁 Rewards", player, advancement, rewards);
        String rewardsFieldValueConfig = config.getString("embed.fields.rewards.value", "auto");
        boolean rewardsFieldInline = config.getBoolean("embed.fields.rewards.inline", false);
        String noRewardsText = config.getString("embed.fields.rewards.empty_text", "*No rewards*");

        String rewardsFieldValue;
        // "auto", in any case, uses the generated summary and swaps its "None" sentinel for
        // empty_text; any other value is treated as a template.
        if ("auto".equalsIgnoreCase(rewardsFieldValueConfig)) {
            rewardsFieldValue = rewards.equals("None") ? noRewardsText : rewards;
        } else {
            rewardsFieldValue = replacePlaceholders(rewardsFieldValueConfig, player, advancement, rewards);
        }

        StringBuilder embed = new StringBuilder();
        embed.append("{");
        embed.append("\"title\":").append(escapeJson(title));
        embed.append(",\"description\":").append(escapeJson(description));
        embed.append(",\"color\":").append(color);

        // The author block is dropped entirely when its name resolves to empty, even if the block
        // is enabled.
        if (authorEnabled && authorName != null && !authorName.isEmpty()) {
            embed.append(",\"author\":{\"name\":").append(escapeJson(authorName));
            if (authorIconUrl != null && !authorIconUrl.isEmpty()) {
                embed.append(",\"icon_url\":").append(escapeJson(authorIconUrl));
            }
            if (authorUrl != null && !authorUrl.isEmpty()) {
                embed.append(",\"url\":").append(escapeJson(authorUrl));
            }
            embed.append("}");
        }

        if (thumbnailEnabled && thumbnailUrl != null && !thumbnailUrl.isEmpty()) {
            embed.append(",\"thumbnail\":{\"url\":").append(escapeJson(thumbnailUrl)).append("}");
        }

        List<String> fields = new ArrayList<>();
        if (rewardsFieldEnabled) {
            fields.add(buildField(rewardsFieldName, rewardsFieldValue, rewardsFieldInline));
        }

        // When no field is enabled, the fields key is left out rather than written as an empty
        // array.
        if (!fields.isEmpty()) {
            embed.append(",\"fields\":[");
            embed.append(String.join(",", fields));
            embed.append("]");
        }

        if (imageEnabled && imageUrl != null && !imageUrl.isEmpty()) {
            embed.append(",\"image\":{\"url\":").append(escapeJson(imageUrl)).append("}");
        }

        // Unlike the author block, the footer is written whenever it is enabled, even with empty
        // text.
        if (footerEnabled) {
            embed.append(",\"footer\":{\"text\":").append(escapeJson(footerText));
            if (footerIconUrl != null && !footerIconUrl.isEmpty()) {
                embed.append(",\"icon_url\":").append(escapeJson(footerIconUrl));
            }
            embed.append("}");
        }

        if (timestamp) {
            // Instant.toString gives an ISO-8601 UTC string, which is the form the embed timestamp
            // takes.
            embed.append(",\"timestamp\":").append(escapeJson(Instant.now().toString()));
        }

        embed.append("}");
        return "{\"embeds\":[" + embed + "]}";
    }

    private String resolveTemplate(String path, String defaultValue, Player player, AdvancementDefinition advancement, String rewards) {
        String template = config.getString(path, defaultValue);
        // Falls back to the default again if config still yields null, so placeholder replacement
        // always receives a string.
        if (template == null) template = defaultValue;
        return replacePlaceholders(template, player, advancement, rewards);
    }

    /**
     * Name and value are quoted and escaped, while inline is written as a bare JSON boolean.
     */
    private String buildField(String name, String value, boolean inline) {
        return "{"
                + "\"name\":" + escapeJson(name) + ","
                + "\"value\":" + escapeJson(value) + ","
                + "\"inline\":" + inline
                + "}";
    }

    /**
     * Adds one entry per reward, in the order commands, money, items, permissions, points, and
     * joins the entries as newline-separated bullets. For example, a command "give" plus 100.0
     * money yields "• `/give`" and "• **100.0 coins**" on two lines. Returns the literal "None"
     * when nothing applies, which buildPayload checks for.
     */
    private String buildRewardsSummary(AdvancementDefinition advancement) {
        List<String> rewards = new ArrayList<>();

        if (advancement.isCommandRewardsEnabled() && !advancement.getCommands().isEmpty()) {
            for (String cmd : advancement.getCommands()) {
                rewards.add("`/" + cmd + "`");
            }
        }

        if (advancement.isMoneyEnabled() && advancement.getMoneyReward() > 0.0) {
            rewards.add("**" + advancement.getMoneyReward() + " coins**");
        }

        if (advancement.hasItemRewards()) {
            for (ItemConfig item : advancement.getItemRewards()) {
                // An item without a custom name is listed by its material enum name.
                String name = item.getName() != null ? item.getName() : item.getMaterial().name();
                rewards.add(item.getAmount() + "× " + name);
            }
        }

        if (advancement.isPermissionRewardsEnabled() && advancement.hasPermissionRewards()) {
            for (String permission : advancement.getPermissionRewards()) {
                rewards.add("`" + permission + "` (permission)");
            }
        }

        if (advancement.hasPlayerPoints()) {
            rewards.add("**" + advancement.getPlayerPoints() + " points**");
        }

        if (rewards.isEmpty()) {
            return "None";
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rewards.size(); i++) {
            if (i > 0) sb.append("\n");
            sb.append("• ").append(rewards.get(i));
        }
        return sb.toString();
    }

    private String replacePlaceholders(String text, Player player, AdvancementDefinition advancement, String rewards) {
        // Null text becomes empty, and a null description is replaced with an empty string.
        if (text == null) return "";
        return text
                .replace("%player%", player.getName())
                .replace("%advancement%", advancement.getTitle())
                .replace("%description%", advancement.getDescription() != null ? advancement.getDescription() : "")
                .replace("%rewards%", rewards);
    }

    /**
     * Strips every '#' and parses the rest as base 16; input that fails to parse falls back to
     * 0xF5A623.
     */
    private int parseColor(String hex) {
        try {
            return Integer.parseInt(hex.replace("#", ""), 16);
        } catch (NumberFormatException e) {
            return 0xF5A623;
        }
    }

    /**
     * Reaches Floodgate through reflection, and only when that plugin is loaded and enabled. A
     * Bedrock player's gamertag is prefixed with a dot in the avatar path. Any reflection failure
     * is swallowed and falls back to the Java name.
     */
    private String getAvatarUrl(Player player) {
        try {
            org.bukkit.plugin.Plugin floodgate = Bukkit.getPluginManager().getPlugin("floodgate");
            if (floodgate != null && floodgate.isEnabled()) {
                Class<?> apiClass = Class.forName("org.geysermc.floodgate.api.FloodgateApi");
                Object api = apiClass.getMethod("getInstance").invoke(null);
                boolean isBedrock = (Boolean) apiClass.getMethod("isFloodgatePlayer", java.util.UUID.class)
                        .invoke(api, player.getUniqueId());

                if (isBedrock) {
                    Object bedrockPlayer = apiClass.getMethod("getPlayer", java.util.UUID.class)
                            .invoke(api, player.getUniqueId());
                    String gamertag = (String) bedrockPlayer.getClass().getMethod("getUsername").invoke(bedrockPlayer);
                    return String.format("https://mc-heads.net/avatar/.%s/64", gamertag);
                }
            }
        } catch (Exception ignored) {
        }
        return String.format(AVATAR_URL_FORMAT, player.getName());
    }

    private String escapeJson(String value) {
        if (value == null) return "\"\"";

        StringBuilder sb = new StringBuilder();
        sb.append("\"");
        for (char c : value.toCharArray()) {
            switch (c) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    if (c < ' ') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append("\"");
        return sb.toString();
    }
}
