/*
 * Renders one UI control for a step parameter according to its kind and wires each control's
 * callback to write the chosen text back into a shared map of string values. Free-form kinds
 * become text fields, and kinds with a known value set become selects filled from worlds,
 * subworlds, scripts, currencies, roles, quests or game registries. Conditions get a nested
 * builder: the stored condition string is parsed into a working map, and each edit rebuilds the
 * whole string into the same key. Callbacks capture the caller's map and keep mutating it after
 * the form is built, so edits show up there without any return value.
 */
package com.drararia.dev;

import com.drararia.bank.BankManager;
import com.drararia.bank.Currency;
import com.drararia.quest.QuestBook;
import com.drararia.quest.QuestManager;
import com.drararia.role.RoleManager;
import com.drararia.script.Script;
import com.drararia.script.ScriptManager;
import com.drararia.subworld.Subworld;
import com.drararia.subworld.SubworldRegistry;
import com.drararia.ui.Ui;
import com.drararia.ui.UiError;
import com.drararia.ui.UiUtil;
import com.drararia.world.WorldNames;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.potion.Potion;
import net.minecraft.util.EnumParticleTypes;
import net.minecraft.util.ResourceLocation;

/**
 * Общий рендер полей параметров шагов ({@link StepCatalog.Param}) по их {@link StepCatalog.Kind}.
 */
public final class ParamForm {

    private ParamForm() {
    }

    /**
     * Treats a missing key and an empty string alike and returns the default for both, so get(v,
     * "a", "x") gives "x" when v holds "a" -> "".
     */
    static String get(Map<String, String> v, String k, String def) {
        String s = v.get(k);
        return s == null || s.isEmpty() ? def : s;
    }

