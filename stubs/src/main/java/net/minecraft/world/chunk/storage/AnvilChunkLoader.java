// Stand-in for Minecraft 1.12.2's AnvilChunkLoader: only what the mod calls.
package net.minecraft.world.chunk.storage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityList;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.datafix.DataFixer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.ChunkPos;
import net.minecraft.world.MinecraftException;
import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.world.ChunkDataEvent;

/**
 * Reads and writes chunks as NBT in region files under a world folder. The Level compound holds
 * xPos, zPos, TerrainPopulated, Biomes and Sections (Y, Blocks, Add, Data: block id and meta per
 * cell, index y*256 + z*16 + x), plus TileEntities and Entities.
 */
public class AnvilChunkLoader implements IChunkLoader {
    /** Chunks waiting to be written (always written at once here). */
    private final Map<ChunkPos, NBTTagCompound> field_75828_a = new HashMap<>();
    /** The world folder holding region/. */
    public final File field_75825_d;
    protected final DataFixer fixer;

    public AnvilChunkLoader(File dir, DataFixer fixer) {
        this.field_75825_d = dir;
        this.fixer = fixer;
    }

    @Override
    @Nullable
    public Chunk func_75815_a(World world, int x, int z) throws IOException {
        NBTTagCompound nbt;
        try (DataInputStream in = RegionFileCache.func_76549_c(field_75825_d, x, z)) {
            if (in == null) return null;
            // The NBT is read without passing through the data fixer here, unlike Minecraft, which
            // first upgrades older chunk data with it.
            nbt = CompressedStreamTools.func_74794_a(in);
        }
        Object[] data = checkedReadChunkFromNBT__Async(world, x, z, nbt);
        if (data == null) return null;
        Chunk chunk = (Chunk) data[0];
        loadEntities(world, nbt.func_74775_l("Level"), chunk);
        MinecraftForge.EVENT_BUS.post(new ChunkDataEvent.Load(chunk, nbt));
        return chunk;
    }

    /** Builds a chunk from its NBT: {chunk, nbt}, or null when the NBT is not a chunk at x, z. */
    @Nullable
    public Object[] checkedReadChunkFromNBT__Async(World world, int x, int z, NBTTagCompound nbt) {
        if (!nbt.func_150297_b("Level", 10)) return null;
        NBTTagCompound level = nbt.func_74775_l("Level");
        if (!level.func_150297_b("Sections", 9)) return null;
        // A chunk stored under other coordinates is rejected here, whereas Minecraft logs it,
        // rewrites its xPos and zPos to x and z and reads it anyway.
        if (level.func_74762_e("xPos") != x || level.func_74762_e("zPos") != z) return null;
        Chunk chunk = readChunk(world, level, x, z);
        return new Object[] {chunk, nbt};
    }

    private Chunk readChunk(World world, NBTTagCompound level, int x, int z) {
        Chunk chunk = new Chunk(world, x, z);
        chunk.func_177446_d(level.func_74767_n("TerrainPopulated"));
        if (level.func_150297_b("Biomes", 7)) {
            byte[] biomes = level.func_74770_j("Biomes");
            System.arraycopy(biomes, 0, chunk.func_76605_m(), 0, Math.min(biomes.length, 256));
        }
        NBTTagList sections = level.func_150295_c("Sections", 10);
        for (int s = 0; s < sections.func_74745_c(); s++) {
            NBTTagCompound sec = sections.func_150305_b(s);
            int baseY = (sec.func_74771_c("Y") & 255) << 4;
            byte[] blocks = sec.func_74770_j("Blocks");
            byte[] data = sec.func_74770_j("Data");
            byte[] add = sec.func_150297_b("Add", 7) ? sec.func_74770_j("Add") : null;
            if (blocks.length != 4096) continue;
            for (int i = 0; i < 4096; i++) {
                int id = (nibble(add, i) << 8) | (blocks[i] & 255);
                if (id == 0) continue;
                Block block = Block.func_149729_e(id);
                IBlockState state = block.func_176203_a(nibble(data, i));
                BlockPos pos = new BlockPos(x * 16 + (i & 15), baseY + (i >> 8), z * 16 + (i >> 4 & 15));
                chunk.setPending(pos, state);
            }
        }
        return chunk;
    }

    private static int nibble(@Nullable byte[] arr, int i) {
        if (arr == null || arr.length < 2048) return 0;
        return (i & 1) == 0 ? arr[i >> 1] & 15 : arr[i >> 1] >> 4 & 15;
    }

    private static void setNibble(byte[] arr, int i, int v) {
        if ((i & 1) == 0) arr[i >> 1] = (byte) ((arr[i >> 1] & 0xF0) | (v & 15));
        else arr[i >> 1] = (byte) ((arr[i >> 1] & 0x0F) | (v & 15) << 4);
    }

