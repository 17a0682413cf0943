/*
 * Item form of the vending block, limited to one per stack. Its client tooltip summarises the
 * block data saved in the stack's BlockEntityTag: cash, owner and the total item count. When no
 * data is saved, it shows setup hints instead.
 */
package com.drararia.block;

import com.drararia.util.Fmt;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.block.Block;
import net.minecraft.client.util.ITooltipFlag;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.world.World;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Предмет блока продажи. В подсказке показывает кассу, владельца и
 * содержимое из сохранённого NBT.
 */
public class ItemBlockVending extends ItemBlockNamed {

    public ItemBlockVending(Block block) {
        super(block, "Блок продажи");
        // Caps the stack size at 1.
        func_77625_d(1);
    }

    @SideOnly(Side.CLIENT)
    @Override
    public void func_77624_a(ItemStack stack, @Nullable World world, List<String> tooltip,
                             ITooltipFlag flag) {
        super.func_77624_a(stack, world, tooltip, flag);
        NBTTagCompound tag = stack.func_77978_p();
        // A stack without saved block data gets the setup hints instead of contents.
        if (tag == null || !tag.func_74764_b("BlockEntityTag")) {
            tooltip.add("§7Ставь и настраивай: цена, количество, товар");
            tooltip.add("§8Вход для автоматики — грань с красной точкой");
            return;
        }

        NBTTagCompound data = tag.func_74775_l("BlockEntityTag");
        // Cash is listed only when it is positive, and a missing key reads as 0.
        long money = data.func_74763_f("Money");
        if (money > 0) tooltip.add("§6В кассе: §f" + Fmt.money(money));
        String owner = data.func_74779_i("OwnerName");
        if (!owner.isEmpty()) tooltip.add("§7Владелец: §f" + owner);
        int items = 0;
        try {
            NBTTagCompound inv = data.func_74775_l("Inventory");
            // Type 10 selects compound tags. A missing Inventory or Items key gives an empty list,
            // and the count stays 0.
            NBTTagList list = inv.func_150295_c("Items", 10);
            // Sums the Count byte of every saved slot. For example, slots with 5 and 12 items give
            // 17.
            for (int i = 0; i < list.func_74745_c(); i++) items += list.func_150305_b(i).func_74771_c("Count");
        } catch (Exception ignored) {}
        if (items > 0) tooltip.add("§7Внутри предметов: §f" + items);
    }
}