    /**
     * Поле для одного параметра схемы.
     *
     * @param player владелец UI — нужен для кнопки «где я стою»
     * @param v      живой словарь значений параметров
     */
    public static void field(Ui ui, EntityPlayerMP player, StepCatalog.Param p,
                             Map<String, String> v) {
        // Optional parameters carry a grey marker after the label; the colour codes are passed
        // through to the UI as text.
        String label = p.label + (p.optional ? " &8(необязательно)" : "");
        // Unlike get, an existing empty value is kept as is, so a cleared parameter shows empty
        // instead of snapping back to the schema default.
        String cur = v.containsKey(p.key) ? v.get(p.key) : p.def;
        switch (p.kind) {
            case ITEM:
            case BLOCK:
                // Items and blocks share one handler: blank input clears the value to "", text
                // that parses to no item is rejected with a UiError, and a parsed id is stored
                // without a trailing "@0".
                ui.field(label, p.hint.isEmpty()
                        ? "Кнопка … — выбрать из всех предметов" : p.hint, cur,
                        x -> {
                            String itemId = UiUtil.parseItemId(x);
                            if (itemId == null && !x.trim().isEmpty()) {
                                throw new UiError("Не нашёл такой предмет: " + x);
                            }
                            v.put(p.key, itemId == null ? "" : stripMeta(itemId));
                        })
                        .picker("item").max(128);
                return;
            case SOUND:
                ui.field(label, p.hint.isEmpty() ? "Кнопка … — выбрать и послушать" : p.hint,
                        cur, x -> v.put(p.key, x.trim()))
                        .picker("sound").max(128);
                return;
            case PLAYER:
                ui.field(label, p.hint, cur, x -> v.put(p.key, x.trim())).picker("player")
                        .max(32);
                return;
            case COORDS: {
                ui.field(label, p.hint.isEmpty()
                                ? "x y z; ~ — от игрока (~ ~1 ~ — на блок выше)" : p.hint,
                        cur, x -> v.put(p.key, x.trim())).max(64).clearable();
                // Floors each position component, so a player at 10.7, 64.0, -3.2 yields "10 64
                // -4"; flooring rather than casting keeps negative coordinates on the block
                // actually occupied.
                ui.buttons().add("«" + p.label + "» = где я стою", 1, () -> v.put(p.key,
                                (int) Math.floor(player.field_70165_t) + " "
                                        + (int) Math.floor(player.field_70163_u) + " "
                                        + (int) Math.floor(player.field_70161_v)))
                        .tip("Точные координаты блока под тобой");
                return;
            }
            case WORLD: {
                // Ordinary worlds are listed first and subworlds after them; a subworld option
                // stores its id but shows its display name.
                Ui.Select s = ui.select(label, p.hint, cur, x -> v.put(p.key, x));
                for (String w : WorldNames.worldChoices()) {
                    s.option(w, w);
                }
                // подмиры — отдельными записями после обычных миров
                for (Subworld sw : SubworldRegistry.all()) {
                    s.option(sw.id, sw.name, "подмир");
                }
                return;
            }
            case LIST: {
                // первый option задаёт источник выпадающего списка
                Ui.Select s = ui.select(label, p.hint, cur, x -> v.put(p.key, x));
                boolean has = false;
                // The first entry of the first options row names the source list; each returned
                // row is value, then optional label (defaults to the value), hint and icon, and an
                // icon is only used when all four are present.
                for (String[] o : StepCatalog.options(p.options[0][0])) {
                    // Tracks whether the current value appears anywhere in the source list.
                    has |= o[0].equals(cur);
                    if (o.length > 3) {
                        s.option(o[0], o[1], o[2], UiUtil.icon(o[3]));
                    } else {
                        s.option(o[0], o.length > 1 ? o[1] : o[0],
                                o.length > 2 ? o[2] : "");
                    }
                }
                // A non-empty value missing from the source list is still offered, marked as not
                // in the list, so opening the form neither hides nor silently drops it.
                if (!has && !cur.isEmpty()) {
                    s.option(cur, cur, "нет в списке");
                }
                return;
            }
            case SCRIPT: {
                Ui.Select s = ui.select(label, p.hint, cur, x -> v.put(p.key, x));
                for (Script sc : ScriptManager.all()) {
                    s.option(sc.name, sc.name, sc.description);
                }
                return;
            }
            case CURRENCY: {
                Ui.Select s = ui.select(label, p.hint, cur, x -> v.put(p.key, x));
                for (Currency c : BankManager.currencies()) {
                    s.option(c.id, c.name, c.description, UiUtil.icon(c.icon));
                }
                return;
            }
            case ROLE: {
                Ui.Select s = ui.select(label, p.hint, cur, x -> v.put(p.key, x));
                for (String r : RoleManager.ids()) {
                    s.option(r, r);
                }
                return;
            }
            case EFFECT: {
                Ui.Select s = ui.select(label, p.hint, cur, x -> v.put(p.key, x));
                List<String> ids = new ArrayList<>();
                // Builds option ids from the potion registry keys: names in the minecraft
                // namespace keep only their path, and others keep the full namespace:path form.
                for (Object o : Potion.field_188414_b.func_148742_b()) {
                    ResourceLocation rl = (ResourceLocation) o;
                    ids.add("minecraft".equals(rl.func_110624_b())
                            ? rl.func_110623_a() : rl.toString());
                }
                // Sorted alphabetically so the dropdown order does not depend on registry
                // iteration order.
                Collections.sort(ids);
                for (String id : ids) {
                    s.option(id, id);
                }
                return;
            }
            case PARTICLE: {
                Ui.Select s = ui.select(label, p.hint, cur, x -> v.put(p.key, x));
                // Each particle type gives one option whose value and label are the same name
                // string.
                for (EnumParticleTypes t : EnumParticleTypes.values()) {
                    s.option(t.func_179346_b(), t.func_179346_b());
                }
                return;
            }
            case CHOICE: {
                Ui.Select s = ui.select(label, p.hint, cur, x -> v.put(p.key, x));
                // For a fixed choice each options row is read as value in [0] and label in [1].
                for (String[] o : p.options) {
                    s.option(o[0], o[1]);
                }
                return;
            }
            case TIME: {
                // выпадайка готовых длительностей + свободный ввод. Число = тики
                // (20 тиков = 1 сек), а также «2s», «1m».
                Ui.Select s = ui.select(label, p.hint, cur, x -> v.put(p.key, x));
                // Presets are labelled by suffix: "2s" becomes "2 сек", "1m" becomes "1 мин", and
                // a bare number such as "20" becomes "20 тиков"; the stored value stays the raw
                // preset text.
                for (String t : new String[]{"5", "10", "20", "1s", "2s", "3s", "5s",
                        "10s", "30s", "1m", "5m"}) {
                    s.option(t, t.endsWith("s") ? t.replace("s", " сек")
                            : t.endsWith("m") ? t.replace("m", " мин") : t + " тиков");
                }
                // The free field writes the same key as the dropdown, so typing here replaces
                // whatever preset was selected.
                ui.field(label + " — своё", "40 — тики, 2s — секунды, 1m — минуты",
                        cur, x -> v.put(p.key, x.trim())).max(12);
                return;
            }
            case CONDITION: {
                condition(ui, player, p.key, v);
                return;
            }
            default:
                // TEXT and STEP allow up to 400 characters and every other remaining kind up to
                // 64.
                ui.field(label, p.hint, cur, x -> v.put(p.key, x.trim()))
                        .max(p.kind == StepCatalog.Kind.TEXT || p.kind == StepCatalog.Kind.STEP ? 400 : 64);
        }
    }

    /**
     * Only a zero meta suffix is removed: "stone@0" becomes "stone", while "wool@3" is returned
     * unchanged.
     */
    private static String stripMeta(String id) {
        return id.endsWith("@0") ? id.substring(0, id.length() - 2) : id;
    }

    // ---- Условие = единица конструктора (ConditionCatalog) ----

