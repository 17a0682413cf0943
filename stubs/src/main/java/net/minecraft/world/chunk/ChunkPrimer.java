// Stand-in for Minecraft 1.12.2's ChunkPrimer: only what the mod calls.
package net.minecraft.world.chunk;

import javax.annotation.Nullable;

import net.minecraft.block.state.IBlockState;

/** The block states of one 16x256x16 chunk being generated; null means air. */
public class ChunkPrimer {
    private final IBlockState[] states = new IBlockState[65536];

    private static int index(int x, int y, int z) {
        return (y & 255) << 8 | (z & 15) << 4 | (x & 15);
    }

    @Nullable
    public IBlockState get(int x, int y, int z) {
        // An unset cell gives null here; Minecraft's primer gives air.
        return states[index(x, y, z)];
    }

    public void set(int x, int y, int z, @Nullable IBlockState state) {
        states[index(x, y, z)] = state;
    }
}
