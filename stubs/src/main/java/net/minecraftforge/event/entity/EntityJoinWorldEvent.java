// Stand-in for Forge 1.12.2's EntityJoinWorldEvent: only what the mod calls.
package net.minecraftforge.event.entity;

import net.minecraftforge.fml.common.eventhandler.Event;

public class EntityJoinWorldEvent extends Event {
}
