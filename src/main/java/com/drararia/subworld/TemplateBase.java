package com.drararia.subworld;

import com.drararia.DraraRia;

import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.math.ChunkPos;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.storage.AnvilChunkLoader;
import net.minecraft.world.chunk.storage.IChunkLoader;
import net.minecraft.world.chunk.storage.RegionFileCache;
import net.minecraft.world.gen.ChunkProviderServer;
import net.minecraftforge.common.DimensionManager;
import net.minecraftforge.fml.common.ObfuscationReflectionHelper;

/**
 * Исходный вид чанков шаблона для подмиров per-owner.
 * Каждый полностью декорированный чанк шаблона один раз записывается
 * в каталог base/ через LayerRegions, если он ещё нигде не сохранён.
 */
public final class TemplateBase {

    /**
     * Static helpers only; no instances.
     */
    private TemplateBase() {}

    /** Каталог снимков чистого шаблона подмира. */
    static File dir(String subworld) { return new File(SubworldLayers.root(subworld), "base"); }

    /** Снимок не нужен подмирам типов void и custom. */
    static boolean needsSnapshot(Subworld sw) {
        return !"void".equals(sw.type) && !"custom".equals(sw.type);
    }

    /** Чанк уже известен: есть в base/ или в каком-либо слое подмира. */
    private static boolean known(Subworld sw, int cx, int cz) {
        // MAX_VALUE as the version limit means every layer of the subworld is searched, whatever
        // its version.
        return LayerRegions.exists(dir(sw.id), cx, cz)
                || SubworldLayers.find(sw.id, cx, cz, Integer.MAX_VALUE) >= 0;
    }

    /**
     * Сохранение чанка мира-шаблона: если чанк ещё не известен и полностью
     * декорирован, его NBT записывается в base/.
     */
    static void onTemplateChunkSave(World world, SubworldDim d, Chunk chunk, NBTTagCompound nbt) {
        Subworld sw = SubworldRegistry.get(d.subworld);
        // Only per-owner subworlds that have generated terrain keep a base/ snapshot; void and
        // custom skip it.
        if (sw == null || !sw.perOwner() || !needsSnapshot(sw)) return;
        if (!(world instanceof WorldServer)) return;
        // Each chunk is written to base/ once: known chunks are skipped, as are chunks whose
        // neighbours may still populate into them.
        if (known(sw, chunk.field_76635_g, chunk.field_76647_h)
                || !fullyDecorated((WorldServer) world, chunk)) return;
        try {
            // A copy of the NBT is stored, so later edits to the save tag do not reach base/.
            LayerRegions.write(dir(sw.id), chunk.field_76635_g, chunk.field_76647_h, nbt.func_74737_b());
        } catch (Exception e) {
            DraraRia.LOG.warn("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u0438\u0441\u0445\u043e\u0434\u043d\u044b\u0439 \u0432\u0438\u0434 \u0447\u0430\u043d\u043a\u0430 {} {} \u0448\u0430\u0431\u043b\u043e\u043d\u0430 {}: {}",
                    chunk.field_76635_g, chunk.field_76647_h, sw.id, e.toString());
        }
    }

    /** После populate чанка пробуем сохранить его и соседей, в которые populate мог писать. */
    static void afterPopulate(World world, int cx, int cz) {
        // Populate of chunk (cx, cz) also writes into (cx+1, cz), (cx, cz+1) and (cx+1, cz+1), so
        // these four may have just become fully decorated.
        for (int dx = 0; dx <= 1; dx++) for (int dz = 0; dz <= 1; dz++)
            saveNow(world, cx + dx, cz + dz);
    }

