// Stand-in for the Paper server console: reads one console line (players joining, acting, commands...) and runs it.
package standin.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import standin.hosts.Hosts;

final class ConsoleLines {

    static final String HELP = String.join("\n",
            "Console lines:",
            "  join <name> [op]                 a player joins (PlayerJoinEvent); op makes them an operator",
            "  quit <name>                      the player leaves (PlayerQuitEvent)",
            "  <command line>                   runs a command as the console, e.g. padv reload",
            "                                   (plugin commands, and the vanilla give <player> <item> [count], say <text>)",
            "  sudo <name> <command line>       runs a command as the player",
            "  tab <name|console> <line>        prints the completions of the line's last word",
            "  chat <name> <text>               the player chats (AsyncPlayerChatEvent off the main thread)",
            "  view <name>                      prints the open inventory: title, then each non-empty slot",
            "  click <name> <slot> [left|right|shift_left|shift_right|middle]   clicks a raw slot of the open view",
            "  close <name>                     closes the open inventory (InventoryCloseEvent)",
            "  item <name> <MATERIAL> [amount]  puts items in the player's inventory (no event)",
            "  perm <name> <node> [true|false]  sets a permission node",
            "  op <name> | deop <name>          makes the player an operator or not",
            "  do <name> <action> [args]        the player acts in the world (actions below)",
            "  wait <ticks>                     lets time pass (20 ticks a second)",
            "  papi <name> <text> | balance <name> | points <name> | advancements <name>   host plugin state",
            "  help | stop",
            Actions.HELP);

    private final StandInServer server;

    ConsoleLines(StandInServer server) {
        this.server = server;
    }

    void run(String raw) {
        String stripped = raw.strip();
        if (stripped.isEmpty() || stripped.startsWith("#")) {
            return;
        }
        String[] words = stripped.split("\\s+");
        String verb = words[0].toLowerCase();
        // A tab line keeps its trailing space: "tab Steve padv " completes an empty first argument.
        String line = verb.equals("tab") && raw.endsWith(" ") ? stripped + " " : stripped;
        switch (verb) {
            case "wait" -> {
                if (words.length != 2 || !words[1].matches("\\d+")) {
                    Console.print("[console] Usage: wait <ticks>");
                } else {
                    server.waitTicks(Long.parseLong(words[1]));
                }
            }
            case "chat" -> chat(words, line);
            case "stop" -> server.stop();
            default -> server.onMain(() -> {
                onMain(verb, words, line);
                return null;
            });
        }
    }

    private void onMain(String verb, String[] words, String line) {
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        switch (verb) {
            case "help" -> Console.print(HELP);
            case "join" -> join(args);
            case "quit" -> {
                StandInPlayer player = player(args, 1, "quit <name>");
                if (player != null) {
                    player.closeInventory();
                    server.getPluginManager().callEvent(new PlayerQuitEvent(player));
                    server.broadcastMessage(player.getName() + " left the game");
                    server.disconnect(player);
                }
            }
            case "sudo" -> {
                StandInPlayer player = player(args, 2, "sudo <name> <command line>");
                if (player != null) {
                    String command = rest(line, 2);
                    Console.print(player.getName() + " issued server command: /" + (command.startsWith("/") ? command.substring(1) : command));
                    server.dispatchCommand(player, command);
                }
            }
            case "tab" -> tab(args, line);
            case "view" -> {
                StandInPlayer player = player(args, 1, "view <name>");
                if (player != null) {
                    view(player);
                }
            }
            case "click" -> click(args);
            case "close" -> {
                StandInPlayer player = player(args, 1, "close <name>");
                if (player != null) {
                    player.closeInventory();
                }
            }
            case "item" -> {
                StandInPlayer player = player(args, 2, "item <name> <MATERIAL> [amount]");
                Material material = player == null ? null : material(args[1]);
                Integer amount = material == null ? null : args.length > 2 ? number(args[2]) : Integer.valueOf(1);
                if (amount != null && amount > 0) {
                    player.getInventory().addItem(new ItemStack(material, amount)).values()
                            .forEach(rest -> player.getWorld().dropItemNaturally(player.getLocation(), rest));
                    Console.print("[console] Gave " + amount + " " + material + " to " + player.getName());
                }
            }
            case "perm" -> {
                StandInPlayer player = player(args, 2, "perm <name> <node> [true|false]");
                if (player != null) {
                    boolean value = args.length < 3 || Boolean.parseBoolean(args[2]);
                    player.setPermission(args[1], value);
                    Console.print("[console] Set " + args[1] + " to " + value + " for " + player.getName());
                }
            }
            case "op", "deop" -> {
                StandInPlayer player = player(args, 1, verb + " <name>");
                if (player != null) {
                    player.setOp(verb.equals("op"));
                    Console.print("[console] " + (verb.equals("op") ? "Made " + player.getName() + " a server operator"
                            : "Made " + player.getName() + " no longer a server operator"));
                }
            }
            case "do" -> {
                StandInPlayer player = player(args, 2, "do <name> <action> [args]");
                if (player != null) {
                    new Actions(server, player).run(args[1].toLowerCase(), Arrays.copyOfRange(args, 2, args.length));
                }
            }
            default -> {
                if (Hosts.console(verb, args)) {
                    return;
                }
                String label = line.startsWith("/") ? line.substring(1).split("\\s+")[0] : words[0];
                if (server.commandEntry(label) == null && !StandInServer.isVanillaCommand(label)) {
                    Console.print("[console] Unknown console line or command: " + line
                            + " (type help for the console lines)");
                    return;
                }
                server.dispatchCommand(server.getConsoleSender(), line);
            }
        }
    }

