// Stand-in for Minecraft 1.12.2's Chunk: only what the mod calls.
package net.minecraft.world.chunk;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/**
 * A 16x16 column of a world. The world holds the blocks; a chunk built by a generator or read from
 * disk carries its blocks until it is loaded, then copies them into the world where nothing is set yet.
 */
public class Chunk {
    public final int field_76635_g;
    public final int field_76647_h;
    private final World world;
    private final byte[] biomes = new byte[256];
    private final Map<BlockPos, IBlockState> pending = new LinkedHashMap<>();
    private final List<TileEntity> pendingTiles = new ArrayList<>();
    private boolean loaded;
    private boolean populated;

    public Chunk(World world, int x, int z) {
        this.world = world;
        this.field_76635_g = x;
        this.field_76647_h = z;
        java.util.Arrays.fill(biomes, (byte) -1);
    }

    public Chunk(World world, ChunkPrimer primer, int x, int z) {
        this(world, x, z);
        for (int ly = 0; ly < 256; ly++) {
            for (int lz = 0; lz < 16; lz++) {
                for (int lx = 0; lx < 16; lx++) {
                    IBlockState s = primer.get(lx, ly, lz);
                    if (s != null && s.func_185904_a() != Material.field_151579_a) {
                        pending.put(new BlockPos(x * 16 + lx, ly, z * 16 + lz), s);
                    }
                }
            }
        }
    }

    public World func_177412_p() {
        return world;
    }

    /** Biome ids per column (z * 16 + x); -1 = not set. */
    public byte[] func_76605_m() {
        return biomes;
    }


    /** Sky light is not simulated. */
    public void func_76603_b() {
    }

    /** Marks the chunk changed: it is saved again. */
    public void func_76630_e() {
        world.changedColumns().add(new net.minecraft.util.math.ChunkPos(field_76635_g, field_76647_h));
    }



    public boolean func_177410_o() {
        return loaded;
    }

    public boolean func_177419_t() {
        return populated;
    }

    public void func_177446_d(boolean value) {
        populated = value;
    }

    public IBlockState func_177435_g(BlockPos pos) {
        // Once loaded, this reads the world's block, unlike Minecraft, whose chunk reads its own
        // sections.
        if (loaded) return world.func_180495_p(pos);
        IBlockState s = pending.get(new BlockPos(pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p()));
        return s == null ? Blocks.field_150350_a.func_176223_P() : s;
    }

    /** Puts a block into a chunk that is not loaded yet. */
    public void setPending(BlockPos pos, IBlockState state) {
        pending.put(pos, state);
    }

    /** Adds a tile entity to place when the chunk loads. */
    public void func_150813_a(TileEntity te) {
        pendingTiles.add(te);
    }

    /** Load: carried blocks and tile entities go into the world where it has nothing yet. */
    public void func_76631_c() {
        if (loaded) return;
        loaded = true;
        for (Map.Entry<BlockPos, IBlockState> e : pending.entrySet()) {
            if (world.func_175623_d(e.getKey())) world.blockMap().put(e.getKey(), e.getValue());
        }
        pending.clear();
        for (TileEntity te : pendingTiles) {
            BlockPos pos = te.func_174877_v();
            IBlockState state = world.func_180495_p(pos);
            if (state.func_177230_c().hasTileEntity(state)) world.func_175690_a(pos, te);
        }
        pendingTiles.clear();
    }

    public void func_76623_d() {
        // This only clears the flag; Minecraft's unload also takes the chunk's entities and tile
        // entities out of the world.
        loaded = false;
    }

    @Override
    public String toString() {
        return "Chunk[" + field_76635_g + ", " + field_76647_h + "]";
    }
}
