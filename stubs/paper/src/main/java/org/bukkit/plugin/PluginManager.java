/* Stand-in for the Paper API, not the real one: only the members ServerBridge calls. */
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public interface PluginManager {
    /** Registers every {@link org.bukkit.event.EventHandler} method of the listener. */
    void registerEvents(Listener listener, Plugin plugin);

    void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
                       EventExecutor executor, Plugin plugin, boolean ignoreCancelled);

    /** Hands the event to its handlers, lowest priority first. */
    void callEvent(Event event);

    /** The plugin with that name, or null when none is loaded. */
    Plugin getPlugin(String name);

    void disablePlugin(Plugin plugin);
}
