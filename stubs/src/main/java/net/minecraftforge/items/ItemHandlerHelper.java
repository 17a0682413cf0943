// Stand-in for Forge 1.12.2's ItemHandlerHelper: only what the mod calls.
package net.minecraftforge.items;

import javax.annotation.Nonnull;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;

public class ItemHandlerHelper {
    /** Tries each slot in turn; returns what is left over. */
    @Nonnull
    public static ItemStack insertItem(IItemHandler dest, @Nonnull ItemStack stack, boolean simulate) {
        if (dest == null || stack.func_190926_b()) return stack;
        for (int i = 0; i < dest.getSlots(); i++) {
            stack = dest.insertItem(i, stack, simulate);
            if (stack.func_190926_b()) return ItemStack.field_190927_a;
        }
        return stack;
    }

    /** Same item, metadata and tag, so the two can share one slot. */
    public static boolean canItemStacksStack(@Nonnull ItemStack a, @Nonnull ItemStack b) {
        if (a.func_190926_b() || !a.func_77969_a(b) || a.func_77942_o() != b.func_77942_o()) return false;
        // Forge also requires compatible capabilities; this ignores them.
        return !a.func_77942_o() || a.func_77978_p().equals(b.func_77978_p());
    }

    @Nonnull
    public static ItemStack copyStackWithSize(@Nonnull ItemStack stack, int size) {
        if (size == 0) return ItemStack.field_190927_a;
        ItemStack copy = stack.func_77946_l();
        copy.func_190920_e(size);
        return copy;
    }

    /** Adds the stack to the player's inventory; what does not fit is dropped at the player. */
    public static void giveItemToPlayer(EntityPlayer player, @Nonnull ItemStack stack) {
        if (stack.func_190926_b()) return;
        // No pickup sound here, unlike Forge.
        boolean all = player.field_71071_by.func_70441_a(stack);
        if (!all && !stack.func_190926_b()) player.func_71019_a(stack, false);
    }
}
