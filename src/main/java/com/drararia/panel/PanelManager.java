/*
 * Keeps a shared, insertion-ordered registry of panels keyed by id, read from and written to
 * panels.json, and pushes a per-player view of them to clients. Every change made through create,
 * restore or delete goes through changed, which saves the whole list and resends to online players
 * in that panel's dimension. send builds one NBT payload per player, dropping panels and elements
 * whose condition fails and resolving placeholders and bar fill for that player. click checks a
 * client button press against the same rules before running its steps, and tick resends
 * periodically when any content may vary over time.
 */
package com.drararia.panel;

import com.drararia.content.Actions;
import com.drararia.dev.DevEvents;
import com.drararia.script.ScriptRunner;
import com.drararia.script.ScriptSteps;
import com.drararia.script.ScriptVars;
import com.drararia.ui.UiError;
import com.drararia.util.ChatUtil;
import com.drararia.util.DataStore;
import com.drararia.util.JsonUtil;
import com.drararia.util.PlayerUtil;
import com.drararia.v2.V2Actions;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.math.Vec3d;

public final class PanelManager {
    /**
     * Ids are 1 to 32 characters of lowercase Latin letters, digits, underscore or hyphen; create
     * lowercases and trims its input before this check.
     */
    public static final Pattern ID = Pattern.compile("^[a-z0-9_\\-]{1,32}$");
    private static final Type LIST = new TypeToken<ArrayList<Panel>>() {}.getType();
    /**
     * LinkedHashMap keeps load and insertion order, so save and send emit panels in a stable
     * order.
     */
    private static final Map<String, Panel> ALL = new LinkedHashMap<String, Panel>();
    private static int tick;

    private PanelManager() {}

    public static void load() {
        // Clearing first means panels no longer in the file disappear; if readType yields null,
        // the registry stays empty.
        ALL.clear();
        List<Panel> l = JsonUtil.readType(DataStore.file("panels.json"), LIST, null);
        if (l != null) for (Panel p : l) {
            // Entries with a null or empty id are skipped, and a later entry with a duplicate id
            // replaces the earlier one.
            if (p != null && p.id != null && !p.id.isEmpty()) {
                p.normalize();
                ALL.put(p.id, p);
            }
        }
    }

    public static void save() {
        JsonUtil.write(DataStore.file("panels.json"), new ArrayList<Panel>(ALL.values()));
    }

    public static List<Panel> all() {
        return new ArrayList<Panel>(ALL.values());
    }

    @Nullable
    public static Panel get(String id) {
        return id == null ? null : ALL.get(id);
    }

    /** Создаёт панель перед игроком и сразу рассылает. */
    public static Panel create(EntityPlayerMP p, String id) {
        id = id.trim().toLowerCase(Locale.ROOT);
        if (id.isEmpty()) {
            // With two panels registered, a blank id becomes panel_3; if that is taken,
            // underscores are appended until it is free.
            id = "panel_" + (ALL.size() + 1);
            while (ALL.containsKey(id)) id = id + "_";
        }
        if (!ID.matcher(id).matches())
            throw new UiError("id: латиница, цифры, _ и - (до 32).");
        if (ALL.containsKey(id)) throw new UiError("Панель «" + id + "» уже есть.");

        Panel n = new Panel();
        n.id = id;
        n.dim = p.field_71093_bK;
        Vec3d look = p.func_70040_Z();
        // Offsets by the horizontal look components only, so the panel sits about 3 blocks ahead
        // at the player's height plus 1.6.
        n.x = p.field_70165_t + look.field_72450_a * 3;
        n.y = p.field_70163_u + 1.6;
        n.z = p.field_70161_v + look.field_72449_c * 3;
        // Turning the yaw by 180 degrees points the panel back toward the player who created it.
        n.yaw = p.field_70177_z + 180;
        Panel.Element title = new Panel.Element();
        title.kind = "title";
        title.text = "&6Панель";
        n.elements.add(title);
        Panel.Element t = new Panel.Element();
        t.text = "Привет, %player%!";
        n.elements.add(t);
        Panel.Element b = new Panel.Element();
        b.kind = "button";
        b.text = "Нажми меня";
        b.steps.add("msg &aКнопка нажата!");
        n.elements.add(b);
        n.normalize();
        ALL.put(id, n);
        changed(n);
        return n;
    }

    /** Возвращает панель в список и рассылает. */
    public static void restore(Panel p) {
        p.normalize();
        ALL.put(p.id, p);
        changed(p);
    }

    public static void delete(Panel p) {
        ALL.remove(p.id);
        // Resending after removal gives clients in that dimension a list without the deleted
        // panel.
        changed(p);
    }

