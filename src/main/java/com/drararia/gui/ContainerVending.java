/*
 * Lays out the vending block's window: one top slot and 27 stock slots from the tile's item
 * handler, then the player's main inventory and hotbar. Access is checked again while the window
 * is open, and shift-clicks move items between the tile and player sections.
 */
package com.drararia.gui;

import com.drararia.tile.TileVending;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.Slot;
import net.minecraft.item.ItemStack;
import net.minecraftforge.items.SlotItemHandler;

public class ContainerVending extends Container {

    /**
     * Tile slots occupy container indices 0–27, so the player's main inventory is 28–54 and the
     * hotbar 55–63.
     */
    public static final int TOTAL = 28;
    private final TileVending vending;

    public ContainerVending(EntityPlayer player, TileVending te) {
        this.vending = te;

        // Slot 0 of the tile handler sits alone at the top.
        this.func_75146_a(new SlotItemHandler(te.getInventory(), 0, 8, 18));

        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                this.func_75146_a(new SlotItemHandler(te.getInventory(),
                        1 + row * 9 + col, 8 + col * 18, 62 + row * 18));

        // Inventory indices 9–35 are the player's main storage rows; the hotbar indices 0–8 are
        // added separately below them.
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                this.func_75146_a(new Slot(player.field_71071_by,
                        col + row * 9 + 9, 8 + col * 18, 156 + row * 18));

        for (int col = 0; col < 9; col++)
            this.func_75146_a(new Slot(player.field_71071_by, col, 8 + col * 18, 216));
    }

    public TileVending getVending() {
        return vending;
    }

    @Override
    public boolean func_75145_c(EntityPlayer player) {
        // Closes the window if the tile was removed, if the player is more than 8 blocks from its
        // centre (squared distance 64), or if the tile denies access.
        if (vending.func_145837_r()) return false;
        if (player.func_70092_e(
                vending.func_174877_v().func_177958_n() + 0.5,
                vending.func_174877_v().func_177956_o() + 0.5,
                vending.func_174877_v().func_177952_p() + 0.5) > 64) return false;
        return vending.canAccess(player);
    }

    @Override
    public ItemStack func_82846_b(EntityPlayer player, int index) {
        ItemStack result = ItemStack.field_190927_a;
        Slot slot = this.field_75151_b.get(index);
        if (slot != null && slot.func_75216_d()) {
            ItemStack stack = slot.func_75211_c();
            // A copy is returned so the caller sees what was in the slot before the move.
            result = stack.func_77946_l();

            if (index < TOTAL) {
                // Tile items go to the player slots, filled from the end (the hotbar first).
                if (!func_75135_a(stack, TOTAL, this.field_75151_b.size(), true))
                    return ItemStack.field_190927_a;
            } else {
                // Player items go only into the stock slots, never into slot 0
                if (!func_75135_a(stack, 1, TOTAL, false))
                    return ItemStack.field_190927_a;
            }
            // An empty remainder clears the slot; otherwise the slot is told that its contents
            // changed.
            if (stack.func_190926_b()) slot.func_75215_d(ItemStack.field_190927_a);
            else slot.func_75218_e();
        }
        return result;
    }
}
