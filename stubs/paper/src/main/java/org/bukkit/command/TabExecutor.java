/* Stand-in for the Paper API, not the real one: only the members ServerBridge calls. */
package org.bukkit.command;

public interface TabExecutor extends TabCompleter, CommandExecutor {}
