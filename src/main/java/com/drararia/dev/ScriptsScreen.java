/*
 * Admin-only screen that lists scripts, creates new ones and edits a chosen script's description,
 * parallel-run flag and steps. Each build picks its mode from the remembered script name: while
 * that name still resolves to a script the editor is drawn, otherwise the list. Every edit updates
 * the live script object and saves through ScriptManager right away.
 */
package com.drararia.dev;

import com.drararia.script.Script;
import com.drararia.script.ScriptManager;
import com.drararia.script.ScriptRunner;
import com.drararia.ui.Ui;
import com.drararia.ui.UiError;
import com.drararia.ui.UiScreen;
import com.drararia.util.Perms;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;

/**
 * Экран сценариев. Редактор шагов — общий {@link StepsEditor}.
 */
public class ScriptsScreen extends UiScreen {

    /**
     * Name of the script open in the editor, or null for the list; it is resolved again on every
     * build.
     */
    @Nullable
    private String editing;
    /**
     * Step-editor state kept across rebuilds so an open step dialog survives redraws.
     */
    private final StepsEditor.State steps = new StepsEditor.State();

    public ScriptsScreen(EntityPlayerMP player) {
        super(player);
    }

    @Override
    protected boolean canView() {
        return Perms.isAdmin(player);
    }

    @Override
    protected void build(Ui ui) {
        // A name that no longer resolves, for example after deletion, falls through to the list
        // and is cleared below.
        Script s = editing == null ? null : ScriptManager.get(editing);
        if (s != null) {
            edit(ui, s);
            return;
        }
        editing = null;
        ui.title("Сценарии").icon(new ItemStack(Items.field_151099_bA));
        ui.back(() -> new DevScreen(player).open());
        ui.text("&7Сценарий — цепочка шагов. Запускается зонами, кнопками, NPC, "
                + "меню, квестами, событиями и командой &f/script run <имя> <ник>&7.");
        // A successful create opens the new script in the editor on the next build; a null result
        // means the name was rejected.
        ui.field("Новый сценарий", "Имя — Enter", "", v -> {
                    Script n = ScriptManager.create(v);
                    if (n == null) {
                        throw new UiError("Имя занято или неверное.");
                    }
                    editing = n.name;
                })
                .placeholder("приветствие").max(48);

        ui.header("Сценарии", ScriptManager.all().size() + "");
        ui.search("поиск");
        // Rows show the description, or a step count such as "3 шаг." when it is empty.
        for (Script sc : ScriptManager.all()) {
            ui.row(new ItemStack(Items.field_151121_aF), "&f" + sc.name)
                    .line("&7" + (sc.description.isEmpty()
                            ? sc.steps.size() + " шаг." : sc.description))
                    .onClick(() -> editing = sc.name);
        }
    }

    private void edit(Ui ui, Script s) {
        // While the step editor has a dialog open it takes over the whole screen and the rest of
        // the editor is skipped.
        if (StepsEditor.modal(ui, player, steps)) {
            return;
        }
        ui.back(() -> editing = null);
        ui.title("Сценарий " + s.name).icon(new ItemStack(Items.field_151099_bA));
        ui.sideButton("Запустить на себе", new ItemStack(Items.field_151061_bv), 2,
                () -> {
                    ScriptRunner.start(player, s.name, "test");
                    toast("Запущено.");
                });
        ui.sideButton("Удалить", new ItemStack(Blocks.field_150335_W), 3, () -> {
            ScriptManager.delete(s.name);
            editing = null;
        }).confirm("Удалить сценарий «" + s.name + "»?");

        ui.field("Описание", "", s.description,
                v -> {
                    s.description = v.trim();
                    ScriptManager.save();
                }).clearable().max(200);
        ui.toggle("Можно запускать повторно, пока идёт", "", s.allowParallel,
                on -> {
                    s.allowParallel = on;
                    ScriptManager.save();
                });

        // The step editor edits the script's own step list in place and calls save after each
        // change.
        StepsEditor.build(ui, steps, "Шаги", s.steps, ScriptManager::save);
    }
}
