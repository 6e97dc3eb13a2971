// Stand-in for CraftBukkit's AdvancementProgress: the criteria one player was awarded on one vanilla advancement.
package standin.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;

public class StandInAdvancementProgress implements AdvancementProgress {

    private final StandInPlayer player;
    private final StandInAdvancement advancement;
    private final Set<String> awarded = new LinkedHashSet<>();

    StandInAdvancementProgress(StandInPlayer player, StandInAdvancement advancement) {
        this.player = player;
        this.advancement = advancement;
    }

    @Override
    public Advancement getAdvancement() {
        return advancement;
    }

    /** Done when every requirement has one of its criteria awarded. */
    @Override
    public synchronized boolean isDone() {
        for (List<String> anyOf : advancement.getRequirements()) {
            if (anyOf.stream().noneMatch(awarded::contains)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean awardCriteria(String criteria) {
        boolean wasDone;
        synchronized (this) {
            if (!advancement.getCriteria().contains(criteria) || awarded.contains(criteria)) {
                return false;
            }
            wasDone = isDone();
            awarded.add(criteria);
        }
        if (!wasDone && isDone()) {
            Console.print("[" + player.getName() + " advancement] " + advancement.title() + " granted");
        }
        return true;
    }

    @Override
    public boolean revokeCriteria(String criteria) {
        boolean wasDone;
        synchronized (this) {
            if (!awarded.contains(criteria)) {
                return false;
            }
            wasDone = isDone();
            awarded.remove(criteria);
        }
        if (wasDone && !isDone()) {
            Console.print("[" + player.getName() + " advancement] " + advancement.title() + " revoked");
        }
        return true;
    }

    @Override
    public synchronized Collection<String> getRemainingCriteria() {
        List<String> remaining = new ArrayList<>(advancement.getCriteria());
        remaining.removeAll(awarded);
        return remaining;
    }

    @Override
    public synchronized Collection<String> getAwardedCriteria() {
        return new ArrayList<>(awarded);
    }
}
