// Stand-in for a Paper server (CraftServer): worlds, players, plugins, commands, scheduler and services, run 20 ticks a second.
package standin.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.advancement.Advancement;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import standin.hosts.Hosts;

public class StandInServer implements Server {

    private static final long TICK_NANOS = 50_000_000L;
    private static volatile StandInServer instance;

    private final Path runDir;
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    private final Map<String, StandInPlayer> online = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<UUID, StandInPlayer> known = Collections.synchronizedMap(new LinkedHashMap<>());
    private final StandInScheduler scheduler = new StandInScheduler();
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInServicesManager servicesManager = new StandInServicesManager();
    private final Map<NamespacedKey, Advancement> advancements = StandInAdvancement.vanilla();
    private final Map<String, CommandEntry> commands = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> permissions = new LinkedHashMap<>();
    private final ConsoleSender consoleSender = new ConsoleSender();
    private final LinkedBlockingQueue<Runnable> jobs = new LinkedBlockingQueue<>();
    private final Thread mainThread;
    private final ConsoleLines lines = new ConsoleLines(this);
    private volatile boolean running = true;

    /** A plugin.yml command with the entries the server itself checks. */
    record CommandEntry(PluginCommand command, String usage, String permission, String permissionMessage) {
    }

    private StandInServer(Path runDir) {
        this.runDir = runDir;
        worlds.put("world", new StandInWorld("world", World.Environment.NORMAL));
        worlds.put("world_nether", new StandInWorld("world_nether", World.Environment.NETHER));
        worlds.put("world_the_end", new StandInWorld("world_the_end", World.Environment.THE_END));
        mainThread = new Thread(this::loop, "Server thread");
        mainThread.setDaemon(true);
    }

    /**
     * Starts the server: worlds, the host plugins not left out, then each plugin jar (or, with none, the plugin
     * whose plugin.yml is on the context class path), data folders under runDir/plugins.
     */
    public static StandInServer start(Path runDir, Set<String> leftOut, URL... pluginJars) {
        StandInServer server = new StandInServer(runDir);
        instance = server;
        Bukkit.setServer(server);
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        server.mainThread.setContextClassLoader(context);
        server.mainThread.start();
        server.onMain(() -> {
            Console.print("[server] Starting stand-in Paper server (" + server.getVersion() + ")");
            Hosts.load(leftOut);
            List<Plugin> loaded = new ArrayList<>();
            if (pluginJars.length == 0) {
                loaded.add(server.loadPlugin(null, context));
            }
            for (URL jar : pluginJars) {
                loaded.add(server.loadPlugin(jar, new URLClassLoader(new URL[] {jar}, StandInServer.class.getClassLoader())));
            }
            for (Plugin plugin : loaded) {
                if (plugin != null) {
                    server.pluginManager.enablePlugin(plugin);
                }
            }
            Console.print("[server] Done: worlds " + String.join(", ", server.worlds.keySet()));
            return null;
        });
        return server;
    }

    public static StandInServer get() {
        return instance;
    }

    // ---- main thread ----