    private void join(String[] args) {
        if (args.length < 1 || args.length > 2 || (args.length == 2 && !args[1].equalsIgnoreCase("op"))) {
            Console.print("[console] Usage: join <name> [op]");
            return;
        }
        if (server.getPlayerExact(args[0]) != null) {
            Console.print("[console] " + args[0] + " is already online");
            return;
        }
        StandInPlayer player = server.connect(args[0]);
        if (args.length == 2) {
            player.setOp(true);
        }
        Console.print("[server] " + player.getName() + " joined with UUID " + player.getUniqueId()
                + (player.isOp() ? " (op)" : ""));
        server.getPluginManager().callEvent(new PlayerJoinEvent(player));
        server.broadcastMessage(player.getName() + " joined the game");
    }

    /** The online player named by the first argument, or null after printing the usage or "No player". */
    private StandInPlayer player(String[] args, int needed, String usage) {
        if (args.length < needed) {
            Console.print("[console] Usage: " + usage);
            return null;
        }
        StandInPlayer player = (StandInPlayer) server.getPlayerExact(args[0]);
        if (player == null) {
            Console.print("[console] No player " + args[0]);
        }
        return player;
    }

    /** The line after its first n words, spacing kept. */
    static String rest(String line, int n) {
        String rest = line;
        for (int i = 0; i < n; i++) {
            rest = rest.stripLeading();
            int space = rest.indexOf(' ');
            rest = space < 0 ? "" : rest.substring(space + 1);
        }
        return rest.stripLeading();
    }

    static Material material(String name) {
        try {
            return Material.valueOf(name.toUpperCase());
        } catch (IllegalArgumentException e) {
            Console.print("[console] Unknown material " + name);
            return null;
        }
    }

