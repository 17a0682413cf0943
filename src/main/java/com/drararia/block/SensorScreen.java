/*
 * Settings screen for a player sensor that gives a redstone signal when players are near. It is
 * rebuilt every second, so the bar follows the live output. The owner or an admin may view it.
 * Each control writes directly to the tile, which is fetched again from the stored position.
 */
package com.drararia.block;

import com.drararia.role.Role;
import com.drararia.role.RoleManager;
import com.drararia.tile.TilePlayerSensor;
import com.drararia.ui.Ui;
import com.drararia.ui.UiIcons;
import com.drararia.ui.UiScreen;
import com.drararia.util.Perms;

import java.util.List;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;

/** Меню датчика игрока — редстоун-сигнал, когда рядом игрок. */
public class SensorScreen extends UiScreen {

    /**
     * Block position of the sensor; tile() resolves it again on every call.
     */
    private final BlockPos pos;

    public SensorScreen(EntityPlayerMP player, BlockPos pos) {
        super(player);
        this.pos = pos.func_185334_h();
    }

    /**
     * Returns null once the block is no longer a TilePlayerSensor.
     */
    private TilePlayerSensor tile() {
        TileEntity te = player.field_70170_p.func_175625_s(pos);
        return te instanceof TilePlayerSensor ? (TilePlayerSensor) te : null;
    }

    @Override
    protected boolean canView() {
        TilePlayerSensor s = tile();
        // If the player's func_110124_au does not equal the stored owner, only admins pass.
        return s != null && (player.func_110124_au().equals(s.getOwner()) || Perms.isAdmin(player));
    }

    @Override
    protected int refreshSeconds() {
        return 1; // обновляем полоску сигнала раз в секунду
    }

    @Override
    protected void build(Ui ui) {
        ui.title("Датчик игрока").icon(UiIcons.power()).compact();

        TilePlayerSensor s = tile();
        // The sensor may be broken between refreshes, so the screen falls back to a note.
        if (s == null) {
            ui.note(3, "Датчика здесь больше нет.");
            return;
        }

        ui.note(1, "Даёт редстоун-сигнал, когда рядом игрок. Роли ниже — фильтр (необязательно).");

        // === Уровень сигнала сейчас ===
        ui.bar("Сигнал сейчас: " + s.getOutput(), s.getOutput(), 15.0, 3);

        // === Радиус ===
        ui.number("Радиус", "От 1 до 16 блоков",
                s.getRadius(), 1L, 16L, v -> s.setRadius((int) v));

        // === Режим сигнала: листаем nextMode до выбранного ===
        String mode = s.getMode();
        // The mode has no direct setter, so nextMode is called until getMode matches the choice;
        // at most three calls, and none if the choice is already current.
        ui.select("Сигнал", "", mode, v -> {
            for (int i = 0; i < 3 && !v.equals(s.getMode()); i++) s.nextMode();
        })
                .option("any", "15, если рядом кто-то есть", "")
                .option("count", "Число игроков", "")
                .option("distance", "Чем ближе, тем сильнее", "");

        // === Роли ===
        ui.select("Роли", "", s.isInvert() ? "without" : "with",
                v -> s.setInvert("without".equals(v)))
                .option("with", "Реагирует на игроков с выбранными ролями",
                        "если роли не выбраны — на всех")
                .option("without", "Реагирует на игроков БЕЗ выбранных ролей", "");

        // Roles come from RoleManager.all() on every rebuild, so the toggles follow roles created
        // or deleted meanwhile.
        List<Role> roles = RoleManager.all();
        for (Role role : roles) {
            ui.toggle(role.title(), "&8" + role.id, s.getRoles().contains(role.id), on -> {
                // toggleRole flips membership, so it is called only when the current state differs
                // from the requested one.
                if (s.getRoles().contains(role.id) != on) s.toggleRole(role.id);
            });
        }
    }
}
