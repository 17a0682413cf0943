/*
 * The inventory item for a ContentBlock: its display name comes live from the block's definition,
 * and an undefined slot shows "Пустой слот блока N".
 */
package com.drararia.content;

import com.drararia.util.ChatUtil;

import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;

/** Инвентарный предмет блока кастомного контента — имя из определения. */
public class ContentItemBlock extends ItemBlock {

    private final ContentBlock block;

    public ContentItemBlock(ContentBlock block) {
        super(block);
        this.block = block;
        // The block's registry name is reused, so the item and the block share the id
        // drararia:cslot_<slot>.
        setRegistryName(block.getRegistryName());
    }

    @Override
    public String func_77653_i(ItemStack stack) {
        ContentPack.BlockDef d = block.def();
        return d == null ? "Пустой слот блока " + block.slot : ChatUtil.color(d.name);
    }
}
