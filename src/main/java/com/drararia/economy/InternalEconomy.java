/*
 * Keeps each player's balance in memory in a concurrent map keyed by UUID and stores it as
 * economy.json, an object of UUID strings to amounts. give and take read through get and write
 * through set, so set's clamp to the range 0 to maxBalance bounds every change they make. A dirty
 * flag records unsaved changes for saveIfDirty.
 */
package com.drararia.economy;

import com.drararia.DraraRia;
import com.drararia.config.EcoConfig;
import com.drararia.util.DataStore;
import com.drararia.util.JsonUtil;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Встроенный провайдер экономики.
 * Хранит балансы игроков в economy.json.
 */
public class InternalEconomy implements IEconomy {

    private static final Type MAP_TYPE = new TypeToken<HashMap<String, Long>>() { }.getType();

    private final Map<UUID, Long> balances = new ConcurrentHashMap<UUID, Long>();
    /**
     * Raised by every write, including the seeding in get; cleared by load and by a save whose
     * write succeeds.
     */
    private volatile boolean dirty;

    @Override
    public String getName() {
        return "internal";
    }

    @Override
    public boolean supportsOffline() {
        return true;
    }

    @Override
    public long get(UUID player) {
        if (player == null) return 0;
        Long v = balances.get(player);
        // An unknown player gets the configured starting balance stored on first read, so even a
        // balance check marks the data dirty; with a start of 0 nothing is stored.
        if (v == null) {
            if (EcoConfig.startingBalance != 0) {
                balances.put(player, EcoConfig.startingBalance);
                dirty = true;
                return EcoConfig.startingBalance;
            }
            return 0;
        }
        return v;
    }

    @Override
    public void set(UUID player, long amount) {
        if (player == null) return;
        // With maxBalance 1000, set(p, 1500) stores 1000 and set(p, -5) stores 0.
        long clamped = Math.max(0, Math.min(amount, EcoConfig.maxBalance));
        balances.put(player, clamped);
        dirty = true;
    }

    @Override
    public boolean take(UUID player, long amount) {
        if (player == null || amount < 0) return false;
        if (amount == 0) return true;
        long current = get(player);
        // No overdraft: with 50 on hand, take(p, 80) fails and changes nothing.
        if (current < amount) return false;
        set(player, current - amount);
        return true;
    }

    @Override
    public void give(UUID player, long amount) {
        // Any excess over maxBalance is dropped by set: with maxBalance 1000 and 900 on hand,
        // give(p, 300) leaves 1000.
        if (player == null || amount <= 0) return;
        set(player, get(player) + amount);
    }

    @Override
    public List<Map.Entry<UUID, Long>> top(int count) {
        List<Map.Entry<UUID, Long>> list = new ArrayList<Map.Entry<UUID, Long>>(balances.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<UUID, Long>>() {
            @Override
            public int compare(Map.Entry<UUID, Long> a, Map.Entry<UUID, Long> b) {
                // Arguments reversed so the largest balances come first.
                return Long.compare(b.getValue(), a.getValue());
            }
        });
        // Copies the first count entries; a count at or above the size returns the whole sorted
        // list.
        if (list.size() > count) return new ArrayList<Map.Entry<UUID, Long>>(list.subList(0, count));
        return list;
    }

    @Override
    public void load() {
        balances.clear();
        File file = DataStore.file("economy.json");
        HashMap<String, Long> raw = JsonUtil.readType(file, MAP_TYPE, new HashMap<String, Long>());
        if (raw != null) {
            for (Map.Entry<String, Long> e : raw.entrySet()) {
                try {
                    // The map cannot hold null values, so a null amount in the file loads as 0.
                    balances.put(UUID.fromString(e.getKey()),
                            e.getValue() == null ? 0 : e.getValue());
                } catch (IllegalArgumentException ex) {
                    // A malformed key is logged and skipped; the other accounts still load.
                    DraraRia.LOG.warn("Некорректный UUID в economy.json: {}", e.getKey());
                }
            }
        }
        dirty = false;
        DraraRia.LOG.info("Экономика загружена: {} счетов", balances.size());
    }

    @Override
    public void save() {
        HashMap<String, Long> raw = new HashMap<String, Long>();
        for (Map.Entry<UUID, Long> e : balances.entrySet()) {
            raw.put(e.getKey().toString(), e.getValue());
        }
        // A failed write leaves dirty set, so the next saveIfDirty tries again.
        if (JsonUtil.write(DataStore.file("economy.json"), raw)) dirty = false;
    }

    public void saveIfDirty() {
        if (dirty) save();
    }

    public boolean isDirty() {
        return dirty;
    }

    public int size() {
        return balances.size();
    }

    public Map<UUID, Long> view() {
        // Returns the live map, not a copy; writes through it skip the clamp and leave dirty
        // unchanged.
        return balances;
    }

    public static Type mapType() {
        return MAP_TYPE;
    }
}
