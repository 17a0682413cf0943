/*
 * Reads and writes chunk NBT in the region files under any world folder, with no loaded world. All
 * public methods are synchronized and share one access-ordered cache of open RegionFile objects,
 * capped at 96. When the cap is exceeded, the least recently used file is closed and dropped.
 * closeUnder and closeAll release files when a folder is being replaced or the cache is shut down.
 */
package com.drararia.subworld;

import com.drararia.DraraRia;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.chunk.storage.RegionFile;

/**
 * Чтение и запись .mca-файлов слоя произвольной папки — без поднятого мира.
 *
 * Кэш {@link RegionFile} ограничивает число открытых дескрипторов: самые давно
 * использованные файлы закрываются.
 */
public final class LayerRegions {

    private LayerRegions() {
    }

    /** Сколько RegionFile держать открытыми. */
    private static final int MAX_OPEN = 96;

    private static final LinkedHashMap<File, RegionFile> CACHE =
            new LinkedHashMap<File, RegionFile>(32, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<File, RegionFile> eldest) {
                    if (size() > MAX_OPEN) {
                        close(eldest.getValue());
                        return true;
                    }
                    return false;
                }
            };

    private static File regionFile(File worldDir, int cx, int cz) {
        File regionDir = new File(worldDir, "region");
        // The shift gives floor division by 32, negatives included: cx 33 gives region 1 and cx -1
        // gives region -1.
        return new File(regionDir, "r." + (cx >> 5) + "." + (cz >> 5) + ".mca");
    }

    /**
     * Открыть (или взять из кэша) регион-файл. Без create отсутствующий файл не
     * создаётся — возвращается null.
     */
    @Nullable
    private static RegionFile get(File worldDir, int cx, int cz, boolean create) {
        File file = regionFile(worldDir, cx, cz);
        RegionFile rf = CACHE.get(file);
        if (rf != null) {
            return rf;
        }
        // The read paths never create files or folders.
        if (!create && !file.isFile()) {
            return null;
        }
        File parent = file.getParentFile();
        // Returns null if the region folder cannot be created.
        if (create && !parent.isDirectory() && !parent.mkdirs()) {
            return null;
        }
        rf = new RegionFile(file);
        CACHE.put(file, rf);
        return rf;
    }

    /** Есть ли данные этого чанка в слое. */
    public static synchronized boolean exists(File worldDir, int cx, int cz) {
        RegionFile rf = get(worldDir, cx, cz, false);
        // cx & 31 is the chunk's index inside its region; -1 & 31 is 31.
        return rf != null && rf.func_76709_c(cx & 31, cz & 31);
    }

    /** NBT чанка со слоя; null если в слое этого чанка нет. */
    @Nullable
    public static synchronized NBTTagCompound read(File worldDir, int cx, int cz) throws IOException {
        RegionFile rf = get(worldDir, cx, cz, false);
        if (rf == null || !rf.func_76709_c(cx & 31, cz & 31)) {
            return null;
        }
        DataInputStream in = rf.func_76704_a(cx & 31, cz & 31);
        if (in == null) {
            return null;
        }
        try {
            // The stream is closed in finally even when parsing throws.
            return CompressedStreamTools.func_74794_a(in);
        } finally {
            in.close();
        }
    }

    /** Записать NBT чанка в слой (создаёт регион-файл при необходимости). */
    public static synchronized void write(File worldDir, int cx, int cz, NBTTagCompound nbt) throws IOException {
        RegionFile rf = get(worldDir, cx, cz, true);
        if (rf == null) {
            // Reached when the region folder could not be created.
            throw new IOException("не создать регион в " + worldDir);
        }
        DataOutputStream out = rf.func_76710_b(cx & 31, cz & 31);
        try {
            CompressedStreamTools.func_74800_a(nbt, out);
        } finally {
            // Closing in finally releases the stream even if serialization fails.
            out.close();
        }
    }

    /** Закрыть и забыть все регион-файлы под папкой. */
    public static synchronized void closeUnder(File dir) {
        String prefix = dir.getAbsolutePath();
        Iterator<Map.Entry<File, RegionFile>> it = CACHE.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<File, RegionFile> e = it.next();
            // This is a plain prefix test on absolute paths, so a sibling folder whose name starts
            // with the same text also matches.
            if (e.getKey().getAbsolutePath().startsWith(prefix)) {
                close(e.getValue());
                // Removes through the iterator so the map can be changed during the loop.
                it.remove();
            }
        }
    }

    /** Выпустить все дескрипторы кэша. */
    public static synchronized void closeAll() {
        for (RegionFile rf : CACHE.values()) {
            close(rf);
        }
        CACHE.clear();
    }

    private static void close(RegionFile rf) {
        try {
            rf.func_76708_c();
        } catch (IOException e) {
            // Close failures are logged at debug level and swallowed, so cache eviction and
            // cleanup keep going.
            DraraRia.LOG.debug("Не удалось закрыть файл региона: {}", e.toString());
        }
    }
}
