/*
 * Tracks two things for each loaded chunk of a subworld instance dimension: the template version
 * it was built from, and which block positions a player placed. Both live in in-memory maps keyed
 * "dim:cx:cz" while the chunk is loaded, and in the chunk's `Level` NBT when it is saved. The
 * chunk load handler fills the maps and queues chunks older than the subworld's current template
 * version for `TemplatePatcher`. The save handler writes the maps back and drops their entries on
 * unload. Place and break handlers set and clear bits. In template dimensions, the save and
 * populate handlers feed `TemplateBase` snapshots instead.
 */
package com.drararia.subworld;

import com.drararia.server.ServerTasks;

import java.util.BitSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.terraingen.PopulateChunkEvent;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.event.world.ChunkDataEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/**
 * Изменения блоков в экземплярах подмиров и патч шаблона.
 *
 * Версия шаблона чанка хранится в Level под ключом drararia_tpl; чанки
 * с версией ниже текущей версии шаблона ставятся в очередь TemplatePatcher.
 * Блоки, поставленные игроком, отмечаются в BitSet под ключом drararia_placed.
 */
public final class TemplateEdits {

    public static final String TAG = "drararia_tpl";
    /** Поставленные игроком блоки чанка — BitSet 65536 бит (индекс y<<8 | z<<4 | x). */
    public static final String PLACED_TAG = "drararia_placed";

    /** dim:cx:cz → версия шаблона чанка. */
    static final Map<String, Integer> VERSIONS = new ConcurrentHashMap<String, Integer>();
    /** dim:cx:cz → BitSet позиций, где стоит блок игрока. */
    static final Map<String, BitSet> PLACED = new ConcurrentHashMap<String, BitSet>();

    private TemplateEdits() {}

    /**
     * Example: `key(-5, 3, -2)` gives "-5:3:-2". `onWorldUnload` matches on the "dim:" prefix, so
     * "1:" never catches "-1:..." or "12:...".
     */
    static String key(int dim, int x, int z) { return dim + ":" + x + ":" + z; }

    /**
     * y is masked to 0–255 and z and x to 0–15, so every index fits the 65536-bit set. Example:
     * x=37, y=64, z=-3 gives 64<<8=16384, 13<<4=208 and x&15=5, so 16597.
     */
    static int index(BlockPos pos) {
        return (pos.func_177956_o() & 0xFF) << 8 | (pos.func_177952_p() & 0xF) << 4 | (pos.func_177958_n() & 0xF);
    }

    public static void markVersion(World world, int cx, int cz, int version) {
        // Only instance dimensions on the server are recorded; `setVersion` below records any
        // dimension without this check.
        if (instanceDim(world)) VERSIONS.put(key(world.field_73011_w.getDimension(), cx, cz), version);
    }

    static void setVersion(int dim, int cx, int cz, int version) {
        VERSIONS.put(key(dim, cx, cz), version);
    }

    /** Версия чанка из отслеживаемых, иначе fallback. */
    public static int versionOf(int dim, int cx, int cz, int fallback) {
        Integer v = VERSIONS.get(key(dim, cx, cz));
        return v != null ? v : fallback;
    }

    static boolean placed(int dim, BlockPos pos) {
        // `>> 4` rounds toward negative infinity, so block x=-3 falls in chunk -1, matching the
        // chunk key.
        BitSet bits = PLACED.get(key(dim, pos.func_177958_n() >> 4, pos.func_177952_p() >> 4));
        return bits != null && bits.get(index(pos));
    }

    static void clearPlaced(int dim, BlockPos pos) {
        BitSet bits = PLACED.get(key(dim, pos.func_177958_n() >> 4, pos.func_177952_p() >> 4));
        if (bits != null) bits.clear(index(pos));
    }

    private static void markPlaced(int dim, BlockPos pos, boolean value) {
        String k = key(dim, pos.func_177958_n() >> 4, pos.func_177952_p() >> 4);
        BitSet bits = PLACED.get(k);
        if (bits == null) {
            // Clearing a bit in a chunk with no set yet does nothing, so breaking blocks never
            // creates empty entries.
            if (!value) return;
            // 16 × 16 × 256 = 65536 bits, one per position in the chunk.
            bits = new BitSet(16 * 16 * 256);
            PLACED.put(k, bits);
        }
        bits.set(index(pos), value);
    }

    /** Публикация новой версии шаблона: загруженные чанки уходят на патч. */
    public static void onPublished(Subworld sw, int version) {
        TemplatePatcher.queueLoaded(sw, version);
    }

    /** Выгрузка мира: забываем все отслеживаемые чанки этого измерения. */
    public static void onWorldUnload(int dim) {
        String prefix = dim + ":";
        // Removes both maps' entries for every chunk of the unloaded dimension, so stale keys do
        // not survive into a later world with the same id.
        VERSIONS.keySet().removeIf(k -> k.startsWith(prefix));
        PLACED.keySet().removeIf(k -> k.startsWith(prefix));
        TemplatePatcher.forgetDim(dim);
    }

    public static void tick() { TemplatePatcher.tick(); }

    private static boolean instanceDim(World world) {
        if (world == null || world.field_72995_K) return false;
        SubworldDim d = SubworldRegistry.dim(world.field_73011_w.getDimension());
        return d != null && d.isInstance();
    }

    public static class Events {

