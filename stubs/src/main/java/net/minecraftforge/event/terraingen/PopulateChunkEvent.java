// Stand-in for Forge 1.12.2's PopulateChunkEvent: only what the mod calls.
package net.minecraftforge.event.terraingen;

import net.minecraftforge.fml.common.eventhandler.Event;

public class PopulateChunkEvent extends Event {
    public static class Post extends PopulateChunkEvent {
    }
}
