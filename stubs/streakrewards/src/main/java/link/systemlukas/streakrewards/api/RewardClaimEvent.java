/* Stand-in for the StreakRewards plug-in, not the real one: its claim event. */
package link.systemlukas.streakrewards.api;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

/** A player claims the reward of a day in the cycle; cancelling it withholds the reward. */
public class RewardClaimEvent extends PlayerEvent implements Cancellable {
    private final int day;
    private final int streak;
    private boolean cancelled;

    public RewardClaimEvent(Player player, int day, int streak) {
        super(player);
        this.day = day;
        this.streak = streak;
    }

    /** The day in the 7-day reward cycle, 1 to 7. */
    public int getDay() {
        return day;
    }

    /** Claims in a row so far, this one included. */
    public int getStreak() {
        return streak;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
