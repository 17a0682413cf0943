// Stand-in for Minecraft 1.12.2's BlockLever: only what the mod calls.
package net.minecraft.block;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public class BlockLever extends BlockRedstoneSwitch {
    public BlockLever() {
        super(SoundType.field_185848_a);
    }

    /** A click flips the lever. */
    @Override
    public boolean func_180639_a(World world, BlockPos pos, IBlockState state, EntityPlayer player, EnumHand hand,
                                 EnumFacing facing, float hitX, float hitY, float hitZ) {
        if (world.field_72995_K) return true;
        // Unlike Minecraft's lever, this plays no click sound and does not notify the block behind
        // it.
        world.func_180501_a(pos, state.func_177226_a(POWERED, !state.func_177229_b(POWERED)), 3);
        return true;
    }
}
