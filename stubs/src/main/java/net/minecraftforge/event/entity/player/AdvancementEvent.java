// Stand-in for Forge 1.12.2's AdvancementEvent: only what the mod calls.
package net.minecraftforge.event.entity.player;

import net.minecraft.advancements.Advancement;
import net.minecraft.entity.player.EntityPlayer;

/** A player earned an advancement. */
public class AdvancementEvent extends PlayerEvent {
    private final Advancement advancement;

    public AdvancementEvent(EntityPlayer player, Advancement advancement) {
        super(player);
        this.advancement = advancement;
    }

    public Advancement getAdvancement() {
        return advancement;
    }
}
