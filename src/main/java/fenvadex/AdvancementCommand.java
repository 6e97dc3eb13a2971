/*
 * Handles the plugin's main command and its tab completion, dispatching on the first argument to
 * subcommands for menus, info, reloading, granting and revoking advancements, listing, stats and
 * the web editor. Each subcommand checks its own permission and argument count, replies to the
 * sender, and returns early. Grant and revoke first try a vanilla advancement through the Bukkit
 * API and otherwise fall back to a plugin definition. The plugin path keeps the database, the
 * advancement, the manager's cache and the trigger listener in step. Editor upload and apply run
 * on an async scheduler task so network work stays off the main server thread.
 */
package fenvadex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.RegisteredListener;

import norveto.premiumAdvancements.PremiumAdvancements;
import norveto.premiumAdvancements.editor.EditorSessionManager;

/**
 * Holds no fields; every call reads its collaborators fresh from the plugin singleton, so after a
 * reload it sees the current manager, database and session manager.
 */
public class AdvancementCommand implements CommandExecutor, TabCompleter {

    /**
     * Every branch returns true, including unknown subcommands, so Bukkit never falls back to
     * printing the usage text from the plugin descriptor. Subcommand names are matched
     * case-insensitively and in a fixed order; the first match handles the call.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The message source is fetched once per call and passed to the helpers, so the help
        // output and the replies come from the same language data.
        Messages messages = PremiumAdvancements.getInstance().getLanguageManager();
        
        // With no arguments the sender gets help, so args[0] is safe to read in every later
        // branch.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            sendHelp(sender, messages);
            return true;
        }
        
        // The pattern binding both checks for a player and gives a typed variable; a console
        // sender gets the player-only message before any permission check.
        if (args[0].equalsIgnoreCase("gui")) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage(messages.getMessage("messages.player-only"));
                return true;
            }
            
            if (!player.hasPermission("premiumadvancements.admin")){
                player.sendMessage(messages.getMessage("messages.no-permission"));
                return true;
            }
            
            // With several tabs the player first picks a tab; with one tab (or none) the single
            // advancement menu opens directly. Example: a tab count of 3 opens TabSelectMenu, a
            // count of 1 opens AdvancementMenu.
            if (PremiumAdvancements.getInstance().getAdvancementManager().getTabCount() > 1) {
                new TabSelectMenu(player).open();
            } else {
                new AdvancementMenu(player).open();
            }
            return true;
        }
        
        // Prints a header with the tab count, then one line per tab with its key, title and
        // advancement count, between two separator lines.
        if (args[0].equalsIgnoreCase("tabs")) {
            if (!sender.hasPermission("premiumadvancements.admin")) {
                sender.sendMessage(messages.getMessage("messages.no-permission"));
                return true;
            }
            
            AdvancementManager manager = PremiumAdvancements.getInstance().getAdvancementManager();
            sender.sendMessage("§8§m──────────────────────────────────────");
            sender.sendMessage("§6§lPremium Advancements §8- §7Tabs (§e" + manager.getTabCount() + "§7)");
            
            for (var tabInfo : manager.getTabs().values()) {
                String tabKey = tabInfo.getTabKey();
                String tabTitle = tabInfo.getTabTitle();
                int count = tabInfo.getAdvancementCount();
                sender.sendMessage(" §e" + tabKey + " §8- §7" + tabTitle + " §8(§f" + count + " §aadvancements§8)");
            }
            
            sender.sendMessage("§8§m──────────────────────────────────────");
            return true;
        }
        
        // This branch checks no permission, so any sender can read the placeholder list.
        if (args[0].equalsIgnoreCase("placeholders")) {
            sendPlaceholderHelp(sender);
            return true;
        }
        
        if (args[0].equalsIgnoreCase("info")) {
            if (!sender.hasPermission("premiumadvancements.admin")) {
                sender.sendMessage(messages.getMessage("messages.no-permission"));
                return true;
            }
            
            // Only the id is needed; any arguments after args[1] are ignored.
            if (args.length < 2) {
                sender.sendMessage(messages.getPrefix() + "§cUsage: /padv info <id>");
                return true;
            }
            
            AdvancementManager manager = PremiumAdvancements.getInstance().getAdvancementManager();
            // The raw id is passed as typed; whatever key forms findAdvancement accepts decide
            // whether the lookup succeeds.
            AdvancementDefinition def = manager.findAdvancement(args[1]);
            
            if (def == null) {
                sender.sendMessage(messages.getMessage("messages.advancement-not-found", "{id}", args[1]));
                return true;
            }
            
            sendAdvancementInfo(sender, def, manager);
            return true;
        }
        
        // The reload goes through the plugin singleton, so the confirmation is sent only after
        // reload() returns without throwing.
        if (args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("premiumadvancements.admin")) {
                sender.sendMessage(messages.getMessage("messages.no-permission"));
                return true;
            }
            
            PremiumAdvancements.getInstance().reload();
            sender.sendMessage(messages.getMessage("messages.config-reloaded"));
            return true;
        }
        
        // Resolution order for the id: an id starting with "minecraft:" is only tried as a vanilla
        // advancement; an id without a colon is tried as vanilla first and then as a plugin
        // definition; any other namespaced id goes straight to the plugin lookup.
        if (args[0].equalsIgnoreCase("give")) {
            if (!sender.hasPermission("premiumadvancements.give")) {
                sender.sendMessage(messages.getMessage("messages.no-permission"));
                return true;
            }
            
            // Needs at least a player name and an advancement id; extra arguments are ignored.
            if (args.length < 3) {
                sender.sendMessage(messages.getPrefix() + "§cUsage: /padv give <player> <advancement>");
                return true;
            }
            
            // Bukkit.getPlayer only finds online players, so offline targets are reported as not
            // found.
            Player target = Bukkit.getPlayer(args[1]);
            if (target == null) {
                sender.sendMessage(messages.getMessage("messages.player-not-found", "{player}", args[1]));
                return true;
            }
            
            AdvancementManager manager = PremiumAdvancements.getInstance().getAdvancementManager();
            
            String fullAdvancementId = args[2];
            
            // A "minecraft:" id never reaches the plugin lookup: if grantAdvancement cannot
            // resolve it, the not-found message is sent here.
            if (fullAdvancementId.startsWith("minecraft:")) {
                if (grantAdvancement(target, fullAdvancementId, sender)) {
                    return true;
                }
                sender.sendMessage(messages.getMessage("messages.advancement-not-found", "{id}", fullAdvancementId));
                return true;
            }
            
            // Example: "story/mine_stone" is first tried as "minecraft:story/mine_stone"; only if
            // no such vanilla advancement exists does it fall through to findAdvancement.
            // grantAdvancement returns true both after granting and when the player already had
            // it, so either case ends here.
            if (!fullAdvancementId.contains(":")) {
                if (grantAdvancement(target, "minecraft:" + fullAdvancementId, sender)) {
                    return true;
                }
            }
            
            // Reached for ids with a non-vanilla namespace, or for colon-less ids that matched no
            // vanilla advancement.
            AdvancementDefinition advDef = manager.findAdvancement(fullAdvancementId);
            if (advDef == null) {
                sender.sendMessage(messages.getMessage("messages.advancement-not-found", "{id}", args[2]));
                return true;
            }
            
            // A definition can exist without a built advancement object; granting is refused until
            // it is initialized.
            if (advDef.getAdvancement() == null) {
                sender.sendMessage(messages.getMessage("messages.advancement-not-initialized"));
                return true;
            }
            
            // An already-completed advancement is reported rather than granted again, so rewards
            // are not handed out twice by this command.
            if (advDef.getAdvancement().isGranted(target)) {
                sender.sendMessage(messages.getMessage("messages.give-already-completed", "{player}", target.getName(), "{title}", advDef.getTitle()));
                return true;
            }
            
            // The grant goes through the listener's tracker rather than the advancement object
            // directly, so the tracker's completion handling runs as it would for a normal
            // completion.
            PremiumAdvancements.getInstance().getAdvancementListener().getTracker().grant(target, advDef);
            
            sender.sendMessage(messages.getMessage("messages.give-success", "{player}", target.getName(), "{title}", advDef.getTitle()));
            target.sendMessage(messages.getMessage("messages.give-notification", "{title}", advDef.getTitle()));
            return true;
        }
        
        // Revocation mirrors give: "all" resets every plugin advancement, vanilla ids revoke
        // awarded criteria, and other ids reset one plugin definition across the database,
        // advancement, cache and trigger listener.
        if (args[0].equalsIgnoreCase("take")) {
            if (!sender.hasPermission("premiumadvancements.take")) {
                sender.sendMessage(messages.getMessage("messages.no-permission"));
                return true;
            }
            
            if (args.length < 3) {
                sender.sendMessage(messages.getPrefix() + "§cUsage: /padv take <player> <advancement|all>");
                return true;
            }
            
            Player target = Bukkit.getPlayer(args[1]);
            if (target == null) {
                sender.sendMessage(messages.getMessage("messages.player-not-found", "{player}", args[1]));
                return true;
            }
            
            AdvancementManager manager = PremiumAdvancements.getInstance().getAdvancementManager();
            // Looked up once before branching; it may be null, and both paths below check that
            // before use.
            TriggerListener triggerListener = getTriggerListener();
            
            // "all" only covers plugin definitions from the manager; vanilla advancements are not
            // touched here.
            if (args[2].equalsIgnoreCase("all")) {
                int count = 0;
                // Definitions whose advancement object is null are skipped and are not counted.
                for (AdvancementDefinition def : manager.getAdvancements().values()) {
                    if (def.getAdvancement() != null) {
                        boolean wasGranted = def.getAdvancement().isGranted(target);
                        int progression = def.getAdvancement().getProgression(target);
                        
                        // A definition counts when it is completed or has any progress. Example:
                        // two completed and one half-done out of ten gives a count of 3 in the
                        // success message.
                        if (wasGranted || progression > 0) {
                            // The stored completion and progress are cleared before the in-game
                            // revoke, so the database and the visible state end in the same reset
                            // state.
                            PremiumAdvancements.getInstance().getDatabase().revokeAdvancement(target.getUniqueId(), def.getKey());
                            PremiumAdvancements.getInstance().getDatabase().resetProgress(target.getUniqueId(), def.getKey());
                            def.getAdvancement().revoke(target);
                            count++;
                        }
                    }
                }
                // Cache and trigger state are cleared once for the whole player after the loop
                // rather than per definition.
                manager.getCache().resetPlayer(target);
                if (triggerListener != null) {
                    triggerListener.removePlayer(target.getUniqueId());
                }
                sender.sendMessage(messages.getMessage("messages.reset-success", "{count}", String.valueOf(count), "{player}", target.getName()));
                target.sendMessage(messages.getMessage("messages.advancement-reset"));
                return true;
            }
            
            // Stays null unless args[2] names a vanilla advancement, either with an explicit
            // "minecraft:" prefix or as a bare id that resolves under that namespace.
            String fullAdvancementId = null;
            if (args[2].startsWith("minecraft:")) {
                fullAdvancementId = args[2];
            } else if (!args[2].contains(":")) {
                // A bare id is kept only if it resolves, so an unknown bare id falls through to
                // the plugin lookup below instead of being treated as vanilla.
                NamespacedKey key = NamespacedKey.fromString("minecraft:" + args[2]);
                if (Bukkit.getAdvancement(key) != null) {
                    fullAdvancementId = "minecraft:" + args[2];
                }
            }
            
            // An explicit "minecraft:" id that resolves to nothing also falls through to the
            // plugin lookup.
            if (fullAdvancementId != null) {
                NamespacedKey key = NamespacedKey.fromString(fullAdvancementId);
                Advancement adv = Bukkit.getAdvancement(key);
                if (adv != null) {
                    AdvancementProgress progress = target.getAdvancementProgress(adv);
                    // Vanilla advancements are revoked only when fully done; partial progress is
                    // reported as not completed and left as it is.
                    if (!progress.isDone()) {
                        sender.sendMessage("§e" + target.getName() + "§e hasn't completed §f" + fullAdvancementId);
                        return true;
                    }
                    // Criteria are revoked reflectively; a failure on one criterion is skipped
                    for (String crit : new ArrayList<>(progress.getAwardedCriteria())) {
                        try {
                            progress.getClass().getMethod("revokeCriteria", String.class).invoke(progress, crit);
                        } catch (Exception ignored) {}
                    }
                    sender.sendMessage("§cRevoked §f" + fullAdvancementId + "§c from §f" + target.getName());
                    return true;
                }
            }
            
            // Plugin definitions are looked up by the raw argument, the same as in give.
            AdvancementDefinition advDef = manager.findAdvancement(args[2]);
            if (advDef == null) {
                sender.sendMessage(messages.getMessage("messages.advancement-not-found", "{id}", args[2]));
                return true;
            }
            
            if (advDef.getAdvancement() == null) {
                sender.sendMessage(messages.getMessage("messages.advancement-not-initialized"));
                return true;
            }
            
            // Nothing is reset when the player has neither completed it nor made any progress.
            if (!advDef.getAdvancement().isGranted(target) && advDef.getAdvancement().getProgression(target) == 0) {
                sender.sendMessage(messages.getMessage("messages.player-no-advancement", "{player}", target.getName()));
                return true;
            }
            
            // The same order as the "all" branch: database completion, database progress, then the
            // in-game revoke.
            PremiumAdvancements.getInstance().getDatabase().revokeAdvancement(target.getUniqueId(), advDef.getKey());
            PremiumAdvancements.getInstance().getDatabase().resetProgress(target.getUniqueId(), advDef.getKey());
            advDef.getAdvancement().revoke(target);
            // Unlike "all", only this one key is cleared from the cache and the trigger listener,
            // leaving the player's other progress in place.
            manager.getCache().resetProgress(target, advDef.getKey());
            if (triggerListener != null) {
                triggerListener.resetTrigger(target.getUniqueId(), advDef.getKey());
            }
            
            sender.sendMessage(messages.getMessage("messages.take-success", "{player}", target.getName(), "{title}", advDef.getTitle()));
            target.sendMessage(messages.getMessage("messages.take-notification", "{title}", advDef.getTitle()));
            return true;
        }
        
        // With a name the sender needs the "others" permission and may be the console; without one
        // the sender must be a player listing their own entries.
        if (args[0].equalsIgnoreCase("list")) {
            Player target;
            if (args.length >= 2) {
                if (!sender.hasPermission("premiumadvancements.list.others")) {
                    sender.sendMessage(messages.getMessage("messages.no-permission"));
                    return true;
                }
                target = Bukkit.getPlayer(args[1]);
                if (target == null) {
                    sender.sendMessage(messages.getMessage("messages.player-not-found", "{player}", args[1]));
                    return true;
                }
            } else {
                if (!(sender instanceof Player)) {
                    sender.sendMessage(messages.getMessage("messages.player-only"));
                    return true;
                }
                if (!sender.hasPermission("premiumadvancements.list")) {
                    sender.sendMessage(messages.getMessage("messages.no-permission"));
                    return true;
                }
                target = (Player) sender;
            }
            
            // The list comes from the database, not from the in-game advancement state, so it
            // shows what is stored for the player.
            List<String> playerAdvancements = PremiumAdvancements.getInstance().getDatabase().getAdvancements(target.getUniqueId());
            AdvancementManager manager = PremiumAdvancements.getInstance().getAdvancementManager();
            
            sender.sendMessage("§8§m──────────────────────────────────────");
            sender.sendMessage(messages.getMessage("messages.list-header", "{player}", target.getName(), "{count}", String.valueOf(playerAdvancements.size())));
            
            if (playerAdvancements.isEmpty()) {
                sender.sendMessage(messages.getMessage("messages.list-empty", "{player}", target.getName()));
            } else {
                // Stored ids with no matching definition are still shown, marked as removed, so
                // stale database entries stay visible.
                for (String advId : playerAdvancements) {
                    AdvancementDefinition def = manager.findAdvancement(advId);
                    if (def != null) {
                        sender.sendMessage(" §a✓ §f" + def.getTitle() + " §7(" + advId + ")");
                    } else {
                        sender.sendMessage(" §a✓ §7" + advId + " §8(removed)");
                    }
                }
            }
            sender.sendMessage("§8§m──────────────────────────────────────");
            return true;
        }
        
        // The sender must be a player even when viewing someone else, because the stats menu opens
        // for the viewer.
        if (args[0].equalsIgnoreCase("stats")) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(messages.getMessage("messages.player-only"));
                return true;
            }

            Player viewer = (Player) sender;
            Player target;
            // Viewing another player needs the stats.others permission; viewing oneself needs the
            // plain stats permission.
            if (args.length >= 2) {
                if (!viewer.hasPermission("premiumadvancements.stats.others")) {
                    viewer.sendMessage(messages.getMessage("messages.no-permission"));
                    return true;
                }
                target = Bukkit.getPlayer(args[1]);
                if (target == null) {
                    viewer.sendMessage(messages.getMessage("messages.player-not-found", "{player}", args[1]));
                    return true;
                }
            } else {
                if (!viewer.hasPermission("premiumadvancements.stats")) {
                    viewer.sendMessage(messages.getMessage("messages.no-permission"));
                    return true;
                }
                target = viewer;
            }

            // The viewer and the target may be the same player.
            new PlayerStatsMenu(viewer, target).open();
            return true;
        }

        // Prints a fixed block of text; this branch checks no permission.
        if (args[0].equalsIgnoreCase("wiki")) {
            sender.sendMessage("§8§m──────────────────────────────────────");
            sender.sendMessage("§6§lPremium Advancements §8- §7Wiki");
            sender.sendMessage("");
            sender.sendMessage("§9§nhttps://wiki.plugin-site.example/advancements/");
            sender.sendMessage("");
            sender.sendMessage("§7Documentation: tabs, advancements, triggers, rewards, and more");
            sender.sendMessage("§8§m──────────────────────────────────────");
            return true;
        }

        // Uploads the current advancements to create an editor session and replies with a URL that
        // carries the returned token.
        if (args[0].equalsIgnoreCase("editor")) {
            if (!sender.hasPermission("premiumadvancements.admin")) {
                sender.sendMessage(messages.getMessage("messages.no-permission"));
                return true;
            }

            PremiumAdvancements plugin = PremiumAdvancements.getInstance();
            EditorSessionManager sessionManager = plugin.getEditorSessionManager();

            // The session manager is null when the editor could not be set up, so both editor
            // commands check it before use.
            if (sessionManager == null) {
                sender.sendMessage("§cWeb editor is not available. Check console for errors.");
                return true;
            }

            // The editor counts as enabled when the config key is absent; only an explicit false
            // blocks it.
            if (!plugin.getConfig().getBoolean("editor.enabled", true)) {
                sender.sendMessage("§cWeb editor is disabled in config.yml");
                return true;
            }

            // Read on the main thread before the async task, so the task only captures the
            // resulting string.
            String editorUrl = plugin.getConfig().getString("editor.editor-url", "https://plugin-site.example/editor");
            sender.sendMessage("§7Uploading advancements to editor...");

            // The upload runs off the main thread; a null token means it failed, and each outcome
            // is reported from a task scheduled back on the main thread.
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                String token = sessionManager.uploadSession();

                if (token != null) {
                    // The token goes after "#", so a configured "editor-url" becomes
                    // "editor-url#token".
                    String fullUrl = editorUrl + "#" + token;

                    // Replies are sent from a main-thread task scheduled from inside the async
                    // upload.
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        sender.sendMessage("§a§l✓ Editor ready!");
                        sender.sendMessage("§7  URL: §b§n" + fullUrl);
                        sender.sendMessage("§7  Token: §e" + token);

                        // Only players get the clickable component, since the console cannot click
                        // chat text; the plain URL and token lines go to every sender.
                        if (sender instanceof Player) {
                            TextComponent clickable = new TextComponent("§e§l[§b§lOPEN EDITOR§e§l]");
                            clickable.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, fullUrl));
                            clickable.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                    new ComponentBuilder("§eClick to open the web editor").create()));
                            ((Player) sender).spigot().sendMessage(clickable);
                        }
                    });
                } else {
                    // A null token sends only the failure message; no URL is built.
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        sender.sendMessage("§cFailed to upload advancements. Check console for details.");
                    });
                }
            });

            return true;
        }

        // Applies an edited session back to the server by token, refusing stale sessions unless
        // "--force" is given.
        if (args[0].equalsIgnoreCase("apply")) {
            if (!sender.hasPermission("premiumadvancements.admin")) {
                sender.sendMessage(messages.getMessage("messages.no-permission"));
                return true;
            }

            // Parse --force flag from any position: /padv apply <token> --force
            boolean force = false;
            String token = null;
            // Every argument other than "--force" and "apply" is taken as the token, and a later
            // one replaces an earlier one. Example: "apply --force abc" gives force true and token
            // "abc"; "apply a b" gives token "b".
            for (String arg : args) {
                if (arg.equalsIgnoreCase("--force")) {
                    force = true;
                } else if (!arg.equalsIgnoreCase("apply")) {
                    token = arg;
                }
            }

            // Only "apply" or "--force" alone leaves the token null.
            if (token == null) {
                sender.sendMessage("§cUsage: /padv apply <token> [--force]");
                return true;
            }

            PremiumAdvancements plugin = PremiumAdvancements.getInstance();
            EditorSessionManager sessionManager = plugin.getEditorSessionManager();

            if (sessionManager == null) {
                sender.sendMessage("§cWeb editor is not available. Check console for errors.");
                return true;
            }

            // Copied into final locals because the lambda can only capture effectively final
            // variables, and token and force are reassigned in the loop.
            final String finalToken = token;
            final boolean finalForce = force;
            // The paste is fetched off the main thread, so the server does not wait on the network
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                // Check if paste was created before last reload
                boolean stale = sessionManager.isPasteStale(finalToken);

                // A stale session without "--force" is refused with a hint showing the exact
                // forced command; nothing is downloaded.
                if (stale && !finalForce) {
                    sender.sendMessage("§c⚠ This paste was created before the last server reload.");
                    sender.sendMessage("§c   The editor data may overwrite in-game changes.");
                    sender.sendMessage("§7  Run §e/padv editor §7for a fresh session, or use §e--force §7to apply anyway.");
                    sender.sendMessage("§7  Example: §e/padv apply " + finalToken + " --force");
                    return;
                }

                // A stale session that is forced goes ahead with a warning.
                if (stale) {
                    sender.sendMessage("§e⚠ Force-applying outdated session (run /padv editor for a fresh session).");
                }

                sender.sendMessage("§7Downloading and applying advancements from editor...");

                // The force flag is also passed to downloadAndApply, so the session manager sees
                // the same choice.
                boolean success = sessionManager.downloadAndApply(finalToken, finalForce);

                if (success) {
                    sender.sendMessage("§a✓ Advancements applied successfully!");
                    sender.sendMessage("§7  The advancement menu (L) will update within 1 second.");
                } else {
                    sender.sendMessage("§cFailed to apply advancements. Check token and console for details.");
                }
            });

            return true;
        }

        // Records a browser trust code given as the first argument; any later arguments are
        // ignored.
        if (args[0].equalsIgnoreCase("editor-trust")) {
            if (!sender.hasPermission("premiumadvancements.admin")) {
                sender.sendMessage(messages.getMessage("messages.no-permission"));
                return true;
            }

            if (args.length < 2) {
                sender.sendMessage("§cUsage: /padv editor-trust <code>");
                return true;
            }

            PremiumAdvancements plugin = PremiumAdvancements.getInstance();
            String code = args[1];
            // The code is stored as given, without any check in this method.
            plugin.getTrustManager().addCode(code);

            // The console log records who confirmed a code.
            plugin.getLogger().info("Browser trust code confirmed by " + sender.getName());
            sender.sendMessage("§a✓ Browser trust confirmed! You can now use the web editor from this browser.");

            return true;
        }

        // Any first argument matching no branch gets the unknown-command message with that
        // argument, then a pointer to help.
        sender.sendMessage(messages.getMessage("messages.unknown-command", "{command}", args[0]));
        sender.sendMessage(messages.getMessage("messages.unknown-command-help"));
        return true;
    }

    /**
     * Finds the trigger listener by scanning the listeners this plugin registered and taking the
     * first that is a TriggerListener. It returns null when none is registered or the lookup
     * throws, so callers must null-check.
     */
    private TriggerListener getTriggerListener() {
        try {
            // The cast is safe because the filter only lets TriggerListener instances through.
            return (TriggerListener) HandlerList.getRegisteredListeners(PremiumAdvancements.getInstance()).stream()
                .map(RegisteredListener::getListener)
                .filter(l -> l instanceof TriggerListener)
                .findFirst()
                .orElse(null);
        } catch (Exception e) {
            // Failures are logged as a warning instead of thrown, so a revoke still finishes
            // without the trigger reset.
            PremiumAdvancements.getInstance().getLogger().warning("Failed to get AdvancementTriggerListener: " + e.getMessage());
            return null;
        }
    }

