package fenvadex;

import java.util.UUID;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.Node;

import org.bukkit.Bukkit;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * LuckPerms access for permission rewards.
 */
public class LuckPermsBridge {

    private LuckPerms luckPerms;

    public LuckPermsBridge() {
        if (Bukkit.getPluginManager().getPlugin("LuckPerms") == null) return;
        RegisteredServiceProvider<LuckPerms> provider = Bukkit.getServicesManager().getRegistration(LuckPerms.class);
        if (provider != null) {
            luckPerms = provider.getProvider();
        }
    }

    public boolean isAvailable() {
        return luckPerms != null;
    }

    /**
     * Adds a permission node to the player and saves the user.
     */
    public void addPermission(UUID uuid, String permission) {
        if (luckPerms == null) return;
        UserManager users = luckPerms.getUserManager();
        User user = users.getUser(uuid);
        if (user != null) {
            addNode(users, user, permission);
        } else {
            users.loadUser(uuid).thenAccept(loaded -> addNode(users, loaded, permission));
        }
    }

    private void addNode(UserManager users, User user, String permission) {
        user.data().add(Node.builder(permission).build());
        users.saveUser(user);
    }
}
