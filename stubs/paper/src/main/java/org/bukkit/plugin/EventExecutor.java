/* Stand-in for the Paper API, not the real one: only the members ServerBridge calls. */
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

/** Hands an event to a listener registered through {@link PluginManager#registerEvent}. */
public interface EventExecutor {
    void execute(Listener listener, Event event);
}