    /**
     * Prints a fixed list of placeholder forms; the angle-bracket parts show where an advancement
     * id or tab namespace is written.
     */
    private void sendPlaceholderHelp(CommandSender sender) {
        sender.sendMessage("§8§m──────────────────────────────────────");
        sender.sendMessage("§6§lPremium Advancements §8- §7Placeholders");
        sender.sendMessage("");
        sender.sendMessage("§e%premiumadvancements_completed% §8- §7Total completed advancements");
        sender.sendMessage("§e%premiumadvancements_total% §8- §7Total available advancements");
        sender.sendMessage("§e%premiumadvancements_progress_<id>% §8- §7Progress (e.g. 45/100)");
        sender.sendMessage("§e%premiumadvancements_completed_<id>% §8- §7Completed status (true/false)");
        sender.sendMessage("§e%premiumadvancements_percent% §8- §7Overall completion percentage");
        sender.sendMessage("§e%premiumadvancements_percent_<id>% §8- §7Per-advancement progress %");
        sender.sendMessage("§e%premiumadvancements_latest% §8- §7Latest completed advancement title");
        sender.sendMessage("§e%premiumadvancements_ranking% §8- §7Player rank by completions");
        sender.sendMessage("");
        sender.sendMessage("§e%premiumadvancements_tab_completed_<namespace>% §8- §7Completed in tab");
        sender.sendMessage("§e%premiumadvancements_tab_total_<namespace>% §8- §7Total in tab");
        sender.sendMessage("§e%premiumadvancements_tab_percent_<namespace>% §8- §7Tab completion percentage");
        sender.sendMessage("");
        sender.sendMessage("§7Replace <id> with an advancement ID");
        sender.sendMessage("§7Use §e/padv info <id> §7or check §e/padv gui §7to find IDs");
        sender.sendMessage("§8§m──────────────────────────────────────");
    }

