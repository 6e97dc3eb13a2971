/*
 * Edits one advancement definition per player through a 54-slot chest menu, keeping every change
 * on a working copy until it is saved or discarded. Constructing an editor renders each slot from
 * the player's copy in editedAdvancements, falling back to the given definition, and open()
 * registers the session and shows the inventory. handleClick either changes the copy and rebuilds
 * a fresh editor, or stores an InputMode, closes the menu and prompts for chat text, which
 * handleChatInput applies before reopening the editor. All session state lives in static maps
 * keyed by player UUID and shared by every instance; slot 49 writes the copy back and saves, slot
 * 53 drops it.
 */
package fenvadex;

import java.util.AbstractMap;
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
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffectType;

import norveto.premiumAdvancements.PremiumAdvancements;

/**
 * Each reopened menu is a new instance, so anything that must survive between menus, such as the
 * working copy and the pending chat prompt, is kept in the static maps rather than in instance
 * fields.
 */
public class AdvancementEditor {

    /**
     * Maps a player to the key of the advancement they opened. Both handlers return early when a
     * player has no entry here, and the key is used to look the stored definition up again through
     * findAdvancement each time the editor is rebuilt.
     */
    private static final Map<UUID, String> advancementIds = new ConcurrentHashMap<>();
    /**
     * Which chat prompt a player is answering. NONE and a missing entry both mean no prompt is
     * pending, and getInputMode reports both as null.
     */
    private static final Map<UUID, InputMode> inputModes = new HashMap<>();
    /**
     * The player's working copy. Every click and chat edit changes only this object; the stored
     * definition changes only when the slot 49 save copies the fields back onto it.
     */
    private static final Map<UUID, AdvancementDefinition> editedAdvancements = new ConcurrentHashMap<>();

    private final Player player;
    /**
     * The definition the editor was built for. Its title names the inventory window, and its key
     * decides in open() whether an existing working copy still belongs to this advancement.
     */
    private final AdvancementDefinition advancement;
    /**
     * A fresh inventory per instance, so any slot left unset for the current trigger stays empty,
     * and handleClick ignores clicks on empty slots.
     */
    private final Inventory inventory;

    /**
     * Builds and fills the inventory at once but does not show it; open() must follow to register
     * the session and display it. The window title uses the given definition's title, so an
     * unsaved title change appears in slot 10 but not in the title bar.
     */
    public AdvancementEditor(Player player, AdvancementDefinition advancement) {
        this.player = player;
        this.advancement = advancement;
        this.inventory = Bukkit.createInventory(null, 54,
                PremiumAdvancements.getInstance().getLanguageManager().get("gui.edit-title", "{title}", advancement.getTitle()));
        renderInventory();
    }

