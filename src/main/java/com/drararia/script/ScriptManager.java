/*
 * Keeps scripts in an ordered in-memory map keyed by normalized name, filled from one JSON file in
 * the config directory and rewritten in full after each create or delete. load must run before
 * lookups find anything. When the file is missing, load first writes a single example script and
 * then reads it back, so the example is normalized like any stored script. key() is the one
 * normalization rule used by load, get, create, delete and ScriptRunner.isRunning, so lookups
 * ignore case, outer spaces and the difference between spaces and underscores. validate checks a
 * step line's shape while editing, separately from execution.
 */
package com.drararia.script;

import com.drararia.config.EcoConfig;
import com.drararia.util.JsonUtil;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * Загрузка/сохранение сценариев в scripts.json: все сценарии в одном
 * файле. При первом запуске создаётся файл с примером.
 */
public final class ScriptManager
{
    /**
     * Gson type token so the JSON array is read back as Script objects rather than generic maps.
     */
    private static final Type LIST = new TypeToken<ArrayList<Script>>() {}.getType();

    /** Имя сценария — буквы (вкл. кириллицу), цифры, _ и -. */
    public static final Pattern NAME = Pattern.compile("^[\\p{L}0-9_\\-]{1,48}$");

    /**
     * Keys are key(name) values; insertion order is kept, so all(), names() and the saved file
     * follow load and creation order. Access is not synchronized.
     */
    private static final Map<String, Script> SCRIPTS = new LinkedHashMap<>();

    private ScriptManager() {}

    // ------------------------------------------------------------------
    // Загрузка/сохранение
    // ------------------------------------------------------------------

    private static File file()
    {
        return new File(EcoConfig.getConfigDir(), "scripts.json");
    }

    public static void load()
    {
        // Clearing first means a reload drops scripts that were removed from the file.
        SCRIPTS.clear();
        File file = file();
        if (!file.exists())
        {
            Script example = new Script();
            example.name = "пример";
            example.description = "Пример сценария: заголовок, пауза, звук и подарок";
            example.steps = new ArrayList<>(Arrays.asList(
                "title &6Добро пожаловать|&7это пример сценария",
                "wait 2s",
                "sound minecraft:entity.player.levelup",
                "msg &aДержи хлеб, %player%!",
                "cmd give %player% minecraft:bread 3"
            ));
            List<Script> list = new ArrayList<>();
            list.add(example);
            JsonUtil.write(file, list);
        }
        // The default is an empty list; the null check below covers a null result as well.
        List<Script> loaded = JsonUtil.readType(file, LIST, new ArrayList<>());
        if (loaded != null) for (Script s : loaded)
        {
            // Entries with a null or blank name are skipped; a later entry with the same
            // normalized key replaces the earlier one but keeps its position in the map.
            if (s == null || s.name == null || s.name.trim().isEmpty()) continue;
            // The stored name becomes its key, so the next save writes normalized names back.
            s.name = key(s.name);
            s.normalize();
            SCRIPTS.put(s.name, s);
        }
    }

    public static void save()
    {
        JsonUtil.write(file(), new ArrayList<>(SCRIPTS.values()));
    }

    // ------------------------------------------------------------------
    // Запросы
    // ------------------------------------------------------------------
    public static String key(String name)
    {
        // Example: "  Hello World " becomes "hello_world"; null becomes "". Locale.ROOT keeps
        // lowercasing independent of the server locale.
        return name == null ? "" : name.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
    }

    @Nullable
    public static Script get(String name)
    {
        return SCRIPTS.get(key(name));
    }

    /**
     * Returns a copy, so callers cannot change the map through it.
     */
    public static List<Script> all() { return new ArrayList<>(SCRIPTS.values()); }

    public static List<String> names() { return new ArrayList<>(SCRIPTS.keySet()); }

    // ------------------------------------------------------------------
    // Редактирование
    // ------------------------------------------------------------------

    @Nullable
    public static Script create(String name)
    {
        String k = key(name);
        // The pattern is checked after normalization, so "My Script" passes as "my_script"; null
        // means an invalid or duplicate name. The new script has no steps and is saved at once.
        if (!NAME.matcher(k).matches() || SCRIPTS.containsKey(k)) return null;
        Script s = new Script();
        s.name = k;
        SCRIPTS.put(k, s);
        save();
        return s;
    }

    public static boolean delete(String name)
    {
        // The file is rewritten only when something was actually removed.
        boolean removed = SCRIPTS.remove(key(name)) != null;
        if (removed) save();
        return removed;
    }

    /**
     * Проверяет сырую строку шага. Возвращает null при успехе, иначе
     * понятное сообщение для админа.
     */
    @Nullable
    public static String validate(String step)
    {
        String s = step == null ? "" : step.trim();
        if (s.isEmpty()) return "пустой шаг";
        // Only the first word, lowercased, selects the check; the rest keeps its case.
        String cmd = s.split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
        switch (cmd)
        {
            case "msg": case "title": case "actionbar": case "cmd": case "pcmd":
            case "activate": case "run": case "sound": case "require": case "tpworld":
                // After trimming, a space means at least one more word: "msg" fails, "msg hi"
                // passes. The value itself is not checked.
                return s.contains(" ") ? null : "после «" + cmd + "» нужно значение";
            case "wait":
                // cmd is "wait" here, so s has at least four characters. "wait" alone gives "" and
                // therefore -1, an error; "wait 2s" gives 40.
                return ScriptRunner.parseTicks(s.substring(4).trim()) >= 0
                    ? null : "пауза: число тиков или «2s»";
            case "tp":
                // The count includes "tp" itself, so three coordinates are required and anything
                // after them is optional.
                return s.split("\\s+").length >= 4 ? null : "tp x y z";
            case "stop": return null;
            default:
            {
                // Other words go to ScriptSteps with the text after the first space, or "" if
                // there is none.
                if (ScriptSteps.known(cmd))
                    return ScriptSteps.validate(cmd, s.contains(" ")
                        ? s.substring(s.indexOf(' ') + 1).trim() : "");
                return "неизвестный шаг «" + cmd + "» (" + ScriptSteps.allNames() + ")";
            }
        }
    }

}
