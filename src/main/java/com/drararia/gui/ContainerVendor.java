/*
 * A server-side container that joins the vendor's storage to the player's inventory. The
 * constructor adds the vendor slots first, so they take numbers 0 to TOTAL − 1, then 27
 * main-inventory slots and 9 hotbar slots. The container stays usable only while the tile is not
 * removed, the player is within 8 blocks and canAccess passes. Shift-click moves a stack between
 * the vendor range and the player range.
 */
package com.drararia.gui;

import com.drararia.tile.TileVendor;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.Slot;
import net.minecraft.item.ItemStack;
import net.minecraftforge.items.SlotItemHandler;

public class ContainerVendor extends Container {

    /**
     * Slots 0 to 26 are the vendor's storage; slots from TOTAL onward are the player's inventory
     * and hotbar.
     */
    private static final int TOTAL = TileVendor.SIZE;
    private final TileVendor vendor;

    public ContainerVendor(EntityPlayer player, TileVendor te) {
        this.vendor = te;

        // The vendor storage is three rows of nine, so slot index row × 9 + col fills 0 to 26 in
        // reading order.
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                this.func_75146_a(new SlotItemHandler(te.getInventory(),
                        row * 9 + col, 8 + col * 18, 18 + row * 18));

        // The player inventory sits below the price field and hint lines of GuiVendor.
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                this.func_75146_a(new Slot(player.field_71071_by,
                        col + row * 9 + 9, 8 + col * 18, 162 + row * 18));

        // Hotbar slots 0 to 8 go last, in a row below the three main-inventory rows.
        for (int col = 0; col < 9; col++)
            this.func_75146_a(new Slot(player.field_71071_by, col, 8 + col * 18, 220));
    }

    @Override
    public boolean func_75145_c(EntityPlayer player) {
        if (vendor.func_145837_r()) return false;
        // Squared distance to the block centre, so the limit of 64 is 8 blocks.
        if (player.func_70092_e(
                vendor.func_174877_v().func_177958_n() + 0.5,
                vendor.func_174877_v().func_177956_o() + 0.5,
                vendor.func_174877_v().func_177952_p() + 0.5) > 64) return false;
        return vendor.canAccess(player);
    }

    @Override
    public ItemStack func_82846_b(EntityPlayer player, int index) {
        ItemStack result = ItemStack.field_190927_a;
        Slot slot = this.field_75151_b.get(index);
        if (slot != null && slot.func_75216_d()) {
            ItemStack stack = slot.func_75211_c();
            result = stack.func_77946_l();

            // Vendor stacks go to the player slots, filled from the back so the hotbar comes
            // first; player stacks go into the vendor starting at slot 0. A failed merge returns
            // an empty stack.
            if (index < TOTAL) {
                if (!func_75135_a(stack, TOTAL, this.field_75151_b.size(), true))
                    return ItemStack.field_190927_a;
            } else {
                if (!func_75135_a(stack, 0, TOTAL, false))
                    return ItemStack.field_190927_a;
            }
            // An emptied source slot is set to empty; otherwise it is flagged as changed.
            if (stack.func_190926_b()) slot.func_75215_d(ItemStack.field_190927_a);
            else slot.func_75218_e();
        }
        return result;
    }
}
