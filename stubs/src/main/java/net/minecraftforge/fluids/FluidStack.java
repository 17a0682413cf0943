// Stand-in for Forge 1.12.2's FluidStack: only what the mod calls.
package net.minecraftforge.fluids;

import javax.annotation.Nullable;

import net.minecraft.nbt.NBTTagCompound;

public class FluidStack {
    private final Fluid fluid;
    public int amount;
    @Nullable
    public NBTTagCompound tag;

    public FluidStack(Fluid fluid, int amount) {
        this.fluid = fluid;
        this.amount = amount;
    }

    public Fluid getFluid() {
        return fluid;
    }

    public String getLocalizedName() {
        return fluid.getLocalizedName(this);
    }

    public String getUnlocalizedName() {
        return fluid.getUnlocalizedName();
    }

    public FluidStack copy() {
        FluidStack c = new FluidStack(fluid, amount);
        if (tag != null) c.tag = tag.func_74737_b();
        return c;
    }

    public boolean isFluidEqual(@Nullable FluidStack other) {
        // Compares only the fluid, whereas Forge's isFluidEqual also requires equal NBT tags.
        return other != null && other.fluid == fluid;
    }
}
