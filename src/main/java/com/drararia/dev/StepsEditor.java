/*
 * Edits a live list of script step strings through the Ui. build draws the list and binds the
 * list, save callback and title into the shared State. modal then draws whichever sub-screen
 * State.mode selects: 1 is the action chooser, 2 the parameter form, 3 raw text. It does this
 * until a handler sets mode back to 0. The chooser and edit fill def, values and index. form and
 * rawForm check the assembled line with ScriptManager.validate. put then writes the line into the
 * list and runs the owner's save callback.
 */
package com.drararia.dev;

import com.drararia.script.ScriptManager;
import com.drararia.script.ScriptSteps;
import com.drararia.ui.Ui;
import com.drararia.ui.UiError;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;

/**
 * Переиспользуемый редактор списка шагов скрипта: сетка действий с иконками и описаниями
 * → форма параметров → ручной ввод строкой как запасной вариант + справка по ScriptSteps.
 * Список шагов — строки Ui с редактировать / ↑ / ↓ / копировать / удалить и подсветкой
 * ошибки валидации.
 */
public final class StepsEditor {

    /** Состояние редактора. Хранится владельцем. */
    public static final class State {
        /** 0 = закрыт, 1 = выбор действия, 2 = форма параметров, 3 = ручной текст. */
        int mode;
        /** id выбранного шага из {@link StepCatalog}. */
        @Nullable String def;
        /** индекс редактируемого шага; -1 = добавляем новый. */
        int index = -1;
        /** значения параметров формы. */
        final Map<String, String> values = new LinkedHashMap<>();
        /** ручной текст шага. */
        String raw = "";
        /** показывать ли справку в ручном вводе. */
        boolean help;
        /** ссылка на редактируемый список (живая). */
        List<String> steps;
        /** колбэк сохранения/обновления после любого изменения списка. */
        Runnable save;
        /** заголовок для шапки. */
        String title = "";
    }

    private StepsEditor() {}

    /**
     * Рисует открытый экран редактора (выбор действия, форма или ручной ввод).
     * Возвращает {@code true}, если экран нарисован; {@code false}, если редактор закрыт
     * и владелец должен показать обычный экран.
     */
    public static boolean modal(Ui ui, EntityPlayerMP player, State st) {
        // A null steps list counts as closed, so modal draws nothing until build has bound a list
        // to this state.
        if (st.mode == 0 || st.steps == null) return false;
        if (st.mode == 1) {
            chooser(ui, st);
        } else if (st.mode == 2) {
            form(ui, player, st);
        } else {
            rawForm(ui, st);
        }
        return true;
    }

