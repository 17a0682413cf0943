/*
 * Holds the portal effect parameters as a static registry of Param descriptors, filled in
 * declaration order through add(), and resolves each parameter for a region in three steps: the
 * region's own fx map, then the per-style global map loaded from portal_fx.json, then the built-in
 * per-style default. load() must run before global values can come from the file; until then the
 * global map is empty and defaults apply. Global edits save at once and bump version, while own
 * overrides only change the region's map. resolve() packs every resolved value into a float array
 * indexed by Param.index.
 */
package com.drararia.region;

import com.drararia.util.DataStore;
import com.drararia.util.JsonUtil;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Portal effect settings. Three levels:
 * • default — built-in, per style
 * • global override — per style, stored in portal_fx.json
 * • own override — HashMap inside the Region.
 * Resolution: own override → global → default.
 *
 * Parameters know which styles they apply to (hole/monolith), and the menu shows only relevant ones.
 *
 * Clamping: values are clamped to declared limits on set and on read.
 */
public final class HoleParams {

    /** UI field type. COLOR is stored as the 24-bit RGB number in double. */
    public enum Type { NUMBER, PERCENT, BOOL, COLOR, CHOICE }

    /** In which menu section to draw. */
    public enum Section { EFFECTS, LOOK }

    /** Parameter descriptor. COLOR is a 24-bit RGB number in double; CHOICE is a selectable index (0..max). */
    public static final class Param {
        public final String key, title, desc;
        public final Type type;
        public final Section section;
        /**
         * Which default is used is picked by def(): the monolith value only for style "monolith",
         * the hole value for every other style string.
         */
        public final double defHole, defMono; // default depending on style
        /**
         * Bounds for NUMBER, PERCENT and CHOICE only; clamp() ignores them for BOOL and COLOR.
         */
        public final double min, max;
        /**
         * Visibility flags read by appliesTo(); as with the defaults, any style other than
         * "monolith" counts as hole.
         */
        public final boolean hole, mono;
        /** for CHOICE — [0] — value, [1] — caption */
        public final List<String[]> choices = new ArrayList<>();
        /**
         * Equals the position in ALL, because add() takes ALL.size() just before appending.
         */
        public final int index;               // slot in the float[] from resolve()

        Param(int index, String key, String title, String desc, Type type, Section section,
                double defHole, double defMono, double min, double max, boolean hole, boolean mono) {
            this.index = index; this.key = key; this.title = title; this.desc = desc; this.type = type;
            this.section = section; this.defHole = defHole; this.defMono = defMono;
            this.min = min; this.max = max; this.hole = hole; this.mono = mono;
        }

        /**
         * Returns this so choices can be chained onto add(); the list order gives each caption its
         * CHOICE index, e.g. "auto" is 0 for TURN.
         */
        Param choice(String value, String title) { choices.add(new String[] { value, title }); return this; }

        public boolean appliesTo(String style) { return "monolith".equals(style) ? mono : hole; }

        public double def(String style) { return "monolith".equals(style) ? defMono : defHole; }

        /**
         * Called on every set and on every read of a stored value, so values edited by hand in the
         * JSON still land in range.
         */
        public double clamp(double v) {
            // Any non-zero input, negative included, becomes 1.0.
            if (type == Type.BOOL) return v != 0.0 ? 1.0 : 0.0;
            // Keeps only the low 24 bits rather than clamping to min/max: -1 gives 0xFFFFFF, and
            // 0x1A2B3C4 gives 0xA2B3C4; fractions are dropped by the long cast.
            if (type == Type.COLOR) return (long) v & 0xFFFFFF;
            // CHOICE is only bounded here, not rounded; format() rounds it later. Example:
            // effect_distance 200 becomes 96, and 0 becomes 1.
            return Math.max(min, Math.min(max, v));
        }

