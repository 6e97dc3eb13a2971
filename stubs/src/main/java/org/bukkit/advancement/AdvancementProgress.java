// Stand-in for Bukkit's org.bukkit.advancement.AdvancementProgress: one player's criteria of one advancement.
package org.bukkit.advancement;

import java.util.Collection;

public interface AdvancementProgress {

    Advancement getAdvancement();

    boolean isDone();

    boolean awardCriteria(String criteria);

    boolean revokeCriteria(String criteria);

    Collection<String> getRemainingCriteria();

    Collection<String> getAwardedCriteria();
}
