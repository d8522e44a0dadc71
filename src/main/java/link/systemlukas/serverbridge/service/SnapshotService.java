/*
 * Builds a JSON snapshot and sends it over the bridge. The snapshot holds the online players with
 * ping, the max player count, TPS, mean tick time and the first world's name. Snapshots are built
 * on the global region thread, either periodically or on demand through sendSoon, and are skipped
 * while the client is not READY. The leaving UUID lets the quit handler leave out a player who may
 * still be listed as online.
 */
package link.systemlukas.serverbridge.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.UUID;

import link.systemlukas.serverbridge.bridge.BridgeClient;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;

/** Periodic push of online players and TPS to the backend. */
public final class SnapshotService {

    private final BridgeClient client;
    private final Scheduling scheduling;

    public SnapshotService(BridgeClient client, Scheduling scheduling) {
        this.client = client;
        this.scheduling = scheduling;
    }

    public void startPeriodic(int seconds) {
        // Seconds are converted to ticks at 20 per second with a minimum of one second: 30 gives
        // 600 ticks, and 0 gives 20.
        scheduling.globalRepeating(() -> collectAndSend(null), Math.max(1, seconds) * 20L);
    }

    /** Schedules a snapshot soon without blocking the caller's thread. */
    public void sendSoon(UUID leaving) {
        scheduling.global(() -> collectAndSend(leaving));
    }

    /** Collects and sends a snapshot on the calling (Bukkit) thread. */
    private void collectAndSend(UUID leaving) {
        // A snapshot taken while not ready is dropped, not queued.
        if (client.state() != BridgeClient.State.READY) {
            return; // the next periodic snapshot will catch up
        }
        client.send(build(leaving));
    }

    private JsonObject build(UUID leaving) {
        JsonObject root = new JsonObject();
        root.addProperty("type", "snapshot");

        JsonArray players = new JsonArray();
        for (Player p : Bukkit.getOnlinePlayers()) {
            // equals(null) is false, so passing null excludes nobody.
            if (p.getUniqueId().equals(leaving)) {
                continue;
            }
            JsonObject entry = new JsonObject();
            entry.addProperty("uuid", p.getUniqueId().toString());
            entry.addProperty("name", p.getName());
            entry.addProperty("ping", p.getPing());
            players.add(entry);
        }
        root.add("players", players);
        root.addProperty("max", Bukkit.getMaxPlayers());

        JsonArray tps = tps();
        // Without TPS data both fields are set to JSON null, so the keys are still present.
        if (tps == null) {
            root.add("tps", JsonNull.INSTANCE);
            root.add("mspt", JsonNull.INSTANCE);
        } else {
            root.add("tps", tps);
            root.addProperty("mspt", round(Bukkit.getAverageTickTime()));
        }

        try {
            World world = Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
            if (world != null) {
                root.addProperty("world", world.getName());
            }
        } catch (RuntimeException ignored) {
            // best-effort field
        }
        return root;
    }

    private static JsonArray tps() {
        try {
            double[] values = Bukkit.getTPS();
            JsonArray array = new JsonArray();
            for (double v : values) {
                // Each value is capped at 20 and then rounded, so 20.04 becomes 20.0.
                array.add(round(Math.min(v, 20.0)));
            }
            return array;
        } catch (UnsupportedOperationException | NoSuchMethodError e) {
            return null; // server without the TPS API
        }
    }

    private static double round(double d) {
        // Rounds to two decimals: 19.456 becomes 1945.6, then 1946, then 19.46.
        return Math.round(d * 100.0) / 100.0;
    }
}
