// Stand-in for Minecraft 1.12.2's BlockLeaves: only what the mod calls. Leaves never decay here.
package net.minecraft.block;

import net.minecraft.block.material.Material;
import net.minecraft.block.properties.PropertyBool;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;

public class BlockLeaves extends Block {
    /** Whether the leaves may decay; placed leaves start decayable (meta bit 4 clear). */
    public static final PropertyBool field_176237_a = PropertyBool.func_177716_a("decayable");

    public BlockLeaves() {
        // Stone material here; Minecraft's leaves use Material.LEAVES.
        super(Material.field_151576_e);
        func_180632_j(func_176223_P().func_177226_a(field_176237_a, true));
    }

    @Override
    protected BlockStateContainer func_180661_e() {
        return new BlockStateContainer(this, field_176237_a);
    }

    @Override
    public IBlockState func_176203_a(int meta) {
        return func_176223_P().func_177226_a(field_176237_a, (meta & 4) == 0);
    }

    @Override
    public int func_176201_c(IBlockState state) {
        return state.func_177229_b(field_176237_a) ? 0 : 4;
    }
}
