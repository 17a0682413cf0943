/*
 * Keeps the registry of custom server-side windows, persists it as a JSON list, and drives
 * opening, clicking and refreshing them for players. Client packets registered in init lead to
 * save, open or click. OPEN maps each player to the window last sent to them, and click only acts
 * on that window's id. send builds a per-player copy of a window with conditions applied,
 * placeholders filled and step lists emptied. The steps run on the server after a click. tick
 * resends open windows on their own refresh interval.
 */
package com.drararia.gui;

import com.drararia.content.Actions;
import com.drararia.dev.DevEvents;
import com.drararia.script.ScriptRunner;
import com.drararia.script.ScriptSteps;
import com.drararia.script.ScriptVars;
import com.drararia.ui.UiError;
import com.drararia.ui.UiManager;
import com.drararia.util.ChatUtil;
import com.drararia.util.DataStore;
import com.drararia.util.JsonUtil;
import com.drararia.util.Perms;
import com.drararia.util.PlayerUtil;
import com.drararia.v2.V2Actions;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;

public final class GuiManager {

    /**
     * Ids must be 1 to 32 characters of lowercase Latin letters, digits, underscore or hyphen.
     * Callers trim and lowercase before matching, so " Shop " passes as "shop".
     */
    public static final Pattern ID = Pattern.compile("^[a-z0-9_\\-]{1,32}$");

    /**
     * Gson needs a captured generic type to read the file back as a list of windows rather than a
     * list of maps.
     */
    private static final Type LIST = new TypeToken<ArrayList<CustomGui>>() {
    }.getType();

    /**
     * Insertion order is kept, so the saved file and the comma-separated id list in design come
     * out in the same order across saves.
     */
    private static final Map<String, CustomGui> ALL = new LinkedHashMap<>();
    /** Открытое окно по игроку (для отсечения старых кликов). */
    private static final Map<UUID, String> OPEN = new HashMap<>();
    /**
     * Counts tick calls. Refreshes happen only on every 20th call, and each window's refresh
     * period is counted in those 20-call units.
     */
    private static int tick;

    private GuiManager() {
    }

    /**
     * Registers the client action handlers. The save, steps, list and test handlers silently
     * ignore non-admins.
     */
    public static void init() {
        // The packet carries the window id, the clicked element index and a compound of input
        // texts keyed by element index.
        V2Actions.on("cgui_click", (p, d) ->
                click(p, d.func_74779_i("id"), d.func_74762_e("i"), d.func_74775_l("in")));
        // Clearing the record on client close makes later clicks for that window ignored.
        V2Actions.on("cgui_closed", (p, d) -> OPEN.remove(p.func_110124_au()));
        V2Actions.on("cgui_save", (p, d) -> {
            if (!Perms.isAdmin(p)) return;
            try {
                // UiError messages from save go straight to the player's action bar, so they are
                // written for players.
                save(p, d.func_74779_i("json"), d.func_74779_i("old"));
                ChatUtil.actionBar(p, "&aОкно сохранено");
            } catch (UiError e) {
                ChatUtil.actionBar(p, "&c" + e.getMessage());
            }
        });
        V2Actions.on("cgui_steps", (p, d) -> {
            if (Perms.isAdmin(p))
                new GuiStepsScreen(p, d.func_74779_i("id"), d.func_74762_e("i")).open();
        });
        V2Actions.on("cgui_list", (p, d) -> {
            if (Perms.isAdmin(p)) openList(p);
        });
        V2Actions.on("cgui_test", (p, d) -> {
            if (Perms.isAdmin(p)) open(p, d.func_74779_i("id"));
        });
    }

    // ---- data ----------------------------------------------------------------------------

    public static void load() {
        // OPEN is cleared too, because records could point at windows the reload no longer has.
        ALL.clear();
        OPEN.clear();
        List<CustomGui> list = JsonUtil.readType(DataStore.file("guis.json"), LIST, null);
        if (list != null)
            for (CustomGui g : list)
                if (g != null && g.id != null && !g.id.isEmpty()) {
                    g.normalize();
                    ALL.put(g.id, g);
                }
    }

    public static void saveAll() {
        // The whole registry is rewritten on every create, delete and save.
        JsonUtil.write(DataStore.file("guis.json"), new ArrayList<>(ALL.values()));
    }

    public static List<CustomGui> all() {
        // Returns a copy so callers can iterate while windows are created or deleted.
        return new ArrayList<>(ALL.values());
    }

