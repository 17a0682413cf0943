// Stand-in for Minecraft 1.12.2's ItemBlock: only what the mod calls.
package net.minecraft.item;

import net.minecraft.block.Block;

public class ItemBlock extends Item {
    protected final Block field_150939_a;

    public ItemBlock(Block block) {
        this.field_150939_a = block;
        if (block != null) BLOCK_TO_ITEM.put(block, this);
    }

    public Block func_179223_d() {
        return field_150939_a;
    }

    @Override
    public String func_77658_a() {
        String n = field_150939_a == null ? null : field_150939_a.func_149739_a();
        return n == null || n.equals("tile.null") ? "tile." + pathName() : n;
    }
}
