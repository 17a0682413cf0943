// Stand-in for Minecraft 1.12.2's BlockHorizontal: only what the mod calls.
package net.minecraft.block;

import net.minecraft.block.material.Material;
import net.minecraft.block.properties.PropertyDirection;
import net.minecraft.util.EnumFacing;

public abstract class BlockHorizontal extends Block {
    /** Facing, one of the four horizontal directions. */
    public static final PropertyDirection field_185512_D =
            PropertyDirection.func_177712_a("facing", f -> f != EnumFacing.UP && f != EnumFacing.DOWN);

    protected BlockHorizontal(Material material) {
        super(material);
    }
}