    /**
     * Prints one definition's details; optional lines appear only when the definition has that
     * feature or a positive value, so a plain advancement gives a short block.
     */
    private void sendAdvancementInfo(CommandSender sender, AdvancementDefinition def, AdvancementManager manager) {
        // May be null when no tab contains the key; that case is shown as "Unknown".
        AdvancementTabInfo tabInfo = manager.findTabContaining(def.getKey());
        
        sender.sendMessage("§8§m──────────────────────────────────────");
        sender.sendMessage("§6§lAdvancement Info");
        sender.sendMessage("");
        sender.sendMessage("§7ID: §f" + def.getKey());
        // The tab is looked up by the definition's key, not passed in.
        sender.sendMessage("§7Tab: §e" + (tabInfo != null ? tabInfo.getTabKey() : "Unknown"));
        sender.sendMessage("§7Title: §6" + def.getTitle());
        sender.sendMessage("§7Description: §f" + def.getDescription());
        sender.sendMessage("§7Icon: §f" + def.getIcon().name());
        sender.sendMessage("§7Trigger: §e" + def.getTriggerMode());
        sender.sendMessage("§7Amount required: §f" + def.getCount());
        // Only the first required block and first required item are shown, even if the definition
        // lists more.
        if (def.getFirstRequiredBlock() != null) {
            sender.sendMessage("§7Block: §f" + def.getFirstRequiredBlock().name());
        }
        if (def.getFirstRequiredItem() != null) {
            sender.sendMessage("§7Item: §f" + def.getFirstRequiredItem().name());
        }
        if (def.getPotionEffect() != null) {
            sender.sendMessage("§7Potion Effect: §f" + def.getPotionEffect());
        }
        // A minimum amplifier of zero or less is treated as unset and not shown.
        if (def.getMinAmplifier() > 0) {
            sender.sendMessage("§7Min Amplifier: §f" + def.getMinAmplifier());
        }
        // Rewards are listed only when both enabled and non-empty, so a disabled reward with
        // content stays hidden.
        if (def.isCommandRewardsEnabled() && !def.getCommands().isEmpty()) {
            sender.sendMessage("§a✔ Has command rewards");
        }
        // Money is shown only when enabled and greater than zero.
        if (def.isMoneyEnabled() && def.getMoneyReward() > 0) {
            sender.sendMessage("§a✔ Money reward: §f$" + def.getMoneyReward());
        }
        if (def.hasItemRewards()) {
            sender.sendMessage("§a✔ Has item rewards");
        }
        if (def.isPermissionRewardsEnabled() && def.hasPermissionRewards()) {
            sender.sendMessage("§a✔ Has permission rewards");
        }
        if (def.hasPlayerPoints()) {
            sender.sendMessage("§a✔ PlayerPoints: §f" + def.getPlayerPoints());
        }
        if (def.hasRewardPools()) {
            sender.sendMessage("§a✔ Has random reward pools");
        }
        if (def.isBroadcastOnCompletion()) {
            sender.sendMessage("§a✔ Broadcast on completion");
        }
        // Requirements and worlds are joined with ", " into one line each.
        if (def.hasRequirements()) {
            sender.sendMessage("§7Requires: §f" + String.join(", ", def.getRequirements()));
        }
        if (def.hasWorlds()) {
            sender.sendMessage("§7Worlds: §f" + String.join(", ", def.getWorlds()));
        }
        if (def.hasPermission()) {
            sender.sendMessage("§7Permission: §f" + def.getPermission());
        }
        // Ends with the three per-id placeholders for this key, ready to copy.
        sender.sendMessage("");
        sender.sendMessage("§7Use this ID in placeholders:");
        sender.sendMessage(" §e%premiumadvancements_progress_" + def.getKey() + "%");
        sender.sendMessage(" §e%premiumadvancements_completed_" + def.getKey() + "%");
        sender.sendMessage(" §e%premiumadvancements_percent_" + def.getKey() + "%");
        sender.sendMessage("§8§m──────────────────────────────────────");
    }

