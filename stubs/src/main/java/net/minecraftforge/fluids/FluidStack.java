// Stand-in for Forge 1.12.2's FluidStack: only what the mod calls.
package net.minecraftforge.fluids;

public class FluidStack {
}
