/*
 * Edits the role barrier tile at pos through a six-row menu. Slots 0 to 44 list roles from
 * RoleManager, and a click toggles a role on the tile. The bottom row switches between letting in
 * only the selected roles and keeping them out, copies the settings to touching barriers, and
 * closes the menu. buildButtons and onButton each fetch the tile and the role list anew, so slot i
 * maps to role i only while RoleManager.all keeps its order.
 */
package com.drararia.block;

import com.drararia.menu.ChestMenu;
import com.drararia.menu.Icons;
import com.drararia.role.Role;
import com.drararia.role.RoleManager;
import com.drararia.tile.TileRoleBarrier;
import com.drararia.util.ChatUtil;
import com.drararia.util.Perms;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.inventory.ClickType;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;

/** Настройка роль-барьера — кликабельные ячейки = роли из RoleManager. */
public class RoleBarrierMenu extends ChestMenu {

    /** Предел числа просмотренных барьеров за один клик «ко всей стене». */
    private static final int MAX_CONNECTED = 4096;

    private final BlockPos pos;

    public RoleBarrierMenu(EntityPlayerMP player, BlockPos pos) {
        super(player, "Барьер ролей", 6);
        this.pos = pos.func_185334_h();
    }

    private TileRoleBarrier tile() {
        TileEntity te = player.field_70170_p.func_175625_s(pos);
        return te instanceof TileRoleBarrier ? (TileRoleBarrier) te : null;
    }

    @Override
    protected void buildButtons() {
        for (int i = 0; i < topSize; i++) setButton(i, ItemStack.field_190927_a);
        fillRow(5, Icons.filler());

        TileRoleBarrier te = tile();
        // If the barrier was broken while the menu was open, only the notice and the close button
        // are drawn, so no stale role buttons remain.
        if (te == null) {
            setButton(22, Icons.red("&cБарьер сломан"));
            setButton(53, Icons.close());
            return;
        }

        // слоты 0..44 — роли из RoleManager
        List<Role> roles = RoleManager.all();
        // Only the first 45 roles get a button. Any further roles cannot be toggled from this
        // menu.
        for (int i = 0; i < roles.size() && i < 45; i++) {
            Role role = roles.get(i);
            boolean on = te.getRoles().contains(role.id);
            ItemStack icon = Icons.of(Items.field_151057_cb,
                (on ? "&a✔ " : "&7") + role.title(),
                new String[]{"&7id: &f" + role.id,
                on ? "&eКлик — убрать" : "&eКлик — выбрать"});
            if (on) Icons.glint(icon);
            setButton(i, icon);
        }

        if (roles.isEmpty()) {
            setButton(22, Icons.of(Items.field_151121_aF, "&7Ролей пока нет",
                new String[]{"&fСоздать: /role create <id> <название>"}));
        }

        // режим
        setButton(45, Icons.of(Items.field_151100_aR, te.isInvert() ? 1 : 10,
            te.isInvert()
                ? "&cРежим: НЕ пускать выбранные роли"
                : "&aРежим: пускать только выбранные роли",
            new String[]{"&8Клик — сменить режим"}));

        // применить настройки ко всем соседним барьерам (стена целиком)
        setButton(47, Icons.of(Items.field_151061_bv,
            "&fПрименить ко всей стене",
            new String[]{"&7Те же настройки всем барьерам,",
            "&7которые касаются этого"}));

        // итог
        setButton(49, Icons.of(Items.field_151122_aG, "&6Барьер ролей",
            new String[]{"&7Игроки без нужной роли (и мобы) не проходят.",
            "&7Админы проходят всегда.",
            "&7Выбрано ролей: &f" + te.getRoles().size()
                + (te.getRoles().isEmpty() && !te.isInvert()
                    ? " &c(пока никого не пускает)" : "")}));

        setButton(53, Icons.close());
    }

    @Override
    protected void onButton(int slot, ClickType type, int dragType) {
        TileRoleBarrier te = tile();
        // Checked before any slot is handled: a missing barrier or a non-admin player just closes
        // the menu.
        if (te == null || !Perms.isAdmin(player)) { player.func_71053_j(); return; }

        if (slot == 53) { player.func_71053_j(); return; }
        if (slot == 45) { te.setInvert(!te.isInvert()); return; }

        // «ко всей стене» — разослать эту же конфигурацию по связанным барьерам
        if (slot == 47) {
            // The reported count leaves out this barrier itself.
            int n = applyConnected(te);
            ChatUtil.send(player, "&aНастройки применены к барьерам: &f" + n);
            return;
        }

        List<Role> roles = RoleManager.all();
        // The slot is used as an index into a freshly fetched role list, which matches the layout
        // buildButtons made from the same call.
        if (slot < 45 && slot < roles.size()) te.toggleRole(roles.get(slot).id);
    }

    /**
     * Применить настройки этого барьера ко всем связанным (смежным) барьерам —
     * чтобы стену из нескольких блоков настроить одним кликом.
     */
    private int applyConnected(TileRoleBarrier source) {
        // Breadth-first search over the six face neighbours, starting at pos. Marking pos as seen
        // up front means the source is never copied onto itself or counted.
        Set<BlockPos> seen = new HashSet<BlockPos>();
        Deque<BlockPos> queue = new ArrayDeque<BlockPos>();
        queue.add(pos);
        seen.add(pos);

        int count = 0;
        // Stops once 4096 positions are recorded. The check runs once per polled block, so a
        // single pass can add up to six more.
        while (!queue.isEmpty() && seen.size() < MAX_CONNECTED) {
            BlockPos p = queue.poll();
            for (EnumFacing side : EnumFacing.values()) {
                BlockPos next = p.func_177972_a(side);
                // Positions the world reports as not loaded are skipped, so the search does not
                // follow the wall into them. Positions that hold no barrier are never marked seen,
                // so they may be checked again from another barrier.
                if (seen.contains(next) || !player.field_70170_p.func_175667_e(next)) continue;
                TileEntity te = player.field_70170_p.func_175625_s(next);
                // Example: a straight row of three barriers clicked in the middle. The middle's
                // two neighbours are copied, giving count 2. Polling them finds only the middle,
                // which is already seen, so 2 is returned.
                if (te instanceof TileRoleBarrier) {
                    seen.add(next);
                    queue.add(next);
                    ((TileRoleBarrier) te).copyFrom(source);
                    count++;
                }
            }
        }
        return count;
    }
}
