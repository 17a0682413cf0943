// Stand-in for Forge 1.12.2's CapabilityItemHandler: only what the mod calls.
package net.minecraftforge.items;

public class CapabilityItemHandler {
}
