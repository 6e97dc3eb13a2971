// Stand-in for the host plugins installed next to PremiumAdvancements (UltimateAdvancementAPI, PlaceholderAPI, Vault, PlayerPoints, LuckPerms) and the outside HTTP services.
package standin.hosts;

import me.clip.placeholderapi.PlaceholderAPI;
import org.black_ixx.playerpoints.PlayerPoints;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import standin.http.HttpStandIns;
import standin.server.Console;
import standin.server.StandInServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class Hosts {

    private static HttpStandIns http;
    private static VaultHost vault;

    private Hosts() {
    }

    /** Registers and enables each host plugin not left out, then starts the HTTP stand-ins. */
    public static void load(Set<String> leftOut) {
        StandInServer server = StandInServer.get();
        if (!isLeftOut(leftOut, "UltimateAdvancementAPI")) {
            server.addHostPlugin(new UltimateAdvancementAPIHost(), "UltimateAdvancementAPI", "2.7.1");
        }
        if (!isLeftOut(leftOut, "PlaceholderAPI")) {
            server.addHostPlugin(new PlaceholderAPIHost(), "PlaceholderAPI", "2.11.6");
        }
        vault = null;
        if (!isLeftOut(leftOut, "Vault")) {
            vault = new VaultHost();
            server.addHostPlugin(vault, "Vault", "1.7.3");
        }
        if (!isLeftOut(leftOut, "PlayerPoints")) {
            server.addHostPlugin(new PlayerPoints(), "PlayerPoints", "3.2.7");
        }
        if (!isLeftOut(leftOut, "LuckPerms")) {
            server.addHostPlugin(new LuckPermsHost(), "LuckPerms", "5.4.0");
        }
        try {
            http = HttpStandIns.start(Integer.getInteger("standin.httpPort", 8765));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot start the HTTP stand-ins", e);
        }
    }

    private static boolean isLeftOut(Set<String> leftOut, String name) {
        return leftOut.stream().anyMatch(name::equalsIgnoreCase);
    }

    public static int httpPort() {
        return http == null ? -1 : http.port();
    }

    public static void shutdown() {
        if (http != null) http.stop();
        http = null;
    }

    /** Console lines of the hosts; false for any other verb. */
    public static boolean console(String verb, String[] args) {
        switch (verb) {
            case "papi" -> {
                if (args.length < 2) {
                    Console.print("[console] Usage: papi <name> <text>");
                    return true;
                }
                String text = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
                OfflinePlayer target = find(args[0], knownPlayers());
                if (target == null) {
                    Console.print("[console] Unknown player " + args[0]);
                } else if (PlaceholderAPIHost.get() == null) {
                    Console.print("[console] PlaceholderAPI is not running");
                } else {
                    Console.print("[papi] " + PlaceholderAPI.setPlaceholders(target, text));
                }
            }
            case "balance" -> {
                if (args.length != 1) {
                    Console.print("[console] Usage: balance <name>");
                    return true;
                }
                if (vault == null || !vault.isEnabled()) {
                    Console.print("[console] Vault is not running");
                    return true;
                }
                VaultHost.InMemoryEconomy economy = vault.economy();
                OfflinePlayer target = find(args[0], economy.accounts());
                if (target == null) Console.print("[console] Unknown player " + args[0]);
                else Console.print("[" + target.getName() + " balance] " + economy.format(economy.getBalance(target)));
            }
            case "points" -> {
                if (args.length != 1) {
                    Console.print("[console] Usage: points <name>");
                    return true;
                }
                PlayerPoints playerPoints = PlayerPoints.getInstance();
                if (playerPoints == null) {
                    Console.print("[console] PlayerPoints is not running");
                    return true;
                }
                OfflinePlayer target = find(args[0], playerPoints.getAPI().getPlayers());
                if (target == null) Console.print("[console] Unknown player " + args[0]);
                else Console.print("[" + target.getName() + " points] " + playerPoints.getAPI().look(target.getUniqueId()));
            }
            case "advancements" -> {
                if (args.length != 1) {
                    Console.print("[console] Usage: advancements <name>");
                    return true;
                }
                UltimateAdvancementAPIHost host = UltimateAdvancementAPIHost.get();
                if (host == null) {
                    Console.print("[console] UltimateAdvancementAPI is not running");
                    return true;
                }
                Player player = Bukkit.getPlayerExact(args[0]);
                OfflinePlayer target = player != null ? player : offline(args[0], host.knownPlayers());
                if (target == null) Console.print("[console] Unknown player " + args[0]);
                else host.printAdvancements(target.getName(), target.getUniqueId(), player);
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    private static Set<UUID> knownPlayers() {
        Set<UUID> known = new HashSet<>();
        UltimateAdvancementAPIHost advancements = UltimateAdvancementAPIHost.get();
        if (advancements != null) known.addAll(advancements.knownPlayers());
        if (vault != null) known.addAll(vault.economy().accounts());
        if (PlayerPoints.getInstance() != null) known.addAll(PlayerPoints.getInstance().getAPI().getPlayers());
        return known;
    }

    /** The online player of that name, else a player of that name among the UUIDs a host holds data for. */
    private static OfflinePlayer find(String name, Collection<UUID> known) {
        Player player = Bukkit.getPlayerExact(name);
        return player != null ? player : offline(name, known);
    }

    private static OfflinePlayer offline(String name, Collection<UUID> known) {
        for (UUID uuid : known) {
            OfflinePlayer player = Bukkit.getOfflinePlayer(uuid);
            if (player != null && name.equalsIgnoreCase(player.getName())) return player;
        }
        return null;
    }
}
