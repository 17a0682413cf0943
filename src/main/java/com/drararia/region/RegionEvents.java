/*
 * Drives the region system from Forge events. At the end of each server tick it advances scripts,
 * every fifth tick checks each online player against regions through RegionManager.tickPlayer, and
 * every twentieth tick draws nearby region outlines for admins holding a region wand. A left click
 * on a block with the wand lists the regions covering that block as clickable chat links. Logout
 * clears the per-player data held by RegionManager and PlayerPrefs. The tick counter is the only
 * state here, and all three schedules share it.
 */
package com.drararia.region;

import com.drararia.item.ItemRegionWand;
import com.drararia.prefs.PlayerPrefs;
import com.drararia.script.ScriptRunner;
import com.drararia.util.ChatUtil;
import com.drararia.util.Outline;
import com.drararia.util.Perms;
import com.drararia.util.PlayerUtil;
import com.drararia.util.Selection;

import java.util.List;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * События зон: тики, подсветка и просмотр зон кистью.
 */
public class RegionEvents {

    /**
     * Counts END phases only, so the modulo checks below run at 1 in 5 and 1 in 20 server ticks.
     */
    private int tick;

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Without this filter each tick would be counted twice, once per phase, and the intervals
        // would halve.
        if (event.phase != TickEvent.Phase.END) return;
        tick++;

        // Сценарии — каждый тик.
        ScriptRunner.tick();

        // Проверка попадания в зоны — раз в 5 тиков.
        if (tick % 5 == 0) {
            for (EntityPlayerMP player : PlayerUtil.allOnline()) {
                RegionManager.tickPlayer(player);
            }
        }

        // Подсветка зон для админа с кистью — раз в секунду.
        if (tick % 20 == 0) {
            for (EntityPlayerMP player : PlayerUtil.allOnline()) {
                // Players without a wand are skipped before the admin check, so most players cost
                // only the wand lookup.
                ItemRegionWand rw = wandOf(player);
                if (rw == null || !Perms.isAdmin(player)) continue;
                outline(player, rw);
            }
        }
    }

    /**
     * Checks the stack stored as main, then the one stored as off. If both hold a wand, the first
     * one wins.
     */
    private static ItemRegionWand wandOf(EntityPlayerMP player) {
        ItemStack main = player.func_184614_ca();
        if (main.func_77973_b() instanceof ItemRegionWand) return (ItemRegionWand) main.func_77973_b();
        ItemStack off = player.func_184592_cb();
        if (off.func_77973_b() instanceof ItemRegionWand) return (ItemRegionWand) off.func_77973_b();
        return null;
    }

    private static void outline(EntityPlayerMP player, ItemRegionWand rw) {
        // Each region's draw is capped at 300 blocks and the frame at 900 in total. If every call
        // uses its full cap, three regions exhaust the frame.
        int budget = 900; // лимит блоков за outline-кадр
        for (Region r : RegionManager.inDim(player.field_71093_bK)) {
            if (budget <= 0) break;
            double cx = (r.minX + r.maxX) / 2.0;
            double cz = (r.minZ + r.maxZ) / 2.0;
            // A region is drawn only when its centre lies within 96 blocks on both X and Z, a
            // square rather than a circle. For example, with minX 0 and maxX 10 the centre is 5.0.
            if (Math.abs(cx - player.field_70165_t) > 96 || Math.abs(cz - player.field_70161_v) > 96) continue;
            float red = r.isPortal() ? 0.7f : 1f;
            float green = r.isPortal() ? 0.2f : 0.9f;
            float blue = r.isPortal() ? 1f : 0f;
            // Disabled regions are drawn grey whatever their kind, overriding the portal and zone
            // colours chosen just above.
            if (!r.enabled) { red = green = blue = 0.4f; }
            // The value returned by Outline.blocks is subtracted from the budget, and the loop
            // stops once the budget reaches zero or below.
            budget -= Outline.blocks(player, r.min(), r.max(), red, green, blue, Math.min(budget, 300));
        }
        // Текущее выделение
        Selection.Sel sel = Selection.get(player.func_110124_au(), rw.tool());
        // A selection in another dimension is not drawn. A complete one is outlined green, and a
        // partial one marks only its first point in white.
        if (sel != null && sel.dim == player.field_71093_bK) {
            if (sel.complete()) {
                Outline.blocks(player, sel.min(), sel.max(), 0.2f, 1f, 0.2f, 300);
            } else {
                Outline.block(player, sel.first, 1f, 1f, 1f);
            }
        }
    }

    /**
     * ЛКМ кистью по блоку: список зон и порталов в этой точке со ссылкой
     * на их настройку.
     */
    @SubscribeEvent
    public void onLeftClick(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getWorld().field_72995_K) return;
        if (!(event.getEntityPlayer() instanceof EntityPlayerMP)) return;
        if (!(event.getItemStack().func_77973_b() instanceof ItemRegionWand)) return;
        EntityPlayerMP player = (EntityPlayerMP) event.getEntityPlayer();
        // Cancelling the event stops the wand's left click from having its usual effect on the
        // block.
        event.setCanceled(true);

        // RegionManager.at tests the block's centre, so a region either covers the whole block or
        // misses it.
        List<Region> here = RegionManager.at(player.field_71093_bK, event.getPos());
        if (here.isEmpty()) {
            ChatUtil.actionBar(player, "&7Здесь нет зон и порталов");
            return;
        }
        for (Region r : here) {
            // Each line is a chat link that runs the portal or trigger menu command for that
            // region's name. For a portal with an empty target, "?" is shown.
            ChatUtil.send(player, ChatUtil.link("&e"
                    + (r.isPortal() ? "Портал " : "Зона ") + "&f" + r.name
                    + " &7" + r.describeArea()
                    + (r.isPortal() ? " → " + (r.target.isEmpty() ? "?" : r.target) : "")
                    + " &e[настроить]",
                    "/" + (r.isPortal() ? "portal" : "trigger") + " menu " + r.name, null));
        }
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        RegionManager.forget(event.player.func_110124_au());
        PlayerPrefs.forget(event.player.func_110124_au());
    }
}
