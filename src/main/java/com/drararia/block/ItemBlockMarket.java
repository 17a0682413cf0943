/*
 * Item form of the market block, whose display name falls back to a fixed Russian title when no
 * translation exists.
 */
package com.drararia.block;

import net.minecraft.block.Block;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;

/** Предметный блок рынка: без перевода показывает русское название. */
public class ItemBlockMarket extends ItemBlock {

    public ItemBlockMarket(Block block) {
        super(block);
        setRegistryName(block.getRegistryName());
    }

    @Override
    public String func_77653_i(ItemStack stack) {
        String key = super.func_77653_i(stack);
        // A result that still starts with "tile." or ends in ".name" is an untranslated key, so it
        // is replaced.
        if (key != null && !key.isEmpty() && !key.startsWith("tile.") && !key.endsWith(".name"))
            return key;
        return "Торговый терминал";
    }
}
