// Stand-in for the LuckPerms plugin: the real net.luckperms.api interfaces over users and permission nodes kept in memory.
package standin.hosts;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.data.DataMutateResult;
import net.luckperms.api.model.data.NodeMap;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeBuilderRegistry;
import net.luckperms.api.node.NodeEqualityPredicate;
import net.luckperms.api.node.types.PermissionNode;
import net.luckperms.api.util.Tristate;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import standin.server.StandInPlayer;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

public class LuckPermsHost extends JavaPlugin implements Listener {

    private final Map<UUID, UserData> users = new ConcurrentHashMap<>();
    private final Set<UUID> loaded = ConcurrentHashMap.newKeySet();
    private LuckPerms api;

    @Override
    public void onEnable() {
        UserManager userManager = proxy(UserManager.class, "UserManager", Map.of(
                "getUser/1", args -> args[0] instanceof UUID uuid
                        ? (loaded.contains(uuid) ? users.get(uuid).user : null)
                        : users.values().stream()
                                .filter(u -> loaded.contains(u.uuid) && ((String) args[0]).equalsIgnoreCase(u.name))
                                .map(u -> u.user).findFirst().orElse(null),
                "loadUser/2", args -> CompletableFuture.completedFuture(load((UUID) args[0], (String) args[1]).user),
                "saveUser/1", args -> CompletableFuture.completedFuture(null),
                "isLoaded/1", args -> loaded.contains((UUID) args[0]),
                "getLoadedUsers/0", args -> loaded.stream().map(uuid -> users.get(uuid).user).collect(Collectors.toSet())));
        NodeBuilderRegistry builders = proxy(NodeBuilderRegistry.class, "NodeBuilderRegistry", Map.of(
                "forKey/1", args -> builder((String) args[0]),
                "forPermission/0", args -> builder(null)));
        api = proxy(LuckPerms.class, "LuckPerms", Map.of(
                "getUserManager/0", args -> userManager,
                "getNodeBuilderRegistry/0", args -> builders));
        setProvider(api);
        Bukkit.getServicesManager().register(LuckPerms.class, api, this, ServicePriority.Normal);
        Bukkit.getPluginManager().registerEvents(this, this);
    }

    @Override
    public void onDisable() {
        setProvider(null);
        loaded.clear();
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UserData data = load(player.getUniqueId(), player.getName());
        // The nodes a user holds apply to the player's permissions
        for (Node node : data.nodes()) apply(player.getUniqueId(), node.getKey(), node.getValue());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        loaded.remove(event.getPlayer().getUniqueId());
    }

    /** LuckPermsProvider.register/unregister are package-private in the API: the plugin reaches them the same way. */
    private static void setProvider(LuckPerms luckPerms) {
        try {
            Method method = luckPerms == null
                    ? LuckPermsProvider.class.getDeclaredMethod("unregister")
                    : LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
            method.setAccessible(true);
            if (luckPerms == null) method.invoke(null);
            else method.invoke(null, luckPerms);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot set LuckPermsProvider", e);
        }
    }

    private UserData load(UUID uuid, String name) {
        UserData data = users.computeIfAbsent(uuid, u -> new UserData(u));
        if (name != null) data.name = name;
        loaded.add(uuid);
        return data;
    }

    private static void apply(UUID uuid, String permission, boolean value) {
        if (Bukkit.getPlayer(uuid) instanceof StandInPlayer player) player.setPermission(permission, value);
    }

    private final class UserData {
        final UUID uuid;
        volatile String name;
        private final Map<String, Node> nodes = new LinkedHashMap<>();
        final User user;

        UserData(UUID uuid) {
            this.uuid = uuid;
            NodeMap data = proxy(NodeMap.class, "NodeMap", Map.of(
                    "add/1", args -> add((Node) args[0]),
                    "remove/1", args -> remove((Node) args[0]),
                    "toCollection/0", args -> nodes(),
                    "contains/2", args -> contains((Node) args[0], (NodeEqualityPredicate) args[1]),
                    "clear/0", args -> {
                        nodes().forEach(this::remove);
                        return null;
                    }));
            this.user = proxy(User.class, "User", Map.of(
                    "getUniqueId/0", args -> uuid,
                    "getUsername/0", args -> name,
                    "getFriendlyName/0", args -> name != null ? name : uuid.toString(),
                    "getPrimaryGroup/0", args -> "default",
                    "data/0", args -> data,
                    "getNodes/0", args -> nodes()));
        }

        synchronized List<Node> nodes() {
            return new ArrayList<>(nodes.values());
        }

