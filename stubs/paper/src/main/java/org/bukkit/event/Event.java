/* Stand-in for the Paper API, not the real one: only the members ServerBridge calls. */
package org.bukkit.event;

/** Something that happened on the server, handed to the listeners registered for its type. */
public abstract class Event {}
