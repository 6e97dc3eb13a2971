package fenvadex;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

import norveto.premiumAdvancements.PremiumAdvancements;

public class PlayerStatsMenu {

    private final Player viewer;
    private final Inventory inventory;

    public PlayerStatsMenu(Player viewer, Player target) {
        this(viewer, target, 0);
    }

    public PlayerStatsMenu(Player viewer, Player target, int page) {
        this.viewer = viewer;
        // GuiListener reads the target back from the title: nothing may follow the name
        this.inventory = Bukkit.createInventory(null, 54, "§8Stats: " + target.getName());
        GuiListener.setStatsPage(viewer.getUniqueId(), page);
        render(target, page);
    }

    private void render(Player target, int page) {
        AdvancementManager mgr = PremiumAdvancements.getInstance().getAdvancementManager();
        List<String> completed = PremiumAdvancements.getInstance().getDatabase().getAdvancements(target.getUniqueId());
        List<AdvancementDefinition> defs = new ArrayList<>(mgr.getAdvancements().values());
        int[] slots = AdvancementMenu.ENTRY_SLOTS;

        int start = page * slots.length;
        for (int i = 0; i < slots.length && start + i < defs.size(); i++) {
            AdvancementDefinition def = defs.get(start + i);
            if (completed.contains(def.getKey())) {
                inventory.setItem(slots[i], ItemBuilder.create(def.getIcon(),
                        "§a✔ " + def.getTitle(),
                        "§7" + def.getDescription(),
                        "",
                        "§aCompleted"));
            } else {
                int progress = Math.min(mgr.getCache().getProgress(target, def.getKey()), def.getCount());
                inventory.setItem(slots[i], ItemBuilder.create(Material.GRAY_DYE,
                        "§7" + def.getTitle(),
                        "§7" + def.getDescription(),
                        "",
                        "§7Progress: §e" + progress + "§7/§e" + def.getCount()));
            }
        }

        int total = defs.size();
        long done = defs.stream().filter(d -> completed.contains(d.getKey())).count();
        int percent = total == 0 ? 0 : (int) (done * 100 / total);
        inventory.setItem(49, ItemBuilder.create(Material.BOOK, "§6" + target.getName(),
                "§7Completed: §a" + done + "§7/§f" + total,
                "§7Percent: §e" + percent + "%"));

        if (page > 0) {
            inventory.setItem(45, ItemBuilder.create(Material.ARROW, "§ePrevious Page", "§7Page " + page));
        }
        if (start + slots.length < total) {
            inventory.setItem(53, ItemBuilder.create(Material.ARROW, "§eNext Page", "§7Page " + (page + 2)));
        }
    }

    public void open() {
        viewer.openInventory(inventory);
    }
}
