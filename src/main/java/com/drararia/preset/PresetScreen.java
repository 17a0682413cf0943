/*
 * Admin-only screen for presets, rebuilt from scratch by build. It offers a button that places the
 * starter content, lists each saved preset with per-file counts plus apply and delete buttons, and
 * has a form for saving the current content. The name and structures fields keep the form's state
 * between rebuilds, and the save button reads both.
 */
package com.drararia.preset;

import com.drararia.ui.Ui;
import com.drararia.ui.UiScreen;
import com.drararia.ui.UiUtil;
import com.drararia.util.Perms;

import java.util.List;
import java.util.Map;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;

public class PresetScreen extends UiScreen {

    private String name = "";
    private boolean structures = true;

    public PresetScreen(EntityPlayerMP player) { super(player); }

    @Override
    protected boolean canView() { return Perms.isAdmin(player); }

    @Override
    protected void build(Ui ui) {
        ui.title("Пресеты")
                .icon(new ItemStack(Blocks.field_150477_bB));
        ui.text("&7Пресет — набор контента: свои меню, NPC, голограммы, катсцены, свои предметы " +
                "и структуры. Сохрани, перенеси папку &fworld/drararia/presets/имя&7 на другой " +
                "сервер и подключи. При подключении записи с тем же id заменяются, остальные остаются.");

        ui.header("Готовые");
        ui.row(new ItemStack(Items.field_151166_bC), "&fСтартовый набор")
                .line("&7Гид-NPC с диалогом и подарком, голограмма приветствия с онлайном, " +
                        "меню «Информация» в ESC — прямо здесь")
                .button("Поставить", 2, () -> {
                    PresetManager.starter(player);
                    toast("Готово: гид и голограмма рядом с тобой.");
                });

        // list is read once for the header count and again for the rows. Each row's contents call
        // reads the preset's files from disk on every rebuild.
        ui.header("Сохранённые", PresetManager.list().size() + "");
        for (String p : PresetManager.list()) {
            Map<String, Integer> c = PresetManager.contents(p);
            StringBuilder b = new StringBuilder();
            for (Map.Entry<String, Integer> e : c.entrySet()) {
                // contents only returns FILES keys or "structures", so any key not in FILES is the
                // structures folder.
                String t = PresetManager.FILES.containsKey(e.getKey())
                        ? PresetManager.FILES.get(e.getKey()) : "Структуры";
                b.append(b.length() > 0 ? ", " : "").append(t).append(": ").append(e.getValue());
            }
            // p is the folder name, so apply and delete act on exactly the preset shown in that
            // row.
            ui.row(new ItemStack(Blocks.field_150486_ae), "&f" + p)
                    .line("&7" + (b.length() == 0 ? "пусто" : b))
                    .button("Подключить", 2, () -> toast("Подключено записей: "
                            + PresetManager.apply(p)))
                            .confirm("Подключить «" + p + "»? Записи с теми же id будут заменены.")
                    .button("✕", 3, () -> PresetManager.delete(p))
                            .confirm("Удалить пресет «" + p + "»?");
        }

        ui.header("Сохранить текущее");
        // The value is trimmed, so a name made only of spaces becomes empty and falls back to the
        // numbered default. The 40-character limit matches save's name rule.
        ui.field("Имя", "", name, v -> name = v.trim()).placeholder("мой_сервер").max(40);
        ui.toggle("Со структурами", "Библиотека стройки", structures, on -> structures = on);
        ui.buttons().add("Сохранить", 2, () -> {
            // A blank name falls back to a numbered default, starting from how many presets
            // already exist and skipping numbers that are taken.
            List<String> taken = PresetManager.list();
            PresetManager.save(name.isEmpty()
                    ? UiUtil.numberedName("пресет_", taken.size(), taken::contains) : name, structures);
            toast("Сохранено.");
            // The field is cleared only when save returns. If save throws a UiError first, this
            // line is never reached and the typed name stays in the field.
            name = "";
        });
    }
}