    /**
     * Конструктор условия целиком. Значение параметра — собранная строка условия;
     * она записывается в {@code v} при каждом изменении.
     */
    public static void condition(Ui ui, EntityPlayerMP player, String key,
                                 Map<String, String> v) {
        // An empty condition is first written back as "chance 50", so the map already holds a
        // valid condition before any control is shown.
        if (get(v, key, "").isEmpty()) {
            // по умолчанию — шанс 50%
            v.put(key, "chance 50");
        }
        // c is the working copy shared by every callback below; each change edits c and then
        // rebuilds the full string into v.
        Map<String, String> c = ConditionCatalog.parse(get(v, key, "role vip"));
        // Changing the type clears every field, including the negation flag, so fields from the
        // previous condition type never leak into the new string.
        Ui.Select type = ui.select("Условие", "Что проверить", c.get("type"), x -> {
            c.clear();
            c.put("type", x);
            v.put(key, ConditionCatalog.build(c));
        });
        for (ConditionCatalog.Def d : ConditionCatalog.all()) {
            type.option(d.id, d.title, "", UiUtil.icon(d.icon));
        }

        // Negation is stored as "1" when on and an empty string when off.
        ui.toggle("Наоборот (НЕ)", "Выполнится, если условие НЕ верно", "1".equals(c.get("not")),
                on -> {
                    c.put("not", on ? "1" : "");
                    v.put(key, ConditionCatalog.build(c));
                });

        // Type-specific fields are only shown when the type is known to the catalog; an unknown
        // type still keeps the type select, the negation toggle and the summary.
        ConditionCatalog.Def d = ConditionCatalog.get(c.get("type"));
        if (d != null) {
            // Each field definition is read as key in [0], label in [1] and editor kind in [2].
            for (String[] f : d.fields) {
                String cur = c.containsKey(f[0]) ? c.get(f[0]) : "";
                switch (f[2]) {
                    case "op": {
                        // An unset comparison shows ">=" as the selection but is not written into
                        // c until the user picks one.
                        Ui.Select s = ui.select(f[1], "", cur.isEmpty() ? ">=" : cur,
                                x -> {
                                    c.put(f[0], x);
                                    v.put(key, ConditionCatalog.build(c));
                                });
                        for (String[] o : ConditionCatalog.OPS) {
                            s.option(o[0], o[1] + " (" + o[0] + ")");
                        }
                        break;
                    }
                    case "role": {
                        Ui.Select s = ui.select(f[1], "", cur,
                                x -> {
                                    c.put(f[0], x);
                                    v.put(key, ConditionCatalog.build(c));
                                });
                        for (String r : RoleManager.ids()) {
                            s.option(r, r);
                        }
                        break;
                    }
                    case "world": {
                        Ui.Select s = ui.select(f[1], "", cur,
                                x -> {
                                    c.put(f[0], x);
                                    v.put(key, ConditionCatalog.build(c));
                                });
                        for (String w : WorldNames.worldChoices()) {
                            s.option(w, w);
                        }
                        break;
                    }
                    case "currency": {
                        Ui.Select s = ui.select(f[1], "", cur,
                                x -> {
                                    c.put(f[0], x);
                                    v.put(key, ConditionCatalog.build(c));
                                });
                        for (Currency cc : BankManager.currencies()) {
                            s.option(cc.id, cc.name, "", UiUtil.icon(cc.icon));
                        }
                        break;
                    }
                    case "quest": {
                        Ui.Select s = ui.select(f[1], "", cur,
                                x -> {
                                    c.put(f[0], x);
                                    v.put(key, ConditionCatalog.build(c));
                                });
                        for (QuestBook.Chapter ch : QuestManager.chapters()) {
                            for (QuestBook.Quest q : ch.quests) {
                                s.option(q.id, q.title, ch.title);
                            }
                        }
                        break;
                    }
                    case "item":
                        ui.field(f[1], "Кнопка … — выбрать", cur,
                                x -> {
                                    String id = UiUtil.parseItemId(x);
                                    // Unlike item parameters, text that parses to no item is kept
                                    // trimmed instead of being rejected.
                                    c.put(f[0], id == null ? x.trim() : stripMeta(id));
                                    v.put(key, ConditionCatalog.build(c));
                                }).picker("item");
                        break;
                    default:
                        ui.field(f[1], "", cur, x -> {
                                    // Spaces become underscores, so "north gate" is stored as
                                    // "north_gate" and stays one word in the space-separated
                                    // condition form such as "chance 50".
                                    c.put(f[0], x.trim().replace(' ', '_'));
                                    v.put(key, ConditionCatalog.build(c));
                                })
                                .max(48);
                }
            }
        }

        // The summary reflects the value at build time, so it changes only after the screen is
        // rebuilt.
        ui.text("&7Сейчас: &f" + ConditionCatalog.describe(get(v, key, "")));
    }
}