    /**
     * Главный экран списка шагов.
     */
    public static void build(Ui ui, State st, String title, List<String> steps, Runnable save) {
        // Rebinding on every build means edit, put and the button handlers work on the list and
        // callback the owner passed most recently.
        st.steps = steps;
        st.save = save;
        st.title = title;

        ui.header(title, steps.isEmpty() ? "&8пусто" : steps.size() + " шаг.");
        if (steps.isEmpty()) {
            ui.text("&8Пока ничего не делает — нажми «Добавить действие».");
        }

        for (int i = 0; i < steps.size(); i++) {
            final int idx = i;
            String line = steps.get(i);
            // A line that starts with # after trimming is a comment: it skips validation and never
            // gets the error colour or icon.
            boolean comment = line.trim().startsWith("#");
            String err = comment ? null : ScriptManager.validate(line);
            StepCatalog.Def d = StepCatalog.of(line);
            // An invalid step gets one fixed item. A step the catalog recognises shows its own
            // icon, and anything else gets the same fallback item the raw-text screen uses.
            net.minecraft.item.ItemStack icon = err != null
                    ? new net.minecraft.item.ItemStack(net.minecraft.init.Items.field_151137_ax)
                    : (d != null ? d.iconStack() : new net.minecraft.item.ItemStack(net.minecraft.init.Items.field_151121_aF));

            Ui.Row r = ui.row(icon, (err == null ? "&f" : "&c") + (i + 1) + ". " + StepCatalog.describe(line));
            r.line("&8" + line);
            if (err != null) r.line("&c" + err);
            r.onClick(() -> edit(st, idx));

            // Each handler uses the index captured for its row. Copy inserts a duplicate directly
            // after that row and delete removes it. Every list change runs save.
            r.button("✎", 1, () -> edit(st, idx)).tip("Изменить")
             .button("↑", 0, () -> {
                 // List.set returns the element it replaced, so this is a swap. For example, with
                 // [a,b,c] and idx=1, the inner set puts b at 0 and returns a, and the outer set
                 // puts a at 1, giving [b,a,c].
                 if (idx > 0) { steps.set(idx, steps.set(idx - 1, steps.get(idx))); save.run(); }
             })
             .button("↓", 0, () -> {
                 // This is the same swap in the other direction, and it does nothing on the last
                 // row.
                 if (idx < steps.size() - 1) { steps.set(idx, steps.set(idx + 1, steps.get(idx))); save.run(); }
             })
             .button("⧉", 0, () -> { steps.add(idx + 1, steps.get(idx)); save.run(); }).tip("Копия шага")
             .button("✕", 3, () -> { steps.remove(idx); save.run(); });
        }

        Ui.Buttons b = ui.buttons();
        // An index of -1 makes put append the new step instead of overwriting one.
        b.add("+ Добавить действие", 2, () -> { st.mode = 1; st.index = -1; });
        b.add("Текстом", 0, () -> { st.mode = 3; st.index = -1; st.raw = ""; })
         .tip("Для опытных: шаг строкой, например msg &aПривет");
    }

    // -------------------------------------------------------------------------- flow

    private static void edit(State st, int idx) {
        String line = st.steps.get(idx);
        StepCatalog.Def d = StepCatalog.of(line);
        st.index = idx;
        // Lines StepCatalog cannot parse open as raw text. index is already set, so "Готово"
        // replaces the line in place.
        if (d == null) { // неизвестный/вручную написанный — в текстовый режим
            st.mode = 3;
            st.raw = line;
            return;
        }
        st.def = d.id;
        st.values.clear();
        // The form values are reloaded from the line, which discards anything left over from an
        // earlier form.
        st.values.putAll(StepCatalog.parse(d, line));
        st.mode = 2;
    }

    private static void chooser(Ui ui, State st) {
        ui.title("Добавить действие").subtitle(st.title)
          .icon(new net.minecraft.item.ItemStack(net.minecraft.init.Items.field_151099_bA));
        ui.back(() -> st.mode = 0);
        ui.text("&7Выбери, что сделать. Наведи на иконку — описание.");

        for (String cat : StepCatalog.categories()) {
            List<StepCatalog.Def> defs = StepCatalog.inCategory(cat);
            if (defs.isEmpty()) continue;
            ui.header(cat);
            Ui.Grid g = ui.grid();
            for (StepCatalog.Def d : defs) {
                // Each cell gets its own copy of the icon, renamed to the step title.
                net.minecraft.item.ItemStack icon = d.iconStack().func_77946_l();
                icon.func_151001_c("§f" + d.title);
                g.cell(icon, false, e -> {
                    st.def = d.id;
                    st.values.clear();
                    // Each parameter's default prefills the form.
                    for (StepCatalog.Param p : d.params) st.values.put(p.key, p.def);
                    if (d.params.isEmpty()) {
                        // шаг без параметров — сразу готово
                        st.mode = finishNoParams(st, d);
                    } else {
                        st.mode = 2;
                    }
                }, "§7" + d.desc);
            }
        }
    }

    /** Добавить шаг без параметров и вернуться в список. */
    private static int finishNoParams(State st, StepCatalog.Def d) {
        put(st, d.id);
        return 0;
    }

