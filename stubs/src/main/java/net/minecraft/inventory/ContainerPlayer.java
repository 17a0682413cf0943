// Stand-in for Minecraft 1.12.2's ContainerPlayer: only what the mod calls.
package net.minecraft.inventory;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.InventoryPlayer;

/**
 * The player's own window: 0 craft result, 1-4 the 2x2 grid, 5-8 armour (head first), 9-35 main
 * rows, 36-44 hotbar, 45 offhand.
 */
public class ContainerPlayer extends Container {
    public InventoryCrafting field_75181_e = new InventoryCrafting(this, 2, 2);
    public IInventory field_75179_f = new InventoryBasic("Result", false, 1);
    public boolean field_75180_g;
    private final EntityPlayer player;

    public ContainerPlayer(InventoryPlayer playerInventory, boolean localWorld, EntityPlayer player) {
        this.field_75180_g = localWorld;
        this.player = player;
        func_75146_a(new SlotCrafting(player, field_75181_e, field_75179_f, 0, 154, 28));
        for (int i = 0; i < 2; i++)
            for (int j = 0; j < 2; j++)
                func_75146_a(new Slot(field_75181_e, j + i * 2, 98 + j * 18, 18 + i * 18));
        // These are plain slots, so any item fits here, while Minecraft's armour slots take only
        // matching armour, one at a time.
        for (int k = 0; k < 4; k++)
            func_75146_a(new Slot(playerInventory, 39 - k, 8, 8 + k * 18));
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                func_75146_a(new Slot(playerInventory, col + (row + 1) * 9, 8 + col * 18, 84 + row * 18));
        for (int col = 0; col < 9; col++)
            func_75146_a(new Slot(playerInventory, col, 8 + col * 18, 142));
        func_75146_a(new Slot(playerInventory, 40, 77, 62));
    }

    /** The 2x2 grid changed: the result slot shows what the registered recipes make of it. */
    @Override
    public void func_75130_a(IInventory inventory) {
        field_75179_f.func_70299_a(0, standin.WorldActions.craftResult(field_75181_e));
        super.func_75130_a(inventory);
    }

    @Override
    public boolean func_75145_c(EntityPlayer playerIn) {
        return true;
    }
}
