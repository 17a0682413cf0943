/*
 * Keeps per-player, per-item sale counts for the current day so that a daily sell limit can be
 * enforced. Counts live in a static map keyed by player UUID and item key. add increases a count
 * and marks the map dirty, while soldToday and remaining read the counts. load and saveIfDirty
 * move the map to and from sales.json. A record whose day differs from today reads as zero, and
 * such records are dropped on load and before each save.
 */
package com.drararia.shop;

import com.drararia.util.DataStore;
import com.drararia.util.JsonUtil;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Учёт дневных продаж — для суточного лимита. */
public final class SalesTracker {

    /**
     * Holds a day index and a count; the count only means something while day equals today().
     */
    public static class Record {
        public long day;
        public int count;
    }

    private static final Type TYPE = new TypeToken<HashMap<String, Record>>() {}.getType();
    private static final Map<String, Record> records = new ConcurrentHashMap<>();
    private static volatile boolean dirty = false;

    private SalesTracker() {}

    public static long today() {
        // Whole days since the epoch in UTC, so counts reset at UTC midnight whatever the server's
        // time zone is.
        return System.currentTimeMillis() / 86_400_000L;
    }

    private static String id(UUID player, String key) {
        return player.toString() + "|" + key;
    }

    /** Сколько этого предмета продано сегодня. */
    public static int soldToday(UUID player, String key) {
        Record r = records.get(id(player, key));
        if (r == null || r.day != today()) return 0;
        return r.count;
    }

    public static void add(UUID player, String key, int count) {
        String id = id(player, key);
        Record r = records.get(id);
        long day = today();
        if (r == null) {
            r = new Record();
            records.put(id, r);
        }
        // A record left over from an earlier day is reused and zeroed before adding, so
        // yesterday's count never carries into today.
        if (r.day != day) { r.day = day; r.count = 0; }
        r.count += count;
        dirty = true;
    }

    /** Остаток возможной продажи сегодня: max - уже продано. MAX_VALUE, если лимита нет. */
    public static int remaining(UUID player, ShopEntry entry) {
        if (entry.dailySellLimit <= 0) return Integer.MAX_VALUE;
        // Example: a limit of 64 with 70 already sold gives max(0, -6) = 0. A limit of 0 or below
        // means the entry is unlimited.
        return Math.max(0, entry.dailySellLimit - soldToday(player, entry.key));
    }

    public static void load() {
        records.clear();
        HashMap<String, Record> raw = JsonUtil.readType(
                DataStore.file("sales.json"), TYPE, new HashMap<String, Record>());
        long day = today();
        for (Map.Entry<String, Record> e : raw.entrySet()) {
            if (e.getValue() != null && e.getValue().day == day) records.put(e.getKey(), e.getValue());
        }
        dirty = false;
    }

    public static void saveIfDirty() {
        if (!dirty) return;
        purgeOld();
        HashMap<String, Record> raw = new HashMap<>(records);
        // dirty is cleared only when the write reports success, so a failed save is tried again on
        // the next call.
        if (JsonUtil.write(DataStore.file("sales.json"), raw)) dirty = false;
    }

    private static void purgeOld() {
        long day = today();
        Iterator<Map.Entry<String, Record>> it = records.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Record> e = it.next();
            Record r = e.getValue();
            if (r == null || r.day != day) it.remove();
        }
    }
}
