// Stand-in for Forge 1.12.2's InputUpdateEvent: only what the mod calls.
package net.minecraftforge.client.event;

import net.minecraftforge.fml.common.eventhandler.Event;

public class InputUpdateEvent extends Event {
}
