// Stand-in for Forge 1.12.2's Fluid: only what the mod calls.
package net.minecraftforge.fluids;

public class Fluid {
}
