// Stand-in for Minecraft 1.12.2's ContainerWorkbench: only what the mod calls.
package net.minecraft.inventory;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/** The crafting table window: 0 result, 1-9 the 3x3 grid, then the player's rows and hotbar. */
public class ContainerWorkbench extends Container {
    public InventoryCrafting field_75162_e = new InventoryCrafting(this, 3, 3);
    public IInventory field_75160_f = new InventoryBasic("Result", false, 1);
    private final World world;
    private final BlockPos pos;

    public ContainerWorkbench(InventoryPlayer playerInventory, World world, BlockPos pos) {
        this.world = world;
        this.pos = pos;
        func_75146_a(new SlotCrafting(playerInventory.field_70458_d, field_75162_e, field_75160_f, 0, 124, 35));
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++)
                func_75146_a(new Slot(field_75162_e, j + i * 3, 30 + j * 18, 17 + i * 18));
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                func_75146_a(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
        for (int col = 0; col < 9; col++)
            func_75146_a(new Slot(playerInventory, col, 8 + col * 18, 142));
    }

    /** The 3x3 grid changed: the result slot shows what the registered recipes make of it. */
    @Override
    public void func_75130_a(IInventory inventory) {
        field_75160_f.func_70299_a(0, standin.WorldActions.craftResult(field_75162_e));
        super.func_75130_a(inventory);
    }

    /** Closing gives the grid's items back to the player. */
    @Override
    public void func_75134_a(EntityPlayer player) {
        super.func_75134_a(player);
        for (int i = 0; i < field_75162_e.func_70302_i_(); i++) {
            ItemStack s = field_75162_e.func_70304_b(i);
            if (!s.func_190926_b() && !player.field_71071_by.func_70441_a(s)) player.func_71019_a(s, false);
        }
    }

    @Override
    public boolean func_75145_c(EntityPlayer player) {
        // This is always true here, while Minecraft requires the crafting table still at pos and
        // the player within 8 blocks.
        return true;
    }
}
