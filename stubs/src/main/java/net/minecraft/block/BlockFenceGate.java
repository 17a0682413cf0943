// Stand-in for Minecraft 1.12.2's BlockFenceGate: only what the mod calls.
package net.minecraft.block;

import net.minecraft.block.material.Material;

/**
 * Minecraft's version extends BlockHorizontal and takes a plank type; this stub does neither.
 */
public class BlockFenceGate extends Block {
    public BlockFenceGate() {
        super(Material.field_151575_d);
    }
}
