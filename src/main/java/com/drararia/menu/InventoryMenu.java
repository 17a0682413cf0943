/*
 * Shows an existing IInventory as a chest menu sized to fit it. Each inventory slot becomes a real
 * slot, and any leftover cells in the last row become empty buttons whose clicks do nothing. An
 * optional callback runs when the menu closes.
 */
package com.drararia.menu;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.inventory.ClickType;
import net.minecraft.inventory.IInventory;

/** Меню, показывающее содержимое обычного IInventory. */
public class InventoryMenu extends ChestMenu {

    @Nullable
    private final Runnable onClose;

    public InventoryMenu(EntityPlayerMP player, String title, IInventory inventory,
                         @Nullable Runnable onClose) {
        // Rows are (size + 8) / 9, clamped to 1..6. For example, 10 slots give 2 rows, 0 slots
        // give 1 row, and an inventory of more than 54 slots shows only its first 54.
        super(player, title, Math.max(1, Math.min(6, (inventory.func_70302_i_() + 8) / 9)),
                content(inventory, inventory.func_70302_i_()));
        this.onClose = onClose;
    }

    @Override
    protected void buildButtons() {
    }

    @Override
    protected void onButton(int slotId, ClickType clickType, int dragType) {
    }

    @Override
    protected void onClosed() {
        // ChestMenu calls this after setting closing and calling its super close, so the callback
        // runs once the menu is already marked closed.
        if (onClose != null) {
            onClose.run();
        }
    }
}
