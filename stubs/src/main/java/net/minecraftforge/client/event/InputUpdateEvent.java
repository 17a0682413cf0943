// Stand-in for Forge 1.12.2's InputUpdateEvent: only what the mod calls.
package net.minecraftforge.client.event;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.MovementInput;
import net.minecraftforge.fml.common.eventhandler.Event;

/**
 * Forge's version extends PlayerEvent; this one extends Event directly.
 */
public class InputUpdateEvent extends Event {
    private final EntityPlayer player;
    private final MovementInput movementInput;

    public InputUpdateEvent(EntityPlayer player, MovementInput movementInput) {
        this.player = player;
        this.movementInput = movementInput;
    }

    public EntityPlayer getEntityPlayer() { return player; }

    public MovementInput getMovementInput() { return movementInput; }
}
