// Stand-in for Minecraft 1.12.2's BlockButton: only what the mod calls.
package net.minecraft.block;

import java.util.Random;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public class BlockButton extends BlockRedstoneSwitch {
    private final boolean wooden;

    public BlockButton(boolean wooden) {
        super(wooden ? SoundType.field_185848_a : SoundType.field_185851_d);
        this.wooden = wooden;
    }

    /** A press powers the button until it springs back a second or so later. */
    @Override
    public boolean func_180639_a(World world, BlockPos pos, IBlockState state, EntityPlayer player, EnumHand hand,
                                 EnumFacing facing, float hitX, float hitY, float hitZ) {
        if (state.func_177229_b(POWERED)) return true;
        if (world.field_72995_K) return true;
        world.func_180501_a(pos, state.func_177226_a(POWERED, true), 3);
        world.func_175684_a(pos, this, wooden ? 30 : 20);
        return true;
    }

    /** Scheduled tick: the button springs back. */
    @Override
    public void func_180650_b(World world, BlockPos pos, IBlockState state, Random rand) {
        // Always springs back; Minecraft holds a wooden button down while an arrow touches it.
        if (state.func_177230_c() == this && state.func_177229_b(POWERED)) {
            world.func_180501_a(pos, state.func_177226_a(POWERED, false), 3);
        }
    }
}