    private void loop() {
        long nextTick = System.nanoTime() + TICK_NANOS;
        while (running) {
            long now = System.nanoTime();
            if (now >= nextTick) {
                scheduler.tick();
                nextTick += TICK_NANOS;
                if (now - nextTick > 20 * TICK_NANOS) {
                    nextTick = now + TICK_NANOS;
                }
                continue;
            }
            try {
                Runnable job = jobs.poll(nextTick - now, TimeUnit.NANOSECONDS);
                if (job != null) {
                    job.run();
                }
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    /** Runs the job on the main thread between ticks and waits for it. */
    <T> T onMain(java.util.concurrent.Callable<T> job) {
        if (isPrimaryThread()) {
            try {
                return job.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        if (!running) {
            throw new IllegalStateException("The server has stopped");
        }
        FutureTask<T> task = new FutureTask<>(job);
        jobs.add(task);
        try {
            return task.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        }
    }

    /** Waits until the given number of ticks has passed (the tasks due by then have run). */
    void waitTicks(long ticks) {
        if (!running) {
            throw new IllegalStateException("The server has stopped");
        }
        CountDownLatch latch = scheduler.afterTicks(ticks);
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Runs one console line (on the main thread; `wait N` lets N ticks pass, `chat` fires off the main thread)
     * and returns everything printed meanwhile.
     */
    public String run(String consoleLine) {
        StringBuilder capture = Console.openCapture();
        try {
            lines.run(consoleLine);
        } catch (RuntimeException e) {
            log(Level.SEVERE, "Console line failed: " + consoleLine, e);
        }
        return Console.closeCapture(capture);
    }

    /** Disables the plugins (ours first, then the hosts), stops the hosts' services and the threads. */
    public void stop() {
        if (!running) {
            return;
        }
        onMain(() -> {
            Console.print("[server] Stopping server");
            List<Plugin> plugins = pluginManager.all();
            Collections.reverse(plugins);
            for (Plugin plugin : plugins) {
                pluginManager.disablePlugin(plugin);
            }
            Hosts.shutdown();
            for (StandInPlayer player : onlinePlayers()) {
                player.setOnline(false);
            }
            online.clear();
            running = false;
            return null;
        });
        try {
            mainThread.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        scheduler.shutdown();
        Console.print("[server] Stopped");
    }

    // ---- plugins ----

    /** Reads plugin.yml, creates the main class in its loader, init, onLoad, registers its commands and permissions. */
    private Plugin loadPlugin(URL jar, ClassLoader loader) {
        PluginDescriptionFile description;
        try {
            URL yml = loader instanceof URLClassLoader urls && jar != null ? urls.findResource("plugin.yml")
                    : loader.getResource("plugin.yml");
            if (yml == null) {
                Console.print("[server] SEVERE: Could not load " + (jar == null ? "the class path" : jar)
                        + ": no plugin.yml");
                return null;
            }
            try (InputStream in = yml.openStream()) {
                description = PluginDescriptionFile.load(in);
            }
        } catch (IOException | RuntimeException e) {
            log(Level.SEVERE, "Could not load " + jar + ": invalid plugin.yml", e);
            return null;
        }
        try {
            Class<?> main = Class.forName(description.getMain(), true, loader);
            JavaPlugin plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
            plugin.init(description, new File(runDir.toFile(), "plugins/" + description.getName()), loader);
            attachLogger(plugin);
            plugin.getLogger().info("Loading server plugin " + StandInPluginManager.fullName(plugin));
            plugin.onLoad();
            register(plugin);
            return plugin;
        } catch (Throwable e) {
            log(Level.SEVERE, "Could not load " + (jar == null ? description.getName() : jar.toString()), e);
            return null;
        }
    }

    /** Init, register and enable a host plugin (Hosts.load calls this for each host). */
    public void addHostPlugin(JavaPlugin plugin, String name, String version) {
        PluginDescriptionFile description = new PluginDescriptionFile(name, version, plugin.getClass().getName());
        plugin.init(description, new File(runDir.toFile(), "plugins/" + name), plugin.getClass().getClassLoader());
        attachLogger(plugin);
        register(plugin);
        pluginManager.enablePlugin(plugin);
    }

    private void register(Plugin plugin) {
        pluginManager.add(plugin);
        PluginDescriptionFile description = plugin.getDescription();
        synchronized (permissions) {
            description.getPermissions().forEach((node, entry) -> permissions.put(node.toLowerCase(), entry));
        }
        for (Map.Entry<String, Map<String, Object>> entry : description.getCommands().entrySet()) {
            Map<String, Object> values = entry.getValue();
            PluginCommand command = new PluginCommand(entry.getKey(), plugin);
            List<String> aliases = new ArrayList<>();
            Object aliasValue = values.get("aliases");
            if (aliasValue instanceof List<?> list) {
                list.forEach(a -> aliases.add(String.valueOf(a)));
            } else if (aliasValue != null) {
                aliases.add(String.valueOf(aliasValue));
            }
            command.setAliases(aliases);
            CommandEntry commandEntry = new CommandEntry(command, (String) values.get("usage"),
                    (String) values.get("permission"), (String) values.get("permission-message"));
            synchronized (commands) {
                String lower = entry.getKey().toLowerCase();
                commands.putIfAbsent(lower, commandEntry);
                commands.put(plugin.getName().toLowerCase() + ":" + lower, commandEntry);
                for (String alias : aliases) {
                    commands.putIfAbsent(alias.toLowerCase(), commandEntry);
                }
            }
        }
    }

    /** Prints the plugin's log records as "[Name] LEVEL: message" (and their stack traces). */
    private static void attachLogger(Plugin plugin) {
        Logger logger = plugin.getLogger();
        logger.setUseParentHandlers(false);
        for (Handler handler : logger.getHandlers()) {
            if (handler instanceof PluginLogHandler) {
                logger.removeHandler(handler);
            }
        }
        logger.addHandler(new PluginLogHandler(plugin.getName()));
    }

    private static final class PluginLogHandler extends Handler {

        private final String prefix;

        PluginLogHandler(String name) {
            this.prefix = "[" + name + "] ";
        }

        @Override
        public void publish(LogRecord record) {
            if (!isLoggable(record)) {
                return;
            }
            String message = record.getMessage();
            if (record.getParameters() != null && record.getParameters().length > 0) {
                message = java.text.MessageFormat.format(message, record.getParameters());
            }
            Console.print(prefix + record.getLevel().getName() + ": " + message);
            printStackTrace(record.getThrown());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    }

    /** A server log line "[server] LEVEL: message", with the stack trace when there is one. */
    static void log(Level level, String message, Throwable thrown) {
        Console.print("[server] " + level.getName() + ": " + message);
        printStackTrace(thrown);
    }

    private static void printStackTrace(Throwable thrown) {
        if (thrown == null) {
            return;
        }
        StringWriter trace = new StringWriter();
        thrown.printStackTrace(new PrintWriter(trace));
        for (String line : trace.toString().split("\\R")) {
            Console.print(line);
        }
    }

    Map<String, Map<String, Object>> declaredPermissions() {
        synchronized (permissions) {
            return new LinkedHashMap<>(permissions);
        }
    }

    // ---- commands ----

    @Override
    public PluginCommand getPluginCommand(String name) {
        synchronized (commands) {
            CommandEntry entry = commands.get(name.toLowerCase());
            return entry == null ? null : entry.command();
        }
    }

    CommandEntry commandEntry(String label) {
        synchronized (commands) {
            return commands.get(label.toLowerCase());
        }
    }

    List<String> commandLabels() {
        synchronized (commands) {
            return new ArrayList<>(commands.keySet());
        }
    }

    /**
     * Runs a command line as the sender: unknown commands get "Unknown command", a plugin.yml permission is
     * checked, and an executor answering false gets the plugin.yml usage.
     */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ");
        String label = parts[0];
        String[] args = java.util.Arrays.copyOfRange(parts, 1, parts.length);
        CommandEntry entry = commandEntry(label);
        if (entry == null && vanillaCommand(sender, label.toLowerCase().replace("minecraft:", ""), args)) {
            return true;
        }
        if (entry == null || label.isEmpty()) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        if (entry.permission() != null && !sender.hasPermission(entry.permission())) {
            sender.sendMessage(entry.permissionMessage() != null ? entry.permissionMessage()
                    : "§cI'm sorry, but you do not have permission to perform this command. Please contact the server "
                    + "administrators if you believe that this is in error.");
            return true;
        }
        PluginCommand command = entry.command();
        boolean ok;
        try {
            if (!command.getPlugin().isEnabled()) {
                throw new IllegalStateException("Cannot execute command '" + label + "' in plugin "
                        + StandInPluginManager.fullName(command.getPlugin()) + " - plugin is disabled.");
            }
            ok = command.execute(sender, label, args);
        } catch (Throwable e) {
            log(Level.SEVERE, "Unhandled exception executing command '" + label + "' in plugin "
                    + StandInPluginManager.fullName(command.getPlugin()), e);
            sender.sendMessage("§cAn internal error occurred while attempting to perform this command");
            return false;
        }
        if (!ok && entry.usage() != null && !entry.usage().isEmpty()) {
            sender.sendMessage(entry.usage().replace("<command>", label));
        }
        return ok;
    }

    static boolean isVanillaCommand(String label) {
        String name = label.toLowerCase().replace("minecraft:", "");
        return name.equals("give") || name.equals("say");
    }

    /** The vanilla commands reward lines use: give <player> <item> [count] and say <message> (operators only). */
    private boolean vanillaCommand(CommandSender sender, String label, String[] args) {
        if (!isVanillaCommand(label)) {
            return false;
        }
        if (!sender.isOp()) {
            sender.sendMessage("Unknown or incomplete command");
            return true;
        }
        if (label.equals("say")) {
            broadcastMessage("[" + (sender instanceof Player ? sender.getName() : "Server") + "] " + String.join(" ", args));
            return true;
        }
        StandInPlayer target = args.length >= 2 ? (StandInPlayer) getPlayerExact(args[0]) : null;
        org.bukkit.Material material = null;
        try {
            material = args.length >= 2 ? org.bukkit.Material.valueOf(args[1].replace("minecraft:", "").toUpperCase()) : null;
        } catch (IllegalArgumentException ignored) {
            // answered below
        }
        int count;
        try {
            count = args.length >= 3 ? Integer.parseInt(args[2]) : 1;
        } catch (NumberFormatException e) {
            count = -1;
        }
        if (target == null || material == null || count < 1) {
            sender.sendMessage(target == null && args.length >= 1 ? "No player was found"
                    : "Usage: give <player> <item> [count]");
            return true;
        }
        target.getInventory().addItem(new org.bukkit.inventory.ItemStack(material, count)).values()
                .forEach(rest -> target.getWorld().dropItemNaturally(target.getLocation(), rest));
        sender.sendMessage("Gave " + count + " [" + material + "] to " + target.getName());
        return true;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return consoleSender;
    }

    /** The console: every permission, messages printed as "[console] ...". */
    static final class ConsoleSender implements ConsoleCommandSender {

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public void sendMessage(String message) {
            for (String line : String.valueOf(message).split("\n", -1)) {
                Console.print("[console] " + line);
            }
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public boolean isOp() {
            return true;
        }

        @Override
        public void setOp(boolean value) {
            throw new UnsupportedOperationException("Cannot change operator status of server console");
        }
    }

    @Override
    public int broadcastMessage(String message) {
        for (String line : String.valueOf(message).split("\n", -1)) {
            Console.print("[broadcast] " + line);
        }
        return online.size();
    }

    // ---- players ----

    List<StandInPlayer> onlinePlayers() {
        synchronized (online) {
            return new ArrayList<>(online.values());
        }
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableList(onlinePlayers());
    }

    /** The player coming online: known players come back with what they had, new ones start at the world spawn. */
    StandInPlayer connect(String name) {
        UUID uuid = StandInPlayer.offlineUuid(name);
        StandInPlayer player = known.computeIfAbsent(uuid, id -> new StandInPlayer(name, worlds.get("world").getSpawnLocation()));
        player.setOnline(true);
        online.put(name.toLowerCase(), player);
        return player;
    }

    void disconnect(StandInPlayer player) {
        player.closeInventory();
        player.setOnline(false);
        online.remove(player.getName().toLowerCase());
    }

    /** The online player whose name starts with the given text (exact name first), as Bukkit.getPlayer does. */
    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) {
            return exact;
        }
        String lower = name.toLowerCase();
        Player found = null;
        int delta = Integer.MAX_VALUE;
        for (StandInPlayer player : onlinePlayers()) {
            if (player.getName().toLowerCase().startsWith(lower)) {
                int d = player.getName().length() - lower.length();
                if (d < delta) {
                    found = player;
                    delta = d;
                }
            }
        }
        return found;
    }

    @Override
    public Player getPlayer(UUID id) {
        StandInPlayer player = known.get(id);
        return player != null && player.isOnline() ? player : null;
    }

    @Override
    public Player getPlayerExact(String name) {
        return online.get(name.toLowerCase());
    }

    /** A player who has been on this server, or an offline player of that UUID without a name. */
    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        StandInPlayer player = known.get(id);
        return player != null ? player : new UnknownPlayer(id);
    }

    private record UnknownPlayer(UUID id) implements OfflinePlayer {

        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public String getName() {
            return null;
        }

        @Override
        public boolean isOnline() {
            return false;
        }

        @Override
        public boolean isOp() {
            return false;
        }

        @Override
        public void setOp(boolean value) {
        }

        @Override
        public Player getPlayer() {
            return null;
        }
    }

    // ---- worlds, inventories, advancements ----

    @Override
    public World getWorld(String name) {
        return worlds.get(name);
    }

    @Override
    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size % 9 != 0 || size < 9 || size > 54) {
            throw new IllegalArgumentException("Chest inventory size must be a multiple of 9 from 9 to 54, not " + size);
        }
        return new StandInInventory(InventoryType.CHEST, size, owner, title);
    }

    @Override
    public Iterator<Advancement> advancementIterator() {
        return Collections.unmodifiableCollection(advancements.values()).iterator();
    }

    @Override
    public Advancement getAdvancement(NamespacedKey key) {
        return key == null ? null : advancements.get(key);
    }

    // ---- the rest of the Server interface ----

    @Override
    public String getName() {
        return "Paper";
    }

    @Override
    public String getVersion() {
        return "stand-in (MC: 1.21.4)";
    }

    @Override
    public boolean getOnlineMode() {
        return false;
    }

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public StandInServicesManager getServicesManager() {
        return servicesManager;
    }

    Path runDir() {
        return runDir;
    }
}
