package fenvadex;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Language manager: texts of languages/&lt;language&gt;.yml (config.yml "language", default en),
 * with the jar's copy of the file as defaults and '&amp;' colour codes turned into '§'.
 */
public class Messages {

    private static final String DEFAULT_LANGUAGE = "en";

    private final Plugin plugin;
    private final Set<String> reportedMissing = new HashSet<>();
    private YamlConfiguration texts;
    private String language;

    public Messages(Plugin plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        reportedMissing.clear();
        String wanted = plugin.getConfig().getString("language", DEFAULT_LANGUAGE).toLowerCase();

        File file = languageFile(wanted);
        if (file == null) {
            plugin.getLogger().warning(MessageFormatter.warning("Language '" + wanted + "' not found - using '"
                    + DEFAULT_LANGUAGE + "'"));
            wanted = DEFAULT_LANGUAGE;
            file = languageFile(wanted);
        }

        texts = file != null ? YamlConfiguration.loadConfiguration(file) : new YamlConfiguration();
        InputStream in = plugin.getResource("languages/" + wanted + ".yml");
        if (in != null) {
            texts.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8)));
        }
        language = wanted;
        plugin.getLogger().info(MessageFormatter.success("Language loaded: \u001B[36m" + language + "\u001B[0m"));
    }

    // The file of this language in the data folder, copied from the jar when it is missing there
    private File languageFile(String lang) {
        File file = new File(plugin.getDataFolder(), "languages/" + lang + ".yml");
        if (!file.exists() && plugin.getResource("languages/" + lang + ".yml") != null) {
            plugin.saveResource("languages/" + lang + ".yml", false);
        }
        return file.exists() ? file : null;
    }

    public String getLanguage() {
        return language;
    }

    public String getPrefix() {
        return get("prefix");
    }

    public String get(String key) {
        Object value = texts.get(key);
        String text;
        if (value instanceof List<?> lines) {
            text = ListJoiner.join(lines.stream().map(String::valueOf).toList(), "\n");
        } else if (value != null && !texts.isConfigurationSection(key)) {
            text = String.valueOf(value);
        } else {
            if (reportedMissing.add(key)) {
                plugin.getLogger().warning(MessageFormatter.warning("Missing message: " + key
                        + " (languages/" + language + ".yml)"));
            }
            return "§cMissing message: " + key;
        }
        return ChatColor.translateAlternateColorCodes('&', text.replace("\\n", "\n"));
    }

    public String get(String key, String... replacements) {
        String text = get(key);
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            String value = replacements[i + 1];
            text = text.replace(replacements[i], value != null ? value : "");
        }
        return text;
    }

    public String getMessage(String key, String... replacements) {
        return get(key, replacements);
    }

    public String format(String key, String... replacements) {
        return get(key, replacements);
    }

    public String getReplaced(String key, String placeholder, String value) {
        return get(key, placeholder, value);
    }
}
