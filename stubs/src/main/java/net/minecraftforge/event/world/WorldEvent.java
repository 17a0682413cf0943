// Stand-in for Forge 1.12.2's WorldEvent: only what the mod calls.
package net.minecraftforge.event.world;

import net.minecraftforge.fml.common.eventhandler.Event;

public class WorldEvent extends Event {
    public static class Load extends WorldEvent {
    }
    public static class PotentialSpawns extends WorldEvent {
    }
    public static class Save extends WorldEvent {
    }
    public static class Unload extends WorldEvent {
    }
}
