/*
 * Forwards another plugin's reward claim events as "streak" bridge events without a compile-time
 * dependency. register finds that plugin and loads the event class through its class loader. It
 * checks that the class is a player event, resolves public getDay and getStreak accessors as
 * method handles, and registers a MONITOR executor on an empty listener. Any lookup failure leaves
 * active false and is logged at fine level. Errors inside the executor are logged and swallowed,
 * so a failing claim only loses that one bridge event.
 */
package link.systemlukas.serverbridge.service;

import com.google.gson.JsonObject;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.function.Supplier;
import java.util.logging.Logger;

import link.systemlukas.serverbridge.bridge.BridgeClient;
import link.systemlukas.serverbridge.bridge.Protocol;
import link.systemlukas.serverbridge.config.Runtime;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.plugin.Plugin;

/**
 * Optional bridge to the StreakRewards plugin.
 *
 * <p>Its claim event is found and inspected by name at runtime. Should the
 * API not match, this degrades to doing nothing.
 */
public final class StreakHook {

    private static final String EVENT_CLASS = "link.systemlukas.streakrewards.api.RewardClaimEvent";

    private final Plugin self;
    private final BridgeClient client;
    private final Supplier<Runtime> runtime;
    private final Logger log;
    /**
     * Set to true only after the event executor has been registered successfully.
     */
    private boolean active;

    public StreakHook(Plugin self, BridgeClient client, Supplier<Runtime> runtime, Logger log) {
        this.self = self;
        this.client = client;
        this.runtime = runtime;
        this.log = log;
    }

    public boolean active() {
        return active;
    }

    public void register() {
        Plugin streakRewards = Bukkit.getPluginManager().getPlugin("StreakRewards");
        if (streakRewards == null || !streakRewards.isEnabled()) {
            return;
        }
        try {
            // The class is loaded with the other plugin's class loader, because this plugin's own
            // loader is not used to find it.
            Class<?> type = Class.forName(EVENT_CLASS, true, streakRewards.getClass().getClassLoader());
            // The PlayerEvent check makes the cast inside the executor valid.
            if (!Event.class.isAssignableFrom(type) || !PlayerEvent.class.isAssignableFrom(type)) {
                return;
            }

            // A public lookup finds only public accessors; a missing or non-int accessor throws
            // and ends registration.
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            MethodHandle day = lookup.findVirtual(type, "getDay", MethodType.methodType(int.class));
            MethodHandle streak = lookup.findVirtual(type, "getStreak", MethodType.methodType(int.class));

            // The final true argument means cancelled events are not delivered.
            Bukkit.getPluginManager().registerEvent(type.asSubclass(Event.class), new Listener() { },
                    EventPriority.MONITOR, (listener, event) -> {
                        // The type check filters out events of other classes that reach this
                        // executor. The streak switch is read on every event, so it follows
                        // reloads.
                        if (!type.isInstance(event) || !runtime.get().settings().events().streak()) {
                            return;
                        }
                        try {
                            Player p = ((PlayerEvent) event).getPlayer();
                            JsonObject extra = new JsonObject();
                            // The int casts match the accessors' int return type, which invoke
                            // needs.
                            extra.addProperty("day", (int) day.invoke(event));
                            extra.addProperty("streak", (int) streak.invoke(event));
                            client.send(Protocol.event("streak",
                                    System.currentTimeMillis(),
                                    Protocol.player(p.getUniqueId().toString(),
                                            p.getName()),
                                    null, extra));
                        } catch (Throwable t) {
                            log.fine("StreakRewards hook failed: " + t);
                        }
                    }, self, true);
            active = true;
            log.info("StreakRewards found: claim events are forwarded to the bridge");
        } catch (ReflectiveOperationException | LinkageError e) {
            log.fine("StreakRewards present but its API did not match: " + e);
        }
    }
}
