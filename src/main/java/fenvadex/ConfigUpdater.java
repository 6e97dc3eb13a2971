/*
 * Brings the plugin's YAML files in the data folder into line with the defaults bundled in the
 * plugin jar. runUpdates creates or merges config.yml, merges adv-gui.yml only when present, and
 * for the language files replaces the live copy with the bundled one whenever their key paths
 * differ, copying any changed file into the backups folder first. Per-file added and removed
 * counts and the names of rewritten files build up in fields that printReport summarises and
 * hasUpdates and updatedFilesSummary expose. A separate .config-version file records the plugin
 * version so callers can decide whether to run updates, and pruneBackups trims the backups folder.
 */
package fenvadex;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public class ConfigUpdater {

    private final Plugin plugin;
    private final File backupsDir;
    private final File languagesDir;
    /**
     * Keyed by "config.yml"-style names or "languages/xx.yml", and insertion-ordered so the report
     * lists files in the order they were processed.
     */
    private final Map<String, Integer> addedCounts = new LinkedHashMap<>();
    /**
     * Only language files put entries here; printReport reads it with a default of 0 for merged
     * config files.
     */
    private final Map<String, Integer> removedCounts = new LinkedHashMap<>();
    /**
     * Holds bare file names such as "config.yml" or "en.yml"; unlike the two count maps,
     * runUpdates does not clear it, so it keeps every name rewritten since this instance was
     * built.
     */
    private final Set<String> updatedFiles = new LinkedHashSet<>();

    /**
     * Second resolution, shared by both backup paths; two backups of the same file within one
     * second get the same name and the later copy replaces the earlier one.
     */
    private final SimpleDateFormat backupDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");

    /**
     * Creates the backups and languages folders up front so later copies into them have a parent
     * directory.
     */
    public ConfigUpdater(Plugin plugin) {
        this.plugin = plugin;
        this.backupsDir = new File(plugin.getDataFolder(), "backups");
        this.languagesDir = new File(plugin.getDataFolder(), "languages");

        if (!backupsDir.exists()) backupsDir.mkdirs();
        if (!languagesDir.exists()) languagesDir.mkdirs();
    }

    public void runUpdates() {
        plugin.getLogger().info(MessageFormatter.separator());
        plugin.getLogger().info(MessageFormatter.title("         Configuration Update System"));
        plugin.getLogger().info(MessageFormatter.separator());

        // Clearing the counts makes printReport describe this run only.
        addedCounts.clear();
        removedCounts.clear();

        createOrUpdate("config.yml");
        updateIfExists("adv-gui.yml");

        updateLanguage("en.yml");
        updateLanguage("fr.yml");

        printReport();

        plugin.getLogger().info(MessageFormatter.separator());
    }

    /**
     * Unlike config.yml, a missing adv-gui.yml is never created from resources.
     */
    private void updateIfExists(String fileName) {
        File file = new File(plugin.getDataFolder(), fileName);
        if (!file.exists()) return;
        updateConfig(fileName);
    }

    private void createOrUpdate(String fileName) {
        File file = new File(plugin.getDataFolder(), fileName);

        // A freshly created file is recorded neither in addedCounts nor in updatedFiles, so a
        // first run reports everything as up to date.
        if (!file.exists()) {
            plugin.getLogger().info(MessageFormatter.info("Creating \u001B[33m" + fileName + "\u001B[0m from resources..."));
            plugin.saveResource(fileName, false);
            plugin.getLogger().info(MessageFormatter.success(fileName + " created"));
            return;
        }

        updateConfig(fileName);
    }

    private void updateConfig(String fileName) {
        File file = new File(plugin.getDataFolder(), fileName);

        try {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
            FileConfiguration defaultConfig = loadDefaultConfig(fileName);

            if (defaultConfig == null) {
                plugin.getLogger().warning(MessageFormatter.warning("No default " + fileName + " in resources, skipping..."));
                return;
            }

            // Counted before the merge mutates config, so the difference below measures what the
            // merge added.
            int keysBefore = collectKeys(config).size();
            boolean changed = mergeMissingKeys(config, defaultConfig, "");

            if (changed) {
                File backup = backupFile(file);
                plugin.getLogger().info(MessageFormatter.info("Backup created: \u001B[36m" + backup.getName() + "\u001B[0m"));

                // Bukkit's saveResource with replace=false will not overwrite an existing file, so
                // the old file is deleted before the bundled default is written back.
                file.delete();
                plugin.saveResource(fileName, false);

                // The file is rebuilt from the bundled default and then every leaf path of the
                // merged config is copied on top, so user values win and keys present only in the
                // user's file are kept; section paths are skipped because setting their leaves
                // recreates them.
                FileConfiguration newConfig = YamlConfiguration.loadConfiguration(file);
                for (String key : config.getKeys(true)) {
                    if (!config.isConfigurationSection(key)) newConfig.set(key, config.get(key));
                }
                newConfig.save(file);

                int keysAfter = collectKeys(newConfig).size();
                // Counts include section paths: a user file with 10 paths gaining a missing
                // section "gui" with 2 leaves gives 13 paths, so +3.
                int added = keysAfter - keysBefore;

                addedCounts.put(fileName, added);
                plugin.getLogger().info(MessageFormatter.success(fileName + " updated (\u001B[32m+" + added + " keys\u001B[0m)"));

                updatedFiles.add(fileName);
            } else {
                plugin.getLogger().info(MessageFormatter.info(fileName + " is up to date"));
            }
        } catch (Exception e) {
            plugin.getLogger().severe(MessageFormatter.error("Failed to update " + fileName + ": " + e.getMessage()));
            e.printStackTrace();
        }
    }

    private void updateLanguage(String langFile) {
        File customFile = new File(languagesDir, langFile);

        // When no bundled resource exists, in is null and nothing is created or logged as created.
        if (!customFile.exists()) {
            plugin.getLogger().info(MessageFormatter.info("Creating languages/\u001B[33m" + langFile + "\u001B[0m..."));
            try (InputStream in = plugin.getResource("languages/" + langFile)) {
                if (in != null) {
                    Files.copy(in, customFile.toPath());
                    plugin.getLogger().info(MessageFormatter.success("languages/" + langFile + " created"));
                }
            } catch (IOException e) {
                plugin.getLogger().warning(MessageFormatter.warning("Failed to create " + langFile));
            }
            return;
        }

        try {
            YamlConfiguration customConfig = YamlConfiguration.loadConfiguration(customFile);
            FileConfiguration defaultConfig = loadDefaultConfig("languages/" + langFile);

            if (defaultConfig == null) {
                plugin.getLogger().warning(MessageFormatter.warning("No default " + langFile + " in resources"));
                return;
            }

            // Compares full dotted paths, section nodes included: defaults {a, a.b, a.c} against
            // user {a, a.b, a.x} give new {a.c} and removed {a.x}, which triggers a rewrite.
            Set<String> existingKeys = collectKeys(customConfig);
            Set<String> defaultKeys = collectKeys(defaultConfig);

            Set<String> newKeys = new HashSet<>(defaultKeys);
            newKeys.removeAll(existingKeys);

            Set<String> removedKeys = new HashSet<>(existingKeys);
            removedKeys.removeAll(defaultKeys);

            if (!newKeys.isEmpty() || !removedKeys.isEmpty()) {
                // Named "en.yml.backup_<timestamp>" with no .yml ending; pruneBackups matches
                // these through the ".yml.backup_" substring.
                File backup = new File(backupsDir, langFile + ".backup_" + backupDateFormat.format(new Date()));
                Files.copy(customFile.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
                plugin.getLogger().info(MessageFormatter.info("Backup created: \u001B[36m" + backup.getName() + "\u001B[0m"));

                // The whole file is overwritten with the bundled copy, so the user's translated
                // values survive only in the backup just made.
                try (InputStream in = plugin.getResource("languages/" + langFile)) {
                    if (in != null) Files.copy(in, customFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }

                // The "languages/" prefix is what printReport checks to show its translation
                // notice.
                addedCounts.put("languages/" + langFile, newKeys.size());
                removedCounts.put("languages/" + langFile, removedKeys.size());

                updatedFiles.add(langFile);

                plugin.getLogger().info(MessageFormatter.success(langFile + " updated (\u001B[32m+" + newKeys.size() + " / \u001B[31m-" + removedKeys.size() + "\u001B[0m)"));
                plugin.getLogger().info("\u001B[33m  Your custom translations were backed up to: \u001B[36m" + backup.getName() + "\u001B[0m");
            } else {
                plugin.getLogger().info(MessageFormatter.info("languages/" + langFile + " is up to date"));
            }

        } catch (Exception e) {
            plugin.getLogger().severe(MessageFormatter.error("Failed to update " + langFile + ": " + e.getMessage()));
            e.printStackTrace();
        }
    }

    /**
     * Walks the top level of the defaults: a missing section is copied whole, an existing section
     * is merged recursively, and a missing leaf is copied. Existing leaf values are never
     * overwritten, but a user scalar sitting where the default has a section is replaced by that
     * section. prefix only shapes the logged path.
     */
    private boolean mergeMissingKeys(FileConfiguration config, FileConfiguration defaultConfig, String prefix) {
        boolean changed = false;

        for (String key : defaultConfig.getKeys(false)) {
            String fullKey = prefix.isEmpty() ? key : prefix + "." + key;

            if (defaultConfig.isConfigurationSection(key)) {
                if (!config.isConfigurationSection(key)) {
                    // getValues(true) copies the default section's full subtree in one step.
                    config.createSection(key, defaultConfig.getConfigurationSection(key).getValues(true));
                    plugin.getLogger().info("\u001B[33m  + Added section: \u001B[37m" + fullKey + "\u001B[0m");
                    changed = true;
                } else {
                    if (mergeSectionKeys(config.getConfigurationSection(key), defaultConfig.getConfigurationSection(key), fullKey)) {
                        changed = true;
                    }
                }
            } else {
                if (!config.contains(key)) {
                    config.set(key, defaultConfig.get(key));
                    plugin.getLogger().info("\u001B[33m  + Added key: \u001B[37m" + fullKey + "\u001B[36m = " + defaultConfig.get(key) + "\u001B[0m");
                    changed = true;
                }
            }
        }

        return changed;
    }

    /**
     * Same rules as mergeMissingKeys one level down; prefix is never empty here, so it is joined
     * with a dot unconditionally.
     */
    private boolean mergeSectionKeys(ConfigurationSection section, ConfigurationSection defaultSection, String prefix) {
        boolean changed = false;

        for (String key : defaultSection.getKeys(false)) {
            String fullKey = prefix + "." + key;

            if (defaultSection.isConfigurationSection(key)) {
                if (!section.isConfigurationSection(key)) {
                    section.createSection(key, defaultSection.getConfigurationSection(key).getValues(true));
                    plugin.getLogger().info("\u001B[33m  + Added section: \u001B[37m" + fullKey + "\u001B[0m");
                    changed = true;
                } else {
                    if (mergeSectionKeys(section.getConfigurationSection(key), defaultSection.getConfigurationSection(key), fullKey)) {
                        changed = true;
                    }
                }
            } else {
                if (!section.contains(key)) {
                    section.set(key, defaultSection.get(key));
                    plugin.getLogger().info("\u001B[33m  + Added key: \u001B[37m" + fullKey + "\u001B[36m = " + defaultSection.get(key) + "\u001B[0m");
                    changed = true;
                }
            }
        }

        return changed;
    }

    /**
     * Replaces every ".yml" in the name, so "adv-gui.yml" becomes "adv-gui_<timestamp>.yml";
     * REPLACE_EXISTING lets a same-second backup overwrite.
     */
    private File backupFile(File file) throws IOException {
        String timestamp = backupDateFormat.format(new Date());
        String backupName = file.getName().replace(".yml", "") + "_" + timestamp + ".yml";
        File backup = new File(backupsDir, backupName);
        Files.copy(file.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return backup;
    }

    /**
     * Returns every path, sections included: a: {b: 1, c: 2} yields {a, a.b, a.c}, which is 3
     * entries.
     */
    private Set<String> collectKeys(FileConfiguration config) {
        Set<String> keys = new HashSet<>();
        collectKeysRecursive(config, "", keys);
        return keys;
    }

    private void collectKeysRecursive(ConfigurationSection section, String prefix, Set<String> keys) {
        for (String key : section.getKeys(false)) {
            String fullKey = prefix.isEmpty() ? key : prefix + "." + key;
            keys.add(fullKey);

            if (section.isConfigurationSection(key)) {
                collectKeysRecursive(section.getConfigurationSection(key), fullKey, keys);
            }
        }
    }

    /**
     * getResource gives null for a missing resource, and the InputStreamReader constructor then
     * throws, so the catch turns an absent default into null.
     */
    private FileConfiguration loadDefaultConfig(String resourcePath) {
        try (InputStream in = plugin.getResource(resourcePath);
             InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return YamlConfiguration.loadConfiguration(reader);
        } catch (Exception e) {
            return null;
        }
    }

    private void printReport() {
        plugin.getLogger().info(MessageFormatter.separator());
        plugin.getLogger().info(MessageFormatter.title("            Update Report"));
        plugin.getLogger().info(MessageFormatter.separator());

        // Only files that were merged or rewritten in this run have entries, so empty maps mean
        // nothing changed.
        if (addedCounts.isEmpty() && removedCounts.isEmpty()) {
            plugin.getLogger().info("\u001B[32m  All configuration files are up to date!\u001B[0m");
        } else {
            plugin.getLogger().info("\u001B[32m  Configuration update completed!\u001B[0m");
            plugin.getLogger().info("");
            plugin.getLogger().info("\u001B[37m  Summary:\u001B[0m");

            int totalNewKeys = 0;
            int totalRemovedKeys = 0;

            // Iterates addedCounts only and looks up removals per file: config.yml +3 and
            // languages/en.yml +2/-1 total "+5 keys added / -1 removed".
            for (var entry : addedCounts.entrySet()) {
                String fileName = entry.getKey();
                int newKeys = entry.getValue();
                int removedKeys = removedCounts.getOrDefault(fileName, 0);

                plugin.getLogger().info("\u001B[33m    \u001B[37m" + fileName + ": " +
                        "\u001B[32m+" + newKeys + " new keys" +
                        (removedKeys > 0 ? "\u001B[31m / -" + removedKeys + " removed" : "") +
                        "\u001B[0m");

                totalNewKeys += newKeys;
                totalRemovedKeys += removedKeys;
            }

            plugin.getLogger().info("");
            plugin.getLogger().info("\u001B[32m  Total: " +
                    "\u001B[33m+" + totalNewKeys + " keys added" +
                    (totalRemovedKeys > 0 ? "\u001B[31m / -" + totalRemovedKeys + " removed" : "") +
                    "\u001B[0m");
            // A fixed path string, not derived from the plugin's data folder.
            plugin.getLogger().info("\u001B[36m  Backups saved in: \u001B[37mplugins/PremiumAdvancements/backups/\u001B[0m");

            if (addedCounts.keySet().stream().anyMatch(k -> k.startsWith("languages/"))) {
                plugin.getLogger().info("");
                plugin.getLogger().info("\u001B[1;33m  LANGUAGE FILES UPDATED!\u001B[0m");
                plugin.getLogger().info("\u001B[33m  Your custom translations were backed up.\u001B[0m");
                plugin.getLogger().info("\u001B[33m  Please re-apply your custom translations from the backup files.\u001B[0m");
            }
        }
    }

    /**
     * Maksimum 10 backups — slet ældre
     */
    public void pruneBackups() {
        // Matches config backups ("name_<timestamp>.yml") and language backups
        // ("xx.yml.backup_<timestamp>"); runUpdates never calls this, so callers must invoke it
        // themselves.
        File[] files = backupsDir.listFiles((dir, name) -> name.endsWith(".yml") || name.contains(".yml.backup_"));
        if (files == null || files.length <= 10) return;

        // Ascending by modification time puts the oldest first, so deleting the first files.length
        // - 10 entries keeps the ten newest, and 13 files lose 3.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));

        int toDelete = files.length - 10;
        for (int i = 0; i < toDelete; i++) {
            if (files[i].delete()) {
                plugin.getLogger().info(MessageFormatter.info("Deleted old backup: " + files[i].getName()));
            }
        }
    }

    /**
     * Returns true when the version file is missing, unreadable or differs after trimming from the
     * plugin version, so a downgrade also counts as outdated.
     */
    public boolean isVersionOutdated() {
        try {
            File versionFile = new File(plugin.getDataFolder(), ".config-version");
            String currentVersion = plugin.getDescription().getVersion();

            if (!versionFile.exists()) {
                return true;
            }

            String savedVersion = new String(Files.readAllBytes(versionFile.toPath()), StandardCharsets.UTF_8).trim();
            if (!savedVersion.equals(currentVersion)) {
                plugin.getLogger().info("\u001B[33m  Configuration version: \u001B[37m" + savedVersion + "\u001B[0m");
                plugin.getLogger().info("\u001B[33m  Plugin version: \u001B[37m" + currentVersion + "\u001B[0m");
                plugin.getLogger().info("\u001B[33m  Update needed!\u001B[0m");
                return true;
            }

            return false;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Writes the version with no trailing newline; if writing fails it is only logged, and
     * isVersionOutdated keeps returning true.
     */
    public void markConfigVersion() {
        try {
            File versionFile = new File(plugin.getDataFolder(), ".config-version");
            String currentVersion = plugin.getDescription().getVersion();
            Files.write(versionFile.toPath(), currentVersion.getBytes(StandardCharsets.UTF_8));
            plugin.getLogger().info(MessageFormatter.success("Configuration version marked as: \u001B[36m" + currentVersion + "\u001B[0m"));
        } catch (Exception e) {
            plugin.getLogger().warning(MessageFormatter.warning("Failed to update config version file"));
        }
    }

    /**
     * Covers every file rewritten since construction, not only in the latest run, because
     * updatedFiles is never cleared.
     */
    public boolean hasUpdates() {
        return !updatedFiles.isEmpty();
    }

    /**
     * Names come in first-update order, e.g. "config.yml, en.yml", with no "languages/" prefix on
     * language files.
     */
    public String updatedFilesSummary() {
        return String.join(", ", updatedFiles);
    }
}
