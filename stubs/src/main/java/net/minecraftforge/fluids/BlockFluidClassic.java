// Stand-in for Forge 1.12.2's BlockFluidClassic: only what the mod calls.
package net.minecraftforge.fluids;

public class BlockFluidClassic extends BlockFluidBase {
}