    /**
     * Fills the fixed slots used by every advancement, then the trigger-specific slots 20, 28 and
     * 29, whose contents depend on the trigger mode. Several trigger blocks below write the same
     * slot and later blocks overwrite earlier ones; for example SHEAR first gets the entity filter
     * in 28, then the count in 29 from the shared amount block, then the sheep colour in 20. Slots
     * that no block writes for a trigger stay empty.
     */
    private void renderInventory() {
        UUID playerId = player.getUniqueId();
        // If the player already has a working copy it is shown, so a reopened editor displays
        // unsaved edits; otherwise the definition passed to the constructor is shown.
        AdvancementDefinition editAdv = editedAdvancements.getOrDefault(playerId, advancement);
        // Server-wide switch read once per render; when false the per-advancement action bar slot
        // is drawn as unavailable and its click is refused.
        boolean globalActionbar = PremiumAdvancements.getInstance().isActionbarShown();
        Messages lang = PremiumAdvancements.getInstance().getLanguageManager();

        // Slots 10 to 16 on the second row hold title, description, icon, icon model data and the
        // item, permission and points rewards; each has a click case in handleClick under the same
        // number.
        inventory.setItem(10, ItemBuilder.create(Material.NAME_TAG,
                lang.get("creation.title-slot"),
                lang.get("creation.title-current", "{title}", editAdv.getTitle()),
                lang.get("creation.title-click")));

        inventory.setItem(11, ItemBuilder.create(Material.BOOK,
                lang.get("creation.description-slot"),
                lang.get("creation.description-current", "{description}", editAdv.getDescription()),
                lang.get("creation.description-click")));

        // The icon slot is built by hand rather than through ItemBuilder so that the icon's custom
        // model data can be applied, letting the slot look like the final advancement icon.
        ItemStack iconItem = new ItemStack(editAdv.getIcon());
        ItemMeta iconMeta = iconItem.getItemMeta();
        if (iconMeta != null) {
            iconMeta.setDisplayName(lang.get("creation.icon-slot"));
            List<String> iconLore = new ArrayList<>();
            iconLore.add(lang.get("creation.icon-current", "{icon}", editAdv.getIcon().name()));
            iconLore.add(lang.get("creation.icon-click"));
            iconMeta.setLore(iconLore);
            if (editAdv.hasIconCustomModelData()) {
                iconMeta.setCustomModelData(editAdv.getIconCustomModelData());
            }
            iconItem.setItemMeta(iconMeta);
        }
        inventory.setItem(12, iconItem);

        // Slot 13 shows a name tag carrying the number when icon custom model data is set, and
        // plain paper when it is not; both share the same lore.
        if (editAdv.hasIconCustomModelData()) {
            // Lore strings are split into lines on the newline character; the regex "\\n" used
            // here and the literal "\n" used elsewhere match the same character.
            String[] cmdLore = lang.get("creation.icon-cmd-lore").split("\\n");
            inventory.setItem(13, ItemBuilder.create(Material.NAME_TAG,
                    lang.get("creation.icon-cmd-slot-enabled", "{cmd}", String.valueOf(editAdv.getIconCustomModelData())), cmdLore));
        } else {
            String[] cmdLore = lang.get("creation.icon-cmd-lore").split("\\n");
            inventory.setItem(13, ItemBuilder.create(Material.PAPER,
                    lang.get("creation.icon-cmd-slot-disabled"), cmdLore));
        }

        // The trigger slot 19 always shows the current trigger name; changing it happens only
        // through the TRIGGER chat prompt, which checks the name against a fixed list.
        List<String> triggerLore = new ArrayList<>();
        triggerLore.add(lang.get("creation.trigger-current", "{trigger}", editAdv.getTriggerMode()));
        triggerLore.add(lang.get("creation.trigger-click"));
        inventory.setItem(19, ItemBuilder.create(Material.TRIPWIRE_HOOK,
                lang.get("creation.trigger-slot"),
                triggerLore.toArray(new String[0])));

        if (editAdv != null) {

            // Block-filter triggers: slot 28 shows the first required block as its material, or a
            // barrier when any block counts, and slot 29 shows the count. The shared amount block
            // further down writes slot 29 again for all five of these triggers with the same paper
            // item.
            if (editAdv.getTriggerMode().equals("BREAK_BLOCK") || editAdv.getTriggerMode().equals("PLACE_BLOCK") || editAdv.getTriggerMode().equals("HARVEST") || editAdv.getTriggerMode().equals("SNIFF") || editAdv.getTriggerMode().equals("CHOP_TREE")) {
                // iterator().next() is reached only when hasRequiredBlocks is true, so the set
                // holds at least one block there; which block comes first depends on the set's
                // iteration order.
                Material blockMaterial = editAdv.hasRequiredBlocks() ? editAdv.getRequiredBlocks().iterator().next() : Material.BARRIER;
                List<String> blockLore = new ArrayList<>();
                if (editAdv.hasRequiredBlocks()) {
                    // All required blocks are joined by name, e.g. a set holding STONE and DIRT
                    // shows as "STONE, DIRT", in the set's iteration order.
                    blockLore.add(lang.get("creation.block-current", "{block}", String.join(", ", editAdv.getRequiredBlocks().stream().map(Enum::name).toList())));
                } else {
                    blockLore.add(lang.get("creation.block-any"));
                }
                blockLore.add("");
                blockLore.addAll(Arrays.asList(lang.get("creation.block-controls").split("\n")));
                inventory.setItem(28, ItemBuilder.create(blockMaterial,
                        lang.get("creation.block-slot"), blockLore.toArray(new String[0])));

                String[] countLore = lang.get("creation.amount-controls").split("\n");
                List<String> countFullLore = new ArrayList<>();
                countFullLore.add(lang.get("creation.amount-current", "{amount}", String.valueOf(editAdv.getCount())));
                countFullLore.addAll(Arrays.asList(countLore));
                inventory.setItem(29, ItemBuilder.create(Material.PAPER,
                        lang.get("creation.amount-slot"), countFullLore.toArray(new String[0])));
            }

            // Item-filter triggers put the required item filter in slot 28, using the first item's
            // material or a barrier when any item counts; their count and custom model data slots
            // come from the combined block further down.
            if (editAdv.getTriggerMode().equals("OBTAIN_ITEM") || editAdv.getTriggerMode().equals("CRAFT_ITEM") || editAdv.getTriggerMode().equals("SMELT_ITEM")
                    || editAdv.getTriggerMode().equals("FISH")
                    || editAdv.getTriggerMode().equals("CONSUME") || editAdv.getTriggerMode().equals("EAT") || editAdv.getTriggerMode().equals("DROP_ITEM")
                    || editAdv.getTriggerMode().equals("ARMOR_EQUIP") || editAdv.getTriggerMode().equals("FILL_BUCKET") || editAdv.getTriggerMode().equals("EMPTY_BUCKET")) {
                Material itemMaterial = editAdv.hasRequiredItems() ? editAdv.getRequiredItems().iterator().next() : Material.BARRIER;
                List<String> itemLore = new ArrayList<>();
                if (editAdv.hasRequiredItems()) {
                    itemLore.add(lang.get("creation.item-current", "{item}", String.join(", ", editAdv.getRequiredItems().stream().map(Enum::name).toList())));
                } else {
                    itemLore.add(lang.get("creation.item-any"));
                }
                itemLore.add("");
                itemLore.addAll(Arrays.asList(lang.get("creation.item-controls").split("\n")));
                inventory.setItem(28, ItemBuilder.create(itemMaterial,
                        lang.get("creation.item-slot"), itemLore.toArray(new String[0])));
            }

            // Entity triggers store entity names as strings, so the slot tries to show a matching
            // spawn egg by appending _SPAWN_EGG; for COW this gives COW_SPAWN_EGG, while a name
            // with no such material keeps the barrier.
            if (editAdv.getTriggerMode().equals("BREED") || editAdv.getTriggerMode().equals("TAME") || editAdv.getTriggerMode().equals("KILL") || editAdv.getTriggerMode().equals("SHEAR") || editAdv.getTriggerMode().equals("MILK")) {
                Material entityMaterial = Material.BARRIER;
                if (editAdv.hasRequiredEntities()) {
                    String entityType = editAdv.getRequiredEntities().iterator().next();
                    try {
                        // valueOf throws IllegalArgumentException for a name that is not a
                        // material constant; the empty catch keeps the barrier so the render
                        // carries on.
                        entityMaterial = Material.valueOf(entityType + "_SPAWN_EGG");
                    } catch (IllegalArgumentException e) {
                    }
                }
                List<String> entityLore = new ArrayList<>();
                if (editAdv.hasRequiredEntities()) {
                    entityLore.add(lang.get("creation.entity-current", "{entity}", String.join(", ", editAdv.getRequiredEntities())));
                } else {
                    entityLore.add(lang.get("creation.entity-any"));
                }
                entityLore.add("");
                entityLore.addAll(Arrays.asList(lang.get("creation.entity-controls").split("\n")));
                inventory.setItem(28, ItemBuilder.create(entityMaterial,
                        lang.get("creation.entity-slot"), entityLore.toArray(new String[0])));
            }

            // TRADE shows the villager profession filter in 28 and the trade count in 29. The
            // profession is cleared only through chat input with any, none or clear, because every
            // slot 28 click for TRADE opens the prompt.
            if (editAdv.getTriggerMode().equals("TRADE")) {
                String professionName = editAdv.getVillagerProfession() != null ? editAdv.getVillagerProfession() : "ANY";
                inventory.setItem(28, ItemBuilder.create(Material.VILLAGER_SPAWN_EGG,
                        lang.get("creation.profession-slot"),
                        editAdv.hasVillagerProfession() ? lang.get("creation.profession-current", "{profession}", professionName) : lang.get("creation.profession-any"),
                        "", lang.get("creation.profession-click")));

                String[] countLore = lang.get("creation.amount-controls").split("\n");
                List<String> countFullLore = new ArrayList<>();
                countFullLore.add(lang.get("creation.amount-current", "{amount}", String.valueOf(editAdv.getCount())));
                countFullLore.addAll(Arrays.asList(countLore));
                inventory.setItem(29, ItemBuilder.create(Material.EMERALD,
                        lang.get("creation.amount-slot"), countFullLore.toArray(new String[0])));
            }

            // Shared count slot for every trigger with an item, block or entity filter. For all of
            // them except SHEAR and MILK it also puts the filter's custom model data toggle in
            // slot 20; SHEAR keeps 20 for the sheep colour written later, and MILK leaves 20
            // empty. KILL is not listed here and gets its count from the filterless block below.
            if (editAdv.getTriggerMode().equals("OBTAIN_ITEM") || editAdv.getTriggerMode().equals("CRAFT_ITEM") || editAdv.getTriggerMode().equals("SMELT_ITEM")
                    || editAdv.getTriggerMode().equals("FISH")
                    || editAdv.getTriggerMode().equals("BREED") || editAdv.getTriggerMode().equals("TAME")
                    || editAdv.getTriggerMode().equals("CONSUME") || editAdv.getTriggerMode().equals("EAT") || editAdv.getTriggerMode().equals("DROP_ITEM")
                    || editAdv.getTriggerMode().equals("ARMOR_EQUIP") || editAdv.getTriggerMode().equals("FILL_BUCKET") || editAdv.getTriggerMode().equals("EMPTY_BUCKET")
                    || editAdv.getTriggerMode().equals("BREAK_BLOCK") || editAdv.getTriggerMode().equals("PLACE_BLOCK") || editAdv.getTriggerMode().equals("HARVEST")
                    || editAdv.getTriggerMode().equals("SNIFF")
                    || editAdv.getTriggerMode().equals("SHEAR") || editAdv.getTriggerMode().equals("MILK") || editAdv.getTriggerMode().equals("CHOP_TREE")) {
                String[] countLore = lang.get("creation.amount-controls").split("\n");
                List<String> countFullLore = new ArrayList<>();
                countFullLore.add(lang.get("creation.amount-current", "{amount}", String.valueOf(editAdv.getCount())));
                countFullLore.addAll(Arrays.asList(countLore));
                inventory.setItem(29, ItemBuilder.create(Material.PAPER,
                        lang.get("creation.amount-slot"), countFullLore.toArray(new String[0])));

                if (!editAdv.getTriggerMode().equals("SHEAR") && !editAdv.getTriggerMode().equals("MILK")) {
                    if (editAdv.hasCustomModelData()) {
                        String[] cmdLore = lang.get("creation.custom-model-data-lore").split("\n");
                        inventory.setItem(20, ItemBuilder.create(Material.NAME_TAG,
                                lang.get("creation.custom-model-data-enabled", "{cmd}", String.valueOf(editAdv.getCustomModelData())), cmdLore));
                    } else {
                        String[] cmdLore = lang.get("creation.custom-model-data-lore").split("\n");
                        inventory.setItem(20, ItemBuilder.create(Material.PAPER,
                                lang.get("creation.custom-model-data-disabled"), cmdLore));
                    }
                }
            }

            // ENTER_DIMENSION has no count slot, and only the first line of the dimension lore is
            // shown, whatever the language entry holds after it.
            if (editAdv.getTriggerMode().equals("ENTER_DIMENSION")) {
                String[] dimLore = lang.get("creation.dimension-lore").split("\n");
                inventory.setItem(28, ItemBuilder.create(Material.OBSIDIAN,
                        lang.get("creation.dimension-slot"),
                        editAdv.hasDimension() ? lang.get("creation.dimension-current", "{dimension}", editAdv.getDimension()) : lang.get("creation.dimension-any"),
                        "", dimLore[0]));
            }

            // TRAVEL_DISTANCE reuses the count as the distance, so slot 29 shows getCount and
            // changes by the same slot 29 click steps as other counts. A null travel mode reads as
            // TOTAL, the same default the slot 28 cycle in handleClick starts from.
            if (editAdv.getTriggerMode().equals("TRAVEL_DISTANCE")) {
                String currentMode = editAdv.getTravelMode() != null ? editAdv.getTravelMode() : "TOTAL";
                String[] modeLore = lang.get("creation.travel-mode-lore").split("\n");
                List<String> modeFullLore = new ArrayList<>();
                modeFullLore.add(lang.get("creation.travel-mode-current", "{mode}", currentMode));
                modeFullLore.add("");
                modeFullLore.addAll(Arrays.asList(modeLore));
                inventory.setItem(28, ItemBuilder.create(Material.LEATHER_BOOTS,
                        lang.get("creation.travel-mode-slot"), modeFullLore.toArray(new String[0])));

                String[] distanceLore = lang.get("creation.amount-controls").split("\n");
                List<String> distanceFullLore = new ArrayList<>();
                distanceFullLore.add(lang.get("creation.distance-current", "{distance}", String.valueOf(editAdv.getCount())));
                distanceFullLore.addAll(Arrays.asList(distanceLore));
                inventory.setItem(29, ItemBuilder.create(Material.COMPASS,
                        lang.get("creation.distance-slot"), distanceFullLore.toArray(new String[0])));
            }

            // ENCHANT_ITEM shows only the first required item rather than the whole set, while its
            // slot 28 clicks go to the item filter branch that adds and removes several items.
            if (editAdv.getTriggerMode().equals("ENCHANT_ITEM")) {
                inventory.setItem(28, ItemBuilder.create(
                        editAdv.getFirstRequiredItem() != null ? editAdv.getFirstRequiredItem() : Material.BARRIER,
                        lang.get("creation.item-slot"),
                        editAdv.getFirstRequiredItem() != null ? lang.get("creation.item-current", "{item}", editAdv.getFirstRequiredItem().name()) : lang.get("creation.item-any"),
                        "", lang.get("creation.item-click")));

                String[] countLore = lang.get("creation.amount-controls").split("\n");
                List<String> countFullLore = new ArrayList<>();
                countFullLore.add(lang.get("creation.amount-current", "{amount}", String.valueOf(editAdv.getCount())));
                countFullLore.addAll(Arrays.asList(countLore));
                inventory.setItem(29, ItemBuilder.create(Material.ENCHANTING_TABLE,
                        lang.get("creation.amount-slot"), countFullLore.toArray(new String[0])));
            }

            // ENCHANT uses three slots: enchantment type in 20, minimum level in 28 and count in
            // 29, each matched by a branch of handleClick under the same slot number.
            if (editAdv.getTriggerMode().equals("ENCHANT")) {
                String[] enchantLore = lang.get("creation.enchantment-lore").split("\n");
                List<String> enchantFullLore = new ArrayList<>();
                enchantFullLore.add(editAdv.getEnchantmentType() != null ? lang.get("creation.enchantment-current", "{enchant}", editAdv.getEnchantmentType()) : lang.get("creation.enchantment-any"));
                enchantFullLore.addAll(Arrays.asList(enchantLore));
                inventory.setItem(20, ItemBuilder.create(Material.ENCHANTED_BOOK,
                        lang.get("creation.enchantment-slot"), enchantFullLore.toArray(new String[0])));

                String[] levelLore = lang.get("creation.minimum-level-controls").split("\n");
                List<String> levelFullLore = new ArrayList<>();
                levelFullLore.add(lang.get("creation.minimum-level-current", "{level}", String.valueOf(editAdv.getMinimumLevel())));
                levelFullLore.addAll(Arrays.asList(levelLore));
                inventory.setItem(28, ItemBuilder.create(Material.EXPERIENCE_BOTTLE,
                        lang.get("creation.minimum-level-slot"), levelFullLore.toArray(new String[0])));

                String[] countLore = lang.get("creation.amount-controls").split("\n");
                List<String> countFullLore = new ArrayList<>();
                countFullLore.add(lang.get("creation.amount-current", "{amount}", String.valueOf(editAdv.getCount())));
                countFullLore.addAll(Arrays.asList(countLore));
                inventory.setItem(29, ItemBuilder.create(Material.ENCHANTING_TABLE,
                        lang.get("creation.amount-slot"), countFullLore.toArray(new String[0])));
            }

            // POTION_EFFECT follows the same layout as ENCHANT: effect type in 20, minimum
            // amplifier in 28 and count in 29.
            if (editAdv.getTriggerMode().equals("POTION_EFFECT")) {
                String[] potionLore = lang.get("creation.potion-effect-lore").split("\n");
                List<String> potionFullLore = new ArrayList<>();
                potionFullLore.add(editAdv.hasPotionEffect() ? lang.get("creation.potion-effect-current", "{effect}", editAdv.getPotionEffect()) : lang.get("creation.potion-effect-any"));
                potionFullLore.addAll(Arrays.asList(potionLore));
                inventory.setItem(20, ItemBuilder.create(Material.POTION,
                        lang.get("creation.potion-effect-slot"), potionFullLore.toArray(new String[0])));

                String[] amplifierLore = lang.get("creation.amplifier-controls").split("\n");
                List<String> amplifierFullLore = new ArrayList<>();
                amplifierFullLore.add(lang.get("creation.amplifier-current", "{level}", String.valueOf(editAdv.getMinAmplifier())));
                amplifierFullLore.addAll(Arrays.asList(amplifierLore));
                inventory.setItem(28, ItemBuilder.create(Material.BLAZE_POWDER,
                        lang.get("creation.amplifier-slot"), amplifierFullLore.toArray(new String[0])));

                String[] countLore = lang.get("creation.amount-controls").split("\n");
                List<String> countFullLore = new ArrayList<>();
                countFullLore.add(lang.get("creation.amount-current", "{amount}", String.valueOf(editAdv.getCount())));
                countFullLore.addAll(Arrays.asList(countLore));
                inventory.setItem(29, ItemBuilder.create(Material.BREWING_STAND,
                        lang.get("creation.amount-slot"), countFullLore.toArray(new String[0])));
            }

            // A null death cause reads as ANY, the start of the FALL, LAVA, PVP, MOB cycle that
            // slot 28 clicks step through.
            if (editAdv.getTriggerMode().equals("DEATH")) {
                String currentCause = editAdv.getDeathCause() != null ? editAdv.getDeathCause() : "ANY";
                String[] deathLore = lang.get("creation.death-cause-lore").split("\n");
                List<String> deathFullLore = new ArrayList<>();
                deathFullLore.add(lang.get("creation.death-cause-current", "{cause}", currentCause));
                deathFullLore.add("");
                deathFullLore.addAll(Arrays.asList(deathLore));
                inventory.setItem(28, ItemBuilder.create(Material.SKELETON_SKULL,
                        lang.get("creation.death-cause-slot"), deathFullLore.toArray(new String[0])));

                String[] countLore = lang.get("creation.amount-controls").split("\n");
                List<String> countFullLore = new ArrayList<>();
                countFullLore.add(lang.get("creation.amount-current", "{amount}", String.valueOf(editAdv.getCount())));
                countFullLore.addAll(Arrays.asList(countLore));
                inventory.setItem(29, ItemBuilder.create(Material.IRON_SWORD,
                        lang.get("creation.amount-slot"), countFullLore.toArray(new String[0])));
            }

            // Written after the shared amount block, so for SHEAR slot 20 ends up as the sheep
            // colour filter; the ANY fallback only feeds the current-colour line, which is used
            // when hasSheepColor is true.
            if (editAdv.getTriggerMode().equals("SHEAR")) {
                String currentColor = editAdv.getSheepColor() != null ? editAdv.getSheepColor() : "ANY";
                String[] colorLore = lang.get("creation.sheep-color-lore").split("\n");
                List<String> colorFullLore = new ArrayList<>();
                colorFullLore.add(editAdv.hasSheepColor() ? lang.get("creation.sheep-color-current", "{color}", currentColor) : lang.get("creation.sheep-color-any"));
                colorFullLore.add("");
                colorFullLore.addAll(Arrays.asList(colorLore));
                inventory.setItem(20, ItemBuilder.create(Material.WHITE_WOOL,
                        lang.get("creation.sheep-color-slot"), colorFullLore.toArray(new String[0])));
            }

            // SLEEP uses slot 20 for the bed colour and slot 29 for the count; it is not in the
            // shared amount block, so this is its only count item.
            if (editAdv.getTriggerMode().equals("SLEEP")) {
                String currentColor = editAdv.getBedColor() != null ? editAdv.getBedColor() : "ANY";
                String[] colorLore = lang.get("creation.bed-color-lore").split("\n");
                List<String> colorFullLore = new ArrayList<>();
                colorFullLore.add(editAdv.hasBedColor() ? lang.get("creation.bed-color-current", "{color}", currentColor) : lang.get("creation.bed-color-any"));
                colorFullLore.add("");
                colorFullLore.addAll(Arrays.asList(colorLore));
                inventory.setItem(20, ItemBuilder.create(Material.RED_BED,
                        lang.get("creation.bed-color-slot"), colorFullLore.toArray(new String[0])));

                String[] countLore = lang.get("creation.amount-controls").split("\n");
                List<String> countFullLore = new ArrayList<>();
                countFullLore.add(lang.get("creation.amount-current", "{amount}", String.valueOf(editAdv.getCount())));
                countFullLore.addAll(Arrays.asList(countLore));
                inventory.setItem(29, ItemBuilder.create(Material.RED_BED,
                        lang.get("creation.amount-slot"), countFullLore.toArray(new String[0])));
            }

            // Triggers without a filter get only a count slot. The switch picks an icon per
            // trigger and every other listed trigger, including KILL and the damage triggers,
            // shows an iron sword. KILL is also in the entity block above, so it ends with the
            // entity filter in 28 and this count in 29.
            if (editAdv.getTriggerMode().equals("ANVIL_USE") || editAdv.getTriggerMode().equals("GRINDSTONE_USE") ||
                    editAdv.getTriggerMode().equals("KILL") ||
                    editAdv.getTriggerMode().equals("DAMAGE_DEALT") || editAdv.getTriggerMode().equals("DAMAGE_TAKEN") || editAdv.getTriggerMode().equals("JUMP") ||
                    editAdv.getTriggerMode().equals("RIPTIDE") || editAdv.getTriggerMode().equals("COMPOSTER_USE") || editAdv.getTriggerMode().equals("RAID_WIN") ||
                    editAdv.getTriggerMode().equals("TARGET_BLOCK") || editAdv.getTriggerMode().equals("BELL_RING") ||
                    editAdv.getTriggerMode().equals("CROSSBOW_SHOT") || editAdv.getTriggerMode().equals("FIREWORK") ||
                    editAdv.getTriggerMode().equals("GLIDE") || editAdv.getTriggerMode().equals("SWIM") || editAdv.getTriggerMode().equals("CLIMB")) {

                String[] amountLore = lang.get("creation.amount-controls").split("\n");
                List<String> amountFullLore = new ArrayList<>();
                amountFullLore.add(lang.get("creation.amount-current", "{amount}", String.valueOf(editAdv.getCount())));
                amountFullLore.addAll(Arrays.asList(amountLore));

                Material iconMaterial = switch (editAdv.getTriggerMode()) {
                    case "ANVIL_USE" -> Material.ANVIL;
                    case "GRINDSTONE_USE" -> Material.GRINDSTONE;
                    case "COMPOSTER_USE" -> Material.COMPOSTER;
                    case "FIREWORK" -> Material.FIREWORK_ROCKET;
                    case "GLIDE" -> Material.ELYTRA;
                    case "SWIM" -> Material.WATER_BUCKET;
                    case "CLIMB" -> Material.LADDER;
                    default -> Material.IRON_SWORD;
                };

                inventory.setItem(29, ItemBuilder.create(iconMaterial,
                        lang.get("creation.amount-slot"), amountFullLore.toArray(new String[0])));
            }
        }

        // X and Y share one controls lore array; each gets its own list so that the current-value
        // line differs between the two slots.
        String[] positionLore = lang.get("creation.position-controls").split("\n");
        List<String> positionXFullLore = new ArrayList<>();
        positionXFullLore.add(lang.get("creation.position-current", "{position}", String.valueOf(editAdv.getX())));
        positionXFullLore.add("");
        positionXFullLore.addAll(Arrays.asList(positionLore));
        inventory.setItem(21, ItemBuilder.create(Material.COMPASS,
                lang.get("creation.position-x"), positionXFullLore.toArray(new String[0])));

        List<String> positionYFullLore = new ArrayList<>();
        positionYFullLore.add(lang.get("creation.position-current", "{position}", String.valueOf(editAdv.getY())));
        positionYFullLore.add("");
        positionYFullLore.addAll(Arrays.asList(positionLore));
        inventory.setItem(22, ItemBuilder.create(Material.COMPASS,
                lang.get("creation.position-y"), positionYFullLore.toArray(new String[0])));

        // Frame values other than TASK, GOAL and CHALLENGE render as stone, the same as TASK; a
        // click on slot 23 then sets such a frame to TASK.
        Material frameMaterial = switch (editAdv.getFrame()) {
            case "TASK" -> Material.STONE;
            case "GOAL" -> Material.IRON_BLOCK;
            case "CHALLENGE" -> Material.GOLD_BLOCK;
            default -> Material.STONE;
        };

        String[] frameLore = lang.get("creation.frame-types").split("\n");
        List<String> frameFullLore = new ArrayList<>();
        frameFullLore.add(lang.get("creation.frame-current", "{frame}", editAdv.getFrame()));
        frameFullLore.add("");
        frameFullLore.addAll(Arrays.asList(frameLore));
        inventory.setItem(23, ItemBuilder.create(frameMaterial,
                lang.get("creation.frame-slot"), frameFullLore.toArray(new String[0])));

        // Magma cream marks that at least one reward pool exists; the slot's clicks are split by
        // middle, shift and right in handleClick.
        String[] rewardPoolLore = lang.get("creation.reward-pools-lore").split("\\n");
        inventory.setItem(24, ItemBuilder.create(editAdv.hasRewardPools() ? Material.MAGMA_CREAM : Material.SLIME_BALL,
                editAdv.hasRewardPools() ? lang.get("creation.reward-pools-enabled") : lang.get("creation.reward-pools-disabled"),
                rewardPoolLore));

        String[] toastLore = lang.get("creation.toast-lore").split("\n");
        inventory.setItem(30, ItemBuilder.create(editAdv.isShowToast() ? Material.BELL : Material.IRON_BARS,
                editAdv.isShowToast() ? lang.get("creation.toast-on") : lang.get("creation.toast-off"),
                toastLore));

        String[] announceLore = lang.get("creation.announce-lore").split("\n");
        inventory.setItem(31, ItemBuilder.create(editAdv.isAnnounceInChat() ? Material.WRITABLE_BOOK : Material.BOOK,
                editAdv.isAnnounceInChat() ? lang.get("creation.announce-on") : lang.get("creation.announce-off"),
                announceLore));

        // With the global action bar off, slot 32 is a barrier whose click only sends a message,
        // so the per-advancement flag keeps its value and cannot be changed until the global
        // setting is on.
        if (globalActionbar) {
            String[] actionbarLore = lang.get("creation.actionbar-lore").split("\n");
            inventory.setItem(32, ItemBuilder.create(editAdv.isShowActionBar() ? Material.PAPER : Material.MAP,
                    editAdv.isShowActionBar() ? lang.get("creation.actionbar-on") : lang.get("creation.actionbar-off"),
                    actionbarLore));
        } else {
            String[] disabledLore = lang.get("creation.actionbar-disabled-lore").split("\n");
            inventory.setItem(32, ItemBuilder.create(Material.BARRIER,
                    lang.get("creation.actionbar-disabled"),
                    disabledLore));
        }

        // The sound lore fills three placeholders in one lookup from the copy's sound name, volume
        // and pitch; volume and pitch are shown here but no slot in handleClick changes them.
        String[] soundLore = lang.get("creation.sound-lore", "{sound}", editAdv.getSound().name(), "{volume}", String.valueOf(editAdv.getSoundVolume()), "{pitch}", String.valueOf(editAdv.getSoundPitch())).split("\n");
        inventory.setItem(33, ItemBuilder.create(editAdv.isSoundEnabled() ? Material.NOTE_BLOCK : Material.MUSIC_DISC_13,
                editAdv.isSoundEnabled() ? lang.get("creation.sound-on") : lang.get("creation.sound-off"),
                soundLore));

        String[] rewardLore = lang.get("creation.reward-lore").split("\n");
        inventory.setItem(37, ItemBuilder.create(editAdv.isCommandRewardsEnabled() ? Material.EMERALD : Material.COAL,
                editAdv.isCommandRewardsEnabled() ? lang.get("creation.reward-on") : lang.get("creation.reward-off"),
                rewardLore));

        // The command list slot exists only while command rewards are on; with them off slot 38
        // stays empty and its clicks end at the empty-slot check in handleClick.
        if (editAdv.isCommandRewardsEnabled()) {
            List<String> commandLore = new ArrayList<>();
            commandLore.add(lang.get("creation.reward-commands-lore-header"));
            if (editAdv.getCommands().isEmpty()) {
                commandLore.add(lang.get("creation.reward-commands-none"));
            } else {
                for (int i = 0; i < editAdv.getCommands().size(); i++) {
                    // Commands are numbered from 1 for display, e.g. the second command in the
                    // list shows as "2. " followed by the command.
                    commandLore.add("§f" + (i + 1) + ". " + editAdv.getCommands().get(i));
                }
            }
            commandLore.addAll(Arrays.asList(lang.get("creation.reward-commands-controls").split("\n")));
            inventory.setItem(38, ItemBuilder.create(Material.COMMAND_BLOCK,
                    lang.get("creation.reward-commands"),
                    commandLore.toArray(new String[0])));
        }

        // Without an economy hook slot 39 becomes a barrier, and the slot 39 click refuses both
        // the toggle and the amount prompt.
        if (EconomyHook.isEnabled()) {
            String[] moneyLore = lang.get("creation.money-lore", "{amount}", EconomyHook.format(editAdv.getMoneyReward())).split("\n");
            inventory.setItem(39, ItemBuilder.create(editAdv.isMoneyEnabled() ? Material.GOLD_INGOT : Material.IRON_INGOT,
                    editAdv.isMoneyEnabled() ? lang.get("creation.money-on") : lang.get("creation.money-off"),
                    moneyLore));
        } else {
            String[] moneyUnavailableLore = lang.get("creation.money-unavailable-lore").split("\n");
            inventory.setItem(39, ItemBuilder.create(Material.BARRIER,
                    lang.get("creation.money-unavailable"),
                    moneyUnavailableLore));
        }

        // Each reward item shows as material and amount, e.g. DIAMOND x3; the item list and click
        // help lines are appended only when at least one reward item exists.
        List<String> itemRewardsLore = new ArrayList<>();
        itemRewardsLore.addAll(Arrays.asList(lang.get("creation.reward-items-lore").split("\\n")));
        if (editAdv.hasItemRewards()) {
            itemRewardsLore.add("");
            itemRewardsLore.add("§7Items:");
            for (int i = 0; i < editAdv.getItemRewards().size(); i++) {
                ItemConfig itemConfig = editAdv.getItemRewards().get(i);
                itemRewardsLore.add("§f" + (i + 1) + ". " + itemConfig.getMaterial().name() + " x" + itemConfig.getAmount());
            }
            itemRewardsLore.add("");
            itemRewardsLore.add("§eLeft-click: §aAdd item");
            itemRewardsLore.add("§eRight-click: §cRemove last item");
        }
        inventory.setItem(14, ItemBuilder.create(editAdv.hasItemRewards() ? Material.CHEST : Material.BARREL,
                editAdv.hasItemRewards() ? lang.get("creation.reward-items-enabled") : lang.get("creation.reward-items-disabled"),
                itemRewardsLore.toArray(new String[0])));

        // Slot 15's material and title encode three states: barrier when the LuckPerms hook is
        // unavailable, tripwire hook when permission rewards are on, and lever when they are off.
        boolean luckPermsAvailable = PremiumAdvancements.getInstance().getLuckPermsHook().isAvailable();
        boolean permissionsEnabled = editAdv.isPermissionRewardsEnabled();
        List<String> permissionLore = new ArrayList<>();
        if (luckPermsAvailable) {
            permissionLore.addAll(Arrays.asList(lang.get("creation.reward-permissions-lore").split("\\n")));
            if (editAdv.hasPermissionRewards()) {
                permissionLore.add("");
                permissionLore.add("§7Permissions:");
                for (int i = 0; i < editAdv.getPermissionRewards().size(); i++) {
                    permissionLore.add("§f" + (i + 1) + ". " + editAdv.getPermissionRewards().get(i));
                }
                permissionLore.add("");
            }
            if (permissionsEnabled) {
                permissionLore.add("§eLeft-click: §aToggle OFF");
                permissionLore.add("§eRight-click: §aAdd permission");
                if (editAdv.hasPermissionRewards()) {
                    // The shift-remove hint is offered only when there is a permission to remove,
                    // matching the slot 15 shift branch, which otherwise just reports none.
                    permissionLore.add("§eShift + right-click: §cRemove last permission");
                }
            } else {
                permissionLore.add("");
                permissionLore.add("§eLeft-click: §aToggle ON");
                permissionLore.add("§eRight-click: §aAdd permission node");
            }
        } else {
            permissionLore.add("§cLuckPerms not detected");
            permissionLore.add("§7Install LuckPerms to enable");
            permissionLore.add("§7permission rewards");
        }
        inventory.setItem(15, ItemBuilder.create(!luckPermsAvailable ? Material.BARRIER : (permissionsEnabled ? Material.TRIPWIRE_HOOK : Material.LEVER),
                !luckPermsAvailable ? lang.get("creation.reward-permissions-disabled") : (permissionsEnabled ? lang.get("creation.reward-permissions-enabled") : lang.get("creation.reward-permissions-disabled")),
                permissionLore.toArray(new String[0])));

        // With the PlayerPoints hook unavailable slot 16 is a barrier; otherwise sunflower marks
        // points as set and poppy marks none.
        if (PremiumAdvancements.getInstance().getPlayerPointsHook().isAvailable()) {
            String[] pointsLore = lang.get("creation.reward-points-lore", "{amount}", String.valueOf(editAdv.getPlayerPoints())).split("\\n");
            inventory.setItem(16, ItemBuilder.create(editAdv.hasPlayerPoints() ? Material.SUNFLOWER : Material.POPPY,
                    editAdv.hasPlayerPoints() ? lang.get("creation.reward-points-on") : lang.get("creation.reward-points-off"),
                    pointsLore));
        } else {
            String[] pointsUnavailableLore = lang.get("creation.reward-points-unavailable-lore").split("\\n");
            inventory.setItem(16, ItemBuilder.create(Material.BARRIER,
                    lang.get("creation.reward-points-unavailable"),
                    pointsUnavailableLore));
        }

        List<String> broadcastLore = new ArrayList<>();
        broadcastLore.addAll(Arrays.asList(lang.get("creation.reward-broadcast-lore").split("\\n")));
        String broadcastMsg = editAdv.getBroadcastMessage();
        // The stored message is appended only when it is non-null and non-empty, the same test the
        // slot 34 toggle uses to allow turning broadcast on.
        if (broadcastMsg != null && !broadcastMsg.isEmpty()) {
            broadcastLore.add("");
            broadcastLore.add("§7Message: §f" + editAdv.getBroadcastMessage());
        }
        inventory.setItem(34, ItemBuilder.create(editAdv.isBroadcastOnCompletion() ? Material.BELL : Material.NOTE_BLOCK,
                editAdv.isBroadcastOnCompletion() ? lang.get("creation.reward-broadcast-enabled") : lang.get("creation.reward-broadcast-disabled"),
                broadcastLore.toArray(new String[0])));

        String[] webhookLore = lang.get("creation.webhook-lore").split("\\n");
        inventory.setItem(25, ItemBuilder.create(editAdv.isWebhookEnabled() ? Material.COMMAND_BLOCK : Material.COMPARATOR,
                editAdv.isWebhookEnabled() ? lang.get("creation.webhook-on") : lang.get("creation.webhook-off"),
                webhookLore));

        // Requirement ids are listed one per line; the title switches on hasRequirements, which
        // also decides whether the hidden toggle in slot 41 is unlocked.
        List<String> requiresLore = new ArrayList<>();
        requiresLore.add(lang.get("creation.requires-lore-header"));
        if (editAdv.getRequirements().isEmpty()) {
            requiresLore.add(lang.get("creation.requires-none"));
        } else {
            for (String advId : editAdv.getRequirements()) {
                requiresLore.add("§f- " + advId);
            }
        }
        requiresLore.addAll(Arrays.asList(lang.get("creation.requires-controls").split("\n")));
        inventory.setItem(40, ItemBuilder.create(Material.CHAIN,
                editAdv.hasRequirements() ? lang.get("creation.requires-on") : lang.get("creation.requires-off"),
                requiresLore.toArray(new String[0])));

        // An empty world list is shown as all worlds; right-clicking slot 42 returns the list to
        // that state.
        List<String> worldsLore = new ArrayList<>();
        worldsLore.add(lang.get("creation.worlds-lore-header"));
        if (editAdv.getWorlds().isEmpty()) {
            worldsLore.add(lang.get("creation.worlds-all"));
        } else {
            for (String worldName : editAdv.getWorlds()) {
                worldsLore.add("§f- " + worldName);
            }
        }
        worldsLore.addAll(Arrays.asList(lang.get("creation.worlds-controls").split("\n")));
        inventory.setItem(42, ItemBuilder.create(Material.GRASS_BLOCK,
                lang.get("creation.worlds-slot"),
                worldsLore.toArray(new String[0])));

        // A null permission is shown as None; slot 43 right-click sets it back to null.
        String[] permissionRequirementLore = lang.get("creation.permission-lore", "{permission}", editAdv.getPermission() != null ? editAdv.getPermission() : "None").split("\n");
        inventory.setItem(43, ItemBuilder.create(editAdv.hasPermission() ? Material.DIAMOND : Material.IRON_INGOT,
                editAdv.hasPermission() ? lang.get("creation.permission-on") : lang.get("creation.permission-off"),
                permissionRequirementLore));

        // Hidden can only be toggled once the advancement has requirements; without them the slot
        // is a barrier and the slot 41 click refuses the change.
        List<String> hiddenFullLore = new ArrayList<>();
        if (!editAdv.hasRequirements()) {
            hiddenFullLore.add(lang.get("creation.hidden-locked"));
            inventory.setItem(41, ItemBuilder.create(Material.BARRIER,
                    lang.get("creation.hidden-locked-title"),
                    hiddenFullLore.toArray(new String[0])));
        } else {
            hiddenFullLore.addAll(Arrays.asList(lang.get("creation.hidden-lore").split("\n")));
            inventory.setItem(41, ItemBuilder.create(editAdv.isHidden() ? Material.ENDER_EYE : Material.ENDER_PEARL,
                    editAdv.isHidden() ? lang.get("creation.hidden-on") : lang.get("creation.hidden-off"),
                    hiddenFullLore.toArray(new String[0])));
        }

        // A null parent is shown as the root; the CONNECTION_TARGET prompt and slot 44 right-click
        // are the two ways to change it.
        List<String> visualConnectionLore = new ArrayList<>();
        if (editAdv.hasParent()) {
            visualConnectionLore.add("§7Connected to: §f" + editAdv.getParent());
        } else {
            visualConnectionLore.add("§7Connected to: §fRoot (default)");
        }
        visualConnectionLore.add("");
        visualConnectionLore.add("§eClick to change connection target");
        visualConnectionLore.add("§eRight-click to clear");
        inventory.setItem(44, ItemBuilder.create(editAdv.hasParent() ? Material.CHAIN : Material.LEVER,
                "§6Visual Connection Target",
                visualConnectionLore.toArray(new String[0])));

        inventory.setItem(49, ItemBuilder.create(Material.GREEN_WOOL,
                lang.get("creation.save-edit-button")));

        inventory.setItem(53, ItemBuilder.create(Material.BARRIER,
                lang.get("creation.back-button")));

        // Gray panes fill the top row, the left and right edges and the bottom row, except slots
        // 44, 49 and 53, which hold buttons. No filler slot has a case in handleClick, so clicking
        // a pane does nothing.
        ItemStack filler = ItemBuilder.create(Material.GRAY_STAINED_GLASS_PANE, " ");
        int[] fillerSlots = {0,1,2,3,4,5,6,7,8,9,17,18,26,27,35,36,45,46,47,48,50,51,52};
        for (int slot : fillerSlots) {
            inventory.setItem(slot, filler);
        }
    }

