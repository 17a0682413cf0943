/*
 * Turns a compressed cubic block snapshot into drawable geometry in two stages: decoding and
 * per-layer tessellation run on one shared background thread, and uploading to GL display lists
 * runs on the render thread. A caller calls start, then polls failed() and ready() each frame
 * until ready() returns true, then calls draw(layer) for each layer and finally delete() to free
 * the lists. The class serves as its own IBlockAccess, so the block renderer reads neighbours,
 * light and biomes straight from the snapshot while tessellating. The volatile fields built and
 * failed carry results from the worker to the render thread.
 */
package com.drararia.client;

import com.drararia.DraraRia;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.annotation.Nullable;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockRendererDispatcher;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GLAllocation;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.WorldVertexBufferUploader;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.init.Biomes;
import net.minecraft.init.Blocks;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.BlockRenderLayer;
import net.minecraft.util.EnumBlockRenderType;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.WorldType;
import net.minecraft.world.biome.Biome;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import org.lwjgl.opengl.GL11;

/**
 * Снимок области, которую сервер показывает сквозь портал.
 *
 * Распаковка и сборка вершин по слоям рендера идут в выделенном daemon-потоке;
 * заливка в display lists — строго на потоке рендера.
 */
@SideOnly(Side.CLIENT)
final class PortalScene implements IBlockAccess {

    /**
     * A single worker thread builds scenes one after another in submission order; as a daemon at
     * minimum priority it does not keep the JVM alive and yields to the game threads.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "DraraRia portal view");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });

    /**
     * The index into this array is the layer index used for both built and lists.
     */
    static final BlockRenderLayer[] LAYERS = BlockRenderLayer.values();

    final int version;
    int size;
    float offX, offY, offZ;
    int sky;
    boolean hasSky;

    /**
     * These start empty, so the IBlockAccess methods return defaults instead of throwing before
     * decoding finishes.
     */
    private IBlockState[] palette = new IBlockState[0];
    private short[] blocks = new short[0];
    private byte[] light = new byte[0];
    private byte[] biomes = new byte[0];
    private final IBlockState stone = Blocks.field_150348_b.func_176223_P();
    private final IBlockState air = Blocks.field_150350_a.func_176223_P();

    /**
     * Written once by the worker when every layer is finished; a non-null value tells the render
     * thread that buffers are ready to upload.
     */
    private volatile BufferBuilder[] built;
    /**
     * A value of -1 means that layer has no display list.
     */
    private final int[] lists = new int[LAYERS.length];
    private volatile boolean failed;
    private boolean uploaded;

    private PortalScene(int version) {
        this.version = version;
        for (int i = 0; i < lists.length; i++) lists[i] = -1;
    }

    /**
     * Returns at once with a scene that cannot be drawn yet. If decode or build throws, failed is
     * set and built stays null, so ready() keeps returning false and callers must check failed()
     * to stop waiting.
     */
    static PortalScene start(int version, byte[] data) {
        PortalScene scene = new PortalScene(version);
        WORKER.submit(() -> {
            try {
                scene.decode(data);
                scene.build();
            } catch (Throwable t) {
                scene.failed = true;
                DraraRia.LOG.debug("Вид портала не собрался: {}", t.toString());
            }
        });
        return scene;
    }

    /** Распаковка снимка; неизвестные id блоков становятся камнем. */
    private void decode(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new InflaterInputStream(
                new ByteArrayInputStream(data), new Inflater(), 65536));
        // The stream has to open with this exact header int; any other value rejects the data
        // before anything is allocated.
        if (in.readInt() != -334823422) throw new IOException("другой формат вида");
        int s = in.readInt();
        // Bounds the cube edge to 1..129, capping the block array at 129³ = 2,146,689 entries.
        if (s <= 0 || s > 129) throw new IOException("размер " + s);
        size = s;
        offX = in.readFloat(); offY = in.readFloat(); offZ = in.readFloat();
        sky = in.readInt();
        hasSky = in.readBoolean();