        /**
         * Загрузка чанка экземпляра: версия берётся из метки, без метки —
         * текущая версия шаблона измерения; устаревшие чанки идут на патч.
         */
        @SubscribeEvent
        public void onChunkLoad(ChunkDataEvent.Load event) {
            World world = event.getWorld();
            if (!instanceDim(world)) return;
            int dim = world.field_73011_w.getDimension();
            SubworldDim d = SubworldRegistry.dim(dim);
            Chunk chunk = event.getChunk();
            NBTTagCompound level = event.getData().func_74775_l("Level");
            String k = key(dim, chunk.field_76635_g, chunk.field_76647_h);
            // A stored version wins. Without one, an existing in-memory entry is kept; otherwise
            // the chunk is taken to be at the dimension's `templateVersion`. `d` is non-null here
            // because `instanceDim` already checked it.
            if (level.func_74764_b(TAG)) VERSIONS.put(k, level.func_74762_e(TAG));
            else if (!VERSIONS.containsKey(k)) VERSIONS.put(k, d.templateVersion);
            // Type 7 is the NBT byte array. A missing tag removes any stale set, and an empty set
            // is not stored.
            if (level.func_150297_b(PLACED_TAG, 7)) {
                BitSet bits = BitSet.valueOf(level.func_74770_j(PLACED_TAG));
                if (!bits.isEmpty()) PLACED.put(k, bits);
            } else {
                PLACED.remove(k);
            }
            Subworld sw = SubworldRegistry.get(d.subworld);
            // `VERSIONS.get(k)` was filled just above. Example: a chunk stored at version 3 while
            // the subworld is at 5 is queued for patching; a chunk at 5 is not.
            if (sw != null && VERSIONS.get(k) < sw.templateVersion)
                TemplatePatcher.queue(dim, chunk.field_76635_g, chunk.field_76647_h);
        }

        /** При выгрузке метки хранятся на диске, трекинг версии освобождается. */
        @SubscribeEvent
        public void onChunkSave(ChunkDataEvent.Save event) {
            World world = event.getWorld();
            if (world == null || world.field_72995_K) return;
            int dim = world.field_73011_w.getDimension();
            SubworldDim d = SubworldRegistry.dim(dim);
            if (d == null) return;
            Chunk chunk = event.getChunk();
            if (d.isInstance()) {
                String k = key(dim, chunk.field_76635_g, chunk.field_76647_h);
                NBTTagCompound level = event.getData().func_74775_l("Level");
                Integer v = VERSIONS.get(k);
                // The tags are written into the event's compound before it goes to disk, so the
                // next load can read them back.
                if (v != null) level.func_74768_a(TAG, v);
                BitSet bits = PLACED.get(k);
                // An empty set is not written, so on the next load the missing tag clears the
                // entry.
                if (bits != null && !bits.isEmpty()) level.func_74773_a(PLACED_TAG, bits.toByteArray());
                // The map entries are removed only when this chunk check is false, the unload case
                // the method comment describes. The tags were already written above, so nothing is
                // lost.
                if (!chunk.func_177410_o()) {
                    VERSIONS.remove(k);
                    PLACED.remove(k);
                }
            } else if (d.isTemplate()) {
                // мир-шаблон: сохранить исходный вид чанка в base/
                TemplateBase.onTemplateChunkSave(world, d, chunk, event.getData());
            }
        }

        /** После populate в мире-шаблоне через тик пробуем сохранить затронутые чанки. */
        @SubscribeEvent
        public void onPopulate(PopulateChunkEvent.Post event) {
            World world = event.getWorld();
            if (world == null || world.field_72995_K) return;
            SubworldDim d = SubworldRegistry.dim(world.field_73011_w.getDimension());
            Subworld sw = d == null ? null : SubworldRegistry.get(d.subworld);
            if (d == null || sw == null) return;
            if (d.isTemplate() && TemplateBase.needsSnapshot(sw)) {
                int cx = event.getChunkX(), cz = event.getChunkZ();
                // The snapshot attempt waits one tick through `ServerTasks.later`. `saveNow`
                // rechecks that the captured world is still the active one for its dimension.
                ServerTasks.later(1, new Runnable() {
                    @Override
                    public void run() { TemplateBase.afterPopulate(world, cx, cz); }
                });
            }
        }

        /** Блоки, поставленные игроком в экземпляре, отмечаются в PLACED. */
        @SubscribeEvent(priority = EventPriority.LOWEST)
        public void onPlace(BlockEvent.PlaceEvent event) {
            // Cancelled placements and those with no player are ignored. LOWEST priority lets this
            // handler see the cancel state set by the other handlers.
            if (event.isCanceled() || event.getPlayer() == null) return;
            if (!instanceDim(event.getWorld())) return;
            int dim = event.getWorld().field_73011_w.getDimension();
            // A multi-place event marks each replaced snapshot's position, not only the event's
            // own position.
            if (event instanceof BlockEvent.MultiPlaceEvent) for (BlockSnapshot s
                    : ((BlockEvent.MultiPlaceEvent) (Object) event).getReplacedBlockSnapshots())
                markPlaced(dim, s.getPos(), true);
            else markPlaced(dim, event.getPos(), true);
        }

        /** Сломанный блок снимается с отметки PLACED. */
        @SubscribeEvent(priority = EventPriority.LOWEST)
        public void onBreak(BlockEvent.BreakEvent event) {
            if (event.isCanceled() || !instanceDim(event.getWorld())) return;
            // A cancelled break returns above, so its bit stays set.
            markPlaced(event.getWorld().field_73011_w.getDimension(), event.getPos(), false);
        }
    }
}
