// Stand-in for Minecraft 1.12.2's ChunkGeneratorHell: only what the mod calls.
package net.minecraft.world.gen;

import net.minecraft.world.World;

/** The nether's generator; terrain is not simulated, so its chunks are empty. */
public class ChunkGeneratorHell extends EmptyChunkGenerator {
    public ChunkGeneratorHell(World world, boolean features, long seed) {
        // Features and seed are ignored.
        super(world);
    }

    @Override
    protected int biomeId() {
        return 8;
    }
}
