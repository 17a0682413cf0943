package com.drararia.lang;

import com.drararia.DraraRia;
import com.drararia.prefs.PlayerPrefs;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;

/**
 * Серверный переводчик выводимых игроку текстов.
 * <p>Заменяются только русские фразы из словаря, выделенные границами слов; значения под
 * служебными ключами ({@link #RAW}) в NBT не трогаются. Словари читаются из
 * {@code assets/drararia/lang/server/&lt;lang&gt;.json} в виде {@code "Русская фраза" -> "перевод"}.
 * Для русского языка перевод не выполняется.
 */
public final class ServerLang {

    /** Языки, для которых есть словарь. */
    private static final String[] AVAILABLE = {"en", "uk", "de", "es", "fr", "pl", "pt", "zh"};

    /**
     * Языки, для которых без собственного словаря перевод не выполняется
     * (вместо перехода на английский).
     */
    private static final Set<String> RUSSIAN_FAMILY = new HashSet<String>(Arrays.asList(
            "ru", "be", "kk", "uz", "ky", "tg", "hy", "az", "ka", "tt", "ba", "cv", "sah", "os"));

    /** lang → словарь. */
    private static final Map<String, Dict> DICTS = new HashMap<String, Dict>();

    /** Служебные поля NBT, которые не переводятся. */
    private static final Set<String> RAW = new HashSet<String>(Arrays.asList(
            "id", "t", "val", "value", "pick", "reset", "back",
            "item", "icon", "search", "win", "rev"));

    /** Словарь для одного языка: индекс по 2 первым буквам (нижний регистр) → фразы (длинные первыми). */
    private static final class Dict {
        /**
         * Each entry is a pair of Russian phrase and translation. The index key is the phrase's
         * first two characters in lower case, so "Короткое" is filed under "ко".
         */
        final Map<String, List<String[]>> index = new HashMap<String, List<String[]>>(); // [ru, tr]
        int size;
    }

    private ServerLang() {}

