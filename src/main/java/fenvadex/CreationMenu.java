/*
 * Runs a per-player chest GUI for drafting an advancement definition and then saving it as a real
 * advancement. Three static maps keyed by player UUID hold the shared state: the draft being
 * edited, the pending chat-input mode and the tab the result should go into. Each CreationMenu
 * instance builds a fresh 54-slot inventory from the current draft, and open() creates the draft
 * on first use. handleClick turns slot clicks into toggles, counters, cycles or a switch into chat
 * input. handleTextInput applies the typed text, resets the mode and reopens a new menu; save,
 * cancel and endSession drop all three map entries.
 */
package fenvadex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.DyeColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;

import norveto.premiumAdvancements.PremiumAdvancements;

public class CreationMenu {

    /**
     * Which typed value the next chat message is applied to; NONE means no text is awaited. Every
     * value other than NONE is set by a slot click in handleClick and consumed by its own case in
     * handleTextInput.
     */
    enum InputMode {
        NONE, TITLE, DESCRIPTION, TRIGGER, BLOCK, ITEM, ICON, ICON_CUSTOM_MODEL_DATA, REWARD_COMMAND,
        SOUND_TYPE, MONEY_AMOUNT, CUSTOM_MODEL_DATA, REQUIRES, PERMISSION, DIMENSION,
        ENTITY, PROFESSION, ENCHANTMENT_TYPE, POTION_EFFECT_TYPE, SHEEP_COLOR, BED_COLOR,
        CONNECTION_TARGET
    }

    /**
     * Draft being edited, per player UUID. Its presence is what hasSession reports, and
     * handleClick and handleTextInput do nothing without it. open() creates it, and save, cancel
     * and endSession remove it. renderItems reads it live, so every new menu shows the latest
     * edits.
     */
    private static final Map<UUID, AdvancementDefinition> drafts = new ConcurrentHashMap<>();
    /**
     * Pending chat-input mode per player. open() resets it to NONE, and a click that needs typed
     * text sets it just before closing the inventory. handleTextInput resets it to NONE
     * afterwards, except when a connection target is not found.
     */
    private static final Map<UUID, InputMode> inputModes = new HashMap<>();
    /**
     * Tab the finished advancement should go into, per player. The two-argument constructor stores
     * it and the one-argument constructor reads it back, so every reopen after a click or chat
     * input keeps targeting the same tab. Save reads it to choose between addAdvancementToTab and
     * addAdvancement.
     */
    private static final Map<UUID, String> tabKeys = new HashMap<>();

    private final Player player;
    /**
     * Built once per instance. Edits are shown by constructing a new CreationMenu, so the player
     * always gets a freshly drawn inventory.
     */
    private final Inventory inventory;
    private final String tabKey;

    /**
     * Reopen path used after every edit. It reuses the tab stored for the player, which is null if
     * none was ever given, so the draft stays bound to the same target tab.
     */
    public CreationMenu(Player player) {
        this(player, tabKeys.get(player.getUniqueId()));
    }

    /**
     * A null tabKey leaves any stored tab untouched rather than removing it. A later save
     * therefore still uses the earlier value until the session ends.
     */
    public CreationMenu(Player player, String tabKey) {
        this.player = player;
        this.tabKey = tabKey;
        if (tabKey != null) tabKeys.put(player.getUniqueId(), tabKey);
        // Inventory with no holder and 54 slots, which is six rows of nine. The slot numbers below
        // and in handleClick count row by row from 0; for example, slot 28 is row four, column
        // two.
        this.inventory = Bukkit.createInventory(null, 54,
                PremiumAdvancements.getInstance().getLanguageManager().get("gui.create-title"));
        // Draws from the draft as it exists at this moment, which for a first-time player is none
        // at all.
        renderItems();
    }

