package com.drararia.games;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Сохраняемая пресет-игра. Настраиваемые значения вида лежат в {@link #params}
 * по ключам описания вида ({@link GameKind.Param}).
 *
 * Своя игра создаётся на основе одного такого пресета любого вида: вся её
 * настройка — это тот же редактор полей и чисел.
 */
public class GamePreset {

    public String id = "";
    /** id вида игры. */
    public String kind = "";
    public String title = "";
    public String description = "";
    public String icon = "minecraft:clock";
    public boolean enabled = true;
    /** Встроенная, а не пользовательская. Восстанавливать дефолт можно только у неё. */
    public boolean builtin;

    /** Ставка за вход (банк делят 1–3 места). */
    public long stake;
    /** Приз победителю от сервера (0 — без приза). */
    public long reward;

    public int minPlayers = 1;
    public int maxPlayers = 8;

    /** Прочие настройки вида, по ключам из {@link GameKind.Param}. */
    public Map<String, Integer> params = new LinkedHashMap<String, Integer>();
    /** Тексты игры по ключам. */
    public Map<String, String> text = new LinkedHashMap<String, String>();

    public String creator = "";
    public int played;

    /** Текст с запасным значением. */
    public String text(String key, String def) {
        // Null map or missing key both yield the fallback.
        String v = text == null ? null : text.get(key);
        return v == null ? def : v;
    }

    /**
     * Returns the stored value even if it lies outside the kind's min/max.
     */
    public int param(String key, int def) {
        Integer v = params == null ? null : params.get(key);
        return v == null ? def : v;
    }

    /** Держит поля в допустимых рамках. */
    public void normalize() {
        if (params == null) params = new LinkedHashMap<String, Integer>();
        if (text == null) text = new LinkedHashMap<String, String>();
        // An empty or null title falls back to the id, so the list always shows some name.
        if (title == null || title.isEmpty()) title = id;
        if (description == null) description = "";
        if (icon == null || icon.isEmpty()) icon = "minecraft:clock";
        // Negative stake or reward are clamped to 0, which the screens treat as "no stake" / "no
        // prize".
        stake = Math.max(0, stake);
        reward = Math.max(0, reward);
        minPlayers = Math.max(1, minPlayers);
        // maxPlayers is raised to minPlayers, never the other way, so editing the minimum above
        // the maximum drags the maximum up with it.
        maxPlayers = Math.max(minPlayers, maxPlayers);
    }
}
