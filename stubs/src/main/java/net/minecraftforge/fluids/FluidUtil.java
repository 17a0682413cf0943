// Stand-in for Forge 1.12.2's FluidUtil: only what the mod calls.
package net.minecraftforge.fluids;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;

public class FluidUtil {
    /**
     * A full bucket of the fluid: the shared bucket item tagged {FluidName, Amount}; empty when the
     * shared bucket is off or the fluid has no bucket.
     */
    public static ItemStack getFilledBucket(FluidStack fluidStack) {
        // Forge gives vanilla buckets for water and lava; this stub does not.
        Item bucket = FluidRegistry.universalBucket();
        if (bucket == null || fluidStack == null || !FluidRegistry.getBucketFluids().contains(fluidStack.getFluid())) {
            return ItemStack.field_190927_a;
        }
        ItemStack stack = new ItemStack(bucket);
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74778_a("FluidName", fluidStack.getFluid().getName());
        tag.func_74768_a("Amount", 1000);
        stack.func_77982_d(tag);
        return stack;
    }
}
