// Stand-in for CraftBukkit's CraftPlayer: an offline-mode player with op, permissions, inventory, open view and place.
package standin.server;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class StandInPlayer extends StandInEntity.Living implements Player {

    private final String name;
    private final StandInPlayerInventory inventory = new StandInPlayerInventory();
    private final StandInInventoryView craftingView;
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final Map<Advancement, StandInAdvancementProgress> advancements = new ConcurrentHashMap<>();
    private volatile boolean op;
    private volatile boolean online;
    private volatile StandInInventoryView openView;
    private boolean onGround = true;
    private boolean gliding;
    private boolean swimming;
    private boolean climbing;
    private boolean flying;

    StandInPlayer(String name, Location location) {
        super(EntityType.PLAYER, offlineUuid(name), location);
        this.name = name;
        this.craftingView = new StandInInventoryView(StandInInventory.of(InventoryType.CRAFTING), this, "Crafting");
    }

    /** The UUID an offline-mode server gives a name. */
    static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return name;
    }

    // ---- messages ----

    @Override
    public void sendMessage(String message) {
        for (String line : String.valueOf(message).split("\n", -1)) {
            Console.print("[" + name + "] " + line);
        }
    }

    @Override
    public void sendActionBar(String message) {
        Console.print("[" + name + " actionbar] " + message);
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        Console.print("[" + name + " sound] " + sound.name());
    }

    private final Spigot spigot = new Spigot() {
        @Override
        public void sendMessage(BaseComponent... components) {
            StringBuilder text = new StringBuilder();
            for (BaseComponent component : components) {
                text.append(component.toPlainText());
            }
            StandInPlayer.this.sendMessage(text.toString());
        }
    };

    @Override
    public Spigot spigot() {
        return spigot;
    }

    // ---- op and permissions ----

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public void setOp(boolean value) {
        this.op = value;
    }

    /** Sets a node for this player (the `perm` console line, the LuckPerms stand-in). */
    public void setPermission(String node, boolean value) {
        permissions.put(node.toLowerCase(), value);
    }

    /**
     * The node's explicit value (or the value a set parent gives it as a child), else what the plugin.yml
     * defaults give (true, false, op, not op, with children); a node no plugin declares goes to ops.
     */
    @Override
    public boolean hasPermission(String permission) {
        String node = permission.toLowerCase();
        Map<String, Map<String, Object>> declared = StandInServer.get().declaredPermissions();
        Map<String, Boolean> effective = new HashMap<>();
        for (Map.Entry<String, Map<String, Object>> entry : declared.entrySet()) {
            String def = String.valueOf(entry.getValue().getOrDefault("default", "op")).toLowerCase();
            boolean given = switch (def) {
                case "true" -> true;
                case "op", "isop", "operator" -> op;
                case "not op", "notop", "!op", "not operator", "!operator" -> !op;
                default -> false;
            };
            if (given) {
                apply(effective, entry.getKey(), true, declared, 0);
            }
        }
        for (Map.Entry<String, Boolean> entry : permissions.entrySet()) {
            apply(effective, entry.getKey(), entry.getValue(), declared, 0);
        }
        Boolean value = effective.get(node);
        if (value != null) {
            return value;
        }
        return !declared.containsKey(node) && op;
    }

    private static void apply(Map<String, Boolean> effective, String node, boolean value,
                              Map<String, Map<String, Object>> declared, int depth) {
        effective.put(node, value);
        Map<String, Object> entry = declared.get(node);
        if (depth > 16 || entry == null || !(entry.get("children") instanceof Map<?, ?> children)) {
            return;
        }
        for (Map.Entry<?, ?> child : children.entrySet()) {
            boolean childValue = Boolean.parseBoolean(String.valueOf(child.getValue()));
            apply(effective, String.valueOf(child.getKey()).toLowerCase(), value == childValue, declared, depth + 1);
        }
    }

    // ---- online state ----

    @Override
    public boolean isOnline() {
        return online;
    }

    void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    // ---- inventory and views ----

    @Override
    public StandInPlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public InventoryView getOpenInventory() {
        StandInInventoryView view = openView;
        return view != null ? view : craftingView;
    }

    StandInInventoryView openView() {
        return (StandInInventoryView) getOpenInventory();
    }

    /** Closes what is open, then opens the inventory unless an InventoryOpenEvent handler cancels it. */
    @Override
    public InventoryView openInventory(Inventory inventory) {
        if (openView != null) {
            closeInventory();
        }
        StandInInventory top = (StandInInventory) inventory;
        StandInInventoryView view = new StandInInventoryView(top, this, top.getTitle());
        InventoryOpenEvent event = new InventoryOpenEvent(view);
        StandInServer.get().getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return null;
        }
        openView = view;
        return view;
    }

    @Override
    public void closeInventory() {
        StandInInventoryView view = openView;
        if (view == null) {
            return;
        }
        StandInServer.get().getPluginManager().callEvent(new InventoryCloseEvent(view));
        if (openView == view) {
            openView = null;
        }
    }

    // ---- place and movement ----

    /** Moves the player; a move to another world fires PlayerChangedWorldEvent. */
    public boolean teleport(Location to) {
        World from = getWorld();
        location = to.clone();
        if (from != to.getWorld()) {
            StandInServer.get().getPluginManager().callEvent(new PlayerChangedWorldEvent(this, from));
        }
        return true;
    }

    void moveTo(Location to) {
        location = to.clone();
    }

    @Override
    public boolean isOnGround() {
        return onGround;
    }

    void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    @Override
    public boolean isGliding() {
        return gliding;
    }

    @Override
    public boolean isSwimming() {
        return swimming;
    }

    @Override
    public boolean isClimbing() {
        return climbing;
    }

    @Override
    public boolean isFlying() {
        return flying;
    }

    /** The way the player moves: walk, swim, glide, climb or fly (riding is set through the vehicle). */
    void setMovement(String mode) {
        swimming = mode.equals("swim");
        gliding = mode.equals("glide");
        climbing = mode.equals("climb");
        flying = mode.equals("fly");
        onGround = mode.equals("walk") || mode.equals("climb");
    }

    // ---- vanilla advancements ----

    @Override
    public AdvancementProgress getAdvancementProgress(Advancement advancement) {
        return advancements.computeIfAbsent(advancement,
                a -> new StandInAdvancementProgress(this, (StandInAdvancement) a));
    }

    @Override
    public String toString() {
        return "StandInPlayer{" + name + "}";
    }
}