    /** Forge: loads the tile entities, then the entities (one already in the world by UUID is not added twice). */
    public void loadEntities(World world, NBTTagCompound level, Chunk chunk) {
        NBTTagList tiles = level.func_150295_c("TileEntities", 10);
        for (int i = 0; i < tiles.func_74745_c(); i++) {
            TileEntity te = TileEntity.func_190200_a(world, tiles.func_150305_b(i));
            if (te != null) chunk.func_150813_a(te);
        }
        NBTTagList entities = level.func_150295_c("Entities", 10);
        for (int i = 0; i < entities.func_74745_c(); i++) {
            Entity e = EntityList.func_75615_a(entities.func_150305_b(i), world);
            if (e != null && world.func_175733_a(e.func_110124_au()) == null) world.func_72838_d(e);
        }
    }

    /** Whether the entity is saved with the chunk it stands in: a live entity of a known type, no player. */
    public static boolean saved(Entity e) {
        return !e.field_70128_L && !(e instanceof EntityPlayer) && EntityList.func_191301_a(e) != null;
    }

    /** Writes the chunk's blocks, tile entities and entities; ChunkDataEvent.Save sees the NBT first. */
    @Override
    public void func_75816_a(World world, Chunk chunk) throws MinecraftException, IOException {
        int cx = chunk.field_76635_g;
        int cz = chunk.field_76647_h;
        NBTTagCompound level = new NBTTagCompound();
        level.func_74768_a("xPos", cx);
        level.func_74768_a("zPos", cz);
        level.func_74772_a("LastUpdate", world.func_82737_E());
        level.func_74757_a("TerrainPopulated", chunk.func_177419_t());
        // LightPopulated is always written as true, yet no BlockLight, SkyLight, HeightMap or
        // TileTicks data is stored, all of which Minecraft writes for a chunk.
        level.func_74757_a("LightPopulated", true);
        level.func_74773_a("Biomes", chunk.func_76605_m().clone());
        NBTTagList sections = new NBTTagList();
        for (int sy = 0; sy < 16; sy++) {
            byte[] blocks = new byte[4096];
            byte[] data = new byte[2048];
            byte[] add = new byte[2048];
            boolean any = false;
            boolean anyAdd = false;
            for (int i = 0; i < 4096; i++) {
                BlockPos pos = new BlockPos(cx * 16 + (i & 15), sy * 16 + (i >> 8), cz * 16 + (i >> 4 & 15));
                IBlockState state = chunk.func_177435_g(pos);
                int id = Block.func_149682_b(state.func_177230_c());
                if (id == 0) continue;
                any = true;
                blocks[i] = (byte) (id & 255);
                if (id > 255) {
                    anyAdd = true;
                    setNibble(add, i, id >> 8);
                }
                setNibble(data, i, state.func_177230_c().func_176201_c(state));
            }
            if (!any) continue;
            NBTTagCompound sec = new NBTTagCompound();
            sec.func_74774_a("Y", (byte) sy);
            sec.func_74773_a("Blocks", blocks);
            sec.func_74773_a("Data", data);
            if (anyAdd) sec.func_74773_a("Add", add);
            sections.func_74742_a(sec);
        }
        level.func_74782_a("Sections", sections);
        NBTTagList tiles = new NBTTagList();
        for (TileEntity te : world.field_147482_g) {
            BlockPos p = te.func_174877_v();
            if (p.func_177958_n() >> 4 == cx && p.func_177952_p() >> 4 == cz && !te.func_145837_r()) {
                try {
                    tiles.func_74742_a(te.func_189515_b(new NBTTagCompound()));
                } catch (RuntimeException ignored) {
                    // a tile entity without a registered id is not saved
                }
            }
        }
        level.func_74782_a("TileEntities", tiles);
        NBTTagList entities = new NBTTagList();
        for (Entity e : world.field_72996_f) {
            if (saved(e) && (int) Math.floor(e.field_70165_t) >> 4 == cx && (int) Math.floor(e.field_70161_v) >> 4 == cz)
                entities.func_74742_a(e.func_189511_e(new NBTTagCompound()));
        }
        level.func_74782_a("Entities", entities);
        NBTTagCompound root = new NBTTagCompound();
        root.func_74768_a("DataVersion", 1343);
        root.func_74782_a("Level", level);
        MinecraftForge.EVENT_BUS.post(new ChunkDataEvent.Save(chunk, root));
        try (DataOutputStream out = RegionFileCache.func_76552_d(field_75825_d, cx, cz)) {
            CompressedStreamTools.func_74800_a(root, out);
        }
    }

    @Override
    public boolean func_191063_a(int x, int z) {
        // Nothing is ever put into the pending map here because saves go to disk at once, unlike
        // Minecraft, which queues them for its file thread.
        return field_75828_a.containsKey(new ChunkPos(x, z)) || RegionFileCache.func_191064_f(field_75825_d, x, z);
    }

    /**
     * Empty here since every save is already written, while Minecraft's flush writes out all
     * chunks still queued.
     */
    @Override
    public void func_75818_b() {
    }
}
