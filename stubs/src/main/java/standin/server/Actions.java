// Stand-in for a player acting in a Minecraft world: each `do` action fires the event the server fires for it, then does what the game does.
package standin.server;

import io.papermc.paper.event.player.PlayerTradeEvent;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Raid;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Villager;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BellRingEvent;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.enchantment.EnchantItemEvent;
import org.bukkit.event.entity.EntityBreedEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.EntityTameEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.FurnaceExtractEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerRiptideEvent;
import org.bukkit.event.player.PlayerShearEntityEvent;
import org.bukkit.event.raid.RaidFinishEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

final class Actions {

    static final String HELP = String.join("\n",
            "Actions (do <name> <action> [args]); an item the action uses is taken from the inventory (put in the hand),",
            "or given first when the player has none; [x y z] picks the block, else a fresh one next to the player:",
            "  break <MATERIAL> [x y z]          BlockBreakEvent (BREAK_BLOCK)",
            "  harvest <CROP> [x y z]            BlockBreakEvent on a fully grown crop (HARVEST)",
            "  place <MATERIAL> [x y z]          BlockPlaceEvent (PLACE_BLOCK)",
            "  kill <ENTITY>                     EntityDeathEvent with the player as killer (KILL)",
            "  death [CAUSE|ENTITY|player]       EntityDamageEvent (by entity) then PlayerDeathEvent (DEATH)",
            "  respawn                           PlayerRespawnEvent, back to the world spawn",
            "  pickup <MATERIAL> [amount]        EntityPickupItemEvent, items into the inventory (OBTAIN_ITEM)",
            "  craft <MATERIAL> [amount]         CraftItemEvent at a crafting table (CRAFT_ITEM)",
            "  smelt <MATERIAL> [amount]         FurnaceExtractEvent (SMELT_ITEM)",
            "  fish <MATERIAL>                   PlayerFishEvent CAUGHT_FISH (FISH)",
            "  breed <ENTITY>                    EntityBreedEvent (BREED)",
            "  tame <ENTITY>                     EntityTameEvent (TAME)",
            "  enchant <MATERIAL> <enchantment> [level]   EnchantItemEvent (ENCHANT_ITEM, ENCHANT)",
            "  portal [world]                    PlayerPortalEvent, then the move and PlayerChangedWorldEvent (ENTER_DIMENSION)",
            "  tp <world> [x y z]                teleport; another world fires PlayerChangedWorldEvent",
            "  move <distance> [walk|swim|glide|climb|fly|boat]   PlayerMoveEvents, one a block (TRAVEL_DISTANCE, SWIM...)",
            "  jump                              PlayerMoveEvents leaving the ground and landing (JUMP)",
            "  consume <MATERIAL>                PlayerItemConsumeEvent (CONSUME for drinks, EAT for food)",
            "  effect <EFFECT> [amplifier] [seconds]   EntityPotionEffectEvent ADDED (POTION_EFFECT)",
            "  trade [PROFESSION]                PlayerTradeEvent with a villager (TRADE)",
            "  open <TYPE> [MATERIAL [amount]]   opens a container (InventoryOpenEvent); then click/close (OBTAIN_ITEM)",
            "  damage <ENTITY> <amount>          EntityDamageByEntityEvent, the player hits (DAMAGE_DEALT)",
            "  hurt <CAUSE> <amount>             EntityDamageEvent on the player (DAMAGE_TAKEN)",
            "  drop <MATERIAL> [amount]          PlayerDropItemEvent (DROP_ITEM)",
            "  shear [ENTITY] [COLOR]            PlayerShearEntityEvent (SHEAR)",
            "  milk [COW|MOOSHROOM]              PlayerInteractEntityEvent with a bucket (MILK)",
            "  compost [MATERIAL]                PlayerInteractEvent on a composter, its level rises (COMPOSTER_USE)",
            "  brush [SUSPICIOUS_SAND|SUSPICIOUS_GRAVEL]   PlayerInteractEvent with a brush (SNIFF)",
            "  riptide                           PlayerRiptideEvent (RIPTIDE)",
            "  equip <ARMOR>                     PlayerInteractEvent right-click with armour, worn next (ARMOR_EQUIP)",
            "  fill [WATER_BUCKET|LAVA_BUCKET...]   PlayerBucketFillEvent (FILL_BUCKET)",
            "  empty [WATER_BUCKET|LAVA_BUCKET...]  PlayerBucketEmptyEvent (EMPTY_BUCKET)",
            "  raid                              RaidFinishEvent, a won raid in the player's world (RAID_WIN)",
            "  target                            ProjectileHitEvent, the player's arrow on a target block (TARGET_BLOCK)",
            "  bell                              BellRingEvent (BELL_RING)",
            "  shoot [CROSSBOW|BOW]              EntityShootBowEvent (CROSSBOW_SHOT)",
            "  firework                          ProjectileLaunchEvent of a firework (FIREWORK)",
            "  sleep [BED]                       PlayerBedEnterEvent OK (SLEEP)",
            "  grindstone [MATERIAL]             InventoryClickEvent on a grindstone's result slot (GRINDSTONE_USE)",
            "  anvil [MATERIAL]                  InventoryClickEvent on an anvil's result slot (ANVIL_USE)");