    static void saveNow(World world, int cx, int cz) {
        if (!(world instanceof WorldServer)) return;
        // мир мог выгрузиться или смениться другим экземпляром до вызова
        if (DimensionManager.getWorld(world.field_73011_w.getDimension()) != world) return;
        WorldServer ws = (WorldServer) world;
        // сохранение мира отключено
        if (ws.field_73058_d) return;
        ChunkProviderServer provider = ws.func_72863_F();
        // Only chunks already loaded are considered; this call does not load or generate one.
        Chunk chunk = provider.func_186026_b(cx, cz);
        if (chunk == null) return;
        SubworldDim d = SubworldRegistry.dim(world.field_73011_w.getDimension());
        Subworld sw = d == null ? null : SubworldRegistry.get(d.subworld);
        if (sw == null || !d.isTemplate() || !sw.perOwner() || !needsSnapshot(sw)) return;
        if (known(sw, cx, cz) || !fullyDecorated(ws, chunk)) return;
        try {
            // The chunk is written through the normal loader, so the save event calls
            // onTemplateChunkSave, which puts it into base/.
            provider.field_73247_e.func_75816_a(world, chunk);
        } catch (Exception e) {
            DraraRia.LOG.debug("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u0447\u0430\u043d\u043a \u0448\u0430\u0431\u043b\u043e\u043d\u0430 {} {}: {}", cx, cz, e.toString());
        }
    }

    /**
     * Чанк полностью декорирован, если populated он сам и его соседи
     * на западе, севере и северо-западе, чей populate тоже пишет в этот чанк.
     */
    static boolean fullyDecorated(WorldServer world, Chunk chunk) {
        // Chunk (5, 7) counts only once it and (4, 7), (5, 6) and (4, 6) are all populated.
        return chunk.func_177419_t()
                && populated(world, chunk.field_76635_g - 1, chunk.field_76647_h)
                && populated(world, chunk.field_76635_g, chunk.field_76647_h - 1)
                && populated(world, chunk.field_76635_g - 1, chunk.field_76647_h - 1);
    }

    private static boolean populated(WorldServer world, int x, int z) {
        Chunk loaded = world.func_72863_F().func_186026_b(x, z);
        // A loaded chunk is asked directly; the disk copy may be older.
        if (loaded != null) return loaded.func_177419_t();
        NBTTagCompound stored = storedNbt(world, x, z);
        return stored != null && stored.func_74775_l("Level").func_74767_n("TerrainPopulated");
    }

    // очередь чанков, ещё не записанных лоадером на диск: сосед может быть
    // уже выгружен, но пока не попасть в файл региона
    private static Field pendingField;
    /**
     * After the first reflection failure the pending queue is not tried again and only region
     * files are read.
     */
    private static boolean pendingFieldFailed;

    @SuppressWarnings("unchecked")
    @Nullable
    private static NBTTagCompound storedNbt(WorldServer world, int x, int z) {
        IChunkLoader loader = world.func_72863_F().field_73247_e;
        if (!(loader instanceof AnvilChunkLoader)) return null;
        AnvilChunkLoader anvil = (AnvilChunkLoader) loader;
        if (!pendingFieldFailed) try {
            if (pendingField == null)
                pendingField = ObfuscationReflectionHelper.findField(AnvilChunkLoader.class, "field_75828_a");
            NBTTagCompound pending = ((Map<ChunkPos, NBTTagCompound>) pendingField.get(anvil))
                    .get(new ChunkPos(x, z));
            // A chunk waiting in the write queue is newer than its region file, so the queue is
            // checked first.
            if (pending != null) return pending;
        } catch (Throwable t) {
            pendingFieldFailed = true;
            DraraRia.LOG.debug("\u041e\u0447\u0435\u0440\u0435\u0434\u044c \u0437\u0430\u043f\u0438\u0441\u0438 \u0447\u0430\u043d\u043a\u043e\u0432 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430: {}", t.toString());
        }
        // A missing region entry counts as not populated, with no stream opened.
        if (!RegionFileCache.func_191064_f(anvil.field_75825_d, x, z)) return null;
        DataInputStream in = null;
        try {
            in = RegionFileCache.func_76549_c(anvil.field_75825_d, x, z);
            return in == null ? null : CompressedStreamTools.func_74794_a(in);
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null) try { in.close(); } catch (Exception ignored) {}
        }
    }

    /** Исходный вид чанка из base/, или null, если его нет или он не читается. */
    @Nullable
    static NBTTagCompound read(String subworld, int x, int z) {
        // Read errors count as no snapshot, so callers see the same null as for a missing chunk.
        try { return LayerRegions.read(dir(subworld), x, z); }
        catch (Exception e) { return null; }
    }
}
