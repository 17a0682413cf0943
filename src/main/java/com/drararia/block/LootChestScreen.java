/*
 * Admin-only settings screen for the loot chest at a position. It sets the chest's title and
 * whether it fills once per player or refills on a timer. It also opens template editing and
 * resets every player's personal copy. Changes go straight to the TileLootChest read at build
 * time, and template editing hands off to LootEditMenu.
 */
package com.drararia.block;

import com.drararia.content.LootStore;
import com.drararia.tile.TileLootChest;
import com.drararia.ui.Ui;
import com.drararia.ui.UiError;
import com.drararia.ui.UiIcons;
import com.drararia.ui.UiScreen;
import com.drararia.util.Perms;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;

/** Настройка сундука добычи. */
public class LootChestScreen extends UiScreen {

    private final BlockPos pos;

    public LootChestScreen(EntityPlayerMP player, BlockPos pos) {
        super(player);
        this.pos = pos.func_185334_h();
    }

    private TileLootChest tile() {
        TileEntity te = player.field_70170_p.func_175625_s(pos);
        return te instanceof TileLootChest ? (TileLootChest) te : null;
    }

    @Override
    protected boolean canView() {
        // Closes for non-admins and once the chest is removed.
        return Perms.isAdmin(player) && tile() != null;
    }

    @Override
    protected void build(Ui ui) {
        ui.title("Сундук добычи").icon(UiIcons.vending()).compact();

        TileLootChest chest = tile();
        if (chest == null) {
            ui.note(3, "Сундука здесь больше нет.");
            return;
        }

        ui.note(1, "Положи предметы в образец — каждый игрок получит свою копию. "
                + "Сам образец игроки не видят.");
        ui.field("Название", "Показывается в заголовке сундука", chest.getName(),
                v -> { chest.setName(v); chest.func_70296_d(); }).max(48);

        boolean once = "once".equals(chest.getMode());
        ui.select("Режим", "", once ? "once" : "refill", v -> {
            boolean wantOnce = "once".equals(v);
            // toggleMode flips the mode, so it runs only when the chosen mode differs from the
            // current one.
            if (wantOnce != "once".equals(chest.getMode())) chest.toggleMode();
        })
                .option("once", "Один раз на игрока", "забрал — больше не наполняется")
                .option("refill", "Пополняется", "через заданное время снова полный");
        // Shown only when the mode read at build time is refill. The range runs from 1 to 525600
        // minutes, which is 365 days.
        if (!once)
            ui.number("Пополнение через (минут)", "", chest.getRefillMinutes(), 1L, 525600L,
                    v -> chest.setRefillMinutes((int) v));

        // The header marks an empty template in yellow.
        ui.header("Образец", chest.isTemplateEmpty() ? "&eпустой" : "");
        Ui.Buttons b = ui.buttons();
        b.add("Изменить образец", 1, () -> {
            // Checks the tile again, since the chest may have been broken after the screen was
            // built.
            if (tile() == null) throw new UiError("Сундука здесь больше нет.");
            new LootEditMenu(player, pos).open();
        }).tip("Откроется сундук на 27 слотов: положи туда добычу");
        b.add("Выдать заново всем", 4, () -> {
            // Uses the id of the chest captured at build time, and runs only after the confirm
            // prompt.
            LootStore.resetAll(chest.getChestId());
            toast("Личные копии сброшены — добыча снова доступна всем.");
        }).confirm("Сбросить личные копии у всех игроков — каждый получит добычу снова?");
    }
}
