// Stand-in for Minecraft 1.12.2's InventoryCrafting: only what the mod calls.
package net.minecraft.inventory;

import java.util.Arrays;

import net.minecraft.item.ItemStack;

public class InventoryCrafting implements IInventory {
    private final ItemStack[] stacks;
    private final int width;
    private final int height;
    private final Container container;

    public InventoryCrafting(Container container, int width, int height) {
        this.container = container;
        this.width = width;
        this.height = height;
        this.stacks = new ItemStack[width * height];
        Arrays.fill(stacks, ItemStack.field_190927_a);
    }

    @Override
    public int func_70302_i_() {
        return stacks.length;
    }

    @Override
    public ItemStack func_70301_a(int index) {
        return index >= 0 && index < stacks.length ? stacks[index] : ItemStack.field_190927_a;
    }

    public ItemStack func_70463_b(int row, int column) {
        return row >= 0 && row < width && column >= 0 && column <= height
                ? func_70301_a(row + column * width) : ItemStack.field_190927_a;
    }

    @Override
    public void func_70299_a(int index, ItemStack stack) {
        // An out-of-range index is silently ignored here, while the game's list throws.
        if (index < 0 || index >= stacks.length) return;
        stacks[index] = stack == null ? ItemStack.field_190927_a : stack;
        if (container != null) container.func_75130_a(this);
    }

    public int func_174922_i() {
        return width;
    }

    public int func_174923_h() {
        return height;
    }

    /** A changed cell (a stack grown or shrunk in place) tells the container, which recomputes the result. */
    @Override
    public void func_70296_d() {
        // The game's InventoryCrafting.markDirty is empty; this stub instead tells the container,
        // which recomputes the result.
        if (container != null) container.func_75130_a(this);
    }

    @Override
    public String func_70005_c_() {
        return "container.crafting";
    }
}
