// Stand-in for Forge 1.12.2's BlockFluidBase: only what the mod calls.
package net.minecraftforge.fluids;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;

public class BlockFluidBase extends Block {
    protected final Fluid definedFluid;

    public BlockFluidBase(Fluid fluid, Material material) {
        super(material);
        this.definedFluid = fluid;
        fluid.setBlock(this);
    }

    public Fluid getFluid() {
        return definedFluid;
    }
}
