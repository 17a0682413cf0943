/*
 * Keeps per-player data for these mechanics (bank, transaction history, salary time, granted
 * ranks) in memory and stores it in one JSON file. Data is loaded lazily on first access, and the
 * map is keyed by UUID in memory but by UUID string in the file. Callers change records and call
 * markDirty. saveIfDirty writes the file only when something changed and only after a load, and
 * unload saves and clears everything. A one-time pass per load cycle moves every bank balance back
 * to the player's money.
 */
package com.drararia.extra;

import com.drararia.DraraRia;
import com.drararia.economy.EconomyManager;
import com.drararia.util.DataStore;
import com.drararia.util.JsonUtil;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Персональные данные новых механик: банк, история транзакций, наработка на зарплату,
 * выданные звания. Хранятся в файле {@code extras.json}.
 */
public final class ExtraStore {

    /**
     * Gson type for the file's top-level map of UUID strings to records.
     */
    private static final Type TYPE =
            new TypeToken<HashMap<String, Data>>() { }.getType();

    /**
     * Concurrent map, because access comes from the tick thread and the synchronized load and save
     * methods.
     */
    private static final Map<UUID, Data> DATA = new ConcurrentHashMap<>();

    private static volatile boolean dirty;
    private static volatile boolean loaded;
    private static boolean refunded;

    private ExtraStore() {
    }

    public static final class Tx {
        public long time;
        public long amount;
        public String note = "";

        public Tx() {
        }

        Tx(long time, long amount, String note) {
            this.time = time;
            this.amount = amount;
            this.note = note == null ? "" : note;
        }
    }

    public static final class Data {
        public long bank;
        /** Накопленные мс онлайна для зарплаты. */
        public long salaryMs;
        public List<Tx> history = new ArrayList<>();
        /** Уже выданные звания. */
        public Set<String> ranks = new LinkedHashSet<>();

        /**
         * Fills in lists left null by the JSON reader and raises a negative bank to zero.
         */
        void normalize() {
            if (history == null) {
                history = new ArrayList<>();
            }
            if (ranks == null) {
                ranks = new LinkedHashSet<>();
            }
            if (bank < 0) {
                bank = 0;
            }
        }
    }

    private static File file() {
        return DataStore.file("extras.json");
    }

    public static synchronized void load() {
        // Clearing first means a reload fully replaces memory with the file's content.
        DATA.clear();
        try {
            HashMap<String, Data> raw = JsonUtil.readType(file(), TYPE, new HashMap<>());
            for (Map.Entry<String, Data> e : raw.entrySet()) {
                // An entry whose key is not a valid UUID is skipped without stopping the rest of
                // the load.
                try {
                    if (e.getValue() != null) {
                        e.getValue().normalize();
                        DATA.put(UUID.fromString(e.getKey()), e.getValue());
                    }
                } catch (IllegalArgumentException ignored) {
                }
            }
        } catch (Throwable t) {
            DraraRia.LOG.error("Не удалось прочитать extras.json", t);
        }
        // Marked loaded even when reading failed, so the next save writes over the file with
        // whatever is held in memory; JsonUtil has kept a copy of an unreadable file.
        loaded = true;
        dirty = false;
    }

    /** Загрузить данные при первом обращении, если они ещё не загружены. */
    public static void ensureLoaded() {
        if (!loaded) {
            load();
        }
    }

    public static void unload() {
        // Resetting the flag means the bank refund runs again after the next load.
        refunded = false;
        // Unsaved changes are written before the map is cleared.
        saveIfDirty();
        DATA.clear();
        loaded = false;
    }

    /** Банк закрыт: вклады всех игроков возвращаются на баланс. Выполняется один раз
     *  до следующей выгрузки данных. */
    public static void refundClosedBank() {
        if (refunded) {
            return;
        }
        // The flag is set before the loop, so even a failing pass is not retried until unload.
        refunded = true;
        int n = 0;
        for (Map.Entry<UUID, Data> e : view().entrySet()) {
            Data d = e.getValue();
            long sum;
            // Zeroing the bank under the record's lock means the same deposit cannot be read
            // twice.
            synchronized (d) {
                sum = d.bank;
                d.bank = 0;
            }
            if (sum > 0) {
                // The note applies only to this give call, and the finally block clears it even if
                // the give throws.
                MoneyNote.set("Возврат вклада (банк закрыт)");
                try {
                    EconomyManager.give(e.getKey(), sum);
                } finally {
                    MoneyNote.clear();
                }
                n++;
            }
        }
        // The zeroed balances are saved right away, but only if someone was actually refunded.
        if (n > 0) {
            markDirty();
            saveIfDirty();
            DraraRia.LOG.info("Банк убран: вклады возвращены на баланс {} игрокам", n);
        }
    }

    public static Data get(UUID player) {
        ensureLoaded();
        // Creates an empty record on first access; creating it does not mark the store dirty.
        Data d = DATA.get(player);
        if (d == null) {
            d = new Data();
            DATA.put(player, d);
        }
        return d;
    }

    /**
     * Unlike get, returns null for an unknown player without creating a record.
     */
    public static Data peek(UUID player) {
        ensureLoaded();
        return DATA.get(player);
    }

    public static Map<UUID, Data> view() {
        ensureLoaded();
        // The live map is returned, so callers see and affect the stored data directly.
        return DATA;
    }

    public static void markDirty() {
        dirty = true;
    }

    public static synchronized void saveIfDirty() {
        // Saving before a load would write a nearly empty map over the file, so it is skipped.
        if (!dirty || !loaded) {
            return;
        }
        HashMap<String, Data> raw = new HashMap<>();
        for (Map.Entry<UUID, Data> e : DATA.entrySet()) {
            raw.put(e.getKey().toString(), e.getValue());
        }
        // The dirty flag is cleared only when the write succeeds, so a failed write is retried on
        // the next save.
        if (JsonUtil.write(file(), raw)) {
            dirty = false;
        }
    }

    /** Записать транзакцию в историю игрока (хранятся только последние записи). */
    public static void record(UUID player, long amount, String note) {
        if (player == null || amount == 0) {
            return;
        }
        Data d = get(player);
        synchronized (d) {
            d.history.add(new Tx(System.currentTimeMillis(), amount, note));
            // The limit is never below 5: a configured size of 3 still keeps 5 entries.
            int max = Math.max(5, ExtraConfig.historySize);
            // The oldest entries are dropped from the front until the list fits the limit.
            while (d.history.size() > max) {
                d.history.remove(0);
            }
        }
        dirty = true;
    }
}
