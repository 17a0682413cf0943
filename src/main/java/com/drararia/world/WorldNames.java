package com.drararia.world;

import com.drararia.DraraRia;
import com.drararia.config.EcoConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import net.minecraft.world.DimensionType;
import net.minecraftforge.common.DimensionManager;

/**
 * Удобные имена миров — чтобы можно было писать имя, а не числовой id.
 *
 * <p>Имя мира определяется так:
 * <ul>
 *   <li>ручные алиасы из конфига {@code worlds.aliases};</li>
 *   <li>имя {@link DimensionType} (строка вроде {@code the_nether}) — если оно уникально;</li>
 *   <li>иначе само число.</li>
 * </ul>
 */
public final class WorldNames {

    private WorldNames() {}

    // -------- ручные алиасы из конфига --------

    /** Нормализованное имя → id. Имена нижнего регистра, пробелы → подчёркивания. */
    private static final Map<String, Integer> ALIASES = new LinkedHashMap<>();

    public static void reload() {
        // Clears first, so removed config lines do not survive a reload. On duplicate names the
        // later line wins.
        ALIASES.clear();
        String[] lines = EcoConfig.worldAliases == null ? new String[0] : EcoConfig.worldAliases;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i] == null ? "" : lines[i].trim();
            int eq = line.indexOf('=');
            // Lines without '=' or with an empty name before it (eq == 0) are skipped silently.
            // Only a bad number is logged.
            if (eq <= 0) continue;
            String name = normalize(line.substring(0, eq));
            try {
                ALIASES.put(name, Integer.parseInt(line.substring(eq + 1).trim()));
            } catch (NumberFormatException e) {
                DraraRia.LOG.warn("worlds.aliases: не число в строке '{}'", line);
            }
        }
    }

    public static String normalize(@Nullable String name) {
        // Example: " The Nether " becomes "the_nether". Null becomes "", which callers treat as no
        // name.
        return name == null ? "" : name.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
    }

    // -------- разрешение --------

    /**
     * Разобрать введённое имя в id.
     *
     * @return id или {@code null}, если такого мира нет и это не число.
     */
    @Nullable
    public static Integer resolve(@Nullable String name) {
        String n = normalize(name);
        if (n.isEmpty()) return null;

        Integer alias = ALIASES.get(n);
        // Aliases are checked before numbers, so an alias named "7" can point to a different id
        // than 7.
        if (alias != null) return alias;

        // Чистое число — это и есть id, даже если такого мира сейчас нет.
        try { return Integer.parseInt(n); } catch (NumberFormatException ignored) {}

        // Имя dimension type — но только если оно уникально, иначе выбирать наугад нельзя.
        int[] all = registeredDims();
        // The type-name check comes before the fixed vanilla names, so a unique "overworld" type
        // resolves through the registry. The fallbacks below still work when names are shared.
        for (int i = 0; i < all.length; i++)
            if (uniqueTypeName(all[i], all).equals(n)) return all[i];

        // Общие названия ванильных миров.
        if ("overworld".equals(n) || "world".equals(n)) return 0;
        if ("nether".equals(n) || "the_nether".equals(n)) return -1;
        if ("end".equals(n) || "the_end".equals(n)) return 1;
        return null;
    }

    // -------- имена --------

    /**
     * Самое удобочитаемое имя для id: сначала алиас из конфига, потом уникальное имя
     * dimension type, в крайнем случае само число.
     */
    public static String nameOf(int dim) {
        for (Map.Entry<String, Integer> e : ALIASES.entrySet())
            if (e.getValue() == dim) return e.getKey();
        String type = uniqueTypeName(dim, registeredDims());
        return type.isEmpty() ? Integer.toString(dim) : type;
    }

    /** Имя dimension type, но только если оно не делит его ни с одним другим id. */
    private static String uniqueTypeName(int dim, int[] all) {
        String type = typeName(dim);
        if (type.isEmpty()) return "";
        for (int i = 0; i < all.length; i++)
            if (all[i] != dim && type.equals(typeName(all[i]))) return "";
        return type;
    }

    /** Имя {@link DimensionType} для id или пустая строка. */
    public static String typeName(int dim) {
        try {
            DimensionType type = DimensionManager.getProviderType(dim);
            return type == null ? "" : normalize(type.func_186065_b());
        } catch (Throwable t) {
            return "";
        }
    }

    // -------- перебор миров --------

    /**
     * Все зарегистрированные измерения по возрастанию id. При ошибке — три ванильных.
     */
    public static int[] registeredDims() {
        Integer[] ids;
        try {
            ids = DimensionManager.getStaticDimensionIDs();
        } catch (Throwable t) {
            // Only on failure is the vanilla trio returned. This fallback is not sorted, unlike
            // the normal result.
            return new int[] {0, -1, 1};
        }
        int[] out = new int[ids.length];
        for (int i = 0; i < ids.length; i++) out[i] = ids[i];
        Arrays.sort(out);
        return out;
    }

    /** Есть ли такое измерение на сервере сейчас. */
    public static boolean exists(int dim) {
        try {
            return DimensionManager.isDimensionRegistered(dim);
        } catch (Throwable t) {
            return false;
        }
    }

    /** Источники групп миров. */
    private static final List<GroupResolver> GROUPS = new CopyOnWriteArrayList<>();

    public static void registerGroups(GroupResolver resolver) { GROUPS.add(resolver); }

    /**
     * @return группа мира {@code dim} или {@code null}. Отвечает первый источник,
     *         который знает этот мир.
     */
    @Nullable
    public static String groupOf(int dim) {
        for (GroupResolver r : GROUPS) {
            String g = r.groupOf(dim);
            // An empty group name counts as no answer and passes to the next source. Registration
            // order decides which source wins.
            if (g != null && !g.isEmpty()) return normalize(g);
        }
        return null;
    }

    /** Имя — группа целиком, а не один мир. */
    public static boolean isGroup(@Nullable String name) {
        String n = normalize(name);
        if (n.isEmpty()) return false;
        for (GroupResolver r : GROUPS)
            for (String g : r.groups())
                if (normalize(g).equals(n)) return true;
        return false;
    }

    /** Принадлежит ли мир хоть одной из заданных групп. */
    public static boolean inGroups(int dim, @Nullable Collection<String> names) {
        if (names == null || names.isEmpty() || GROUPS.isEmpty()) return false;
        String g = groupOf(dim);
        if (g == null) return false;
        for (String name : names) if (g.equals(normalize(name))) return true;
        return false;
    }

    /** Имя относится к этому миру — отдельно или через группу, в которой он состоит. */
    public static boolean matches(int dim, @Nullable String name) {
        Integer resolved = resolve(name);
        // Names that resolve to another id can still match through the group of this world.
        if (resolved != null && resolved == dim) return true;
        String g = groupOf(dim);
        return g != null && g.equals(normalize(name));
    }

    public static boolean matchesAny(int dim, @Nullable Collection<String> names) {
        if (names == null) return false;
        for (String name : names) if (matches(dim, name)) return true;
        return false;
    }

    /**
     * Имя для списка: группа, если мир в ней, иначе своё имя.
     */
    public static String displayName(int dim) {
        String g = groupOf(dim);
        return g != null ? g : nameOf(dim);
    }

    /** Имена миров и групп для подсказок пользователю. */
    public static List<String> worldChoices() {
        List<String> out = new ArrayList<>();
        for (Integer dim : allDims()) {
            // Worlds in a group are offered only under the group's name. Groups are appended
            // afterwards without duplicates.
            if (groupOf(dim) != null) continue; // входит в группу — не отдельный мир
            out.add(nameOf(dim));
        }
        for (GroupResolver r : GROUPS)
            for (String g : r.groups()) {
                String n = normalize(g);
                if (!n.isEmpty() && !out.contains(n)) out.add(n);
            }
        return out;
    }

    /** Все известные id: существующие из алиасов + зарегистрированные. */
    public static List<Integer> allDims() {
        Set<Integer> set = new LinkedHashSet<>();
        // Aliases pointing to unregistered ids are dropped. Alias order comes first, then
        // registered ids.
        for (Integer dim : ALIASES.values()) if (exists(dim)) set.add(dim);
        int[] dims = registeredDims();
        for (int i = 0; i < dims.length; i++) set.add(dims[i]);
        return new ArrayList<>(set);
    }

    // -------- doorways between worlds --------

    /**
     * Доступен ли мир для перехода игроками — список {@code worlds.playerWorlds}.
     *
     * <p>Пустой список выключает переходы совсем, а не открывает все.
     */
    public static boolean allowedForPlayers(int dim) {
        String[] list = EcoConfig.worldPlayerWorlds == null ? new String[0] : EcoConfig.worldPlayerWorlds;
        for (int i = 0; i < list.length; i++) {
            String entry = normalize(list[i]);
            // "*" anywhere in the list opens every world. A null or empty list denies all worlds.
            if ("*".equals(entry)) return true;
            Integer resolved = resolve(entry);
            if (resolved != null && resolved == dim) return true;
        }
        return false;
    }

    /** Все известные имена мира; если нет ни одного — само число. */
    public static List<String> namesFor(int dim) {
        List<String> names = new ArrayList<>();
        for (Map.Entry<String, Integer> e : ALIASES.entrySet())
            if (e.getValue() == dim) names.add(e.getKey());
        String type = uniqueTypeName(dim, registeredDims());
        if (!type.isEmpty() && !names.contains(type)) names.add(type);
        // The bare number is added only when no name exists, so a named world never lists its
        // number.
        if (names.isEmpty()) names.add(Integer.toString(dim));
        return names;
    }

    /**
     * Источник групп миров.
     */
    public interface GroupResolver {
        @Nullable String groupOf(int dim);
        Collection<String> groups();
    }
}
