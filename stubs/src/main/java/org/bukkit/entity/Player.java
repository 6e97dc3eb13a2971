// Stand-in for Paper's org.bukkit.entity.Player: an online player (standin.server.StandInPlayer implements it).
package org.bukkit.entity;

import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, CommandSender, OfflinePlayer {

    @Override
    String getName();

    void sendActionBar(String message);

    void playSound(Location location, Sound sound, float volume, float pitch);

    boolean isFlying();

    AdvancementProgress getAdvancementProgress(Advancement advancement);

    Spigot spigot();

    abstract class Spigot {

        public abstract void sendMessage(BaseComponent... components);
    }
}
