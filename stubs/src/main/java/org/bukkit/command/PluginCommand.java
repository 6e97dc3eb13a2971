// Stand-in for Bukkit's org.bukkit.command.PluginCommand: a plugin.yml command run by its executor and tab completer.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {

    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owningPlugin = owner;
    }

    public Plugin getPlugin() {
        return owningPlugin;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    /** Runs the executor; false when the plugin is disabled or no executor is set. */
    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!owningPlugin.isEnabled() || executor == null) {
            return false;
        }
        return executor.onCommand(sender, this, label, args);
    }

    /** The completer's answer; without a completer, the online player names matching the last argument. */
    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        if (completer == null && executor instanceof TabCompleter tab) {
            return tab.onTabComplete(sender, this, alias, args);
        }
        if (completer != null) {
            List<String> result = completer.onTabComplete(sender, this, alias, args);
            return result == null ? new ArrayList<>() : result;
        }
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase();
        List<String> names = new ArrayList<>();
        for (org.bukkit.entity.Player p : org.bukkit.Bukkit.getOnlinePlayers()) {
            if (p.getName().toLowerCase().startsWith(last)) {
                names.add(p.getName());
            }
        }
        return names;
    }
}