    /** Fresh block positions: each action without coordinates uses a block no action used before. */
    private static final AtomicInteger nextBlock = new AtomicInteger();

    private final StandInServer server;
    private final StandInPlayer player;

    Actions(StandInServer server, StandInPlayer player) {
        this.server = server;
        this.player = player;
    }

    void run(String action, String[] args) {
        switch (action) {
            case "break" -> breakBlock(args, false);
            case "harvest" -> breakBlock(args, true);
            case "place" -> place(args);
            case "kill" -> kill(args);
            case "death" -> death(args);
            case "respawn" -> respawn();
            case "pickup" -> pickup(args);
            case "craft" -> craft(args);
            case "smelt" -> smelt(args);
            case "fish" -> fish(args);
            case "breed" -> breed(args);
            case "tame" -> tame(args);
            case "enchant" -> enchant(args);
            case "portal" -> portal(args);
            case "tp" -> tp(args);
            case "move" -> move(args);
            case "jump" -> jump();
            case "consume" -> consume(args);
            case "effect" -> effect(args);
            case "trade" -> trade(args);
            case "open" -> open(args);
            case "damage" -> damage(args);
            case "hurt" -> hurt(args);
            case "drop" -> drop(args);
            case "shear" -> shear(args);
            case "milk" -> milk(args);
            case "compost" -> compost(args);
            case "brush" -> brush(args);
            case "riptide" -> riptide();
            case "equip" -> equip(args);
            case "fill" -> fill(args);
            case "empty" -> empty(args);
            case "raid" -> raid();
            case "target" -> target();
            case "bell" -> bell();
            case "shoot" -> shoot(args);
            case "firework" -> firework();
            case "sleep" -> sleep(args);
            case "grindstone" -> workstation(args, InventoryType.GRINDSTONE);
            case "anvil" -> workstation(args, InventoryType.ANVIL);
            default -> Console.print("[console] Unknown action " + action + " (type help for the actions)");
        }
    }

    // ---- helpers ----

    private boolean call(Event event) {
        server.getPluginManager().callEvent(event);
        return !(event instanceof Cancellable c && c.isCancelled());
    }

    private void done(String what, boolean happened) {
        Console.print("[do] " + player.getName() + " " + what + (happened ? "" : " (cancelled)"));
    }

    private boolean usage(String[] args, int needed, String usage) {
        if (args.length < needed) {
            Console.print("[console] Usage: do <name> " + usage);
            return false;
        }
        return true;
    }

    private static String arg(String[] args, int index, String fallback) {
        return args.length > index ? args[index] : fallback;
    }

    private static Material material(String name) {
        return ConsoleLines.material(name);
    }

    private static int amount(String[] args, int index) {
        Integer n = args.length > index ? ConsoleLines.number(args[index]) : Integer.valueOf(1);
        return n == null ? 0 : n;
    }

    private static EntityType entityType(String name) {
        try {
            return EntityType.valueOf(name.toUpperCase());
        } catch (IllegalArgumentException e) {
            Console.print("[console] Unknown entity type " + name);
            return null;
        }
    }

