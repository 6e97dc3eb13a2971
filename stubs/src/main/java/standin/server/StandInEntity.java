// Stand-in for CraftBukkit's entities: a typed entity at a location, with the kinds the `do` actions need nested below.
package standin.server;

import java.util.UUID;
import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Sheep;
import org.bukkit.entity.Villager;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.projectiles.ProjectileSource;

public class StandInEntity implements Entity {

    private final EntityType type;
    private final UUID uuid;
    protected Location location;
    private EntityDamageEvent lastDamageCause;
    private Entity vehicle;

    StandInEntity(EntityType type, UUID uuid, Location location) {
        this.type = type;
        this.uuid = uuid;
        this.location = location.clone();
    }

    StandInEntity(EntityType type, Location location) {
        this(type, UUID.randomUUID(), location);
    }

    /** A living entity of the given type; sheep and villagers get their own kinds. */
    static LivingEntity spawn(EntityType type, Location location) {
        return switch (type) {
            case SHEEP -> new SheepEntity(location, DyeColor.WHITE);
            case VILLAGER -> new VillagerEntity(location, Villager.Profession.NONE);
            default -> new Living(type, location);
        };
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public boolean isOnGround() {
        return true;
    }

    @Override
    public boolean isInsideVehicle() {
        return vehicle != null;
    }

    @Override
    public Entity getVehicle() {
        return vehicle;
    }

    void setVehicle(Entity vehicle) {
        this.vehicle = vehicle;
    }

    @Override
    public EntityDamageEvent getLastDamageCause() {
        return lastDamageCause;
    }

    void setLastDamageCause(EntityDamageEvent event) {
        this.lastDamageCause = event;
    }

    public static class Living extends StandInEntity implements LivingEntity {

        private Player killer;

        Living(EntityType type, UUID uuid, Location location) {
            super(type, uuid, location);
        }

        Living(EntityType type, Location location) {
            super(type, location);
        }

        @Override
        public Player getKiller() {
            return killer;
        }

        void setKiller(Player killer) {
            this.killer = killer;
        }

        @Override
        public boolean isGliding() {
            return false;
        }

        @Override
        public boolean isSwimming() {
            return false;
        }

        @Override
        public boolean isClimbing() {
            return false;
        }
    }

    public static class SheepEntity extends Living implements Sheep {

        private final DyeColor color;

        SheepEntity(Location location, DyeColor color) {
            super(EntityType.SHEEP, location);
            this.color = color;
        }

        @Override
        public DyeColor getColor() {
            return color;
        }
    }

    public static class VillagerEntity extends Living implements Villager {

        private final Profession profession;

        VillagerEntity(Location location, Profession profession) {
            super(EntityType.VILLAGER, location);
            this.profession = profession;
        }

        @Override
        public Profession getProfession() {
            return profession;
        }
    }

    public static class ItemEntity extends StandInEntity implements Item {

        private final ItemStack stack;

        ItemEntity(Location location, ItemStack stack) {
            super(EntityType.ITEM, location);
            this.stack = stack;
        }

        @Override
        public ItemStack getItemStack() {
            return stack;
        }
    }

    public static class ProjectileEntity extends StandInEntity implements Projectile {

        private final ProjectileSource shooter;

        ProjectileEntity(EntityType type, Location location, ProjectileSource shooter) {
            super(type, location);
            this.shooter = shooter;
        }

        @Override
        public ProjectileSource getShooter() {
            return shooter;
        }
    }

    public static class FireworkEntity extends ProjectileEntity implements Firework {

        FireworkEntity(Location location, ProjectileSource shooter) {
            super(EntityType.FIREWORK_ROCKET, location, shooter);
        }
    }
}
