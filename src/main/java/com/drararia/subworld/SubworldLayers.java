package com.drararia.subworld;

import com.drararia.DraraRia;
import com.drararia.util.JsonUtil;
import com.drararia.util.NbtFiles;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.block.Block;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.biome.Biome;
import net.minecraftforge.common.util.Constants;

/**
 * Опубликованные слои подмира: папки версий, их манифесты, таблица
 * числовых id блоков и биомов {@code ids.dat} и перевод этих id в
 * текущие, если набор модов изменился.
 */
public final class SubworldLayers {

    public static final String MANIFEST = "manifest.json";
    public static final String IDS      = "ids.dat";

    private SubworldLayers() {}

    // ── пути ─────────────────────────────────────────────────────────────

    /** Папка всех опубликованных слоёв подмира. */
    public static File root(String subworld) {
        return new File(SubworldRegistry.subworldDir(subworld), "published");
    }

    public static File layerDir(String subworld, int version) {
        return new File(root(subworld), Integer.toString(version));
    }

    // ── версии ───────────────────────────────────────────────────────────

    private static final Map<String, int[]> VERSIONS = new ConcurrentHashMap<>();
    /**
     * Both caches live until invalidate or invalidateAll is called; new or finished layers on disk
     * stay unseen until then.
     */
    private static final Map<String, Remap> REMAPS   = new ConcurrentHashMap<>();

    public static void invalidate(String subworld) {
        VERSIONS.remove(subworld);
        REMAPS.remove(subworld);
    }

    public static void invalidateAll() {
        VERSIONS.clear();
        REMAPS.clear();
        // Open region files are closed as well, since they may point to layer folders that have
        // changed.
        LayerRegions.closeAll(); // закрываем открытые регионы слоёв
    }

    /** {@code null} — у слоя нет файла манифеста или он не читается. */
    @Nullable
    public static Manifest manifest(String subworld, int version) {
        File f = new File(layerDir(subworld, version), MANIFEST);
        // A file that fails to parse also gives null, through the default passed to JsonUtil.read.
        return f.isFile() ? JsonUtil.read(f, Manifest.class, null) : null;
    }

    /** Пишет манифест в папку слоя его версии. */
    public static void writeManifest(String subworld, Manifest m) {
        writeManifest(layerDir(subworld, m.version), m);
    }

    /** То же, но по папке слоя напрямую. */
    public static void writeManifest(File layerDir, Manifest m) {
        JsonUtil.write(new File(layerDir, MANIFEST), m);
    }

    public static class Manifest {
        public int version;
        public long time;
        public String by = "";
        public String source = "";

        /** Слой записан целиком; только такие версии видит {@link #versions}. */
        public boolean complete;

        /** Файлы регионов: имя {@code "r.0.0.mca"} ->
         *  {@code {размер, время изменения}}. */
        public Map<String, long[]> files = new LinkedHashMap<>();

        public long bytes;
    }

    /** Завершённые (complete) версии слоёв, от новой к старой. Результат кешируется. */
    public static int[] versions(String subworld) {
        int[] cached = VERSIONS.get(subworld);
        if (cached != null) return cached;
        List<Integer> out = new ArrayList<>();
        File[] dirs = root(subworld).listFiles();
        // Only folders with numeric names and a complete manifest count; half-written layers and
        // stray files are skipped.
        if (dirs != null) for (File dir : dirs) {
            if (!dir.isDirectory()) continue;
            int v;
            try { v = Integer.parseInt(dir.getName()); }
            catch (NumberFormatException e) { continue; }
            Manifest m = manifest(subworld, v);
            if (m != null && m.complete) out.add(v);
        }
        int[] arr = new int[out.size()];
        for (int i = 0; i < arr.length; i++) arr[i] = out.get(i);
        Arrays.sort(arr);
        // The sorted array is reversed in place, so index 0 is always the newest version, for
        // example [1,3,7] becomes [7,3,1].
        for (int i = 0; i < arr.length / 2; i++) { // разворот: по убыванию
            int t = arr[i]; arr[i] = arr[arr.length - 1 - i]; arr[arr.length - 1 - i] = t;
        }
        // The same array object is handed to every caller, so callers must not change it.
        VERSIONS.put(subworld, arr);
        return arr;
    }

    public static boolean hasAny(String subworld) {
        return versions(subworld).length > 0;
    }

    /** Новейшая доступная версия, -1 если слоёв ещё нет. */
    public static int latest(String subworld) {
        int[] v = versions(subworld);
        return v.length == 0 ? -1 : v[0];
    }