    /**
     * Lists only the commands the sender has permission for, using the same permission nodes as
     * the handlers in onCommand.
     */
    private void sendHelp(CommandSender sender, Messages messages) {
        sender.sendMessage(messages.getMessage("help.header"));
        sender.sendMessage(messages.getMessage("help.title"));
        sender.sendMessage("");
        
        // Checked once and reused for the block of admin-only lines.
        boolean isAdmin = sender.hasPermission("premiumadvancements.admin");
        
        sender.sendMessage(messages.getMessage("help.commands.help"));

        if (isAdmin) {
            sender.sendMessage(messages.getMessage("help.commands.gui"));
            sender.sendMessage(messages.getMessage("help.commands.editor"));
            sender.sendMessage(messages.getMessage("help.commands.info"));
            sender.sendMessage(messages.getMessage("help.commands.reload"));
            sender.sendMessage(messages.getMessage("help.commands.placeholders"));
            sender.sendMessage("§e/padv tabs §8- §7List all advancement tabs");
            sender.sendMessage("§e/padv wiki §8- §7Open the plugin wiki");
        }

        // Give, take, list and stats lines each use their own permission node rather than the
        // admin one.
        if (sender.hasPermission("premiumadvancements.give")) {
            sender.sendMessage(messages.getMessage("help.commands.give"));
        }

        if (sender.hasPermission("premiumadvancements.take")) {
            sender.sendMessage(messages.getMessage("help.commands.take"));
        }
        
        // List and stats are shown when the sender has either the self or the "others" node.
        if (sender.hasPermission("premiumadvancements.list") || sender.hasPermission("premiumadvancements.list.others")) {
            sender.sendMessage(messages.getMessage("help.commands.list"));
        }

        if (sender.hasPermission("premiumadvancements.stats") || sender.hasPermission("premiumadvancements.stats.others")) {
            sender.sendMessage(messages.getMessage("help.commands.stats"));
        }

        sender.sendMessage(messages.getMessage("help.footer"));
    }

