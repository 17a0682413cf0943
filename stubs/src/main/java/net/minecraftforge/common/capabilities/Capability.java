// Stand-in for Forge 1.12.2's Capability: only what the mod calls.
package net.minecraftforge.common.capabilities;

public class Capability<T> {
}
