// Stand-in for Minecraft 1.12.2's InventoryBasic: only what the mod calls.
package net.minecraft.inventory;

import net.minecraft.item.ItemStack;
import net.minecraft.util.NonNullList;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentString;
import net.minecraft.util.text.TextComponentTranslation;

public class InventoryBasic implements IInventory {
    private String title;
    private final int slotsCount;
    private final ItemStack[] stacks;
    private boolean hasCustomName;

    public InventoryBasic(String title, boolean customName, int slotCount) {
        this.title = title;
        this.hasCustomName = customName;
        this.slotsCount = slotCount;
        this.stacks = new ItemStack[slotCount];
        java.util.Arrays.fill(stacks, ItemStack.field_190927_a);
    }

    public InventoryBasic(ITextComponent title, int slotCount) {
        this(title.func_150260_c(), true, slotCount);
    }

    @Override
    public int func_70302_i_() {
        return slotsCount;
    }

    @Override
    public ItemStack func_70301_a(int index) {
        return index >= 0 && index < slotsCount ? stacks[index] : ItemStack.field_190927_a;
    }

    @Override
    public void func_70299_a(int index, ItemStack stack) {
        // An out-of-range index is silently ignored here, while the game's InventoryBasic hands it
        // to its list, which throws.
        if (index < 0 || index >= slotsCount) return;
        stacks[index] = stack == null ? ItemStack.field_190927_a : stack;
        if (!stack.func_190926_b() && stack.func_190916_E() > func_70297_j_()) stack.func_190920_e(func_70297_j_());
        // The game's InventoryBasic tells its registered change listeners at this point; here
        // markDirty is the empty interface default, so no one is told.
        func_70296_d();
    }

    /** Puts the stack into matching and then empty slots; returns what did not fit. */
    public ItemStack func_174894_a(ItemStack stack) {
        ItemStack rest = stack.func_77946_l();
        for (int i = 0; i < slotsCount && !rest.func_190926_b(); i++) {
            ItemStack s = stacks[i];
            if (s.func_190926_b()) {
                stacks[i] = rest;
                rest = ItemStack.field_190927_a;
            } else if (ItemStack.func_179545_c(s, rest) && ItemStack.func_77970_a(s, rest)) {
                int move = Math.min(rest.func_190916_E(), Math.min(func_70297_j_(), s.func_77976_d()) - s.func_190916_E());
                if (move > 0) {
                    s.func_190917_f(move);
                    rest.func_190918_g(move);
                }
            }
        }
        func_70296_d();
        return rest.func_190926_b() ? ItemStack.field_190927_a : rest;
    }

    public NonNullList<ItemStack> stacks() {
        NonNullList<ItemStack> out = NonNullList.func_191196_a();
        for (ItemStack s : stacks) out.add(s);
        return out;
    }

    @Override
    public String func_70005_c_() {
        return title;
    }

    @Override
    public boolean func_145818_k_() {
        return hasCustomName;
    }

    public void func_110133_a(String name) {
        this.hasCustomName = true;
        this.title = name;
    }

    @Override
    public ITextComponent func_145748_c_() {
        return hasCustomName ? new TextComponentString(title) : new TextComponentTranslation(title);
    }
}
