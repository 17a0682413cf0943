// Stand-in for Forge 1.12.2's TickEvent: only what the mod calls.
package net.minecraftforge.fml.common.gameevent;

import net.minecraftforge.fml.common.eventhandler.Event;

public class TickEvent extends Event {
    public static class ClientTickEvent extends TickEvent {
    }
    public enum Phase {
        END, START;
    }
    public static class PlayerTickEvent extends TickEvent {
    }
    public static class RenderTickEvent extends TickEvent {
    }
    public static class ServerTickEvent extends TickEvent {
    }
}
