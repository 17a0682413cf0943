/*
 * Lets admins choose which roles a role barrier lets through, and copy those settings to every
 * barrier touching it. The tile is fetched again from the stored position on every check and
 * rebuild, and each control writes straight to that tile. An invert flag switches the meaning of
 * the selected roles between "only these may pass" and "everyone but these may pass". The wall
 * action walks face-adjacent barriers breadth-first and copies the source settings onto each one.
 */
package com.drararia.block;

import com.drararia.role.Role;
import com.drararia.role.RoleManager;
import com.drararia.tile.TileRoleBarrier;
import com.drararia.ui.Ui;
import com.drararia.ui.UiIcons;
import com.drararia.ui.UiScreen;
import com.drararia.util.Perms;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;

/** Меню барьера — какие роли пускать. */
public class RoleBarrierScreen extends UiScreen {

    /** Лимит обхода для «Применить ко всей стене». */
    private static final int MAX_CONNECTED = 4096;

    /**
     * Block position of the barrier; tile() resolves it again on every call.
     */
    private final BlockPos pos;

    public RoleBarrierScreen(EntityPlayerMP player, BlockPos pos) {
        super(player);
        this.pos = pos.func_185334_h();
    }

    /**
     * Returns null once the block is no longer a TileRoleBarrier, so callers must check for it.
     */
    private TileRoleBarrier tile() {
        TileEntity te = player.field_70170_p.func_175625_s(pos);
        return te instanceof TileRoleBarrier ? (TileRoleBarrier) te : null;
    }

    /**
     * Both conditions are needed: a non-admin, or an admin looking at a broken barrier, cannot
     * view the menu.
     */
    @Override
    protected boolean canView() {
        // Только для админов
        return Perms.isAdmin(player) && tile() != null;
    }

    @Override
    protected void build(Ui ui) {
        ui.title("Барьер ролей").icon(UiIcons.role()).compact();

        TileRoleBarrier te = tile();
        // The barrier can be broken while the menu is open, so a rebuild shows a note instead of
        // controls.
        if (te == null) {
            ui.note(3, "Барьер сломан.");
            return;
        }

        ui.note(1, "Игроки без нужной роли (и мобы) не проходят сквозь барьер."
                + " Админы проходят всегда.");

        // === Режим: пускать только выбранных или всех кроме них ===
        ui.select("Режим", "", te.isInvert() ? "deny" : "allow", v -> te.setInvert("deny".equals(v)))
                .option("allow", "Пускать только выбранные роли",
                        "остальных не пускать")
                .option("deny", "НЕ пускать выбранные роли",
                        "остальных пускать");

        // === Роли для проверки ===
        List<Role> roles = RoleManager.all();
        // The count is the size of the tile's own role set, not the number of matching entries in
        // RoleManager.all().
        ui.header("Роли", te.getRoles().size() + " выбрано");
        if (roles.isEmpty()) {
            ui.note(4, "Ролей пока нет — создай их: админ-панель → «Роли и теги».");
        }
        // Warns only in allow mode, because in deny mode an empty set excludes no one.
        if (te.getRoles().isEmpty() && !te.isInvert()) {
            ui.note(4, "Ни одна роль не выбрана — барьер пока никого не пускает.");
        }
        for (Role role : roles) {
            ui.toggle(role.title(), "&8" + role.id,
                    te.getRoles().contains(role.id), on -> {
                        // toggleRole flips membership, so it is called only when the current state
                        // differs from the wanted one; a repeated callback with the same value
                        // then changes nothing.
                        if (te.getRoles().contains(role.id) != on) te.toggleRole(role.id);
                    });
        }

        // === Действия ===
        ui.buttons().add("Применить ко всей стене", 1,
                () -> toast("Настройки применены к барьерам: " + applyConnected(te)))
                .tip("Те же настройки всем барьерам, которые касаются этого");
    }

    /** Переносит настройки на все соединённые барьеры. Возвращает их число. */
    private int applyConnected(TileRoleBarrier source) {
        // Breadth-first flood fill from this barrier through its six face neighbours; only barrier
        // tiles are marked seen and queued, so the walk follows the wall itself.
        Set<BlockPos> seen = new HashSet<>();
        Deque<BlockPos> queue = new ArrayDeque<>();
        // The start is seen but not counted and not copied onto itself; for three barriers in a
        // row, clicking the middle one returns 2.
        queue.add(pos);
        seen.add(pos);
        int count = 0;
        // The limit is checked once per dequeued block, so one step can still add up to six more
        // positions past 4096.
        while (!queue.isEmpty() && seen.size() < MAX_CONNECTED) {
            BlockPos p = queue.poll();
            for (EnumFacing side : EnumFacing.values()) {
                BlockPos next = p.func_177972_a(side);
                // Neighbours for which func_175667_e is false are skipped without being marked
                // seen, so another barrier can test them again.
                if (seen.contains(next) || !player.field_70170_p.func_175667_e(next)) continue;
                TileEntity te = player.field_70170_p.func_175625_s(next);
                if (te instanceof TileRoleBarrier) {
                    seen.add(next);
                    queue.add(next);
                    ((TileRoleBarrier) te).copyFrom(source);
                    count++;
                }
            }
        }
        // Number of other barriers changed, shown in the toast.
        return count;
    }
}