    @Nullable
    public static CustomGui get(String id) {
        // Normalizes like create, so "Shop " finds "shop". A null id gives null.
        return id == null ? null : ALL.get(id.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Создаёт окно (из шаблона или «с нуля»).
     *
     * @throws UiError при плохом id или занятом имени
     */
    public static CustomGui create(String id, @Nullable CustomGui template) {
        id = id.trim().toLowerCase(Locale.ROOT);
        if (!ID.matcher(id).matches())
            throw new UiError("id: латиница, цифры, _ и - (до 32).");
        if (ALL.containsKey(id))
            throw new UiError("Окно «" + id + "» уже есть.");

        // A template is deep-copied by a JSON round trip, so edits to the new window never touch
        // the template object.
        CustomGui g = template != null
                ? JsonUtil.GSON.fromJson(JsonUtil.GSON.toJson(template), CustomGui.class)
                : GuiTemplates.blank();
        g.id = id;
        g.normalize();
        ALL.put(id, g);
        saveAll();
        return g;
    }

    public static void delete(CustomGui g) {
        ALL.remove(g.id);
        saveAll();
    }

    /**
     * Сохраняет окно с клиента. Переименование — через «старое имя».
     *
     * @throws UiError при плохом id или конфликте имени
     */
    static void save(EntityPlayerMP p, String json, String old) {
        CustomGui g;
        try {
            g = JsonUtil.GSON.fromJson(json, CustomGui.class);
        } catch (Exception e) {
            throw new UiError("Не прочитал окно: " + e.getMessage());
        }
        if (g == null) throw new UiError("Пустое окно.");
        // A missing id becomes "" and then fails the pattern check below.
        g.id = g.id == null ? "" : g.id.trim().toLowerCase(Locale.ROOT);
        if (!ID.matcher(g.id).matches())
            throw new UiError("id окна: латиница, цифры, _ и - (до 32).");
        // Renaming from "shop" to "store" fails if "store" exists, otherwise removes "shop". With
        // no old name, or the same name, an existing window of that id is overwritten.
        if (old != null && !old.isEmpty() && !old.equals(g.id)) {
            if (ALL.containsKey(g.id)) throw new UiError("Окно «" + g.id + "» уже есть.");
            ALL.remove(old);
        }
        // значения / автоиндекс не с клиента
        for (CustomGui.El e : g.elements) {
            // Index and value are per-send display data filled by send, so whatever the client
            // sent is reset before storing.
            e.index = -1;
            e.value = 0;
        }
        g.normalize();
        ALL.put(g.id, g);
        saveAll();
    }

    // ---- open / flow ---------------------------------------------------------------------

    public static void openList(EntityPlayerMP p) {
        new GuiListScreen(p).open();
    }

    /** Открывает редактор окна для конструктора. */
    public static void design(EntityPlayerMP p, String id) {
        CustomGui g = get(id);
        if (g == null) throw new UiError("Нет окна «" + id + "».");
        // Closes the player's current UI before the designer opens.
        UiManager.close(p);
        NBTTagCompound d = new NBTTagCompound();
        d.func_74778_a("json", JsonUtil.GSON.toJson(g));
        // Builds a list such as "a,b," with a trailing comma, for the designer to check name
        // clashes on the client.
        StringBuilder ids = new StringBuilder();
        for (String k : ALL.keySet()) ids.append(k).append(',');
        d.func_74778_a("ids", ids.toString());
        V2Actions.send(p, "cgui_design", d);
    }

    /** Открывает окно игроку по id (с условием). */
    public static void open(EntityPlayerMP p, String id) {
        CustomGui g = get(id);
        if (g == null) {
            ChatUtil.actionBar(p, "&cНет окна «" + id + "»");
            return;
        }
        // A failed window condition opens nothing and shows no message.
        if (!g.condition.trim().isEmpty() && !ScriptSteps.condition(p, g.condition, "gui:" + g.id))
            return;
        UiManager.close(p);
        // Recording before sending lets click accept only this window from now on.
        OPEN.put(p.func_110124_au(), g.id);
        send(p, g, "cgui_open");
        DevEvents.fire("gui_open", p, g.id);
    }

    /** Закрывает своё кастомное окно (если открыто). */
    public static void close(EntityPlayerMP p) {
        // Only tells the client to close if a custom window was recorded, so calling it twice
        // sends one packet.
        if (OPEN.remove(p.func_110124_au()) != null)
            V2Actions.send(p, "cgui_close", new NBTTagCompound());
    }

    /**
     * Шлёт окно клиенту: значения баров/инпутов из переменных, элементы — по их условиям.
     * Шаги элементов наружу не уходят — по клику их запускает сервер.
     */
    private static void send(EntityPlayerMP p, CustomGui g, String packet) {
        // A fresh window is filled field by field, so nothing else from the stored one reaches the
        // client.
        CustomGui out = new CustomGui();
        out.id = g.id;
        out.title = ChatUtil.color(Actions.placeholders(g.title, p, g.id));
        out.width = g.width;
        out.height = g.height;
        out.bg = g.bg;
        out.bgAlpha = g.bgAlpha;
        out.border = g.border;
        out.dim = g.dim;
        out.closeButton = g.closeButton;

        // Elements failing their condition are left out, but copies keep their original position i
        // as index so clicks map back to the stored list.
        for (int i = 0; i < g.elements.size(); i++) {
            CustomGui.El e = g.elements.get(i);
            if (e.condition.trim().isEmpty() || ScriptSteps.condition(p, e.condition, g.id)) {
                // JSON round trip gives an independent copy, so clearing steps and condition never
                // touches the stored element.
                CustomGui.El copy = JsonUtil.GSON.fromJson(JsonUtil.GSON.toJson(e), CustomGui.El.class);
                copy.index = i;
                copy.steps = new ArrayList<>();    // наружу не уходят
                copy.condition = "";
                copy.text = ChatUtil.color(Actions.placeholders(e.text, p, g.id));
                copy.tooltip = ChatUtil.color(Actions.placeholders(e.tooltip, p, g.id));
                if ("bar".equals(e.kind)) {
                    double v = 0;
                    try {
                        v = Double.parseDouble(ScriptVars.get(p.func_110124_au(), e.var));
                    } catch (Exception ignored) {
                    }
                    // Fills the bar as var divided by max, clamped to 0..1. Var "35" with max 50
                    // gives 0.7. Var 80 gives 1. Max 0 or a non-numeric var gives 0.
                    copy.value = Math.max(0, Math.min(1, e.max <= 0 ? 0 : v / e.max));
                } else if ("input".equals(e.kind) && !e.var.isEmpty()) {
                    String v = ScriptVars.get(p.func_110124_au(), e.var);
                    copy.value = 0;
                    // The stored variable only prefills an input whose own text is empty.
                    if (v != null && !v.isEmpty() && copy.text.isEmpty())
                        copy.text = v;     // текущее значение в поле по умолчанию
                }
                out.elements.add(copy);
            }
        }

        NBTTagCompound d = new NBTTagCompound();
        d.func_74778_a("json", JsonUtil.GSON.toJson(out));
        V2Actions.send(p, packet, d);
    }

    /** Клик по кастомному элементу. */
    static void click(EntityPlayerMP p, String id, int i, NBTTagCompound inputs) {
        CustomGui g = get(id);
        // Rejects clicks for unknown windows or for any window other than the one recorded as
        // open, such as a click sent after switching windows.
        if (g == null || !g.id.equals(OPEN.get(p.func_110124_au()))) return;
        if (i < 0 || i >= g.elements.size()) return;

        // инпуты — писать в var до выполнения (возможно {var:...} внутри шагов)
        for (String k : inputs.func_150296_c()) {
            try {
                int idx = Integer.parseInt(k);
                // Input keys are element indices. Out-of-range or non-numeric keys are skipped.
                if (idx < 0 || idx >= g.elements.size()) continue;
                CustomGui.El e = g.elements.get(idx);
                // Only inputs with a variable, whose condition currently holds, are written, so a
                // client cannot set variables through hidden fields.
                if ("input".equals(e.kind) && !e.var.isEmpty()
                        && (e.condition.trim().isEmpty() || ScriptSteps.condition(p, e.condition, g.id))) {
                    String v = inputs.func_74779_i(k);
                    // Input text is cut to 200 characters before storing.
                    if (v.length() > 200) v = v.substring(0, 200);
                    ScriptVars.set(p.func_110124_au(), e.var, v);
                }
            } catch (NumberFormatException ignored) {
            }
        }

        CustomGui.El e = g.elements.get(i);
        // Only buttons, items and images react. Other kinds only deliver their inputs.
        if (!"button".equals(e.kind) && !"item".equals(e.kind) && !"image".equals(e.kind)) return;
        if (!e.condition.trim().isEmpty() && !ScriptSteps.condition(p, e.condition, g.id)) return;

        DevEvents.fire("gui_click", p, g.id + ":" + i);
        // Steps get the gui-prefixed source and the window id.
        if (!e.steps.isEmpty())
            ScriptRunner.startSteps(p, "gui:" + g.id, e.steps, g.id);

        // "close" closes, "gui:other" opens window "other", otherwise the window is resent if it
        // is still the recorded one, since steps may have opened or closed another window.
        if ("close".equals(e.then)) close(p);
        else if (e.then.startsWith("gui:")) open(p, e.then.substring(4));
        else if (g.id.equals(OPEN.get(p.func_110124_au()))) send(p, g, "cgui_update");
    }

    /** Авто-рефреш открытых окон из {@code gui.refresh}. */
    public static void tick() {
        tick++;
        // Skips all work when nobody has a window open.
        if (OPEN.isEmpty() || tick % 20 != 0) return;
        for (EntityPlayerMP p : PlayerUtil.allOnline()) {
            String id = OPEN.get(p.func_110124_au());
            CustomGui g = id == null ? null : get(id);
            // With refresh 3, a window updates on every 60th call, when tick/20 is a multiple of
            // 3. Zero disables refresh.
            if (g != null && g.refresh > 0 && (tick / 20) % g.refresh == 0)
                send(p, g, "cgui_update");
        }
    }

    public static void leave(EntityPlayerMP p) {
        // Drops the record when the player leaves, so the map does not keep offline players.
        OPEN.remove(p.func_110124_au());
    }
}
