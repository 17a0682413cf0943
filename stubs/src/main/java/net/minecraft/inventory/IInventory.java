// Stand-in for Minecraft 1.12.2's IInventory: only what the mod calls.
package net.minecraft.inventory;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentString;

/** A numbered set of item slots. Only size, get and set are required; the rest build on them. */
public interface IInventory {
    int func_70302_i_();

    ItemStack func_70301_a(int index);

    void func_70299_a(int index, ItemStack stack);

    /**
     * Minecraft declares these methods abstract, but here they have defaults that implementers may
     * leave out.
     */
    default boolean func_191420_l() {
        for (int i = 0; i < func_70302_i_(); i++) {
            if (!func_70301_a(i).func_190926_b()) return false;
        }
        return true;
    }

    /** Takes up to count items out of the slot. */
    default ItemStack func_70298_a(int index, int count) {
        ItemStack s = func_70301_a(index);
        if (s.func_190926_b() || count <= 0) return ItemStack.field_190927_a;
        ItemStack out = s.func_77979_a(count);
        if (s.func_190926_b()) func_70299_a(index, ItemStack.field_190927_a);
        func_70296_d();
        return out;
    }

    /** Empties the slot and returns what was there. */
    default ItemStack func_70304_b(int index) {
        ItemStack s = func_70301_a(index);
        func_70299_a(index, ItemStack.field_190927_a);
        return s;
    }

    default int func_70297_j_() {
        return 64;
    }

    default void func_70296_d() {
    }

    default boolean func_70300_a(EntityPlayer player) {
        return true;
    }

    default void func_174889_b(EntityPlayer player) {
    }

    default void func_174886_c(EntityPlayer player) {
    }

    default boolean func_94041_b(int index, ItemStack stack) {
        return true;
    }

    default int func_174887_a_(int id) {
        return 0;
    }

    default void func_174885_b(int id, int value) {
    }

    default int func_174890_g() {
        return 0;
    }

    default void func_174888_l() {
        for (int i = 0; i < func_70302_i_(); i++) func_70299_a(i, ItemStack.field_190927_a);
    }

    default String func_70005_c_() {
        return "container.inventory";
    }

    default boolean func_145818_k_() {
        return false;
    }

    default ITextComponent func_145748_c_() {
        return new TextComponentString(func_70005_c_());
    }
}