    /**
     * Registers the session and shows the menu. A working copy is kept only if it belongs to the
     * same advancement key, so reopening after an edit keeps unsaved changes, while opening a
     * different advancement starts from a fresh copy. putIfAbsent leaves any mode already recorded
     * in place.
     */
    public void open() {
        UUID playerId = player.getUniqueId();
        advancementIds.put(playerId, advancement.getKey());
        AdvancementDefinition existing = editedAdvancements.get(playerId);
        if (existing == null || !existing.getKey().equals(advancement.getKey())) {
            AdvancementDefinition editable = copyAdvancement(advancement);
            editedAdvancements.put(playerId, editable);
        }
        inputModes.putIfAbsent(playerId, InputMode.NONE);
        player.openInventory(inventory);
    }

    /**
     * Builds the working copy field by field from the stored definition. Commands, requirements
     * and worlds are passed as new lists, and the block, item, input, output and entity filters as
     * new sets built from the original's contents. The single first block and item are set before
     * the full sets, which are assigned near the end.
     */
    private AdvancementDefinition copyAdvancement(AdvancementDefinition original) {
        AdvancementDefinition copy = new AdvancementDefinition(
                original.getKey(),
                original.getTitle(),
                original.getDescription(),
                original.getIcon(),
                original.getTriggerMode()
        );
        copy.setIconCustomModelData(original.getIconCustomModelData());
        copy.setRequiredBlock(original.getFirstRequiredBlock());
        copy.setRequiredItem(original.getFirstRequiredItem());
        copy.setCustomModelData(original.getCustomModelData());
        copy.setCount(original.getCount());
        copy.setCommandRewardsEnabled(original.isCommandRewardsEnabled());
        copy.setCommands(new ArrayList<>(original.getCommands()));
        copy.setX(original.getX());
        copy.setY(original.getY());
        copy.setFrame(original.getFrame());
        copy.setShowToast(original.isShowToast());
        copy.setAnnounceInChat(original.isAnnounceInChat());
        copy.setShowActionBar(original.isShowActionBar());
        copy.setSoundEnabled(original.isSoundEnabled());
        copy.setSound(original.getSound());
        copy.setSoundVolume(original.getSoundVolume());
        copy.setSoundPitch(original.getSoundPitch());
        copy.setMoneyEnabled(original.isMoneyEnabled());
        copy.setMoneyReward(original.getMoneyReward());
        copy.setRequirements(new ArrayList<>(original.getRequirements()));
        copy.setWorlds(new ArrayList<>(original.getWorlds()));
        copy.setPermission(original.getPermission());
        copy.setTravelMode(original.getTravelMode());
        copy.setDistanceRequired(original.getDistanceRequired());
        copy.setDimension(original.getDimension());
        copy.setVillagerProfession(original.getVillagerProfession());
        copy.setEnchantmentType(original.getEnchantmentType());
        copy.setMinimumLevel(original.getMinimumLevel());
        copy.setPotionEffect(original.getPotionEffect());
        copy.setMinAmplifier(original.getMinAmplifier());
        copy.setDeathCause(original.getDeathCause());
        copy.setSheepColor(original.getSheepColor());
        copy.setBedColor(original.getBedColor());
        copy.setItemRewards(original.getItemRewards());
        copy.setPermissionRewards(original.getPermissionRewards());
        copy.setPermissionRewardsEnabled(original.isPermissionRewardsEnabled());
        copy.setPlayerPoints(original.getPlayerPoints());
        copy.setRewardPools(original.getRewardPools());
        copy.setBroadcastOnCompletion(original.isBroadcastOnCompletion());
        copy.setBroadcastMessage(original.getBroadcastMessage());
        copy.setRequiredBlocks(new HashSet<>(original.getRequiredBlocks()));
        copy.setRequiredItems(new HashSet<>(original.getRequiredItems()));
        copy.setInputItems(new HashSet<>(original.getInputItems()));
        copy.setOutputItems(new HashSet<>(original.getOutputItems()));
        copy.setRequiredEntities(new HashSet<>(original.getRequiredEntities()));
        copy.setHidden(original.isHidden());
        copy.setParent(original.getParent());
        copy.setWebhookEnabled(original.isWebhookEnabled());
        return copy;
    }

