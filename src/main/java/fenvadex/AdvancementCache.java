package fenvadex;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import norveto.premiumAdvancements.PremiumAdvancements;

public class AdvancementCache {
   private final AdvancementDatabase storage;
   private final Map<UUID, Map<String, Integer>> cache = new ConcurrentHashMap<>();
   // Progress changed since the last periodic flush
   private final Map<UUID, Map<String, Integer>> dirtyCache = new ConcurrentHashMap<>();
   private boolean shuttingDown = false;

   public AdvancementCache(AdvancementDatabase storage) {
      this.storage = storage;
      Bukkit.getScheduler().runTaskTimerAsynchronously(PremiumAdvancements.getInstance(), this::flushDirty, 600L, 600L);
   }

   public void markShuttingDown() {
      this.shuttingDown = true;
      PremiumAdvancements.getInstance().getLogger().info("PlayerProgressManager marked as shutting down - switching to synchronous saves");
   }

   public void loadPlayer(Player player) {
      UUID playerId = player.getUniqueId();
      if (!this.cache.containsKey(playerId)) {
         Bukkit.getScheduler().runTaskAsynchronously(PremiumAdvancements.getInstance(), () -> {
            Map<String, Integer> stored = this.storage.getProgressMap(playerId);
            this.cache.putIfAbsent(playerId, new ConcurrentHashMap<>(stored));
         });
      }
   }

   public void setProgress(Player player, String key, int value) {
      UUID playerId = player.getUniqueId();
      this.cache.computeIfAbsent(playerId, id -> new ConcurrentHashMap<>(this.storage.getProgressMap(id)));
      this.cache.get(playerId).put(key, value);
   }

   public void savePlayer(Player player) {
      UUID playerId = player.getUniqueId();
      Map<String, Integer> progressMap = this.cache.get(playerId);
      if (progressMap != null && !progressMap.isEmpty()) {
         if (this.shuttingDown) {
            for (Map.Entry<String, Integer> entry : progressMap.entrySet()) {
               try {
                  this.storage.setProgress(playerId, entry.getKey(), entry.getValue());
               } catch (Exception e) {
                  PremiumAdvancements.getInstance().getLogger().warning("Failed to save progress during shutdown: " + e.getMessage());
               }
            }
         } else {
            Bukkit.getScheduler()
               .runTaskAsynchronously(
                  PremiumAdvancements.getInstance(),
                  () -> {
                     for (Map.Entry<String, Integer> entry : progressMap.entrySet()) {
                        this.storage.setProgress(playerId, entry.getKey(), entry.getValue());
                     }
                  }
               );
         }
      }
   }

   public void flushDirty() {
      if (!this.dirtyCache.isEmpty()) {
         // Entries are removed one by one once saved, unless they changed meanwhile
         Map<UUID, Map<String, Integer>> pending = new HashMap<>(this.dirtyCache);

         for (Map.Entry<UUID, Map<String, Integer>> entry : pending.entrySet()) {
            UUID playerId = entry.getKey();

            for (Map.Entry<String, Integer> progress : entry.getValue().entrySet()) {
               try {
                  this.storage.setProgress(playerId, progress.getKey(), progress.getValue());
               } catch (Exception e) {
                  PremiumAdvancements.getInstance()
                     .getLogger()
                     .warning("Failed to save progress for " + playerId + ": " + e.getMessage());
               }
               entry.getValue().remove(progress.getKey(), progress.getValue());
            }
         }
      }
   }

   public void unloadPlayer(Player player) {
      this.savePlayer(player);
      UUID playerId = player.getUniqueId();
      this.cache.remove(playerId);
      this.dirtyCache.remove(playerId);
   }

   public int incrementProgress(Player player, String key) {
      UUID playerId = player.getUniqueId();
      this.cache.computeIfAbsent(playerId, id -> new ConcurrentHashMap<>(this.storage.getProgressMap(id)));
      Map<String, Integer> progressMap = this.cache.get(playerId);
      int value = progressMap.getOrDefault(key, 0) + 1;
      progressMap.put(key, value);
      this.dirtyCache.putIfAbsent(playerId, new ConcurrentHashMap<>());
      this.dirtyCache.get(playerId).put(key, value);
      return value;
   }

   // Writes the final progress of a granted advancement right away instead of at the next flush
   public void completeProgress(Player player, String key) {
      UUID playerId = player.getUniqueId();
      Map<String, Integer> progressMap = this.cache.get(playerId);
      if (progressMap != null && progressMap.containsKey(key)) {
         if (this.dirtyCache.containsKey(playerId)) {
            this.dirtyCache.get(playerId).remove(key);
         }

         this.storage.setProgress(playerId, key, progressMap.get(key));
      }
   }

   public int getProgress(Player player, String key) {
      UUID playerId = player.getUniqueId();
      if (!this.cache.containsKey(playerId)) {
         Map<String, Integer> stored = this.storage.getProgressMap(playerId);
         this.cache.put(playerId, new ConcurrentHashMap<>(stored));
      }

      return this.cache.get(playerId).getOrDefault(key, 0);
   }

   public void resetProgress(Player player, String key) {
      UUID playerId = player.getUniqueId();
      if (this.cache.containsKey(playerId)) {
         this.cache.get(playerId).remove(key);
      }

      this.storage.resetProgress(playerId, key);
      if (this.dirtyCache.containsKey(playerId)) {
         this.dirtyCache.get(playerId).remove(key);
      }
   }

   public void resetPlayer(Player player) {
      UUID playerId = player.getUniqueId();
      Map<String, Integer> stored = this.storage.getProgressMap(playerId);
      Map<String, Integer> cached = this.cache.get(playerId);
      if (cached != null) {
         cached.clear();
      }

      Set<String> keys = new HashSet<>();
      if (cached != null) {
         keys.addAll(cached.keySet());
      }

      keys.addAll(stored.keySet());
      if (this.shuttingDown) {
         for (String key : keys) {
            this.storage.resetProgress(playerId, key);
         }
      } else {
         for (String key : keys) {
            this.storage.resetProgress(playerId, key);
         }
      }

      this.dirtyCache.remove(playerId);
   }

   public void saveAll() {
      this.shuttingDown = true;
      this.flushDirty();

      for (Map.Entry<UUID, Map<String, Integer>> entry : this.cache.entrySet()) {
         UUID playerId = entry.getKey();

         for (Map.Entry<String, Integer> progress : entry.getValue().entrySet()) {
            try {
               this.storage.setProgress(playerId, progress.getKey(), progress.getValue());
            } catch (Exception e) {
               PremiumAdvancements.getInstance().getLogger().warning("Failed to save progress during shutdown: " + e.getMessage());
            }
         }
      }
   }
}
