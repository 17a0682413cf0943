// Stand-in for Forge 1.12.2's FluidUtil: only what the mod calls.
package net.minecraftforge.fluids;

public class FluidUtil {
}