    /**
     * True only while both the advancement key and the working copy are present; clearSession
     * removes both, so after a save or back click this returns false.
     */
    public static boolean isEditing(UUID playerId) {
        return advancementIds.containsKey(playerId) && editedAdvancements.containsKey(playerId);
    }

    /**
     * Collapses NONE and a missing entry into null, so a caller can treat any non-null result as a
     * pending chat prompt.
     */
    public static InputMode getInputMode(UUID playerId) {
        InputMode mode = inputModes.get(playerId);
        return (mode != null && mode != InputMode.NONE) ? mode : null;
    }

    /**
     * Applies one chat message to the working copy according to the player's pending mode. Most
     * cases fall through to the lines after the switch, which reset the mode to NONE and reopen
     * the editor. The multi-step reward item and reward pool prompts return early after moving to
     * their next mode, and an unknown connection target returns so the player can try again.
     */
    public static void handleChatInput(Player player, String message) {
        UUID playerId = player.getUniqueId();
        String advId = advancementIds.get(playerId);
        Messages lang = PremiumAdvancements.getInstance().getLanguageManager();
        // No session key, or no working copy below, means the player is not editing, and the
        // message is not applied.
        if (advId == null) return;

        AdvancementDefinition editAdv = editedAdvancements.get(playerId);
        if (editAdv == null) return;

        InputMode mode = inputModes.get(playerId);

        switch (mode) {
            case TITLE -> {
                editAdv.setTitle(message);
                player.sendMessage(lang.getPrefix() + lang.get("messages.title-updated"));
            }
            case DESCRIPTION -> {
                editAdv.setDescription(message);
                player.sendMessage(lang.getPrefix() + lang.get("messages.description-updated"));
            }
            case TRIGGER -> {
                // Upper-casing makes the trigger name case-insensitive, e.g. "chop_tree" becomes
                // CHOP_TREE and matches the list.
                String triggerInput = message.toUpperCase();
                List<String> validTriggers = Arrays.asList("JOIN", "BREAK_BLOCK", "PLACE_BLOCK", "KILL", "OBTAIN_ITEM",
                        "CRAFT_ITEM", "SMELT_ITEM", "ANVIL_USE", "GRINDSTONE_USE",
                        "ENCHANT_ITEM", "ENCHANT", "ENTER_DIMENSION", "TRAVEL_DISTANCE",
                        "FISH", "BREED", "TAME", "CONSUME", "EAT", "HARVEST",
                        "TRADE", "POTION_EFFECT", "DEATH", "DAMAGE_DEALT", "DAMAGE_TAKEN", "JUMP",
                        "DROP_ITEM", "SHEAR", "MILK", "COMPOSTER_USE", "ARMOR_EQUIP", "FILL_BUCKET",
                        "EMPTY_BUCKET", "SNIFF", "RIPTIDE", "RAID_WIN", "TARGET_BLOCK", "BELL_RING",
                        "CROSSBOW_SHOT", "FIREWORK", "GLIDE", "SWIM", "CLIMB", "SLEEP", "CHOP_TREE", "MANUAL", "PLACEHOLDER");
                if (validTriggers.contains(triggerInput)) {
                    editAdv.setTriggerMode(triggerInput);
                    player.sendMessage(lang.getPrefix() + lang.get("messages.trigger-updated", "{trigger}", triggerInput));
                } else {
                    // An unknown trigger leaves the trigger unchanged, resets the mode and reopens
                    // the editor at once, the same end state as the shared lines after the switch.
                    player.sendMessage(lang.getPrefix() + lang.get("messages.trigger-invalid"));
                    inputModes.put(playerId, InputMode.NONE);
                    AdvancementDefinition original = PremiumAdvancements.getInstance().getAdvancementManager().findAdvancement(advId);
                    new AdvancementEditor(player, original).open();
                    return;
                }
            }
            case BLOCK -> {
                // any, none and clear in any letter case all empty the filter, which the render
                // then shows as any block.
                if (message.equalsIgnoreCase("any") || message.equalsIgnoreCase("none") || message.equalsIgnoreCase("clear")) {
                    editAdv.clearRequiredBlocks();
                    player.sendMessage(lang.getPrefix() + lang.get("messages.filter-cleared", "{filter}", "block"));
                } else {
                    try {
                        // Material names are matched after upper-casing, e.g. "oak_log" gives
                        // OAK_LOG; a name that is not a constant throws and is reported as an
                        // invalid material.
                        Material mat = Material.valueOf(message.toUpperCase());
                        if (mat.isBlock()) {
                            // HARVEST, SNIFF and CHOP_TREE restrict the block to the sets held in
                            // TriggerListener; a block outside its set is refused and break leaves
                            // the switch, so the editor still reopens with the filter unchanged.
                            if (editAdv.getTriggerMode().equals("HARVEST")) {
                                if (!TriggerListener.harvestableCrops.contains(mat)) {
                                    player.sendMessage(lang.getPrefix() + lang.get("messages.block-not-crop"));
                                    break;
                                }
                            }
                            if (editAdv.getTriggerMode().equals("SNIFF")) {
                                if (!TriggerListener.suspiciousBlocks.contains(mat)) {
                                    player.sendMessage(lang.getPrefix() + lang.get("messages.block-not-sniffable"));
                                    break;
                                }
                            }
                            if (editAdv.getTriggerMode().equals("CHOP_TREE")) {
                                if (!TriggerListener.logBlocks.contains(mat)) {
                                    player.sendMessage(lang.getPrefix() + lang.get("messages.block-not-log"));
                                    break;
                                }
                            }
                            // Blocks accumulate: each accepted block is added to the filter, and
                            // slot 28 right-click removes them again one at a time.
                            editAdv.addRequiredBlock(mat);
                            player.sendMessage(lang.getPrefix() + lang.get("messages.block-updated"));
                        } else {
                            player.sendMessage(lang.getPrefix() + lang.get("messages.block-not-valid"));
                        }
                    } catch (IllegalArgumentException e) {
                        player.sendMessage(lang.getPrefix() + lang.get("messages.invalid-material"));
                    }
                }
            }
            case ITEM -> {
                if (message.equalsIgnoreCase("any") || message.equalsIgnoreCase("none") || message.equalsIgnoreCase("clear")) {
                    editAdv.clearRequiredItems();
                    // Clearing the item filter also turns off the filter's custom model data by
                    // storing -1, the same value stored when a negative number is entered for it.
                    editAdv.setCustomModelData(-1);
                    player.sendMessage(lang.getPrefix() + lang.get("messages.filter-cleared", "{filter}", "item"));
                } else {
                    try {
                        Material mat = Material.valueOf(message.toUpperCase());
                        editAdv.addRequiredItem(mat);
                        player.sendMessage(lang.getPrefix() + lang.get("messages.item-updated"));
                    } catch (IllegalArgumentException e) {
                        player.sendMessage(lang.getPrefix() + lang.get("messages.invalid-material"));
                    }
                }
            }
            case ENTITY -> {
                if (message.equalsIgnoreCase("any") || message.equalsIgnoreCase("none") || message.equalsIgnoreCase("clear")) {
                    editAdv.clearRequiredEntities();
                    editAdv.setCustomModelData(-1);
                    player.sendMessage(lang.getPrefix() + lang.get("messages.filter-cleared", "{filter}", "entity"));
                } else {
                    // Apart from the SHEAR and MILK checks below, entity names are not checked
                    // against any list; other upper-cased text is stored as given.
                    String entityInput = message.toUpperCase();
                    Material spawnEgg = null;
                    try {
                        spawnEgg = Material.valueOf(entityInput);
                    } catch (IllegalArgumentException e) {
                    }
                    // A spawn egg name is accepted and reduced to its entity type
                    String entitySpecifier;
                    if (spawnEgg != null && spawnEgg.name().endsWith("_SPAWN_EGG")) {
                        entitySpecifier = spawnEgg.name().replace("_SPAWN_EGG", "");
                    } else {
                        entitySpecifier = entityInput;
                    }

                    // SHEAR accepts only SHEEP, SNOW_GOLEM or MOOSHROOM and MILK only COW or
                    // MOOSHROOM; a refused name leaves the filter unchanged and the editor
                    // reopens.
                    if (editAdv.getTriggerMode().equals("SHEAR") && !entitySpecifier.equals("SHEEP") && !entitySpecifier.equals("SNOW_GOLEM") && !entitySpecifier.equals("MOOSHROOM")) {
                        player.sendMessage(lang.getPrefix() + lang.get("messages.invalid-shear-entity"));
                    } else if (editAdv.getTriggerMode().equals("MILK") && !entitySpecifier.equals("COW") && !entitySpecifier.equals("MOOSHROOM")) {
                        player.sendMessage(lang.getPrefix() + lang.get("messages.invalid-milk-entity"));
                    } else {
                        editAdv.addRequiredEntity(entitySpecifier);
                        // The confirmation echoes the upper-cased input, so "cow_spawn_egg" is
                        // reported as COW_SPAWN_EGG although COW is what gets stored.
                        player.sendMessage(lang.getPrefix() + lang.get("messages.entity-updated", "{entity}", entityInput));
                    }
                }
            }
            case ICON -> {
                try {
                    // Any Material constant is accepted as the icon; no check is made here that it
                    // is an item rather than a block or other material.
                    Material mat = Material.valueOf(message.toUpperCase());
                    editAdv.setIcon(mat);
                    player.sendMessage(lang.getPrefix() + lang.get("messages.icon-updated"));
                } catch (IllegalArgumentException e) {
                    player.sendMessage(lang.getPrefix() + lang.get("messages.invalid-material"));
                }
            }
            case ICON_CUSTOM_MODEL_DATA -> {
                try {
                    // Negative numbers turn icon custom model data off by storing -1, e.g. "-5"
                    // stores -1; zero and above are stored as given, and text that is not a whole
                    // number only produces an error message.
                    int cmd = Integer.parseInt(message);
                    if (cmd < 0) {
                        editAdv.setIconCustomModelData(-1);
                        player.sendMessage(lang.getPrefix() + lang.get("messages.icon-cmd-disabled"));
                    } else {
                        editAdv.setIconCustomModelData(cmd);
                        player.sendMessage(lang.getPrefix() + lang.get("messages.icon-cmd-updated", "{cmd}", String.valueOf(cmd)));
                    }
                } catch (NumberFormatException e) {
                    player.sendMessage(lang.getPrefix() + lang.get("messages.invalid-number-cmd"));
                }
            }
            case REWARD_COMMAND -> {
                // Each message adds one command; the list can only be emptied as a whole with a
                // right-click on slot 38.
                editAdv.addCommand(message);
                player.sendMessage(lang.getPrefix() + lang.get("messages.command-added"));
            }
            case SOUND_TYPE -> {
                try {
                    Sound sound = Sound.valueOf(message.toUpperCase());
                    editAdv.setSound(sound);
                    player.sendMessage(lang.getPrefix() + lang.get("messages.sound-updated", "{sound}", sound.toString()));
                } catch (IllegalArgumentException e) {
                    player.sendMessage(lang.getPrefix() + lang.get("messages.invalid-sound"));
                }
            }
            case MONEY_AMOUNT -> {
                try {
                    // Double.parseDouble accepts forms such as "12.5" or "1e3" (1000.0); negative
                    // amounts are refused and leave the reward unchanged.
                    double amount = Double.parseDouble(message);
                    if (amount < 0) {
                        player.sendMessage(lang.getPrefix() + lang.get("messages.amount-positive"));
                    } else {
                        editAdv.setMoneyReward(amount);
                        player.sendMessage(lang.getPrefix() + lang.get("messages.money-updated", "{amount}", EconomyHook.format(amount)));
                    }
                } catch (NumberFormatException e) {
                    player.sendMessage(lang.getPrefix() + lang.get("messages.invalid-number"));
                }
            }
            case CUSTOM_MODEL_DATA -> {
                try {
                    int cmd = Integer.parseInt(message);
                    if (cmd < 0) {
                        editAdv.setCustomModelData(-1);
                        player.sendMessage(lang.getPrefix() + lang.get("messages.custom-model-data-disabled"));
                    } else {
                        editAdv.setCustomModelData(cmd);
                        player.sendMessage(lang.getPrefix() + lang.get("messages.custom-model-data-updated", "{cmd}", String.valueOf(cmd)));
                    }
                } catch (NumberFormatException e) {
                    player.sendMessage(lang.getPrefix() + lang.get("messages.invalid-number-cmd"));
                }
            }
            case REQUIRES -> {
                // The id is trimmed and must name an existing advancement; an id already in the
                // list is reported instead of being added twice.
                String requiredId = message.trim();
                if (PremiumAdvancements.getInstance().getAdvancementManager().findAdvancement(requiredId) != null) {
                    if (!editAdv.getRequirements().contains(requiredId)) {
                        editAdv.getRequirements().add(requiredId);
                        player.sendMessage(lang.getPrefix() + lang.get("messages.requires-added", "{id}", requiredId));
                    } else {
                        player.sendMessage(lang.getPrefix() + lang.get("messages.requires-already-added"));
                    }
                } else {
                    player.sendMessage(lang.getPrefix() + lang.get("messages.advancement-not-found", "{id}", requiredId));
                }
            }
            case PERMISSION -> {
                String perm = message.trim();
                // Any trimmed text is taken as the required permission without checks; removing it
                // is done by right-clicking slot 43, which sets null.
                editAdv.setPermission(perm);
                player.sendMessage(lang.getPrefix() + lang.get("messages.permission-updated", "{permission}", perm));
            }
            case DIMENSION -> {
                // Besides the three clear words, only NORMAL, NETHER and THE_END are accepted,
                // after upper-casing; anything else leaves the dimension unchanged.
                String dim = message.toUpperCase();
                if (dim.equals("ANY") || dim.equals("NONE") || dim.equals("CLEAR")) {
                    editAdv.setDimension(null);
                    player.sendMessage(lang.getPrefix() + lang.get("messages.filter-cleared", "{filter}", "dimension"));
                } else {
                    List<String> validDims = Arrays.asList("NORMAL", "NETHER", "THE_END");
                    if (validDims.contains(dim)) {
                        editAdv.setDimension(dim);
                        player.sendMessage(lang.getPrefix() + lang.get("messages.dimension-updated", "{dimension}", dim));
                    } else {
                        player.sendMessage(lang.getPrefix() + lang.get("messages.dimension-invalid"));
                    }
                }
            }
            case PROFESSION -> {
                // Villager.Profession.valueOf serves only as a check: it throws
                // IllegalArgumentException for an unknown name, caught below, and the upper-cased
                // name string is what gets stored.
                String prof = message.toUpperCase();
                if (prof.equals("ANY") || prof.equals("NONE") || prof.equals("CLEAR")) {
                    editAdv.setVillagerProfession(null);
                    player.sendMessage(lang.getPrefix() + lang.get("messages.filter-cleared", "{filter}", "profession"));
                } else {
                    try {
                        Villager.Profession.valueOf(prof);
                        editAdv.setVillagerProfession(prof);
                        player.sendMessage(lang.getPrefix() + lang.get("messages.profession-updated", "{profession}", prof));
                    } catch (IllegalArgumentException e) {
                        player.sendMessage(lang.getPrefix() + lang.get("messages.profession-invalid"));
                    }
                }
            }
            case ENCHANTMENT_TYPE -> {
                if (message.equalsIgnoreCase("any") || message.equalsIgnoreCase("none") || message.equalsIgnoreCase("clear")) {
                    editAdv.setEnchantmentType(null);
                    player.sendMessage(lang.getPrefix() + lang.get("messages.enchantment-cleared"));
                } else {
                    // The enchantment name is stored upper-cased without checking that such an
                    // enchantment exists.
                    String ench = message.toUpperCase();
                    editAdv.setEnchantmentType(ench);
                    player.sendMessage(lang.getPrefix() + lang.get("messages.enchantment-updated", "{enchant}", ench));
                }
            }
            case POTION_EFFECT_TYPE -> {
                if (message.equalsIgnoreCase("any") || message.equalsIgnoreCase("none") || message.equalsIgnoreCase("clear")) {
                    editAdv.setPotionEffect(null);
                    player.sendMessage(lang.getPrefix() + lang.get("messages.potion-effect-cleared"));
                } else {
                    String effect = message.toUpperCase();
                    // The effect is looked up by its namespaced key, e.g. "Speed" becomes SPEED
                    // for storage and minecraft:speed for the lookup; only a name whose effect
                    // type is found gets stored.
                    NamespacedKey key = NamespacedKey.fromString("minecraft:" + effect.toLowerCase());
                    PotionEffectType effectType = PotionEffectType.getByKey(key);
                    if (effectType != null) {
                        editAdv.setPotionEffect(effect);
                        player.sendMessage(lang.getPrefix() + lang.get("messages.potion-effect-updated", "{effect}", effect));
                    } else {
                        player.sendMessage(lang.getPrefix() + lang.get("messages.invalid-potion-effect"));
                    }
                }
            }
            case SHEEP_COLOR -> {
                if (message.equalsIgnoreCase("any") || message.equalsIgnoreCase("none") || message.equalsIgnoreCase("clear")) {
                    editAdv.setSheepColor(null);
                    player.sendMessage(lang.getPrefix() + lang.get("messages.sheep-color-cleared"));
                } else {
                    // DyeColor.valueOf serves as the check, e.g. "light_blue" gives LIGHT_BLUE;
                    // the colour is stored as its name string, not as the enum value.
                    String color = message.toUpperCase();
                    try {
                        DyeColor.valueOf(color);
                        editAdv.setSheepColor(color);
                        player.sendMessage(lang.getPrefix() + lang.get("messages.sheep-color-updated", "{color}", color));
                    } catch (IllegalArgumentException e) {
                        player.sendMessage(lang.getPrefix() + lang.get("messages.invalid-color"));
                    }
                }
            }
            case BED_COLOR -> {
                if (message.equalsIgnoreCase("any") || message.equalsIgnoreCase("none") || message.equalsIgnoreCase("clear")) {
                    editAdv.setBedColor(null);
                    player.sendMessage(lang.getPrefix() + lang.get("messages.bed-color-cleared"));
                } else {
                    // Bed colours are checked the same way as sheep colours, but a refused name is
                    // echoed back in the error message.
                    String color = message.toUpperCase();
                    try {
                        DyeColor.valueOf(color);
                        editAdv.setBedColor(color);
                        player.sendMessage(lang.getPrefix() + lang.get("messages.bed-color-updated", "{color}", color));
                    } catch (IllegalArgumentException e) {
                        player.sendMessage(lang.getPrefix() + lang.get("messages.bed-color-not-exists", "{color}", color));
                    }
                }
            }
            // First step of the reward item chain: the item starts with amount 1 in
            // pendingRewardItems and the mode moves to the amount prompt. The return skips the
            // reset after the switch, so the menu stays closed for the next answer; an invalid
            // material also returns, leaving this prompt active for another try.
            case REWARD_ITEM_MATERIAL -> {
                try {
                    Material mat = Material.valueOf(message.toUpperCase());
                    pendingRewardItems.put(playerId, new ItemConfig(mat, 1));
                    inputModes.put(playerId, InputMode.REWARD_ITEM_AMOUNT);
                    player.sendMessage(lang.get("input.reward-item-amount"));
                } catch (IllegalArgumentException e) {
                    player.sendMessage(lang.getPrefix() + lang.get("messages.invalid-material"));
                }
                return;
            }
            case REWARD_ITEM_AMOUNT -> {
                try {
                    // Amounts below 1 become 1, e.g. "0" or "-4" store 1. Without a pending item
                    // nothing changes and the mode stays at this step.
                    int amount = Integer.parseInt(message);
                    if (amount < 1) amount = 1;
                    ItemConfig config = pendingRewardItems.get(playerId);
                    if (config != null) {
                        config.setAmount(amount);
                        pendingRewardItems.put(playerId, config);
                        player.sendMessage(lang.get("input.reward-item-name"));
                        inputModes.put(playerId, InputMode.REWARD_ITEM_NAME);
                    }
                } catch (NumberFormatException e) {
                    player.sendMessage(lang.getPrefix() + lang.get("messages.invalid-number"));
                }
                return;
            }
            case REWARD_ITEM_NAME -> {
                ItemConfig config = pendingRewardItems.get(playerId);
                if (config != null) {
                    // none in any letter case skips the display name; otherwise each & becomes the
                    // § formatting character, e.g. "&6Gold" becomes "§6Gold".
                    if (!message.equalsIgnoreCase("none")) {
                        config.setDisplayName(message.replace('&', '§'));
                    }
                    pendingRewardItems.put(playerId, config);
                    player.sendMessage(lang.get("input.reward-item-lore"));
                    inputModes.put(playerId, InputMode.REWARD_ITEM_LORE);
                }
                return;
            }
            case REWARD_ITEM_LORE -> {
                ItemConfig config = pendingRewardItems.get(playerId);
                if (config != null) {
                    if (!message.equalsIgnoreCase("none")) {
                        List<String> lore = new ArrayList<>();
                        // Lore lines are separated by |, each trimmed, e.g. "&aFirst | Second"
                        // gives two lines, "§aFirst" and "Second"; none skips lore entirely.
                        String[] lines = message.split("\\|");
                        for (String line : lines) {
                            lore.add(line.trim().replace('&', '§'));
                        }
                        config.setLore(lore);
                    }
                    pendingRewardItems.put(playerId, config);
                    player.sendMessage(lang.get("input.reward-item-enchant"));
                    inputModes.put(playerId, InputMode.REWARD_ITEM_ENCHANT);
                }
                return;
            }
            case REWARD_ITEM_ENCHANT -> {
                ItemConfig config = pendingRewardItems.get(playerId);
                if (config != null) {
                    if (!message.equalsIgnoreCase("none")) {
                        // Enchantments are given as name:level pairs separated by commas, e.g.
                        // "sharpness:5, unbreaking:3" gives SHARPNESS 5 and UNBREAKING 3. Pairs
                        // without exactly one colon, or with a non-numeric level, are skipped
                        // silently, and names are not checked here. A later pair with the same
                        // name replaces the earlier level.
                        Map<String, Integer> enchants = new HashMap<>();
                        String[] pairs = message.split(",");
                        for (String pair : pairs) {
                            String[] parts = pair.trim().split(":");
                            if (parts.length == 2) {
                                try {
                                    enchants.put(parts[0].toUpperCase(), Integer.parseInt(parts[1]));
                                } catch (NumberFormatException ignored) {
                                }
                            }
                        }
                        config.setEnchantments(enchants);
                    }
                    pendingRewardItems.put(playerId, config);
                    player.sendMessage(lang.get("input.reward-item-cmd"));
                    inputModes.put(playerId, InputMode.REWARD_ITEM_CMD);
                }
                return;
            }
            // Final step: the item is added whatever the answer. A positive number sets its custom
            // model data, while zero, a negative or non-numeric text adds it without one. This
            // case does not return, so the mode resets and the editor reopens.
            case REWARD_ITEM_CMD -> {
                ItemConfig config = pendingRewardItems.get(playerId);
                if (config != null) {
                    try {
                        int cmd = Integer.parseInt(message);
                        if (cmd > 0) config.setCustomModelData(cmd);
                        editAdv.addItemReward(config);
                        pendingRewardItems.remove(playerId);
                        player.sendMessage(lang.getPrefix() + lang.get("messages.reward-item-added"));
                    } catch (NumberFormatException e) {
                        editAdv.addItemReward(config);
                        pendingRewardItems.remove(playerId);
                        player.sendMessage(lang.getPrefix() + lang.get("messages.reward-item-added"));
                    }
                }
            }
            case REWARD_PERMISSION_NODE -> {
                // The trimmed node is appended to the permission rewards whether or not permission
                // rewards are switched on; slot 15 toggles that flag separately.
                editAdv.addPermissionReward(message.trim());
                player.sendMessage(lang.getPrefix() + lang.get("messages.reward-permission-added"));
            }
            case REWARD_PLAYERPOINTS_AMOUNT -> {
                try {
                    int amount = Integer.parseInt(message);
                    // Negative amounts are clamped to 0, e.g. "-7" stores 0, which the render and
                    // slot 16 treat as no points set.
                    if (amount < 0) amount = 0;
                    editAdv.setPlayerPoints(amount);
                    player.sendMessage(lang.getPrefix() + lang.get("messages.reward-playerpoints-updated", "{amount}", String.valueOf(amount)));
                } catch (NumberFormatException e) {
                    player.sendMessage(lang.getPrefix() + lang.get("messages.invalid-number"));
                }
            }
            case BROADCAST_MESSAGE -> {
                // The message is stored exactly as typed; & codes are not converted here, unlike
                // reward item names and lore.
                editAdv.setBroadcastMessage(message);
                player.sendMessage(lang.getPrefix() + lang.get("messages.reward-broadcast-set"));
            }
            case REWARD_POOL_COMMAND -> {
                // First of two steps: the command waits in pendingPoolCommands, and a new pool,
                // named "pool" plus the current time in milliseconds and constructed with 1, waits
                // in pendingRewardPools until the weight arrives.
                pendingPoolCommands.put(playerId, message.trim());
                pendingRewardPools.put(playerId, new RewardPool("pool" + System.currentTimeMillis(), 1));
                inputModes.put(playerId, InputMode.REWARD_POOL_WEIGHT);
                player.sendMessage(lang.get("input.reward-pool-weight"));
                return;
            }
            case REWARD_POOL_WEIGHT -> {
                try {
                    // Weights below 1 become 1. Both pending values are removed in any case, and
                    // the pool is added only when both were present, so each pool created this way
                    // holds exactly one entry.
                    int weight = Integer.parseInt(message);
                    if (weight < 1) weight = 1;
                    String cmd = pendingPoolCommands.remove(playerId);
                    RewardPool pool = pendingRewardPools.remove(playerId);
                    if (pool != null && cmd != null) {
                        RewardPool.PoolEntry entry = new RewardPool.PoolEntry(cmd, weight);
                        pool.getEntries().add(entry);
                        editAdv.addRewardPool(pool);
                        player.sendMessage(lang.getPrefix() + lang.get("messages.reward-pool-added"));
                    }
                } catch (NumberFormatException e) {
                    player.sendMessage(lang.getPrefix() + lang.get("messages.invalid-number"));
                }
            }
            case REWARD_POOL_PICKS -> {
                try {
                    // Picks apply to the last pool in the list, which is the most recently added
                    // one; values below 1 become 1.
                    int picks = Integer.parseInt(message);
                    if (picks < 1) picks = 1;

                    if (editAdv.hasRewardPools()) {
                        RewardPool pool = editAdv.getRewardPools().get(editAdv.getRewardPools().size() - 1);
                        pool.setPicks(picks);
                        player.sendMessage(lang.getPrefix() + lang.get("messages.reward-pool-picks-updated"));
                    } else {
                        player.sendMessage(lang.getPrefix() + lang.get("messages.reward-pool-picks-none"));
                    }
                } catch (NumberFormatException e) {
                    player.sendMessage(lang.getPrefix() + lang.get("messages.invalid-number"));
                }
            }
            case REWARD_POOL_REMOVE_INDEX -> {
                try {
                    // Input is 1-based to match the numbers shown by a middle-click on slot 24,
                    // e.g. "2" removes the pool at index 1; values out of range report an invalid
                    // number.
                    int index = Integer.parseInt(message) - 1;
                    if (index >= 0 && index < editAdv.getRewardPools().size()) {
                        editAdv.removeRewardPool(index);
                        player.sendMessage(lang.getPrefix() + lang.get("messages.reward-pool-entry-removed", "{index}", String.valueOf(index + 1)));
                    } else {
                        player.sendMessage(lang.getPrefix() + lang.get("messages.invalid-number"));
                    }
                } catch (NumberFormatException e) {
                    player.sendMessage(lang.getPrefix() + lang.get("messages.invalid-number"));
                }
            }
            case CONNECTION_TARGET -> {
                String targetId = message.trim();
                // none, clear and root all clear the parent. An unknown id sends an error and
                // returns, skipping the reset, so the mode stays CONNECTION_TARGET and the next
                // chat message is read as another try with the menu still closed.
                if (targetId.equalsIgnoreCase("none") || targetId.equalsIgnoreCase("clear") || targetId.equalsIgnoreCase("root")) {
                    editAdv.setParent(null);
                    player.sendMessage(lang.getPrefix() + "§aConnection target cleared. Will connect to root.");
                } else {
                    if (PremiumAdvancements.getInstance().getAdvancementManager().findAdvancement(targetId) != null) {
                        editAdv.setParent(targetId);
                        player.sendMessage(lang.getPrefix() + "§aConnection target set to §f'" + targetId + "'");
                    } else {
                        player.sendMessage(lang.getPrefix() + "§cAdvancement '" + targetId + "' not found!");
                        player.sendMessage(lang.getPrefix() + "§eEnter a valid advancement ID, or 'none'/'clear'/'root' to clear:");
                        return;
                    }
                }
            }
        }

        // Shared end for every case that did not return: leave input mode and rebuild the editor
        // from the stored definition; open() keeps the existing working copy because the keys
        // match, so the change just made is shown.
        inputModes.put(playerId, InputMode.NONE);
        AdvancementDefinition original = PremiumAdvancements.getInstance().getAdvancementManager().findAdvancement(advId);
        new AdvancementEditor(player, original).open();
    }

