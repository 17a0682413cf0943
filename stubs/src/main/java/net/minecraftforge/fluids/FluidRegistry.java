// Stand-in for Forge 1.12.2's FluidRegistry: only what the mod calls.
package net.minecraftforge.fluids;

public class FluidRegistry {
}
