package com.drararia.tile;

import javax.annotation.Nonnull;

import net.minecraft.item.ItemStack;
import net.minecraftforge.items.IItemHandler;

/**
 * View of another handler that only shows its contents: inserts are refused (the stack comes
 * back whole) and extraction always returns empty.
 */
public class ReadOnlyHandler implements IItemHandler {
    private final IItemHandler wrapped;

    public ReadOnlyHandler(IItemHandler wrapped) {
        this.wrapped = wrapped;
    }

    /**
     * Slot count, contents and limits are read from the wrapped handler live, so changes show
     * through at once.
     */
    @Override public int getSlots() { return wrapped.getSlots(); }
    @Override @Nonnull public ItemStack getStackInSlot(int slot) { return wrapped.getStackInSlot(slot); }
    /**
     * Returning the whole stack means nothing was accepted, whether or not simulate is set.
     */
    @Override @Nonnull public ItemStack insertItem(int slot, @Nonnull ItemStack stack, boolean simulate) { return stack; }
    /**
     * Nothing is ever taken, and the wrapped handler is never asked to extract.
     */
    @Override @Nonnull public ItemStack extractItem(int slot, int amount, boolean simulate) { return ItemStack.field_190927_a; }
    @Override public int getSlotLimit(int slot) { return wrapped.getSlotLimit(slot); }
}
