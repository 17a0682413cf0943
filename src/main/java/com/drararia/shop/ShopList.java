/*
 * Holds a price list of shop entries, stored as a JSON array, and rebuilds its lookup structures
 * after every change. One global list and lazily loaded per-scope lists exist side by side; forDim
 * asks the registered resolver for a scope id and falls back to the global list. Within a list,
 * entries without NBT are looked up by "id@meta" through index, and entries with NBT sit in a
 * separate list that is scanned in order. Each reindex bumps revision so that holders of a list
 * can notice edits. Only the global list gets default prices, and only when its file is missing.
 */
package com.drararia.shop;

import com.drararia.DraraRia;
import com.drararia.config.EcoConfig;
import com.drararia.util.ItemKey;
import com.drararia.util.JsonUtil;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntFunction;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;

/**
 * Прайс-лист сервера, загружаемый из shop.json в каталоге конфигурации.
 *
 * <p>Есть глобальный прайс ({@link #instance}) и по одному прайсу на каждый scope-id
 * (файл shops/&lt;id&gt;.json); какой из них действует в измерении, решает резолвер
 * ({@link #forDim}).
 */
public final class ShopList {

    /**
     * Gson type token used to read a JSON array back as an ArrayList of ShopEntry.
     */
    private static final Type LIST_TYPE = new TypeToken<ArrayList<ShopEntry>>() {}.getType();

    /** Глобальный прайс. */
    private static ShopList instance = new ShopList("");
    /** Прайсы по scope-id. */
    private static final Map<String, ShopList> SCOPES = new HashMap<>();
    /** Резолвер dim → scope-id. */
    private static IntFunction<String> scopeResolver = dim -> null;

    private final String scope; // "" для глобального
    private final List<ShopEntry> entries = new ArrayList<ShopEntry>();
    /**
     * Keyed by "id@meta", with meta -1 for any meta. When two entries share a key, the later one
     * in entries wins.
     */
    private final Map<String, ShopEntry> index = new HashMap<String, ShopEntry>();
    private final List<ShopEntry> nbtEntries = new ArrayList<ShopEntry>();
    /**
     * Incremented by every reindex, so a different value means the list changed since it was last
     * read.
     */
    private int revision;

    public static ShopList get() {
        return instance;
    }

    /** Регистрирует резолвер dim → scope-id; null — всегда глобальный прайс. */
    public static void setScopeResolver(IntFunction<String> resolver) {
        // A null resolver is replaced by one that always returns null, so forDim never has to
        // check for null and falls back to the global list.
        scopeResolver = (resolver == null) ? (dim -> null) : resolver;
    }

    /** Прайс-лист для измерения {@code dim}: прайс его scope-id, если резолвер его дал,
     *  иначе {@link #instance} (глобальный). */
    public static ShopList forDim(int dim) {
        final String id = scopeResolver.apply(dim);
        // An empty id also maps to the global list; scope("") would otherwise create a second list
        // backed by the same shop.json.
        return (id != null && !id.isEmpty()) ? scope(id) : instance;
    }

    /** Как {@link #forDim}, по измерению игрока. */
    public static ShopList forPlayer(@Nullable EntityPlayer p) {
        return p == null ? instance : forDim(p.field_71093_bK);
    }

    /** Лениво загружаемый прайс scope-id {@code id}. */
    public static synchronized ShopList scope(String id) {
        ShopList l = SCOPES.get(id);
        if (l == null) {
            l = new ShopList(id);
            l.load();
            SCOPES.put(id, l);
        }
        return l;
    }

    /** Сбрасывает прайсы всех подмиров — перезагрузятся при следующем доступе. */
    public static synchronized void reloadScopes() {
        // Loaded scope lists are dropped without saving, so saveScopes must run first if their
        // edits are to be kept. Old references stay valid but are no longer returned by scope().
        SCOPES.clear();
    }

