/*
 * Admin screen for DevManager's zones that picks one of two views on every build: the list with a
 * create form, or the editor for the zone whose name is in editing. A new zone's box comes from
 * the player's completed builder selection in the current dimension, or else from two corners
 * marked by standing on them. The editor changes the DevZone returned by DevManager directly and
 * calls saveZones after each change. Three StepsEditor states, one per step list, live as long as
 * the screen. Whichever of them has a modal open takes over the whole editor.
 */
package com.drararia.dev;

import com.drararia.ui.Ui;
import com.drararia.ui.UiError;
import com.drararia.ui.UiScreen;
import com.drararia.ui.UiUtil;
import com.drararia.util.Perms;
import com.drararia.util.Selection;
import com.drararia.world.WorldNames;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.util.math.BlockPos;

/** DEV-зоны: коробка в мире + шаги сценария на вход/выход/пребывание. */
public class DevZoneScreen extends UiScreen {

    /**
     * A name rather than a reference, looked up again on each build, so a zone that has been
     * removed sends the screen back to the list.
     */
    @Nullable private String editing;
    /**
     * Kept between builds until a zone is created from them.
     */
    private BlockPos corner1, corner2;

    private final StepsEditor.State enter = new StepsEditor.State();
    private final StepsEditor.State leave = new StepsEditor.State();
    private final StepsEditor.State stay = new StepsEditor.State();

    public DevZoneScreen(EntityPlayerMP player) { super(player); }

    public DevZoneScreen editZone(String name) { this.editing = name; return this; }

    @Override protected boolean canView() { return Perms.isAdmin(player); }

    @Override
    protected void build(Ui ui) {
        DevZone z = editing == null ? null : DevManager.zone(editing);
        if (z != null) { edit(ui, z); return; }
        // Clears a name whose zone no longer exists, so later builds stay on the list.
        editing = null;

        ui.title("Зоны разработчика").icon(new ItemStack(Items.field_151148_bJ));
        ui.back(() -> new DevScreen(player).open());
        ui.note(1, "Зона запускает шаги, когда игрок входит, выходит и пока он внутри. "
                + "&cКрасные&f — глобальные (во всех копиях мира, например в локальных мирах команд), "
                + "&9синие&f — только в этом мире.");

        ui.header("Новая зона");
        Selection.Sel sel = Selection.complete(player.func_110124_au(), "build", player.field_71093_bK);
        if (sel != null) {
            ui.text("&7Выделение строителя: &f" + sel.describe());
        } else {
            ui.text("&7Выдели область инструментом строителя (/dev → Инструменты) или отметь углы здесь.");
            // Corner buttons appear only when there is no selection. Each stores the block the
            // player stands on at click time, and its label changes to a tick once set.
            ui.buttons().add(corner1 == null ? "Угол 1 = здесь" : "Угол 1 ✔", 0,
                    () -> corner1 = new BlockPos(player))
                    .tip("Где ты стоишь");
            ui.buttons().add(corner2 == null ? "Угол 2 = здесь" : "Угол 2 ✔", 0,
                    () -> corner2 = new BlockPos(player));
        }
        ui.field("Создать зону", "Имя — Enter", "", v -> {
            // The selection read when the screen was built takes priority over marked corners.
            BlockPos p1 = sel != null ? sel.min() : corner1, p2 = sel != null ? sel.max() : corner2;
            if (p1 == null || p2 == null) throw new UiError("Сначала выдели область.");
            DevZone nz = DevManager.createZone(v, player.field_71093_bK, p1, p2);
            // createZone returns null for a taken or bad name, which is reported through UiError.
            if (nz == null) throw new UiError("Имя занято или неверное.");
            editing = nz.name; corner1 = corner2 = null;
        }).placeholder("вход_в_замок").max(48);

        ui.header("Зоны", DevManager.zones().size() + "");
        ui.search("поиск по имени");
        for (DevZone d : DevManager.zones()) {
            ui.row(new ItemStack(Blocks.field_150399_cn, 1, d.global() ? 14 : 11),
                    (d.global() ? "&c" : "&9") + d.name)
                    .line("&7" + WorldNames.displayName(d.dim) + " · " + d.minX + " " + d.minY + " " + d.minZ
                            + " → " + d.maxX + " " + d.maxY + " " + d.maxZ)
                    .line("&8вход " + d.onEnter.size() + ", выход " + d.onLeave.size()
                            + ", внутри " + d.onStay.size() + (d.enabled ? "" : " · выключена"))
                    .onClick(() -> editing = d.name);
        }
    }

