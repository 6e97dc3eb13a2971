package fenvadex;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Vault economy access for money rewards.
 */
public final class EconomyHook {

    private static Economy economy;

    private EconomyHook() {
    }

    public static boolean setup() {
        economy = null;
        if (Bukkit.getPluginManager().getPlugin("Vault") == null) return false;
        RegisteredServiceProvider<Economy> provider = Bukkit.getServicesManager().getRegistration(Economy.class);
        if (provider == null) return false;
        economy = provider.getProvider();
        return economy != null;
    }

    public static boolean isEnabled() {
        return economy != null && economy.isEnabled();
    }

    public static String getCurrencyName() {
        if (economy == null) return "money";
        String name = economy.currencyNamePlural();
        return name != null && !name.isEmpty() ? name : economy.currencyNameSingular();
    }

    public static String format(double amount) {
        return isEnabled() ? economy.format(amount) : String.format("%.2f", amount);
    }

    public static boolean deposit(OfflinePlayer player, double amount) {
        return isEnabled() && economy.depositPlayer(player, amount).transactionSuccess();
    }
}
