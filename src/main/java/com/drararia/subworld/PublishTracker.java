package com.drararia.subworld;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;
import net.minecraftforge.event.world.ChunkDataEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/**
 * Учёт «грязных» региональных файлов шаблонов сабворлдов — для пофайловой публикации.
 *
 * Точность намеренно с запасом: берём любую запись чанка в регион-файл, не
 * пытаясь уловить содержимое.
 *
 * Сбрасывается при публикации и забывании сабворлда; хранится только в памяти
 * и теряется при рестарте.
 */
public class PublishTracker {

    private static final Map<String, Set<String>> TOUCHED = new ConcurrentHashMap<>();

    // Files saved since the dirty set was last read for publishing, per subworld.
    private static final Map<String, Set<String>> RESAVED = new ConcurrentHashMap<>();

    @SubscribeEvent
    public void onChunkSave(ChunkDataEvent.Save event) {
        try {
            World w = event.getWorld();
            // field_72995_K is the client-side flag; only the server's saves count.
            if (w == null || w.field_72995_K) {
                return;
            }
            SubworldDim d = SubworldRegistry.dim(w.field_73011_w.getDimension());
            if (d == null || !d.isTemplate()) {
                return;
            }
            Chunk c = event.getChunk();
            // Uses the same r.X.Z.mca naming as LayerRegions, so these names can be compared with
            // region file names on disk.
            String name = "r." + (c.field_76635_g >> 5) + "." + (c.field_76647_h >> 5) + ".mca";
            // A concurrent set is used because chunk saves can run on a different thread from
            // publishing.
            Set<String> again = RESAVED.get(d.subworld);
            if (again != null) {
                again.add(name);
            }
            TOUCHED.computeIfAbsent(d.subworld, k -> ConcurrentHashMap.newKeySet()).add(name);
        } catch (Throwable ignored) {
            // ошибки трекера не должны мешать сохранению чанка
        }
    }

    /** Регион-файлы, тронутые в шаблоне сабворлда (имена файлов регионов). */
    static Set<String> touched(String subworld) {
        RESAVED.put(subworld, ConcurrentHashMap.newKeySet());
        Set<String> s = TOUCHED.get(subworld);
        // A copy is returned, so later saves do not change a set a caller is already working
        // through.
        return s == null ? new HashSet<>() : new HashSet<>(s);
    }

    /** Убрать опубликованные файлы из «грязных». */
    static void published(String subworld, Set<String> files) {
        Set<String> s = TOUCHED.get(subworld);
        if (s != null) {
            // Only the files that were published are removed; files saved again during publishing
            // stay dirty.
            s.removeAll(files);
            Set<String> again = RESAVED.remove(subworld);
            if (again != null) {
                s.addAll(again);
            }
        }
    }

    static void forget(String subworld) {
        TOUCHED.remove(subworld);
    }
}