    /**
     * Dispatches a click on the editor by slot number, using right, shift and middle to choose
     * among actions. Actions that change the copy directly rebuild the editor so the new state
     * shows; actions that need text set an InputMode, close the inventory and send a prompt,
     * leaving handleChatInput to finish. The slot numbers here must match the positions
     * renderInventory writes.
     */
    public static void handleClick(Player player, int slot, boolean right, boolean shift, boolean middle) {
        UUID playerId = player.getUniqueId();
        String advId = advancementIds.get(playerId);
        boolean globalActionbar = PremiumAdvancements.getInstance().isActionbarShown();
        Messages lang = PremiumAdvancements.getInstance().getLanguageManager();

        if (advId == null) return;

        AdvancementDefinition editAdv = editedAdvancements.get(playerId);
        if (editAdv == null) return;

        // The clicked item is read from the player's open top inventory; returning on an empty
        // slot is what makes slots not rendered for the current trigger ignore clicks.
        ItemStack clicked = player.getOpenInventory().getTopInventory().getItem(slot);
        if (clicked == null || clicked.getType() == Material.AIR) return;

        // The stored definition is fetched both to rebuild the editor after a change and, on save,
        // as the target the copy is written into.
        AdvancementDefinition original = PremiumAdvancements.getInstance().getAdvancementManager().findAdvancement(advId);

        switch (slot) {
            case 10 -> {
                inputModes.put(playerId, InputMode.TITLE);
                player.closeInventory();
                player.sendMessage(lang.get("input.title"));
            }
            case 11 -> {
                inputModes.put(playerId, InputMode.DESCRIPTION);
                player.closeInventory();
                player.sendMessage(lang.get("input.description"));
            }
            case 12 -> {
                inputModes.put(playerId, InputMode.ICON);
                player.closeInventory();
                player.sendMessage(lang.get("input.icon"));
            }
            case 13 -> {
                // Right-click turns icon custom model data off at once by storing -1; left-click
                // asks for a number in chat.
                if (right) {
                    editAdv.setIconCustomModelData(-1);
                    player.sendMessage(lang.getPrefix() + lang.get("messages.icon-cmd-disabled"));
                    new AdvancementEditor(player, original).open();
                } else {
                    inputModes.put(playerId, InputMode.ICON_CUSTOM_MODEL_DATA);
                    player.closeInventory();
                    player.sendMessage(lang.get("input.icon-cmd"));
                }
            }
            case 14 -> {
                // Right-click removes the most recently added reward item; left-click starts the
                // six-step chat chain that builds a new one, beginning with its material.
                if (right) {
                    if (editAdv.hasItemRewards()) {
                        editAdv.removeItemReward(editAdv.getItemRewards().size() - 1);
                        player.sendMessage(lang.getPrefix() + lang.get("messages.reward-item-removed"));
                        new AdvancementEditor(player, original).open();
                    } else {
                        player.sendMessage(lang.getPrefix() + lang.get("messages.reward-item-none"));
                    }
                } else {
                    inputModes.put(playerId, InputMode.REWARD_ITEM_MATERIAL);
                    player.closeInventory();
                    player.sendMessage(lang.get("input.reward-item-material"));
                }
            }
            case 15 -> {
                // With LuckPerms available, shift is checked before right: shift-click removes the
                // last permission reward, right-click prompts for a new node, and a plain
                // left-click toggles permission rewards. Without the hook every click only reports
                // that it is missing.
                if (PremiumAdvancements.getInstance().getLuckPermsHook().isAvailable()) {
                    if (shift) {
                        if (editAdv.hasPermissionRewards()) {
                            editAdv.getPermissionRewards().remove(editAdv.getPermissionRewards().size() - 1);
                            player.sendMessage(lang.getPrefix() + lang.get("messages.reward-permission-removed"));
                            new AdvancementEditor(player, original).open();
                        } else {
                            player.sendMessage(lang.getPrefix() + lang.get("messages.reward-permission-none"));
                        }
                    } else if (right) {
                        inputModes.put(playerId, InputMode.REWARD_PERMISSION_NODE);
                        player.closeInventory();
                        player.sendMessage(lang.get("input.reward-permission-node"));
                    } else {
                        boolean newState = !editAdv.isPermissionRewardsEnabled();
                        editAdv.setPermissionRewardsEnabled(newState);
                        player.sendMessage(lang.getPrefix() + (newState ? lang.get("messages.reward-permission-enabled") : lang.get("messages.reward-permission-cleared")));
                        new AdvancementEditor(player, original).open();
                    }
                } else {
                    player.sendMessage(lang.getPrefix() + lang.get("messages.luckperms-not-installed"));
                }
            }
            case 16 -> {
                if (PremiumAdvancements.getInstance().getPlayerPointsHook().isAvailable()) {
                    // Right-click prompts for the amount; left-click resets the points to 0 only
                    // when some are set, otherwise it asks the player to set an amount first.
                    if (right) {
                        inputModes.put(playerId, InputMode.REWARD_PLAYERPOINTS_AMOUNT);
                        player.closeInventory();
                        player.sendMessage(lang.get("input.reward-playerpoints-amount"));
                    } else {
                        if (editAdv.hasPlayerPoints()) {
                            editAdv.setPlayerPoints(0);
                            new AdvancementEditor(player, original).open();
                        }
                        else {player.sendMessage(lang.getPrefix() + lang.get("messages.reward-playerpoints-set-first"));}
                    }
                } else {
                    player.sendMessage(lang.getPrefix() + lang.get("messages.vault-not-installed"));
                }
            }
            case 19 -> {
                inputModes.put(playerId, InputMode.TRIGGER);
                player.closeInventory();
                player.sendMessage(lang.get("input.trigger"));
            }
            case 20 -> {
                // Tests the trigger modes that own slot 20 in the render: ENCHANT, POTION_EFFECT,
                // SHEAR and SLEEP use it for their own filter, and the remaining listed triggers
                // use it for the filter's custom model data. In each branch right-click clears and
                // left-click prompts.
                if (editAdv.getTriggerMode().equals("ENCHANT")) {
                    if (right) {
                        editAdv.setEnchantmentType(null);
                        player.sendMessage(lang.getPrefix() + lang.get("messages.enchantment-cleared"));
                        new AdvancementEditor(player, original).open();
                    } else {
                        inputModes.put(playerId, InputMode.ENCHANTMENT_TYPE);
                        player.closeInventory();
                        player.sendMessage(lang.get("input.enchantment-type"));
                    }
                } else if (editAdv.getTriggerMode().equals("POTION_EFFECT")) {
                    if (right) {
                        editAdv.setPotionEffect(null);
                        player.sendMessage(lang.getPrefix() + lang.get("messages.potion-effect-cleared"));
                        new AdvancementEditor(player, original).open();
                    } else {
                        inputModes.put(playerId, InputMode.POTION_EFFECT_TYPE);
                        player.closeInventory();
                        player.sendMessage(lang.get("input.potion-effect-type"));
                    }
                } else if (editAdv.getTriggerMode().equals("SHEAR")) {
                    if (right) {
                        editAdv.setSheepColor(null);
                        player.sendMessage(lang.getPrefix() + lang.get("messages.sheep-color-cleared"));
                        new AdvancementEditor(player, original).open();
                    } else {
                        inputModes.put(playerId, InputMode.SHEEP_COLOR);
                        player.closeInventory();
                        player.sendMessage(lang.get("input.sheep-color"));
                    }
                } else if (editAdv.getTriggerMode().equals("SLEEP")) {
                    if (right) {
                        editAdv.setBedColor(null);
                        player.sendMessage(lang.getPrefix() + lang.get("messages.bed-color-cleared"));
                        new AdvancementEditor(player, original).open();
                    } else {
                        inputModes.put(playerId, InputMode.BED_COLOR);
                        player.closeInventory();
                        player.sendMessage(lang.get("input.bed-color"));
                    }
                } else if (editAdv.getTriggerMode().equals("OBTAIN_ITEM") || editAdv.getTriggerMode().equals("CRAFT_ITEM") || editAdv.getTriggerMode().equals("SMELT_ITEM")
                        || editAdv.getTriggerMode().equals("FISH")
                        || editAdv.getTriggerMode().equals("BREED") || editAdv.getTriggerMode().equals("TAME")
                        || editAdv.getTriggerMode().equals("CONSUME") || editAdv.getTriggerMode().equals("EAT") || editAdv.getTriggerMode().equals("DROP_ITEM")
                        || editAdv.getTriggerMode().equals("ARMOR_EQUIP") || editAdv.getTriggerMode().equals("FILL_BUCKET") || editAdv.getTriggerMode().equals("EMPTY_BUCKET")
                        || editAdv.getTriggerMode().equals("BREAK_BLOCK") || editAdv.getTriggerMode().equals("PLACE_BLOCK") || editAdv.getTriggerMode().equals("HARVEST")
                        || editAdv.getTriggerMode().equals("SNIFF") || editAdv.getTriggerMode().equals("CHOP_TREE")) {
                    if (right) {
                        editAdv.setCustomModelData(-1);
                        player.sendMessage(lang.getPrefix() + lang.get("messages.custom-model-data-disabled"));
                        new AdvancementEditor(player, original).open();
                    } else {
                        inputModes.put(playerId, InputMode.CUSTOM_MODEL_DATA);
                        player.closeInventory();
                        player.sendMessage(lang.get("input.custom-model-data"));
                    }
                }
            }
            case 21 -> {
                // Shift moves by 1.0, otherwise by 0.5. Right-click decreases but never below 0,
                // e.g. X 0.5 with shift and right gives max(0, -0.5) = 0; left-click increases
                // with no upper bound.
                float increment = shift ? 1.0f : 0.5f;
                if (right) {
                    editAdv.setX(Math.max(0, editAdv.getX() - increment));
                } else {
                    editAdv.setX(editAdv.getX() + increment);
                }
                new AdvancementEditor(player, original).open();
            }
            case 22 -> {
                float increment = shift ? 1.0f : 0.5f;
                if (right) {
                    editAdv.setY(Math.max(0, editAdv.getY() - increment));
                } else {
                    editAdv.setY(editAdv.getY() + increment);
                }
                new AdvancementEditor(player, original).open();
            }
            case 23 -> {
                String currentFrame = editAdv.getFrame();
                // Cycles TASK, GOAL, CHALLENGE and back to TASK; any other stored frame also
                // becomes TASK.
                String newFrame = switch (currentFrame) {
                    case "TASK" -> "GOAL";
                    case "GOAL" -> "CHALLENGE";
                    default -> "TASK";
                };
                editAdv.setFrame(newFrame);
                new AdvancementEditor(player, original).open();
            }
            case 24 -> {
                // Five actions: middle-click lists entries and asks for a pool number to remove,
                // shift with right clears all pools, shift with left sets the picks of the last
                // pool, right removes the last pool and left starts adding a pool. The middle
                // branch ends with break so the shift and right branches below do not also run.
                if (middle) {
                    if (editAdv.hasRewardPools()) {
                        player.sendMessage("§7Pool entries:");
                        for (int i = 0; i < editAdv.getRewardPools().size(); i++) {
                            RewardPool pool = editAdv.getRewardPools().get(i);
                            for (int j = 0; j < pool.getEntries().size(); j++) {
                                RewardPool.PoolEntry entry = pool.getEntries().get(j);
                                // Lines are numbered by pool, not by entry, so the number shown is
                                // the one REWARD_POOL_REMOVE_INDEX expects.
                                player.sendMessage("§f" + (i+1) + ". §7" + entry.getCommand() + " §8(weight: " + entry.getWeight() + ")");
                            }
                        }
                        inputModes.put(playerId, InputMode.REWARD_POOL_REMOVE_INDEX);
                        player.closeInventory();
                        player.sendMessage(lang.get("input.reward-pool-remove-index"));
                    } else {
                        player.sendMessage(lang.getPrefix() + lang.get("messages.reward-pools-none"));
                    }
                    break;
                }
                if (shift) {
                    if (right) {
                        if (editAdv.hasRewardPools()) {
                            editAdv.clearRewardPools();
                            player.sendMessage(lang.getPrefix() + lang.get("messages.reward-pools-cleared"));
                            new AdvancementEditor(player, original).open();
                        } else {
                            player.sendMessage(lang.getPrefix() + lang.get("messages.reward-pools-none"));
                        }
                    } else if (editAdv.hasRewardPools()) {
                        inputModes.put(playerId, InputMode.REWARD_POOL_PICKS);
                        player.closeInventory();
                        player.sendMessage(lang.get("input.reward-pool-picks"));
                    } else {
                        player.sendMessage(lang.getPrefix() + lang.get("messages.reward-pool-picks-none"));
                    }
                } else if (right) {
                    if (editAdv.hasRewardPools()) {
                        editAdv.removeRewardPool(editAdv.getRewardPools().size() - 1);
                        // After removal the size plus one is the number of the removed pool, e.g.
                        // with three pools the third is removed, the size drops to 2 and the
                        // message shows 3.
                        player.sendMessage(lang.getPrefix() + lang.get("messages.reward-pool-entry-removed", "{index}", String.valueOf(editAdv.getRewardPools().size() + 1)));
                        new AdvancementEditor(player, original).open();
                    } else {
                        player.sendMessage(lang.getPrefix() + lang.get("messages.reward-pools-none"));}
                } else {
                    inputModes.put(playerId, InputMode.REWARD_POOL_COMMAND);
                    player.closeInventory();
                    player.sendMessage(lang.get("input.reward-pool-command"));
                }
            }
            case 25 -> {
                // Webhook is a plain toggle with no further settings in this menu.
                editAdv.setWebhookEnabled(!editAdv.isWebhookEnabled());
                new AdvancementEditor(player, original).open();
            }
            case 28 -> {
                // Slot 28's meaning depends on the trigger mode; the branches are tested in order
                // and the first match wins.
                if (editAdv.getTriggerMode().equals("ENCHANT")) {
                    // Shift resets the minimum level to 0, right adds 5, left adds 1, with no
                    // upper bound; e.g. 3 becomes 8 on right-click.
                    if (shift) {
                        editAdv.setMinimumLevel(0);
                    } else if (right) {
                        editAdv.setMinimumLevel(editAdv.getMinimumLevel() + 5);
                    } else {
                        editAdv.setMinimumLevel(editAdv.getMinimumLevel() + 1);
                    }
                    new AdvancementEditor(player, original).open();
                } else if (editAdv.getTriggerMode().equals("POTION_EFFECT")) {
                    if (shift) {
                        editAdv.setMinAmplifier(0);
                    } else if (right) {
                        editAdv.setMinAmplifier(editAdv.getMinAmplifier() + 5);
                    } else {
                        editAdv.setMinAmplifier(editAdv.getMinAmplifier() + 1);
                    }
                    new AdvancementEditor(player, original).open();
                } else if (editAdv.getTriggerMode().equals("TRAVEL_DISTANCE")) {
                    String currentMode = editAdv.getTravelMode() != null ? editAdv.getTravelMode() : "TOTAL";
                    // Cycles TOTAL, WALKING, BOAT and back to TOTAL; a null mode counts as TOTAL
                    // and so becomes WALKING, while any other unknown value becomes TOTAL.
                    String newMode = switch (currentMode) {
                        case "TOTAL" -> "WALKING";
                        case "WALKING" -> "BOAT";
                        case "BOAT" -> "TOTAL";
                        default -> "TOTAL";
                    };
                    editAdv.setTravelMode(newMode);
                    player.sendMessage(lang.getPrefix() + lang.get("messages.travel-mode-updated", "{mode}", newMode));
                    new AdvancementEditor(player, original).open();
                } else if (editAdv.getTriggerMode().equals("BREAK_BLOCK") || editAdv.getTriggerMode().equals("PLACE_BLOCK") || editAdv.getTriggerMode().equals("HARVEST") || editAdv.getTriggerMode().equals("SNIFF") || editAdv.getTriggerMode().equals("CHOP_TREE")) {
                    if (shift) {
                        editAdv.clearRequiredBlocks();
                        player.sendMessage(lang.getPrefix() + lang.get("messages.block-cleared"));
                        new AdvancementEditor(player, original).open();
                    } else if (right) {
                        if (editAdv.hasRequiredBlocks()) {
                            // The block removed is the last one in the set's iteration order;
                            // right-click on an empty filter only reopens the editor.
                            Material last = new ArrayList<>(editAdv.getRequiredBlocks()).get(editAdv.getRequiredBlocks().size() - 1);
                            editAdv.removeRequiredBlock(last);
                            player.sendMessage(lang.getPrefix() + lang.get("messages.block-removed", "{block}", last.name()));
                        }
                        new AdvancementEditor(player, original).open();
                    } else {
                        inputModes.put(playerId, InputMode.BLOCK);
                        player.closeInventory();
                        player.sendMessage(lang.get("input.block"));
                    }
                } else if (editAdv.getTriggerMode().equals("OBTAIN_ITEM") || editAdv.getTriggerMode().equals("ENCHANT_ITEM")
                        || editAdv.getTriggerMode().equals("SMELT_ITEM") || editAdv.getTriggerMode().equals("CRAFT_ITEM")
                        || editAdv.getTriggerMode().equals("FISH") || editAdv.getTriggerMode().equals("CONSUME") || editAdv.getTriggerMode().equals("EAT")
                        || editAdv.getTriggerMode().equals("DROP_ITEM") || editAdv.getTriggerMode().equals("ARMOR_EQUIP")
                        || editAdv.getTriggerMode().equals("FILL_BUCKET") || editAdv.getTriggerMode().equals("EMPTY_BUCKET")) {
                    if (shift) {
                        // Shift clears the whole item filter, right removes the last item in
                        // iteration order, and left prompts for another item; ENCHANT_ITEM shares
                        // this branch although its slot shows only the first item.
                        editAdv.clearRequiredItems();
                        player.sendMessage(lang.getPrefix() + lang.get("messages.item-cleared"));
                        new AdvancementEditor(player, original).open();
                    } else if (right) {
                        if (editAdv.hasRequiredItems()) {
                            Material last = new ArrayList<>(editAdv.getRequiredItems()).get(editAdv.getRequiredItems().size() - 1);
                            editAdv.removeRequiredItem(last);
                            player.sendMessage(lang.getPrefix() + lang.get("messages.item-removed", "{item}", last.name()));
                        }
                        new AdvancementEditor(player, original).open();
                    } else {
                        inputModes.put(playerId, InputMode.ITEM);
                        player.closeInventory();
                        player.sendMessage(lang.get("input.item"));
                    }
                } else if (editAdv.getTriggerMode().equals("BREED") || editAdv.getTriggerMode().equals("TAME") || editAdv.getTriggerMode().equals("KILL")
                        || editAdv.getTriggerMode().equals("SHEAR") || editAdv.getTriggerMode().equals("MILK")) {
                    // The entity filter follows the same shift, right and left pattern as the
                    // block and item filters, removing the last name in the set's iteration order.
                    if (shift) {
                        editAdv.clearRequiredEntities();
                        player.sendMessage(lang.getPrefix() + lang.get("messages.entity-cleared"));
                        new AdvancementEditor(player, original).open();
                    } else if (right) {
                        if (editAdv.hasRequiredEntities()) {
                            String lastEntity = new ArrayList<>(editAdv.getRequiredEntities()).get(editAdv.getRequiredEntities().size() - 1);
                            editAdv.removeRequiredEntity(lastEntity);
                            player.sendMessage(lang.getPrefix() + lang.get("messages.entity-removed", "{entity}", lastEntity));
                        }
                        new AdvancementEditor(player, original).open();
                    } else {
                        inputModes.put(playerId, InputMode.ENTITY);
                        player.closeInventory();
                        player.sendMessage(lang.get("input.entity"));
                    }
                } else if (editAdv.getTriggerMode().equals("TRADE")) {
                    // TRADE and ENTER_DIMENSION have only a chat prompt on slot 28; clearing
                    // either filter is done by answering any, none or clear.
                    inputModes.put(playerId, InputMode.PROFESSION);
                    player.closeInventory();
                    player.sendMessage(lang.get("input.profession"));
                } else if (editAdv.getTriggerMode().equals("ENTER_DIMENSION")) {
                    inputModes.put(playerId, InputMode.DIMENSION);
                    player.closeInventory();
                    player.sendMessage(lang.get("input.dimension"));
                } else if (editAdv.getTriggerMode().equals("DEATH")) {
                    String currentCause = editAdv.getDeathCause() != null ? editAdv.getDeathCause() : "ANY";
                    // Cycles ANY, FALL, LAVA, PVP, MOB and back to ANY, where ANY is stored as
                    // null; any other stored value also goes to ANY and clears the filter.
                    String newCause = switch (currentCause) {
                        case "ANY" -> "FALL";
                        case "FALL" -> "LAVA";
                        case "LAVA" -> "PVP";
                        case "PVP" -> "MOB";
                        default -> "ANY";
                    };
                    if (newCause.equals("ANY")) {
                        editAdv.setDeathCause(null);
                        player.sendMessage(lang.getPrefix() + lang.get("messages.filter-cleared", "{filter}", "death cause"));
                    } else {
                        editAdv.setDeathCause(newCause);
                        player.sendMessage(lang.getPrefix() + lang.get("messages.death-cause-updated", "{cause}", newCause));
                    }
                    new AdvancementEditor(player, original).open();
                }
            }
            case 29 -> {
                // Count steps: shift resets to 1, right adds 10, left adds 1, e.g. 3 becomes 13 on
                // right-click. JOIN, ENTER_DIMENSION, MANUAL and PLACEHOLDER are not listed, so
                // for them this slot changes nothing.
                if (editAdv.getTriggerMode().equals("BREAK_BLOCK") || editAdv.getTriggerMode().equals("PLACE_BLOCK") || editAdv.getTriggerMode().equals("HARVEST")
                        || editAdv.getTriggerMode().equals("SNIFF") || editAdv.getTriggerMode().equals("OBTAIN_ITEM") || editAdv.getTriggerMode().equals("CRAFT_ITEM")
                        || editAdv.getTriggerMode().equals("SMELT_ITEM") || editAdv.getTriggerMode().equals("ANVIL_USE")
                        || editAdv.getTriggerMode().equals("GRINDSTONE_USE") || editAdv.getTriggerMode().equals("ENCHANT_ITEM")
                        || editAdv.getTriggerMode().equals("ENCHANT") || editAdv.getTriggerMode().equals("POTION_EFFECT") || editAdv.getTriggerMode().equals("TRAVEL_DISTANCE")
                        || editAdv.getTriggerMode().equals("FISH")
                        || editAdv.getTriggerMode().equals("BREED") || editAdv.getTriggerMode().equals("TAME") || editAdv.getTriggerMode().equals("KILL")
                        || editAdv.getTriggerMode().equals("CONSUME") || editAdv.getTriggerMode().equals("EAT") || editAdv.getTriggerMode().equals("DROP_ITEM")
                        || editAdv.getTriggerMode().equals("ARMOR_EQUIP") || editAdv.getTriggerMode().equals("FILL_BUCKET") || editAdv.getTriggerMode().equals("EMPTY_BUCKET")
                        || editAdv.getTriggerMode().equals("TRADE") || editAdv.getTriggerMode().equals("DEATH")
                        || editAdv.getTriggerMode().equals("DAMAGE_DEALT") || editAdv.getTriggerMode().equals("DAMAGE_TAKEN") || editAdv.getTriggerMode().equals("JUMP")
                        || editAdv.getTriggerMode().equals("RIPTIDE") || editAdv.getTriggerMode().equals("SHEAR") || editAdv.getTriggerMode().equals("MILK")
                        || editAdv.getTriggerMode().equals("COMPOSTER_USE") || editAdv.getTriggerMode().equals("RAID_WIN") || editAdv.getTriggerMode().equals("TARGET_BLOCK")
                        || editAdv.getTriggerMode().equals("BELL_RING") || editAdv.getTriggerMode().equals("CROSSBOW_SHOT") || editAdv.getTriggerMode().equals("FIREWORK")
                        || editAdv.getTriggerMode().equals("GLIDE") || editAdv.getTriggerMode().equals("SWIM") || editAdv.getTriggerMode().equals("CLIMB") || editAdv.getTriggerMode().equals("SLEEP")
                        || editAdv.getTriggerMode().equals("CHOP_TREE")) {
                    if (shift) {
                        editAdv.setCount(1);
                    } else if (right) {
                        editAdv.setCount(editAdv.getCount() + 10);
                    } else {
                        editAdv.setCount(editAdv.getCount() + 1);
                    }
                    new AdvancementEditor(player, original).open();
                }
            }
            case 30 -> {
                editAdv.setShowToast(!editAdv.isShowToast());
                new AdvancementEditor(player, original).open();
            }
            case 31 -> {
                editAdv.setAnnounceInChat(!editAdv.isAnnounceInChat());
                new AdvancementEditor(player, original).open();
            }
            case 32 -> {
                // The per-advancement flag can be toggled only while the global action bar setting
                // is on, matching the barrier drawn in the render otherwise.
                if (globalActionbar) {
                    editAdv.setShowActionBar(!editAdv.isShowActionBar());
                    new AdvancementEditor(player, original).open();
                } else {
                    player.sendMessage(lang.getPrefix() + lang.get("messages.actionbar-disabled-global"));
                }
            }
            case 33 -> {
                // Right-click prompts for a sound name, which must match a Sound constant after
                // upper-casing; left-click toggles whether the sound plays.
                if (right) {
                    inputModes.put(playerId, InputMode.SOUND_TYPE);
                    player.closeInventory();
                    player.sendMessage(lang.get("input.sound-type"));
                } else {
                    editAdv.setSoundEnabled(!editAdv.isSoundEnabled());
                    new AdvancementEditor(player, original).open();
                }
            }
            case 34 -> {
                // Right-click sets the message; left-click toggles broadcasting.
                if (right) {
                    inputModes.put(playerId, InputMode.BROADCAST_MESSAGE);
                    player.closeInventory();
                    player.sendMessage(lang.get("input.broadcast-message"));
                } else {
                    String msg = editAdv.getBroadcastMessage();
                    // Turning broadcast on needs a non-empty message, but turning it off is always
                    // allowed: the toggle runs when it is currently on or a message exists.
                    if (editAdv.isBroadcastOnCompletion() || (msg != null && !msg.isEmpty())) {
                        editAdv.setBroadcastOnCompletion(!editAdv.isBroadcastOnCompletion());
                        new AdvancementEditor(player, original).open();
                    } else {
                        player.sendMessage(lang.getPrefix() + lang.get("messages.reward-broadcast-nomsg"));
                    }
                }
            }
            case 37 -> {
                // Toggling command rewards off hides slot 38 at the next render but keeps the
                // command list on the copy.
                editAdv.setCommandRewardsEnabled(!editAdv.isCommandRewardsEnabled());
                new AdvancementEditor(player, original).open();
            }
            case 38 -> {
                // Right-click empties the whole command list; left-click prompts for one more
                // command.
                if (editAdv.isCommandRewardsEnabled()) {
                    if (right) {
                        if (!editAdv.getCommands().isEmpty()) {
                            editAdv.getCommands().clear();
                            player.sendMessage(lang.getPrefix() + lang.get("messages.reward-commands-cleared"));
                            new AdvancementEditor(player, original).open();
                        } else {
                            player.sendMessage(lang.getPrefix() + lang.get("messages.reward-commands-none"));
                        }
                    } else {
                        inputModes.put(playerId, InputMode.REWARD_COMMAND);
                        player.closeInventory();
                        player.sendMessage(lang.get("input.reward-command"));
                    }
                }
            }
            case 39 -> {
                // Right-click prompts for the money amount and left-click toggles the money
                // reward; without an economy hook neither happens.
                if (EconomyHook.isEnabled()) {
                    if (right) {
                        inputModes.put(playerId, InputMode.MONEY_AMOUNT);
                        player.closeInventory();
                        player.sendMessage(lang.get("input.money-amount"));
                    } else {
                        editAdv.setMoneyEnabled(!editAdv.isMoneyEnabled());
                        new AdvancementEditor(player, original).open();
                    }
                } else {
                    player.sendMessage(lang.getPrefix() + lang.get("messages.vault-not-installed"));
                }
            }
            case 40 -> {
                // Right-click clears every requirement at once; left-click prompts for one
                // advancement id to add.
                if (right) {
                    editAdv.getRequirements().clear();
                    player.sendMessage(lang.getPrefix() + lang.get("creation.requires-cleared"));
                    new AdvancementEditor(player, original).open();
                } else {
                    inputModes.put(playerId, InputMode.REQUIRES);
                    player.closeInventory();
                    player.sendMessage(lang.get("input.requires"));
                }
            }
            case 41 -> {
                // Hidden needs at least one requirement, the same rule that locks the slot in the
                // render.
                if (!editAdv.hasRequirements()) {
                    player.sendMessage(lang.getPrefix() + lang.get("messages.hidden-requires-requirements"));
                } else {
                    editAdv.setHidden(!editAdv.isHidden());
                    new AdvancementEditor(player, original).open();
                }
            }
            case 42 -> {
                // Right-click clears the list, which the render reads as all worlds. Left-click
                // closes the menu and sends the names of the server's loaded worlds in one
                // message, one per line, before the add, remove and finish instructions.
                if (right) {
                    editAdv.getWorlds().clear();
                    player.sendMessage(lang.getPrefix() + lang.get("creation.worlds-cleared"));
                    new AdvancementEditor(player, original).open();
                } else {
                    player.closeInventory();
                    player.sendMessage(lang.get("creation.worlds-list-header"));
                    StringBuilder worldList = new StringBuilder();
                    for (World world : Bukkit.getWorlds()) {
                        worldList.append("\n§f- ").append(world.getName());
                    }
                    player.sendMessage(worldList.toString());
                    player.sendMessage(lang.get("creation.worlds-add-remove"));
                    player.sendMessage(lang.get("creation.worlds-finish"));
                    // Registered a tick later so the world names are entered through chat after the inventory closed
                    Bukkit.getScheduler().runTaskLater(PremiumAdvancements.getInstance(), () -> {
                        ChatInputListener.worldEditPairs.put(playerId, new AbstractMap.SimpleEntry<>(editAdv, original));
                    }, 1L);
                }
            }
            case 43 -> {
                // Right-click removes the required permission by setting null; left-click prompts
                // for a new permission string.
                if (right) {
                    editAdv.setPermission(null);
                    player.sendMessage(lang.getPrefix() + "§cPermission requirement removed!");
                    new AdvancementEditor(player, original).open();
                } else {
                    inputModes.put(playerId, InputMode.PERMISSION);
                    player.closeInventory();
                    player.sendMessage(lang.get("input.permission"));
                }
            }
            case 44 -> {
                // Right-click clears the parent so the advancement connects to the root;
                // left-click prompts for an advancement id.
                if (right) {
                    editAdv.setParent(null);
                    player.sendMessage(lang.getPrefix() + "§aConnection target cleared. Will connect to root.");
                    new AdvancementEditor(player, original).open();
                } else {
                    inputModes.put(playerId, InputMode.CONNECTION_TARGET);
                    player.closeInventory();
                    player.sendMessage("§eEnter the ID of the advancement to visually connect to:");
                    player.sendMessage("§7(Type 'none', 'clear', or 'root' to clear)");
                }
            }
            case 49 -> {

                // Writes every edited field onto the stored definition, then saves through the
                // manager, ends the session and returns to the advancement menu at the page and
                // tab GuiListener holds for the player. The filter sets are passed as new HashSets
                // built from the copy's sets.
                original.setTitle(editAdv.getTitle());
                original.setDescription(editAdv.getDescription());
                original.setIcon(editAdv.getIcon());
                original.setIconCustomModelData(editAdv.getIconCustomModelData());
                original.setTriggerMode(editAdv.getTriggerMode());

                original.setRequiredBlock(editAdv.getFirstRequiredBlock());
                original.setRequiredItem(editAdv.getFirstRequiredItem());
                original.setCustomModelData(editAdv.getCustomModelData());
                original.setCount(editAdv.getCount());
                original.setCommandRewardsEnabled(editAdv.isCommandRewardsEnabled());
                original.setCommands(editAdv.getCommands());
                original.setX(editAdv.getX());
                original.setY(editAdv.getY());
                original.setFrame(editAdv.getFrame());
                original.setShowToast(editAdv.isShowToast());
                original.setAnnounceInChat(editAdv.isAnnounceInChat());
                original.setShowActionBar(editAdv.isShowActionBar());
                original.setSoundEnabled(editAdv.isSoundEnabled());
                original.setSound(editAdv.getSound());
                original.setSoundVolume(editAdv.getSoundVolume());
                original.setSoundPitch(editAdv.getSoundPitch());
                original.setMoneyEnabled(editAdv.isMoneyEnabled());
                original.setMoneyReward(editAdv.getMoneyReward());
                original.setRequirements(editAdv.getRequirements());
                original.setWorlds(editAdv.getWorlds());
                original.setPermission(editAdv.getPermission());
                original.setTravelMode(editAdv.getTravelMode());
                original.setDistanceRequired(editAdv.getDistanceRequired());
                original.setDimension(editAdv.getDimension());
                original.setVillagerProfession(editAdv.getVillagerProfession());
                original.setEnchantmentType(editAdv.getEnchantmentType());
                original.setMinimumLevel(editAdv.getMinimumLevel());
                original.setPotionEffect(editAdv.getPotionEffect());
                original.setMinAmplifier(editAdv.getMinAmplifier());
                original.setDeathCause(editAdv.getDeathCause());
                original.setSheepColor(editAdv.getSheepColor());
                original.setBedColor(editAdv.getBedColor());
                original.setItemRewards(editAdv.getItemRewards());
                original.setPermissionRewards(editAdv.getPermissionRewards());
                original.setPermissionRewardsEnabled(editAdv.isPermissionRewardsEnabled());
                original.setPlayerPoints(editAdv.getPlayerPoints());
                original.setRewardPools(editAdv.getRewardPools());
                original.setBroadcastOnCompletion(editAdv.isBroadcastOnCompletion());
                original.setBroadcastMessage(editAdv.getBroadcastMessage());
                original.setRequiredBlocks(new HashSet<>(editAdv.getRequiredBlocks()));
                original.setRequiredItems(new HashSet<>(editAdv.getRequiredItems()));
                original.setInputItems(new HashSet<>(editAdv.getInputItems()));
                original.setOutputItems(new HashSet<>(editAdv.getOutputItems()));
                original.setRequiredEntities(new HashSet<>(editAdv.getRequiredEntities()));
                original.setHidden(editAdv.isHidden());
                original.setParent(editAdv.getParent());
                original.setWebhookEnabled(editAdv.isWebhookEnabled());
                PremiumAdvancements.getInstance().getAdvancementManager().forceSave();
                // The session is cleared only after the copy has been written and saved, because
                // clearSession drops the working copy from editedAdvancements.
                clearSession(playerId);
                player.sendMessage(lang.get("messages.changes-saved"));
                int page = GuiListener.getPage(playerId);
                String tabId = GuiListener.getSelectedTab(playerId);
                new AdvancementMenu(player, page, tabId).open();
            }
            case 53 -> {
                // Discards all unsaved edits by dropping the working copy, then reopens the
                // advancement menu at the remembered page and tab; the stored definition is left
                // as it was.
                clearSession(playerId);
                int page = GuiListener.getPage(playerId);
                String tabId = GuiListener.getSelectedTab(playerId);
                new AdvancementMenu(player, page, tabId).open();
            }
        }
    }

