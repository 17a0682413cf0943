// Stand-in for Minecraft 1.12.2's ChunkGeneratorFlat: only what the mod calls.
package net.minecraft.world.gen;

import net.minecraft.block.state.IBlockState;
import net.minecraft.world.World;
import net.minecraft.world.chunk.ChunkPrimer;

/** Flat layers from a preset string such as "3;minecraft:bedrock,2*minecraft:dirt,minecraft:grass;1;village". */
public class ChunkGeneratorFlat extends EmptyChunkGenerator {
    private final FlatGeneratorInfo info;

    public ChunkGeneratorFlat(World world, long seed, boolean features, String options) {
        super(world);
        this.info = FlatGeneratorInfo.func_82651_a(options);
    }

    /**
     * Only the layers are placed; the game's flat generator also builds preset structures such as
     * villages.
     */
    @Override
    protected void fill(ChunkPrimer primer, int x, int z) {
        IBlockState[] layers = info.states();
        for (int y = 0; y < layers.length && y < 256; y++) {
            if (layers[y] == null) continue;
            for (int lz = 0; lz < 16; lz++) {
                for (int lx = 0; lx < 16; lx++) primer.set(lx, y, lz, layers[y]);
            }
        }
    }

    @Override
    protected int biomeId() {
        return info.func_82648_a();
    }
}
