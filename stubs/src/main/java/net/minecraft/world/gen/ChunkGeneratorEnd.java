// Stand-in for Minecraft 1.12.2's ChunkGeneratorEnd: only what the mod calls.
package net.minecraft.world.gen;

import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/** The end's generator; terrain is not simulated, so its chunks are empty. */
public class ChunkGeneratorEnd extends EmptyChunkGenerator {
    public ChunkGeneratorEnd(World world, boolean features, long seed, BlockPos spawn) {
        // Features, seed and spawn are ignored.
        super(world);
    }

    @Override
    protected int biomeId() {
        return 9;
    }
}
