/*
 * Runs the once-a-second server jobs for this package and gives players a short damage shield
 * after they log in or respawn. The shield is a shared map from player UUID to an expiry time in
 * wall-clock milliseconds. Login and respawn set or reset it, the attack handler checks it, and
 * the ticker and logout handler clear it. The ticker also drives config reloads, the one-time bank
 * refund, orders, requests, salary time, and once a minute rank checks and saving the store.
 */
package com.drararia.extra;

import com.drararia.DraraRia;
import com.drararia.cc.CcRequests;
import com.drararia.economy.Orders;
import com.drararia.region.PortalGuard;
import com.drararia.util.PlayerUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.DamageSource;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;

/**
 * События новых механик: защита после входа/респавна и общий серверный тикер.
 */
public class ExtraEvents {

    /** UUID → момент, до которого действует защита после появления в мире. */
    private static final Map<UUID, Long> PROTECT = new HashMap<>();

    /**
     * Server tick counter that drives the once-a-second and once-a-minute work.
     */
    private static int tick;

    // ---- защита прибытия -------------------------------------------------

    public static void protectArrival(EntityPlayerMP player, boolean always) {
        // A non-positive duration turns the shield off completely.
        int sec = ExtraConfig.arrivalProtectSeconds;
        if (player == null || sec <= 0) {
            return;
        }
        // Multiplying by a long keeps large second values from overflowing int.
        long until = System.currentTimeMillis() + sec * 1000L;
        Long old = PROTECT.get(player.func_110124_au());
        // Without the always flag, an existing shield is only ever lengthened; with 10 s left, a
        // new 5 s request keeps the 10 s.
        if (always || old == null || old < until) {
            PROTECT.put(player.func_110124_au(), until);
        }
    }

    /** Снять защиту с игрока. */
    public static void unprotect(EntityPlayerMP player) {
        if (player != null) {
            PROTECT.remove(player.func_110124_au());
        }
    }

    public static boolean isProtected(EntityPlayerMP player) {
        Long until = PROTECT.get(player.func_110124_au());
        // A player with no entry, or whose expiry has passed, is unprotected.
        return until != null && until > System.currentTimeMillis();
    }

    /** Главный тикер: конфиг, возврат вкладов, заказы, запросы CC, снятие истёкших
     *  защит, учёт онлайна для зарплаты; раз в минуту — звания и сохранение. */
    public static void serverTick() {
        tick++;
        // With 20 ticks a second, the work below runs once per 20 calls.
        if (tick % 20 != 0) {
            return; // раз в секунду
        }
        try {
            ExtraConfig.tick();
            ExtraStore.refundClosedBank();
            Orders.tick();
            CcRequests.tick();
            // снять истёкшие защиты
            Iterator<Map.Entry<UUID, Long>> it = PROTECT.entrySet().iterator();
            long now = System.currentTimeMillis();
            while (it.hasNext()) {
                if (it.next().getValue() < now) {
                    it.remove();
                }
            }
            // секунда онлайна для зарплаты
            for (EntityPlayerMP p : PlayerUtil.allOnline()) {
                Salary.secondOnline(p);
            }
            // звания — раз в минуту
            if (tick % 1200 == 0) {
                for (EntityPlayerMP p : PlayerUtil.allOnline()) {
                    Ranks.check(p);
                }
            }
            // extras.json — раз в минуту, если грязный
            if (tick % 1200 == 0) {
                ExtraStore.saveIfDirty();
            }
        } catch (Throwable t) {
            DraraRia.LOG.error("Ошибка в новых механиках DraraRia", t);
        }
    }

    // ---- события ---------------------------------------------------------

    /** Защита отменяет входящий урон, кроме урона, действующего и в креативе. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onAttack(LivingAttackEvent event) {
        if (!(event.getEntityLiving() instanceof EntityPlayerMP)) {
            return;
        }
        EntityPlayerMP player = (EntityPlayerMP) event.getEntityLiving();
        DamageSource src = event.getSource();
        // Damage that still applies in creative mode is let through even when the shield is
        // active.
        if (src == null || src.func_76357_e()) {
            return; // такой урон защита не гасит
        }
        if (isProtected(player)) {
            // Cancelling the attack event stops the damage before it is applied.
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.player instanceof EntityPlayerMP) {
            EntityPlayerMP p = (EntityPlayerMP) event.player;
            PortalGuard.start(p);
            // On login the shield is reset to the full duration, even if a longer one was left.
            protectArrival(p, true);
            Ranks.check(p); // проверка званий при входе
        }
    }

    @SubscribeEvent
    public void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.player instanceof EntityPlayerMP) {
            EntityPlayerMP p = (EntityPlayerMP) event.player;
            PortalGuard.start(p);
            protectArrival(p, true);
        }
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // The entry is dropped on logout, so a stale shield does not carry over to the next login.
        PROTECT.remove(event.player.func_110124_au());
    }

    @SubscribeEvent
    public void onWorldSave(WorldEvent.Save event) {
        // Each world save also flushes the store if it has changes.
        ExtraStore.saveIfDirty();
    }
}
