/* Stand-in for the StreakRewards plug-in, not the real one: /claim counts claims in memory. */
package link.systemlukas.streakrewards;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import link.systemlukas.streakrewards.api.RewardClaimEvent;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class StreakRewardsPlugin extends JavaPlugin {
    private final Map<UUID, Integer> claims = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        getCommand("claim").setExecutor((sender, command, label, args) -> {
            if (!(sender instanceof Player p)) {
                sender.sendMessage(Component.text("Only players can claim rewards."));
                return true;
            }
            int streak = claims.merge(p.getUniqueId(), 1, Integer::sum);
            int day = (streak - 1) % 7 + 1;
            RewardClaimEvent event = new RewardClaimEvent(p, day, streak);
            Bukkit.getPluginManager().callEvent(event);
            if (!event.isCancelled()) {
                p.sendMessage(Component.text("Reward of day " + day + " claimed, streak " + streak + "."));
            }
            return true;
        });
    }
}
