// Stand-in for Minecraft 1.12.2's BlockEnderChest: only what the mod calls.
package net.minecraft.block;

import net.minecraft.block.material.Material;

/**
 * Minecraft's BlockEnderChest is a BlockContainer; this stub has no tile entity.
 */
public class BlockEnderChest extends Block {
    public BlockEnderChest() {
        super(Material.field_151576_e);
    }
}
