package fenvadex;

import java.util.ArrayList;
import java.util.List;

/**
 * A random reward pool: {@code picks} entries are drawn by weight when the advancement is completed.
 */
public class RewardPool {

    private final String name;
    private int picks;
    private final List<PoolEntry> entries = new ArrayList<>();

    public RewardPool(String name, int picks) {
        this.name = name;
        this.picks = picks;
    }

    public String getName() { return name; }

    public int getPicks() { return picks; }
    public void setPicks(int picks) { this.picks = picks; }

    public List<PoolEntry> getEntries() { return entries; }

    /**
     * One console command of a pool, with its weight, chance (0-1) and delay in ticks.
     */
    public static class PoolEntry {

        private final String command;
        private final int weight;
        private double chance = 1.0;
        private int delay;

        public PoolEntry(String command, int weight) {
            this.command = command;
            this.weight = weight;
        }

        public String getCommand() { return command; }
        public int getWeight() { return weight; }

        public double getChance() { return chance; }
        public void setChance(double chance) { this.chance = chance; }

        public int getDelay() { return delay; }
        public void setDelay(int delay) { this.delay = delay; }
    }
}
