/*
 * Builds an admin-only editor for one element of a stored window, found by window id and element
 * index. Every build reads the element from GuiManager and edits it in place, calling
 * GuiManager.saveAll after each change. The steps state and the condition map are fields, so they
 * persist from one build to the next.
 */
package com.drararia.gui;

import com.drararia.dev.ConditionCatalog;
import com.drararia.dev.ParamForm;
import com.drararia.dev.StepsEditor;
import com.drararia.ui.Ui;
import com.drararia.ui.UiScreen;
import com.drararia.util.Perms;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;

/** Редактор действий элемента окна — шаги, условие показа и подсказка. */
public class GuiStepsScreen extends UiScreen {

    private final String gui;
    private final int index;
    private final StepsEditor.State steps = new StepsEditor.State();
    private final Map<String, String> cond = new HashMap<>();

    public GuiStepsScreen(EntityPlayerMP player, String gui, int index) {
        super(player);
        this.gui = gui;
        this.index = index;
    }

    @Override protected boolean canView() { return Perms.isAdmin(player); }

    @Override
    protected void build(Ui ui) {
        // While the steps modal is open, it fills the screen itself, so this build adds nothing
        // more.
        if (StepsEditor.modal(ui, player, steps)) return;

        CustomGui g = GuiManager.get(gui);
        // The window may have been removed or shortened since the screen opened, so the index is
        // checked again on every build.
        if (g == null || index < 0 || index >= g.elements.size()) {
            ui.title("Окно не найдено");
            ui.buttons().add("Закрыть", 0, this::close);
            return;
        }
        CustomGui.El e = g.elements.get(index);

        ui.title("Действия элемента")
                .subtitle("&7" + g.id + " · " + e.kind + (e.text.isEmpty() ? "" : " «" + e.text + "»"))
                .icon(new ItemStack(Blocks.field_150430_aB));
        ui.back(() -> GuiManager.design(player, g.id));
        ui.sideButton("← В дизайнер", new ItemStack(Blocks.field_150462_ai), 2, () -> GuiManager.design(player, g.id));

        // === что делает нажатие ===
        boolean clickable = "button".equals(e.kind) || "item".equals(e.kind) || "image".equals(e.kind);
        if (clickable) {
            StepsEditor.build(ui, steps, "При нажатии", e.steps, GuiManager::saveAll);
            ui.header("Потом");
            // The stored values mean: empty keeps the window open, "close" closes it, and
            // "gui:<id>" opens another window. Every window except this one is offered.
            Ui.Select then = ui.select("После нажатия", "", e.then, v -> {
                e.then = v;
                GuiManager.saveAll();
            })
                    .option("", "Окно остаётся", "Обновится — увидишь новый баланс и переменные")
                    .option("close", "Закрыть окно", "");
            for (CustomGui x : GuiManager.all()) {
                if (x.id.equals(g.id)) continue; // само окно не предлагаем
                then.option("gui:" + x.id, "Открыть окно «" + x.id + "»", "");
            }
        } else {
            // Остальные элементы действий не имеют.
            ui.note(1, "Этот элемент не нажимается — шаги есть у кнопок, предметов и картинок.");
        }

        // === показывать при условии ===
        ui.header("Показывать");
        // Turning the toggle on seeds the condition "role vip". Turning it off clears the
        // condition, which also hides the form below.
        ui.toggle("Только при условии", "Кто не подходит — не увидит этот элемент", !e.condition.isEmpty(), on -> {
            e.condition = on ? "role vip" : "";
            GuiManager.saveAll();
        });
        if (!e.condition.isEmpty()) {
            // The form's value is kept under "c" and the value seen on the last build under "was".
            // If the element still holds "was", only the form can have changed it, so "c" is
            // copied back. For example, toggle on gives "role vip", the form sets c to "role
            // admin", and the next build stores "role admin". On the first build "was" is null,
            // the equals fails, and cond.get("c") is never reached. A change made elsewhere makes
            // "was" differ, so the element's value then overwrites the form.
            if (e.condition.equals(cond.get("was")) && !cond.get("c").equals(e.condition)) { e.condition = cond.get("c"); GuiManager.saveAll(); }
            cond.put("c", e.condition);
            cond.put("was", e.condition);
            ParamForm.condition(ui, player, "c", cond);
            ui.note(1, "Условие: " + ConditionCatalog.describe(e.condition));
        }

        // === подсказка ===
        ui.field("Подсказка при наведении", "", e.tooltip, v -> {
            e.tooltip = v;
            GuiManager.saveAll();
        }).clearable().max(200);
    }
}
