// Stand-in for UltimateAdvancementAPI's Advancement: per-player progression kept by the host in memory.
package com.fren_gor.ultimateAdvancementAPI.advancement;

import com.fren_gor.ultimateAdvancementAPI.AdvancementTab;
import com.fren_gor.ultimateAdvancementAPI.advancement.display.AdvancementDisplay;
import com.fren_gor.ultimateAdvancementAPI.database.TeamProgression;
import org.bukkit.entity.Player;

public abstract class Advancement {

    protected final AdvancementTab advancementTab;
    protected final String key;
    protected final AdvancementDisplay display;
    protected final int maxProgression;

    Advancement(AdvancementTab advancementTab, String key, AdvancementDisplay display, int maxProgression) {
        if (maxProgression < 1) throw new IllegalArgumentException("maxProgression must be greater than zero.");
        this.advancementTab = advancementTab;
        this.key = key;
        this.display = display;
        this.maxProgression = maxProgression;
    }

    public AdvancementTab getAdvancementTab() {
        return advancementTab;
    }

    public String getKey() {
        return key;
    }

    public int getMaxProgression() {
        return maxProgression;
    }

    private String namespacedKey() {
        return advancementTab.getNamespace() + ":" + key;
    }

    public int getProgression(Player player) {
        return advancementTab.getHost().getProgression(player, namespacedKey());
    }

    public boolean isGranted(Player player) {
        return getProgression(player) >= maxProgression;
    }

    /** Adds one to the progression (up to the maximum) and returns the new progression. */
    public int incrementProgression(Player player) {
        int progression = Math.min(getProgression(player) + 1, maxProgression);
        setProgression(player, progression);
        return progression;
    }

    public void setProgression(Player player, int progression) {
        if (progression < 0 || progression > maxProgression) {
            throw new IllegalArgumentException("Progression out of range 0.." + maxProgression + ": " + progression);
        }
        int old = advancementTab.getHost().setProgression(player, namespacedKey(), progression);
        if (old < maxProgression && progression >= maxProgression) {
            // Called on every crossing to the maximum, whatever the display's showToast and
            // announceChat flags say; the real API checks them.
            advancementTab.getHost().announceGrant(player, display.getTitle());
        }
    }

    public void grant(Player player) {
        setProgression(player, maxProgression);
    }

    public void revoke(Player player) {
        setProgression(player, 0);
    }

    public boolean isVisible(Player player) {
        return isVisible(new TeamProgression(player.getUniqueId()));
    }

    public boolean isVisible(TeamProgression progression) {
        return true;
    }
}
