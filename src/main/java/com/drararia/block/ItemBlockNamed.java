/*
 * Item form of a block that shows the translated name when one exists and otherwise the fallback
 * name given to the constructor.
 */
package com.drararia.block;

import net.minecraft.block.Block;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;

/** Предметный блок с запасным названием на случай, если перевода нет. */
public class ItemBlockNamed extends ItemBlock {

    private final String fallbackName;

    public ItemBlockNamed(Block block, String fallbackName) {
        super(block);
        this.fallbackName = fallbackName;
        // Copies the block's registry name, so the item registers under the same id as its block.
        setRegistryName(block.getRegistryName());
    }

    @Override
    public String func_77653_i(ItemStack stack) {
        String key = super.func_77653_i(stack);
        // A null or empty result, or one that looks like a raw key, means no translation was
        // found.
        if (key != null && !key.isEmpty() && !key.startsWith("tile.") && !key.endsWith(".name"))
            return key;
        return fallbackName;
    }
}
