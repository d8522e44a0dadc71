/* Stand-in for the Paper API, not the real one: only the members ServerBridge calls. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Fired while the player is still online. */
public class PlayerQuitEvent extends PlayerEvent {
    public PlayerQuitEvent(Player who) {
        super(who);
    }
}
