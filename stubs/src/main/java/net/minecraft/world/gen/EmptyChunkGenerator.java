// Stand-in helper for Minecraft 1.12.2's chunk generators: all-air chunks, no structures.
package net.minecraft.world.gen;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.entity.EnumCreatureType;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.biome.Biome;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.ChunkPrimer;

public class EmptyChunkGenerator implements IChunkGenerator {
    protected final World world;

    public EmptyChunkGenerator(World world) {
        this.world = world;
    }

    /** Fills the primer for the chunk; nothing by default. */
    protected void fill(ChunkPrimer primer, int x, int z) {
    }

    /** Biome id written to every column; -1 leaves it unset. */
    protected int biomeId() {
        return -1;
    }

    @Override
    public Chunk func_185932_a(int x, int z) {
        ChunkPrimer primer = new ChunkPrimer();
        fill(primer, x, z);
        Chunk chunk = new Chunk(world, primer, x, z);
        java.util.Arrays.fill(chunk.func_76605_m(), (byte) biomeId());
        return chunk;
    }

    /**
     * Population does nothing for every subclass here, while the game's nether, end and flat
     * generators place decorations and structures at this step.
     */
    @Override
    public void func_185931_b(int x, int z) {
    }

    @Override
    public boolean func_185933_a(Chunk chunk, int x, int z) {
        return false;
    }

    @Override
    public List<Biome.SpawnListEntry> func_177458_a(EnumCreatureType type, BlockPos pos) {
        return Collections.emptyList();
    }

    @Override
    @Nullable
    public BlockPos func_180513_a(World world, String name, BlockPos pos, boolean findUnexplored) {
        return null;
    }

    @Override
    public void func_180514_a(Chunk chunk, int x, int z) {
    }

    @Override
    public boolean func_193414_a(World world, String name, BlockPos pos) {
        return false;
    }
}