    /** Удаляет прайс лист удалённого подмира. Старый файл не перезаписывается пустым:
     *  он переименовывается в служебный backup. */
    public static synchronized void dropScope(String id) {
        // The empty id would resolve to the global shop.json, so it is rejected.
        if (id == null || id.isEmpty()) return;
        SCOPES.remove(id);
        // A throwaway instance used only to compute the path; nothing is loaded.
        File file = new ShopList(id).file();
        File tmp = new File(file.getAbsolutePath() + ".tmp");
        if (tmp.isFile() && !tmp.delete()) {
            DraraRia.LOG.warn("Не удалось удалить {}", tmp);
        }
        if (!file.exists()) return;
        // The millisecond suffix gives each drop its own backup name, so dropping the same id
        // again does not overwrite an earlier backup.
        File backup = new File(file.getAbsolutePath() + ".deleted-" + System.currentTimeMillis());
        // If the rename fails, the file is deleted instead, and a warning is logged only if that
        // fails too.
        if (file.renameTo(backup)) {
            DraraRia.LOG.info(
                    "Прайс удалённого подмира {} сохранён как {}",
                    id,
                    backup.getName());
        } else if (!file.delete()) {
            DraraRia.LOG.warn("Не удалось убрать прайс удалённого подмира: {}", file);
        }
    }

    /** Сохраняет все загруженные подмир-прайсы. */
    public static synchronized void saveScopes() {
        // Only scopes loaded since the last reloadScopes are written; files of scopes that were
        // never opened are left alone.
        for (ShopList l : SCOPES.values()) l.save();
    }

    private ShopList(String scope) {
        this.scope = scope;
    }

    public String scopeName() {
        return scope;
    }

    public boolean isGlobal() {
        return scope.isEmpty();
    }

    /** Копирует позиции другого прайса. */
    public void copyFrom(ShopList other) {
        entries.clear();
        for (ShopEntry e : other.entries) {
            // A JSON round trip gives this list its own ShopEntry objects, so later edits on
            // either list do not affect the other; transient caches are not copied.
            entries.add(JsonUtil.GSON.fromJson(JsonUtil.GSON.toJson(e), ShopEntry.class));
        }
        reindex();
    }

    public List<ShopEntry> entries() {
        // Returns the live backing list, not a copy. index, nbtEntries and revision catch up with
        // direct edits only at the next call here that runs reindex.
        return entries;
    }

    public int revision() {
        return revision;
    }

    public int size() {
        return entries.size();
    }

    /** Поиск позиции по самому предмету с учётом точной/любой меты. */
    @Nullable
    public ShopEntry find(ItemStack stack) {
        // Lookup order: NBT entries first in list order, then the exact meta, then the any-meta
        // key. Example: a sapling stack with meta 2 misses "minecraft:sapling@2" and then hits the
        // default "minecraft:sapling@-1" entry.
        if (stack == null || stack.func_190926_b()) return null;
        // Позиции с NBT проверяем перебором.
        for (int i = 0; i < nbtEntries.size(); i++) {
            ShopEntry e = nbtEntries.get(i);
            if (e.itemKey().matches(stack)) return e;
        }
        // An item with no registry name is looked up under an empty id.
        String id = stack.func_77973_b().getRegistryName() == null ? ""
                : stack.func_77973_b().getRegistryName().toString();
        ShopEntry exact = index.get(id + "@" + stack.func_77952_i());
        if (exact != null) return exact;
        return index.get(id + "@" + -1);
    }

