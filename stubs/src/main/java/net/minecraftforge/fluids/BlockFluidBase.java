// Stand-in for Forge 1.12.2's BlockFluidBase: only what the mod calls.
package net.minecraftforge.fluids;

import net.minecraft.block.Block;

public class BlockFluidBase extends Block {
}
