// Stand-in for CraftBukkit's vanilla advancements: key, Paper display, parent, criteria and requirements.
package standin.server;

import io.papermc.paper.advancement.AdvancementDisplay;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.advancement.Advancement;
import org.bukkit.inventory.ItemStack;

public class StandInAdvancement implements Advancement {

    private final NamespacedKey key;
    private final Display display;
    private final Advancement parent;
    private final List<String> criteria;
    private final List<List<String>> requirements;

    StandInAdvancement(NamespacedKey key, Display display, Advancement parent, List<String> criteria,
                       List<List<String>> requirements) {
        this.key = key;
        this.display = display;
        this.parent = parent;
        this.criteria = criteria;
        this.requirements = requirements;
    }

    /** A few vanilla advancements of each group (story, nether, end, adventure, husbandry) and one recipe unlock. */
    static Map<NamespacedKey, Advancement> vanilla() {
        Map<NamespacedKey, Advancement> all = new LinkedHashMap<>();
        add(all, "story/root", null, "Minecraft", "The heart and story of the game", "GRASS_BLOCK",
                AdvancementDisplay.Frame.TASK, "crafting_table");
        add(all, "story/mine_stone", "story/root", "Stone Age", "Mine Stone with your new Pickaxe", "WOODEN_PICKAXE",
                AdvancementDisplay.Frame.TASK, "get_stone");
        add(all, "story/upgrade_tools", "story/mine_stone", "Getting an Upgrade", "Construct a better Pickaxe",
                "STONE_PICKAXE", AdvancementDisplay.Frame.TASK, "stone_pickaxe");
        add(all, "story/smelt_iron", "story/upgrade_tools", "Acquire Hardware", "Smelt an Iron Ingot", "IRON_INGOT",
                AdvancementDisplay.Frame.TASK, "iron");
        add(all, "nether/root", null, "Nether", "Bring summer clothes", "RED_NETHER_BRICKS",
                AdvancementDisplay.Frame.TASK, "entered_nether");
        add(all, "nether/find_fortress", "nether/root", "A Terrible Fortress", "Break your way into a Nether Fortress",
                "NETHER_BRICKS", AdvancementDisplay.Frame.TASK, "fortress");
        add(all, "nether/return_to_sender", "nether/root", "Return to Sender", "Destroy a Ghast with a fireball",
                "FIRE_CHARGE", AdvancementDisplay.Frame.CHALLENGE, "killed_ghast");
        add(all, "end/root", null, "The End", "Or the beginning?", "END_STONE", AdvancementDisplay.Frame.TASK,
                "entered_end");
        add(all, "end/kill_dragon", "end/root", "Free the End", "Good luck", "DRAGON_HEAD",
                AdvancementDisplay.Frame.TASK, "killed_dragon");
        add(all, "end/enter_end_gateway", "end/kill_dragon", "Remote Getaway", "Escape the island", "ENDER_PEARL",
                AdvancementDisplay.Frame.TASK, "entered_end_gateway");
        add(all, "adventure/root", null, "Adventure", "Adventure, exploration and combat", "MAP",
                AdvancementDisplay.Frame.TASK, "killed_something|killed_by_something");
        add(all, "adventure/kill_a_mob", "adventure/root", "Monster Hunter", "Kill any hostile monster", "IRON_SWORD",
                AdvancementDisplay.Frame.TASK, "zombie|skeleton|creeper|spider");
        add(all, "adventure/trade", "adventure/root", "What a Deal!", "Successfully trade with a Villager", "EMERALD",
                AdvancementDisplay.Frame.TASK, "traded");
        add(all, "adventure/sleep_in_bed", "adventure/root", "Sweet Dreams", "Sleep in a Bed to change your respawn point",
                "RED_BED", AdvancementDisplay.Frame.TASK, "slept_in_bed");
        add(all, "husbandry/root", null, "Husbandry", "The world is full of friends and food", "HAY_BLOCK",
                AdvancementDisplay.Frame.TASK, "consumed_item");
        add(all, "husbandry/breed_an_animal", "husbandry/root", "The Parrots and the Bats", "Breed two animals together",
                "WHEAT", AdvancementDisplay.Frame.TASK, "bred");
        add(all, "husbandry/tame_an_animal", "husbandry/root", "Best Friends Forever", "Tame an animal", "LEAD",
                AdvancementDisplay.Frame.TASK, "tamed_animal");
        NamespacedKey recipe = NamespacedKey.minecraft("recipes/decorations/crafting_table");
        all.put(recipe, new StandInAdvancement(recipe, null, null, List.of("has_planks", "has_the_recipe"),
                List.of(List.of("has_planks", "has_the_recipe"))));
        return all;
    }

    /** Criteria joined by "|" form one requirement (any of them); each "," group must be met. */
    private static void add(Map<NamespacedKey, Advancement> all, String path, String parent, String title,
                            String description, String icon, AdvancementDisplay.Frame frame, String criteria) {
        List<String> names = new ArrayList<>();
        List<List<String>> requirements = new ArrayList<>();
        for (String group : criteria.split(",")) {
            List<String> anyOf = List.of(group.split("\\|"));
            names.addAll(anyOf);
            requirements.add(anyOf);
        }
        NamespacedKey key = NamespacedKey.minecraft(path);
        Advancement parentAdvancement = parent == null ? null : all.get(NamespacedKey.minecraft(parent));
        Display display = new Display(title, description, new ItemStack(Material.valueOf(icon)), frame);
        all.put(key, new StandInAdvancement(key, display, parentAdvancement, names, requirements));
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public AdvancementDisplay getDisplay() {
        return display;
    }

    @Override
    public Advancement getParent() {
        return parent;
    }

    @Override
    public Collection<String> getCriteria() {
        return criteria;
    }

    List<List<String>> getRequirements() {
        return requirements;
    }

    /** The title players see, the key when there is no display. */
    String title() {
        return display == null ? key.toString() : display.titleText;
    }

    static final class Display implements AdvancementDisplay {

        private final String titleText;
        private final String descriptionText;
        private final ItemStack icon;
        private final Frame frame;

        Display(String title, String description, ItemStack icon, Frame frame) {
            this.titleText = title;
            this.descriptionText = description;
            this.icon = icon;
            this.frame = frame;
        }

        @Override
        public Component title() {
            return Component.text(titleText);
        }

        @Override
        public Component description() {
            return Component.text(descriptionText);
        }

        @Override
        public ItemStack icon() {
            return icon.clone();
        }

        @Override
        public boolean isHidden() {
            return false;
        }

        @Override
        public Frame frame() {
            return frame;
        }
    }
}
