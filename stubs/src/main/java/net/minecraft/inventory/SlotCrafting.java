// Stand-in for Minecraft 1.12.2's SlotCrafting: only what the mod calls.
package net.minecraft.inventory;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;

/** The crafting output slot: nothing can be put in; taking the result fires ItemCraftedEvent and uses one item per grid cell. */
public class SlotCrafting extends Slot {
    private final InventoryCrafting craftMatrix;
    private final EntityPlayer player;

    public SlotCrafting(EntityPlayer player, InventoryCrafting craftingInventory, IInventory inventory,
            int slotIndex, int xPosition, int yPosition) {
        super(inventory, slotIndex, xPosition, yPosition);
        this.player = player;
        this.craftMatrix = craftingInventory;
    }

    @Override
    public boolean func_75214_a(ItemStack stack) {
        return false;
    }

    @Override
    public ItemStack func_190901_a(EntityPlayer taker, ItemStack stack) {
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.fml.common.gameevent.PlayerEvent.ItemCraftedEvent(taker, stack));
        // Unlike vanilla, container items such as empty buckets are not given back.
        for (int i = 0; i < craftMatrix.func_70302_i_(); i++) {
            ItemStack s = craftMatrix.func_70301_a(i);
            if (!s.func_190926_b()) craftMatrix.func_70298_a(i, 1);
        }
        return stack;
    }
}
