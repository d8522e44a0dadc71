/* Stand-in for the Paper API, not the real one: only the members ServerBridge calls. */
package io.papermc.paper.threadedregions.scheduler;

/** A task handed to one of the schedulers. */
public interface ScheduledTask {}