    private static <E extends Enum<E>> E constant(Class<E> type, String name, String what) {
        try {
            return Enum.valueOf(type, name.toUpperCase());
        } catch (IllegalArgumentException e) {
            Console.print("[console] Unknown " + what + " " + name);
            return null;
        }
    }

    /** The block at x y z given after the first `from` arguments, or a fresh one beside the player. */
    private StandInBlock block(String[] args, int from) {
        Location at = player.getLocation();
        if (args.length >= from + 3) {
            Integer x = ConsoleLines.number(args[from]);
            Integer y = ConsoleLines.number(args[from + 1]);
            Integer z = ConsoleLines.number(args[from + 2]);
            if (x == null || y == null || z == null) {
                return null;
            }
            return (StandInBlock) at.getWorld().getBlockAt(x, y, z);
        }
        int n = nextBlock.incrementAndGet();
        return (StandInBlock) at.getWorld().getBlockAt(at.getBlockX() + 2 + n % 32, at.getBlockY(), at.getBlockZ() + n / 32);
    }

    private static String at(StandInBlock block) {
        Location l = block.getLocation();
        return l.getBlockX() + "," + l.getBlockY() + "," + l.getBlockZ();
    }

    private Location beside() {
        return player.getLocation().add(1, 0, 0);
    }

