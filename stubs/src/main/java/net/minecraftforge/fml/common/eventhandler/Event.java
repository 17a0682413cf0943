// Stand-in for Forge 1.12.2's Event: only what the mod calls.
package net.minecraftforge.fml.common.eventhandler;

public abstract class Event {
    public enum Result {
        DENY;
    }
}
