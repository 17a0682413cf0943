// Stand-in for Forge 1.12.2's ItemTossEvent: only what the mod calls.
package net.minecraftforge.event.entity.item;

import net.minecraftforge.fml.common.eventhandler.Event;

public class ItemTossEvent extends Event {
}
