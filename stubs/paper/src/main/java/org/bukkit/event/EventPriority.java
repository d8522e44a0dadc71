/* Stand-in for the Paper API, not the real one: only the members ServerBridge calls. */
package org.bukkit.event;

/** Handlers run from LOWEST to MONITOR; MONITOR only observes the outcome. */
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
