/*
 * Wraps another item handler so automation can only push items in. Inserts below firstSlot are
 * refused, and when filtering is on so are stacks the shop list does not treat as sellable. Every
 * extract returns the empty stack. Slot count, contents and limits come straight from the wrapped
 * handler.
 */
package com.drararia.tile;

import com.drararia.shop.ShopList;
import com.drararia.shop.ShopService;

import java.util.function.Supplier;

import javax.annotation.Nonnull;

import net.minecraft.item.ItemStack;
import net.minecraftforge.items.IItemHandler;

public class InsertOnlyHandler implements IItemHandler {
    private final IItemHandler wrapped;
    private final boolean filterUnsellable;
    private final int firstSlot;
    private final Supplier<ShopList> shop;

    public InsertOnlyHandler(IItemHandler wrapped, boolean filterUnsellable) {
        this(wrapped, filterUnsellable, 0);
    }

    /**
     * Uses ShopList::get as the source of the shop list for the sellable filter.
     */
    public InsertOnlyHandler(IItemHandler wrapped, boolean filterUnsellable, int firstSlot) {
        this(wrapped, filterUnsellable, firstSlot, ShopList::get);
    }

    public InsertOnlyHandler(IItemHandler wrapped, boolean filterUnsellable, int firstSlot, Supplier<ShopList> shop) {
        this.wrapped = wrapped;
        this.filterUnsellable = filterUnsellable;
        // Negative values clamp to 0, so every slot then accepts inserts.
        this.firstSlot = Math.max(0, firstSlot);
        this.shop = shop;
    }

    @Override public int getSlots() { return wrapped.getSlots(); }
    @Override @Nonnull public ItemStack getStackInSlot(int slot) { return wrapped.getStackInSlot(slot); }
    @Override
    @Nonnull
    public ItemStack insertItem(int slot, @Nonnull ItemStack stack, boolean simulate) {
        if (slot < firstSlot) return stack; // slots below firstSlot are not auto-filled
        // The supplier is read again on each insert, so the current list is checked. A refused
        // stack is returned whole, which tells the caller nothing was inserted.
        if (filterUnsellable && !ShopService.isSellable(stack, shop.get())) return stack;
        return wrapped.insertItem(slot, stack, simulate);
    }
    @Override @Nonnull public ItemStack extractItem(int slot, int amount, boolean simulate) { return ItemStack.field_190927_a; }
    @Override public int getSlotLimit(int slot) { return wrapped.getSlotLimit(slot); }
}
