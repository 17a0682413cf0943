/*
 * Shows a four-row chest menu for editing the player sensor at one block position. buildButtons
 * fills the top slots with filler and, if the sensor is still there, draws the radius controls,
 * signal mode, invert toggle, info book and up to 18 role toggles. onButton fetches the sensor
 * again, closes the menu unless the clicker is the owner or an admin, and maps the same slots to
 * the sensor's setters. Both methods index RoleManager.all() the same way, so slot 18 + i means
 * the i-th role only while that list keeps its order.
 */
package com.drararia.block;

import com.drararia.menu.ChestMenu;
import com.drararia.menu.Icons;
import com.drararia.role.Role;
import com.drararia.role.RoleManager;
import com.drararia.tile.TilePlayerSensor;
import com.drararia.util.Perms;

import java.util.List;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.inventory.ClickType;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;

/** Настройка датчика: радиус, режим сигнала, роли-цели, инверсия. */
public class SensorMenu extends ChestMenu {

    private final BlockPos pos;

    public SensorMenu(EntityPlayerMP player, BlockPos pos) {
        super(player, "Датчик игрока", 4);
        this.pos = pos.func_185334_h();
    }

    /**
     * Looks the tile up on every call, so a sensor broken or replaced while the menu is open gives
     * null instead of a stale object.
     */
    private TilePlayerSensor tile() {
        TileEntity te = player.field_70170_p.func_175625_s(pos);
        return te instanceof TilePlayerSensor ? (TilePlayerSensor) te : null;
    }

    @Override
    protected void buildButtons() {
        for (int i = 0; i < topSize; i++) setButton(i, Icons.filler());
        TilePlayerSensor s = tile();
        // With no sensor left, the menu shows only filler.
        if (s == null) return;

        setButton(1, Icons.red("&c− радиус"));
        setButton(2, Icons.of(Items.field_151111_aL, "&fРадиус: &e" + s.getRadius() + " бл.", new String[]{"&7от 1 до 16"}));
        setButton(3, Icons.green("&a+ радиус"));

        // Any mode other than "count" or "distance" gets the third label, so an unknown mode value
        // is shown as the "15 if someone is near" text.
        String mode = "count".equals(s.getMode()) ? "число игроков"
                : "distance".equals(s.getMode()) ? "чем ближе, тем сильнее" : "15, если рядом кто-то есть";
        setButton(5, Icons.of(Items.field_151137_ax, "&fСигнал: &e" + mode,
                new String[]{"&7Сейчас: &f" + s.getOutput(), "&8Клик — сменить режим"}));

        // The icon variant and the text both switch on the invert flag.
        setButton(7, Icons.of(Items.field_151100_aR, s.isInvert() ? 1 : 10,
                s.isInvert() ? "&cРеагирует на игроков БЕЗ выбранных ролей" : "&aРеагирует на игроков с выбранными ролями",
                new String[]{"&7Если роли не выбраны — на всех", "&8Клик — сменить"}));

        // роли-цели (слоты 18..)
        List<Role> roles = RoleManager.all();
        // Stops at 18 roles so the toggles fill slots 18 to 35, the same range onButton accepts.
        for (int i = 0; i < roles.size() && i < 18; i++) {
            Role r = roles.get(i);
            boolean on = s.getRoles().contains(r.id);
            ItemStack ico = Icons.of(Items.field_151057_cb, (on ? "&a✔ " : "&7") + r.title(), new String[]{on ? "&eКлик — убрать" : "&eКлик — выбрать"});
            if (on) Icons.glint(ico);
            setButton(18 + i, ico);
        }

        setButton(13, Icons.of(Items.field_151122_aG, "&6Датчик игрока",
                new String[]{"&7Даёт редстоун-сигнал, когда рядом игрок.", "&7Роли ниже — фильтр (необязательно)."}));
    }

    @Override
    protected void onButton(int slot, ClickType type, int dragType) {
        TilePlayerSensor s = tile();
        // An unauthorised click, or a click after the sensor is gone, closes the menu instead of
        // changing anything.
        if (s == null || !(player.func_110124_au().equals(s.getOwner()) || Perms.isAdmin(player))) { player.func_71053_j(); return; }
        if (slot == 1) s.setRadius(s.getRadius() - 1);
        else if (slot == 3) s.setRadius(s.getRadius() + 1);
        else if (slot == 5) s.nextMode();
        else if (slot == 7) s.setInvert(!s.isInvert());
        else if (slot >= 18 && slot < 36) {
            List<Role> roles = RoleManager.all();
            int idx = slot - 18;
            // Guards against the role list having shrunk since the buttons were drawn, so a click
            // on an empty slot does nothing.
            if (idx < roles.size()) s.toggleRole(roles.get(idx).id);
        }
    }
}
