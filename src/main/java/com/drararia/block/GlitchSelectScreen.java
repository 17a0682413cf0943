/*
 * Admin-only screen that chooses which lost-item categories the glitch chest at a position
 * accepts, with one toggle per entry of GlitchStorage.CATEGORIES. Each toggle starts from the
 * chest's current category set and calls chest.toggle only when the requested state differs from
 * it.
 */
package com.drararia.block;

import com.drararia.subworld.GlitchStorage;
import com.drararia.tile.TileGlitchChest;
import com.drararia.ui.Ui;
import com.drararia.ui.UiIcons;
import com.drararia.ui.UiScreen;
import com.drararia.util.Perms;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;

/**
 * Настройка глитч-сундука: какие виды пропавших предметов туда падают.
 * Сбор — у каждого игрока свой личный (GlitchStorage); сундук — его окно.
 */
public class GlitchSelectScreen extends UiScreen {

    private final BlockPos pos;

    public GlitchSelectScreen(EntityPlayerMP player, BlockPos pos) {
        super(player);
        this.pos = pos.func_185334_h();
    }

    private TileGlitchChest chest() {
        TileEntity te = player.field_70170_p.func_175625_s(pos);
        return te instanceof TileGlitchChest ? (TileGlitchChest) te : null;
    }

    @Override
    protected boolean canView() {
        // Closes for non-admins and once the chest is removed.
        return Perms.isAdmin(player) && chest() != null;
    }

    /**
     * Every category id other than edit, void and death gets the admin-given hint.
     */
    static String hint(String category) {
        switch (category) {
            case "edit":  return "Блоки игроков, снесённые публикацией шаблона";
            case "void":  return "Предметы, упавшие в бездну в подмирах";
            case "death": return "Выпавшее при смерти в мире с пометкой GLITCH";
            default:      return "Выданное админом: /subworld glitch give или админ-панель";
        }
    }

    @Override
    protected void build(Ui ui) {
        ui.title("GLITCH SELECT").subtitle("что показывает сундук").icon(UiIcons.glitch())
                .compact();

        TileGlitchChest chest = chest();
        if (chest == null) {
            ui.note(3, "Сундука здесь больше нет.");
            return;
        }

        ui.note(5, "Каждый игрок видит в сундуке свои вещи. Отметь, какие "
                + "виды пропавших предметов сюда попадают.");

        // The handler compares current membership with the requested state because toggle flips
        // rather than sets, so a repeated or stale click never inverts the setting.
        for (String c : GlitchStorage.CATEGORIES)
            ui.toggle(GlitchStorage.title(c), hint(c),
                    chest.categories().contains(c),
                    on -> { if (chest.categories().contains(c) != on) chest.toggle(c); });
    }
}
