// Stand-in for Forge 1.12.2's ForgeEventFactory: only what the mod calls.
package net.minecraftforge.event;

public class ForgeEventFactory {
}
