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
 * Several members keep the names of the fields they once were; the YAML key each one maps to
 * is noted next to it (see AdvancementManager.parseAdvancement / saveTab).
 */
public class AdvancementDefinition {

    private final String key;
    private String title;
    private String description;
    private Material icon;
    private String triggerMode;

    // Trigger filters
    private int order = -1;                       // iconCustomModelData
    private String textureKey;                    // dimension
    private final Set<Material> requiredItems = new LinkedHashSet<>();    // block
    private final Set<Material> requiredBlocks = new LinkedHashSet<>();   // itemType
    private final Set<String> requiredTags = new LinkedHashSet<>();       // entity
    private final Set<Material> requiredEntities = new LinkedHashSet<>(); // inputItem
    private final Set<Material> requiredCrafts = new LinkedHashSet<>();   // outputItem
    private int threshold = -1;                   // customModelData
    private String rootLabel;                     // enchantmentType
    private int rowIndex;                         // minimumLevel
    private String columnName;                    // dimensionType
    private String fileName;                      // travelMode
    private double weight;                        // distanceRequired
    private String group;                         // villagerProfession
    private String hint;                          // potionEffectType
    private int tier;                             // minimumAmplifier
    private String command;                       // deathCause
    private String headerText;                    // sheepColor
    private String lockedDescription;             // bedColor
    private int count = 1;                        // amount

    // Command rewards
    private boolean secret;                       // hasReward
    private final List<String> commands = new ArrayList<>();              // rewards

    // Display
    private float width;                          // display.x
    private float height;                         // display.y
    private String frame = "TASK";
    private boolean showToast = true;
    private boolean hidden;                       // display.announceChat
    private boolean announceInChat = true;        // display.showActionBar

    // Sound
    private boolean showNotification = true;      // sound.enabled
    private Sound sound = Sound.UI_TOAST_CHALLENGE_COMPLETE;
    private float soundVolume = 1.0f;
    private float soundPitch = 1.0f;

    // Other rewards
    private boolean repeatable;                   // money.enabled
    private double goal;                          // money.amount
    private final List<ItemConfig> itemRewards = new ArrayList<>();       // rewards-items
    private final List<String> messages = new ArrayList<>();              // rewards-permissions
    private boolean grantOnJoin;                  // rewards-permission-enabled
    private int experience;                       // rewards-playerpoints
    private final List<RewardPool> criteria = new ArrayList<>();          // rewards-pools
    private boolean autoGrant;                    // broadcast.enabled
    private String completionMessage;             // broadcast.message

    // Tree, visibility and conditions
    private String parent;                        // connection.target
    private final List<String> lore = new ArrayList<>();                  // requires
    private boolean announced;                    // hidden
    private boolean hiddenInTab;                  // webhook-enabled
    private String announcement;                  // placeholder
    private String subtitle;                      // placeholderValue
    private String footer;                        // placeholderOperator
    private final List<String> extraLore = new ArrayList<>();             // conditions.worlds
    private String permission;                    // conditions.permission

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
    public boolean isPlaceholder() { return "PLACEHOLDER".equals(triggerMode); }

    public int getOrder() { return order; }
    public void setOrder(int order) { this.order = order; }
    public boolean hasOrder() { return order >= 0; }

    public String getTextureKey() { return textureKey; }
    public void setTextureKey(String textureKey) { this.textureKey = textureKey; }
    public boolean hasTextureKey() { return textureKey != null; }

    // ─── Block filter (YAML "block") ───────────────────────────

    public Set<Material> getRequiredItems() { return requiredItems; }
    public void setRequiredItems(Set<Material> items) { replace(requiredItems, items); }
    public void addRequiredItem(Material material) { requiredItems.add(material); }
    public void removeRequiredItem(Material material) { requiredItems.remove(material); }
    public void clearRequiredItems() { requiredItems.clear(); }
    public boolean hasRequiredItems() { return !requiredItems.isEmpty(); }
    public boolean matchesRequiredItem(Material material) { return requiredItems.isEmpty() || requiredItems.contains(material); }
    public Material getFirstRequiredItem() { return requiredItems.isEmpty() ? null : requiredItems.iterator().next(); }
    public void setRequiredItem(Material material) {
        requiredItems.clear();
        if (material != null) requiredItems.add(material);
    }

    // ─── Item filter (YAML "itemType") ─────────────────────────

