// Stand-in for Minecraft 1.12.2's InventoryEnderChest (kept beside the player): only what the mod calls.
package net.minecraft.entity.player;

import net.minecraft.inventory.InventoryBasic;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;

public class InventoryEnderChest extends InventoryBasic {
    public InventoryEnderChest() {
        super("container.enderchest", false, 27);
    }

    /** Loads the slots from a list of stacks with "Slot" bytes. */
    public void func_70486_a(NBTTagList list) {
        func_174888_l();
        for (int i = 0; i < list.func_74745_c(); i++) {
            NBTTagCompound tag = list.func_150305_b(i);
            int slot = tag.func_74771_c("Slot") & 255;
            if (slot < func_70302_i_()) func_70299_a(slot, new ItemStack(tag));
        }
    }

    /** The filled slots as a list of stacks with "Slot" bytes. */
    public NBTTagList func_70487_g() {
        NBTTagList list = new NBTTagList();
        for (int i = 0; i < func_70302_i_(); i++) {
            ItemStack s = func_70301_a(i);
            if (s.func_190926_b()) continue;
            NBTTagCompound tag = new NBTTagCompound();
            tag.func_74774_a("Slot", (byte) i);
            s.func_77955_b(tag);
            list.func_74742_a(tag);
        }
        return list;
    }
}
