// Stand-in for Paper's io.papermc.paper.advancement.AdvancementDisplay: how a server advancement is shown.
package io.papermc.paper.advancement;

import net.kyori.adventure.text.Component;
import org.bukkit.inventory.ItemStack;

public interface AdvancementDisplay {

    Component title();

    Component description();

    ItemStack icon();

    boolean isHidden();

    Frame frame();

    enum Frame {
        CHALLENGE, GOAL, TASK
    }
}
