// Stand-in for Forge 1.12.2's ExplosionEvent: only what the mod calls.
package net.minecraftforge.event.world;

import net.minecraftforge.fml.common.eventhandler.Event;

public class ExplosionEvent extends Event {
    public static class Detonate extends ExplosionEvent {
    }
}
