// Stand-in for Forge 1.12.2's BlockEvent: only what the mod calls.
package net.minecraftforge.event.world;

import net.minecraftforge.fml.common.eventhandler.Event;

public class BlockEvent extends Event {
    public static class BreakEvent extends BlockEvent {
    }
    public static class FarmlandTrampleEvent extends BlockEvent {
    }
    public static class MultiPlaceEvent extends BlockEvent {
    }
    public static class PlaceEvent extends BlockEvent {
    }
}
