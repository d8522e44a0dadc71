/* Stand-in for the Paper server, not the real one: the host's part that ServerBridge needs. */
package stubs.paper;

import io.papermc.paper.advancement.AdvancementDisplay;
import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;
import java.util.logging.Logger;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * A small game server: one main thread ticks 20 times a second and runs the scheduled tasks, the
 * console lines and the events they fire. Every message a player or the console receives goes to
 * {@code out} as one plain line, {@code [who] text}.
 */
public final class StandInServer implements Server {
    static final Logger LOG = Logger.getLogger("Server");
    private static final long TICK_NANOS = 50_000_000L;
    /** About 1, 5 and 15 minutes, in ticks. */
    private static final double[] TPS_SPANS = { 1200, 6000, 18000 };

    /** A whitelist entry. */
    public record Profile(String name, UUID id) implements OfflinePlayer {
        @Override public String getName() { return name; }
        @Override public UUID getUniqueId() { return id; }
    }

    /** How an advancement shows. */
    public record Display(Component title, Component description, boolean doesAnnounceToChat,
                          boolean isHidden) implements AdvancementDisplay {}

    private final File root;
    private final List<File> pluginFiles;
    private final Consumer<String> out;
    private final StandInPluginManager plugins;
    final StandInScheduler scheduler = new StandInScheduler();
    private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private final Map<String, StandInPlayer> online = new ConcurrentHashMap<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final Map<String, Profile> whitelist = new LinkedHashMap<>();
    private final ConsoleCommandSender console;
    private final Thread thread;
    private final CompletableFuture<Void> stopped = new CompletableFuture<>();
    private volatile boolean running = true;
    private final double[] tps = { 20, 20, 20 };
    private final long[] tickNanos = new long[100];
    private long ticks;

    /** root is the server folder (plugin data goes to root/plugins); pluginFiles are plugin jars or class folders. */
    public StandInServer(File root, List<File> pluginFiles, Consumer<String> out) {
        this.root = root;
        this.pluginFiles = pluginFiles;
        this.out = out;
        this.plugins = new StandInPluginManager(scheduler);
        this.console = new Sender("console", c -> print("console", c));
        this.thread = new Thread(this::loop, "Server thread");
    }

    /** Loads and enables the plugins on the main thread, then ticks until {@code stop}. */
    public void start() {
        Bukkit.setServer(this);
        queue.add(() -> plugins.loadAndEnable(pluginFiles, new File(root, "plugins")));
        thread.start();
    }