    private void edit(Ui ui, DevZone z) {
        // Checked in the order enter, leave, stay. The first open modal is drawn alone, and the
        // rest of the editor is skipped.
        if (StepsEditor.modal(ui, player, enter)) return;
        if (StepsEditor.modal(ui, player, leave)) return;
        if (StepsEditor.modal(ui, player, stay)) return;
        ui.back(() -> editing = null);
        ui.title("Зона " + z.name).subtitle(z.global() ? "&cглобальная" : "&9локальная")
                .icon(new ItemStack(Items.field_151148_bJ));
        ui.sideButton("Телепорт", new ItemStack(Items.field_151079_bi), 1, () -> {
            close();
            // Centre of the box: with minX 10 and maxX 13, (10+13)/2.0+0.5 gives 12.0, the middle
            // of blocks 10 to 13. The y value is the floor block minY, and the last two arguments
            // are the player's current values.
            player.field_71135_a.func_147364_a((z.minX + z.maxX) / 2.0 + 0.5, z.minY,
                    (z.minZ + z.maxZ) / 2.0 + 0.5, player.field_70177_z, player.field_70125_A);
        });
        ui.sideButton("Рамка = выделение", new ItemStack(Items.field_151111_aL), 0, () -> {
            Selection.Sel sel = Selection.complete(player.func_110124_au(), "build", player.field_71093_bK);
            if (sel == null) throw new UiError("Нет готового выделения строителя.");
            z.minX = sel.min().func_177958_n(); z.minY = sel.min().func_177956_o(); z.minZ = sel.min().func_177952_p();
            z.maxX = sel.max().func_177958_n(); z.maxY = sel.max().func_177956_o(); z.maxZ = sel.max().func_177952_p();
            // normalize re-sorts min and max and keeps stayTicks at least 5 before saving.
            z.normalize(); DevManager.saveZones(); toast("Рамка обновлена.");
        });
        ui.sideButton("Удалить", new ItemStack(Blocks.field_150335_W), 3, () -> {
            DevManager.removeZone(z); editing = null;
        }).confirm("Удалить зону «" + z.name + "»?");

        ui.toggle("Включена", "", z.enabled, on -> { z.enabled = on; DevManager.saveZones(); });
        // Stored as the GLOBAL or LOCAL string; global() treats any value other than LOCAL as
        // global.
        ui.select("Область", "", z.scope, v -> { z.scope = v; DevManager.saveZones(); })
                .option(DevZone.GLOBAL, "&cГлобальная", "Во всех копиях мира (шаблон подмира → все локальные миры)")
                .option(DevZone.LOCAL, "&9Локальная", "Только в этом мире");
        ui.field("Описание", "", z.description, v -> {
            z.description = v.trim(); DevManager.saveZones();
        }).clearable().max(200);
        ui.field("Только роли", "id через запятую", UiUtil.join(z.roles), v -> {
            // The list is cleared and refilled in place from the comma-separated text.
            z.roles.clear(); z.roles.addAll(UiUtil.splitList(v)); DevManager.saveZones();
        }).clearable().max(200);
        // The bound of 5 to 72000 keeps the cast to int exact and matches the minimum of 5 that
        // normalize enforces.
        ui.number("«Внутри» каждые (тиков)", "", z.stayTicks, 5L, 72000L, v -> {
            z.stayTicks = (int) v; DevManager.saveZones();
        });

        // Each list is edited in place, with saveZones as the change callback.
        StepsEditor.build(ui, enter, "При входе", z.onEnter, DevManager::saveZones);
        StepsEditor.build(ui, leave, "При выходе", z.onLeave, DevManager::saveZones);
        StepsEditor.build(ui, stay, "Пока внутри", z.onStay, DevManager::saveZones);
    }
}
