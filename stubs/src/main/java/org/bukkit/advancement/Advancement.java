// Stand-in for Paper's org.bukkit.advancement.Advancement: a server advancement with its key, display and parent.
package org.bukkit.advancement;

import io.papermc.paper.advancement.AdvancementDisplay;
import java.util.Collection;
import org.bukkit.Keyed;

public interface Advancement extends Keyed {

    AdvancementDisplay getDisplay();

    Advancement getParent();

    Collection<String> getCriteria();
}
