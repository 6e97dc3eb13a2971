// Stand-in for Paper's org.bukkit.entity.Villager: a villager with a profession.
package org.bukkit.entity;

public interface Villager extends AbstractVillager {

    Profession getProfession();

    enum Profession {
        NONE, ARMORER, BUTCHER, CARTOGRAPHER, CLERIC, FARMER, FISHERMAN, FLETCHER, LEATHERWORKER, LIBRARIAN, MASON, NITWIT,
        SHEPHERD, TOOLSMITH, WEAPONSMITH
    }
}
