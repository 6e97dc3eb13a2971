// Stand-in for CraftBukkit's block data: the state of one block (plain, ageable crops, levelled composter).
package standin.server;

import org.bukkit.Material;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Levelled;

public class StandInBlockData implements BlockData {

    /** The block data a block of this material starts with; crops start at age 0. */
    static BlockData create(Material type) {
        int maxAge = switch (type.name()) {
            case "WHEAT", "CARROTS", "POTATOES", "BEETROOTS" -> 7;
            case "NETHER_WART", "SWEET_BERRY_BUSH" -> 3;
            case "COCOA", "TORCHFLOWER_CROP" -> 2;
            case "PITCHER_CROP" -> 4;
            case "CACTUS", "SUGAR_CANE" -> 15;
            case "KELP", "CAVE_VINES", "TWISTING_VINES", "WEEPING_VINES" -> 25;
            case "CHORUS_FLOWER" -> 5;
            case "BAMBOO" -> 1;
            default -> -1;
        };
        if (maxAge > 0) {
            return new AgeableData(maxAge);
        }
        if (type == Material.COMPOSTER) {
            return new LevelledData(8);
        }
        return new StandInBlockData();
    }

    public static class AgeableData extends StandInBlockData implements Ageable {

        private final int maximumAge;
        private int age;

        AgeableData(int maximumAge) {
            this.maximumAge = maximumAge;
        }

        @Override
        public int getAge() {
            return age;
        }

        public void setAge(int age) {
            this.age = Math.max(0, Math.min(maximumAge, age));
        }

        @Override
        public int getMaximumAge() {
            return maximumAge;
        }
    }

    public static class LevelledData extends StandInBlockData implements Levelled {

        private final int maximumLevel;
        private int level;

        LevelledData(int maximumLevel) {
            this.maximumLevel = maximumLevel;
        }

        @Override
        public int getLevel() {
            return level;
        }

        public void setLevel(int level) {
            this.level = Math.max(0, Math.min(maximumLevel, level));
        }

        public int getMaximumLevel() {
            return maximumLevel;
        }
    }
}
