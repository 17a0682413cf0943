// Stand-in for Forge 1.12.2's IItemHandler: only what the mod calls.
package net.minecraftforge.items;

import javax.annotation.Nonnull;

import net.minecraft.item.ItemStack;

/** Numbered item slots with simulated or real insert and extract. */
public interface IItemHandler {
    int getSlots();

    @Nonnull
    ItemStack getStackInSlot(int slot);

    /** Returns what did not fit (the stack itself when nothing fits). */
    @Nonnull
    ItemStack insertItem(int slot, @Nonnull ItemStack stack, boolean simulate);

    /** Returns what was (or would be) taken out, at most amount. */
    @Nonnull
    ItemStack extractItem(int slot, int amount, boolean simulate);

    int getSlotLimit(int slot);

    default boolean isItemValid(int slot, @Nonnull ItemStack stack) {
        return true;
    }
}
