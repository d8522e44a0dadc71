/* Stand-in for the Paper API, not the real one: only the members ServerBridge calls. */
package org.bukkit.advancement;

import io.papermc.paper.advancement.AdvancementDisplay;

public interface Advancement {
    /** How the advancement shows, or null for one without a display such as a recipe unlock. */
    AdvancementDisplay getDisplay();
}