    static Integer number(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            Console.print("[console] Not a number: " + text);
            return null;
        }
    }

    private void tab(String[] args, String line) {
        if (args.length < 2) {
            Console.print("[console] Usage: tab <name|console> <command line>");
            return;
        }
        CommandSender sender = args[0].equalsIgnoreCase("console") ? server.getConsoleSender() : player(args, 2, "");
        if (sender == null) {
            return;
        }
        String commandLine = rest(line, 2);
        if (commandLine.startsWith("/")) {
            commandLine = commandLine.substring(1);
        }
        List<String> completions = new ArrayList<>();
        int space = commandLine.indexOf(' ');
        if (space < 0) {
            for (String label : server.commandLabels()) {
                if (label.startsWith(commandLine.toLowerCase())) {
                    completions.add(label);
                }
            }
        } else {
            String label = commandLine.substring(0, space);
            String[] commandArgs = commandLine.substring(space + 1).split(" ", -1);
            StandInServer.CommandEntry entry = server.commandEntry(label);
            if (entry != null) {
                List<String> answer = entry.command().tabComplete(sender, label, commandArgs);
                if (answer != null) {
                    completions.addAll(answer);
                }
            }
        }
        Console.print("[tab] " + (completions.isEmpty() ? "(none)" : String.join(", ", completions)));
    }

    private void chat(String[] words, String line) {
        if (words.length < 3) {
            Console.print("[console] Usage: chat <name> <text>");
            return;
        }
        StandInPlayer player = (StandInPlayer) server.getPlayerExact(words[1]);
        if (player == null) {
            Console.print("[console] No player " + words[1]);
            return;
        }
        String text = rest(line, 2);
        Runnable fire = () -> {
            AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, player, text);
            server.getPluginManager().callEvent(event);
            if (!event.isCancelled()) {
                server.broadcastMessage("<" + player.getName() + "> " + event.getMessage());
            }
        };
        if (server.isPrimaryThread()) {
            Thread thread = new Thread(fire, "Async Chat Thread");
            thread.start();
            return;
        }
        fire.run();
        // What the handlers hand to the main thread runs on the next tick: let it pass.
        server.waitTicks(1);
    }

    private void view(StandInPlayer player) {
        StandInInventoryView view = player.openView();
        String prefix = "[" + player.getName() + " view] ";
        boolean own = view.getTopInventory().getType() == InventoryType.CRAFTING;
        org.bukkit.inventory.Inventory inventory = own ? player.getInventory() : view.getTopInventory();
        Console.print(prefix + (own ? "Inventory (nothing open)" : view.getTitle()) + " (" + inventory.getSize() + " slots)");
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null || item.getType().isAir()) {
                continue;
            }
            StringBuilder text = new StringBuilder(prefix).append(slot).append(": ").append(item.getType());
            if (item.getAmount() != 1) {
                text.append(" x").append(item.getAmount());
            }
            ItemMeta meta = item.getItemMeta();
            if (meta != null && meta.hasDisplayName()) {
                text.append(" \"").append(meta.getDisplayName()).append("\"");
            }
            if (meta != null && meta.hasLore()) {
                text.append(" lore: ").append(String.join(" | ", meta.getLore()));
            }
            Console.print(text.toString());
        }
    }

    private void click(String[] args) {
        StandInPlayer player = player(args, 2, "click <name> <slot> [left|right|shift_left|shift_right|middle]");
        if (player == null) {
            return;
        }
        Integer rawSlot = number(args[1]);
        ClickType click;
        try {
            click = args.length > 2 ? ClickType.valueOf(args[2].toUpperCase()) : ClickType.LEFT;
        } catch (IllegalArgumentException e) {
            Console.print("[console] Unknown click " + args[2] + " (left, right, shift_left, shift_right, middle)");
            return;
        }
        StandInInventoryView view = player.openView();
        if (rawSlot == null || rawSlot < 0 || rawSlot >= view.countSlots()) {
            Console.print("[console] Slot " + args[1] + " is outside the open view (0-" + (view.countSlots() - 1) + ")");
            return;
        }
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, click);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled() && player.openView() == view) {
            moveItem(player, view, rawSlot);
        }
    }

    /**
     * The simple move of an uncancelled click: an item of the top inventory goes to the player's inventory,
     * one of the player's inventory goes to the top inventory, or (nothing open) armour goes on.
     */
    static void moveItem(StandInPlayer player, StandInInventoryView view, int rawSlot) {
        ItemStack item = view.getItem(rawSlot);
        if (item == null) {
            return;
        }
        org.bukkit.inventory.Inventory top = view.getTopInventory();
        if (rawSlot < top.getSize()) {
            view.setItem(rawSlot, firstOrNull(player.getInventory().addItem(item)));
        } else if (top.getType() != InventoryType.CRAFTING) {
            view.setItem(rawSlot, firstOrNull(top.addItem(item)));
        } else {
            int armorSlot = StandInPlayerInventory.armorSlotFor(item.getType());
            if (armorSlot >= 0 && player.getInventory().getItem(armorSlot) == null) {
                player.getInventory().setItem(armorSlot, item);
                view.setItem(rawSlot, null);
            }
        }
    }

    private static ItemStack firstOrNull(java.util.Map<Integer, ItemStack> leftover) {
        return leftover.isEmpty() ? null : leftover.values().iterator().next();
    }
}
