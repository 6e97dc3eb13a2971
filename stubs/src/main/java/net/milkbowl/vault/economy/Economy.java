// Stand-in for Vault's Economy service interface (the members PremiumAdvancements calls).
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

public interface Economy {

    boolean isEnabled();

    String getName();

    String currencyNamePlural();

    String currencyNameSingular();

    String format(double amount);

    double getBalance(OfflinePlayer player);

    EconomyResponse depositPlayer(OfflinePlayer player, double amount);
}
