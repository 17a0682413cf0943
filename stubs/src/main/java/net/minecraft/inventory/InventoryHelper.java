// Stand-in for Minecraft 1.12.2's InventoryHelper: only what the mod calls.
package net.minecraft.inventory;

import net.minecraft.block.Block;
import net.minecraft.item.ItemStack;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public class InventoryHelper {
    /** Drops the stack into the world as an item entity at the position; the stack is used up. */
    public static void func_180173_a(World world, double x, double y, double z, ItemStack stack) {
        if (stack.func_190926_b()) return;
        BlockPos pos = new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        // Vanilla scatters randomly split item entities instead.
        Block.func_180635_a(world, pos, stack.func_77946_l());
        stack.func_190920_e(0);
    }
}
