// Stand-in for Forge 1.12.2's AdvancementEvent: only what the mod calls.
package net.minecraftforge.event.entity.player;

import net.minecraftforge.fml.common.eventhandler.Event;

public class AdvancementEvent extends Event {
}
