/*
 * Admin-only screen for managing custom windows. build() renders a template picker and an id field
 * that creates a window and opens the designer, a row per existing window with designer and
 * preview buttons, and a delete button per window. The chosen template is kept in a field, so it
 * survives each rebuild of the screen.
 */
package com.drararia.gui;

import com.drararia.ui.Ui;
import com.drararia.ui.UiError;
import com.drararia.ui.UiScreen;
import com.drararia.util.Perms;

import java.util.Map;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;

/** The list of custom windows + creation by template + deletion. */
public class GuiListScreen extends UiScreen {

    /**
     * The template picked in the selector, with "Пустое" chosen first; the create field reads it
     * when Enter is pressed.
     */
    private String template = "Пустое";

    public GuiListScreen(EntityPlayerMP p) { super(p); }

    @Override protected boolean canView() { return Perms.isAdmin(player); }

    @Override protected void build(Ui ui) {
        ui.title("Окна (GUI)").icon(new ItemStack(Items.field_151159_an));
        ui.text("&7Свои окна рисуются в визуальном дизайнере: перетаскиваешь кнопки, "
                + "текст, предметы и картинки прямо на окно, тянешь за уголки, цвета — палитрой. "
                + "Открыть окно игроку: шаг &fgui <id>&7, команда &f/gui open <id> <ник|@a>&7, "
                + "кнопка 3D-панели, NPC или меню ESC.");

        ui.header("Новое окно");
        Map<String, CustomGui> templates = GuiTemplates.all();
        // The callback only stores the choice; nothing is created until an id is entered.
        Ui.Select sel = ui.select("Шаблон", "С чего начать", template, v -> template = v);
        for (String k : templates.keySet()) sel.option(k, k);
        ui.field("Создать", "id окна — Enter", "", v -> {
            // The window is made from the template currently selected, and its designer opens at
            // once under the id that was assigned.
            CustomGui g = GuiManager.create(v, templates.get(template));
            GuiManager.design(player, g.id);
        }).placeholder("shop").max(32);

        ui.header("Окна", GuiManager.all().size() + "");
        for (CustomGui g : GuiManager.all()) {
            Ui.Row row = ui.row(new ItemStack(Items.field_151159_an),
                    "&f" + g.id + (g.title.isEmpty() ? "" : " &7— " + g.title))
                    .line("&7" + g.width + "×" + g.height + " · элементов: " + g.elements.size())
                    .onClick(() -> GuiManager.design(player, g.id));
            row.button("✎ Дизайнер", 2, () -> GuiManager.design(player, g.id));
            row.button("▶", 1, () -> GuiManager.open(player, g.id)).tip("Открыть себе — проверить");
        }
        if (GuiManager.all().isEmpty()) ui.note(1, "Окон пока нет — выбери шаблон и введи id.");

        ui.header("Удалить");
        for (CustomGui g : GuiManager.all()) {
            ui.buttons().add("✕ " + g.id, 3, () -> {
                // The button may come from a screen drawn before another admin deleted the window;
                // the check turns that case into an error message instead of a second deletion.
                if (GuiManager.get(g.id) == null) throw new UiError("Уже удалено.");
                GuiManager.delete(g);
            }).confirm("Удалить окно «" + g.id + "»?");
        }
    }
}
