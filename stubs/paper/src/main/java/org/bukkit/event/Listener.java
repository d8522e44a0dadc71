/* Stand-in for the Paper API, not the real one: only the members ServerBridge calls. */
package org.bukkit.event;

/** Marks a class whose {@link EventHandler} methods receive events. */
public interface Listener {}
