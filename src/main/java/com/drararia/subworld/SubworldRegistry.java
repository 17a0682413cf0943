package com.drararia.subworld;

import com.drararia.DraraRia;
import com.drararia.config.EcoConfig;
import com.drararia.util.DataStore;
import com.drararia.util.JsonUtil;
import com.drararia.world.WorldNames;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.minecraftforge.common.DimensionManager;

/**
 * Реестр подмиров и их измерений; хранится в {@code world/drararia/subworlds.json}.
 * Измерений у подмира одно или несколько, см. {@link SubworldDim}.
 */
public final class SubworldRegistry {

    /** Содержимое файла целиком. */
    public static class Data {
        public List<Subworld> subworlds = new ArrayList<>();
        public List<SubworldDim> dims = new ArrayList<>();
        /** uuid → имена мест, куда игроку открыт проход. */
        public Map<String, List<String>> unlocks = new HashMap<>();
        /** владелец|подмир → id его активного экземпляра. */
        public Map<String, Integer> active = new HashMap<>();
        /** uuid → подмиры, где он уже взял начальный набор. */
        public Map<String, List<String>> kits = new HashMap<>();
        /** Имена удалённых подмиров: пока их не забыли, такое имя нельзя занять заново. */
        public List<String> deletedSubworlds = new ArrayList<>();
        /** Счётчик, лишь ускоряет поиск свободного id измерения. Не id — см. {@link SubworldRegistry#allocateDim()}. */
        public int nextDim;
    }

    /** Буквы любого алфавита, цифры и {@code _}, от 1 до 32 символов. */
    public static final Pattern ID = Pattern.compile("^[\\p{L}0-9_]{1,32}$");

    private static Data data = new Data();
    private static final Map<String, Subworld> BY_ID = new LinkedHashMap<>();
    private static final Map<Integer, SubworldDim> BY_DIM = new HashMap<>();
    private static boolean dirty;
    private static boolean registeredResolver;
    public static final String BROKEN_NOTICE = "&cФайл подмиров world/drararia/subworlds.json не прочитался: "
            + "подмиры не загружены, создавать новые нельзя. Исправь файл или верни его из бэкапа "
            + "и перезапусти сервер.";

    private SubworldRegistry() {
    }

    private static File file() {
        return DataStore.file("subworlds.json");
    }

    /** Читает файл с нуля. */
    public static void load() {
        // If the main file is missing or unreadable, the .tmp copy left beside it is tried; the
        // main file wins whenever both parse.
        File f = file();
        File tmp = new File(f.getAbsolutePath() + ".tmp");
        // Основной файл не прочитался или его нет — пробуем запасной .tmp.
        Data loaded = f.exists() ? readData(f) : null;
        if (loaded == null && tmp.isFile()) {
            loaded = readData(tmp);
        }
        // Файл есть, а прочитать не вышло — данные не подменяем заготовкой:
        // пока флаг стоит, save() ничего не пишет, и файл на диске остаётся целым.
        loadFailed = (f.exists() || tmp.isFile()) && loaded == null;
        if (loadFailed) {
            DraraRia.LOG.error("subworlds.json не прочитался — подмиры не загружены, папки миров не трогаю, "
                    + "создание подмиров закрыто. Исправь файл (world/drararia/subworlds.json) или верни его "
                    + "из бэкапа и перезапусти сервер.");
        }
        data = loaded == null ? new Data() : loaded;
        // Gson leaves fields absent from the JSON as null, so every collection is restored here
        // before reindex or any caller touches it.
        if (data.subworlds == null) data.subworlds = new ArrayList<>();
        if (data.dims == null) data.dims = new ArrayList<>();
        if (data.unlocks == null) data.unlocks = new HashMap<>();
        if (data.active == null) data.active = new HashMap<>();
        if (data.kits == null) data.kits = new HashMap<>();
        if (data.deletedSubworlds == null) data.deletedSubworlds = new ArrayList<>();
        reindex();
        dirty = false;
        // The group resolver is registered once per process; load() can run again, and the
        // anonymous resolver reads the static indexes, so it sees reloaded data without
        // re-registering.
        if (!registeredResolver) {
            registeredResolver = true;
            WorldNames.registerGroups(new WorldNames.GroupResolver() {
                @Override
                @Nullable
                public String groupOf(int dim) {
                    SubworldDim d = BY_DIM.get(dim);
                    return d == null ? null : d.subworld;
                }

                @Override
                public Collection<String> groups() {
                    // Returns a copy so callers cannot change the key set of the live index.
                    return new ArrayList<>(BY_ID.keySet());
                }
            });
        }
        if (!data.subworlds.isEmpty()) {
            DraraRia.LOG.info("Подмиры: {} шт., измерений: {}", data.subworlds.size(), BY_DIM.size());
        }
    }

