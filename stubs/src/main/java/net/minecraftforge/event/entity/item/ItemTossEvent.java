// Stand-in for Forge 1.12.2's ItemTossEvent: only what the mod calls.
package net.minecraftforge.event.entity.item;

import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.fml.common.eventhandler.Event;

/** A player drops an item; cancelling keeps the item from spawning. */
@Event.Cancelable
public class ItemTossEvent extends EntityEvent {
    private final EntityItem entityItem;
    private final EntityPlayer player;

    public ItemTossEvent(EntityItem entityItem, EntityPlayer player) {
        super(entityItem);
        this.entityItem = entityItem;
        this.player = player;
    }

    public EntityItem getEntityItem() {
        return entityItem;
    }

    public EntityPlayer getPlayer() {
        return player;
    }
}