    /**
     * Suggests subcommands, player names, advancement ids or flags depending on the argument
     * position, then keeps only entries that start with the last typed argument, ignoring case.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        List<String> completions = new ArrayList<>();
        
        // The subcommand list is gated by the same permissions as the help output.
        if (args.length == 1) {
            completions.add("help");
            
            // Admins get every admin subcommand, including "apply", which the help output does not
            // list.
            if (sender.hasPermission("premiumadvancements.admin")) {
                completions.add("gui");
                completions.add("editor");
                completions.add("apply");
                completions.add("info");
                completions.add("reload");
                completions.add("placeholders");
                completions.add("tabs");
                completions.add("wiki");
            }
            
            if (sender.hasPermission("premiumadvancements.give")) {
                completions.add("give");
            }
            if (sender.hasPermission("premiumadvancements.take")) {
                completions.add("take");
            }
            if (sender.hasPermission("premiumadvancements.list") || sender.hasPermission("premiumadvancements.list.others")) {
                completions.add("list");
            }
            if (sender.hasPermission("premiumadvancements.stats") || sender.hasPermission("premiumadvancements.stats.others")) {
                completions.add("stats");
            }
        } else if (args.length == 2) {
            // Fetched here for the "info" case; the player-name cases do not use it.
            AdvancementManager manager = PremiumAdvancements.getInstance().getAdvancementManager();
            switch (args[0].toLowerCase()) {
                case "give":
                case "take":
                    // Either the give or the take permission unlocks name completion for both
                    // subcommands. These cases return their own already-filtered list and skip the
                    // shared filter at the end.
                    if (sender.hasPermission("premiumadvancements.give") || sender.hasPermission("premiumadvancements.take")) {
                        return Bukkit.getOnlinePlayers().stream()
                            .map(Player::getName)
                            .filter(name -> name.toLowerCase().startsWith(args[1].toLowerCase()))
                            .collect(Collectors.toList());
                    }
                    break;
                    
                case "list":
                case "stats":
                    // Names are suggested only with an "others" permission; without one the
                    // completion list is empty.
                    if (sender.hasPermission("premiumadvancements.list.others") || sender.hasPermission("premiumadvancements.stats.others")) {
                        return Bukkit.getOnlinePlayers().stream()
                            .map(Player::getName)
                            .filter(name -> name.toLowerCase().startsWith(args[1].toLowerCase()))
                            .collect(Collectors.toList());
                    }
                    break;
                    
                // Suggests the manager's own keys as stored; the final filter then narrows them by
                // the typed prefix.
                case "info":
                    completions.addAll(manager.getAdvancements().keySet());
                    break;
            }
        } else if (args.length == 3) {
            // "--force" is added as the third argument for apply, which fits the form "apply
            // <token> --force".
            if (args[0].equalsIgnoreCase("apply")) {
                completions.add("--force");
            }
            AdvancementManager manager = PremiumAdvancements.getInstance().getAdvancementManager();
            // Give and take suggest ids in three forms: tab key joined to each id in the tab, the
            // manager's raw keys, and every server advancement key.
            switch (args[0].toLowerCase()) {
                case "give":
                    for (AdvancementTabInfo tabInfo : manager.getTabs().values()) {
                        for (String advancementId : tabInfo.getAdvancementIds()) {
                            completions.add(tabInfo.getTabKey() + ":" + advancementId);
                        }
                    }
                    // Raw manager keys are added in addition to the tab-prefixed forms, so one
                    // definition can appear in both forms.
                    completions.addAll(manager.getAdvancements().keySet());
                    Iterator<Advancement> iterator = Bukkit.advancementIterator();
                    while (iterator.hasNext()) {
                        Advancement advancement = iterator.next();
                        String key = advancement.getKey().toString();
                        // Recipe-unlock advancements are skipped to keep the list short. Example:
                        // a key such as "minecraft:recipes/misc/x" is dropped by the startsWith
                        // check, and any namespace with "/recipes/" by the contains check.
                        if (!key.contains("/recipes/") && !key.startsWith("minecraft:recipes")) {
                            completions.add(key);
                        }
                    }
                    break;
                    
                case "take":
                    for (AdvancementTabInfo tabInfo : manager.getTabs().values()) {
                        for (String advancementId : tabInfo.getAdvancementIds()) {
                            completions.add(tabInfo.getTabKey() + ":" + advancementId);
                        }
                    }
                    completions.addAll(manager.getAdvancements().keySet());
                    Iterator<Advancement> iterator2 = Bukkit.advancementIterator();
                    while (iterator2.hasNext()) {
                        Advancement advancement = iterator2.next();
                        String key = advancement.getKey().toString();
                        if (!key.contains("/recipes/") && !key.startsWith("minecraft:recipes")) {
                            completions.add(key);
                        }
                    }
                    // "all" is offered only for take, matching the reset-all branch in onCommand.
                    completions.add("all");
                    break;
            }
        }
        
        // The final filter uses the last argument as the prefix. Example: typing "/padv gi" keeps
        // "give" when the sender holds the give permission.
        return completions.stream()
            .filter(s -> s.toLowerCase().startsWith(args[args.length - 1].toLowerCase()))
            .collect(Collectors.toList());
    }
    
    /**
     * Grants a vanilla advancement by awarding each remaining criterion. It returns false only
     * when the key resolves to no advancement, and true both when the player already had it and
     * after granting, so the caller treats true as handled.
     */
    private boolean grantAdvancement(Player player, String advancementKey, CommandSender sender) {
        NamespacedKey key = NamespacedKey.fromString(advancementKey);
        Advancement advancement = Bukkit.getAdvancement(key);
        
        // False tells the caller to report not-found or to try the plugin lookup.
        if (advancement == null) {
            return false;
        }
        
        AdvancementProgress progress = player.getAdvancementProgress(advancement);
        // A completed advancement is reported and counted as handled; nothing is awarded again.
        if (progress.isDone()) {
            sender.sendMessage("§e" + player.getName() + "§e already has §f" + advancementKey + "§e completed!");
            return true;
        }
        
        // Awarding every remaining criterion completes the advancement. Example: with two of five
        // criteria done, the other three are awarded here.
        for (String criterion : progress.getRemainingCriteria()) {
            progress.awardCriteria(criterion);
        }
        
        sender.sendMessage("§aGranted §f" + advancementKey + "§a to §f" + player.getName());
        return true;
    }
}
