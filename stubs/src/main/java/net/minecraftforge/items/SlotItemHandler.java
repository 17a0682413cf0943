// Stand-in for Forge 1.12.2's SlotItemHandler: only what the mod calls.
package net.minecraftforge.items;

import javax.annotation.Nonnull;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.InventoryBasic;
import net.minecraft.inventory.Slot;
import net.minecraft.item.ItemStack;

/** A container slot backed by one slot of an item handler. */
public class SlotItemHandler extends Slot {
    private final IItemHandler itemHandler;
    private final int index;

    public SlotItemHandler(IItemHandler itemHandler, int index, int xPosition, int yPosition) {
        super(new InventoryBasic("[Null]", true, 0), index, xPosition, yPosition);
        this.itemHandler = itemHandler;
        this.index = index;
    }

    public IItemHandler getItemHandler() {
        return itemHandler;
    }

    @Override
    public boolean func_75214_a(@Nonnull ItemStack stack) {
        if (stack.func_190926_b() || !itemHandler.isItemValid(index, stack)) return false;
        ItemStack rest = itemHandler instanceof IItemHandlerModifiable
                ? insertInto((IItemHandlerModifiable) itemHandler, stack)
                : itemHandler.insertItem(index, stack, true);
        return rest.func_190916_E() < stack.func_190916_E();
    }

    private ItemStack insertInto(IItemHandlerModifiable handler, ItemStack stack) {
        ItemStack current = handler.getStackInSlot(index);
        handler.setStackInSlot(index, ItemStack.field_190927_a);
        ItemStack rest = handler.insertItem(index, stack, true);
        handler.setStackInSlot(index, current);
        return rest;
    }

    @Override
    @Nonnull
    public ItemStack func_75211_c() {
        return itemHandler.getStackInSlot(index);
    }

    @Override
    public void func_75215_d(@Nonnull ItemStack stack) {
        ((IItemHandlerModifiable) itemHandler).setStackInSlot(index, stack);
        func_75218_e();
    }

    @Override
    public void func_75218_e() {
    }

    @Override
    public int func_75219_a() {
        return itemHandler.getSlotLimit(index);
    }

    @Override
    public int func_178170_b(@Nonnull ItemStack stack) {
        // Takes the smaller of the slot limit and the max stack size; Forge's version simulates
        // inserting a full stack into the handler, so a handler that accepts fewer items gives a
        // smaller limit there.
        return Math.min(func_75219_a(), stack.func_77976_d());
    }

    @Override
    public boolean func_82869_a(EntityPlayer player) {
        return !itemHandler.extractItem(index, 1, true).func_190926_b();
    }

    @Override
    @Nonnull
    public ItemStack func_75209_a(int amount) {
        return itemHandler.extractItem(index, amount, false);
    }
}