    public static void changed(Panel p) {
        save();
        for (EntityPlayerMP pl : PlayerUtil.allOnline()) {
            if (pl.field_71093_bK == p.dim) send(pl);
        }
    }

    /** Шлёт игроку панели его измерения. */
    public static void send(EntityPlayerMP pl) {
        NBTTagCompound d = new NBTTagCompound();
        NBTTagList list = new NBTTagList();
        for (Panel p : ALL.values()) {
            if (p.dim != pl.field_71093_bK) continue;
            // A blank condition means always shown, which avoids evaluating a script for it.
            if (!p.condition.trim().isEmpty() && !ScriptSteps.condition(pl, p.condition, p.id)) continue;
            NBTTagCompound e = new NBTTagCompound();
            e.func_74778_a("id", p.id);
            e.func_74780_a("x", p.x);
            e.func_74780_a("y", p.y);
            e.func_74780_a("z", p.z);
            e.func_74776_a("yaw", p.yaw);
            e.func_74776_a("pitch", p.pitch);
            e.func_74780_a("w", p.width);
            e.func_74780_a("h", p.height);
            e.func_74780_a("s", p.textScale);
            e.func_74768_a("bg", p.bg);
            e.func_74780_a("ba", p.bgAlpha);
            e.func_74768_a("bd", p.border);
            e.func_74757_a("bb", p.billboard);
            e.func_74780_a("vd", p.viewDistance);
            NBTTagList els = new NBTTagList();
            for (int i = 0; i < p.elements.size(); i++) {
                Panel.Element el = p.elements.get(i);
                if (!el.condition.trim().isEmpty() && !ScriptSteps.condition(pl, el.condition, p.id)) continue;
                NBTTagCompound c = new NBTTagCompound();
                // The index is into the full element list, not the filtered one, so click can find
                // the element even when earlier ones are hidden.
                c.func_74768_a("i", i);
                c.func_74778_a("k", el.kind);
                c.func_74778_a("t", ChatUtil.color(Actions.placeholders(el.text, pl, p.id)));
                c.func_74768_a("c", el.color);
                c.func_74768_a("bg", el.bg);
                if ("bar".equals(el.kind)) {
                    double v = 0;
                    // A missing or non-numeric variable leaves the value at 0.
                    try { v = Double.parseDouble(ScriptVars.get(pl.func_110124_au(), el.var)); } catch (Exception ignored) {}
                    // Example: v = 30 and max = 120 give 0.25; v = 150 gives 1.25, clamped to 1;
                    // max of 0 or less always gives 0.
                    double frac = el.max <= 0 ? 0 : (v / el.max);
                    if (frac < 0) frac = 0;
                    if (frac > 1) frac = 1;
                    c.func_74780_a("v", frac);
                }
                els.func_74742_a(c);
            }
            e.func_74782_a("el", els);
            list.func_74742_a(e);
        }
        d.func_74782_a("p", list);
        V2Actions.send(pl, "panels", d);
    }

    /** Клик с клиента по кнопке панели. */
    public static void click(EntityPlayerMP pl, String id, int index) {
        Panel p = get(id);
        if (p == null || p.dim != pl.field_71093_bK) return;
        if (index < 0 || index >= p.elements.size()) return;
        // This is a squared distance to match the squared-distance call below: with width 3 the
        // limit is 144 + 9 = 153, about 12.4 blocks.
        double max = 12 * 12 + p.width * p.width;
        if (pl.func_70092_e(p.x, p.y, p.z) > max) return;
        Panel.Element el = p.elements.get(index);
        if (!"button".equals(el.kind)) return;
        if (!el.condition.trim().isEmpty() && !ScriptSteps.condition(pl, el.condition, p.id)) return;
        // The event fires for every accepted click, even when the button has no steps to run.
        DevEvents.fire("panel_click", pl, p.id + ":" + index);
        if (!el.steps.isEmpty()) ScriptRunner.startSteps(pl, "panel:" + p.id, el.steps, p.id);
    }

    /** Каждые 40 тиков рассылает панели всем онлайн, если есть элементы с %…%, полосы или условия. */
    public static void tick() {
        // The counter grows on every call and only every 40th call continues.
        if ((++tick % 40) != 0) return;
        if (ALL.isEmpty()) return;
        boolean any = false;
        for (Panel p : ALL.values()) {
            for (Panel.Element el : p.elements) {
                if (el.text.contains("%") || "bar".equals(el.kind) || !el.condition.isEmpty()) { any = true; break; }
            }
            if (any) break;
        }
        if (!any) return;
        // Sends to players in all dimensions; send itself keeps only panels from each player's own
        // dimension.
        for (EntityPlayerMP pl : PlayerUtil.allOnline()) send(pl);
    }
}