    /**
     * Ends a player's session by removing the key, the mode and the working copy; afterwards
     * isEditing is false and both handlers return early for that player.
     */
    public static void clearSession(UUID playerId) {
        advancementIds.remove(playerId);
        inputModes.remove(playerId);
        editedAdvancements.remove(playerId);
    }

    /**
     * Partial reward item built across the chat steps REWARD_ITEM_MATERIAL to REWARD_ITEM_CMD; its
     * entry is removed when the item is added to the copy.
     */
    private static final Map<UUID, ItemConfig> pendingRewardItems = new HashMap<>();
    /**
     * Pool waiting for its weight: created at the REWARD_POOL_COMMAND step and removed at the
     * REWARD_POOL_WEIGHT step.
     */
    private static final Map<UUID, RewardPool> pendingRewardPools = new HashMap<>();
    /**
     * Command text for that pool's single entry, held between the same two steps.
     */
    private static final Map<UUID, String> pendingPoolCommands = new HashMap<>();

    /**
     * One value per chat prompt handleChatInput can answer, with NONE meaning no prompt. The
     * REWARD_ITEM_ values run in order as one chain, as do REWARD_POOL_COMMAND then
     * REWARD_POOL_WEIGHT; each chain step sets the next mode itself.
     */
    enum InputMode {
        NONE, TITLE, DESCRIPTION, TRIGGER, BLOCK, ITEM, ENTITY, ICON, ICON_CUSTOM_MODEL_DATA, REWARD_COMMAND,
        SOUND_TYPE, MONEY_AMOUNT, CUSTOM_MODEL_DATA, REQUIRES, PERMISSION,
        DIMENSION, PROFESSION, ENCHANTMENT_TYPE, POTION_EFFECT_TYPE, SHEEP_COLOR, BED_COLOR,
        REWARD_ITEM_MATERIAL, REWARD_ITEM_AMOUNT, REWARD_ITEM_NAME, REWARD_ITEM_LORE,
        REWARD_ITEM_ENCHANT, REWARD_ITEM_CMD,
        REWARD_PERMISSION_NODE, REWARD_PLAYERPOINTS_AMOUNT, BROADCAST_MESSAGE,
        REWARD_POOL_COMMAND, REWARD_POOL_WEIGHT, REWARD_POOL_PICKS, REWARD_POOL_REMOVE_INDEX,
        CONNECTION_TARGET
    }
}
