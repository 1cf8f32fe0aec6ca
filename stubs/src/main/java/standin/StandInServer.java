/*
 * The stand-in server (plays the Bukkit host; implements the Bukkit API's Server). It keeps the
 * worlds "world" and "world_nether", the online players, the plug-ins with their plugin.yml
 * commands and permission defaults, and a main thread ("Server thread") that runs 20 ticks a
 * second: each tick runs the scheduler's due tasks, and between ticks it runs what other threads
 * hand it through sync. Commands and events from tests or the console run on that thread.
 *
 * YukinoaAPI's listener is registered at start without a plug-in, as if that library plug-in were
 * loaded.
 *
 * Harness for tests: start, loadPlugin, join, quit, chat, dispatch, tabComplete, callEvent, sync,
 * waitTicks, getConsole, stop. As a program (the shaded jar's main class) it loads one plug-in jar
 * into the current directory's server and runs console lines from stdin until "stop": the lines that
 * stand for a player (PlayerLines), else console commands.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

import pers.tany.yukinoaapi.YukinoaAPI;

public class StandInServer implements Server {
    private static final long TICK_NANOS = 50_000_000L;

    private final File root;
    private final StandInConsole console = new StandInConsole();
    private final ExecutorService async;
    private final StandInScheduler scheduler;
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final PlayerLines playerLines = new PlayerLines(this);
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    private final Map<String, StandInPlayer> players = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private final Object tickLock = new Object();
    private final Thread mainThread = new Thread(this::loop, "Server thread");
    private volatile boolean running = true;
    /** The tick being run, or the last one run between ticks; tasks are scheduled relative to it. */
    private volatile long tick;
    private volatile long completedTick;

    private StandInServer(File root) {
        this.root = root;
        AtomicInteger threads = new AtomicInteger();
        async = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "Async Task Thread - " + threads.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        scheduler = new StandInScheduler(this, async);
        worlds.put("world", new StandInWorld("world"));
        worlds.put("world_nether", new StandInWorld("world_nether"));
    }

    /** Makes a server in root (plug-in data folders go to root/plugins), sets it on Bukkit and starts its main thread. */
    public static StandInServer start(File root) {
        StandInServer server = new StandInServer(root.getAbsoluteFile());
        new File(server.root, "plugins").mkdirs();
        Bukkit.setServer(server);
        // YukinoaAPI, a library plug-in on a real server, is built in: its chat/click/quit listener.
        server.pluginManager.registerEvents(new YukinoaAPI(), null);
        server.mainThread.start();
        return server;
    }

    // ---- the main thread ----

    private void loop() {
        long next = System.nanoTime() + TICK_NANOS;
        while (running) {
            long wait = next - System.nanoTime();
            if (wait <= 0) {
                tick = completedTick + 1;
                scheduler.tick(tick);
                synchronized (tickLock) {
                    completedTick = tick;
                    tickLock.notifyAll();
                }
                next += TICK_NANOS;
                if (System.nanoTime() - next > 20 * TICK_NANOS) next = System.nanoTime();
                continue;
            }
            try {
                Runnable r = queue.poll(wait, TimeUnit.NANOSECONDS);
                if (r != null) r.run();
            } catch (InterruptedException e) {
                // keep ticking; stop() ends the loop
            } catch (Throwable t) {
                log("Exception on the main thread", t);
            }
        }
        for (Runnable r : queue) {
            if (r instanceof Future<?> f) f.cancel(false);
        }
    }

    long currentTick() {
        return tick;
    }

    /** Runs r on the main thread and waits for it (runs it at once when already there). */
    public void sync(Runnable r) {
        sync(() -> {
            r.run();
            return null;
        });
    }

    /** Runs c on the main thread and returns its result; its exception is rethrown here. */
    public <T> T sync(Callable<T> c) {
        if (isPrimaryThread()) {
            try {
                return c.call();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        if (!running) throw new IllegalStateException("The server is stopped");
        FutureTask<T> task = new FutureTask<>(c);
        queue.add(task);
        if (!running) task.cancel(false);
        return await(task);
    }

    private static <T> T await(Future<T> future) {
        try {
            return future.get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException re) throw re;
            if (cause instanceof Error er) throw er;
            throw new RuntimeException(cause);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }

    /** Blocks the calling (non-main) thread until n more ticks have run. */
    public void waitTicks(int n) {
        if (isPrimaryThread()) throw new IllegalStateException("waitTicks would block the main thread");
        long target = tick + n;
        synchronized (tickLock) {
            while (completedTick < target && running) {
                try {
                    tickLock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    // ---- plug-ins ----

    /** Loads the plug-in whose plugin.yml and classes the loader gives, then enables it. */
    public JavaPlugin loadPlugin(ClassLoader loader) {
        return sync(() -> {
            PluginDescriptionFile description;
            try (InputStream in = resource(loader, "plugin.yml")) {
                if (in == null) throw new IllegalArgumentException("No plugin.yml in " + loader);
                description = new PluginDescriptionFile(in);
            }
            JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
                    .getDeclaredConstructor().newInstance();
            plugin.standinInit(this, description, new File(root, "plugins/" + description.getName()), loader,
                    logger(description.getName()));
            pluginManager.add(plugin);
            permissionDefaults.putAll(description.standinPermissionDefaults());
            description.getCommands().forEach((name, entries) -> register(plugin, name, entries));
            pluginManager.enablePlugin(plugin);
            return plugin;
        });
    }

    /** Loads and enables a plug-in jar, in its own class loader whose parent is the server's. */
    public JavaPlugin loadPlugin(File jar) {
        try {
            URL url = jar.getAbsoluteFile().toURI().toURL();
            return loadPlugin(new URLClassLoader(new URL[]{url}, StandInServer.class.getClassLoader()));
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot load " + jar, e);
        }
    }

    /** A jar's own resource (not its parent's), or the given loader's. */
    private static InputStream resource(ClassLoader loader, String name) throws IOException {
        URL url = loader instanceof URLClassLoader u ? u.findResource(name) : loader.getResource(name);
        if (url == null) return null;
        URLConnection connection = url.openConnection();
        connection.setUseCaches(false);
        return connection.getInputStream();
    }

    @SuppressWarnings("unchecked")
    private void register(Plugin plugin, String name, Map<String, Object> entries) {
        PluginCommand command = new PluginCommand(name, plugin);
        Object aliases = entries.get("aliases");
        List<String> list = new ArrayList<>();
        if (aliases instanceof List<?> l) l.forEach(a -> list.add(String.valueOf(a)));
        else if (aliases != null) list.add(aliases.toString());
        if (entries.get("usage") != null) command.setUsage(entries.get("usage").toString());
        commands.putIfAbsent(name.toLowerCase(), command);
        for (String alias : list) commands.putIfAbsent(alias.toLowerCase(), command);
    }

    /** A plug-in's logger: each record goes to the console as "[Name] message". */
    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
        SimpleFormatter formatter = new SimpleFormatter();
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                log("[" + name + "] " + formatter.formatMessage(record), record.getThrown());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    /** plugin.yml's default ("true", "false", "op", "not op") of a declared permission, or null. */
    String permissionDefault(String permission) {
        return permissionDefaults.get(permission);
    }

    // ---- players ----

    /** A player joins: placed at 0.5, 64, 0.5 of the world, then PlayerJoinEvent is fired. */
    public StandInPlayer join(String name, boolean op, String worldName) {
        StandInWorld world = getWorld(worldName);
        if (world == null) throw new IllegalArgumentException("No world " + worldName);
        return sync(() -> {
            if (players.containsKey(name)) throw new IllegalStateException(name + " is already online");
            StandInPlayer player = new StandInPlayer(this, name, op, new Location(world, 0.5, 64, 0.5));
            players.put(name, player);
            world.entities.add(player);
            pluginManager.callEvent(new PlayerJoinEvent(player, "§e" + name + " joined the game"));
            console.sendMessage(name + " joined the game");
            return player;
        });
    }

    /** A player leaves: PlayerQuitEvent, the open inventory closes, then the player is offline. */
    public void quit(Player player) {
        sync(() -> {
            StandInPlayer p = (StandInPlayer) player;
            if (!p.isOnline()) return;
            pluginManager.callEvent(new PlayerQuitEvent(p, "§e" + p.getName() + " left the game"));
            p.closeInventory();
            p.setOnline(false);
            players.remove(p.getName());
            ((StandInWorld) p.getWorld()).entities.remove(p);
            console.sendMessage(p.getName() + " left the game");
        });
    }

    /**
     * A player types a chat line: "/..." runs as that player's command; anything else fires
     * AsyncPlayerChatEvent on a worker thread and, unless cancelled, is shown as "<Name> text" to
     * the console and the recipients.
     */
    public void chat(Player player, String message) {
        if (message.startsWith("/")) {
            dispatch(player, message);
            return;
        }
        AsyncPlayerChatEvent event = callEvent(new AsyncPlayerChatEvent(true, player, message,
                new LinkedHashSet<>(getOnlinePlayers())));
        if (event.isCancelled()) return;
        String line = "<" + player.getName() + "> " + event.getMessage();
        console.sendMessage(line);
        for (Player recipient : event.getRecipients()) recipient.sendMessage(line);
    }

    // ---- commands and events ----

    /**
     * Runs a command line ("banit add use:right", a leading "/" allowed) as the sender on the main
     * thread. Arguments are split on spaces. An unknown command tells the sender and returns
     * false; an exception from the executor is logged, reported to the sender and rethrown.
     */
    public boolean dispatch(CommandSender sender, String commandLine) {
        return sync(() -> {
            String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
            String[] parts = line.split(" ");
            PluginCommand command = parts[0].isEmpty() ? null : getPluginCommand(parts[0]);
            if (command == null) {
                sender.sendMessage("Unknown command. Type \"/help\" for help.");
                return false;
            }
            try {
                command.execute(sender, parts[0].toLowerCase(), Arrays.copyOfRange(parts, 1, parts.length));
            } catch (RuntimeException | Error e) {
                log("Unhandled exception executing command '" + line + "' in plugin "
                        + command.getPlugin().getDescription().getFullName(), e);
                sender.sendMessage("§cAn internal error occurred while attempting to perform this command");
                throw e;
            }
            return true;
        });
    }

    /**
     * Tab completion of a command line on the main thread: without a space, the matching command
     * names and aliases; else the command's TabCompleter with the arguments after the label (a
     * trailing space gives an empty last argument). An empty list when nothing completes.
     */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        return sync(() -> {
            String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
            int space = line.indexOf(' ');
            if (space < 0) {
                List<String> labels = new ArrayList<>();
                for (String label : commands.keySet()) {
                    if (label.startsWith(line.toLowerCase())) labels.add(label);
                }
                Collections.sort(labels);
                return labels;
            }
            String label = line.substring(0, space);
            PluginCommand command = getPluginCommand(label);
            List<String> result = command == null ? null
                    : command.tabComplete(sender, label.toLowerCase(), line.substring(space + 1).split(" ", -1));
            return result == null ? new ArrayList<>() : result;
        });
    }

    /** Fires the event: a synchronous one on the main thread, an asynchronous one on a worker thread. Returns it. */
    public <T extends Event> T callEvent(T event) {
        if (event.isAsynchronous()) {
            await(async.submit(() -> pluginManager.callEvent(event)));
        } else {
            sync(() -> pluginManager.callEvent(event));
        }
        return event;
    }

    /** A line for the console; records and prints it. */
    void log(String message) {
        console.sendMessage(message);
    }

    /** A line for the console plus the throwable's stack trace (on stderr). */
    void log(String message, Throwable thrown) {
        console.sendMessage(message);
        if (thrown != null) thrown.printStackTrace();
    }

    /** Disables the plug-ins (last loaded first), takes the players offline and stops the threads. */
    public void stop() {
        if (!running) return;
        sync(() -> {
            List<Plugin> plugins = pluginManager.getPlugins();
            Collections.reverse(plugins);
            for (Plugin plugin : plugins) pluginManager.disablePlugin(plugin);
            for (StandInPlayer player : getOnlinePlayers()) player.setOnline(false);
            players.clear();
        });
        YukinoaAPI.releaseAll();
        running = false;
        try {
            mainThread.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        async.shutdownNow();
        synchronized (tickLock) {
            tickLock.notifyAll();
        }
    }

    // ---- Server ----

    public StandInConsole getConsole() {
        return console;
    }

    @Override
    public StandInConsole getConsoleSender() {
        return console;
    }

    @Override
    public String getName() {
        return "StandIn";
    }

    @Override
    public String getVersion() {
        return "1.0 (MC: 1.20.4)";
    }

    @Override
    public boolean getOnlineMode() {
        return false;
    }

    @Override
    public Collection<StandInPlayer> getOnlinePlayers() {
        synchronized (players) {
            return new ArrayList<>(players.values());
        }
    }

    @Override
    public StandInWorld getWorld(String name) {
        return worlds.get(name);
    }

    @Override
    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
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
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    // ---- the console program ----

    /** java -jar stubs-1.0-server.jar <plugin jar>: a server in the current directory, console lines from stdin. */
    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("Usage: java -jar stubs-1.0-server.jar <plugin jar>");
            System.exit(2);
        }
        StandInServer server = start(new File("."));
        try {
            server.loadPlugin(new File(args[0]));
        } catch (RuntimeException e) {
            server.log("Could not load '" + args[0] + "'", e);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && server.runLine(line)) {
            // next line
        }
        server.stop();
        System.exit(0);
    }

    /** Runs one console line: a player line (see PlayerLines), else a console command; returns false for "stop". */
    boolean runLine(String line) {
        line = line.trim();
        if (line.isEmpty()) return true;
        if (line.equalsIgnoreCase("stop") || line.equalsIgnoreCase("/stop")) return false;
        if (playerLines.run(line)) return true;
        try {
            dispatch(console, line);
        } catch (RuntimeException | Error e) {
            // already logged by dispatch
        }
        return true;
    }
}
