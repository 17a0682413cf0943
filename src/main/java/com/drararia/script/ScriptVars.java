package com.drararia.script;

import com.drararia.util.DataStore;
import com.drararia.util.JsonUtil;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Переменные игрока.
 *
 * Имя и значение - строки, числа читаются из тех же строк по требованию. Хранятся в
 * {@code script_vars.json} и переживают перезапуск. Подставляются через
 * {@code %var:имя%}, меняются шагами {@code set}/{@code add}, проверяются
 * условиями {@code if var}.
 */
public final class ScriptVars {

    // UUID игрока -> (имя переменной -> значение)
    private static final Type MAP =
            new TypeToken<LinkedHashMap<String, LinkedHashMap<String, String>>>() {}.getType();

    /**
     * Keys are player UUIDs in string form so the map round-trips through JSON.
     */
    private static Map<String, LinkedHashMap<String, String>> vars = new LinkedHashMap<>();
    private static boolean dirty;

    private ScriptVars() {}

    public static void load() {
        Map<String, LinkedHashMap<String, String>> m =
                JsonUtil.readType(DataStore.file("script_vars.json"), MAP, null);
        // A missing or unreadable file starts with no variables rather than failing.
        vars = m == null ? new LinkedHashMap<String, LinkedHashMap<String, String>>() : m;
        dirty = false;
    }

    /** Запись на диск, если значения менялись. */
    public static void saveIfDirty() {
        // Writes happen only after a change, and the flag is cleared only after the write call
        // returns.
        if (dirty) {
            JsonUtil.write(DataStore.file("script_vars.json"), vars);
            dirty = false;
        }
    }

    /** Значение переменной, {@code "0"} если не задана - для честных условий {@code >}/{@code <}. */
    public static String get(UUID player, String name) {
        Map<String, String> m = vars.get(player.toString());
        String v = m == null ? null : m.get(name);
        // "0" keeps numeric comparisons working for variables that were never set.
        return v == null ? "0" : v;
    }

    public static void set(UUID player, String name, String value) {
        LinkedHashMap<String, String> m = vars.get(player.toString());
        if (m == null) {
            m = new LinkedHashMap<>();
            vars.put(player.toString(), m);
        }
        // Null is stored as the empty string, so get never returns null for a set variable.
        m.put(name, value == null ? "" : value);
        dirty = true;
    }

    /** Прибавить к числовой переменной (нечисловое значение считается нулём). */
    public static void add(UUID player, String name, long amount) {
        long now;
        try {
            // Fractional values are rounded before adding, e.g. "2.6" plus 1 stores "4"; the sum
            // is not checked for overflow.
            now = Math.round(Double.parseDouble(get(player, name)));
        } catch (NumberFormatException e) {
            now = 0;
        }
        set(player, name, Long.toString(now + amount));
    }

    /** Копия всех переменных игрока. */
    public static Map<String, String> all(UUID player) {
        Map<String, String> m = vars.get(player.toString());
        // A fresh map is returned either way, so callers cannot change stored values through it.
        return m == null ? new LinkedHashMap<String, String>() : new LinkedHashMap<>(m);
    }

    /** Подставить {@code %var:имя%}. */
    public static String expand(UUID player, String text) {
        if (text == null || !text.contains("%var:")) return text;
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            int s = text.indexOf("%var:", i);
            if (s < 0) { out.append(text, i, text.length()); break; }
            // The name ends at the next '%', so a name cannot contain '%'; "%var:%" looks up the
            // empty name.
            int e = text.indexOf('%', s + 5);
            // From an unclosed marker onward the rest of the text is copied unchanged.
            if (e < 0) { out.append(text, i, text.length()); break; } // незакрытый % - как есть
            out.append(text, i, s).append(get(player, text.substring(s + 5, e)));
            i = e + 1;
        }
        return out.toString();
    }
}
