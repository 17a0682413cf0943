// Stand-in for Forge 1.12.2's EntityEvent: only what the mod calls.
package net.minecraftforge.event.entity;

import net.minecraftforge.fml.common.eventhandler.Event;

public class EntityEvent extends Event {
}
