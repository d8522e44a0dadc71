/* Stand-in for the Paper server, not the real one: a player who joined from the console. */
package stubs.paper;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    volatile boolean online = true;

    StandInPlayer(StandInServer server, String name, UUID id) {
        this.server = server;
        this.name = name;
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    /** Console players have no network between them and the server. */
    @Override
    public int getPing() {
        return 0;
    }

    @Override
    public EntityScheduler getScheduler() {
        return (plugin, task, retired) -> server.scheduler.add(plugin, task, 1, 0, this, retired);
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.hasPermission(name, permission);
    }

    @Override
    public void sendMessage(Component message) {
        server.print(name, message);
    }
}
