package fenvadex;

import com.fren_gor.ultimateAdvancementAPI.advancement.BaseAdvancement;
import org.bukkit.Material;
import org.bukkit.Sound;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * One custom advancement as loaded from Advancements/*.yml.
 * The YAML key each field maps to is noted next to it (see AdvancementManager.parseAdvancement / saveTab).
 */
public class AdvancementDefinition {

    /**
     * The key is the only field with no setter. The database, the tracker's completed sets and
     * other definitions' requirement lists all refer to an advancement by this value.
     */
    private final String key;
    private String title;
    private String description;
    private Material icon;
    /**
     * Kept as a plain string. isPlaceholder compares it against "PLACEHOLDER" exactly, so case
     * matters.
     */
    private String triggerMode;

    // Trigger filters
    private int iconCustomModelData = -1;                                 // iconCustomModelData
    /**
     * A null dimension means no dimension filter. An empty string still counts as set.
     */
    private String dimension;                                             // dimension
    /**
     * These filter sets are LinkedHashSets, so they keep insertion order and ignore duplicates.
     * The getFirst* helpers rely on that order, and an empty set matches everything.
     */
    private final Set<Material> requiredBlocks = new LinkedHashSet<>();   // block
    private final Set<Material> requiredItems = new LinkedHashSet<>();    // itemType
    private final Set<String> requiredEntities = new LinkedHashSet<>();   // entity
    private final Set<Material> inputItems = new LinkedHashSet<>();       // inputItem
    private final Set<Material> outputItems = new LinkedHashSet<>();      // outputItem
    /**
     * -1 means no model data filter. hasCustomModelData accepts 0, so 0 is a real value that must
     * match exactly.
     */
    private int customModelData = -1;                                     // customModelData
    private String enchantmentType;                                       // enchantmentType
    private int minimumLevel;                                             // minimumLevel
    private String dimensionType;                                         // dimensionType
    private String travelMode;                                            // travelMode
    private double distanceRequired;                                      // distanceRequired
    private String villagerProfession;                                    // villagerProfession
    private String potionEffect;                                          // potionEffectType
    private int minAmplifier;                                             // minimumAmplifier
    private String deathCause;                                            // deathCause
    private String sheepColor;                                            // sheepColor
    private String bedColor;                                              // bedColor
    /**
     * This is the required progress for the tracker and the divisor for the percent placeholders.
     * With 0 or below, the first qualifying trigger grants at once, and the percent shows 0.
     */
    private int count = 1;                                               // amount

    // Command rewards
    private boolean commandRewardsEnabled;                                // hasReward
    private final List<String> commands = new ArrayList<>();              // rewards

    // Display
    private float x;                                                      // display.x
    private float y;                                                      // display.y
    private String frame = "TASK";
    private boolean showToast = true;
    private boolean announceInChat;                                       // display.announceChat
    private boolean showActionBar = true;                                 // display.showActionBar

    // Sound
    private boolean soundEnabled = true;                                  // sound.enabled
    private Sound sound = Sound.UI_TOAST_CHALLENGE_COMPLETE;
    private float soundVolume = 1.0f;
    private float soundPitch = 1.0f;

    // Other rewards
    private boolean moneyEnabled;                                         // money.enabled
    private double moneyReward;                                           // money.amount
    private final List<ItemConfig> itemRewards = new ArrayList<>();       // rewards-items
    private final List<String> permissionRewards = new ArrayList<>();     // rewards-permissions
    /**
     * Permission rewards need this flag and an available LuckPerms hook. Without either, the list
     * is ignored.
     */
    private boolean permissionRewardsEnabled;                             // rewards-permission-enabled
    /**
     * Only a value above 0 is paid out. 0 and negative values give nothing.
     */
    private int playerPoints;                                             // rewards-playerpoints
    private final List<RewardPool> rewardPools = new ArrayList<>();       // rewards-pools
    private boolean broadcastOnCompletion;                                // broadcast.enabled
    private String broadcastMessage;                                      // broadcast.message

    // Tree, visibility and conditions
    private String parent;                                                // connection.target
    /**
     * Keys of advancements the player must already have completed before this one counts any
     * progress.
     */
    private final List<String> requirements = new ArrayList<>();          // requires
    private boolean hidden;                                               // hidden
    private boolean webhookEnabled;                                       // webhook-enabled
    private String placeholder;                                           // placeholder
    private String placeholderValue;                                      // placeholderValue
    private String placeholderOperator;                                   // placeholderOperator
    private final List<String> worlds = new ArrayList<>();                // conditions.worlds
    private String permission;                                            // conditions.permission