    /**
     * Fills the inventory from the player's draft. With no draft, only the title, description,
     * icon, trigger, command-reward, save, cancel and border slots are drawn, using placeholder
     * text. With a draft, the trigger mode decides which filter, amount and extra slots appear at
     * 20, 28 and 29. Several trigger groups below overlap and write the same slot; the blocks run
     * top to bottom, so the last write wins. Slots never written stay empty, and handleClick
     * relies on that to ignore clicks there.
     */
    private void renderItems() {
        UUID uuid = player.getUniqueId();
        // Null when this runs from the constructor before open() has created the draft.
        AdvancementDefinition draft = drafts.get(uuid);
        // Global setting read on each render. It decides whether slot 32 is an actionbar toggle or
        // a locked barrier, matching the check in handleClick.
        boolean actionbarEnabled = PremiumAdvancements.getInstance().isActionbarShown();
        Messages messages = PremiumAdvancements.getInstance().getLanguageManager();

        // Slots 10 to 12 are always drawn and fall back to placeholder values without a draft. The
        // icon slot uses the draft's own icon material as its item.
        inventory.setItem(10,
                ItemBuilder.create(Material.NAME_TAG,
                        messages.get("creation.title-slot"),
                        messages.get("creation.title-current", "{title}", draft != null ? draft.getTitle() : "Undefined")));
        inventory.setItem(11,
                ItemBuilder.create(Material.BOOK,
                        messages.get("creation.description-slot"),
                        messages.get("creation.description-current", "{description}", draft != null ? draft.getDescription() : "Undefined")));
        inventory.setItem(12,
                ItemBuilder.create(draft != null ? draft.getIcon() : Material.STONE,
                        messages.get("creation.icon-slot"),
                        messages.get("creation.icon-current", "{icon}", draft != null ? draft.getIcon().name() : "STONE")));

        // Slot 13 shows the icon custom model data state and is drawn only when a draft exists. In
        // handleClick, right-click disables the value and left-click asks for a number.
        if (draft != null && draft.hasIconCustomModelData()) {
            String[] cmdLore = messages.get("creation.icon-cmd-lore").split("\\n");
            inventory.setItem(13,
                    ItemBuilder.create(Material.NAME_TAG,
                            messages.get("creation.icon-cmd-slot-enabled", "{cmd}", String.valueOf(draft.getIconCustomModelData())),
                            cmdLore));
        } else if (draft != null) {
            String[] cmdLore = messages.get("creation.icon-cmd-lore").split("\\n");
            inventory.setItem(13,
                    ItemBuilder.create(Material.PAPER,
                            messages.get("creation.icon-cmd-slot-disabled"),
                            cmdLore));
        }

        // Trigger lore is the current mode, a blank line, a heading, then one line for each
        // trigger listed in the language file. JOIN is the fallback shown without a draft, the
        // same mode open() gives a new draft.
        String[] triggerTypes = messages.get("creation.trigger-types").split("\n");
        List<String> triggerLore = new ArrayList<>();
        triggerLore.add(messages.get("creation.trigger-current", "{trigger}", draft != null ? draft.getTriggerMode() : "JOIN"));
        triggerLore.add("");
        triggerLore.add(messages.get("creation.trigger-available"));
        triggerLore.addAll(Arrays.asList(triggerTypes));
        inventory.setItem(19,
                ItemBuilder.create(Material.TRIPWIRE_HOOK,
                        messages.get("creation.trigger-slot"),
                        triggerLore.toArray(new String[0])));

        // Trigger-specific slots. For BREAK_BLOCK, the block section writes slots 28 and 29; the
        // shared amount section then rewrites slot 29 with the same content and adds the custom
        // model data slot 20. For KILL, the entity section writes slot 28, and the later list of
        // count-only triggers writes slot 29 with an iron sword.
        if (draft != null) {
            if (draft.getTriggerMode().equals("BREAK_BLOCK") ||
                    draft.getTriggerMode().equals("PLACE_BLOCK") ||
                    draft.getTriggerMode().equals("HARVEST") ||
                    draft.getTriggerMode().equals("SNIFF") ||
                    draft.getTriggerMode().equals("CHOP_TREE")) {
                // The slot's item is the first required block in the collection's iteration order;
                // BARRIER stands for any block.
                Material displayMaterial = draft.hasRequiredBlocks() ?
                        draft.getRequiredBlocks().iterator().next() : Material.BARRIER;
                List<String> blockLore = new ArrayList<>();
                // All required block names are joined with ", " into the {block} placeholder. A
                // set holding STONE and DIRT gives both names in one comma list.
                if (draft.hasRequiredBlocks()) {
                    blockLore.add(messages.get("creation.block-current", "{block}",
                            String.join(", ", draft.getRequiredBlocks().stream().map(Enum::name).toList())));
                } else {
                    blockLore.add(messages.get("creation.block-any"));
                }
                blockLore.add("");
                blockLore.addAll(Arrays.asList(messages.get("creation.block-controls").split("\n")));
                inventory.setItem(28,
                        ItemBuilder.create(displayMaterial,
                                messages.get("creation.block-slot"),
                                blockLore.toArray(new String[0])));
                // This amount slot is written again by the shared amount section further down,
                // which also covers block triggers.
                String[] amountControls = messages.get("creation.amount-controls").split("\n");
                List<String> amountLore = new ArrayList<>();
                amountLore.add(messages.get("creation.amount-current", "{amount}", String.valueOf(draft.getCount())));
                amountLore.addAll(Arrays.asList(amountControls));
                inventory.setItem(29,
                        ItemBuilder.create(Material.PAPER,
                                messages.get("creation.amount-slot"),
                                amountLore.toArray(new String[0])));
            }
            // Item-filtered triggers share slot 28 with the block and entity sections.
            // ENCHANT_ITEM is not in this list; it gets its own slot 28 later, which shows only
            // the first item.
            if (draft.getTriggerMode().equals("OBTAIN_ITEM") ||
                    draft.getTriggerMode().equals("CRAFT_ITEM") ||
                    draft.getTriggerMode().equals("SMELT_ITEM") ||
                    draft.getTriggerMode().equals("FISH") ||
                    draft.getTriggerMode().equals("CONSUME") ||
                    draft.getTriggerMode().equals("EAT") ||
                    draft.getTriggerMode().equals("DROP_ITEM") ||
                    draft.getTriggerMode().equals("ARMOR_EQUIP") ||
                    draft.getTriggerMode().equals("FILL_BUCKET") ||
                    draft.getTriggerMode().equals("EMPTY_BUCKET")) {
                Material displayMaterial = draft.hasRequiredItems() ?
                        draft.getRequiredItems().iterator().next() : Material.BARRIER;
                List<String> itemLore = new ArrayList<>();
                if (draft.hasRequiredItems()) {
                    itemLore.add(messages.get("creation.item-current", "{item}",
                            String.join(", ", draft.getRequiredItems().stream().map(Enum::name).toList())));
                } else {
                    itemLore.add(messages.get("creation.item-any"));
                }
                itemLore.add("");
                itemLore.addAll(Arrays.asList(messages.get("creation.item-controls").split("\n")));
                inventory.setItem(28,
                        ItemBuilder.create(displayMaterial,
                                messages.get("creation.item-slot"),
                                itemLore.toArray(new String[0])));
            }
            if (draft.getTriggerMode().equals("BREED") ||
                    draft.getTriggerMode().equals("TAME") ||
                    draft.getTriggerMode().equals("KILL") ||
                    draft.getTriggerMode().equals("SHEAR") ||
                    draft.getTriggerMode().equals("MILK")) {
                // Entity filters are stored as names, so the icon is found by appending
                // _SPAWN_EGG; for example, COW gives COW_SPAWN_EGG. A name with no such material
                // keeps the BARRIER.
                Material displayMaterial = Material.BARRIER;
                if (draft.hasRequiredEntities()) {
                    String entityName = draft.getRequiredEntities().iterator().next();
                    try {
                        displayMaterial = Material.valueOf(entityName + "_SPAWN_EGG");
                    } catch (IllegalArgumentException e) {
                        displayMaterial = Material.BARRIER;
                    }
                }
                List<String> entityLore = new ArrayList<>();
                if (draft.hasRequiredEntities()) {
                    entityLore.add(messages.get("creation.entity-current", "{entity}",
                            String.join(", ", draft.getRequiredEntities())));
                } else {
                    entityLore.add(messages.get("creation.entity-any"));
                }
                entityLore.add("");
                entityLore.addAll(Arrays.asList(messages.get("creation.entity-controls").split("\n")));
                inventory.setItem(28,
                        ItemBuilder.create(displayMaterial,
                                messages.get("creation.entity-slot"),
                                entityLore.toArray(new String[0])));
            }
            // TRADE puts the villager profession filter in slot 28 and the required count in slot
            // 29, with an emerald as the count item. The lore text follows hasVillagerProfession,
            // and professionName only fills the placeholder.
            if (draft.getTriggerMode().equals("TRADE")) {
                String professionName = draft.getVillagerProfession() != null ? draft.getVillagerProfession() : "ANY";
                inventory.setItem(28,
                        ItemBuilder.create(Material.VILLAGER_SPAWN_EGG,
                                messages.get("creation.profession-slot"),
                                draft.hasVillagerProfession() ?
                                        messages.get("creation.profession-current", "{profession}", professionName) : messages.get("creation.profession-any"),
                                "",
                                messages.get("creation.profession-click")));
                String[] amountControls = messages.get("creation.amount-controls").split("\n");
                List<String> amountLore = new ArrayList<>();
                amountLore.add(messages.get("creation.amount-current", "{amount}", String.valueOf(draft.getCount())));
                amountLore.addAll(Arrays.asList(amountControls));
                inventory.setItem(29,
                        ItemBuilder.create(Material.EMERALD,
                                messages.get("creation.amount-slot"),
                                amountLore.toArray(new String[0])));
            }
            // Shared count slot for every block, item and entity-filtered trigger except KILL.
            // These triggers also get the custom model data slot 20 unless they are SHEAR or MILK.
            // The same triggers that get slot 20 here are the ones for which a click on slot 20
            // edits custom model data in handleClick.
            if (draft.getTriggerMode().equals("OBTAIN_ITEM") ||
                    draft.getTriggerMode().equals("CRAFT_ITEM") ||
                    draft.getTriggerMode().equals("SMELT_ITEM") ||
                    draft.getTriggerMode().equals("FISH") ||
                    draft.getTriggerMode().equals("BREED") ||
                    draft.getTriggerMode().equals("TAME") ||
                    draft.getTriggerMode().equals("CONSUME") ||
                    draft.getTriggerMode().equals("EAT") ||
                    draft.getTriggerMode().equals("DROP_ITEM") ||
                    draft.getTriggerMode().equals("ARMOR_EQUIP") ||
                    draft.getTriggerMode().equals("FILL_BUCKET") ||
                    draft.getTriggerMode().equals("EMPTY_BUCKET") ||
                    draft.getTriggerMode().equals("BREAK_BLOCK") ||
                    draft.getTriggerMode().equals("PLACE_BLOCK") ||
                    draft.getTriggerMode().equals("HARVEST") ||
                    draft.getTriggerMode().equals("SNIFF") ||
                    draft.getTriggerMode().equals("CHOP_TREE") ||
                    draft.getTriggerMode().equals("SHEAR") ||
                    draft.getTriggerMode().equals("MILK")) {
                String[] amountControls = messages.get("creation.amount-controls").split("\n");
                List<String> amountLore = new ArrayList<>();
                amountLore.add(messages.get("creation.amount-current", "{amount}", String.valueOf(draft.getCount())));
                amountLore.addAll(Arrays.asList(amountControls));
                inventory.setItem(29,
                        ItemBuilder.create(Material.PAPER,
                                messages.get("creation.amount-slot"),
                                amountLore.toArray(new String[0])));
                // SHEAR and MILK skip this so slot 20 stays free; SHEAR fills it with the sheep
                // colour further down.
                if (!draft.getTriggerMode().equals("SHEAR") && !draft.getTriggerMode().equals("MILK")) {
                    if (draft.hasCustomModelData()) {
                        String[] cmdLore = messages.get("creation.custom-model-data-lore").split("\n");
                        inventory.setItem(20,
                                ItemBuilder.create(Material.NAME_TAG,
                                        messages.get("creation.custom-model-data-enabled", "{cmd}", String.valueOf(draft.getCustomModelData())),
                                        cmdLore));
                    } else {
                        String[] cmdLore = messages.get("creation.custom-model-data-lore").split("\n");
                        inventory.setItem(20,
                                ItemBuilder.create(Material.PAPER,
                                        messages.get("creation.custom-model-data-disabled"),
                                        cmdLore));
                    }
                }
            }
            // Only the first line of the dimension lore is shown, after the current filter and a
            // blank line.
            if (draft.getTriggerMode().equals("ENTER_DIMENSION")) {
                String[] dimLore = messages.get("creation.dimension-lore").split("\n");
                inventory.setItem(28,
                        ItemBuilder.create(Material.OBSIDIAN,
                                messages.get("creation.dimension-slot"),
                                draft.hasDimension() ?
                                        messages.get("creation.dimension-current", "{dimension}", draft.getDimension()) : messages.get("creation.dimension-any"),
                                "",
                                dimLore[0]));
            }
            // TRAVEL_DISTANCE shows the count field as the distance in slot 29. It shows TOTAL
            // when no travel mode is set, the same default the click handler cycles from.
            if (draft.getTriggerMode().equals("TRAVEL_DISTANCE")) {
                String currentMode = draft.getTravelMode() != null ? draft.getTravelMode() : "TOTAL";
                String[] modeLore = messages.get("creation.travel-mode-lore").split("\n");
                List<String> modeList = new ArrayList<>();
                modeList.add(messages.get("creation.travel-mode-current", "{mode}", currentMode));
                modeList.add("");
                modeList.addAll(Arrays.asList(modeLore));
                inventory.setItem(28,
                        ItemBuilder.create(Material.LEATHER_BOOTS,
                                messages.get("creation.travel-mode-slot"),
                                modeList.toArray(new String[0])));
                String[] distanceControls = messages.get("creation.amount-controls").split("\n");
                List<String> distanceLore = new ArrayList<>();
                distanceLore.add(messages.get("creation.distance-current", "{distance}", String.valueOf(draft.getCount())));
                distanceLore.addAll(Arrays.asList(distanceControls));
                inventory.setItem(29,
                        ItemBuilder.create(Material.COMPASS,
                                messages.get("creation.distance-slot"),
                                distanceLore.toArray(new String[0])));
            }
            // ENCHANT_ITEM shows only the first required item even when several are set. Clicks on
            // slot 28 still edit the full item list, as for the other item triggers.
            if (draft.getTriggerMode().equals("ENCHANT_ITEM")) {
                inventory.setItem(28,
                        ItemBuilder.create(
                                draft.getFirstRequiredItem() != null ? draft.getFirstRequiredItem() : Material.BARRIER,
                                messages.get("creation.item-slot"),
                                draft.getFirstRequiredItem() != null ?
                                        messages.get("creation.item-current", "{item}", draft.getFirstRequiredItem().name()) : messages.get("creation.item-any"),
                                "",
                                messages.get("creation.item-click")));
                String[] amountControls = messages.get("creation.amount-controls").split("\n");
                List<String> amountLore = new ArrayList<>();
                amountLore.add(messages.get("creation.amount-current", "{amount}", String.valueOf(draft.getCount())));
                amountLore.addAll(Arrays.asList(amountControls));
                inventory.setItem(29,
                        ItemBuilder.create(Material.ENCHANTING_TABLE,
                                messages.get("creation.amount-slot"),
                                amountLore.toArray(new String[0])));
            }
            // ENCHANT puts the enchantment filter in slot 20, the minimum level in slot 28 and the
            // count in slot 29. The level and the count are stepped by clicks, not typed.
            if (draft.getTriggerMode().equals("ENCHANT")) {
                String[] enchantLore = messages.get("creation.enchantment-lore").split("\n");
                List<String> enchantList = new ArrayList<>();
                enchantList.add(draft.getEnchantmentType() != null ?
                        messages.get("creation.enchantment-current", "{enchant}", draft.getEnchantmentType()) : messages.get("creation.enchantment-any"));
                enchantList.addAll(Arrays.asList(enchantLore));
                inventory.setItem(20,
                        ItemBuilder.create(Material.ENCHANTED_BOOK,
                                messages.get("creation.enchantment-slot"),
                                enchantList.toArray(new String[0])));
                String[] levelControls = messages.get("creation.minimum-level-controls").split("\n");
                List<String> levelList = new ArrayList<>();
                levelList.add(messages.get("creation.minimum-level-current", "{level}", String.valueOf(draft.getMinimumLevel())));
                levelList.addAll(Arrays.asList(levelControls));
                inventory.setItem(28,
                        ItemBuilder.create(Material.EXPERIENCE_BOTTLE,
                                messages.get("creation.minimum-level-slot"),
                                levelList.toArray(new String[0])));
                String[] amountControls = messages.get("creation.amount-controls").split("\n");
                List<String> amountLore = new ArrayList<>();
                amountLore.add(messages.get("creation.amount-current", "{amount}", String.valueOf(draft.getCount())));
                amountLore.addAll(Arrays.asList(amountControls));
                inventory.setItem(29,
                        ItemBuilder.create(Material.ENCHANTING_TABLE,
                                messages.get("creation.amount-slot"),
                                amountLore.toArray(new String[0])));
            }
            // POTION_EFFECT follows the same layout as ENCHANT: effect type in slot 20, minimum
            // amplifier in slot 28 and count in slot 29.
            if (draft.getTriggerMode().equals("POTION_EFFECT")) {
                String[] effectLore = messages.get("creation.potion-effect-lore").split("\n");
                List<String> effectList = new ArrayList<>();
                effectList.add(draft.hasPotionEffect() ?
                        messages.get("creation.potion-effect-current", "{effect}", draft.getPotionEffect()) : messages.get("creation.potion-effect-any"));
                effectList.addAll(Arrays.asList(effectLore));
                inventory.setItem(20,
                        ItemBuilder.create(Material.POTION,
                                messages.get("creation.potion-effect-slot"),
                                effectList.toArray(new String[0])));
                String[] amplifierControls = messages.get("creation.amplifier-controls").split("\n");
                List<String> amplifierLore = new ArrayList<>();
                amplifierLore.add(messages.get("creation.amplifier-current", "{level}", String.valueOf(draft.getMinAmplifier())));
                amplifierLore.addAll(Arrays.asList(amplifierControls));
                inventory.setItem(28,
                        ItemBuilder.create(Material.BLAZE_POWDER,
                                messages.get("creation.amplifier-slot"),
                                amplifierLore.toArray(new String[0])));
                String[] amountControls = messages.get("creation.amount-controls").split("\n");
                List<String> amountLore = new ArrayList<>();
                amountLore.add(messages.get("creation.amount-current", "{amount}", String.valueOf(draft.getCount())));
                amountLore.addAll(Arrays.asList(amountControls));
                inventory.setItem(29,
                        ItemBuilder.create(Material.BREWING_STAND,
                                messages.get("creation.amount-slot"),
                                amountLore.toArray(new String[0])));
            }
            // DEATH shows ANY when no cause is stored; clicks cycle the cause through a fixed list
            // in handleClick.
            if (draft.getTriggerMode().equals("DEATH")) {
                String currentCause = draft.getDeathCause() != null ? draft.getDeathCause() : "ANY";
                String[] causeLore = messages.get("creation.death-cause-lore").split("\n");
                List<String> causeList = new ArrayList<>();
                causeList.add(messages.get("creation.death-cause-current", "{cause}", currentCause));
                causeList.add("");
                causeList.addAll(Arrays.asList(causeLore));
                inventory.setItem(28,
                        ItemBuilder.create(Material.SKELETON_SKULL,
                                messages.get("creation.death-cause-slot"),
                                causeList.toArray(new String[0])));
                String[] amountControls = messages.get("creation.amount-controls").split("\n");
                List<String> amountLore = new ArrayList<>();
                amountLore.add(messages.get("creation.amount-current", "{amount}", String.valueOf(draft.getCount())));
                amountLore.addAll(Arrays.asList(amountControls));
                inventory.setItem(29,
                        ItemBuilder.create(Material.IRON_SWORD,
                                messages.get("creation.amount-slot"),
                                amountLore.toArray(new String[0])));
            }
            // Runs after the shared amount section, which leaves slot 20 free for SHEAR, so the
            // colour filter takes that slot.
            if (draft.getTriggerMode().equals("SHEAR")) {
                String currentColor = draft.getSheepColor() != null ? draft.getSheepColor() : "ANY";
                String[] colorLore = messages.get("creation.sheep-color-lore").split("\n");
                List<String> colorList = new ArrayList<>();
                colorList.add(draft.hasSheepColor() ?
                        messages.get("creation.sheep-color-current", "{color}", currentColor) : messages.get("creation.sheep-color-any"));
                colorList.add("");
                colorList.addAll(Arrays.asList(colorLore));
                inventory.setItem(20,
                        ItemBuilder.create(Material.WHITE_WOOL,
                                messages.get("creation.sheep-color-slot"),
                                colorList.toArray(new String[0])));
            }
            // SLEEP is not in the shared amount list, so its count slot 29 is drawn here along
            // with the bed colour in slot 20.
            if (draft.getTriggerMode().equals("SLEEP")) {
                String currentColor = draft.getBedColor() != null ? draft.getBedColor() : "ANY";
                String[] colorLore = messages.get("creation.bed-color-lore").split("\n");
                List<String> colorList = new ArrayList<>();
                colorList.add(draft.hasBedColor() ?
                        messages.get("creation.bed-color-current", "{color}", currentColor) : messages.get("creation.bed-color-any"));
                colorList.add("");
                colorList.addAll(Arrays.asList(colorLore));
                inventory.setItem(20,
                        ItemBuilder.create(Material.RED_BED,
                                messages.get("creation.bed-color-slot"),
                                colorList.toArray(new String[0])));
                String[] amountControls = messages.get("creation.amount-controls").split("\n");
                List<String> amountLore = new ArrayList<>();
                amountLore.add(messages.get("creation.amount-current", "{amount}", String.valueOf(draft.getCount())));
                amountLore.addAll(Arrays.asList(amountControls));
                inventory.setItem(29,
                        ItemBuilder.create(Material.RED_BED,
                                messages.get("creation.amount-slot"),
                                amountLore.toArray(new String[0])));
            }
            // Triggers that have a count but no filter get slot 29 here. KILL is also in the
            // entity list above, which already drew its slot 28. The switch picks an item for some
            // triggers; every trigger without its own case, such as KILL or JUMP, shows an iron
            // sword.
            if (draft.getTriggerMode().equals("ANVIL_USE") ||
                    draft.getTriggerMode().equals("GRINDSTONE_USE") ||
                    draft.getTriggerMode().equals("KILL") ||
                    draft.getTriggerMode().equals("DAMAGE_DEALT") ||
                    draft.getTriggerMode().equals("DAMAGE_TAKEN") ||
                    draft.getTriggerMode().equals("JUMP") ||
                    draft.getTriggerMode().equals("RIPTIDE") ||
                    draft.getTriggerMode().equals("COMPOSTER_USE") ||
                    draft.getTriggerMode().equals("RAID_WIN") ||
                    draft.getTriggerMode().equals("TARGET_BLOCK") ||
                    draft.getTriggerMode().equals("BELL_RING") ||
                    draft.getTriggerMode().equals("CROSSBOW_SHOT") ||
                    draft.getTriggerMode().equals("FIREWORK") ||
                    draft.getTriggerMode().equals("GLIDE") ||
                    draft.getTriggerMode().equals("SWIM") ||
                    draft.getTriggerMode().equals("CLIMB")) {
                String[] amountControls = messages.get("creation.amount-controls").split("\n");
                List<String> amountLore = new ArrayList<>();
                amountLore.add(messages.get("creation.amount-current", "{amount}", String.valueOf(draft.getCount())));
                amountLore.addAll(Arrays.asList(amountControls));
                Material material = switch (draft.getTriggerMode()) {
                    case "ANVIL_USE" -> Material.ANVIL;
                    case "GRINDSTONE_USE" -> Material.GRINDSTONE;
                    case "COMPOSTER_USE" -> Material.COMPOSTER;
                    case "FIREWORK" -> Material.FIREWORK_ROCKET;
                    case "GLIDE" -> Material.ELYTRA;
                    case "SWIM" -> Material.WATER_BUCKET;
                    case "CLIMB" -> Material.LADDER;
                    default -> Material.IRON_SWORD;
                };
                inventory.setItem(29,
                        ItemBuilder.create(material,
                                messages.get("creation.amount-slot"),
                                amountLore.toArray(new String[0])));
            }
        }

        // Settings shown for every draft regardless of trigger: position, frame, reward pools,
        // toast, chat announcement, actionbar and sound.
        if (draft != null) {
            // Position lore is the current value, a blank line and the shared controls. X and Y
            // use the same controls because handleClick treats slots 21 and 22 alike.
            String[] positionControls = messages.get("creation.position-controls").split("\n");

            List<String> xList = new ArrayList<>();
            xList.add(messages.get("creation.position-current", "{position}", String.valueOf(draft.getX())));
            xList.add("");
            xList.addAll(Arrays.asList(positionControls));
            inventory.setItem(21,
                    ItemBuilder.create(Material.COMPASS,
                            messages.get("creation.position-x"),
                            xList.toArray(new String[0])));

            List<String> yList = new ArrayList<>();
            yList.add(messages.get("creation.position-current", "{position}", String.valueOf(draft.getY())));
            yList.add("");
            yList.addAll(Arrays.asList(positionControls));
            inventory.setItem(22,
                    ItemBuilder.create(Material.COMPASS,
                            messages.get("creation.position-y"),
                            yList.toArray(new String[0])));

            // GOAL gets iron, CHALLENGE gold, and anything else, including TASK, stone.
            // handleClick cycles the value TASK, GOAL, CHALLENGE.
            Material frameIcon = switch (draft.getFrame()) {
                case "GOAL" -> Material.IRON_BLOCK;
                case "CHALLENGE" -> Material.GOLD_BLOCK;
                default -> Material.STONE;
            };
            String[] frameTypes = messages.get("creation.frame-types").split("\n");
            List<String> frameLore = new ArrayList<>();
            frameLore.add(messages.get("creation.frame-current", "{frame}", draft.getFrame()));
            frameLore.add("");
            frameLore.addAll(Arrays.asList(frameTypes));
            inventory.setItem(23,
                    ItemBuilder.create(frameIcon,
                            messages.get("creation.frame-slot"),
                            frameLore.toArray(new String[0])));

            // Reward pools are only displayed here, as are item, permission and PlayerPoints
            // rewards below. Clicking these slots only tells the player to edit advancements.yml.
            String[] randomPoolLore = messages.get("creation.reward-pools-lore").split("\\n");
            inventory.setItem(24,
                    ItemBuilder.create(draft.hasRewardPools() ? Material.MAGMA_CREAM : Material.SLIME_BALL,
                            draft.hasRewardPools() ? messages.get("creation.reward-pools-enabled") : messages.get("creation.reward-pools-disabled"),
                            randomPoolLore));

            String[] toastLore = messages.get("creation.toast-lore").split("\n");
            inventory.setItem(30,
                    ItemBuilder.create(draft.isShowToast() ? Material.BELL : Material.IRON_BARS,
                            draft.isShowToast() ? messages.get("creation.toast-on") : messages.get("creation.toast-off"),
                            toastLore));

            String[] announceLore = messages.get("creation.announce-lore").split("\n");
            inventory.setItem(31,
                    ItemBuilder.create(draft.isAnnounceInChat() ? Material.WRITABLE_BOOK : Material.BOOK,
                            draft.isAnnounceInChat() ? messages.get("creation.announce-on") : messages.get("creation.announce-off"),
                            announceLore));

            // When the actionbar is globally off, the slot becomes a barrier whatever the draft's
            // own flag says, and a click only sends a notice.
            if (actionbarEnabled) {
                String[] actionbarLore = messages.get("creation.actionbar-lore").split("\n");
                inventory.setItem(32,
                        ItemBuilder.create(draft.isShowActionBar() ? Material.PAPER : Material.MAP,
                                draft.isShowActionBar() ? messages.get("creation.actionbar-on") : messages.get("creation.actionbar-off"),
                                actionbarLore));
            } else {
                String[] actionbarLore = messages.get("creation.actionbar-disabled-lore").split("\n");
                inventory.setItem(32,
                        ItemBuilder.create(Material.BARRIER,
                                messages.get("creation.actionbar-disabled"),
                                actionbarLore));
            }

            // Sound name, volume and pitch are substituted before splitting, so a placeholder can
            // sit on any line of the lore.
            String[] soundLore = messages.get("creation.sound-lore",
                    "{sound}", draft.getSound().name(),
                    "{volume}", String.valueOf(draft.getSoundVolume()),
                    "{pitch}", String.valueOf(draft.getSoundPitch())).split("\n");
            inventory.setItem(33,
                    ItemBuilder.create(draft.isSoundEnabled() ? Material.NOTE_BLOCK : Material.MUSIC_DISC_13,
                            draft.isSoundEnabled() ? messages.get("creation.sound-on") : messages.get("creation.sound-off"),
                            soundLore));
        }

        // Drawn even without a draft, in the off state. A click needs a draft, and open() creates
        // one before the menu is shown.
        String[] rewardLore = messages.get("creation.reward-lore").split("\n");
        inventory.setItem(37,
                ItemBuilder.create(draft != null && draft.isCommandRewardsEnabled() ? Material.EMERALD : Material.COAL,
                        draft != null && draft.isCommandRewardsEnabled() ? messages.get("creation.reward-on") : messages.get("creation.reward-off"),
                        rewardLore));

        // Slot 38 exists only while command rewards are on. handleClick's empty-slot check and its
        // own enabled check both keep the command prompt out of reach otherwise. Each stored
        // command gets its own white "- " line.
        if (draft != null && draft.isCommandRewardsEnabled()) {
            List<String> commandsLore = new ArrayList<>();
            commandsLore.add(messages.get("creation.reward-commands-lore-header"));
            if (draft.getCommands().isEmpty()) {
                commandsLore.add(messages.get("creation.reward-commands-none"));
            } else {
                for (String cmd : draft.getCommands()) {
                    commandsLore.add("§f- " + cmd);
                }
            }
            commandsLore.addAll(Arrays.asList(messages.get("creation.reward-commands-controls").split("\n")));
            inventory.setItem(38,
                    ItemBuilder.create(Material.COMMAND_BLOCK,
                            messages.get("creation.reward-commands"),
                            commandsLore.toArray(new String[0])));
        }

        // Without the economy hook, the money slot is a barrier and a click reports the missing
        // plugin. With it, the stored amount is shown in the hook's own formatting.
        if (draft != null && EconomyHook.isEnabled()) {
            String[] moneyLore = messages.get("creation.money-lore",
                    "{amount}", EconomyHook.format(draft.getMoneyReward())).split("\n");
            inventory.setItem(39,
                    ItemBuilder.create(draft.isMoneyEnabled() ? Material.GOLD_INGOT : Material.IRON_INGOT,
                            draft.isMoneyEnabled() ? messages.get("creation.money-on") : messages.get("creation.money-off"),
                            moneyLore));
        } else if (draft != null && !EconomyHook.isEnabled()) {
            String[] moneyLore = messages.get("creation.money-unavailable-lore").split("\n");
            inventory.setItem(39,
                    ItemBuilder.create(Material.BARRIER,
                            messages.get("creation.money-unavailable"),
                            moneyLore));
        }

        if (draft != null) {
            String[] itemRewardLore = messages.get("creation.reward-items-lore").split("\\n");
            inventory.setItem(14,
                    ItemBuilder.create(draft.hasItemRewards() ? Material.CHEST : Material.BARREL,
                            draft.hasItemRewards() ? messages.get("creation.reward-items-enabled") : messages.get("creation.reward-items-disabled"),
                            itemRewardLore));

            String[] permReward = messages.get("creation.reward-permissions-lore").split("\\n");
            inventory.setItem(15,
                    ItemBuilder.create(draft.hasPermissionRewards() ? Material.TRIPWIRE_HOOK : Material.LEVER,
                            draft.hasPermissionRewards() ? messages.get("creation.reward-permissions-enabled") : messages.get("creation.reward-permissions-disabled"),
                            permReward));

            // The PlayerPoints slot shows the stored amount only when the hook reports it is
            // available.
            if (PremiumAdvancements.getInstance().getPlayerPointsHook().isAvailable()) {
                String[] pointsLore = messages.get("creation.reward-points-lore", "{amount}", String.valueOf(draft.getPlayerPoints()))
                        .split("\\n");
                inventory.setItem(16,
                        ItemBuilder.create(draft.hasPlayerPoints() ? Material.SUNFLOWER : Material.POPPY,
                                draft.hasPlayerPoints() ? messages.get("creation.reward-points-on") : messages.get("creation.reward-points-off"),
                                pointsLore));
            } else {
                String[] pointsUnavailableLore = messages.get("creation.reward-points-unavailable-lore").split("\\n");
                inventory.setItem(16,
                        ItemBuilder.create(Material.BARRIER,
                                messages.get("creation.reward-points-unavailable"),
                                pointsUnavailableLore));
            }

            String[] broadcastLore = messages.get("creation.reward-broadcast-lore").split("\\n");
            inventory.setItem(34,
                    ItemBuilder.create(draft.isBroadcastOnCompletion() ? Material.BELL : Material.NOTE_BLOCK,
                            draft.isBroadcastOnCompletion() ? messages.get("creation.reward-broadcast-enabled") : messages.get("creation.reward-broadcast-disabled"),
                            broadcastLore));

            // Webhook toggle; a click flips the draft flag with no further check.
            String[] webhookLore = messages.get("creation.webhook-lore").split("\\n");
            inventory.setItem(25,
                    ItemBuilder.create(draft.isWebhookEnabled() ? Material.COMMAND_BLOCK : Material.COMPARATOR,
                            draft.isWebhookEnabled() ? messages.get("creation.webhook-on") : messages.get("creation.webhook-off"),
                            webhookLore));
        }

        // Requirement lore lists each stored advancement id on its own line. The slot name
        // switches on whether any requirement is set.
        if (draft != null) {
            List<String> requiresLore = new ArrayList<>();
            requiresLore.add(messages.get("creation.requires-lore-header"));
            if (draft.getRequirements().isEmpty()) {
                requiresLore.add(messages.get("creation.requires-none"));
            } else {
                for (String id : draft.getRequirements()) {
                    requiresLore.add("§f- " + id);
                }
            }
            requiresLore.addAll(Arrays.asList(messages.get("creation.requires-controls").split("\n")));
            inventory.setItem(40,
                    ItemBuilder.create(Material.CHAIN,
                            draft.hasRequirements() ? messages.get("creation.requires-on") : messages.get("creation.requires-off"),
                            requiresLore.toArray(new String[0])));

            // An empty world list shows the "all worlds" message, meaning no world restriction.
            List<String> worldsLore = new ArrayList<>();
            worldsLore.add(messages.get("creation.worlds-lore-header"));
            if (draft.getWorlds().isEmpty()) {
                worldsLore.add(messages.get("creation.worlds-all"));
            } else {
                for (String world : draft.getWorlds()) {
                    worldsLore.add("§f- " + world);
                }
            }
            worldsLore.addAll(Arrays.asList(messages.get("creation.worlds-controls").split("\n")));
            inventory.setItem(42,
                    ItemBuilder.create(Material.GRASS_BLOCK,
                            messages.get("creation.worlds-slot"),
                            worldsLore.toArray(new String[0])));

            // "None" is only the text shown when no permission is set.
            String[] permLore = messages.get("creation.permission-lore",
                    "{permission}", draft.getPermission() != null ? draft.getPermission() : "None").split("\n");
            inventory.setItem(43,
                    ItemBuilder.create(draft.hasPermission() ? Material.DIAMOND : Material.IRON_INGOT,
                            draft.hasPermission() ? messages.get("creation.permission-on") : messages.get("creation.permission-off"),
                            permLore));

            List<String> hiddenLore = new ArrayList<>();
            // Hidden can only be set while the draft has requirements. Without any, the slot is a
            // barrier, and handleClick checks the same condition before toggling.
            if (!draft.hasRequirements()) {
                hiddenLore.add(messages.get("creation.hidden-locked"));
                inventory.setItem(41,
                        ItemBuilder.create(Material.BARRIER,
                                messages.get("creation.hidden-locked-title"),
                                hiddenLore.toArray(new String[0])));
            } else {
                hiddenLore.addAll(Arrays.asList(messages.get("creation.hidden-lore").split("\n")));
                inventory.setItem(41,
                        ItemBuilder.create(draft.isHidden() ? Material.ENDER_EYE : Material.ENDER_PEARL,
                                draft.isHidden() ? messages.get("creation.hidden-on") : messages.get("creation.hidden-off"),
                                hiddenLore.toArray(new String[0])));
            }

            // Visual connection target (slot 44)
            List<String> connectionLore = new ArrayList<>();
            // Shows the stored parent id, or the root text when none is set. In handleClick,
            // right-click clears it and left-click asks for an id.
            if (draft.hasParent()) {
                connectionLore.add("§7Connected to: §f" + draft.getParent());
            } else {
                connectionLore.add("§7Connected to: §fRoot (default)");
            }
            connectionLore.add("");
            connectionLore.add("§eClick to change connection target");
            connectionLore.add("§eRight-click to clear");
            
            inventory.setItem(44,
                    ItemBuilder.create(draft.hasParent() ? Material.CHAIN : Material.LEVER,
                            "§6Visual Connection Target",
                            connectionLore.toArray(new String[0])));
        }

        // Save and cancel buttons have no lore; handleClick finishes or drops the session from
        // them.
        inventory.setItem(49,
                ItemBuilder.create(Material.GREEN_WOOL, messages.get("creation.save-button")));
        inventory.setItem(53,
                ItemBuilder.create(Material.RED_WOOL, messages.get("creation.cancel-button")));

        // One glass pane stack goes into every listed border slot: the top row, the side columns
        // and the bottom row. Slots 44, 49 and 53 are left for their buttons. handleClick has no
        // case for the pane slots, so clicks on them do nothing.
        ItemStack pane = ItemBuilder.create(Material.GRAY_STAINED_GLASS_PANE, " ");
        int[] grayPaneSlots = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 17, 18, 26, 27, 35, 36, 45, 46, 47, 48, 50, 51, 52};
        for (int slot : grayPaneSlots) {
            inventory.setItem(slot, pane);
        }
    }

    /**
     * Ensures a draft exists, clears any pending input mode and shows the inventory. A new draft
     * gets a temporary id from the current time in milliseconds, Undefined as title and
     * description, a STONE icon and the JOIN trigger. Save replaces that id with one built from
     * the title. An existing draft is kept, so reopening resumes the edit where it stopped.
     */
    public void open() {
        UUID uuid = player.getUniqueId();
        if (!drafts.containsKey(uuid)) {
            AdvancementDefinition newAdv = new AdvancementDefinition(
                    "temp_" + System.currentTimeMillis(),
                    "Undefined",
                    "Undefined",
                    Material.STONE,
                    "JOIN"
            );
            drafts.put(uuid, newAdv);
            // The items were drawn without a draft; draw them again for it
            renderItems();
        }
        // The player is back in the menu, so no chat text should be captured until a click asks
        // for it.
        inputModes.put(uuid, InputMode.NONE);
        player.openInventory(inventory);
    }

    /**
     * True from the first open() until save, cancel or endSession removes the draft. A pending
     * input mode alone does not count.
     */
    public static boolean hasSession(UUID uuid) {
        return drafts.containsKey(uuid);
    }

    /**
     * Turns both NONE and a missing entry into null, so a caller only has to test for null to know
     * that no text is awaited.
     */
    public static InputMode getInputMode(UUID uuid) {
        InputMode mode = inputModes.get(uuid);
        return (mode != null && mode != InputMode.NONE) ? mode : null;
    }

    /**
     * Applies one chat message to the draft according to the pending mode, then resets the mode to
     * NONE and reopens a fresh menu. A failed check inside a case uses break, which leaves the
     * switch but still reaches that reset and reopen, so the player must click the slot again to
     * retry. An invalid trigger returns early after resetting and reopening. An unknown connection
     * target returns early and keeps the mode, so the next message is checked again.
     */
    public static void handleTextInput(Player player, String input) {
        UUID uuid = player.getUniqueId();
        AdvancementDefinition draft = drafts.get(uuid);
        Messages messages = PremiumAdvancements.getInstance().getLanguageManager();
        // No draft means no session, so the text is dropped.
        if (draft == null) return;

        InputMode mode = inputModes.get(uuid);
        switch (mode) {
            case TITLE -> {
                draft.setTitle(input);
            }
            case DESCRIPTION -> {
                draft.setDescription(input);
            }
            case TRIGGER -> {
                // Triggers are upper-cased and matched against the fixed list below; for example,
                // "break_block" is accepted as BREAK_BLOCK.
                String upperInput = input.toUpperCase();
                List<String> validTriggers = Arrays.asList(
                        "JOIN", "BREAK_BLOCK", "PLACE_BLOCK", "KILL", "OBTAIN_ITEM",
                        "CRAFT_ITEM", "SMELT_ITEM", "ANVIL_USE", "GRINDSTONE_USE",
                        "ENCHANT_ITEM", "ENCHANT", "ENTER_DIMENSION", "TRAVEL_DISTANCE",
                        "FISH", "BREED", "TAME", "CONSUME", "EAT", "HARVEST", "TRADE",
                        "POTION_EFFECT", "DEATH", "DAMAGE_DEALT", "DAMAGE_TAKEN",
                        "JUMP", "DROP_ITEM", "SHEAR", "MILK", "COMPOSTER_USE",
                        "ARMOR_EQUIP", "FILL_BUCKET", "EMPTY_BUCKET", "SNIFF",
                        "RIPTIDE", "RAID_WIN", "TARGET_BLOCK", "BELL_RING",
                        "CROSSBOW_SHOT", "FIREWORK", "GLIDE", "SWIM", "CLIMB",
                        "SLEEP", "CHOP_TREE", "MANUAL", "PLACEHOLDER"
                );
                // On a match, the new mode takes effect at the shared reopen at the end, and the
                // next menu draws the slots of the new trigger.
                if (validTriggers.contains(upperInput)) {
                    draft.setTriggerMode(upperInput);
                    player.sendMessage(messages.getPrefix() + messages.get("messages.trigger-updated", "{trigger}", upperInput));
                } else {
                    player.sendMessage(messages.getPrefix() + messages.get("messages.trigger-invalid"));
                    inputModes.put(uuid, InputMode.NONE);
                    new CreationMenu(player).open();
                    return;
                }
            }
            // The words any, none and clear, in any case, empty the block filter. Other text must
            // name a material that is a block. Under HARVEST, SNIFF and CHOP_TREE, the block must
            // also be in the matching TriggerListener set, so "wheat" under HARVEST passes only if
            // WHEAT is in harvestableCrops. A valid block is added to the existing set rather than
            // replacing it.
            case BLOCK -> {
                if (input.equalsIgnoreCase("any") || input.equalsIgnoreCase("none") || input.equalsIgnoreCase("clear")) {
                    draft.clearRequiredBlocks();
                    player.sendMessage(messages.getPrefix() + messages.get("messages.filter-cleared", "{filter}", "block"));
                } else {
                    try {
                        Material block = Material.valueOf(input.toUpperCase());
                        if (!block.isBlock()) {
                            player.sendMessage(messages.getPrefix() + messages.get("messages.block-not-valid"));
                            break;
                        }
                        if (draft.getTriggerMode().equals("HARVEST") && !TriggerListener.harvestableCrops.contains(block)) {
                            player.sendMessage(messages.getPrefix() + messages.get("messages.block-not-crop"));
                            break;
                        }
                        if (draft.getTriggerMode().equals("SNIFF") && !TriggerListener.suspiciousBlocks.contains(block)) {
                            player.sendMessage(messages.getPrefix() + messages.get("messages.block-not-sniffable"));
                            break;
                        }
                        if (draft.getTriggerMode().equals("CHOP_TREE") && !TriggerListener.logBlocks.contains(block)) {
                            player.sendMessage(messages.getPrefix() + messages.get("messages.block-not-log"));
                            break;
                        }
                        draft.addRequiredBlock(block);
                        player.sendMessage(messages.getPrefix() + messages.get("messages.block-updated"));
                    } catch (IllegalArgumentException e) {
                        player.sendMessage(messages.getPrefix() + messages.get("messages.invalid-material"));
                    }
                }
            }
            case ITEM -> {
                // Clearing the item filter also turns off custom model data by storing -1, the
                // value this class uses for off.
                if (input.equalsIgnoreCase("any") || input.equalsIgnoreCase("none") || input.equalsIgnoreCase("clear")) {
                    draft.clearRequiredItems();
                    draft.setCustomModelData(-1);
                    player.sendMessage(messages.getPrefix() + messages.get("messages.filter-cleared", "{filter}", "item"));
                } else {
                    try {
                        // Any material name is accepted here, block or not, and each valid one is
                        // added to the required items.
                        draft.addRequiredItem(Material.valueOf(input.toUpperCase()));
                        player.sendMessage(messages.getPrefix() + messages.get("messages.item-updated"));
                    } catch (IllegalArgumentException e) {
                        player.sendMessage(messages.getPrefix() + messages.get("messages.invalid-material"));
                    }
                }
            }
            case ICON -> {
                try {
                    // The icon can be any material in the enum after upper-casing; an unknown name
                    // leaves the icon unchanged.
                    draft.setIcon(Material.valueOf(input.toUpperCase()));
                    player.sendMessage(messages.getPrefix() + messages.get("messages.icon-updated"));
                } catch (IllegalArgumentException e) {
                    player.sendMessage(messages.getPrefix() + messages.get("messages.invalid-material"));
                }
            }
            case ICON_CUSTOM_MODEL_DATA -> {
                try {
                    // Every negative number turns the icon custom model data off by storing -1;
                    // zero and positive values are stored as typed. For example, "-5" disables it
                    // and "7" stores 7. Text that is not a number, or is out of int range, fails
                    // parseInt.
                    int cmd = Integer.parseInt(input);
                    if (cmd < 0) {
                        draft.setIconCustomModelData(-1);
                        player.sendMessage(messages.getPrefix() + messages.get("messages.icon-cmd-disabled"));
                    } else {
                        draft.setIconCustomModelData(cmd);
                        player.sendMessage(messages.getPrefix() + messages.get("messages.icon-cmd-updated", "{cmd}", String.valueOf(cmd)));
                    }
                } catch (NumberFormatException e) {
                    player.sendMessage(messages.getPrefix() + messages.get("messages.invalid-number-cmd"));
                }
            }
            case REWARD_COMMAND -> {
                // Each message is appended as one command, so several commands need several visits
                // to slot 38.
                draft.addCommand(input);
                player.sendMessage(messages.getPrefix() + messages.get("messages.command-added"));
            }
            case SOUND_TYPE -> {
                try {
                    // The sound is looked up by its enum name after upper-casing.
                    Sound sound = Sound.valueOf(input.toUpperCase());
                    draft.setSound(sound);
                    player.sendMessage(messages.getPrefix() + messages.get("messages.sound-updated", "{sound}", sound.toString()));
                } catch (IllegalArgumentException e) {
                    player.sendMessage(messages.getPrefix() + messages.get("messages.invalid-sound"));
                }
            }
            case MONEY_AMOUNT -> {
                try {
                    // Amounts below zero are refused; zero is stored. The confirmation uses the
                    // economy hook's formatting.
                    double amount = Double.parseDouble(input);
                    if (amount < 0) {
                        player.sendMessage(messages.getPrefix() + messages.get("messages.amount-positive"));
                        break;
                    }
                    draft.setMoneyReward(amount);
                    player.sendMessage(messages.getPrefix() + messages.get("messages.money-updated", "{amount}", EconomyHook.format(amount)));
                } catch (NumberFormatException e) {
                    player.sendMessage(messages.getPrefix() + messages.get("messages.invalid-number"));
                }
            }
            case CUSTOM_MODEL_DATA -> {
                try {
                    int cmd = Integer.parseInt(input);
                    if (cmd < 0) {
                        draft.setCustomModelData(-1);
                        player.sendMessage(messages.getPrefix() + messages.get("messages.custom-model-data-disabled"));
                    } else {
                        draft.setCustomModelData(cmd);
                        player.sendMessage(messages.getPrefix() + messages.get("messages.custom-model-data-updated", "{cmd}", String.valueOf(cmd)));
                    }
                } catch (NumberFormatException e) {
                    player.sendMessage(messages.getPrefix() + messages.get("messages.invalid-number-cmd"));
                }
            }
            case REQUIRES -> {
                // The id is trimmed and must be found by the advancement manager. A known id
                // already in the list is reported rather than added twice. The list returned by
                // getRequirements is changed in place.
                String requiredId = input.trim();

                if (PremiumAdvancements.getInstance().getAdvancementManager().findAdvancement(requiredId) != null) {
                    if (!draft.getRequirements().contains(requiredId)) {
                        draft.getRequirements().add(requiredId);
                        player.sendMessage(messages.getPrefix() + messages.get("messages.requires-added", "{id}", requiredId));
                    } else {
                        player.sendMessage(messages.getPrefix() + messages.get("messages.requires-already-added"));
                    }
                } else {
                    player.sendMessage(messages.getPrefix() + messages.get("messages.advancement-not-found", "{id}", requiredId));
                }
            }
            case PERMISSION -> {
                // Any trimmed text is stored as the permission node; right-click on slot 43
                // removes it again.
                String perm = input.trim();
                draft.setPermission(perm);
                player.sendMessage(messages.getPrefix() + messages.get("messages.permission-updated", "{permission}", perm));
            }
            case DIMENSION -> {
                // After upper-casing, only NORMAL, NETHER and THE_END are accepted. The clear
                // words store null, which renderItems shows as any dimension.
                String upperInput = input.toUpperCase();
                if (upperInput.equals("ANY") || upperInput.equals("NONE") || upperInput.equals("CLEAR")) {
                    draft.setDimension(null);
                    player.sendMessage(messages.getPrefix() + messages.get("messages.filter-cleared", "{filter}", "dimension"));
                } else if (List.of("NORMAL", "NETHER", "THE_END").contains(upperInput)) {
                    draft.setDimension(upperInput);
                    player.sendMessage(messages.getPrefix() + messages.get("messages.dimension-updated", "{dimension}", upperInput));
                } else {
                    player.sendMessage(messages.getPrefix() + messages.get("messages.dimension-invalid"));
                }
            }
            case ENTITY -> {
                if (input.equalsIgnoreCase("any") || input.equalsIgnoreCase("none") || input.equalsIgnoreCase("clear")) {
                    draft.clearRequiredEntities();
                    draft.setCustomModelData(-1);
                    player.sendMessage(messages.getPrefix() + messages.get("messages.filter-cleared", "{filter}", "entity"));
                } else {
                    // The input is first tried as a material. If that fails or is not a spawn egg,
                    // the input plus _SPAWN_EGG is tried. Either way "cow" ends as COW_SPAWN_EGG,
                    // while "cow_spawn_egg" is found directly. The value stored is the egg name
                    // without the suffix, for example COW.
                    String upperInput = input.toUpperCase();
                    Material spawnEgg = null;
                    try {
                        spawnEgg = Material.valueOf(upperInput);
                    } catch (IllegalArgumentException ignored) {
                    }
                    if (spawnEgg == null || !spawnEgg.name().endsWith("_SPAWN_EGG")) {
                        try {
                            spawnEgg = Material.valueOf(upperInput + "_SPAWN_EGG");
                        } catch (IllegalArgumentException ignored) {
                        }
                    }
                    if (spawnEgg != null && spawnEgg.name().endsWith("_SPAWN_EGG")) {
                        String entityName = spawnEgg.name().replace("_SPAWN_EGG", "");
                        // SHEAR allows only SHEEP, SNOW_GOLEM and MOOSHROOM, and MILK only COW and
                        // MOOSHROOM. Other entities are refused before anything is stored.
                        if (draft.getTriggerMode().equals("SHEAR") && !entityName.equals("SHEEP") &&
                                !entityName.equals("SNOW_GOLEM") && !entityName.equals("MOOSHROOM")) {
                            player.sendMessage(messages.getPrefix() + messages.get("messages.invalid-shear-entity"));
                            break;
                        }
                        if (draft.getTriggerMode().equals("MILK") && !entityName.equals("COW") && !entityName.equals("MOOSHROOM")) {
                            player.sendMessage(messages.getPrefix() + messages.get("messages.invalid-milk-entity"));
                            break;
                        }
                        draft.addRequiredEntity(entityName);
                        // The message echoes the typed text upper-cased, which differs from the
                        // stored name when a full egg name was typed.
                        player.sendMessage(messages.getPrefix() + messages.get("messages.entity-updated", "{entity}", upperInput));
                    } else {
                        player.sendMessage(messages.getPrefix() + messages.get("messages.invalid-entity"));
                    }
                }
            }
            case PROFESSION -> {
                String upperInput = input.toUpperCase();
                if (upperInput.equals("ANY") || upperInput.equals("NONE") || upperInput.equals("CLEAR")) {
                    draft.setVillagerProfession(null);
                    player.sendMessage(messages.getPrefix() + messages.get("messages.filter-cleared", "{filter}", "profession"));
                } else {
                    try {
                        // Used only as a check: a name that valueOf rejects throws
                        // IllegalArgumentException and is reported, and an accepted name is stored
                        // as the upper-cased string.
                        Villager.Profession.valueOf(upperInput);
                        draft.setVillagerProfession(upperInput);
                        player.sendMessage(messages.getPrefix() + messages.get("messages.profession-updated", "{profession}", upperInput));
                    } catch (IllegalArgumentException e) {
                        player.sendMessage(messages.getPrefix() + messages.get("messages.profession-invalid"));
                    }
                }
            }
            case ENCHANTMENT_TYPE -> {
                if (input.equalsIgnoreCase("any") || input.equalsIgnoreCase("none") || input.equalsIgnoreCase("clear")) {
                    draft.setEnchantmentType(null);
                    player.sendMessage(messages.getPrefix() + messages.get("messages.enchantment-cleared"));
                } else {
                    // Stored upper-cased as typed. The clear words, or right-click on slot 20, set
                    // it back to null.
                    draft.setEnchantmentType(input.toUpperCase());
                    player.sendMessage(messages.getPrefix() + messages.get("messages.enchantment-updated", "{enchant}", input.toUpperCase()));
                }
            }
            case POTION_EFFECT_TYPE -> {
                if (input.equalsIgnoreCase("any") || input.equalsIgnoreCase("none") || input.equalsIgnoreCase("clear")) {
                    draft.setPotionEffect(null);
                    player.sendMessage(messages.getPrefix() + messages.get("messages.potion-effect-cleared"));
                } else {
                    String upperInput = input.toUpperCase();
                    // Effect names are checked as keys in the minecraft namespace, so "SPEED" is
                    // looked up as minecraft:speed. The draft stores the upper-cased name.
                    if (PotionEffectType.getByKey(NamespacedKey.fromString("minecraft:" + upperInput.toLowerCase())) != null) {
                        draft.setPotionEffect(upperInput);
                        player.sendMessage(messages.getPrefix() + messages.get("messages.potion-effect-updated", "{effect}", upperInput));
                    } else {
                        player.sendMessage(messages.getPrefix() + messages.get("messages.invalid-potion-effect"));
                    }
                }
            }
            case SHEEP_COLOR -> {
                if (input.equalsIgnoreCase("any") || input.equalsIgnoreCase("none") || input.equalsIgnoreCase("clear")) {
                    draft.setSheepColor(null);
                    player.sendMessage(messages.getPrefix() + messages.get("messages.sheep-color-cleared"));
                } else {
                    String upperInput = input.toUpperCase();
                    try {
                        // DyeColor.valueOf only validates; the draft keeps the colour as an
                        // upper-cased string, so "light_blue" is stored as LIGHT_BLUE.
                        DyeColor.valueOf(upperInput);
                        draft.setSheepColor(upperInput);
                        player.sendMessage(messages.getPrefix() + messages.get("messages.sheep-color-updated", "{color}", upperInput));
                    } catch (IllegalArgumentException e) {
                        player.sendMessage(messages.getPrefix() + messages.get("messages.invalid-color"));
                    }
                }
            }
            case BED_COLOR -> {
                if (input.equalsIgnoreCase("any") || input.equalsIgnoreCase("none") || input.equalsIgnoreCase("clear")) {
                    draft.setBedColor(null);
                    player.sendMessage(messages.getPrefix() + messages.get("messages.bed-color-cleared"));
                } else {
                    String upperInput = input.toUpperCase();
                    try {
                        // Same check as the sheep colour, but the failure message names the
                        // rejected colour.
                        DyeColor.valueOf(upperInput);
                        draft.setBedColor(upperInput);
                        player.sendMessage(messages.getPrefix() + messages.get("messages.bed-color-updated", "{color}", upperInput));
                    } catch (IllegalArgumentException e) {
                        player.sendMessage(messages.getPrefix() + messages.get("messages.bed-color-not-exists", "{color}", upperInput));
                    }
                }
            }
            case CONNECTION_TARGET -> {
                // The words none, clear and root store null, so the advancement hangs from the
                // root. Any other id must be found by the advancement manager.
                String targetId = input.trim();
                
                // Allow clearing
                if (targetId.equalsIgnoreCase("none") || targetId.equalsIgnoreCase("clear") || targetId.equalsIgnoreCase("root")) {
                    draft.setParent(null);
                    player.sendMessage(messages.getPrefix() + "§aConnection target cleared. Will connect to root.");
                    break;
                }
                
                // Validate target exists
                if (PremiumAdvancements.getInstance().getAdvancementManager().findAdvancement(targetId) != null) {
                    draft.setParent(targetId);
                    player.sendMessage(messages.getPrefix() + "§aConnection target set to §f'" + targetId + "'");
                } else {
                    player.sendMessage(messages.getPrefix() + "§cAdvancement '" + targetId + "' not found!");
                    player.sendMessage(messages.getPrefix() + "§eEnter a valid advancement ID, or 'none'/'clear'/'root' to clear:");
                    return; // Keep input mode active
                }
            }
        }
        // open() sets NONE as well; resetting here first keeps the mode at NONE even before the
        // new menu is drawn.
        inputModes.put(uuid, InputMode.NONE);
        new CreationMenu(player).open();
    }

    /**
     * Routes a click on the menu by slot number. Nothing happens without a draft or when the
     * clicked slot is empty, so slots that renderItems did not draw for the current trigger or
     * settings cannot be used. Edits that need typed text set an input mode and close the
     * inventory. Direct edits change the draft and open a new menu, so the change is redrawn at
     * once.
     */
    public static void handleClick(Player player, int slot, boolean rightClick, boolean shiftClick) {
        UUID uuid = player.getUniqueId();
        AdvancementDefinition adv = drafts.get(uuid);
        boolean actionbarEnabled = PremiumAdvancements.getInstance().isActionbarShown();
        Messages messages = PremiumAdvancements.getInstance().getLanguageManager();
        if (adv == null) return;

        // Reads the top inventory the player has open, so the empty-slot check matches what the
        // player actually sees.
        ItemStack item = player.getOpenInventory().getTopInventory().getItem(slot);
        if (item == null || item.getType() == Material.AIR) return;

        switch (slot) {
            case 10 -> {
                inputModes.put(uuid, InputMode.TITLE);
                // Closing the inventory lets the player type; the mode set just before decides how
                // handleTextInput treats the next message.
                player.closeInventory();
                player.sendMessage(messages.get("input.title"));
            }
            case 11 -> {
                inputModes.put(uuid, InputMode.DESCRIPTION);
                player.closeInventory();
                player.sendMessage(messages.get("input.description"));
            }
            case 12 -> {
                inputModes.put(uuid, InputMode.ICON);
                player.closeInventory();
                player.sendMessage(messages.get("input.icon"));
            }
            case 23 -> {
                String currentFrame = adv.getFrame();
                // Frame cycles TASK, GOAL, CHALLENGE and back to TASK; an unrecognised value
                // restarts at TASK.
                String nextFrame = switch (currentFrame) {
                    case "TASK" -> "GOAL";
                    case "GOAL" -> "CHALLENGE";
                    default -> "TASK";
                };
                adv.setFrame(nextFrame);
                new CreationMenu(player).open();
            }
            case 13 -> {
                // Right-click disables the icon custom model data at once. Left-click asks for a
                // number, and a negative entry disables it too.
                if (rightClick) {
                    adv.setIconCustomModelData(-1);
                    player.sendMessage(messages.getPrefix() + messages.get("messages.icon-cmd-disabled"));
                    new CreationMenu(player).open();
                } else {
                    inputModes.put(uuid, InputMode.ICON_CUSTOM_MODEL_DATA);
                    player.closeInventory();
                    player.sendMessage(messages.get("input.icon-cmd"));
                }
            }
            case 32 -> {
                // With the actionbar globally off, the draft flag is left as it is and only a
                // notice is sent.
                if (!actionbarEnabled) {
                    player.sendMessage(messages.getPrefix() + messages.get("messages.actionbar-disabled-global"));
                    break;
                }
                adv.setShowActionBar(!adv.isShowActionBar());
                new CreationMenu(player).open();
            }
            case 41 -> {
                // Same condition that makes renderItems draw a barrier here: hidden can only be
                // toggled once the draft has requirements.
                if (!adv.hasRequirements()) {
                    player.sendMessage(messages.getPrefix() + messages.get("messages.hidden-requires-requirements"));
                } else {
                    adv.setHidden(!adv.isHidden());
                    new CreationMenu(player).open();
                }
            }
            case 19 -> {
                inputModes.put(uuid, InputMode.TRIGGER);
                player.closeInventory();
                player.sendMessage(messages.get("input.trigger"));
            }
            case 28 -> {
                // Slot 28 means different things for different triggers, in the same groups
                // renderItems uses, except that ENCHANT_ITEM joins the item group here. For block,
                // item and entity filters, shift-click clears all, right-click removes the last
                // entry and a plain click asks for one more by chat. Triggers without a branch
                // here, such as JOIN, do nothing.
                if (adv.getTriggerMode().equals("BREAK_BLOCK") ||
                        adv.getTriggerMode().equals("PLACE_BLOCK") ||
                        adv.getTriggerMode().equals("HARVEST") ||
                        adv.getTriggerMode().equals("SNIFF") ||
                        adv.getTriggerMode().equals("CHOP_TREE")) {
                    if (shiftClick) {
                        adv.clearRequiredBlocks();
                        player.sendMessage(messages.getPrefix() + messages.get("messages.block-cleared"));
                        new CreationMenu(player).open();
                    } else if (rightClick) {
                        if (adv.hasRequiredBlocks()) {
                            // The last entry is taken in the collection's iteration order once
                            // copied into a list. With STONE and DIRT stored, it is whichever of
                            // the two the collection yields second.
                            Material lastBlock = new ArrayList<>(adv.getRequiredBlocks()).get(adv.getRequiredBlocks().size() - 1);
                            adv.removeRequiredBlock(lastBlock);
                            player.sendMessage(messages.getPrefix() + messages.get("messages.block-removed", "{block}", lastBlock.name()));
                        }
                        // The menu is reopened even when the filter was already empty and nothing
                        // was removed.
                        new CreationMenu(player).open();
                    } else {
                        inputModes.put(uuid, InputMode.BLOCK);
                        player.closeInventory();
                        player.sendMessage(messages.get("input.block"));
                    }
                } else if (adv.getTriggerMode().equals("OBTAIN_ITEM") ||
                        adv.getTriggerMode().equals("ENCHANT_ITEM") ||
                        adv.getTriggerMode().equals("SMELT_ITEM") ||
                        adv.getTriggerMode().equals("CRAFT_ITEM") ||
                        adv.getTriggerMode().equals("FISH") ||
                        adv.getTriggerMode().equals("CONSUME") ||
                        adv.getTriggerMode().equals("EAT") ||
                        adv.getTriggerMode().equals("DROP_ITEM") ||
                        adv.getTriggerMode().equals("ARMOR_EQUIP") ||
                        adv.getTriggerMode().equals("FILL_BUCKET") ||
                        adv.getTriggerMode().equals("EMPTY_BUCKET")) {
                    if (shiftClick) {
                        adv.clearRequiredItems();
                        player.sendMessage(messages.getPrefix() + messages.get("messages.item-cleared"));
                        new CreationMenu(player).open();
                    } else if (rightClick) {
                        if (adv.hasRequiredItems()) {
                            Material lastItem = new ArrayList<>(adv.getRequiredItems()).get(adv.getRequiredItems().size() - 1);
                            adv.removeRequiredItem(lastItem);
                            player.sendMessage(messages.getPrefix() + messages.get("messages.item-removed", "{item}", lastItem.name()));
                        }
                        new CreationMenu(player).open();
                    } else {
                        inputModes.put(uuid, InputMode.ITEM);
                        player.closeInventory();
                        player.sendMessage(messages.get("input.item"));
                    }
                } else if (adv.getTriggerMode().equals("BREED") ||
                        adv.getTriggerMode().equals("TAME") ||
                        adv.getTriggerMode().equals("KILL") ||
                        adv.getTriggerMode().equals("SHEAR") ||
                        adv.getTriggerMode().equals("MILK")) {
                    if (shiftClick) {
                        adv.clearRequiredEntities();
                        player.sendMessage(messages.getPrefix() + messages.get("messages.entity-cleared"));
                        new CreationMenu(player).open();
                    } else if (rightClick) {
                        if (adv.hasRequiredEntities()) {
                            String lastEntity = new ArrayList<>(adv.getRequiredEntities()).get(adv.getRequiredEntities().size() - 1);
                            adv.removeRequiredEntity(lastEntity);
                            player.sendMessage(messages.getPrefix() + messages.get("messages.entity-removed", "{entity}", lastEntity));
                        }
                        new CreationMenu(player).open();
                    } else {
                        inputModes.put(uuid, InputMode.ENTITY);
                        player.closeInventory();
                        player.sendMessage(messages.get("input.entity"));
                    }
                } else if (adv.getTriggerMode().equals("TRADE")) {
                    // TRADE and ENTER_DIMENSION have no right-click or shift actions on slot 28;
                    // their filters are cleared by typing any, none or clear.
                    inputModes.put(uuid, InputMode.PROFESSION);
                    player.closeInventory();
                    player.sendMessage(messages.get("input.profession"));
                } else if (adv.getTriggerMode().equals("ENTER_DIMENSION")) {
                    inputModes.put(uuid, InputMode.DIMENSION);
                    player.closeInventory();
                    player.sendMessage(messages.get("input.dimension"));
                } else if (adv.getTriggerMode().equals("TRAVEL_DISTANCE")) {
                    // Travel mode cycles TOTAL, WALKING, BOAT and back to TOTAL. Null counts as
                    // TOTAL, so the first click sets WALKING.
                    String currentMode = adv.getTravelMode() != null ? adv.getTravelMode() : "TOTAL";
                    String nextMode = switch (currentMode) {
                        case "TOTAL" -> "WALKING";
                        case "WALKING" -> "BOAT";
                        case "BOAT" -> "TOTAL";
                        default -> "TOTAL";
                    };
                    adv.setTravelMode(nextMode);
                    player.sendMessage(messages.getPrefix() + messages.get("messages.travel-mode-updated", "{mode}", nextMode));
                    new CreationMenu(player).open();
                } else if (adv.getTriggerMode().equals("ENCHANT")) {
                    // Minimum level: left-click adds 1, right-click adds 5 and shift-click resets
                    // to 0, so 3 becomes 4, 8 or 0.
                    if (shiftClick) {
                        adv.setMinimumLevel(0);
                    } else if (rightClick) {
                        adv.setMinimumLevel(adv.getMinimumLevel() + 5);
                    } else {
                        adv.setMinimumLevel(adv.getMinimumLevel() + 1);
                    }
                    new CreationMenu(player).open();
                } else if (adv.getTriggerMode().equals("POTION_EFFECT")) {
                    // Same steps for the minimum amplifier: +1, +5, or reset to 0 with shift.
                    if (shiftClick) {
                        adv.setMinAmplifier(0);
                    } else if (rightClick) {
                        adv.setMinAmplifier(adv.getMinAmplifier() + 5);
                    } else {
                        adv.setMinAmplifier(adv.getMinAmplifier() + 1);
                    }
                    new CreationMenu(player).open();
                } else if (adv.getTriggerMode().equals("DEATH")) {
                    // Death cause cycles ANY, FALL, LAVA, PVP, MOB and back to ANY. ANY is stored
                    // as null, and an unknown stored value also moves to ANY and is cleared.
                    String currentCause = adv.getDeathCause() != null ? adv.getDeathCause() : "ANY";
                    String nextCause = switch (currentCause) {
                        case "ANY" -> "FALL";
                        case "FALL" -> "LAVA";
                        case "LAVA" -> "PVP";
                        case "PVP" -> "MOB";
                        default -> "ANY";
                    };
                    if (nextCause.equals("ANY")) {
                        adv.setDeathCause(null);
                        player.sendMessage(messages.getPrefix() + messages.get("messages.filter-cleared", "{filter}", "death cause"));
                    } else {
                        adv.setDeathCause(nextCause);
                        player.sendMessage(messages.getPrefix() + messages.get("messages.death-cause-updated", "{cause}", nextCause));
                    }
                    new CreationMenu(player).open();
                }
            }
            case 29 -> {
                // Lists every trigger that shows a count slot. Shift-click resets the count to 1,
                // right-click adds 10 and left-click adds 1, so 3 becomes 1, 13 or 4. For
                // TRAVEL_DISTANCE, this count is the distance shown in slot 29.
                if (adv.getTriggerMode().equals("BREAK_BLOCK") ||
                        adv.getTriggerMode().equals("PLACE_BLOCK") ||
                        adv.getTriggerMode().equals("HARVEST") ||
                        adv.getTriggerMode().equals("SNIFF") ||
                        adv.getTriggerMode().equals("CHOP_TREE") ||
                        adv.getTriggerMode().equals("OBTAIN_ITEM") ||
                        adv.getTriggerMode().equals("CRAFT_ITEM") ||
                        adv.getTriggerMode().equals("SMELT_ITEM") ||
                        adv.getTriggerMode().equals("ANVIL_USE") ||
                        adv.getTriggerMode().equals("GRINDSTONE_USE") ||
                        adv.getTriggerMode().equals("ENCHANT_ITEM") ||
                        adv.getTriggerMode().equals("ENCHANT") ||
                        adv.getTriggerMode().equals("POTION_EFFECT") ||
                        adv.getTriggerMode().equals("TRAVEL_DISTANCE") ||
                        adv.getTriggerMode().equals("FISH") ||
                        adv.getTriggerMode().equals("BREED") ||
                        adv.getTriggerMode().equals("TAME") ||
                        adv.getTriggerMode().equals("KILL") ||
                        adv.getTriggerMode().equals("CONSUME") ||
                        adv.getTriggerMode().equals("EAT") ||
                        adv.getTriggerMode().equals("DROP_ITEM") ||
                        adv.getTriggerMode().equals("ARMOR_EQUIP") ||
                        adv.getTriggerMode().equals("FILL_BUCKET") ||
                        adv.getTriggerMode().equals("EMPTY_BUCKET") ||
                        adv.getTriggerMode().equals("TRADE") ||
                        adv.getTriggerMode().equals("DEATH") ||
                        adv.getTriggerMode().equals("DAMAGE_DEALT") ||
                        adv.getTriggerMode().equals("DAMAGE_TAKEN") ||
                        adv.getTriggerMode().equals("JUMP") ||
                        adv.getTriggerMode().equals("RIPTIDE") ||
                        adv.getTriggerMode().equals("SHEAR") ||
                        adv.getTriggerMode().equals("MILK") ||
                        adv.getTriggerMode().equals("COMPOSTER_USE") ||
                        adv.getTriggerMode().equals("RAID_WIN") ||
                        adv.getTriggerMode().equals("TARGET_BLOCK") ||
                        adv.getTriggerMode().equals("BELL_RING") ||
                        adv.getTriggerMode().equals("CROSSBOW_SHOT") ||
                        adv.getTriggerMode().equals("FIREWORK") ||
                        adv.getTriggerMode().equals("GLIDE") ||
                        adv.getTriggerMode().equals("SWIM") ||
                        adv.getTriggerMode().equals("CLIMB") ||
                        adv.getTriggerMode().equals("SLEEP")) {
                    if (shiftClick) {
                        adv.setCount(1);
                    } else {
                        if (rightClick) {
                            adv.setCount(adv.getCount() + 10);
                        } else {
                            adv.setCount(adv.getCount() + 1);
                        }
                    }
                    new CreationMenu(player).open();
                }
            }
            case 30 -> {
                // Toast and chat announcement are plain toggles that redraw the menu at once.
                adv.setShowToast(!adv.isShowToast());
                new CreationMenu(player).open();
            }
            case 31 -> {
                adv.setAnnounceInChat(!adv.isAnnounceInChat());
                new CreationMenu(player).open();
            }
            case 33 -> {
                // Right-click asks for a sound name by chat; left-click only toggles whether the
                // sound plays.
                if (rightClick) {
                    inputModes.put(uuid, InputMode.SOUND_TYPE);
                    player.closeInventory();
                    player.sendMessage(messages.get("input.sound-type"));
                } else {
                    adv.setSoundEnabled(!adv.isSoundEnabled());
                    new CreationMenu(player).open();
                }
            }
            case 42 -> {
                // Right-click empties the world list, which means all worlds. Left-click closes
                // the menu and prints each loaded world name on its own line. It then puts the
                // draft under the player's id in ChatInputListener.worldEditTargets; no input mode
                // is set for this.
                if (rightClick) {
                    adv.getWorlds().clear();
                    player.sendMessage(messages.getPrefix() + messages.get("creation.worlds-cleared"));
                    new CreationMenu(player).open();
                } else {
                    player.closeInventory();
                    player.sendMessage(messages.get("creation.worlds-list-header"));
                    StringBuilder worldsList = new StringBuilder();
                    for (World world : Bukkit.getWorlds()) {
                        worldsList.append("\n§f- ").append(world.getName());
                    }
                    player.sendMessage(worldsList.toString());
                    player.sendMessage(messages.get("creation.worlds-add-remove"));
                    player.sendMessage(messages.get("creation.worlds-finish"));
                    // Registration waits one server tick, so it happens after this handler and the
                    // inventory close above have finished.
                    Bukkit.getScheduler().runTaskLater(PremiumAdvancements.getInstance(), () -> {
                        ChatInputListener.worldEditTargets.put(uuid, adv);
                    }, 1L);
                }
            }
            case 43 -> {
                // Right-click removes the permission node at once; left-click asks for a new one
                // by chat.
                if (rightClick) {
                    adv.setPermission(null);
                    player.sendMessage(messages.getPrefix() + "§cPermission requirement removed!");
                    new CreationMenu(player).open();
                } else {
                    inputModes.put(uuid, InputMode.PERMISSION);
                    player.closeInventory();
                    player.sendMessage(messages.get("input.permission"));
                }
            }
            case 40 -> {
                // Right-click empties the requirement list in place; left-click asks for one more
                // advancement id.
                if (rightClick) {
                    adv.getRequirements().clear();
                    player.sendMessage(messages.getPrefix() + messages.get("creation.requires-cleared"));
                    new CreationMenu(player).open();
                } else {
                    inputModes.put(uuid, InputMode.REQUIRES);
                    player.closeInventory();
                    player.sendMessage(messages.get("input.requires"));
                }
            }
            case 20 -> {
                // Slot 20 holds custom model data for the same triggers that renderItems draws it
                // for. For other triggers it holds the enchantment, sheep colour, potion effect or
                // bed colour filter. Right-click clears the value at once, and left-click asks for
                // it by chat.
                if (adv.getTriggerMode().equals("BREAK_BLOCK") ||
                        adv.getTriggerMode().equals("PLACE_BLOCK") ||
                        adv.getTriggerMode().equals("HARVEST") ||
                        adv.getTriggerMode().equals("SNIFF") ||
                        adv.getTriggerMode().equals("CHOP_TREE") ||
                        adv.getTriggerMode().equals("OBTAIN_ITEM") ||
                        adv.getTriggerMode().equals("CRAFT_ITEM") ||
                        adv.getTriggerMode().equals("SMELT_ITEM") ||
                        adv.getTriggerMode().equals("FISH") ||
                        adv.getTriggerMode().equals("BREED") ||
                        adv.getTriggerMode().equals("TAME") ||
                        adv.getTriggerMode().equals("CONSUME") ||
                        adv.getTriggerMode().equals("EAT") ||
                        adv.getTriggerMode().equals("DROP_ITEM") ||
                        adv.getTriggerMode().equals("ARMOR_EQUIP") ||
                        adv.getTriggerMode().equals("FILL_BUCKET") ||
                        adv.getTriggerMode().equals("EMPTY_BUCKET")) {
                    if (rightClick) {
                        adv.setCustomModelData(-1);
                        player.sendMessage(messages.getPrefix() + messages.get("messages.custom-model-data-disabled"));
                        new CreationMenu(player).open();
                    } else {
                        inputModes.put(uuid, InputMode.CUSTOM_MODEL_DATA);
                        player.closeInventory();
                        player.sendMessage(messages.get("input.custom-model-data"));
                    }
                } else if (adv.getTriggerMode().equals("ENCHANT")) {
                    if (rightClick) {
                        adv.setEnchantmentType(null);
                        player.sendMessage(messages.getPrefix() + messages.get("messages.enchantment-cleared"));
                        new CreationMenu(player).open();
                    } else {
                        inputModes.put(uuid, InputMode.ENCHANTMENT_TYPE);
                        player.closeInventory();
                        player.sendMessage(messages.get("input.enchantment-type"));
                    }
                } else if (adv.getTriggerMode().equals("SHEAR")) {
                    if (rightClick) {
                        adv.setSheepColor(null);
                        player.sendMessage(messages.getPrefix() + messages.get("messages.sheep-color-cleared"));
                        new CreationMenu(player).open();
                    } else {
                        inputModes.put(uuid, InputMode.SHEEP_COLOR);
                        player.closeInventory();
                        player.sendMessage(messages.get("input.sheep-color"));
                    }
                } else if (adv.getTriggerMode().equals("POTION_EFFECT")) {
                    if (rightClick) {
                        adv.setPotionEffect(null);
                        player.sendMessage(messages.getPrefix() + messages.get("messages.potion-effect-cleared"));
                        new CreationMenu(player).open();
                    } else {
                        inputModes.put(uuid, InputMode.POTION_EFFECT_TYPE);
                        player.closeInventory();
                        player.sendMessage(messages.get("input.potion-effect-type"));
                    }
                } else if (adv.getTriggerMode().equals("SLEEP")) {
                    if (rightClick) {
                        adv.setBedColor(null);
                        player.sendMessage(messages.getPrefix() + messages.get("messages.bed-color-cleared"));
                        new CreationMenu(player).open();
                    } else {
                        inputModes.put(uuid, InputMode.BED_COLOR);
                        player.closeInventory();
                        player.sendMessage(messages.get("input.bed-color"));
                    }
                }
            }
            case 37 -> {
                // Toggling command rewards also decides whether slot 38 is drawn on the next
                // render.
                adv.setCommandRewardsEnabled(!adv.isCommandRewardsEnabled());
                new CreationMenu(player).open();
            }
            case 38 -> {
                // Checked again here as well as by the empty-slot test, since the command prompt
                // only makes sense while command rewards are on.
                if (adv.isCommandRewardsEnabled()) {
                    inputModes.put(uuid, InputMode.REWARD_COMMAND);
                    player.closeInventory();
                    player.sendMessage(messages.get("input.reward-command"));
                }
            }
            case 39 -> {
                // With the economy hook, right-click asks for an amount and left-click toggles the
                // money reward; without it, only a notice is sent.
                if (EconomyHook.isEnabled()) {
                    if (rightClick) {
                        inputModes.put(uuid, InputMode.MONEY_AMOUNT);
                        player.closeInventory();
                        player.sendMessage(messages.get("input.money-amount"));
                    } else {
                        adv.setMoneyEnabled(!adv.isMoneyEnabled());
                        new CreationMenu(player).open();
                    }
                } else {
                    player.sendMessage(messages.getPrefix() + messages.get("messages.vault-not-installed"));
                }
            }
            case 14 -> {
                // These reward slots only point to advancements.yml; nothing in the draft changes.
                player.sendMessage(messages.getPrefix() + "§eConfigure item rewards in advancements.yml");
            }
            case 15 -> {
                player.sendMessage(messages.getPrefix() + "§eConfigure permission rewards in advancements.yml");
            }
            case 16 -> {
                if (PremiumAdvancements.getInstance().getPlayerPointsHook().isAvailable()) {
                    player.sendMessage(messages.getPrefix() + "§eConfigure PlayerPoints rewards in advancements.yml");
                } else {
                    player.sendMessage(messages.getPrefix() + messages.get("messages.vault-not-installed"));
                }
            }
            case 21 -> {
                // Position steps are 0.5, or 1.0 with shift. Left-click adds and right-click
                // subtracts, but never below 0; X at 0.5 with shift-right-click becomes max(0,
                // -0.5) = 0.
                float step = shiftClick ? 1.0f : 0.5f;
                if (rightClick) {
                    adv.setX(Math.max(0.0f, adv.getX() - step));
                } else {
                    adv.setX(adv.getX() + step);
                }
                new CreationMenu(player).open();
            }
            case 22 -> {
                float step = shiftClick ? 1.0f : 0.5f;
                if (rightClick) {
                    adv.setY(Math.max(0.0f, adv.getY() - step));
                } else {
                    adv.setY(adv.getY() + step);
                }
                new CreationMenu(player).open();
            }
            case 24 -> {
                player.sendMessage(messages.getPrefix() + "§eConfigure random reward pools in advancements.yml");
            }
            case 25 -> {
                // Webhook and broadcast are plain toggles of draft flags.
                adv.setWebhookEnabled(!adv.isWebhookEnabled());
                new CreationMenu(player).open();
            }
            case 34 -> {
                adv.setBroadcastOnCompletion(!adv.isBroadcastOnCompletion());
                new CreationMenu(player).open();
            }
            
            // Visual connection target
            case 44 -> {
                // Both paths act only on the parent id; handleTextInput does the lookup when an id
                // is typed.
                if (rightClick) {
                    // Right-click clears the connection
                    adv.setParent(null);
                    player.sendMessage(messages.getPrefix() + "§aConnection target cleared. Will connect to root.");
                    new CreationMenu(player).open();
                } else {
                    // Enter input mode for connection target
                    inputModes.put(uuid, InputMode.CONNECTION_TARGET);
                    player.closeInventory();
                    player.sendMessage("§eEnter the ID of the advancement to visually connect to:");
                    player.sendMessage("§7(Type 'none', 'clear', or 'root' to clear)");
                }
            }
            
            case 49 -> {
                // Save builds the id from the slugified title, appending _1, _2 and so on until
                // the advancement manager finds no match. "My Goal" gives my_goal, then my_goal_1
                // if that already exists. The draft's temporary id is not reused.
                String baseId = slugify(adv.getTitle());
                AdvancementManager manager = PremiumAdvancements.getInstance().getAdvancementManager();
                int counter = 1;
                String uniqueId = baseId;

                while (manager.findAdvancement(uniqueId) != null) {
                    // counter++ uses the value and then increments, so suffixes start at _1 and
                    // each try builds on baseId, not on the previous candidate.
                    uniqueId = baseId + "_" + counter++;
                }

                AdvancementDefinition finalAdv = new AdvancementDefinition(
                        uniqueId,
                        adv.getTitle(),
                        adv.getDescription(),
                        adv.getIcon(),
                        adv.getTriggerMode()
                );

                // The constructor takes only the id and four core fields; every other setting
                // reaches finalAdv through copyDraft.
                copyDraft(adv, finalAdv);

                // With a tab stored for this session, the advancement goes into that tab;
                // otherwise it goes through addAdvancement.
                String tabId = tabKeys.get(uuid);
                if (tabId != null) {
                    manager.addAdvancementToTab(finalAdv, tabId);
                } else {
                    manager.addAdvancement(finalAdv);
                }

                // The entries are removed before closeInventory, so hasSession already reports
                // false while the close is handled.
                drafts.remove(uuid);
                inputModes.remove(uuid);
                tabKeys.remove(uuid);
                player.sendMessage(messages.get("messages.created"));
                player.closeInventory();
            }
            case 53 -> {
                // Discards the draft and all its edits; nothing is handed to the advancement
                // manager.
                drafts.remove(uuid);
                inputModes.remove(uuid);
                tabKeys.remove(uuid);
                player.sendMessage(messages.get("messages.cancelled"));
                player.closeInventory();
            }
        }
    }

    /**
     * Turns a title into an id. It lower-cases the title and drops every character other than a-z,
     * 0-9 and space. Each run of whitespace then becomes one underscore, and underscores at either
     * end are stripped. For example, "  Hello, World 2 " becomes hello_world_2, and letters
     * outside a-z are dropped, so "Café" gives caf. A null or empty title gets adv_ plus the
     * current time in milliseconds.
     */
    private static String slugify(String title) {
        if (title == null || title.isEmpty()) {
            return "adv_" + System.currentTimeMillis();
        }
        String slug = title.toLowerCase()
                .replaceAll("[^a-z0-9 ]", "")
                .replaceAll("\\s+", "_")
                .replaceAll("_+", "_")
                .replaceAll("^_|_$", "");
        // Titles made only of stripped characters would otherwise give an empty id
        return slug.isEmpty() ? "adv_" + System.currentTimeMillis() : slug;
    }

    /**
     * Copies every draft setting onto the saved definition, apart from the id, title, description,
     * icon and trigger given to its constructor. Commands, requirements and worlds go in as new
     * ArrayLists built here, and the required block, item and entity sets as new HashSets. Every
     * other value is passed as its getter returns it.
     */
    private static void copyDraft(AdvancementDefinition from, AdvancementDefinition to) {
        to.setIconCustomModelData(from.getIconCustomModelData());
        to.setRequiredBlock(from.getFirstRequiredBlock());
        to.setRequiredItem(from.getFirstRequiredItem());
        to.setCustomModelData(from.getCustomModelData());
        to.setCount(from.getCount());
        to.setCommandRewardsEnabled(from.isCommandRewardsEnabled());
        to.setCommands(new ArrayList<>(from.getCommands()));
        to.setX(from.getX());
        to.setY(from.getY());
        to.setFrame(from.getFrame());
        to.setShowToast(from.isShowToast());
        to.setAnnounceInChat(from.isAnnounceInChat());
        to.setShowActionBar(from.isShowActionBar());
        to.setSoundEnabled(from.isSoundEnabled());
        to.setSound(from.getSound());
        to.setSoundVolume(from.getSoundVolume());
        to.setSoundPitch(from.getSoundPitch());
        to.setMoneyEnabled(from.isMoneyEnabled());
        to.setMoneyReward(from.getMoneyReward());
        to.setRequirements(new ArrayList<>(from.getRequirements()));
        to.setWorlds(new ArrayList<>(from.getWorlds()));
        to.setPermission(from.getPermission());
        to.setTravelMode(from.getTravelMode());
        to.setDistanceRequired(from.getDistanceRequired());
        to.setDimension(from.getDimension());
        to.setVillagerProfession(from.getVillagerProfession());
        to.setEnchantmentType(from.getEnchantmentType());
        to.setMinimumLevel(from.getMinimumLevel());
        to.setPotionEffect(from.getPotionEffect());
        to.setMinAmplifier(from.getMinAmplifier());
        to.setDeathCause(from.getDeathCause());
        to.setSheepColor(from.getSheepColor());
        to.setBedColor(from.getBedColor());
        to.setItemRewards(from.getItemRewards());
        to.setPermissionRewards(from.getPermissionRewards());
        to.setPlayerPoints(from.getPlayerPoints());
        to.setRewardPools(from.getRewardPools());
        to.setBroadcastOnCompletion(from.isBroadcastOnCompletion());
        to.setBroadcastMessage(from.getBroadcastMessage());
        // These full sets are written after the single-element setters for the first required
        // block and item above, so they are the last write for those filters.
        to.setRequiredBlocks(new HashSet<>(from.getRequiredBlocks()));
        to.setRequiredItems(new HashSet<>(from.getRequiredItems()));
        to.setRequiredEntities(new HashSet<>(from.getRequiredEntities()));
        to.setHidden(from.isHidden());
        to.setParent(from.getParent());
        to.setWebhookEnabled(from.isWebhookEnabled());
    }

    /**
     * Drops all per-player state, as cancel does, but sends no message and does not close the
     * inventory.
     */
    public static void endSession(UUID uuid) {
        drafts.remove(uuid);
        inputModes.remove(uuid);
        tabKeys.remove(uuid);
    }
}
