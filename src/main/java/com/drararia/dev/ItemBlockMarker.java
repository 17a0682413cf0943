/*
 * Item form of the marker block, where the low four bits of the damage value pick the marker kind
 * whose BlockMarker.TITLES and HINTS entries give the display name and first tooltip line.
 */
package com.drararia.dev;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.block.Block;
import net.minecraft.client.util.ITooltipFlag;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

/** Предмет-маркер. */
public class ItemBlockMarker extends ItemBlock {

    public ItemBlockMarker(Block block) {
        super(block);
        setRegistryName(block.getRegistryName());
        func_77627_a(true);
        func_77656_e(0);
    }

    /**
     * Keeps only the low four bits, so damage 18 becomes 2 and every lookup into the title and
     * hint tables uses an index from 0 to 15.
     */
    @Override public int func_77647_b(int damage) { return damage & 0xF; }

    @Override
    public String func_77653_i(ItemStack stack) {
        return "§bМаркер: §f" + BlockMarker.TITLES[stack.func_77960_j() & 0xF];
    }

    @Override
    public void func_77624_a(ItemStack stack, @Nullable World world, List<String> tooltip, ITooltipFlag flag) {
        tooltip.add("§7" + BlockMarker.HINTS[stack.func_77960_j() & 0xF]);
        tooltip.add("§8Невидим для игроков. Видно в /dev или в очках разработчика.");
        tooltip.add("§8ПКМ админа по маркеру — имя и данные.");
    }
}
