// Stand-in for Forge 1.12.2's EntityItemPickupEvent: only what the mod calls.
package net.minecraftforge.event.entity.player;

import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraftforge.fml.common.eventhandler.Event;

/** A player is about to pick up an item; cancelling leaves it on the ground. */
@Event.Cancelable
@Event.HasResult
public class EntityItemPickupEvent extends PlayerEvent {
    private final EntityItem item;

    public EntityItemPickupEvent(EntityPlayer player, EntityItem item) {
        super(player);
        this.item = item;
    }

    public EntityItem getItem() {
        return item;
    }
}