        /** as shown in the menu */
        public String format(double v) {
            switch (type) {
                case BOOL: return v != 0.0 ? "да" : "нет";
                case PERCENT: return Math.round(v) + "%";
                case COLOR: return String.format("#%06X", (long) v & 0xFFFFFF);
                case CHOICE: {
                    // Rounds first so a stored 1.6 shows the caption at index 2.
                    int i = (int) Math.round(v);
                    // Falls back to the bare number when the index has no caption.
                    return i >= 0 && i < choices.size() ? choices.get(i)[1] : String.valueOf(i);
                }
                // Whole values print without a fraction (24.0 gives "24"); others print with one
                // decimal, using the default locale's separator.
                default: return v == Math.rint(v) ? String.valueOf((long) v) : String.format("%.1f", v);
            }
        }
    }

    /**
     * Must be declared before the Param constants: static fields initialise in text order, and
     * add() would otherwise touch a null list.
     */
    public static final List<Param> ALL = new ArrayList<>();
    /**
     * LinkedHashMap keeps menu order for lookups; a repeated key would replace the map entry while
     * ALL kept both Params.
     */
    private static final Map<String, Param> BY_KEY = new LinkedHashMap<>();

    private static Param add(String key, String title, String desc, Type type, Section section,
            double defHole, double defMono, double min, double max, boolean hole, boolean mono) {
        // The index is taken before the append, so the first Param gets 0 and the last gets
        // ALL.size() - 1.
        Param p = new Param(ALL.size(), key, title, desc, type, section, defHole, defMono, min, max, hole, mono);
        ALL.add(p);
        BY_KEY.put(key, p);
        return p;
    }

    /**
     * Looks up a descriptor by its JSON key; returns null for unknown keys, e.g. stale entries
     * read from the file.
     */
    @Nullable
    public static Param get(String key) { return BY_KEY.get(key); }

    // ====================== parameter list — menu order ======================

    // --- Effects
    public static final Param EFFECT_DISTANCE = add("effect_distance",
            "Искажение экрана — с какого расстояния",
            "Сколько блоков до портала, когда начинается «гиперпрыжок»", Type.NUMBER, Section.EFFECTS,
            24, 2, 1, 96, true, true);
    public static final Param WARP = add("warp",
            "Сила «гиперпрыжка»", "Радиальные полосы и сдвиг цветов при подходе",
            Type.PERCENT, Section.EFFECTS, 100, 35, 0, 200, true, true);
    public static final Param PINCH = add("pinch",
            "Сила «сжатия» вплотную", "Как у аномалий: экран стягивается к дыре",
            Type.PERCENT, Section.EFFECTS, 100, 0, 0, 200, true, false);
    public static final Param RELEASE = add("release",
            "Сила «раздутия» после перехода", "",
            Type.PERCENT, Section.EFFECTS, 100, 35, 0, 200, true, true);
    public static final Param HUD = add("hud",
            "Искажать интерфейс",
            "Хотбар, чат и меню искажаются вместе с миром (игрок может выключить у себя в клиентских настройках)",
            Type.BOOL, Section.EFFECTS, 1, 1, 0, 1, true, true);
    public static final Param LENS = add("lens", "Сила линзы",
            "Гравитационное искривление света вокруг дыры (100% — по Шварцшильду)",
            Type.PERCENT, Section.EFFECTS, 100, 0, 0, 200, true, false);
    public static final Param RIPPLE = add("ripple", "Рябь у краёв картинки",
            "Искажение только в полосе ~1 блок вокруг картинки",
            Type.PERCENT, Section.EFFECTS, 0, 100, 0, 200, false, true);
    public static final Param PULL = add("pull", "Притягивать игроков",
            "Совсем рядом дыра мягко тянет к себе",
            Type.BOOL, Section.EFFECTS, 1, 0, 0, 1, true, false);
    public static final Param PULL_POWER = add("pull_power", "Сила притяжения", "", Type.PERCENT, Section.EFFECTS,
            100, 0, 0, 400, true, false);
    public static final Param VIEW_RADIUS = add("view_radius",
            "Дальность вида внутри (блоков)",
            "Сколько блоков места назначения видно сквозь портал. Больше — красивее, но тяжелее для сети",
            Type.NUMBER, Section.EFFECTS, 16, 24, 4, 48, true, true);
    public static final Param VIEW_REFRESH = add("view_refresh",
            "Обновлять вид раз в (секунд)", "Как часто заново снимать блоки места назначения",
            Type.NUMBER, Section.EFFECTS, 30, 15, 5, 600, true, true);
    public static final Param ENTITIES = add("entities",
            "Показывать игроков и мобов",
            "Существа в месте назначения двигаются в окне вживую", Type.BOOL, Section.EFFECTS,
            1, 1, 0, 1, true, true);
    public static final Param SOUNDS = add("sounds", "Звуки",
            "Гул рядом, свист при переходе", Type.BOOL, Section.EFFECTS,
            1, 1, 0, 1, true, true);

