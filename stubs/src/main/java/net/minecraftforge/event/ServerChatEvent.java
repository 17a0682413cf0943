// Stand-in for Forge 1.12.2's ServerChatEvent: only what the mod calls.
package net.minecraftforge.event;

import net.minecraftforge.fml.common.eventhandler.Event;

public class ServerChatEvent extends Event {
}
