/* Stand-in for the Paper API, not the real one: only the members ServerBridge calls. */
package org.bukkit.event.entity;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class PlayerDeathEvent extends Event {
    private final Player player;
    private final Component deathMessage;

    public PlayerDeathEvent(Player player, Component deathMessage) {
        this.player = player;
        this.deathMessage = deathMessage;
    }

    public Player getPlayer() {
        return player;
    }

    /** The message shown to everyone, or null when there is none. */
    public Component deathMessage() {
        return deathMessage;
    }
}
