// Stand-in for Minecraft 1.12.2's Container: only what the mod calls.
package net.minecraft.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.NonNullList;

/** A window's slots over one or more inventories, with the usual click handling. */
public abstract class Container {
    public NonNullList<ItemStack> field_75153_a = NonNullList.func_191196_a();
    public List<Slot> field_75151_b = new ArrayList<>();
    public int field_75152_c;
    /**
     * Minecraft keeps IContainerListener objects here; this stub keeps players.
     */
    protected final List<EntityPlayer> field_75149_d = new ArrayList<>();

    protected Slot func_75146_a(Slot slot) {
        slot.field_75222_d = field_75151_b.size();
        field_75151_b.add(slot);
        field_75153_a.add(ItemStack.field_190927_a);
        return slot;
    }

    public void func_75132_a(EntityPlayer listener) {
        // A player already listening is ignored here, where Minecraft throws
        // IllegalArgumentException; Minecraft also sends the new listener all contents before
        // detecting changes.
        if (!field_75149_d.contains(listener)) {
            field_75149_d.add(listener);
            func_75142_b();
        }
    }

    public void func_82847_b(EntityPlayer listener) {
        field_75149_d.remove(listener);
    }

    public NonNullList<ItemStack> func_75138_a() {
        NonNullList<ItemStack> out = NonNullList.func_191196_a();
        for (Slot s : field_75151_b) out.add(s.func_75211_c());
        return out;
    }

    /** Remembers each slot's current stack; there is no client to send the changes to. */
    public void func_75142_b() {
        for (int i = 0; i < field_75151_b.size(); i++) {
            ItemStack now = field_75151_b.get(i).func_75211_c();
            if (!ItemStack.func_77989_b(field_75153_a.get(i), now)) {
                field_75153_a.set(i, now.func_190926_b() ? ItemStack.field_190927_a : now.func_77946_l());
            }
        }
    }

    public Slot func_75139_a(int index) {
        return field_75151_b.get(index);
    }

    public void func_75141_a(int index, ItemStack stack) {
        func_75139_a(index).func_75215_d(stack);
    }

    public void func_75130_a(IInventory inventory) {
        func_75142_b();
    }

    public abstract boolean func_75145_c(EntityPlayer player);

    /** Shift-click; containers that allow it override this. */
    public ItemStack func_82846_b(EntityPlayer player, int index) {
        // Minecraft's base returns the clicked slot's stack; this stub returns empty.
        return ItemStack.field_190927_a;
    }

    /** Returns the cursor stack to the player when the window closes. */
    public void func_75134_a(EntityPlayer player) {
        InventoryPlayer inv = player.field_71071_by;
        ItemStack cursor = inv.func_70445_o();
        if (!cursor.func_190926_b()) {
            inv.func_70437_b(ItemStack.field_190927_a);
            player.func_71019_a(cursor, false);
        }
    }

    public boolean func_94530_a(ItemStack stack, Slot slot) {
        return true;
    }

