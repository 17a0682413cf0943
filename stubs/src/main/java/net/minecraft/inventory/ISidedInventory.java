// Stand-in for Minecraft 1.12.2's ISidedInventory: only what the mod calls.
package net.minecraft.inventory;

import javax.annotation.Nullable;

import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumFacing;

public interface ISidedInventory extends IInventory {
    /** Slot indices reachable from the side. */
    int[] func_180463_a(EnumFacing side);

    boolean func_180462_a(int index, ItemStack stack, @Nullable EnumFacing direction);

    boolean func_180461_b(int index, ItemStack stack, EnumFacing direction);
}