    private static void put(State st, String line) {
        // An index in range overwrites that step. Both -1 and an index past the end, for example
        // after deletions, append instead.
        if (st.index >= 0 && st.index < st.steps.size()) st.steps.set(st.index, line);
        else st.steps.add(line);
        st.save.run();
        // Resetting to -1 makes the next put append unless edit sets an index again.
        st.index = -1;
    }

    private static void form(Ui ui, EntityPlayerMP player, State st) {
        StepCatalog.Def d = StepCatalog.get(st.def);
        // An unknown def id closes the editor instead of drawing an empty form.
        if (d == null) { st.mode = 0; return; }

        ui.title(d.title).subtitle(st.index >= 0 ? "изменить шаг " + (st.index + 1) : "новое действие")
          .icon(d.iconStack());
        // Going back from an existing step returns to the list, while going back from a new step
        // returns to the chooser.
        ui.back(() -> st.mode = st.index >= 0 ? 0 : 1);
        ui.text("&7" + d.desc);

        for (StepCatalog.Param p : d.params) ParamForm.field(ui, player, p, st.values);

        // Предпросмотр получившейся строки.
        String line = StepCatalog.build(d, st.values);
        // The preview is rebuilt and checked on every redraw. Note level 2 marks a valid line and
        // 3 marks an error.
        String err = ScriptManager.validate(line);
        ui.note(err == null ? 2 : 3, (err == null ? "Получится: " : "Ошибка: " + err + " — ") + "&f" + line);

        ui.footer("Отмена", 0, () -> st.mode = 0);
        ui.footer("Готово", 2, () -> {
            // The line is rebuilt from the values current at click time and validated again. A
            // UiError thrown here stops before put, so the list and mode stay as they were.
            String l = StepCatalog.build(d, st.values);
            String e = ScriptManager.validate(l);
            if (e != null) throw new UiError(e);
            put(st, l);
            st.mode = 0;
        });
    }

    // -------------------------------------------------------------------------- ручной ввод

    private static void rawForm(Ui ui, State st) {
        ui.title("Шаг текстом").subtitle(st.title)
          .icon(new net.minecraft.item.ItemStack(net.minecraft.init.Items.field_151121_aF));
        ui.back(() -> st.mode = 0);

        // The input is trimmed when stored and limited to 400 characters.
        ui.field("Шаг", "Enter — проверить", st.raw, v -> st.raw = v.trim()).max(400);
        // Empty text still yields an error value, but the check below hides the note for it. Lines
        // starting with # skip validation.
        String err = st.raw.isEmpty() ? "пусто" : (st.raw.startsWith("#") ? null : ScriptManager.validate(st.raw));
        if (!st.raw.isEmpty()) {
            ui.note(err == null ? 2 : 3, err == null ? "Понятно: " + StepCatalog.describe(st.raw) : "Ошибка: " + err);
        }
        ui.buttons().add(st.help ? "Скрыть справку" : "Справка по шагам", 0, () -> st.help = !st.help);
        if (st.help) {
            ui.text("&7Основные: &fmsg&7, &ftitle заголовок|подзаголовок&7, &factionbar&7, &fsound id&7, &fwait 2s&7, &fcmd команда&7, &fpcmd&7, &ftp x y z&7, &ftpworld мир&7, &factivate имя&7, &frequire role id&7, &frun сценарий&7, &fstop&7. Подстановки: %player%, %money%, %var:имя%.");
            for (String h : ScriptSteps.help()) ui.text("&8• &f" + h);
        }

        ui.footer("Отмена", 0, () -> st.mode = 0);
        ui.footer("Готово", 2, () -> {
            // This mirrors the preview check, but empty input gets its own message and blocks
            // saving. A # comment line is saved without validation.
            String e = st.raw.isEmpty() ? "пустой шаг" : (st.raw.startsWith("#") ? null : ScriptManager.validate(st.raw));
            if (e != null) throw new UiError(e);
            // The index from edit, or the -1 set by "Текстом", decides whether this replaces a
            // step or appends one.
            put(st, st.raw);
            st.mode = 0;
        });
    }
}