    public Set<Material> getRequiredBlocks() { return requiredBlocks; }
    public void setRequiredBlocks(Set<Material> blocks) { replace(requiredBlocks, blocks); }
    public void addRequiredBlock(Material material) { requiredBlocks.add(material); }
    public void removeRequiredBlock(Material material) { requiredBlocks.remove(material); }
    public void clearRequiredBlocks() { requiredBlocks.clear(); }
    public boolean hasRequiredBlocks() { return !requiredBlocks.isEmpty(); }
    public boolean matchesRequiredBlock(Material material) { return requiredBlocks.isEmpty() || requiredBlocks.contains(material); }
    public Material getFirstRequiredBlock() { return requiredBlocks.isEmpty() ? null : requiredBlocks.iterator().next(); }
    public void setRequiredBlock(Material material) {
        requiredBlocks.clear();
        if (material != null) requiredBlocks.add(material);
    }

    // ─── Entity filter (YAML "entity") ─────────────────────────

    public Set<String> getRequiredTags() { return requiredTags; }
    public void setRequiredTags(Set<String> tags) { replace(requiredTags, tags); }
    public void addRequiredTag(String tag) { requiredTags.add(tag); }
    public void removeRequiredTag(String tag) { requiredTags.remove(tag); }
    public void clearRequiredTags() { requiredTags.clear(); }
    public boolean hasRequiredTags() { return !requiredTags.isEmpty(); }
    public boolean matchesRequiredTag(String tag) { return requiredTags.isEmpty() || requiredTags.contains(tag); }

    public Set<Material> getRequiredEntities() { return requiredEntities; }
    public void setRequiredEntities(Set<Material> entities) { replace(requiredEntities, entities); }
    public void addRequiredEntity(Material material) { requiredEntities.add(material); }
    public boolean hasRequiredEntities() { return !requiredEntities.isEmpty(); }

    public Set<Material> getRequiredCrafts() { return requiredCrafts; }
    public void setRequiredCrafts(Set<Material> crafts) { replace(requiredCrafts, crafts); }
    public void addRequiredCraft(Material material) { requiredCrafts.add(material); }
    public boolean hasRequiredCrafts() { return !requiredCrafts.isEmpty(); }

    public int getThreshold() { return threshold; }
    public void setThreshold(int threshold) { this.threshold = threshold; }
    public boolean hasThreshold() { return threshold >= 0; }

    public String getRootLabel() { return rootLabel; }
    public void setRootLabel(String rootLabel) { this.rootLabel = rootLabel; }

    public int getRowIndex() { return rowIndex; }
    public void setRowIndex(int rowIndex) { this.rowIndex = rowIndex; }