    /** Runs the task on the main thread; the future completes once it ran. */
    public CompletableFuture<Void> submit(Runnable task) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        queue.add(() -> {
            try {
                task.run();
                done.complete(null);
            } catch (RuntimeException e) {
                done.completeExceptionally(e);
                throw e;
            }
        });
        return done;
    }

    /** Runs one console line on the main thread. */
    public CompletableFuture<Void> console(String line) {
        return submit(() -> handle(line.trim()));
    }

    /** Completes when the server stopped after {@code stop}. */
    public CompletableFuture<Void> stopped() {
        return stopped;
    }

    private void loop() {
        long last = System.nanoTime();
        while (running) {
            long start = System.nanoTime();
            // The real rate of ticks, averaged over about 1, 5 and 15 minutes.
            double now = 1e9 / Math.max(1, start - last);
            for (int i = 0; i < 3; i++) tps[i] += (now - tps[i]) / TPS_SPANS[i];
            last = start;
            for (Runnable r; running && (r = queue.poll()) != null; ) {
                try {
                    r.run();
                } catch (RuntimeException e) {
                    console.sendMessage(Component.text(String.valueOf(e.getMessage())));
                }
            }
            if (running) scheduler.tick();
            tickNanos[(int) (ticks++ % tickNanos.length)] = System.nanoTime() - start;
            long sleep = start + TICK_NANOS - System.nanoTime();
            if (sleep > 0) {
                try {
                    Thread.sleep(sleep / 1_000_000, (int) (sleep % 1_000_000));
                } catch (InterruptedException e) {
                    running = false;
                }
            }
        }
        stopped.complete(null);
    }

    private void handle(String line) {
        String[] w = line.split(" ", 3);
        switch (w[0]) {
            case "join" -> {
                if (online.containsKey(key(w[1]))) throw new IllegalArgumentException(w[1] + " is already online");
                StandInPlayer p = new StandInPlayer(this, w[1], offlineId(w[1]));
                online.put(key(w[1]), p);
                LOG.info(w[1] + " joined the game");
                plugins.callEvent(new PlayerJoinEvent(p));
            }
            case "quit" -> {
                StandInPlayer p = player(w[1]);
                plugins.callEvent(new PlayerQuitEvent(p));
                online.remove(key(w[1]));
                p.online = false;
                LOG.info(w[1] + " left the game");
            }
            case "chat" -> {
                // AsyncChatEvent is called here on the main thread, with the rest of the line as
                // the message, whereas Paper fires it off the main thread.
                AsyncChatEvent e = new AsyncChatEvent(player(w[1]), Component.text(rest(w)));
                plugins.callEvent(e);
                if (!e.isCancelled()) sendMessage(Component.text("<" + w[1] + "> " + rest(w)));
            }
            case "die" -> plugins.callEvent(new PlayerDeathEvent(player(w[1]),
                    w.length > 2 ? Component.text(w[2]) : null));
            case "advancement" -> {
                // No title: an advancement without a display, as a recipe unlock is.
                AdvancementDisplay d = w.length > 2
                        ? new Display(Component.text(w[2]), Component.empty(), true, false) : null;
                plugins.callEvent(new PlayerAdvancementDoneEvent(player(w[1]), () -> d));
            }
            case "as" -> dispatchCommand(player(w[1]), rest(w));
            case "tab" -> {
                // A name that is not online completes as the console would.
                CommandSender sender = online.containsKey(key(w[1])) ? player(w[1]) : console;
                String[] args = rest(w).split(" ", -1);
                PluginCommand c = getPluginCommand(args[0]);
                List<String> options = c == null ? List.of()
                        : c.tabComplete(sender, args[0], Arrays.copyOfRange(args, 1, args.length));
                print(w[1], Component.text("completions: " + String.join(", ", options)));
            }
            default -> dispatchCommand(console, line);
        }
    }

    private static String rest(String[] w) {
        return w.length > 2 ? w[2] : "";
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    private static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private StandInPlayer player(String name) {
        StandInPlayer p = online.get(key(name));
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    void print(String who, Component message) {
        out.accept("[" + who + "] " + PlainTextComponentSerializer.plainText().serialize(message));
    }

    /** Ops have every permission; others those that plugin.yml gives by default. */
    boolean hasPermission(String player, String permission) {
        return plugins.permitted(permission, ops.contains(key(player)));
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        String label = parts[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        PluginCommand command = getPluginCommand(label);
        if (command != null) {
            command.execute(sender, label, args);
            return true;
        }
        // Besides plugin commands, only whitelist, op and stop are known here; every other vanilla
        // command of Paper gets the unknown-command reply instead of running.
        if (!List.of("whitelist", "op", "stop").contains(label)) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return false;
        }
        if (!sender.hasPermission("minecraft.command." + label)) {
            sender.sendMessage(Component.text("You do not have permission to use this command"));
            return true;
        }
        sender.sendMessage(Component.text(vanilla(label, args)));
        return true;
    }

    /** The server's own commands; returns their feedback. */
    private String vanilla(String label, String[] args) {
        if (label.equals("stop")) {
            // Stopping here only ends the tick loop and disables the plugins; Paper also kicks the
            // players and saves the worlds before it shuts down.
            running = false;
            plugins.disableAll();
            return "Stopping the server";
        }
        if (label.equals("op") && args.length == 1) {
            ops.add(key(args[0]));
            return "Made " + args[0] + " a server operator";
        }
        String name = args.length == 2 ? args[1] : null;
        synchronized (whitelist) {
            switch (label.equals("whitelist") && args.length > 0 ? args[0] : "") {
                case "list" -> {
                    return whitelist.isEmpty() ? "There are no whitelisted players"
                            : "There are " + whitelist.size() + " whitelisted player(s): " + String.join(", ",
                            whitelist.values().stream().map(Profile::name).toList());
                }
                case "add" -> {
                    if (name != null) {
                        // A new entry takes the offline-mode UUID derived from the name, with no
                        // profile lookup, whereas Paper on an online-mode server resolves the
                        // account's profile.
                        return whitelist.putIfAbsent(key(name), new Profile(name, offlineId(name))) == null
                                ? "Added " + name + " to the whitelist" : "Player is already whitelisted";
                    }
                }
                case "remove" -> {
                    if (name != null) {
                        return whitelist.remove(key(name)) != null
                                ? "Removed " + name + " from the whitelist" : "Player is not whitelisted";
                    }
                }
                default -> { }
            }
        }
        return "Usage: " + label + (label.equals("op") ? " <name>" : " add <name> | remove <name> | list");
    }

    @Override
    public Iterable<? extends Audience> audiences() {
        List<Audience> all = new ArrayList<>(online.values());
        all.add(console);
        return all;
    }

    @Override
    public StandInPluginManager getPluginManager() {
        return plugins;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return scheduler;
    }

    @Override
    public String getMinecraftVersion() {
        // A fixed string here, whereas Paper reports the Minecraft version it is running.
        return "1.21.4";
    }

    @Override
    public String getName() {
        return "Paper stand-in";
    }

    @Override
    public int getMaxPlayers() {
        // Always 20 here, whereas Paper returns the player limit set in its server settings.
        return 20;
    }

    @Override
    public Player getPlayer(UUID id) {
        return online.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online.values());
    }

    @Override
    public double[] getTPS() {
        return tps.clone();
    }

    @Override
    public double getAverageTickTime() {
        long n = Math.min(ticks, tickNanos.length);
        return n == 0 ? 0 : Arrays.stream(tickNanos).limit(n).sum() / (n * 1e6);
    }

    @Override
    public List<World> getWorlds() {
        // A single world named world, made anew on each call, whereas Paper returns the worlds it
        // has loaded.
        return List.of(() -> "world");
    }

    @Override
    public Set<OfflinePlayer> getWhitelistedPlayers() {
        synchronized (whitelist) {
            return new LinkedHashSet<>(whitelist.values());
        }
    }

    @Override
    public CommandSender createCommandSender(Consumer<? super Component> feedback) {
        return new Sender("feedback", feedback);
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return plugins.command(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /** The console and the senders of createCommandSender: every permission, feedback to a consumer. */
    private record Sender(String name, Consumer<? super Component> feedback) implements ConsoleCommandSender {
        @Override public String getName() { return name; }
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public void sendMessage(Component message) { feedback.accept(message); }
    }
}
