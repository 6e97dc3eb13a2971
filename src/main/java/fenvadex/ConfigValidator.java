package fenvadex;

import java.io.File;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public class ConfigValidator {
   private final Plugin plugin;

   public ConfigValidator(Plugin plugin) {
      this.plugin = plugin;
   }

   public void validate() {
      this.plugin.getLogger().info(MessageFormatter.separator());
      this.plugin.getLogger().info(MessageFormatter.header("            Configuration Validation"));
      this.plugin.getLogger().info(MessageFormatter.separator());
      this.validateConfig();
      this.validateAdvancements();
      this.plugin.getLogger().info(MessageFormatter.separator());
      this.plugin.getLogger().info(MessageFormatter.success("Configuration validation completed!"));
      this.plugin.getLogger().info(MessageFormatter.separator());
   }

   private void validateConfig() {
      File configFile = new File(this.plugin.getDataFolder(), "config.yml");
      if (!configFile.exists()) {
         this.plugin.getLogger().warning(MessageFormatter.error("config.yml not found - Creating default..."));
         this.plugin.saveDefaultConfig();
         this.plugin.getLogger().info(MessageFormatter.success("config.yml created successfully"));
      } else {
         FileConfiguration config = YamlConfiguration.loadConfiguration(configFile);
         boolean corrupted = false;
         if (!config.isConfigurationSection("database")) {
            this.plugin.getLogger().warning(MessageFormatter.error("config.yml missing 'database' section"));
            corrupted = true;
         } else if (!config.contains("database.type")) {
            this.plugin.getLogger().warning(MessageFormatter.error("config.yml missing 'database.type'"));
            corrupted = true;
         }

         if (corrupted) {
            this.plugin.getLogger().warning(MessageFormatter.warning("config.yml is corrupted - Regenerating..."));
            configFile.delete();
            this.plugin.saveDefaultConfig();
            this.plugin.reloadConfig();
            this.plugin.getLogger().info(MessageFormatter.success("config.yml regenerated successfully"));
         } else {
            this.plugin.getLogger().info(MessageFormatter.success("config.yml is valid"));
         }
      }
   }

   private void validateAdvancements() {
      File folder = new File(this.plugin.getDataFolder(), "Advancements");
      if (!folder.exists()) {
         this.plugin.getLogger().warning(MessageFormatter.error("Advancements/ folder not found - Creating..."));
         folder.mkdirs();
         this.plugin.saveResource("Advancements/default.yml", false);
         this.plugin.getLogger().info(MessageFormatter.success("Advancements/ folder created with default.yml"));
      } else {
         File[] files = folder.listFiles((dir, name) -> name.toLowerCase().endsWith(".yml"));
         if (files != null && files.length != 0) {
            int advancementCount = 0;
            int tabCount = 0;

            for (File file : files) {
               FileConfiguration config = YamlConfiguration.loadConfiguration(file);
               String namespace = config.getString("tab.namespace");
               if (namespace == null || namespace.isEmpty()) {
                  this.plugin.getLogger().warning(MessageFormatter.warning(file.getName() + " has no 'tab.namespace'"));
                  continue;
               }

               tabCount++;
               if (config.isConfigurationSection("advancements")) {
                  advancementCount += config.getConfigurationSection("advancements").getKeys(false).size();
               }
            }

            this.plugin
               .getLogger()
               .info(
                  MessageFormatter.success(
                     "Advancements/ folder is valid (\u001b[36m" + tabCount + "\u001b[32m tabs, \u001b[36m" + advancementCount + "\u001b[32m advancements found)\u001b[0m"
                  )
               );
         } else {
            this.plugin.getLogger().warning(MessageFormatter.warning("Advancements/ folder is empty - Creating default.yml..."));
            this.plugin.saveResource("Advancements/default.yml", false);
            this.plugin.getLogger().info(MessageFormatter.success("default.yml created in Advancements/"));
         }
      }
   }
}