    public String getColumnName() { return columnName; }
    public void setColumnName(String columnName) { this.columnName = columnName; }

    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }

    public double getWeight() { return weight; }
    public void setWeight(double weight) { this.weight = weight; }

    public String getGroup() { return group; }
    public void setGroup(String group) { this.group = group; }
    public boolean hasGroup() { return group != null; }

    public String getHint() { return hint; }
    public void setHint(String hint) { this.hint = hint; }
    public boolean hasHint() { return hint != null; }

    public int getTier() { return tier; }
    public void setTier(int tier) { this.tier = tier; }

    public String getCommand() { return command; }
    public void setCommand(String command) { this.command = command; }
    public boolean hasCommand() { return command != null && !command.isEmpty(); }

    public String getHeaderText() { return headerText; }
    public void setHeaderText(String headerText) { this.headerText = headerText; }
    public boolean hasHeaderText() { return headerText != null; }

    public String getLockedDescription() { return lockedDescription; }
    public void setLockedDescription(String lockedDescription) { this.lockedDescription = lockedDescription; }
    public boolean hasLockedDescription() { return lockedDescription != null; }

    public int getCount() { return count; }
    public void setCount(int count) { this.count = count; }

    // ─── Command rewards ───────────────────────────────────────

    public boolean isSecret() { return secret; }
    public void setSecret(boolean secret) { this.secret = secret; }

    public List<String> getCommands() { return commands; }
    public void setCommands(List<String> commands) { replace(this.commands, commands); }
    public void addCommand(String command) { commands.add(command); }

    // ─── Display ───────────────────────────────────────────────

    public float getWidth() { return width; }
    public void setWidth(float width) { this.width = width; }
    public float getHeight() { return height; }
    public void setHeight(float height) { this.height = height; }

    public String getFrame() { return frame; }
    public void setFrame(String frame) { this.frame = frame; }

    public boolean isShowToast() { return showToast; }
    public void setShowToast(boolean showToast) { this.showToast = showToast; }

    public boolean isHidden() { return hidden; }
    public void setHidden(boolean hidden) { this.hidden = hidden; }

    public boolean isAnnounceInChat() { return announceInChat; }
    public void setAnnounceInChat(boolean announceInChat) { this.announceInChat = announceInChat; }

    // ─── Sound ─────────────────────────────────────────────────

    public boolean isShowNotification() { return showNotification; }
    public void setShowNotification(boolean showNotification) { this.showNotification = showNotification; }

    public Sound getSound() { return sound; }
    public void setSound(Sound sound) { this.sound = sound; }

    public float getSoundVolume() { return soundVolume; }
    public void setSoundVolume(float soundVolume) { this.soundVolume = soundVolume; }
    public float getSoundPitch() { return soundPitch; }
    public void setSoundPitch(float soundPitch) { this.soundPitch = soundPitch; }

    // ─── Money, items, permissions, points, pools ──────────────

    public boolean isRepeatable() { return repeatable; }
    public void setRepeatable(boolean repeatable) { this.repeatable = repeatable; }

    public double getGoal() { return goal; }
    public void setGoal(double goal) { this.goal = goal; }

    public List<ItemConfig> getItemRewards() { return itemRewards; }
    public void setItemRewards(List<ItemConfig> items) { replace(itemRewards, items); }
    public void addItemReward(ItemConfig item) { itemRewards.add(item); }
    public void removeItemReward(int index) { itemRewards.remove(index); }
    public boolean hasItemRewards() { return !itemRewards.isEmpty(); }

    public List<String> getMessages() { return messages; }
    public void setMessages(List<String> permissions) { replace(messages, permissions); }
    public void addMessage(String permission) { messages.add(permission); }
    public boolean hasMessages() { return !messages.isEmpty(); }

    public boolean isGrantOnJoin() { return grantOnJoin; }
    public void setGrantOnJoin(boolean grantOnJoin) { this.grantOnJoin = grantOnJoin; }

    public int getExperience() { return experience; }
    public void setExperience(int experience) { this.experience = experience; }
    public boolean hasExperience() { return experience > 0; }

    public List<RewardPool> getCriteria() { return criteria; }
    public void setCriteria(List<RewardPool> pools) { replace(criteria, pools); }
    public void addCriterion(RewardPool pool) { criteria.add(pool); }
    public void removeCriterion(int index) { criteria.remove(index); }
    public void clearCriteria() { criteria.clear(); }
    public boolean hasCriteria() { return !criteria.isEmpty(); }

    public boolean isAutoGrant() { return autoGrant; }
    public void setAutoGrant(boolean autoGrant) { this.autoGrant = autoGrant; }

    public String getCompletionMessage() { return completionMessage; }
    public void setCompletionMessage(String completionMessage) { this.completionMessage = completionMessage; }

    // ─── Tree, visibility, placeholder, conditions ─────────────

    public String getParent() { return parent; }
    public void setParent(String parent) { this.parent = parent; }
    public boolean hasParent() { return parent != null && !parent.isEmpty(); }

    public List<String> getLore() { return lore; }
    public void setLore(List<String> requires) { replace(lore, requires); }
    public boolean hasLore() { return !lore.isEmpty(); }

    public boolean isAnnounced() { return announced; }
    public void setAnnounced(boolean announced) { this.announced = announced; }

    public boolean isHiddenInTab() { return hiddenInTab; }
    public void setHiddenInTab(boolean hiddenInTab) { this.hiddenInTab = hiddenInTab; }

    public String getAnnouncement() { return announcement; }
    public void setAnnouncement(String announcement) { this.announcement = announcement; }
    public boolean hasAnnouncement() { return announcement != null; }

    public String getSubtitle() { return subtitle; }
    public void setSubtitle(String subtitle) { this.subtitle = subtitle; }
    public boolean hasSubtitle() { return subtitle != null; }

    public String getFooter() { return footer; }
    public void setFooter(String footer) { this.footer = footer; }

    public List<String> getExtraLore() { return extraLore; }
    public void setExtraLore(List<String> worlds) { replace(extraLore, worlds); }
    public boolean hasExtraLore() { return !extraLore.isEmpty(); }

    public String getPermission() { return permission; }
    public void setPermission(String permission) { this.permission = permission; }
    public boolean hasPermission() { return permission != null && !permission.isEmpty(); }

    public BaseAdvancement getAdvancement() { return advancement; }
    public void setAdvancement(BaseAdvancement advancement) { this.advancement = advancement; }

    // Setters copy: callers pass Set.of/List.of or another definition's collections
    private static <T> void replace(Collection<T> target, Collection<? extends T> source) {
        if (target == source) return;
        target.clear();
        if (source != null) target.addAll(source);
    }
}
