// Stand-in for Forge 1.12.2's CommandEvent: only what the mod calls.
package net.minecraftforge.event;

import net.minecraftforge.fml.common.eventhandler.Event;

public class CommandEvent extends Event {
}