        int pc = in.readInt();
        palette = new IBlockState[pc];
        for (int i = 0; i < pc; i++) {
            int id = in.readInt();
            // Palette slots 0 and 1 are always air and stone whatever id the stream holds; the
            // remaining slots are resolved from their state id.
            IBlockState st = i == 0 ? air : i == 1 ? stone : Block.func_176220_d(id);
            palette[i] = st == null ? stone : st; // неизвестный блок = камень
        }
        // After the palette the stream holds s³ shorts of palette indices, then s³ light bytes,
        // then s² biome bytes, each laid out as (x*s+y)*s+z; for s=16, position (1,2,3) lands at
        // (16+2)*16+3 = 291.
        int n = s * s * s;
        blocks = new short[n];
        for (int i = 0; i < n; i++) blocks[i] = in.readShort();
        light = new byte[n];
        in.readFully(light);
        biomes = new byte[s * s];
        in.readFully(biomes);
        in.close();
    }

    /** Собирает вершины по слоям рендера на рабочем потоке. */
    private void build() {
        BlockRendererDispatcher dispatcher = Minecraft.func_71410_x().func_175602_ab();
        BufferBuilder[] out = new BufferBuilder[LAYERS.length];
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int s = size;
        try {
            for (int l = 0; l < LAYERS.length; l++) {
                BlockRenderLayer layer = LAYERS[l];
                // The current render layer is set so that canRenderInLayer and the model code see
                // the layer being built; the finally block clears it even if a layer throws.
                ForgeHooksClient.setRenderLayer(layer);
                BufferBuilder b = new BufferBuilder(0x40000);
                b.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_176600_a);
                boolean any = false;
                for (int x = 0; x < s; x++) {
                    for (int y = 0; y < s; y++) {
                        for (int z = 0; z < s; z++) {
                            int idx = blocks[(x * s + y) * s + z];
                            // Indices 0 and 1 (air and stone) are never drawn, and negative or
                            // out-of-palette indices are skipped too; stone still occludes its
                            // neighbours because the block lookup returns it.
                            if (idx <= 1 || idx >= palette.length) continue;
                            IBlockState st = palette[idx];
                            EnumBlockRenderType render = st.func_185901_i();
                            if (render == EnumBlockRenderType.INVISIBLE || render == EnumBlockRenderType.ENTITYBLOCK_ANIMATED
                                    || !st.func_177230_c().canRenderInLayer(st, layer)) continue;
                            pos.func_181079_c(x, y, z);
                            try {
                                // A block whose model throws is dropped alone, so the rest of the
                                // layer still builds; any becomes true once some block writes
                                // vertices.
                                any |= dispatcher.func_175018_a(st, pos, this, b);
                            } catch (Throwable ignored) {}
                        }
                    }
                }
                b.func_178977_d(); // завершаем буфер слоя
                // Layers that produced nothing are stored as null, and ready() skips them.
                out[l] = any ? b : null;
            }
        } finally {
            ForgeHooksClient.setRenderLayer(null);
        }
        // Published only after every layer has finished, and the volatile write makes the buffer
        // contents visible to the render thread.
        built = out;
        // исходники больше не нужны — отдаём память, живут только готовые буферы
        blocks = new short[0];
        palette = new IBlockState[0];
    }

    boolean failed() { return failed; }

    /** Поток рендера: заливает собранные буферы в display lists. */
    boolean ready() {
        // Must run on the GL thread. Each non-empty buffer is compiled into a freshly allocated
        // display list; once built is released, later calls return true straight away.
        if (uploaded) return true;
        BufferBuilder[] b = built;
        if (b == null) return false;
        WorldVertexBufferUploader uploader = new WorldVertexBufferUploader();
        for (int i = 0; i < b.length; i++) {
            if (b[i] == null || b[i].func_178989_h() == 0) continue;
            lists[i] = GLAllocation.func_74526_a(1);
            GlStateManager.func_187423_f(lists[i], GL11.GL_COMPILE);
            uploader.func_181679_a(b[i]);
            GlStateManager.func_187415_K();
        }
        built = null;
        uploaded = true;
        return true;
    }

    void draw(int layer) {
        // Does nothing until upload is done, or for layers that never got a list.
        if (uploaded && lists[layer] >= 0) GlStateManager.func_179148_o(lists[layer]);
    }

    /**
     * Lists are reset to -1, so a repeated call frees nothing twice and draw skips them
     * afterwards.
     */
    void delete() {
        for (int i = 0; i < lists.length; i++) {
            if (lists[i] >= 0) {
                GLAllocation.func_74523_b(lists[i]);
                lists[i] = -1;
            }
        }
        built = null;
    }

    /**
     * Packs the stored byte into the game's light format, with the sky nibble shifted left 20 and
     * the block nibble shifted left 4; for example 0xA3 gives (10<<20)|(3<<4) = 0xA00030.
     */
    int lightAt(double x, double y, double z) {
        int ix = (int) Math.floor(x), iy = (int) Math.floor(y), iz = (int) Math.floor(z);
        if (light.length == 0 || ix < 0 || iy < 0 || iz < 0 || ix >= size || iy >= size || iz >= size)
            return 0xF00000; // полный небесный свет
        int v = light[(ix * size + iy) * size + iz] & 0xFF;
        return ((v >> 4) << 20) | ((v & 0xF) << 4);
    }

    private int index(BlockPos pos) {
        int x = pos.func_177958_n(), y = pos.func_177956_o(), z = pos.func_177952_p();
        if (x < 0 || y < 0 || z < 0 || x >= size || y >= size || z >= size) return -1;
        return (x * size + y) * size + z;
    }

    // ---- IBlockAccess для BlockRendererDispatcher ----

    @Override @Nullable public TileEntity func_175625_s(BlockPos pos) { return null; }

    /**
     * Block light becomes the brighter of the stored value and the lightValue argument; for a
     * stored 0x52 and lightValue 7 the result is (5<<20)|(7<<4). Outside the cube sky light is
     * full.
     */
    @Override public int func_175626_b(BlockPos pos, int lightValue) {
        int i = index(pos);
        if (i < 0 || light.length == 0) return (0xF << 20) | (Math.max(0, lightValue) << 4);
        int v = light[i] & 0xFF;
        int blockLight = Math.max(v & 0xF, lightValue);
        return ((v >> 4) << 20) | (blockLight << 4);
    }

    /**
     * Positions outside the cube read as stone, so faces on the boundary are culled as if solid
     * ground surrounded the snapshot.
     */
    @Override public IBlockState func_180495_p(BlockPos pos) {
        int i = index(pos);
        if (i < 0) return stone;
        if (blocks.length == 0) return air;
        int idx = blocks[i];
        return idx <= 0 || idx >= palette.length ? air : palette[idx];
    }

    @Override public boolean func_175623_d(BlockPos pos) {
        return func_180495_p(pos).func_185904_a() == Material.field_151579_a;
    }

    /**
     * The biome depends only on x and z; outside the cube, before decoding, or for an unknown id
     * the fallback biome is returned.
     */
    @Override public Biome func_180494_b(BlockPos pos) {
        int x = pos.func_177958_n(), z = pos.func_177952_p();
        if (x < 0 || z < 0 || x >= size || z >= size || biomes.length == 0) return Biomes.field_76772_c;
        return Biome.func_180276_a(biomes[x * size + z] & 0xFF, Biomes.field_76772_c);
    }

    /**
     * The snapshot carries no redstone data, so strong power is always 0.
     */
    @Override public int func_175627_a(BlockPos pos, EnumFacing direction) { return 0; }

    @Override public WorldType func_175624_G() { return WorldType.field_77137_b; }

    /**
     * Outside the cube the caller's default is returned; inside, the state decides, with this
     * snapshot standing in as the world.
     */
    @Override public boolean isSideSolid(BlockPos pos, EnumFacing side, boolean _default) {
        int i = index(pos);
        if (i < 0) return _default;
        IBlockState st = func_180495_p(pos);
        return st.isSideSolid(this, pos, side);
    }
}
