package link.systemlukas.serverbridge;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import link.systemlukas.serverbridge.config.Settings;

import stubs.backend.Backend;
import stubs.paper.StandInServer;

/**
 * Starts the plug-in as the run command does: the backend stand-in on a free loopback port, and
 * the Paper stand-in in a temporary folder with the plug-in from target/classes, its config.yml
 * pointing at that backend with a test secret.
 */
public final class Harness implements AutoCloseable {
    public static final String SECRET = "test-secret-0123456789";

    /** What the backend printed, what players and the console were sent, what the plug-in logged. */
    public final List<String> backendOut = new CopyOnWriteArrayList<>();
    public final List<String> serverOut = new CopyOnWriteArrayList<>();
    public final List<String> log = new CopyOnWriteArrayList<>();
    public final Backend backend;
    public final StandInServer server;
    public final int port;
    private final Logger logger = Logger.getLogger("ServerBridge");
    private final Handler handler = new Handler() {
        @Override public void publish(LogRecord r) { log.add(r.getMessage()); }
        @Override public void flush() {}
        @Override public void close() {}
    };
    private boolean closed;

    /** A server whose config.yml is the bundled one with these (from, to) replacements made. */
    public static Harness start(Path dir, String... replacements) throws Exception {
        return new Harness(dir, true, false, replacements);
    }

    /** The same with the StreakRewards stand-in beside the plug-in. */
    public static Harness withStreak(Path dir) throws Exception {
        return new Harness(dir, true, true);
    }

    /** A server that writes its own config.yml, or keeps the one in dir. */
    public static Harness fresh(Path dir) throws Exception {
        return new Harness(dir, false, false);
    }

    private Harness(Path dir, boolean writeConfig, boolean streak, String... replacements) throws Exception {
        backend = new Backend(0, SECRET, backendOut::add);
        backend.start();
        port = backend.awaitPort();
        if (writeConfig) {
            String config = Files.readString(Path.of("target/classes/config.yml"));
            for (int i = 0; i < replacements.length; i += 2) {
                config = config.replace(replacements[i], replacements[i + 1]);
            }
            config = config.replace("ws://localhost:8080/bridge", "ws://127.0.0.1:" + port + "/bridge")
                    .replace(Settings.PLACEHOLDER_SECRET, SECRET)
                    .replace("cooldown-seconds: 3", "cooldown-seconds: 0");
            Path data = dir.resolve("plugins/ServerBridge");
            Files.createDirectories(data);
            Files.writeString(data.resolve("config.yml"), config);
        }
        logger.addHandler(handler);
        List<File> plugins = new ArrayList<>(List.of(new File("target/classes")));
        if (streak) plugins.add(new File("stubs/streakrewards/target/StreakRewards.jar"));
        server = new StandInServer(dir.toFile(), plugins, serverOut::add);
        server.start();
    }

    /** Runs console lines on the server, one after the other. */
    public void run(String... lines) throws Exception {
        for (String line : lines) server.console(line).get(10, TimeUnit.SECONDS);
    }

    /** Waits until the plug-in is connected and READY. */
    public void ready() {
        await(log, "Connected to the backend");
    }

    /** Polls the condition until it holds or millis have passed; returns whether it held. */
    public static boolean until(long millis, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() >= deadline) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return true;
    }

    /** Waits for a line that contains the text and returns it. */
    public static String await(List<String> lines, String text) {
        if (!until(15_000, () -> lines.stream().anyMatch(l -> l.contains(text)))) {
            throw new AssertionError("no line with '" + text + "' in " + lines);
        }
        return lines.stream().filter(l -> l.contains(text)).findFirst().orElseThrow();
    }

    @Override
    public void close() throws Exception {
        if (closed) return;
        closed = true;
        server.console("stop");
        server.stopped().get(15, TimeUnit.SECONDS);
        backend.stop(2000);
        logger.removeHandler(handler);
    }
}