    /** Читает файл, {@code null} — любая из типовых бед (пусто, синтаксис, права, диск), всё в лог. */
    @Nullable
    private static Data readData(File file) {
        Reader reader = null;
        try {
            reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
            return JsonUtil.GSON.fromJson(reader, Data.class);
        } catch (Exception e) {
            DraraRia.LOG.error("Не удалось прочитать {}: {}", file, e.toString());
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** Перестраивает индексы из {@link #data}. */
    public static void reindex() {
        // Indexes are rebuilt from data on every call; BY_ID keeps file order because it is a
        // LinkedHashMap.
        BY_ID.clear();
        BY_DIM.clear();
        for (Subworld sw : data.subworlds) {
            // Entries with no id are skipped but stay in data.subworlds, so they are written back
            // on the next save.
            if (sw == null || sw.id == null || sw.id.isEmpty()) continue;
            // Ids are normalised in place, so a hand-edited "My World" becomes "my_world" in
            // memory and in the next saved file.
            sw.id = key(sw.id);
            sw.normalize();
            BY_ID.put(sw.id, sw);
        }
        for (SubworldDim d : data.dims) {
            // Deleted dims, and dims whose subworld is gone, stay in data.dims for cleanup but
            // never enter BY_DIM, so isOurs() is false for them.
            if (d == null || d.deleted || !BY_ID.containsKey(d.subworld)) continue;
            d.normalize();
            BY_DIM.put(d.dim, d);
        }
    }

    /** Есть несохранённые правки — их запишет {@link #saveIfDirty()}. */
    public static void markDirty() {
        dirty = true;
    }

    /**
     * {@code true} — {@code subworlds.json} есть, а прочитать не вышло (см. {@link #load}).
     * Пока так, {@link #save()} ничего не пишет.
     */
    private static boolean loadFailed;

    public static boolean loadFailed() {
        return loadFailed;
    }

    public static void save() {
        // Writing defaults over an unreadable file would destroy it; saving stays off until a
        // restart loads cleanly.
        if (loadFailed) return;
        // dirty clears only when the write succeeds, so a failed write is retried by the next
        // saveIfDirty().
        if (JsonUtil.write(file(), data)) dirty = false;
    }

    /** То же, но только если были правки. */
    public static void saveIfDirty() {
        if (dirty) save();
    }

    public static String key(String id) {
        // Trim, lowercase with Locale.ROOT and spaces to underscores: " Sky Land " → "sky_land".
        // Null maps to "", which never matches ID.
        return id == null ? "" : id.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
    }

    @Nullable
    public static Subworld get(String id) {
        return BY_ID.get(key(id));
    }

    public static List<Subworld> all() {
        return new ArrayList<>(BY_ID.values());
    }

    /** {@code true} — это тот самый объект из реестра, а не устаревшая копия с тем же ключом. */
    public static boolean isCurrent(@Nullable Subworld sw) {
        // Compares by reference: a Subworld kept from before a reload or remove() fails even when
        // its key is still present.
        return sw != null && BY_ID.get(key(sw.id)) == sw;
    }

    /** То же для измерения: не удалено, лежит в индексе, и его подмир ещё в реестре. */
    public static boolean isCurrent(@Nullable SubworldDim d) {
        return d != null && !d.deleted && BY_DIM.get(d.dim) == d
                && BY_ID.containsKey(d.subworld);
    }

    /** Слова, которые нельзя взять как id подмира. */
    private static final Set<String> RESERVED = new HashSet<>(Arrays.asList(
            "list", "leave", "buy", "menu", "help", "team",
            "add", "accept", "deny", "kick", "leaveteam", "disband", "invite", "uninvite", "guests", "visit"));

    /**
     * Свободно ли имя: подходит под шаблон, не занято реестром, другим миром, служебным словом,
     * удалённым подмиром или папкой на диске.
     */
    public static boolean idAvailable(String id) {
        String k = key(id);
        // Checked against the normalised key, so "Help" and "help" are both refused as reserved.
        return ID.matcher(k).matches()
                && !BY_ID.containsKey(k)
                && WorldNames.resolve(k) == null
                && !RESERVED.contains(k)
                && !data.deletedSubworlds.contains(k)
                && !subworldDir(k).exists();
    }

    public static void add(Subworld sw) {
        // Normalised before adding so that reindex() files it under the same key that get() looks
        // up.
        sw.id = key(sw.id);
        sw.normalize();
        data.subworlds.add(sw);
        reindex();
        save();
    }

    /** Убирает из списка — измерения помечаются удалёнными, чтобы сервер не принял их за свои. */
    public static void remove(Subworld sw) {
        data.subworlds.remove(sw);
        // Записи измерений не удаляем, а помечаем: их папки ещё предстоит разобрать.
        for (SubworldDim d : data.dims) {
            // Runs before reindex(), which then leaves these dims out of BY_DIM; their records
            // stay for deletedDims() and hasDimRecords().
            if (d.subworld.equals(sw.id)) d.deleted = true;
        }
        if (!data.deletedSubworlds.contains(sw.id)) data.deletedSubworlds.add(sw.id);
        for (List<String> list : data.unlocks.values()) list.remove(sw.id);
        for (List<String> list : data.kits.values()) list.remove(sw.id);
        // Active keys have the form owner|subworld, so the suffix match drops every owner's choice
        // for this subworld.
        data.active.keySet().removeIf(k -> k.endsWith("|" + sw.id));
        reindex();
        save();
    }

    /** Имена подмиров, от которых ещё не убрано: реестр про них молчит, а их остатки — нет. */
    public static List<String> deletedSubworlds() {
        // Returns a copy; forgetDeletedSubworld() is the only way to clear a name.
        return new ArrayList<>(data.deletedSubworlds);
    }

    /**
     * Only marks dirty; the change reaches disk at the next save() or saveIfDirty().
     */
    public static void forgetDeletedSubworld(String id) {
        data.deletedSubworlds.remove(id);
        markDirty();
    }

    /** Остались ли записи измерений от подмира, в том числе удалённые. */
    public static boolean hasDimRecords(String subworld) {
        // Scans data.dims rather than BY_DIM so that records already marked deleted also count.
        for (SubworldDim d : data.dims) {
            if (d.subworld.equals(subworld)) return true;
        }
        return false;
    }

    // --- измерения ---

    @Nullable
    public static SubworldDim dim(int dim) {
        return BY_DIM.get(dim);
    }

    public static boolean isOurs(int dim) {
        return BY_DIM.containsKey(dim);
    }

    @Nullable
    public static Subworld subworldOf(int dim) {
        SubworldDim d = BY_DIM.get(dim);
        return d == null ? null : BY_ID.get(d.subworld);
    }

    public static List<SubworldDim> dims() {
        return new ArrayList<>(BY_DIM.values());
    }

    public static List<SubworldDim> dimsOf(String subworld) {
        List<SubworldDim> out = new ArrayList<>();
        for (SubworldDim d : BY_DIM.values()) {
            if (d.subworld.equals(subworld)) out.add(d);
        }
        return out;
    }

    public static List<SubworldDim> deletedDims() {
        List<SubworldDim> out = new ArrayList<>();
        for (SubworldDim d : data.dims) {
            if (d.deleted) out.add(d);
        }
        return out;
    }

    /** Забывает запись удалённого измерения. */
    public static void forgetDeleted(SubworldDim d) {
        // Removes the record entirely, so containsDim() stops holding its id and allocateDim() may
        // hand it out again.
        data.dims.remove(d);
        markDirty();
    }

    /** Измерение подмира с этой ролью; {@code null}, если такого нет. */
    @Nullable
    public static SubworldDim find(String subworld, String role) {
        for (SubworldDim d : BY_DIM.values()) {
            if (d.subworld.equals(subworld) && d.role.equals(role)) return d;
        }
        return null;
    }

    /** Экземпляры игрока в подмире, от старых к новым — первый станет запасным выбором {@link #activeInstance}. */
    public static List<SubworldDim> instances(String subworld, String owner) {
        List<SubworldDim> out = new ArrayList<>();
        for (SubworldDim d : BY_DIM.values()) {
            if (d.subworld.equals(subworld) && d.isInstance() && d.owner.equals(owner)) out.add(d);
        }
        // Sorted by creation time, oldest first, so activeInstance() falls back to the oldest
        // instance.
        out.sort((a, b) -> Long.compare(a.created, b.created));
        return out;
    }

    /** Его последний выбранный экземпляр; если такого больше нет — самый старый. */
    @Nullable
    public static SubworldDim activeInstance(String subworld, String owner) {
        Integer dim = data.active.get(owner + "|" + subworld);
        SubworldDim d = dim == null ? null : BY_DIM.get(dim);
        // The stored id is checked against this subworld and owner again, because a dim id can be
        // freed and given to another subworld.
        if (d != null && d.subworld.equals(subworld) && d.owner.equals(owner)) return d;
        List<SubworldDim> list = instances(subworld, owner);
        return list.isEmpty() ? null : list.get(0);
    }

    public static void setActive(String subworld, String owner, int dim) {
        data.active.put(owner + "|" + subworld, dim);
        markDirty();
    }

    /** Следующий свободный id измерения: не занятый в {@link DimensionManager} и в наших записях. */
    public static int allocateDim() {
        // nextDim only sets where the search starts and is never trusted as free. With start 100
        // and nextDim 0, the search begins at 100.
        int id = Math.max(EcoConfig.subworldsDimStart, data.nextDim);
        while (DimensionManager.isDimensionRegistered(id) || containsDim(id)) id++;
        // Marks dirty without saving; addDim() saves right after, and other callers must persist
        // it themselves.
        data.nextDim = id + 1;
        markDirty();
        return id;
    }

    private static boolean containsDim(int id) {
        for (SubworldDim d : data.dims) {
            if (d.dim == id) return true;
        }
        return false;
    }

    /** Создаёт и сохраняет запись про новое измерение. */
    public static SubworldDim addDim(String subworld, String role, String folder, String owner, String ownerName, String saveName) {
        SubworldDim d = new SubworldDim();
        d.dim = allocateDim();
        d.subworld = subworld;
        d.role = role;
        // An empty folder falls back to "i_<dim>", e.g. "i_105", which is unique because dim ids
        // are never shared.
        d.folder = folder != null && !folder.isEmpty() ? folder : ("i_" + d.dim);
        d.owner = owner == null ? "" : owner;
        d.ownerName = ownerName == null ? "" : ownerName;
        d.saveName = saveName == null ? "" : saveName;
        d.created = System.currentTimeMillis();
        d.lastUsed = d.created;
        Subworld sw = get(subworld);
        // Only instances start with the subworld's borderStart; other roles, or a subworld not
        // found, get 0.
        d.border = sw == null || !d.isInstance() ? 0 : sw.borderStart;
        d.normalize();
        data.dims.add(d);
        // Indexed directly instead of through reindex(), so the new dim is visible at once even
        // before its subworld is re-read.
        BY_DIM.put(d.dim, d);
        save();
        return d;
    }

    /** Помечает измерение удалённым; папку мира разбирают отдельно. */
    public static void deleteDim(SubworldDim d) {
        d.deleted = true;
        BY_DIM.remove(d.dim);
        // Drops every active choice pointing at this dim, so activeInstance() falls back to the
        // oldest remaining instance.
        data.active.values().removeIf(v -> v == d.dim);
        save();
    }

    // --- папки ---

    /** Общий корень папок миров всех подмиров. */
    public static File worldsRoot() {
        return new File(DataStore.worldRoot(), "drararia_worlds");
    }

    public static File subworldDir(String subworld) {
        return new File(worldsRoot(), subworld);
    }

    public static File folderOf(SubworldDim d) {
        return new File(subworldDir(d.subworld), d.folder);
    }

    /** Путь папки мира относительно корня мира сервера. */
    @Nullable
    public static String saveFolder(int dim) {
        SubworldDim d = BY_DIM.get(dim);
        // Built with "/" as a relative path under the server world root; it matches folderOf()
        // under worldsRoot().
        return d == null ? null : ("drararia_worlds/" + d.subworld + "/" + d.folder);
    }

    // --- входные пропуска ---

    public static boolean unlocked(String uuid, String subworld) {
        List<String> list = data.unlocks.get(uuid);
        return list != null && list.contains(subworld);
    }

    public static void unlock(String uuid, String subworld) {
        List<String> list = data.unlocks.get(uuid);
        if (list == null) {
            list = new ArrayList<>();
            data.unlocks.put(uuid, list);
        }
        if (!list.contains(subworld)) {
            list.add(subworld);
            // Saves only when something was added, so repeated unlocks do not rewrite the file.
            save();
        }
    }

    /** Забирает пропуск; нечего отнимать — {@code false} и ничего не пишет. */
    public static boolean lock(String uuid, String subworld) {
        List<String> list = data.unlocks.get(uuid);
        boolean removed = list != null && list.remove(subworld);
        if (removed) save();
        return removed;
    }

    // --- начальные наборы ---

    /** Даёт всем снова взять набор подмира; возвращает, скольким игрокам сброшено. */
    public static int resetKits(String subworld) {
        int n = 0;
        for (List<String> list : data.kits.values()) {
            if (list.remove(subworld)) n++;
        }
        if (n > 0) save();
        return n;
    }

    /** {@code false} — набор этого подмира он уже брал, и выдавать второй раз не за что. */
    public static boolean takeKit(String uuid, String subworld) {
        List<String> list = data.kits.get(uuid);
        if (list == null) {
            list = new ArrayList<>();
            data.kits.put(uuid, list);
        }
        if (list.contains(subworld)) return false;
        list.add(subworld);
        // Only marks dirty; if the server stops before saveIfDirty(), the mark is lost and the kit
        // can be taken again.
        markDirty();
        return true;
    }
}
