// Stand-in for CraftBukkit's World: a named world with an environment, blocks kept in memory and its players.
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class StandInWorld implements World {

    private record Pos(int x, int y, int z) {
    }

    private record State(Material type, BlockData data) {
    }

    private final String name;
    private final Environment environment;
    private final Map<Pos, State> blocks = new ConcurrentHashMap<>();

    StandInWorld(String name, Environment environment) {
        this.name = name;
        this.environment = environment;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Environment getEnvironment() {
        return environment;
    }

    @Override
    public List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (StandInPlayer player : StandInServer.get().onlinePlayers()) {
            if (player.getWorld() == this) {
                players.add(player);
            }
        }
        return players;
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new StandInBlock(this, x, y, z);
    }

    public Location getSpawnLocation() {
        return new Location(this, 0.5, 64, 0.5);
    }

    /** The ground below y 64 until something is set: stone (netherrack, end stone) under a grass floor. */
    Material typeAt(int x, int y, int z) {
        State state = blocks.get(new Pos(x, y, z));
        if (state != null) {
            return state.type();
        }
        if (y >= 64) {
            return Material.AIR;
        }
        return switch (environment) {
            case NETHER -> Material.valueOf("NETHERRACK");
            case THE_END -> Material.valueOf("END_STONE");
            default -> y == 63 ? Material.GRASS_BLOCK : Material.STONE;
        };
    }

    BlockData dataAt(int x, int y, int z) {
        Pos pos = new Pos(x, y, z);
        State state = blocks.get(pos);
        if (state == null) {
            state = new State(typeAt(x, y, z), StandInBlockData.create(typeAt(x, y, z)));
            blocks.put(pos, state);
        }
        return state.data();
    }

    void setBlock(int x, int y, int z, Material type, BlockData data) {
        blocks.put(new Pos(x, y, z), new State(type, data));
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        Console.print("[" + name + "] dropped " + item.getType() + " x" + item.getAmount() + " at "
                + location.getBlockX() + "," + location.getBlockY() + "," + location.getBlockZ());
        return new StandInEntity.ItemEntity(location, item.clone());
    }
}