    /**
     * Stays null until the advancement is registered. The tracker skips every definition whose
     * value is still null.
     */
    private BaseAdvancement advancement;

    public AdvancementDefinition(String key, String title, String description, Material icon, String triggerMode) {
        this.key = key;
        this.title = title;
        this.description = description;
        this.icon = icon;
        this.triggerMode = triggerMode;
    }

    public String getKey() { return key; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public Material getIcon() { return icon; }
    public void setIcon(Material icon) { this.icon = icon; }

    public String getTriggerMode() { return triggerMode; }
    public void setTriggerMode(String triggerMode) { this.triggerMode = triggerMode; }
    /**
     * Exact, case-sensitive match. A trigger mode of "placeholder" is not a placeholder
     * advancement.
     */
    public boolean isPlaceholder() { return "PLACEHOLDER".equals(triggerMode); }

    public int getIconCustomModelData() { return iconCustomModelData; }
    public void setIconCustomModelData(int iconCustomModelData) { this.iconCustomModelData = iconCustomModelData; }
    /**
     * Any negative value counts as unset, not only the default -1.
     */
    public boolean hasIconCustomModelData() { return iconCustomModelData >= 0; }

    public String getDimension() { return dimension; }
    public void setDimension(String dimension) { this.dimension = dimension; }
    public boolean hasDimension() { return dimension != null; }

    // ─── Block filter (YAML "block") ───────────────────────────

    public Set<Material> getRequiredBlocks() { return requiredBlocks; }
    /**
     * Copies the given elements into the existing set, so later changes to the argument don't
     * reach this definition. Null just empties the set.
     */
    public void setRequiredBlocks(Set<Material> blocks) { replace(requiredBlocks, blocks); }
    public void addRequiredBlock(Material material) { requiredBlocks.add(material); }
    public void removeRequiredBlock(Material material) { requiredBlocks.remove(material); }
    public void clearRequiredBlocks() { requiredBlocks.clear(); }
    public boolean hasRequiredBlocks() { return !requiredBlocks.isEmpty(); }
    /**
     * An empty filter matches any material, including null.
     */
    public boolean matchesRequiredBlock(Material material) { return requiredBlocks.isEmpty() || requiredBlocks.contains(material); }
    /**
     * Returns the earliest added block, or null when the filter is empty.
     */
    public Material getFirstRequiredBlock() { return requiredBlocks.isEmpty() ? null : requiredBlocks.iterator().next(); }
    /**
     * Single-value form of the filter. Null clears it, which means every block matches.
     */
    public void setRequiredBlock(Material material) {
        requiredBlocks.clear();
        if (material != null) requiredBlocks.add(material);
    }

    // ─── Item filter (YAML "itemType") ─────────────────────────

    public Set<Material> getRequiredItems() { return requiredItems; }
    public void setRequiredItems(Set<Material> items) { replace(requiredItems, items); }
    public void addRequiredItem(Material material) { requiredItems.add(material); }
    public void removeRequiredItem(Material material) { requiredItems.remove(material); }
    public void clearRequiredItems() { requiredItems.clear(); }
    public boolean hasRequiredItems() { return !requiredItems.isEmpty(); }
    /**
     * An empty filter matches any item type.
     */
    public boolean matchesRequiredItem(Material material) { return requiredItems.isEmpty() || requiredItems.contains(material); }
    public Material getFirstRequiredItem() { return requiredItems.isEmpty() ? null : requiredItems.iterator().next(); }
    public void setRequiredItem(Material material) {
        requiredItems.clear();
        if (material != null) requiredItems.add(material);
    }

    // ─── Entity filter (YAML "entity") ─────────────────────────

    public Set<String> getRequiredEntities() { return requiredEntities; }
    public void setRequiredEntities(Set<String> entities) { replace(requiredEntities, entities); }
    public void addRequiredEntity(String entity) { requiredEntities.add(entity); }
    public void removeRequiredEntity(String entity) { requiredEntities.remove(entity); }
    public void clearRequiredEntities() { requiredEntities.clear(); }
    public boolean hasRequiredEntities() { return !requiredEntities.isEmpty(); }
    /**
     * Entity names are compared as exact strings, so "zombie" and "ZOMBIE" are different entries.
     */
    public boolean matchesRequiredEntity(String entity) { return requiredEntities.isEmpty() || requiredEntities.contains(entity); }

    /**
     * Returns the live set, so changes made through it change this definition.
     */
    public Set<Material> getInputItems() { return inputItems; }
    public void setInputItems(Set<Material> items) { replace(inputItems, items); }
    public void addInputItem(Material material) { inputItems.add(material); }
    public boolean hasInputItems() { return !inputItems.isEmpty(); }

    public Set<Material> getOutputItems() { return outputItems; }
    public void setOutputItems(Set<Material> items) { replace(outputItems, items); }
    public void addOutputItem(Material material) { outputItems.add(material); }
    public boolean hasOutputItems() { return !outputItems.isEmpty(); }

    public int getCustomModelData() { return customModelData; }
    public void setCustomModelData(int customModelData) { this.customModelData = customModelData; }
    public boolean hasCustomModelData() { return customModelData >= 0; }

    public String getEnchantmentType() { return enchantmentType; }
    public void setEnchantmentType(String enchantmentType) { this.enchantmentType = enchantmentType; }

    public int getMinimumLevel() { return minimumLevel; }
    public void setMinimumLevel(int minimumLevel) { this.minimumLevel = minimumLevel; }

    public String getDimensionType() { return dimensionType; }
    public void setDimensionType(String dimensionType) { this.dimensionType = dimensionType; }

    public String getTravelMode() { return travelMode; }
    public void setTravelMode(String travelMode) { this.travelMode = travelMode; }

    public double getDistanceRequired() { return distanceRequired; }
    public void setDistanceRequired(double distanceRequired) { this.distanceRequired = distanceRequired; }

    public String getVillagerProfession() { return villagerProfession; }
    public void setVillagerProfession(String villagerProfession) { this.villagerProfession = villagerProfession; }
    public boolean hasVillagerProfession() { return villagerProfession != null; }

    public String getPotionEffect() { return potionEffect; }
    public void setPotionEffect(String potionEffect) { this.potionEffect = potionEffect; }
    public boolean hasPotionEffect() { return potionEffect != null; }

    public int getMinAmplifier() { return minAmplifier; }
    public void setMinAmplifier(int minAmplifier) { this.minAmplifier = minAmplifier; }

    public String getDeathCause() { return deathCause; }
    public void setDeathCause(String deathCause) { this.deathCause = deathCause; }
    /**
     * Here an empty string also counts as unset. Most other string filters treat only null as
     * unset.
     */
    public boolean hasDeathCause() { return deathCause != null && !deathCause.isEmpty(); }

    public String getSheepColor() { return sheepColor; }
    public void setSheepColor(String sheepColor) { this.sheepColor = sheepColor; }
    public boolean hasSheepColor() { return sheepColor != null; }

    public String getBedColor() { return bedColor; }
    public void setBedColor(String bedColor) { this.bedColor = bedColor; }
    public boolean hasBedColor() { return bedColor != null; }

    public int getCount() { return count; }
    public void setCount(int count) { this.count = count; }

    // ─── Command rewards ───────────────────────────────────────

    public boolean isCommandRewardsEnabled() { return commandRewardsEnabled; }
    public void setCommandRewardsEnabled(boolean commandRewardsEnabled) { this.commandRewardsEnabled = commandRewardsEnabled; }

    /**
     * Returns the live list. Commands added through it run on completion like any others.
     */
    public List<String> getCommands() { return commands; }
    public void setCommands(List<String> commands) { replace(this.commands, commands); }
    public void addCommand(String command) { commands.add(command); }

    // ─── Display ───────────────────────────────────────────────

    public float getX() { return x; }
    public void setX(float x) { this.x = x; }
    public float getY() { return y; }
    public void setY(float y) { this.y = y; }

    public String getFrame() { return frame; }
    public void setFrame(String frame) { this.frame = frame; }

    public boolean isShowToast() { return showToast; }
    public void setShowToast(boolean showToast) { this.showToast = showToast; }

    public boolean isAnnounceInChat() { return announceInChat; }
    public void setAnnounceInChat(boolean announceInChat) { this.announceInChat = announceInChat; }

    public boolean isShowActionBar() { return showActionBar; }
    public void setShowActionBar(boolean showActionBar) { this.showActionBar = showActionBar; }

    // ─── Sound ─────────────────────────────────────────────────

    public boolean isSoundEnabled() { return soundEnabled; }
    public void setSoundEnabled(boolean soundEnabled) { this.soundEnabled = soundEnabled; }

    public Sound getSound() { return sound; }
    public void setSound(Sound sound) { this.sound = sound; }

    public float getSoundVolume() { return soundVolume; }
    public void setSoundVolume(float soundVolume) { this.soundVolume = soundVolume; }
    public float getSoundPitch() { return soundPitch; }
    public void setSoundPitch(float soundPitch) { this.soundPitch = soundPitch; }

    // ─── Money, items, permissions, points, pools ──────────────

    public boolean isMoneyEnabled() { return moneyEnabled; }
    public void setMoneyEnabled(boolean moneyEnabled) { this.moneyEnabled = moneyEnabled; }

    public double getMoneyReward() { return moneyReward; }
    public void setMoneyReward(double moneyReward) { this.moneyReward = moneyReward; }

    public List<ItemConfig> getItemRewards() { return itemRewards; }
    public void setItemRewards(List<ItemConfig> items) { replace(itemRewards, items); }
    public void addItemReward(ItemConfig item) { itemRewards.add(item); }
    /**
     * Throws IndexOutOfBoundsException for an index outside the list.
     */
    public void removeItemReward(int index) { itemRewards.remove(index); }
    public boolean hasItemRewards() { return !itemRewards.isEmpty(); }

    public List<String> getPermissionRewards() { return permissionRewards; }
    public void setPermissionRewards(List<String> permissions) { replace(permissionRewards, permissions); }
    public void addPermissionReward(String permission) { permissionRewards.add(permission); }
    public boolean hasPermissionRewards() { return !permissionRewards.isEmpty(); }

    public boolean isPermissionRewardsEnabled() { return permissionRewardsEnabled; }
    public void setPermissionRewardsEnabled(boolean permissionRewardsEnabled) { this.permissionRewardsEnabled = permissionRewardsEnabled; }

    public int getPlayerPoints() { return playerPoints; }
    public void setPlayerPoints(int playerPoints) { this.playerPoints = playerPoints; }
    public boolean hasPlayerPoints() { return playerPoints > 0; }

    public List<RewardPool> getRewardPools() { return rewardPools; }
    public void setRewardPools(List<RewardPool> pools) { replace(rewardPools, pools); }
    public void addRewardPool(RewardPool pool) { rewardPools.add(pool); }
    public void removeRewardPool(int index) { rewardPools.remove(index); }
    public void clearRewardPools() { rewardPools.clear(); }
    public boolean hasRewardPools() { return !rewardPools.isEmpty(); }

    public boolean isBroadcastOnCompletion() { return broadcastOnCompletion; }
    public void setBroadcastOnCompletion(boolean broadcastOnCompletion) { this.broadcastOnCompletion = broadcastOnCompletion; }

    public String getBroadcastMessage() { return broadcastMessage; }
    public void setBroadcastMessage(String broadcastMessage) { this.broadcastMessage = broadcastMessage; }

    // ─── Tree, visibility, placeholder, conditions ─────────────

    public String getParent() { return parent; }
    public void setParent(String parent) { this.parent = parent; }
    /**
     * An empty string is treated the same as null here.
     */
    public boolean hasParent() { return parent != null && !parent.isEmpty(); }

    public List<String> getRequirements() { return requirements; }
    public void setRequirements(List<String> requires) { replace(requirements, requires); }
    public boolean hasRequirements() { return !requirements.isEmpty(); }

    public boolean isHidden() { return hidden; }
    public void setHidden(boolean hidden) { this.hidden = hidden; }

    public boolean isWebhookEnabled() { return webhookEnabled; }
    public void setWebhookEnabled(boolean webhookEnabled) { this.webhookEnabled = webhookEnabled; }

    public String getPlaceholder() { return placeholder; }
    public void setPlaceholder(String placeholder) { this.placeholder = placeholder; }
    public boolean hasPlaceholder() { return placeholder != null; }

    public String getPlaceholderValue() { return placeholderValue; }
    public void setPlaceholderValue(String placeholderValue) { this.placeholderValue = placeholderValue; }
    public boolean hasPlaceholderValue() { return placeholderValue != null; }

    public String getPlaceholderOperator() { return placeholderOperator; }
    public void setPlaceholderOperator(String placeholderOperator) { this.placeholderOperator = placeholderOperator; }

    public List<String> getWorlds() { return worlds; }
    public void setWorlds(List<String> worlds) { replace(this.worlds, worlds); }
    public boolean hasWorlds() { return !worlds.isEmpty(); }

    public String getPermission() { return permission; }
    public void setPermission(String permission) { this.permission = permission; }
    /**
     * An empty string means no permission is required.
     */
    public boolean hasPermission() { return permission != null && !permission.isEmpty(); }

    public BaseAdvancement getAdvancement() { return advancement; }
    public void setAdvancement(BaseAdvancement advancement) { this.advancement = advancement; }

    // Setters copy: callers pass Set.of/List.of or another definition's collections
    private static <T> void replace(Collection<T> target, Collection<? extends T> source) {
        // Without this check, passing a definition its own collection would clear it before
        // copying, leaving it empty.
        if (target == source) return;
        target.clear();
        // A null source leaves the collection empty.
        if (source != null) target.addAll(source);
    }
}
