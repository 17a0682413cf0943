// Stand-in for Forge 1.12.2's EventPriority: only what the mod calls.
package net.minecraftforge.fml.common.eventhandler;

public enum EventPriority {
    HIGH, HIGHEST, LOW, LOWEST;
}