    /** Новейшая версия не выше {@code maxVersion}, в которой есть регион чанка; -1 если такой нет. */
    public static int find(String subworld, int cx, int cz, int maxVersion) {
        for (int v : versions(subworld)) {
            // Versions are checked newest first, so the first match is the newest layer that has
            // the chunk's region.
            if (v <= maxVersion && LayerRegions.exists(layerDir(subworld, v), cx, cz)) return v;
        }
        return -1;
    }

    // ── перевод id ───────────────────────────────────────────────────────

    /**
     * Таблица перевода числовых id блоков и биомов из сохранённых в слое
     * в текущие на сервере.
     */
    public static final class Remap {
        public final int[] blocks;  // старый id -> новый; длина 4096 (12-битный id)
        public final int[] biomes;  // старый id -> новый; длина 256
        public final boolean identity; // перевод не нужен

        Remap(int[] blocks, int[] biomes, boolean identity) {
            this.blocks = blocks;
            this.biomes = biomes;
            this.identity = identity;
        }
    }

    /**
     * Перевод id для слоя. {@code null} — перевод не нужен. Таблица
     * строится только для нулевого слоя.
     */
    @Nullable
    public static Remap remap(String subworld, int version) {
        // Only layer 0 has an ids.dat to translate; every later version is treated as needing no
        // translation.
        if (version != 0) return null; // переводится только нулевой слой
        Remap cached = REMAPS.get(subworld);
        if (cached == null) {
            cached = build(new File(layerDir(subworld, 0), IDS));
            REMAPS.put(subworld, cached);
        }
        // Identity tables stay cached but come back as null, so callers can skip translation
        // entirely.
        return cached.identity ? null : cached;
    }

    private static Remap build(File idsFile) {
        final int BLOCKS = 4096, BIOMES = 256;
        int[] blocks = new int[BLOCKS];  // изначально тождественный перевод
        int[] biomes = new int[BIOMES];
        for (int i = 0; i < BLOCKS; i++) blocks[i] = i;
        for (int i = 0; i < BIOMES; i++) biomes[i] = i;

        NBTTagCompound ids = NbtFiles.read(idsFile);
        // With no ids.dat the layer is assumed to use the current ids unchanged.
        if (ids == null) return new Remap(blocks, biomes, true);

        boolean identity = true;
        int missing = 0;

        NBTTagList blockList = ids.func_150295_c("blocks", Constants.NBT.TAG_COMPOUND);
        for (int i = 0; i < blockList.func_74745_c(); i++) {
            NBTTagCompound e = blockList.func_150305_b(i);
            int oldId = e.func_74762_e("V");
            // Entries outside the 12-bit range are skipped and their ids keep the identity
            // mapping.
            if (oldId < 0 || oldId >= BLOCKS) continue;
            Block block = Block.field_149771_c.func_148741_d(new ResourceLocation(e.func_74779_i("K")))
                ? Block.field_149771_c.func_82594_a(new ResourceLocation(e.func_74779_i("K"))) : null;
            // A block missing on this server maps to id 0 and is counted for the warning below.
            int newId = block == null ? 0 : Block.func_149682_b(block);
            if (block == null) missing++;
            if (newId != oldId) identity = false;
            blocks[oldId] = newId;
        }

        NBTTagList biomeList = ids.func_150295_c("biomes", Constants.NBT.TAG_COMPOUND);
        for (int i = 0; i < biomeList.func_74745_c(); i++) {
            NBTTagCompound e = biomeList.func_150305_b(i);
            int oldId = e.func_74762_e("V");
            if (oldId < 0 || oldId >= BIOMES) continue;
            Biome biome = Biome.field_185377_q.func_82594_a(new ResourceLocation(e.func_74779_i("K")));
            // A biome missing on this server maps to 1, with no warning.
            int newId = biome == null ? 1 : Biome.func_185362_a(biome); // 1 = plains
            if (newId != oldId) identity = false;
            biomes[oldId] = newId;
        }

        if (missing > 0) {
            // Блоки модов, которых нет на сервере, становятся воздухом.
            DraraRia.LOG.warn("Загруженный мир: {} блоков из его модов нет на сервере — они станут воздухом", missing);
        }
        return new Remap(blocks, biomes, identity);
    }

    // ── сверка модов ─────────────────────────────────────────────────────

