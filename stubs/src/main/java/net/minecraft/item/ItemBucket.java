// Stand-in for Minecraft 1.12.2's ItemBucket: only what the mod calls.
package net.minecraft.item;

import net.minecraft.block.Block;

/**
 * Using it does nothing here, unlike vanilla.
 */
public class ItemBucket extends Item {
    private final Block containedBlock;

    public ItemBucket(Block containedBlock) {
        this.containedBlock = containedBlock;
        func_77625_d(1);
    }

    public Block getContainedBlock() {
        return containedBlock;
    }
}
