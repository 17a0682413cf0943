// Stand-in for Minecraft 1.12.2's BlockPistonBase: only what the mod calls.
package net.minecraft.block;

import net.minecraft.block.material.Material;

public class BlockPistonBase extends Block {
    /**
     * The sticky flag is ignored here; Minecraft's piston keeps it.
     */
    public BlockPistonBase(boolean sticky) {
        super(Material.field_151576_e);
    }
}
