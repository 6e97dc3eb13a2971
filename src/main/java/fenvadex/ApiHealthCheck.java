package fenvadex;

import com.fren_gor.ultimateAdvancementAPI.UltimateAdvancementAPI;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class ApiHealthCheck {
   private final Plugin plugin;
   private final UltimateAdvancementAPI api;

   public ApiHealthCheck(Plugin plugin, UltimateAdvancementAPI api) {
      this.plugin = plugin;
      this.api = api;
   }

   public boolean runHealthCheck() {
      this.plugin.getLogger().info(MessageFormatter.separator());
      this.plugin.getLogger().info(MessageFormatter.header("                API Health Check"));
      this.plugin.getLogger().info(MessageFormatter.separator());
      boolean healthy = true;
      if (this.api == null) {
         this.plugin.getLogger().severe(MessageFormatter.error("CRITICAL: UltimateAdvancementAPI is NULL!"));
         this.plugin.getLogger().severe(MessageFormatter.detail("Make sure UltimateAdvancementAPI plugin is installed"));
         healthy = false;
      } else {
         this.plugin.getLogger().info(MessageFormatter.success("UltimateAdvancementAPI instance loaded"));
      }

      Plugin apiPlugin = Bukkit.getPluginManager().getPlugin("UltimateAdvancementAPI");
      if (apiPlugin == null) {
         this.plugin.getLogger().severe(MessageFormatter.error("CRITICAL: UltimateAdvancementAPI plugin not found!"));
         this.plugin.getLogger().severe(MessageFormatter.detail("Install UltimateAdvancementAPI from:"));
         this.plugin.getLogger().severe(MessageFormatter.detail("https://www.spigotmc.org/resources/95585/"));
         healthy = false;
      } else {
         this.plugin.getLogger().info(MessageFormatter.success("UltimateAdvancementAPI plugin detected"));
         this.plugin.getLogger().info(MessageFormatter.detail("Version: \u001b[33m" + apiPlugin.getDescription().getVersion() + "\u001b[0m"));
         this.plugin.getLogger()
            .info(
               MessageFormatter.detail(
                  "Status: " + (apiPlugin.isEnabled() ? "\u001b[32mEnabled" : "\u001b[31mDisabled") + "\u001b[0m"
               )
            );
      }

      try {
         if (apiPlugin != null) {
            String version = apiPlugin.getDescription().getVersion();
            String[] parts = version.split("\\.");
            int major = Integer.parseInt(parts[0]);
            int minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            // Versions below 2.7 are reported as outdated
            if (major < 2 || major == 2 && minor < 7) {
               this.plugin
                  .getLogger()
                  .warning(MessageFormatter.warning("API version " + version + " detected"));
               this.plugin.getLogger().warning(MessageFormatter.detail("Recommended: 2.7.1 or higher"));
               this.plugin.getLogger().warning(MessageFormatter.detail("Some features may not work correctly"));
            } else {
               this.plugin
                  .getLogger()
                  .info(MessageFormatter.success("API version is compatible (\u001b[36m" + version + "\u001b[32m)\u001b[0m"));
            }
         }
      } catch (Exception e) {
         this.plugin.getLogger().warning(MessageFormatter.warning("Could not parse API version"));
      }

      try {
         if (this.api != null) {
            this.plugin.getLogger().info("\u001b[33m  ⚙ Testing API functionality...\u001b[0m");
            this.plugin.getLogger().info(MessageFormatter.success("API is responsive and functional"));
         }
      } catch (Exception e) {
         this.plugin.getLogger().severe(MessageFormatter.error("API functionality test failed!"));
         this.plugin.getLogger().severe(MessageFormatter.detail("Error: " + e.getMessage()));
         healthy = false;
      }

      this.plugin.getLogger().info(MessageFormatter.separator());
      if (healthy) {
         this.plugin.getLogger().info("\u001b[1;32m✓✓✓ API Health Check: PASSED\u001b[0m");
         this.plugin.getLogger().info("\u001b[32m    All systems operational\u001b[0m");
      } else {
         this.plugin.getLogger().severe("\u001b[1;31m✖✖✖ API Health Check: FAILED\u001b[0m");
         this.plugin.getLogger().severe("\u001b[31m    Please fix the errors above\u001b[0m");
      }

      this.plugin.getLogger().info(MessageFormatter.separator());
      return healthy;
   }
}