        synchronized DataMutateResult add(Node node) {
            Node old = nodes.get(node.getKey());
            if (old != null && old.getValue() == node.getValue()) return DataMutateResult.FAIL_ALREADY_HAS;
            nodes.put(node.getKey(), node);
            apply(uuid, node.getKey(), node.getValue());
            return DataMutateResult.SUCCESS;
        }

        synchronized DataMutateResult remove(Node node) {
            Node old = nodes.get(node.getKey());
            if (old == null || !old.equals(node, NodeEqualityPredicate.IGNORE_EXPIRY_TIME)) return DataMutateResult.FAIL_LACKS;
            nodes.remove(node.getKey());
            apply(uuid, node.getKey(), false);
            return DataMutateResult.SUCCESS;
        }

        synchronized Tristate contains(Node node, NodeEqualityPredicate predicate) {
            Node held = nodes.get(node.getKey());
            return held != null && predicate.areEqual(held, node) ? Tristate.of(held.getValue()) : Tristate.UNDEFINED;
        }
    }

    /** A permission node builder: {@code Node.builder(key)} comes here through the NodeBuilderRegistry. */
    private static PermissionNode.Builder builder(String initialKey) {
        String[] key = {initialKey};
        boolean[] value = {true};
        PermissionNode.Builder[] self = new PermissionNode.Builder[1];
        self[0] = proxy(PermissionNode.Builder.class, "PermissionNode.Builder", Map.of(
                "permission/1", args -> {
                    key[0] = (String) args[0];
                    return self[0];
                },
                "value/1", args -> {
                    value[0] = (Boolean) args[0];
                    return self[0];
                },
                "negated/1", args -> {
                    value[0] = !(Boolean) args[0];
                    return self[0];
                },
                "build/0", args -> node(Objects.requireNonNull(key[0], "permission"), value[0])));
        return self[0];
    }

    private static PermissionNode node(String key, boolean value) {
        PermissionNode[] self = new PermissionNode[1];
        Map<String, Function<Object[], Object>> methods = new HashMap<>();
        methods.put("getKey/0", args -> key);
        methods.put("getPermission/0", args -> key);
        methods.put("getValue/0", args -> value);
        methods.put("isWildcard/0", args -> key.endsWith("*"));
        methods.put("hasExpiry/0", args -> false);
        methods.put("hasExpired/0", args -> false);
        methods.put("getExpiry/0", args -> null);
        methods.put("getExpiryDuration/0", args -> null);
        methods.put("getMetadata/1", args -> Optional.empty());
        methods.put("toBuilder/0", args -> builder(key).value(value));
        methods.put("equals/1", args -> args[0] instanceof Node other && key.equals(other.getKey()) && value == other.getValue());
        methods.put("equals/2", args -> {
            Node other = (Node) args[0];
            NodeEqualityPredicate predicate = (NodeEqualityPredicate) args[1];
            boolean ignoreValue = predicate == NodeEqualityPredicate.ONLY_KEY
                    || predicate == NodeEqualityPredicate.IGNORE_VALUE
                    || predicate == NodeEqualityPredicate.IGNORE_EXPIRY_TIME_AND_VALUE
                    || predicate == NodeEqualityPredicate.IGNORE_VALUE_OR_IF_TEMPORARY;
            return key.equals(other.getKey()) && (ignoreValue || value == other.getValue());
        });
        methods.put("hashCode/0", args -> Objects.hash(key, value));
        methods.put("toString/0", args -> "PermissionNode(" + key + "=" + value + ")");
        self[0] = proxy(PermissionNode.class, "PermissionNode", methods);
        return self[0];
    }

    /**
     * An implementation of a LuckPerms API interface: the methods given by "name/parameter count",
     * the interface's default methods as written, anything else unsupported.
     */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, String description, Map<String, Function<Object[], Object>> methods) {
        InvocationHandler handler = (proxy, method, args) -> {
            Object[] arguments = args == null ? new Object[0] : args;
            Function<Object[], Object> implementation = methods.get(method.getName() + "/" + method.getParameterCount());
            if (implementation != null) return implementation.apply(arguments);
            if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) {
                    case "equals" -> proxy == arguments[0];
                    case "hashCode" -> System.identityHashCode(proxy);
                    default -> description;
                };
            }
            if (method.isDefault()) return InvocationHandler.invokeDefault(proxy, method, args);
            throw new UnsupportedOperationException("LuckPerms stand-in does not implement " + description + "." + method.getName());
        };
        return (T) Proxy.newProxyInstance(LuckPermsHost.class.getClassLoader(), new Class<?>[]{type}, handler);
    }
}
