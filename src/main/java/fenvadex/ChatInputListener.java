/*
 * Turns chat from players who are waiting on a text prompt (an advancement creation or edit step,
 * or typing world names) into menu input instead of public chat. The chat event runs off the main
 * thread, so onChat only reads the pending-input flags, cancels the message and cleans the text,
 * then hands it to a main-thread task. World-name typing is driven by the two static maps, which
 * other code fills before prompting; typing done removes the player's entry and reopens the menu.
 * Any other pending input goes to CreationMenu or AdvancementEditor.
 */
package fenvadex;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

import norveto.premiumAdvancements.PremiumAdvancements;

public class ChatInputListener implements Listener {

    // Read by the chat event off the main thread
    public static final Map<UUID, AdvancementDefinition> worldEditTargets = new ConcurrentHashMap<>();
    /**
     * Holds the working definition whose world list is changed (key) and the definition the editor
     * is reopened on when the player types done (value).
     */
    public static final Map<UUID, Map.Entry<AdvancementDefinition, AdvancementDefinition>> worldEditPairs = new ConcurrentHashMap<>();

    /**
     * LOWEST priority runs this handler before listeners at later priorities, so they already see
     * the message as cancelled.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        // These flags are captured here and used inside the task, so the branch taken matches the
        // state when the message arrived.
        boolean isCreating = CreationMenu.hasSession(uuid);
        boolean isEditing = AdvancementEditor.isEditing(uuid);
        boolean isWorldEdit = worldEditTargets.containsKey(uuid);
        boolean isPairWorldEdit = worldEditPairs.containsKey(uuid);

        // Players with no pending input keep normal chat.
        if (!isCreating && !isEditing && !isWorldEdit && !isPairWorldEdit) return;

        // Cancelling keeps the typed input from being broadcast to other players.
        event.setCancelled(true);
        String msg = stripColors(event.getMessage());

        // Chat is asynchronous; handle the input on the main thread
        Bukkit.getScheduler().runTask(PremiumAdvancements.getInstance(), () -> {
            // World typing is checked first, so a player who is also in a creation or edit session
            // has the message used only as a world name.
            if (isWorldEdit) {
                AdvancementDefinition def = worldEditTargets.get(uuid);
                String worldName = msg.trim();
                Messages m = PremiumAdvancements.getInstance().getLanguageManager();

                // stripColors has already trimmed the text, so " Done " ends the loop as well.
                if (msg.equalsIgnoreCase("done")) {
                    worldEditTargets.remove(uuid);
                    new CreationMenu(player).open();
                    return;
                }

                // Only names Bukkit currently knows as worlds are accepted, and each one toggles:
                // with [world], typing world_nether gives [world, world_nether], and typing world
                // again gives [world_nether].
                boolean exists = Bukkit.getWorld(worldName) != null;
                if (exists) {
                    if (def.getWorlds().contains(worldName)) {
                        def.getWorlds().remove(worldName);
                        player.sendMessage(m.format("worlds.removed", "{world}", worldName));
                    } else {
                        def.getWorlds().add(worldName);
                        player.sendMessage(m.format("worlds.added", "{world}", worldName));
                    }
                } else {
                    player.sendMessage(m.format("worlds.not-found", "{world}", worldName));
                }

                if (def.getWorlds().isEmpty()) {
                    player.sendMessage(m.format("worlds.current-all"));
                } else {
                    player.sendMessage(m.format("worlds.current", "{worlds}", String.join(", ", def.getWorlds())));
                }
                // The entry stays in the map, so the next chat line is read as another world name
                // until done is typed.
                player.sendMessage(m.format("worlds.type-another"));
                return;
            }

            // Same toggle as above, but applied only to the working copy; the original is used
            // only to reopen the editor.
            if (isPairWorldEdit) {
                Map.Entry<AdvancementDefinition, AdvancementDefinition> entry = worldEditPairs.get(uuid);
                AdvancementDefinition edited = entry.getKey();
                AdvancementDefinition original = entry.getValue();
                String worldName = msg.trim();
                Messages m = PremiumAdvancements.getInstance().getLanguageManager();

                if (msg.equalsIgnoreCase("done")) {
                    worldEditPairs.remove(uuid);
                    new AdvancementEditor(player, original).open();
                    return;
                }

                boolean exists = Bukkit.getWorld(worldName) != null;
                if (exists) {
                    if (edited.getWorlds().contains(worldName)) {
                        edited.getWorlds().remove(worldName);
                        player.sendMessage(m.format("worlds.removed", "{world}", worldName));
                    } else {
                        edited.getWorlds().add(worldName);
                        player.sendMessage(m.format("worlds.added", "{world}", worldName));
                    }
                } else {
                    player.sendMessage(m.format("worlds.not-found", "{world}", worldName));
                }

                if (edited.getWorlds().isEmpty()) {
                    player.sendMessage(m.format("worlds.current-all"));
                } else {
                    player.sendMessage(m.format("worlds.current", "{worlds}", String.join(", ", edited.getWorlds())));
                }
                player.sendMessage(m.format("worlds.type-another"));
                return;
            }

            // Creation input wins when both flags are set, because of the else-if.
            if (isCreating) {
                CreationMenu.handleTextInput(player, msg);
            } else if (isEditing) {
                AdvancementEditor.handleChatInput(player, msg);
            }
        });
    }

    /**
     * Removes formatting before the text is used: legacy section codes, then &-codes, then
     * anything in angle brackets, then hex colour forms, and finally trims. For example "&aHello
     * <bold>World " becomes "Hello World". Null or empty input is returned unchanged.
     */
    private String stripColors(String text) {
        if (text == null || text.isEmpty()) return text;
        text = ChatColor.stripColor(text);
        text = text.replaceAll("&[0-9a-fk-or]", "");
        text = text.replaceAll("<[^>]+>", "");
        // The &#RRGGBB form is removed before the bare #RRGGBB form, so no stray & is left behind.
        text = text.replaceAll("&#[0-9a-fA-F]{6}", "");
        text = text.replaceAll("#[0-9a-fA-F]{6}", "");
        text = text.replaceAll("(&x)?(&[0-9a-fA-F]){6}", "");
        return text.trim();
    }
}
