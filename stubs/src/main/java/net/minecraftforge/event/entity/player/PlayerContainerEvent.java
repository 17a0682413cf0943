// Stand-in for Forge 1.12.2's PlayerContainerEvent: only what the mod calls.
package net.minecraftforge.event.entity.player;

import net.minecraftforge.fml.common.eventhandler.Event;

public class PlayerContainerEvent extends Event {
    public static class Open extends PlayerContainerEvent {
    }
}
