/*
 * Item form of the electric block, where the metadata's low four bits choose one of the sixteen
 * types. The name and tooltip come from the ElectricTypes arrays at that index.
 */
package com.drararia.electric;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.block.Block;
import net.minecraft.client.util.ITooltipFlag;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

public class ItemBlockElectric extends ItemBlock {

    public ItemBlockElectric(Block block) {
        super(block);
        setRegistryName(block.getRegistryName());
        func_77627_a(true);
        func_77656_e(0); // метаданные задают тип, а не износ
    }

    @Override
    public int func_77647_b(int damage) {
        // Masks with 15 to keep the value within the sixteen types; for example, 18 maps to 2, the
        // battery.
        return damage & 15;
    }

    @Override
    public String func_77653_i(ItemStack stack) {
        // Uses the same 15 mask, so the array lookup stays in range for any metadata.
        return "§e⚡ §f" + ElectricTypes.TITLES[stack.func_77960_j() & 15];
    }

    @Override
    public void func_77624_a(ItemStack stack, @Nullable World world, List<String> tooltip, ITooltipFlag flag) {
        int t = stack.func_77960_j() & 15;
        tooltip.add("§7" + ElectricTypes.HINTS[t]);
        // Extra usage line appears only for types with a positive USE, so sources and the meter
        // omit it.
        if (ElectricTypes.USE[t] > 0) {
            tooltip.add("§8Потребляет: " + ElectricTypes.USE[t] + " ед.");
        }
        tooltip.add("§8Соединяй проводом: ПКМ по источнику, потом по приёмнику.");
    }
}