    /** Загрузить словари из classpath. */
    public static synchronized void load() {
        DICTS.clear();
        Gson gson = new Gson();
        for (final String lang : AVAILABLE) {
            final String path = "/assets/drararia/lang/server/" + lang + ".json";
            try (InputStream in = ServerLang.class.getResourceAsStream(path)) {
                if (in == null) continue; // словаря нет — этот язык просто без перевода
                Map<String, String> map;
                try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    map = gson.fromJson(reader, new TypeToken<HashMap<String, String>>() {}.getType());
                }
                // An empty or null JSON result leaves the language without a dictionary, and its
                // texts stay untranslated.
                if (map == null || map.isEmpty()) continue;
                final Dict dict = new Dict();
                // Пропускаем пустые значения и ключи короче двух символов.
                for (Map.Entry<String, String> e : map.entrySet()) {
                    final String k = e.getKey();
                    // Keys must have at least two characters because lookup always starts from a
                    // two-character prefix.
                    if (k == null || k.length() < 2 || e.getValue() == null || e.getValue().isEmpty()) continue;
                    final String key = k.substring(0, 2).toLowerCase(Locale.ROOT);
                    dict.index.computeIfAbsent(key, key2 -> new ArrayList<String[]>())
                            .add(new String[]{k, e.getValue()});
                    dict.size++;
                }
                // Длинные фразы — первыми, чтобы «Короткое замыкание» сработало раньше «Короткое».
                for (List<String[]> list : dict.index.values()) {
                    // List.sort is stable, so phrases of equal length keep the order the JSON map
                    // gave them.
                    list.sort((a, b) -> Integer.compare(b[0].length(), a[0].length()));
                }
                DICTS.put(lang, dict);
            } catch (Exception ex) {
                DraraRia.LOG.warn("Словарь перевода {} не прочитан: {}", lang, ex.toString());
            }
        }
        if (!DICTS.isEmpty()) DraraRia.LOG.info("Переводы серверных текстов: {}", DICTS.keySet());
    }

    /** Язык, по которому идёт внутрисерверный перевод, или {@code null} (не переводить). */
    @Nullable
    public static String dictFor(@Nullable String locale) {
        if (locale == null || locale.isEmpty()) return null;
        String l = locale.toLowerCase(Locale.ROOT);
        final int under = l.indexOf('_');
        // "en_US" becomes "en". A leading underscore (index 0) is kept, so "_x" stays whole and
        // misses every dictionary.
        if (under > 0) l = l.substring(0, under);
        if ("ru".equals(l)) return null;            // тексты уже русские — не трогаем вообще
        if (DICTS.containsKey(l)) return l;         // точный словарь (en, uk, de…)
        if (RUSSIAN_FAMILY.contains(l)) return null; // без своего словаря не переводим
        // Остальные языки — на английский, если словарь есть.
        return DICTS.containsKey("en") ? "en" : null;
    }

    /** Язык, по которому переводить текст для этого игрока (по его локали), или {@code null}. */
    @Nullable
    public static String dictFor(@Nullable EntityPlayerMP player) {
        return player == null ? null : dictFor(PlayerPrefs.locale(player.func_110124_au()));
    }

    private static boolean letter(char c) { return Character.isLetter(c); }

    private static boolean cyr(char c) {
        // The range 'А'..'я' covers the basic Russian letters. Ё and ё lie outside it and are
        // listed separately.
        return (c >= 'А' && c <= 'я') || c == 'Ё' || c == 'ё';
    }

    // ─── Перевод строки целиком ───

    /** Перевести русские фразы в строке. */
    public static String tr(@Nullable String s, @Nullable String lang) {
        if (s == null || lang == null || s.isEmpty()) return s;
        final Dict d = DICTS.get(lang);
        if (d == null) return s;
        StringBuilder out = null;
        final int n = s.length();
        int i = 0;
        int last = 0;
        while (i < n) {
            final char c = s.charAt(i);
            // Кандидат на старт — русский символ не посреди слова и с парой впереди.
            if (cyr(c) && (i == 0 || !letter(s.charAt(i - 1))) && i + 1 < n) {
                // Lookup by prefix ignores case, but regionMatches below is case-sensitive. A
                // phrase therefore matches only in the exact case it has in the dictionary.
                final List<String[]> cands = d.index.get(s.substring(i, i + 2).toLowerCase(Locale.ROOT));
                String[] hit = null;
                if (cands != null) {
                    for (String[] p : cands) {
                        final String ru = p[0];
                        if (s.regionMatches(i, ru, 0, ru.length())) {
                            final int e = i + ru.length();
                            // Граница справа: за фразой не продолжается слово.
                            if (e >= n || !letter(s.charAt(e)) || !letter(ru.charAt(ru.length() - 1))) {
                                hit = p; break;
                            }
                        }
                    }
                }
                if (hit != null) {
                    // The builder is created only on the first hit. With no hits the original
                    // string instance is returned.
                    if (out == null) out = new StringBuilder(n + 16);
                    out.append(s, last, i).append(hit[1]);
                    // Scanning resumes after the replaced source text. Inserted translations are
                    // never rescanned, so one phrase cannot be translated twice.
                    i += hit[0].length();
                    last = i;
                    continue;
                }
            }
            i++;
        }
        if (out == null) return s;
        out.append(s, last, n);
        return out.toString();
    }

    /** {@link #tr} по языку игрока. */
    public static String tr(@Nullable EntityPlayerMP player, @Nullable String s) {
        return tr(s, dictFor(player));
    }

    // ─── Перевод NBT ───

    /**
     * Перевести русские фразы во всех текстовых полях NBT-дерева, не трогая значения под
     * служебными ключами ({@link #RAW}). Работает рекурсивно по {@link NBTTagCompound} и {@link NBTTagList}.
     */
    public static void translate(NBTTagCompound node, @Nullable String lang) {
        if (lang == null || node == null) return;
        // Keys are copied first because string values may be rewritten while iterating.
        for (String key : new ArrayList<String>(node.func_150296_c())) {
            // A key in RAW is skipped whole, including any nested compound or list under it.
            if (RAW.contains(key)) continue; // служебное поле — не трогаем
            final NBTBase tag = node.func_74781_a(key);
            if (tag instanceof NBTTagString) {
                final String s = ((NBTTagString) tag).func_150285_a_();
                final String t = tr(s, lang);
                // The tag is written back only when translation changed something.
                if (!t.equals(s)) node.func_74778_a(key, t);
            } else if (tag instanceof NBTTagCompound) {
                translate((NBTTagCompound) tag, lang);
            } else if (tag instanceof NBTTagList) {
                final NBTTagList list = (NBTTagList) tag;
                // Inside a list only strings and compounds are handled. Lists nested directly in
                // lists are not descended into. String elements of a list are always translated,
                // because RAW applies only to compound keys.
                for (int i = 0; i < list.func_74745_c(); i++) {
                    final NBTBase el = list.func_179238_g(i);
                    if (el instanceof NBTTagString) {
                        final String s = ((NBTTagString) el).func_150285_a_();
                        final String t = tr(s, lang);
                        if (!t.equals(s)) list.func_150304_a(i, new NBTTagString(t));
                    } else if (el instanceof NBTTagCompound) {
                        translate((NBTTagCompound) el, lang);
                    }
                }
            }
        }
    }
}
