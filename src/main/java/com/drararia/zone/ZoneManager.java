/*
 * Holds the zone list and each player's pending two-click selection, and mirrors the zone list to
 * zones.json. Lookups scan the list in order and prefer a danger zone over an ordinary one.
 * Creating or removing a zone writes the whole list to disk at once, and a failed write leaves a
 * dirty flag that saveIfDirty later retries. load clears all state, selections included, and
 * rebuilds the next id from the stored zones. Selections are kept only in memory and are never
 * saved.
 */
package com.drararia.zone;

import com.drararia.DraraRia;
import com.drararia.util.DataStore;
import com.drararia.util.JsonUtil;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.util.math.BlockPos;

/**
 * Зоны: выделение двумя кликами, хранение, проверка блока.
 * Список в памяти, сохраняется в zones.json.
 */
public final class ZoneManager {

    private static final Type LIST_TYPE = new TypeToken<ArrayList<Zone>>() {}.getType();
    /**
     * List order is creation or load order, and at and near rely on it: when several ordinary
     * zones overlap a block, the one added last wins.
     */
    private static final List<Zone> ZONES = new ArrayList<Zone>();

    /**
     * Kept above every loaded id: ids 3 and 7 give 8. It is rebuilt on load, so after deleting the
     * zone with the top id, a reload can hand that id out again.
     */
    private static int nextId = 1;
    /**
     * True only after the last write failed.
     */
    private static boolean dirty;

    /**
     * Выделение: первая точка выбрана, ждём вторую.
     * Живёт только в памяти.
     */
    public static final class Selection {
        public final int dim;
        public final BlockPos first;
        public final String type;

        Selection(int dim, BlockPos first, String type) {
            this.dim = dim;
            this.first = first;
            this.type = type;
        }
    }

    /**
     * One pending selection per player UUID; starting a new one replaces the old.
     */
    private static final Map<UUID, Selection> SELECTIONS = new HashMap<UUID, Selection>();

    private ZoneManager() {}

    /** Только для чтения — снаружи список не трогают. */
    public static List<Zone> all() {
        return Collections.unmodifiableList(ZONES);
    }

    /**
     * Зона, в которой лежит блок. Если зон несколько, опасная зона важнее
     * обычной.
     */
    @Nullable
    public static Zone at(int dim, BlockPos pos) {
        Zone best = null;
        // Example: ordinary zone A, then danger zone B, both covering the block: A is noted in
        // best, then B is returned as soon as it is reached.
        for (int i = 0; i < ZONES.size(); i++) {
            Zone z = ZONES.get(i);
            if (!z.contains(dim, pos)) continue;
            if (z.isDanger()) return z;
            best = z;
        }
        return best;
    }

    /**
     * Зона с запасом в {@code margin} блоков. Опасная зона всё ещё важнее.
     */
    @Nullable
    public static Zone near(int dim, BlockPos pos, int margin) {
        Zone best = null;
        for (int i = 0; i < ZONES.size(); i++) {
            Zone z = ZONES.get(i);
            if (!z.containsNear(dim, pos, margin)) continue;
            // Same rule as at, but the box is widened by margin.
            if (z.isDanger()) return z;
            best = z;
        }
        return best;
    }

    public static boolean isEmpty() {
        return ZONES.isEmpty();
    }

    @Nullable
    public static Zone byId(int id) {
        for (int i = 0; i < ZONES.size(); i++) if (ZONES.get(i).id == id) return ZONES.get(i);
        return null;
    }

    public static Zone create(String type, int dim, BlockPos a, BlockPos b, String creator) {
        // Post-increment: the new zone takes the current id and the counter moves on.
        Zone z = new Zone(nextId++, type, dim, a, b);
        z.creator = creator == null ? "" : creator;
        ZONES.add(z);
        save();
        return z;
    }

    public static boolean remove(int id) {
        Zone z = byId(id);
        if (z == null) return false;
        ZONES.remove(z);
        save();
        return true;
    }

    /** Зона уже изменена на месте — просто записать на диск. */
    public static void changed() {
        save();
    }

    /* ---------- Выделение ---------- */

    @Nullable
    public static Selection selection(UUID player) {
        return SELECTIONS.get(player);
    }

    public static void startSelection(UUID player, int dim, BlockPos first, String type) {
        SELECTIONS.put(player, new Selection(dim, first, type));
    }

    public static void clearSelection(UUID player) {
        SELECTIONS.remove(player);
    }

    /* ---------- Хранение ---------- */

    public static void load() {
        ZONES.clear();
        SELECTIONS.clear();
        nextId = 1;

        ArrayList<Zone> loaded = JsonUtil.readType(DataStore.file("zones.json"), LIST_TYPE, new ArrayList<Zone>());
        for (int i = 0; i < loaded.size(); i++) {
            Zone z = loaded.get(i);
            // Null entries in the file are dropped rather than kept.
            if (z == null) continue;
            // Недостающие поля заполняем значениями по умолчанию
            if (z.type == null) z.type = "danger";
            if (z.name == null) z.name = "";
            ZONES.add(z);
            nextId = Math.max(nextId, z.id + 1);
        }
        dirty = false;
        if (!ZONES.isEmpty()) DraraRia.LOG.info("Защищённых зон: {}", ZONES.size());
    }

    public static void save() {
        // Writes all zones; on failure dirty stays set so saveIfDirty tries again.
        if (JsonUtil.write(DataStore.file("zones.json"), ZONES)) {
            dirty = false;
        } else {
            dirty = true;
        }
    }

    public static void saveIfDirty() {
        if (dirty) save();
    }
}
