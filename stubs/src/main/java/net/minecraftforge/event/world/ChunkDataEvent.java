// Stand-in for Forge 1.12.2's ChunkDataEvent: only what the mod calls.
package net.minecraftforge.event.world;

import net.minecraftforge.fml.common.eventhandler.Event;

public class ChunkDataEvent extends Event {
    public static class Load extends ChunkDataEvent {
    }
    public static class Save extends ChunkDataEvent {
    }
}
