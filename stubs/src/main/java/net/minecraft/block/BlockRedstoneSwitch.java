// Stand-in helper for Minecraft 1.12.2's BlockButton and BlockLever: the "powered" flag both keep (meta bit 8, redstone 15 while on).
package net.minecraft.block;

import net.minecraft.block.material.Material;
import net.minecraft.block.properties.PropertyBool;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;

/** A small stone-material switch with one "powered" flag; each subclass says how a click sets it. */
abstract class BlockRedstoneSwitch extends Block {
    static final PropertyBool POWERED = PropertyBool.func_177716_a("powered");

    BlockRedstoneSwitch(SoundType sound) {
        // Minecraft's buttons and levers use Material.CIRCUITS, not rock, and also store a facing.
        super(Material.field_151576_e);
        func_149672_a(sound);
    }

    @Override
    protected BlockStateContainer func_180661_e() {
        return new BlockStateContainer(this, POWERED);
    }

    @Override
    public IBlockState func_176203_a(int meta) {
        return func_176223_P().func_177226_a(POWERED, (meta & 8) != 0);
    }

    @Override
    public int func_176201_c(IBlockState state) {
        return state.func_177229_b(POWERED) ? 8 : 0;
    }

    @Override
    public boolean func_149662_c(IBlockState state) {
        return false;
    }

    @Override
    public boolean func_149686_d(IBlockState state) {
        return false;
    }

    @Override
    public boolean func_149744_f(IBlockState state) {
        return true;
    }

    @Override
    public int func_180656_a(IBlockState state, IBlockAccess world, BlockPos pos, EnumFacing side) {
        return state.func_177229_b(POWERED) ? 15 : 0;
    }
}