    /** Puts an item of the material in the main hand: from the hotbar, else from the inventory, else a new one. */
    private ItemStack holding(Material material) {
        StandInPlayerInventory inventory = player.getInventory();
        for (int slot = 0; slot < 9; slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null && item.getType() == material) {
                inventory.setHeldItemSlot(slot);
                return item;
            }
        }
        int held = inventory.getHeldItemSlot();
        ItemStack inHand = inventory.getItem(held);
        ItemStack item = null;
        for (int slot = 9; slot < 36 && item == null; slot++) {
            ItemStack candidate = inventory.getItem(slot);
            if (candidate != null && candidate.getType() == material) {
                item = candidate;
                inventory.setItem(slot, inHand);
                inHand = null;
            }
        }
        if (item == null) {
            item = new ItemStack(material);
        }
        inventory.setItem(held, item);
        if (inHand != null) {
            inventory.addItem(inHand);
        }
        return item;
    }

    /** One item less in the main hand. */
    private void useOne(ItemStack held) {
        held.setAmount(held.getAmount() - 1);
        if (held.getAmount() <= 0 && player.getInventory().getItemInMainHand() == held) {
            player.getInventory().setItem(EquipmentSlot.HAND, null);
        }
    }

    /** The main hand item becomes the result (the rest of a stack stays and the result goes to the inventory). */
    private void replaceOne(ItemStack held, Material result) {
        if (held.getAmount() > 1) {
            held.setAmount(held.getAmount() - 1);
            give(new ItemStack(result));
        } else {
            player.getInventory().setItem(EquipmentSlot.HAND, new ItemStack(result));
        }
    }

    private void give(ItemStack item) {
        player.getInventory().addItem(item).values().forEach(rest -> player.getWorld().dropItemNaturally(beside(), rest));
    }

    // ---- blocks ----

    private void breakBlock(String[] args, boolean grown) {
        if (!usage(args, 1, grown ? "harvest <CROP> [x y z]" : "break <MATERIAL> [x y z]")) {
            return;
        }
        Material material = material(args[0]);
        StandInBlock block = block(args, 1);
        if (material == null || block == null) {
            return;
        }
        block.setType(material);
        BlockData data = block.getBlockData();
        if (grown && data instanceof StandInBlockData.AgeableData ageable) {
            ageable.setAge(ageable.getMaximumAge());
        }
        boolean broken = call(new BlockBreakEvent(block, player));
        if (broken) {
            block.setType(Material.AIR);
        }
        done((grown ? "harvested " : "broke ") + material + " at " + at(block), broken);
    }

    private void place(String[] args) {
        if (!usage(args, 1, "place <MATERIAL> [x y z]")) {
            return;
        }
        Material material = material(args[0]);
        StandInBlock block = block(args, 1);
        if (material == null || block == null) {
            return;
        }
        ItemStack held = holding(material);
        block.setType(material);
        boolean placed = call(new BlockPlaceEvent(block, player));
        if (placed) {
            useOne(held);
        } else {
            block.setType(Material.AIR);
        }
        done("placed " + material + " at " + at(block), placed);
    }

    private void compost(String[] args) {
        Material material = material(arg(args, 0, "WHEAT_SEEDS"));
        StandInBlock block = block(args, 1);
        if (material == null || block == null) {
            return;
        }
        block.setType(Material.COMPOSTER);
        ItemStack held = holding(material);
        boolean used = call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, held, block, EquipmentSlot.HAND));
        if (used && block.getBlockData() instanceof StandInBlockData.LevelledData composter && composter.getLevel() < 7) {
            composter.setLevel(composter.getLevel() + 1);
            useOne(held);
        }
        done("put " + material + " in a composter at " + at(block), used);
    }

    private void brush(String[] args) {
        Material material = material(arg(args, 0, "SUSPICIOUS_SAND"));
        StandInBlock block = block(args, 1);
        if (material == null || block == null) {
            return;
        }
        block.setType(material);
        ItemStack brush = holding(Material.BRUSH);
        boolean brushed = call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, brush, block, EquipmentSlot.HAND));
        if (brushed) {
            block.setType(material == Material.SUSPICIOUS_GRAVEL ? Material.GRAVEL : Material.SAND);
        }
        done("brushed " + material + " at " + at(block), brushed);
    }

    private void bell() {
        StandInBlock block = block(new String[0], 0);
        block.setType(Material.BELL);
        done("rang a bell at " + at(block), call(new BellRingEvent(block, player)));
    }

    private void sleep(String[] args) {
        Material bed = material(arg(args, 0, "RED_BED"));
        if (bed == null) {
            return;
        }
        StandInBlock block = block(args, 1);
        block.setType(bed);
        done("slept in a " + bed + " at " + at(block),
                call(new PlayerBedEnterEvent(player, block, PlayerBedEnterEvent.BedEnterResult.OK)));
    }

    // ---- entities ----

    private void kill(String[] args) {
        EntityType type = usage(args, 1, "kill <ENTITY>") ? entityType(args[0]) : null;
        if (type == null) {
            return;
        }
        StandInEntity.Living mob = (StandInEntity.Living) StandInEntity.spawn(type, beside());
        mob.setKiller(player);
        done("killed a " + type, call(new EntityDeathEvent(mob)));
    }

    private void death(String[] args) {
        String cause = arg(args, 0, "CUSTOM");
        EntityDamageEvent damage;
        StandInPlayer killer = (StandInPlayer) server.getPlayerExact(cause);
        if (killer != null) {
            damage = new EntityDamageByEntityEvent(player, EntityDamageEvent.DamageCause.ENTITY_ATTACK, 20, killer);
            player.setKiller(killer);
        } else if (isConstant(EntityDamageEvent.DamageCause.class, cause)) {
            damage = new EntityDamageEvent(player, EntityDamageEvent.DamageCause.valueOf(cause.toUpperCase()), 20);
        } else {
            EntityType type = entityType(cause);
            if (type == null) {
                return;
            }
            damage = new EntityDamageByEntityEvent(player, EntityDamageEvent.DamageCause.ENTITY_ATTACK, 20,
                    StandInEntity.spawn(type, beside()));
        }
        if (call(damage)) {
            player.setLastDamageCause(damage);
        }
        boolean died = call(new PlayerDeathEvent(player));
        done("died (" + cause + ")", died);
    }

    private static <E extends Enum<E>> boolean isConstant(Class<E> type, String name) {
        for (E constant : type.getEnumConstants()) {
            if (constant.name().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    private void respawn() {
        call(new PlayerRespawnEvent(player));
        player.setKiller(null);
        player.teleport(((StandInWorld) server.getWorld("world")).getSpawnLocation());
        done("respawned", true);
    }

    private void breed(String[] args) {
        EntityType type = usage(args, 1, "breed <ENTITY>") ? entityType(args[0]) : null;
        if (type != null) {
            done("bred " + type, call(new EntityBreedEvent(StandInEntity.spawn(type, beside()), player)));
        }
    }

    private void tame(String[] args) {
        EntityType type = usage(args, 1, "tame <ENTITY>") ? entityType(args[0]) : null;
        if (type != null) {
            done("tamed a " + type, call(new EntityTameEvent(StandInEntity.spawn(type, beside()), player)));
        }
    }

    private void damage(String[] args) {
        EntityType type = usage(args, 2, "damage <ENTITY> <amount>") ? entityType(args[0]) : null;
        Integer amount = type == null ? null : ConsoleLines.number(args[1]);
        if (amount != null) {
            LivingEntity mob = StandInEntity.spawn(type, beside());
            done("hit a " + type + " for " + amount, call(new EntityDamageByEntityEvent(mob,
                    EntityDamageEvent.DamageCause.ENTITY_ATTACK, amount, player)));
        }
    }

    private void hurt(String[] args) {
        EntityDamageEvent.DamageCause cause = usage(args, 2, "hurt <CAUSE> <amount>")
                ? constant(EntityDamageEvent.DamageCause.class, args[0], "damage cause") : null;
        Integer amount = cause == null ? null : ConsoleLines.number(args[1]);
        if (amount != null) {
            EntityDamageEvent event = new EntityDamageEvent(player, cause, amount);
            boolean hurt = call(event);
            if (hurt) {
                player.setLastDamageCause(event);
            }
            done("took " + amount + " " + cause + " damage", hurt);
        }
    }

    private void shear(String[] args) {
        EntityType type = entityType(arg(args, 0, "SHEEP"));
        DyeColor color = constant(DyeColor.class, arg(args, 1, "WHITE"), "colour");
        if (type == null || color == null) {
            return;
        }
        Entity entity = type == EntityType.SHEEP ? new StandInEntity.SheepEntity(beside(), color)
                : StandInEntity.spawn(type, beside());
        ItemStack shears = holding(Material.valueOf("SHEARS"));
        boolean sheared = call(new PlayerShearEntityEvent(player, entity));
        done("sheared a " + (type == EntityType.SHEEP ? color + " " : "") + type + " with " + shears.getType(), sheared);
    }

    private void milk(String[] args) {
        EntityType type = entityType(arg(args, 0, "COW"));
        if (type == null) {
            return;
        }
        ItemStack bucket = holding(Material.BUCKET);
        boolean milked = call(new PlayerInteractEntityEvent(player, StandInEntity.spawn(type, beside()), EquipmentSlot.HAND));
        if (milked) {
            replaceOne(bucket, Material.MILK_BUCKET);
        }
        done("milked a " + type, milked);
    }

    private void trade(String[] args) {
        Villager.Profession profession = constant(Villager.Profession.class, arg(args, 0, "FARMER"), "profession");
        if (profession != null) {
            StandInEntity.VillagerEntity villager = new StandInEntity.VillagerEntity(beside(), profession);
            done("traded with a " + profession + " villager", call(new PlayerTradeEvent(player, villager)));
        }
    }

    private void raid() {
        Location at = player.getLocation();
        Raid raid = new Raid() {
            @Override
            public RaidStatus getStatus() {
                return RaidStatus.VICTORY;
            }

            @Override
            public Location getLocation() {
                return at.clone();
            }
        };
        done("won a raid in " + at.getWorld().getName(), call(new RaidFinishEvent(raid)));
    }

    private void target() {
        StandInBlock block = block(new String[0], 0);
        block.setType(Material.TARGET);
        StandInEntity.ProjectileEntity arrow = new StandInEntity.ProjectileEntity(EntityType.ARROW, beside(), player);
        done("hit a target block at " + at(block), call(new ProjectileHitEvent(arrow, block)));
    }

    private void shoot(String[] args) {
        Material bow = material(arg(args, 0, "CROSSBOW"));
        if (bow != null) {
            done("shot a " + bow, call(new EntityShootBowEvent(player, holding(bow))));
        }
    }

    private void firework() {
        ItemStack rocket = holding(Material.FIREWORK_ROCKET);
        boolean launched = call(new ProjectileLaunchEvent(new StandInEntity.FireworkEntity(beside(), player)));
        if (launched) {
            useOne(rocket);
        }
        done("launched a firework", launched);
    }

    private void riptide() {
        done("used riptide", call(new PlayerRiptideEvent(player, holding(Material.TRIDENT))));
    }

    // ---- items ----

    private void pickup(String[] args) {
        Material material = usage(args, 1, "pickup <MATERIAL> [amount]") ? material(args[0]) : null;
        int amount = amount(args, 1);
        if (material == null || amount <= 0) {
            return;
        }
        StandInEntity.ItemEntity item = new StandInEntity.ItemEntity(beside(), new ItemStack(material, amount));
        boolean picked = call(new EntityPickupItemEvent(player, item));
        if (picked) {
            give(item.getItemStack().clone());
        }
        done("picked up " + amount + " " + material, picked);
    }

    private void craft(String[] args) {
        Material material = usage(args, 1, "craft <MATERIAL> [amount]") ? material(args[0]) : null;
        int amount = amount(args, 1);
        if (material == null || amount <= 0) {
            return;
        }
        StandInInventory table = StandInInventory.of(InventoryType.WORKBENCH);
        if (player.openInventory(table) == null) {
            return;
        }
        table.setItem(0, new ItemStack(material, amount));
        StandInInventoryView view = player.openView();
        boolean crafted = call(new CraftItemEvent(view, 0, ClickType.LEFT));
        if (crafted) {
            give(table.getItem(0));
        }
        table.setItem(0, null);
        player.closeInventory();
        done("crafted " + amount + " " + material, crafted);
    }

    private void workstation(String[] args, InventoryType type) {
        Material material = material(arg(args, 0, "IRON_SWORD"));
        if (material == null) {
            return;
        }
        StandInInventory station = StandInInventory.of(type);
        if (player.openInventory(station) == null) {
            return;
        }
        station.setItem(2, new ItemStack(material));
        StandInInventoryView view = player.openView();
        boolean taken = call(new InventoryClickEvent(view, 2, ClickType.LEFT));
        if (taken) {
            ConsoleLines.moveItem(player, view, 2);
        }
        player.closeInventory();
        done("took " + material + " from the " + type.name().toLowerCase() + " result slot", taken);
    }

    private void smelt(String[] args) {
        Material material = usage(args, 1, "smelt <MATERIAL> [amount]") ? material(args[0]) : null;
        int amount = amount(args, 1);
        if (material != null && amount > 0) {
            call(new FurnaceExtractEvent(player, material, amount));
            give(new ItemStack(material, amount));
            done("took " + amount + " " + material + " from a furnace", true);
        }
    }

    private void fish(String[] args) {
        Material material = material(arg(args, 0, "COD"));
        if (material == null) {
            return;
        }
        holding(Material.valueOf("FISHING_ROD"));
        StandInEntity.ItemEntity caught = new StandInEntity.ItemEntity(beside(), new ItemStack(material));
        boolean fished = call(new PlayerFishEvent(player, caught, PlayerFishEvent.State.CAUGHT_FISH));
        if (fished) {
            give(caught.getItemStack().clone());
        }
        done("caught a " + material, fished);
    }

    private void enchant(String[] args) {
        Material material = usage(args, 2, "enchant <MATERIAL> <enchantment> [level]") ? material(args[0]) : null;
        Enchantment enchantment = material == null ? null
                : Enchantment.getByKey(NamespacedKey.minecraft(args[1].toLowerCase()));
        if (material != null && enchantment == null) {
            Console.print("[console] Unknown enchantment " + args[1]);
        }
        int level = amount(args, 2);
        if (enchantment == null || level <= 0) {
            return;
        }
        ItemStack item = new ItemStack(material);
        Map<Enchantment, Integer> toAdd = new LinkedHashMap<>();
        toAdd.put(enchantment, level);
        EnchantItemEvent event = new EnchantItemEvent(player, item, toAdd);
        boolean enchanted = call(event);
        if (enchanted) {
            player.getInventory().take(item, 1);
            ItemMeta meta = item.getItemMeta();
            event.getEnchantsToAdd().forEach((e, l) -> meta.addEnchant(e, l, true));
            item.setItemMeta(meta);
            give(item);
        }
        done("enchanted " + material + " with " + enchantment.getKey().getKey() + " " + level, enchanted);
    }

    private void consume(String[] args) {
        Material material = usage(args, 1, "consume <MATERIAL>") ? material(args[0]) : null;
        if (material == null) {
            return;
        }
        ItemStack held = holding(material);
        ItemStack one = held.clone();
        one.setAmount(1);
        boolean consumed = call(new PlayerItemConsumeEvent(player, one));
        if (consumed) {
            Material left = switch (material.name()) {
                case "POTION", "HONEY_BOTTLE", "OMINOUS_BOTTLE" -> Material.valueOf("GLASS_BOTTLE");
                case "MILK_BUCKET" -> Material.BUCKET;
                case "MUSHROOM_STEW", "RABBIT_STEW", "BEETROOT_SOUP", "SUSPICIOUS_STEW" -> Material.valueOf("BOWL");
                default -> null;
            };
            if (left != null) {
                replaceOne(held, left);
            } else {
                useOne(held);
            }
        }
        done("consumed " + material, consumed);
    }

    private void effect(String[] args) {
        PotionEffectType type = usage(args, 1, "effect <EFFECT> [amplifier] [seconds]")
                ? PotionEffectType.getByKey(NamespacedKey.minecraft(args[0].toLowerCase())) : null;
        if (type == null) {
            if (args.length > 0) {
                Console.print("[console] Unknown effect " + args[0]);
            }
            return;
        }
        Integer amplifier = args.length > 1 ? ConsoleLines.number(args[1]) : Integer.valueOf(0);
        Integer seconds = args.length > 2 ? ConsoleLines.number(args[2]) : Integer.valueOf(30);
        if (amplifier != null && seconds != null) {
            PotionEffect effect = new PotionEffect(type, seconds * 20, amplifier);
            done("got " + type.getKey().getKey() + " " + amplifier, call(new EntityPotionEffectEvent(player, effect,
                    EntityPotionEffectEvent.Action.ADDED)));
        }
    }

    private void drop(String[] args) {
        Material material = usage(args, 1, "drop <MATERIAL> [amount]") ? material(args[0]) : null;
        int amount = amount(args, 1);
        if (material == null || amount <= 0) {
            return;
        }
        ItemStack stack = new ItemStack(material, amount);
        player.getInventory().take(stack, amount);
        StandInEntity.ItemEntity item = new StandInEntity.ItemEntity(beside(), stack);
        boolean dropped = call(new PlayerDropItemEvent(player, item));
        if (!dropped) {
            give(stack.clone());
        }
        done("dropped " + amount + " " + material, dropped);
    }

    private void equip(String[] args) {
        Material material = usage(args, 1, "equip <ARMOR>") ? material(args[0]) : null;
        if (material == null) {
            return;
        }
        int armorSlot = StandInPlayerInventory.armorSlotFor(material);
        if (armorSlot < 0) {
            Console.print("[console] " + material + " is not armour");
            return;
        }
        ItemStack held = holding(material);
        boolean used = call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, held, null, EquipmentSlot.HAND));
        boolean worn = used && player.getInventory().getItem(armorSlot) == null;
        if (worn) {
            player.getInventory().setItem(armorSlot, held);
            player.getInventory().setItem(EquipmentSlot.HAND, null);
        }
        done("put on " + material, worn);
    }

    private void fill(String[] args) {
        Material result = material(arg(args, 0, "WATER_BUCKET"));
        if (result == null) {
            return;
        }
        ItemStack bucket = holding(Material.BUCKET);
        boolean filled = call(new PlayerBucketFillEvent(player, Material.BUCKET, new ItemStack(result)));
        if (filled) {
            replaceOne(bucket, result);
        }
        done("filled a bucket: " + result, filled);
    }

    private void empty(String[] args) {
        Material bucketType = material(arg(args, 0, "WATER_BUCKET"));
        if (bucketType == null) {
            return;
        }
        ItemStack bucket = holding(bucketType);
        boolean emptied = call(new PlayerBucketEmptyEvent(player, bucketType, new ItemStack(Material.BUCKET)));
        if (emptied) {
            replaceOne(bucket, Material.BUCKET);
        }
        done("emptied a " + bucketType, emptied);
    }

    private void open(String[] args) {
        InventoryType type = usage(args, 1, "open <TYPE> [MATERIAL [amount]]")
                ? constant(InventoryType.class, args[0], "inventory type") : null;
        if (type == null) {
            return;
        }
        StandInInventory container = StandInInventory.of(type);
        if (args.length > 1) {
            Material material = material(args[1]);
            int amount = amount(args, 2);
            if (material == null || amount <= 0) {
                return;
            }
            container.addItem(new ItemStack(material, amount));
        }
        done("opened a " + type.name().toLowerCase(), player.openInventory(container) != null);
    }

    // ---- moving ----

    private void portal(String[] args) {
        World here = player.getWorld();
        String name = arg(args, 0, here.getEnvironment() == World.Environment.NORMAL ? "world_nether" : "world");
        StandInWorld target = (StandInWorld) server.getWorld(name);
        if (target == null) {
            Console.print("[console] No world " + name);
            return;
        }
        PlayerPortalEvent event = new PlayerPortalEvent(player, player.getLocation(), target.getSpawnLocation());
        boolean travelled = call(event);
        if (travelled) {
            player.teleport(event.getTo());
        }
        done("went through a portal to " + name, travelled);
    }

    private void tp(String[] args) {
        StandInWorld target = usage(args, 1, "tp <world> [x y z]") ? (StandInWorld) server.getWorld(args[0]) : null;
        if (target == null) {
            if (args.length > 0) {
                Console.print("[console] No world " + args[0]);
            }
            return;
        }
        Location to = target.getSpawnLocation();
        if (args.length >= 4) {
            try {
                to = new Location(target, Double.parseDouble(args[1]), Double.parseDouble(args[2]), Double.parseDouble(args[3]));
            } catch (NumberFormatException e) {
                Console.print("[console] Not a position: " + args[1] + " " + args[2] + " " + args[3]);
                return;
            }
        }
        player.teleport(to);
        done("teleported to " + target.getName(), true);
    }

    /** One PlayerMoveEvent; a cancelled move leaves the player where they were. */
    private boolean step(Location to) {
        boolean moved = call(new PlayerMoveEvent(player, player.getLocation(), to));
        if (moved) {
            player.moveTo(to);
        }
        return moved;
    }

    private void move(String[] args) {
        double distance;
        try {
            distance = usage(args, 1, "move <distance> [walk|swim|glide|climb|fly|boat]") ? Double.parseDouble(args[0]) : -1;
        } catch (NumberFormatException e) {
            Console.print("[console] Not a distance: " + args[0]);
            return;
        }
        String mode = arg(args, 1, "walk").toLowerCase();
        if (distance <= 0 || !mode.matches("walk|swim|glide|climb|fly|boat")) {
            if (distance > 0) {
                Console.print("[console] Unknown way of moving " + mode + " (walk, swim, glide, climb, fly, boat)");
            }
            return;
        }
        player.setMovement(mode.equals("boat") ? "ride" : mode);
        if (mode.equals("boat")) {
            player.setVehicle(new StandInEntity(EntityType.OAK_BOAT, player.getLocation()));
        }
        double moved = 0;
        while (moved < distance) {
            double stepLength = Math.min(1.0, distance - moved);
            if (!step(player.getLocation().add(stepLength, 0, 0))) {
                break;
            }
            moved += stepLength;
        }
        player.setVehicle(null);
        player.setMovement("walk");
        done("moved " + moved + " blocks (" + mode + ")", moved >= distance);
    }

    private void jump() {
        player.setOnGround(true);
        boolean jumped = step(player.getLocation());
        if (jumped) {
            player.setOnGround(false);
            jumped = step(player.getLocation().add(0, 0.42, 0));
        }
        player.setOnGround(true);
        if (jumped) {
            step(player.getLocation().add(0, -0.42, 0));
        }
        done("jumped", jumped);
    }
}