    // --- Look
    public static final Param SIZE = add("size", "Размер окна",
            "Радиус окна от размера области портала",
            Type.PERCENT, Section.LOOK, 85, 100, 20, 150, true, false);
    public static final Param INSIDE = add("inside", "Что внутри", "", Type.CHOICE, Section.LOOK,
            0, 0, 0, 2, true, true)
                    .choice("view", "Место назначения (3D)").choice("black", "Чёрная пустота")
                    .choice("color", "Свой цвет");
    public static final Param INSIDE_COLOR = add("inside_color", "Цвет внутри",
            "Если «Что внутри» = свой цвет",
            Type.COLOR, Section.LOOK, 0x101018, 0x0E1A2A, 0, 0xFFFFFF, true, true);
    public static final Param RIM_COLOR = add("rim_color", "Цвет края / свечения", "", Type.COLOR,
            Section.LOOK, 0xA6BFFF, 0x8FD3FF, 0, 0xFFFFFF, true, true);
    public static final Param TURN = add("turn", "Поворот выхода",
            "Если монолиты стоят по-разному — повернуть выход",
            Type.CHOICE, Section.LOOK, 0, // auto
            0, 0, 4, false, true)
                .choice("auto", "Автоматически").choice("0", "0°").choice("90", "90°")
                .choice("180", "180°").choice("270", "270°");
    public static final Param DISK = add("disk", "Аккреционный диск",
            "Светящийся газ вокруг дыры (профиль Шакуры–Сюняева, доплер, красное смещение)",
            Type.BOOL, Section.LOOK, 0, 0, 0, 1, true, false);
    public static final Param DISK_TEMP = add("disk_temp", "Температура диска (K)",
            "1500 — тёмно-красный, 4500 — оранжевый, 7000 — белый, 15000+ — голубой",
            Type.NUMBER, Section.LOOK, 4500, 4500, 1500, 30000, true, false);
    public static final Param DISK_COLOR = add("disk_color", "Оттенок диска",
            "Умножается на цвет по температуре",
            Type.COLOR, Section.LOOK, 0xFFFFFF, 0xFFFFFF, 0, 0xFFFFFF, true, false);
    public static final Param DISK_SIZE = add("disk_size", "Размер диска",
            "Внешний радиус в массах M (внутренний край — 6M, последняя устойчивая орбита)",
            Type.NUMBER, Section.LOOK, 22, 22, 8, 60, true, false);
    public static final Param DISK_TILT = add("disk_tilt", "Наклон диска (°)",
            "0 — лёжа (как пол), 90 — стоя",
            Type.NUMBER, Section.LOOK, 12, 12, 0, 90, true, false);
    public static final Param DISK_YAW = add("disk_yaw", "Поворот диска (°)", "",
            Type.NUMBER, Section.LOOK, 0, 0, 0, 359, true, false);
    public static final Param DISK_BRIGHT = add("disk_bright", "Яркость диска", "",
            Type.PERCENT, Section.LOOK, 100, 100, 10, 400, true, false);
    public static final Param DISK_REVERSE = add("disk_reverse", "Вращение в другую сторону",
            "", Type.BOOL, Section.LOOK, 0, 0, 0, 1, true, false);

    // ====================== storage ======================

    private static final java.lang.reflect.Type FILE =
            new TypeToken<HashMap<String, HashMap<String, Double>>>() {}.getType();

