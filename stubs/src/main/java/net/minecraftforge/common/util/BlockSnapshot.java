// Stand-in for Forge 1.12.2's BlockSnapshot: only what the mod calls.
package net.minecraftforge.common.util;

import net.minecraft.block.state.IBlockState;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/** The block state (and tile entity data) at a position, to put back later. */
public class BlockSnapshot {
    private final World world;
    private final BlockPos pos;
    private final IBlockState state;
    private final NBTTagCompound tileData;

    public BlockSnapshot(World world, BlockPos pos, IBlockState state, NBTTagCompound tileData) {
        this.world = world;
        this.pos = pos;
        this.state = state;
        this.tileData = tileData;
    }

    /** Takes a snapshot of what is at the position now. */
    public static BlockSnapshot getBlockSnapshot(World world, BlockPos pos) {
        TileEntity te = world.func_175625_s(pos);
        NBTTagCompound nbt = te == null ? null : te.func_189515_b(new NBTTagCompound());
        return new BlockSnapshot(world, pos, world.func_180495_p(pos), nbt);
    }

    public BlockPos getPos() {
        return pos;
    }

    /**
     * Puts the saved state back; unless forced, only when the block there is still the same
     * block. Returns whether it was put back.
     */
    public boolean restore(boolean force, boolean notifyNeighbors) {
        IBlockState now = world.func_180495_p(pos);
        if (!force && now.func_177230_c() != state.func_177230_c()) return false;
        world.func_180501_a(pos, state, notifyNeighbors ? 3 : 2);
        if (tileData != null) {
            TileEntity te = world.func_175625_s(pos);
            if (te != null) te.func_145839_a(tileData);
        }
        return true;
    }
}