    /**
     * Handles a click on slot slotId: PICKUP (button 0 all, 1 half/one), QUICK_MOVE (shift), SWAP
     * with hotbar slot dragType, THROW (button 0 one, 1 all). Other click types do nothing.
     */
    public ItemStack func_184996_a(int slotId, int dragType, ClickType clickType, EntityPlayer player) {
        InventoryPlayer inv = player.field_71071_by;
        if (clickType == ClickType.PICKUP) {
            ItemStack cursor = inv.func_70445_o();
            if (slotId == -999) {
                if (!cursor.func_190926_b()) {
                    ItemStack drop = dragType == 0 ? cursor : cursor.func_77979_a(1);
                    if (dragType == 0) inv.func_70437_b(ItemStack.field_190927_a);
                    player.func_71019_a(drop, true);
                }
                return ItemStack.field_190927_a;
            }
            if (slotId < 0 || slotId >= field_75151_b.size()) return ItemStack.field_190927_a;
            Slot slot = field_75151_b.get(slotId);
            ItemStack inSlot = slot.func_75211_c();
            ItemStack result = inSlot.func_77946_l();
            if (inSlot.func_190926_b()) {
                if (!cursor.func_190926_b() && slot.func_75214_a(cursor)) {
                    int n = dragType == 0 ? cursor.func_190916_E() : 1;
                    n = Math.min(n, slot.func_178170_b(cursor));
                    slot.func_75215_d(cursor.func_77979_a(n));
                    if (cursor.func_190926_b()) inv.func_70437_b(ItemStack.field_190927_a);
                }
            } else if (slot.func_82869_a(player)) {
                if (cursor.func_190926_b()) {
                    int n = dragType == 0 ? inSlot.func_190916_E() : (inSlot.func_190916_E() + 1) / 2;
                    ItemStack taken = slot.func_75209_a(n);
                    inv.func_70437_b(taken);
                    if (inSlot.func_190926_b()) slot.func_75215_d(ItemStack.field_190927_a);
                    slot.func_190901_a(player, taken);
                } else if (slot.func_75214_a(cursor)) {
                    if (ItemStack.func_179545_c(inSlot, cursor) && ItemStack.func_77970_a(inSlot, cursor)) {
                        int limit = Math.min(slot.func_178170_b(cursor), cursor.func_77976_d());
                        int n = Math.min(dragType == 0 ? cursor.func_190916_E() : 1, limit - inSlot.func_190916_E());
                        if (n > 0) {
                            cursor.func_190918_g(n);
                            inSlot.func_190917_f(n);
                            if (cursor.func_190926_b()) inv.func_70437_b(ItemStack.field_190927_a);
                            slot.func_75218_e();
                        }
                    } else if (cursor.func_190916_E() <= slot.func_178170_b(cursor)) {
                        slot.func_75215_d(cursor);
                        inv.func_70437_b(inSlot);
                    }
                }
            }
            func_75142_b();
            return result;
        }
        if (clickType == ClickType.QUICK_MOVE) {
            if (slotId < 0 || slotId >= field_75151_b.size()) return ItemStack.field_190927_a;
            Slot slot = field_75151_b.get(slotId);
            if (!slot.func_82869_a(player)) return ItemStack.field_190927_a;
            ItemStack result = ItemStack.field_190927_a;
            // Minecraft repeats the transfer with no cap; here it stops after 64 passes.
            for (int guard = 0; guard < 64; guard++) {
                ItemStack moved = func_82846_b(player, slotId);
                if (moved.func_190926_b()) break;
                result = moved.func_77946_l();
                ItemStack now = slot.func_75211_c();
                if (now.func_190926_b() || !ItemStack.func_179545_c(now, moved)) break;
            }
            func_75142_b();
            return result;
        }
        if (clickType == ClickType.SWAP && dragType >= 0 && dragType < 9) {
            if (slotId < 0 || slotId >= field_75151_b.size()) return ItemStack.field_190927_a;
            Slot slot = field_75151_b.get(slotId);
            ItemStack hotbar = inv.func_70301_a(dragType);
            ItemStack inSlot = slot.func_75211_c();
            if ((inSlot.func_190926_b() || slot.func_82869_a(player))
                    && (hotbar.func_190926_b() || slot.func_75214_a(hotbar))) {
                inv.func_70299_a(dragType, inSlot);
                slot.func_75215_d(hotbar);
            }
            func_75142_b();
            return ItemStack.field_190927_a;
        }
        if (clickType == ClickType.THROW && slotId >= 0 && slotId < field_75151_b.size()
                && inv.func_70445_o().func_190926_b()) {
            Slot slot = field_75151_b.get(slotId);
            if (slot.func_75216_d() && slot.func_82869_a(player)) {
                ItemStack drop = slot.func_75209_a(dragType == 0 ? 1 : slot.func_75211_c().func_190916_E());
                slot.func_190901_a(player, drop);
                player.func_71019_a(drop, true);
            }
            func_75142_b();
        }
        // Minecraft also handles QUICK_CRAFT dragging, CLONE in creative mode and PICKUP_ALL
        // double-clicks; here these end as empty.
        return ItemStack.field_190927_a;
    }

    /**
     * Moves the stack into slots start..end-1 (backwards when reverse): first onto matching stacks,
     * then into empty slots. Returns true when anything moved; the stack shrinks by what moved.
     */
    protected boolean func_75135_a(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.func_77985_e()) {
            int i = reverse ? end - 1 : start;
            while (!stack.func_190926_b() && (reverse ? i >= start : i < end)) {
                Slot slot = field_75151_b.get(i);
                ItemStack there = slot.func_75211_c();
                if (!there.func_190926_b() && ItemStack.func_179545_c(stack, there)
                        && ItemStack.func_77970_a(stack, there)) {
                    int max = Math.min(slot.func_178170_b(stack), stack.func_77976_d());
                    int n = Math.min(stack.func_190916_E(), max - there.func_190916_E());
                    if (n > 0) {
                        stack.func_190918_g(n);
                        there.func_190917_f(n);
                        slot.func_75218_e();
                        moved = true;
                    }
                }
                i += reverse ? -1 : 1;
            }
        }
        if (!stack.func_190926_b()) {
            int i = reverse ? end - 1 : start;
            while (reverse ? i >= start : i < end) {
                Slot slot = field_75151_b.get(i);
                if (!slot.func_75216_d() && slot.func_75214_a(stack)) {
                    int n = Math.min(stack.func_190916_E(), slot.func_178170_b(stack));
                    slot.func_75215_d(stack.func_77979_a(n));
                    moved = true;
                    break;
                }
                i += reverse ? -1 : 1;
            }
        }
        return moved;
    }
}