    /**
     * Таблицы id блоков и биомов из раздела {@code FML} уровня — в том виде,
     * в каком их хранит {@code ids.dat}. {@code null} — раздела {@code FML}
     * или обеих таблиц нет.
     */
    @Nullable
    public static NBTTagCompound idsFromLevel(NBTTagCompound level) {
        // The lists are taken as they are from FML/Registries, in the same shape that ids.dat
        // keeps and build() reads.
        if (level == null || !level.func_150297_b("FML", Constants.NBT.TAG_COMPOUND)) return null;
        NBTTagCompound fml  = level.func_74775_l("FML");
        NBTTagCompound regs = fml.func_74775_l("Registries");
        NBTTagCompound out  = new NBTTagCompound();
        boolean any = false;
        if (regs.func_150297_b("minecraft:blocks", Constants.NBT.TAG_COMPOUND)) {
            out.func_74782_a("blocks", regs.func_74775_l("minecraft:blocks").func_150295_c("ids", Constants.NBT.TAG_COMPOUND));
            any = true;
        }
        if (regs.func_150297_b("minecraft:biomes", Constants.NBT.TAG_COMPOUND)) {
            out.func_74782_a("biomes", regs.func_74775_l("minecraft:biomes").func_150295_c("ids", Constants.NBT.TAG_COMPOUND));
            any = true;
        }
        return any ? out : null;
    }

    // ── перевод секции ───────────────────────────────────────────────────

    /**
     * Переводит id блоков (вместе со старшим полубайтом {@code Add}) и
     * биомов в NBT чанка на месте.
     */
    public static void applyRemap(NBTTagCompound level, Remap remap) {
        NBTTagList sections = level.func_150295_c("Sections", Constants.NBT.TAG_COMPOUND);
        for (int s = 0; s < sections.func_74745_c(); s++) {
            NBTTagCompound sec  = sections.func_150305_b(s);
            byte[]  blocks = sec.func_74770_j("Blocks");
            // A section whose Blocks array has the wrong size is left as it is.
            if (blocks.length != 4096) continue;
            byte[] add = sec.func_150297_b("Add", Constants.NBT.TAG_BYTE_ARRAY) ? sec.func_74770_j("Add") : null;
            if (add != null && add.length != 2048) add = null;

            byte[] newAdd = new byte[2048];
            boolean anyAdd = false;
            for (int i = 0; i < 4096; i++) {
                // Add packs two 4-bit values per byte, the even index in the low nibble; for
                // example i=5 reads the high nibble of add[2].
                int hi = add == null ? 0 : (i & 1) == 0 ? add[i >> 1] & 0xF : add[i >> 1] >> 4 & 0xF;
                // Makes a 12-bit id from the Add nibble and the Blocks byte, for example hi 1 and
                // byte 0x2A give 0x12A.
                int id = hi << 8 | blocks[i] & 0xFF;
                // The & 0xFFF keeps a sign-extended value inside the 4096-entry table.
                int mapped = remap.blocks[id & 0xFFF];
                blocks[i] = (byte) (mapped & 0xFF);
                int newHi = mapped >> 8 & 0xF;
                // Add is rebuilt from zero, so stale high nibbles never carry over.
                if (newHi != 0) { anyAdd = true; if ((i & 1) == 0) newAdd[i >> 1] = (byte) ((newAdd[i >> 1] & 0xF0) | newHi); else newAdd[i >> 1] = (byte) ((newAdd[i >> 1] & 0x0F) | (newHi << 4)); }
            }
            sec.func_74773_a("Blocks", blocks);
            if (anyAdd) sec.func_74773_a("Add", newAdd);
            else sec.func_82580_o("Add");
        }
        if (level.func_150297_b("Biomes", Constants.NBT.TAG_BYTE_ARRAY)) {
            byte[] biomes = level.func_74770_j("Biomes");
            // & 0xFF turns the signed byte into an index from 0 to 255.
            for (int i = 0; i < biomes.length; i++) biomes[i] = (byte) remap.biomes[biomes[i] & 0xFF];
            level.func_74773_a("Biomes", biomes);
        }
    }

    // ── учёт места ───────────────────────────────────────────────────────

    public static long size(String subworld) {
        return folderSize(root(subworld));
    }

    public static long folderSize(File f) {
        if (f == null || !f.exists()) return 0L;
        if (f.isFile()) return f.length();
        long total = 0L;
        File[] list = f.listFiles();
        // A folder that cannot be listed adds 0 and does not fail.
        if (list != null) for (File c : list) total += folderSize(c);
        return total;
    }

    // ── файлы регионов ───────────────────────────────────────────────────

    /**
     * Файлы {@code .mca} папки {@code region} мира:
     * {@code имя -> {размер, время изменения}}.
     */
    public static Map<String, long[]> regionFiles(File worldDir) {
        Map<String, long[]> out = new HashMap<>();
        File[] list = new File(worldDir, "region").listFiles();
        // A missing region folder gives an empty map.
        if (list == null) return out;
        for (File f : list) {
            if (!f.isFile() || !f.getName().endsWith(".mca")) continue;
            out.put(f.getName(), new long[] { f.length(), f.lastModified() });
        }
        return out;
    }
}
