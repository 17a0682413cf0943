/*
 * A server-side container that joins the market's sell inventory to the player's own inventory.
 * The constructor's order fixes the slot numbers: market slots 0 to TOTAL − 1 come first, then the
 * 27 main-inventory slots, then the 9 hotbar slots. func_75145_c keeps it open only while the tile
 * exists, the player is close and canAccess allows it. Shift-click moves a stack between the two
 * ranges.
 */
package com.drararia.gui;

import com.drararia.tile.TileMarket;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.Slot;
import net.minecraft.item.ItemStack;
import net.minecraftforge.items.SlotItemHandler;

public class ContainerMarket extends Container {

    /**
     * Slots 0 to 17 are the market's sell inventory; slots from TOTAL onward are the player's
     * inventory and hotbar.
     */
    private static final int TOTAL = TileMarket.SIZE;
    private final TileMarket market;

    public ContainerMarket(EntityPlayer player, TileMarket te) {
        this.market = te;

        // Two rows of nine under the title; GuiMarket prices exactly these 18 slots.
        for (int row = 0; row < 2; row++)
            for (int col = 0; col < 9; col++)
                this.func_75146_a(new SlotItemHandler(te.getInventory(),
                        row * 9 + col, 8 + col * 18, 18 + row * 18));

        // Player main-inventory indices 9 to 35 go in three rows; row 1, column 0 maps to index
        // 18.
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                this.func_75146_a(new Slot(player.field_71071_by,
                        col + row * 9 + 9, 8 + col * 18, 140 + row * 18));

        // Hotbar indices 0 to 8 sit in their own row below the main inventory.
        for (int col = 0; col < 9; col++)
            this.func_75146_a(new Slot(player.field_71071_by, col, 8 + col * 18, 198));
    }

    @Override
    public boolean func_75145_c(EntityPlayer player) {
        if (market.func_145837_r()) return false;
        // A squared distance above 64 means the player is more than 8 blocks from the block
        // centre.
        if (player.func_70092_e(
                market.func_174877_v().func_177958_n() + 0.5,
                market.func_174877_v().func_177956_o() + 0.5,
                market.func_174877_v().func_177952_p() + 0.5) > 64) return false;
        return market.canAccess(player);
    }

    @Override
    public ItemStack func_82846_b(EntityPlayer player, int index) {
        ItemStack result = ItemStack.field_190927_a;
        Slot slot = this.field_75151_b.get(index);
        if (slot != null && slot.func_75216_d()) {
            ItemStack stack = slot.func_75211_c();
            result = stack.func_77946_l();

            // From the market, stacks merge into the player slots starting from the end, so the
            // hotbar fills first; from the player, they merge into the market starting at slot 0.
            // If nothing moves, an empty stack is returned.
            if (index < TOTAL) {
                if (!func_75135_a(stack, TOTAL, this.field_75151_b.size(), true))
                    return ItemStack.field_190927_a;
            } else {
                if (!func_75135_a(stack, 0, TOTAL, false))
                    return ItemStack.field_190927_a;
            }
            // An emptied slot is cleared; otherwise the slot is marked changed.
            if (stack.func_190926_b()) slot.func_75215_d(ItemStack.field_190927_a);
            else slot.func_75218_e();
        }
        return result;
    }
}
