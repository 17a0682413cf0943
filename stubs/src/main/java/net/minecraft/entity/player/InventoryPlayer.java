// Stand-in for Minecraft 1.12.2's InventoryPlayer: only what the mod calls.
package net.minecraft.entity.player;

import java.util.Arrays;
import java.util.List;

import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.NonNullList;
import net.minecraftforge.items.ItemHandlerHelper;

public class InventoryPlayer implements IInventory {
    /** Main inventory: 0..8 hotbar, 9..35 the rest. */
    public final NonNullList<ItemStack> field_70462_a = filled(36);
    /** Armour: feet, legs, chest, head. */
    public final NonNullList<ItemStack> field_70460_b = filled(4);
    /** Off hand. */
    public final NonNullList<ItemStack> field_184439_c = filled(1);
    /** Selected hotbar slot. */
    public int field_70461_c;
    /** Owner. */
    public EntityPlayer field_70458_d;

    private final List<NonNullList<ItemStack>> all = Arrays.asList(field_70462_a, field_70460_b, field_184439_c);
    private ItemStack cursor = ItemStack.field_190927_a;

    public InventoryPlayer(EntityPlayer player) {
        this.field_70458_d = player;
    }

    private static NonNullList<ItemStack> filled(int size) {
        NonNullList<ItemStack> list = NonNullList.func_191196_a();
        for (int i = 0; i < size; i++) list.add(ItemStack.field_190927_a);
        return list;
    }

    /** The held item. */
    public ItemStack func_70448_g() {
        return field_70461_c >= 0 && field_70461_c < 9 ? field_70462_a.get(field_70461_c) : ItemStack.field_190927_a;
    }

    /** Stack on the mouse cursor. */
    public ItemStack func_70445_o() {
        return cursor;
    }

    public void func_70437_b(ItemStack stack) {
        cursor = stack == null ? ItemStack.field_190927_a : stack;
    }

    // ---- IInventory; slots 0..35 main, 36..39 armour, 40 off hand

    public int func_70302_i_() {
        return 41;
    }

    public boolean func_191420_l() {
        for (NonNullList<ItemStack> list : all) {
            for (ItemStack s : list) {
                if (!s.func_190926_b()) return false;
            }
        }
        return true;
    }

    private NonNullList<ItemStack> listOf(int index) {
        if (index < 36) return field_70462_a;
        if (index < 40) return field_70460_b;
        return field_184439_c;
    }

    private static int offset(int index) {
        return index < 36 ? index : index < 40 ? index - 36 : index - 40;
    }

    public ItemStack func_70301_a(int index) {
        if (index < 0 || index >= func_70302_i_()) return ItemStack.field_190927_a;
        return listOf(index).get(offset(index));
    }

    public void func_70299_a(int index, ItemStack stack) {
        if (index < 0 || index >= func_70302_i_()) return;
        listOf(index).set(offset(index), stack == null ? ItemStack.field_190927_a : stack);
    }

    /** Takes up to count items out of a slot. */
    public ItemStack func_70298_a(int index, int count) {
        ItemStack s = func_70301_a(index);
        if (s.func_190926_b() || count <= 0) return ItemStack.field_190927_a;
        int n = Math.min(count, s.func_190916_E());
        ItemStack part = s.func_77946_l();
        part.func_190920_e(n);
        s.func_190918_g(n);
        if (s.func_190926_b()) func_70299_a(index, ItemStack.field_190927_a);
        return part;
    }

    /** Empties a slot and returns what was there. */
    public ItemStack func_70304_b(int index) {
        ItemStack s = func_70301_a(index);
        func_70299_a(index, ItemStack.field_190927_a);
        return s;
    }

    public int func_70297_j_() {
        return 64;
    }

    /**
     * Empty in this stub; Minecraft counts each change here.
     */
    public void func_70296_d() {
    }

    public boolean func_70300_a(EntityPlayer player) {
        // Only the owner passes in this stub; Minecraft accepts any player within 8 blocks of the
        // owner unless the owner is dead.
        return player == field_70458_d;
    }

    public void func_174888_l() {
        for (NonNullList<ItemStack> list : all) {
            for (int i = 0; i < list.size(); i++) list.set(i, ItemStack.field_190927_a);
        }
    }

    // ---- adding and dropping

    /**
     * Puts the stack into the main inventory, topping up matching stacks first; shrinks the
     * stack by what went in. True when all of it went in.
     */
    public boolean func_70441_a(ItemStack stack) {
        if (stack == null || stack.func_190926_b()) return false;
        int cap = Math.min(stack.func_77976_d(), func_70297_j_());
        // Matching stacks are topped up in plain slot order from 0 in this stub; Minecraft tries
        // the held slot and the off hand first, and in creative mode empties the stack and returns
        // true even when nothing fits.
        for (int i = 0; i < field_70462_a.size() && !stack.func_190926_b(); i++) {
            ItemStack cur = field_70462_a.get(i);
            if (cur.func_190926_b() || !ItemHandlerHelper.canItemStacksStack(cur, stack)) continue;
            int take = Math.min(cap - cur.func_190916_E(), stack.func_190916_E());
            if (take <= 0) continue;
            cur.func_190917_f(take);
            stack.func_190918_g(take);
        }
        for (int i = 0; i < field_70462_a.size() && !stack.func_190926_b(); i++) {
            if (!field_70462_a.get(i).func_190926_b()) continue;
            int take = Math.min(cap, stack.func_190916_E());
            ItemStack part = stack.func_77946_l();
            part.func_190920_e(take);
            field_70462_a.set(i, part);
            stack.func_190918_g(take);
        }
        return stack.func_190926_b();
    }

    /** Drops every stack at the owner's feet and empties the inventory. */
    public void func_70436_m() {
        for (NonNullList<ItemStack> list : all) {
            for (int i = 0; i < list.size(); i++) {
                ItemStack s = list.get(i);
                if (!s.func_190926_b()) {
                    field_70458_d.func_146097_a(s, true, false);
                    list.set(i, ItemStack.field_190927_a);
                }
            }
        }
    }

    /** Copies all slots and the selected slot from another inventory. */
    public void func_70455_b(InventoryPlayer other) {
        for (int i = 0; i < func_70302_i_(); i++) func_70299_a(i, other.func_70301_a(i).func_77946_l());
        field_70461_c = other.field_70461_c;
    }

    // ---- NBT: main slots 0..35, armour 100..103, off hand 150

    public NBTTagList func_70442_a(NBTTagList out) {
        write(out, field_70462_a, 0);
        write(out, field_70460_b, 100);
        write(out, field_184439_c, 150);
        return out;
    }

    private static void write(NBTTagList out, NonNullList<ItemStack> list, int base) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).func_190926_b()) continue;
            NBTTagCompound tag = new NBTTagCompound();
            tag.func_74774_a("Slot", (byte) (base + i));
            list.get(i).func_77955_b(tag);
            out.func_74742_a(tag);
        }
    }

    public void func_70443_b(NBTTagList in) {
        func_174888_l();
        for (int i = 0; i < in.func_74745_c(); i++) {
            NBTTagCompound tag = in.func_150305_b(i);
            int slot = tag.func_74771_c("Slot") & 255;
            ItemStack s = new ItemStack(tag);
            if (s.func_190926_b()) continue;
            if (slot < 36) field_70462_a.set(slot, s);
            else if (slot >= 100 && slot < 104) field_70460_b.set(slot - 100, s);
            else if (slot == 150) field_184439_c.set(0, s);
        }
    }
}
