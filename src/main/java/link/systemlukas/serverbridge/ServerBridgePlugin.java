/*
 * Starts the plugin: it validates config.yml, builds a Runtime (settings plus messages) and wires
 * the chat, whitelist, link and snapshot services around one BridgeClient. Most components read
 * configuration through a `() -> runtime` supplier, so a reload that swaps the field reaches them
 * without rewiring. The bridge does its network work on one daemon IO thread over a shared
 * HttpClient. Enabling registers listeners and commands, starts periodic snapshots and only then
 * starts the client. Disabling stops the client before shutting down its executor and HTTP client.
 */
package link.systemlukas.serverbridge;

import com.google.gson.JsonObject;

import java.net.http.HttpClient;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import link.systemlukas.serverbridge.bridge.BridgeClient;
import link.systemlukas.serverbridge.bridge.JdkWebSocketTransport;
import link.systemlukas.serverbridge.command.AdminCommand;
import link.systemlukas.serverbridge.command.LinkCommand;
import link.systemlukas.serverbridge.config.ConfigLoader;
import link.systemlukas.serverbridge.config.LoadResult;
import link.systemlukas.serverbridge.config.Runtime;
import link.systemlukas.serverbridge.listener.GameListener;
import link.systemlukas.serverbridge.service.BackendHandler;
import link.systemlukas.serverbridge.service.ChatRelay;
import link.systemlukas.serverbridge.service.LinkService;
import link.systemlukas.serverbridge.service.Scheduling;
import link.systemlukas.serverbridge.service.SnapshotService;
import link.systemlukas.serverbridge.service.StreakHook;
import link.systemlukas.serverbridge.service.WhitelistService;
import link.systemlukas.serverbridge.util.Messages;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/** Entry point and composition root. Loads config, wires all services, and registers Bukkit
 *  components. */
public final class ServerBridgePlugin extends JavaPlugin {

    /**
     * Volatile because reload replaces it while suppliers handed to services and commands read it
     * from other threads.
     */
    private volatile Runtime runtime;
    private BridgeClient client;
    private StreakHook streakHook;
    private ScheduledExecutorService io;
    private HttpClient http;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Nothing is built until validation passes, so a bad config leaves client, io and http
        // null, and onDisable copes with that.
        LoadResult loaded = loadConfig();
        if (!loaded.ok()) {
            getLogger().severe("config.yml has " + loaded.errors().size()
                + " problem(s), ServerBridge stays off:");
            loaded.errors().forEach(e -> getLogger().severe("  " + e));
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        runtime = new Runtime(loaded.settings(),
            Messages.load(this, loaded.settings().language(), getLogger()));

        // One thread keeps all BridgeClient connection state single-threaded, and as a daemon it
        // cannot keep the JVM alive.
        io = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "ServerBridge-IO");
            t.setDaemon(true);
            return t;
        });
        http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

        Scheduling scheduling = new Scheduling(this);
        ChatRelay chat = new ChatRelay(() -> runtime, scheduling);
        WhitelistService whitelist = new WhitelistService(scheduling, getLogger());
        // The transport supplier gives each connection attempt a fresh JdkWebSocketTransport on
        // the shared HttpClient, and serverInfo is called again for every hello.
        client = new BridgeClient(runtime.settings().bridge(), io,
            () -> new JdkWebSocketTransport(http), getLogger(),
            System::currentTimeMillis, new Random(), this::serverInfo);
        SnapshotService snapshots = new SnapshotService(client, scheduling);
        LinkService links = new LinkService(client, () -> runtime, scheduling);
        // Set before client.start(), so frames reach these services rather than the client's no-op
        // default handler.
        client.setHandler(new BackendHandler(chat, whitelist, links, snapshots));
        Bukkit.getPluginManager().registerEvents(
            new GameListener(client, () -> runtime, snapshots, links), this);
        streakHook = new StreakHook(this, client, () -> runtime, getLogger());
        streakHook.register();

        PluginCommand linkCmd = getCommand("link");
        PluginCommand unlinkCmd = getCommand("unlink");
        PluginCommand adminCmd = getCommand("serverbridge");
        // Checked after the client and listeners exist, so this path also leaves it to onDisable
        // to stop the client.
        if (linkCmd == null || unlinkCmd == null || adminCmd == null) {
            getLogger().severe("plugin.yml is missing a command, refusing to start");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        linkCmd.setExecutor(new LinkCommand(links, () -> runtime, false));
        unlinkCmd.setExecutor(new LinkCommand(links, () -> runtime, true));
        AdminCommand admin = new AdminCommand(
            this, client, () -> runtime, () -> streakHook.active());
        adminCmd.setExecutor(admin);
        adminCmd.setTabCompleter(admin);

        // Snapshots sent before the handshake finishes are dropped, because send returns false
        // until the client is READY.
        snapshots.startPeriodic(runtime.settings().bridge().snapshotSeconds());
        client.start();
    }

    @Override
    public void onDisable() {
        // The client stops first, because its stop runs a teardown task on io and waits up to 2 s
        // for it; shutting io down first would reject that task.
        if (client != null) client.stop();
        if (io != null) io.shutdownNow();
        if (http != null) http.shutdownNow();
    }

    /** Rebuilds the runtime from config.yml. Reconfigures the client only when the bridge section
     *  changed. Returns the validation errors, empty on success. */
    public List<String> reload() {
        reloadConfig();
        LoadResult loaded = loadConfig();
        // On invalid config the current runtime stays in place and the errors go back to the
        // caller.
        if (!loaded.ok()) return loaded.errors();
        Runtime next = new Runtime(loaded.settings(),
            Messages.load(this, loaded.settings().language(), getLogger()));
        // Messages are always rebuilt. The connection is torn down and redialled only when the
        // bridge record differs by equals, so a language-only change keeps the socket open.
        boolean bridgeChanged = !next.settings().bridge().equals(runtime.settings().bridge());
        this.runtime = next;
        if (bridgeChanged) client.reconfigure(next.settings().bridge());
        return List.of();
    }

    private LoadResult loadConfig() {
        // Passing System::getenv lets environment variables such as SERVERBRIDGE_SECRET take part
        // in loading.
        return ConfigLoader.load(getConfig(), System::getenv);
    }

    private JsonObject serverInfo() {
        JsonObject info = new JsonObject();
        info.addProperty("mc", Bukkit.getMinecraftVersion());
        info.addProperty("software", Bukkit.getName());
        info.addProperty("plugin", getPluginMeta().getVersion());
        info.addProperty("folia", isFolia());
        info.addProperty("maxPlayers", Bukkit.getMaxPlayers());
        return info;
    }

    /**
     * Reports whether the Folia region server class is on the classpath, which serverInfo sends as
     * "folia".
     */
    private static boolean isFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