    /**
     * Style name to (parameter key to value); replaced wholesale by load().
     */
    private static Map<String, HashMap<String, Double>> global = new HashMap<>();
    /** incremented on every load and save */
    public static volatile int version;

    private HoleParams() {}

    public static void load() {
        // readType is given an empty map as its fallback, and the null check below still guards
        // against a null result.
        Map<String, HashMap<String, Double>> m = JsonUtil.readType(DataStore.file("portal_fx.json"), FILE,
                new HashMap<>());
        global = m == null ? new HashMap<>() : m;
        // Bumped so callers comparing version can tell that the global values were reloaded.
        version++;
    }

    /**
     * Writes the whole global map on every call, so each setGlobal or resetGlobal costs one file
     * write.
     */
    public static void save() { JsonUtil.write(DataStore.file("portal_fx.json"), global); version++; }

    // --- global override (per style) ---

    public static double global(String style, Param p) {
        Map<String, Double> m = global.get(style);
        Double v = m == null ? null : m.get(p.key);
        // A stored value is clamped on read; a missing one falls back to the style default, which
        // is returned unclamped.
        return v == null ? p.def(style) : p.clamp(v);
    }

    public static boolean globalChanged(String style, Param p) {
        Map<String, Double> m = global.get(style);
        // True only when the key is present; a style map left empty by removals reports false.
        return m != null && m.containsKey(p.key);
    }

    public static void setGlobal(String style, Param p, @Nullable Double value) {
        HashMap<String, Double> m = global.get(style);
        // The style map is created even when value is null, so a removal can leave an empty map
        // behind in the saved file.
        if (m == null) { m = new HashMap<>(); global.put(style, m); }
        // Null removes the override so global() falls back to the default again.
        if (value == null) m.remove(p.key); else m.put(p.key, p.clamp(value));
        save();
    }

    /**
     * Drops every global override for the style in one step.
     */
    public static void resetGlobal(String style) { global.remove(style); save(); }

    // --- resolution: own override → global → default ---

    public static double get(Region r, Param p) {
        Map<String, Double> own = r.fx;
        Double v = own == null ? null : own.get(p.key);
        // An own value wins and is clamped; otherwise the global lookup for the region's style
        // decides, which may itself fall back to the default.
        return v == null ? global(r.style, p) : p.clamp(v);
    }

    /** Whether THIS particular portal has its own override. */
    public static boolean own(Region r, Param p) { return r.fx != null && r.fx.containsKey(p.key); }

    public static void setOwn(Region r, Param p, @Nullable Double value) {
        if (value == null) {
            // Sets fx back to null once the last key is removed, so an empty map is never left
            // behind; a region with no own overrides has fx == null.
            if (r.fx != null) { r.fx.remove(p.key); if (r.fx.isEmpty()) r.fx = null; }
            // Removal never creates a map.
            return;
        }
        if (r.fx == null) r.fx = new HashMap<>();
        // Stored already clamped; get() clamps again on read.
        r.fx.put(p.key, p.clamp(value));
    }

    /**
     * Any non-zero resolved value counts as on, so it works for BOOL and also as a zero check on
     * numbers.
     */
    public static boolean flag(Region r, Param p) { return get(r, p) != 0.0; }

    /** All values resolved for the region, by Param.index. */
    public static float[] resolve(Region r) {
        // Sized from ALL, so slots line up with Param.index; colours up to 0xFFFFFF (2^24 - 1)
        // still fit a float exactly.
        float[] out = new float[ALL.size()];
        for (Param p : ALL) out[p.index] = (float) get(r, p);
        return out;
    }

    // --- menu ---

    public static List<Param> params(String style, Section section) {
        List<Param> out = new ArrayList<>();
        // Keeps menu order. Example: style "monolith" with EFFECTS gives nine entries,
        // effect_distance through sounds, without pinch, lens, pull or pull_power.
        for (Param p : ALL) if (p.section == section && p.appliesTo(style)) out.add(p);
        // Read-only view, so callers cannot alter the filtered list.
        return Collections.unmodifiableList(out);
    }
}
