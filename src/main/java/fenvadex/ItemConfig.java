package fenvadex;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An item given as a reward (YAML rewards-items.&lt;n&gt;).
 */
public class ItemConfig {

    private final Material material;
    private int amount;
    private String name;
    private List<String> lore;
    private Map<String, Integer> enchantments = new LinkedHashMap<>();
    private int customModelData;

    public ItemConfig(Material material, int amount) {
        this.material = material;
        this.amount = amount;
    }

    /** Reads one rewards-items entry; null when its material is missing or unknown. */
    public static ItemConfig fromConfig(ConfigurationSection section) {
        if (section == null) return null;
        String materialName = section.getString("material");
        if (materialName == null) return null;
        Material material;
        try {
            material = Material.valueOf(materialName.toUpperCase());
        } catch (IllegalArgumentException e) {
            return null;
        }

        ItemConfig item = new ItemConfig(material, section.getInt("amount", 1));
        item.setName(section.getString("name"));
        if (section.contains("lore")) {
            item.setLore(new ArrayList<>(section.getStringList("lore")));
        }
        ConfigurationSection enchants = section.getConfigurationSection("enchantments");
        if (enchants != null) {
            for (String key : enchants.getKeys(false)) {
                item.getEnchantments().put(key, enchants.getInt(key));
            }
        }
        item.setCustomModelData(section.getInt("customModelData", 0));
        return item;
    }

    public Material getMaterial() { return material; }

    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public void setDisplayName(String name) { this.name = name; }

    public List<String> getLore() { return lore; }
    public void setLore(List<String> lore) { this.lore = lore; }

    public Map<String, Integer> getEnchantments() { return enchantments; }
    public void setEnchantments(Map<String, Integer> enchantments) {
        this.enchantments = new LinkedHashMap<>(enchantments);
    }

    public boolean hasCustomModelData() { return customModelData > 0; }
    public int getCustomModelData() { return customModelData; }
    public void setCustomModelData(int customModelData) { this.customModelData = customModelData; }
}
