/*
 * Keeps per-player statistics in memory keyed by UUID and stores them in players.json with string
 * keys. get creates default entries on demand, and the dirty flag decides whether saveIfDirty
 * writes anything. The map is a ConcurrentHashMap and the flag is volatile, so they are shared
 * across threads without a lock.
 */
package com.drararia.economy;

import com.drararia.util.DataStore;
import com.drararia.util.JsonUtil;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class StatsStore {

    private static final Type TYPE = new TypeToken<HashMap<String, PlayerStats>>() {
    }.getType();

    private static final Map<UUID, PlayerStats> stats = new ConcurrentHashMap<>();
    private static volatile boolean dirty;

    private StatsStore() {
    }

    /**
     * A missing player gets a new default record, which counts as a change.
     */
    public static PlayerStats get(UUID player) {
        PlayerStats s = stats.get(player);
        if (s == null) {
            s = new PlayerStats();
            stats.put(player, s);
            dirty = true;
        }
        return s;
    }

    /** Отметить, что данные изменились и их надо сохранить. */
    public static void markDirty() {
        dirty = true;
    }

    /**
     * Returns the live map, so edits made through it change what gets saved. Callers should mark
     * the data dirty after such edits.
     */
    public static Map<UUID, PlayerStats> view() {
        return stats;
    }

    public static void load() {
        stats.clear();
        Map<String, PlayerStats> raw = JsonUtil.readType(DataStore.file("players.json"), TYPE, new HashMap<>());
        for (Map.Entry<String, PlayerStats> e : raw.entrySet()) {
            try {
                // Entries whose key is not a UUID, or whose value is null, are dropped without a
                // message.
                if (e.getValue() != null) stats.put(UUID.fromString(e.getKey()), e.getValue());
            } catch (IllegalArgumentException ignored) {
            }
        }
        dirty = false;
    }

    /** Пишет только если были изменения; флаг снимается при успешной записи. */
    public static void saveIfDirty() {
        if (!dirty) return;
        Map<String, PlayerStats> raw = new HashMap<>();
        for (Map.Entry<UUID, PlayerStats> e : stats.entrySet()) {
            raw.put(e.getKey().toString(), e.getValue());
        }
        // The flag is cleared only when the write succeeds, so a failed write is tried again on
        // the next call.
        if (JsonUtil.write(DataStore.file("players.json"), raw)) dirty = false;
    }

    /** Принудительно на диск. */
    public static void save() {
        // Forces a write even when nothing is marked as changed.
        dirty = true;
        saveIfDirty();
    }
}