    @Nullable
    public ShopEntry byKey(String key) {
        if (key == null) return null;
        // The index covers only non-NBT entries under their normalized "id@meta" form. The linear
        // scan catches NBT keys and keys whose stored text differs from that form.
        ShopEntry e = index.get(key);
        if (e != null) return e;
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).key.equals(key)) return entries.get(i);
        }
        return null;
    }

    /** Добавляет/обновляет позицию по ключу стэка. */
    public ShopEntry put(ItemStack stack, double sellPrice, double buyPrice) {
        ItemKey k = ItemKey.of(stack, false, true);
        return put(k.serialize(), sellPrice, buyPrice);
    }

    public ShopEntry put(String key, double sellPrice, double buyPrice) {
        ShopEntry existing = byKey(key);
        if (existing != null) {
            // An existing entry is reset to a batch of 1 and re-enabled. Its category, quest,
            // daily limit and sales counters are kept.
            existing.batch = 1;
            existing.sellPrice = sellPrice;
            existing.buyPrice = buyPrice;
            existing.enabled = true;
            reindex();
            return existing;
        }
        ShopEntry e = new ShopEntry(key, sellPrice, buyPrice);
        entries.add(e);
        reindex();
        return e;
    }

    public ShopEntry putBatch(ItemStack stack, int batch, double sellPrice) {
        String key = ItemKey.of(stack, false, true).serialize();
        ShopEntry existing = byKey(key);
        if (existing != null) {
            // Batch is clamped to at least 1 and the sell price to at least 0; the existing buy
            // price is left unchanged.
            existing.batch = Math.max(1, batch);
            existing.sellPrice = Math.max(0D, sellPrice);
            existing.enabled = true;
            reindex();
            return existing;
        }
        ShopEntry e = ShopEntry.batch(key, batch, Math.max(0D, sellPrice));
        entries.add(e);
        reindex();
        return e;
    }

    /** Добавляет позицию целиком или заменяет существующую с тем же ключом. */
    public void addOrReplace(ShopEntry entry) {
        if (entry == null || entry.key == null) return;
        // Caches are cleared because the incoming entry may carry a key parsed under a different
        // value.
        entry.invalidate();
        ShopEntry existing = byKey(entry.key);
        if (existing != null) {
            int idx = entries.indexOf(existing);
            // The replacement takes the old entry's place in the list and keeps its dynamic-price
            // state.
            entry.soldTotal = existing.soldTotal; // не сбрасываем счётчик продаж / время регенерации
            entry.lastRecovery = existing.lastRecovery;
            entries.set(idx, entry);
        } else {
            entries.add(entry);
        }
        reindex();
    }

    public boolean remove(String key) {
        ShopEntry e = byKey(key);
        if (e == null) return false;
        entries.remove(e);
        reindex();
        return true;
    }

    public void clear() {
        entries.clear();
        reindex();
    }

    public Set<String> categories() {
        Set<String> categories = new LinkedHashSet<String>();
        for (int i = 0; i < entries.size(); i++) {
            String category = entries.get(i).category;
            // Returns categories in order of first appearance and skips entries without a
            // category.
            if (category != null && !category.isEmpty()) categories.add(category);
        }
        return categories;
    }

    public void sortByName() {
        Collections.sort(entries, new Comparator<ShopEntry>() {
            @Override
            public int compare(ShopEntry a, ShopEntry b) {
                // Sorts by category, then by display name, both ignoring case. displayName builds
                // each entry's display stack if it is not cached yet.
                int category = a.category.compareToIgnoreCase(b.category);
                return category != 0 ? category : a.displayName().compareToIgnoreCase(b.displayName());
            }
        });
        reindex();
    }

    /** Пересобирает индекс после изменений списка. */
    private void reindex() {
        index.clear();
        nbtEntries.clear();
        for (int i = 0; i < entries.size(); i++) {
            ShopEntry e = entries.get(i);
            // Invalidating first makes a key edited in place get parsed again, instead of the old
            // parsed key being reused.
            e.invalidate();
            ItemKey k = e.itemKey();
            if (k.nbt != null) {
                nbtEntries.add(e);
            } else {
                index.put(k.id + "@" + k.meta, e);
            }
        }
        // Every mutating method ends here, so revision also changes when the content ends up the
        // same.
        revision++;
    }

    private File file() {
        if (scope.isEmpty()) return new File(EcoConfig.getConfigDir(), "shop.json");
        // A scoped list is stored as shops/<scope>.json under the config directory.
        return new File(new File(EcoConfig.getConfigDir(), "shops"), scope + ".json");
    }

    public void load() {
        entries.clear();
        ArrayList<ShopEntry> loaded = JsonUtil.readType(file(), LIST_TYPE, new ArrayList<ShopEntry>());
        // Defaults apply only to the global list and only when its file does not exist, so an
        // existing but empty shop.json stays empty. Saving right away means the next load reads
        // the file.
        if (loaded.isEmpty() && scope.isEmpty() && !file().exists()) {
            // стартовые цены получает только глобальный прайс
            loaded = defaults();
            entries.addAll(loaded);
            reindex();
            save();
        } else {
            entries.addAll(loaded);
            reindex();
        }
        if (scope.isEmpty()) {
            // Only the global list logs its size; scoped loads are silent.
            DraraRia.LOG.info("Прайс-лист: {} позиций", entries.size());
        }
    }

    public void save() {
        // The result of the write is not checked, so a failed save leaves no trace here.
        JsonUtil.write(file(), entries);
    }

    /** Текущий список как JSON-массив. */
    public String toJson() {
        return JsonUtil.GSON.toJson(entries);
    }

    /** Полностью заменяет прайс из JSON-массива. */
    public void fromJson(String json) {
        try {
            ArrayList<ShopEntry> parsed = JsonUtil.GSON.fromJson(json, LIST_TYPE);
            // The list is cleared only after a successful parse, so on a parse error the old
            // prices stay.
            entries.clear();
            // A JSON literal null parses to null and leaves the list empty.
            if (parsed != null) entries.addAll(parsed);
        } catch (Exception e) {
            DraraRia.LOG.error("Не удалось разобрать присланный прайс-лист", e);
        }
        // Runs whether or not parsing succeeded, so revision moves even when the old prices are
        // kept.
        reindex();
    }

    /**
     * Стартовый прайс для новой установки, разбитый по категориям.
     */
    private static ArrayList<ShopEntry> defaults() {
        ArrayList<ShopEntry> list = new ArrayList<ShopEntry>();
        // Prices are per batch: coal sells 64 for 256, which is a base unit price of 256 / 64 = 4
        // before the dynamic and market multipliers.
        list.add(category(ShopEntry.batch("minecraft:coal@0", 64, 256), "Ресурсы"));
        list.add(category(ShopEntry.batch("minecraft:iron_ingot@0", 64, 768), "Ресурсы"));
        list.add(category(ShopEntry.batch("minecraft:gold_ingot@0", 64, 1536), "Ресурсы"));
        list.add(category(ShopEntry.batch("minecraft:diamond@0", 1, 120), "Ресурсы"));
        list.add(category(ShopEntry.batch("minecraft:emerald@0", 1, 100), "Ресурсы"));
        list.add(category(ShopEntry.batch("minecraft:redstone@0", 64, 192), "Ресурсы"));

        list.add(category(ShopEntry.batch("minecraft:cobblestone@0", 64, 12), "Блоки"));
        list.add(category(ShopEntry.batch("minecraft:dirt@0", 64, 6), "Блоки"));

        list.add(category(ShopEntry.batch("minecraft:wheat@0", 64, 128), "Ферма"));
        list.add(category(ShopEntry.batch("minecraft:potato@0", 64, 128), "Ферма"));
        list.add(category(ShopEntry.batch("minecraft:carrot@0", 64, 128), "Ферма"));
        list.add(category(ShopEntry.batch("minecraft:sapling@-1", 16, 48), "Ферма"));
        return list;
    }

    private static ShopEntry category(ShopEntry entry, String name) {
        // Sets the category on the given entry and returns that same entry, so it can be used
        // inline in list.add.
        entry.category = name;
        return entry;
    }
}
