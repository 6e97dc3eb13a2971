// Stand-in for the Vault plugin with an economy provider: balances kept in memory, registered as a Vault Economy service.
package standin.hosts;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

import java.text.DecimalFormat;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class VaultHost extends JavaPlugin {

    private final InMemoryEconomy economy = new InMemoryEconomy();

    @Override
    public void onEnable() {
        Bukkit.getServicesManager().register(Economy.class, economy, this, ServicePriority.Normal);
    }

    InMemoryEconomy economy() {
        return economy;
    }

    class InMemoryEconomy implements Economy {

        private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

        @Override
        public boolean isEnabled() {
            return VaultHost.this.isEnabled();
        }

        @Override
        public String getName() {
            return "StandInEconomy";
        }

        @Override
        public String currencyNamePlural() {
            return "Dollars";
        }

        @Override
        public String currencyNameSingular() {
            return "Dollar";
        }

        @Override
        public String format(double amount) {
            return "$" + new DecimalFormat("#,##0.00").format(amount);
        }

        @Override
        public double getBalance(OfflinePlayer player) {
            return balances.getOrDefault(player.getUniqueId(), 0.0);
        }

        @Override
        public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
            if (amount < 0) {
                return new EconomyResponse(0, getBalance(player), EconomyResponse.ResponseType.FAILURE, "Cannot deposit negative funds");
            }
            double balance = balances.merge(player.getUniqueId(), amount, Double::sum);
            return new EconomyResponse(amount, balance, EconomyResponse.ResponseType.SUCCESS, null);
        }

        Set<UUID> accounts() {
            return balances.keySet();
        }
    }
}
