/*
 * Lists a subworld's instance dimensions, meaning the entries of SubworldRegistry.dimsOf for which
 * isInstance holds, with the most recently opened first, in pages of 36. A left click teleports
 * the admin there, and a right click calls SubworldBorder.expand and reports the result. A
 * Shift-click deletes the world only on a second, confirming Shift-click. The armedDim and
 * armedUntil fields carry that confirmation between clicks and into buildButtons, which relabels
 * the armed entry in red. buildButtons and onButton each rebuild the sorted list to turn a slot
 * into an entry.
 */
package com.drararia.subworld.menu;

import com.drararia.menu.ChestMenu;
import com.drararia.menu.Icons;
import com.drararia.subworld.Subworld;
import com.drararia.subworld.SubworldBorder;
import com.drararia.subworld.SubworldDim;
import com.drararia.subworld.SubworldManager;
import com.drararia.subworld.SubworldRegistry;
import com.drararia.subworld.SubworldTeams;
import com.drararia.subworld.SubworldTeleport;
import com.drararia.util.ChatUtil;
import com.drararia.util.Fmt;
import com.drararia.util.Perms;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.inventory.ClickType;
import net.minecraft.item.ItemStack;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.DimensionManager;

/** Локальные миры внутри подмира. */
public class InstancesMenu extends SubMenu {

    private final String id;
    private int page;
    /**
     * Integer.MIN_VALUE means nothing is armed; any other value is the dim number waiting for a
     * second Shift-click.
     */
    private int armedDim = Integer.MIN_VALUE;
    /**
     * Holds the value from arm() for the armed dim; armed() checks it when drawing and confirmed()
     * checks it when clicking.
     */
    private long armedUntil;

    public InstancesMenu(EntityPlayerMP player, String id, int page) {
        super(player, "Миры команд: " + id, 6);
        this.id = id;
        this.page = page;
    }

    @Override protected ChestMenu reopen(EntityPlayerMP who) { return new InstancesMenu(who, id, page); }

    private List<SubworldDim> list() {
        List<SubworldDim> out = new ArrayList<SubworldDim>();
        for (SubworldDim d : SubworldRegistry.dimsOf(id)) if (d.isInstance()) out.add(d);
        // Comparing b to a gives descending order, so a lastUsed of 200 sorts above 100.
        out.sort((a, b) -> Long.compare(b.lastUsed, a.lastUsed));   // недавно открытые — выше
        return out;
    }

    @Override
    protected void buildButtons() {
        for (int i = 0; i < topSize; i++) setButton(i, ItemStack.field_190927_a);
        fillRow(0, filler());
        fillRow(5, filler());
        Subworld sw = SubworldRegistry.get(id);

        List<SubworldDim> list = list();
        setButton(4, Icons.of(Items.field_151148_bJ, "&6Локальные миры: "
                + (sw == null ? id : sw.name) + " &7(" + list.size() + ")", new String[]{
                "&8ЛКМ — телепорт, ПКМ — расширить барьер на шаг,",
                "&8Shift+ЛКМ дважды — удалить мир"}));

        page = Math.min(page, pages(list.size(), 36) - 1);
        for (int i = 0; i < 36 && page * 36 + i < list.size(); i++) {
            SubworldDim d = list.get(page * 36 + i);
            // A non-null world means the dimension is loaded; the icon and the player count depend
            // on it.
            WorldServer w = DimensionManager.getWorld(d.dim);
            // Only the entry whose dim matches armedDim, and whose arming still passes armed(),
            // gets the warning title.
            boolean armed = armedDim == d.dim && armed(armedUntil);
            ItemStack icon = Icons.of(w != null ? Items.field_151098_aY : Items.field_151148_bJ,
                    (armed ? "&c&lЕщё раз Shift+ЛКМ — удалить " : "&e") + SubworldTeams.ownerName(d.owner)
                    + " &7— &f" + d.saveName, new String[]{
                    "&7Измерение: &f" + d.dim + (w != null ? " &a(загружен, игроков: "
                            + w.field_73010_i.size() + ")" : ""),
                    "&7Барьер: &f" + (d.border > 0 ? d.border : "нет"),
                    "&7Гостей: &f" + d.guests.size(),
                    "&7Создан: &f" + Fmt.timestamp(d.created),
                    "&7Был открыт: &f" + Fmt.timestamp(d.lastUsed),
                    "&7Версия шаблона: &f" + d.templateVersion});
            setButton(9 + i, icon);
        }

        if (page > 0) setButton(48, Icons.arrowLeft("&eНазад"));
        if (page < pages(list.size(), 36) - 1) setButton(50, Icons.arrowRight("&eДальше"));
        setButton(45, Icons.back());
        setButton(53, Icons.close());
    }

    @Override
    protected void onButton(int slot, ClickType type, int dragType) {
        if (!Perms.isAdmin(player)) { player.func_71053_j(); return; }
        boolean shift = type == ClickType.QUICK_MOVE;
        // A right click is a PICKUP click with dragType 1; every other non-shift click falls
        // through to the teleport.
        boolean right = type == ClickType.PICKUP && dragType == 1;

        switch (slot) {
            case 45: new SubworldEditMenu(player, id, SubworldEditMenu.Page.MAIN).open(); return;
            case 48: if (page > 0) page--; return;
            case 50: page++; return;
            case 53: player.func_71053_j(); return;
        }
        List<SubworldDim> list = list();
        int index = page * 36 + slot - 9;
        if (slot < 9 || slot >= 45 || index < 0 || index >= list.size()) return;
        SubworldDim d = list.get(index);

        if (shift) {
            // A Shift-click on a different world, or one where confirmed() fails, re-arms for this
            // world instead of deleting.
            if (armedDim == d.dim && confirmed(armedUntil)) {
                SubworldManager.deleteDim(d, "&eЭтот локальный мир удалён админом.");
                ChatUtil.send(player, "&aЛокальный мир удалён.");
                // Disarming here means the next Shift-click starts a fresh two-step confirmation.
                armedDim = Integer.MIN_VALUE;
            } else {
                armedDim = d.dim;
                armedUntil = arm();
            }
        } else if (right) {
            // A negative result means the world has no barrier; otherwise r is reported as the
            // barrier value.
            int r = SubworldBorder.expand(d, 0);
            ChatUtil.send(player, r < 0 ? "&cУ этого мира нет барьера." : "&aБарьер: &f" + r);
        } else {
            // The menu is closed before the teleport, with the same call the close button uses.
            player.func_71053_j();
            SubworldTeleport.teleportTo(player, d, false, null);
        }
    }
}
