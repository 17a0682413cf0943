package com.drararia.region;

import com.drararia.extra.ExtraConfig;
import com.drararia.extra.ExtraEvents;
import com.drararia.util.ChatUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;

/** Защита игрока от срабатывания портала сразу после телепорта: портал, в котором он появился,
 * не срабатывает до выхода из него, а остальные порталы ждут конца паузы. */
public final class PortalGuard {

    /**
     * Per-player state. The dimension starts at Integer.MIN_VALUE only until state() fills in the
     * player's current position.
     */
    private static final class State {
        int dim = Integer.MIN_VALUE;
        double x, y, z;
        long graceUntil;
        boolean lockNext;
        /** Порталы, в которых игрок появился. */
        final Set<String> arrival = new HashSet<>();
        /** Порталы, в которые игрок зашёл во время паузы. */
        final Set<String> deferred = new HashSet<>();
        /** Когда в последний раз показали подсказку. */
        long lastNotice;
    }

    /**
     * This is a plain HashMap with no locking, so it is only touched from code that calls it one
     * at a time; entries stay until forget() is called.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    private PortalGuard() {
    }

    private static State state(EntityPlayerMP player) {
        State s = STATES.get(player.func_110124_au());
        if (s == null) {
            s = new State();
            s.dim = player.field_71093_bK;
            s.x = player.field_70165_t;
            s.y = player.field_70163_u;
            s.z = player.field_70161_v;
            STATES.put(player.func_110124_au(), s);
        }
        return s;
    }

    /** Начинает паузу после телепорта. */
    public static void start(EntityPlayerMP player) {
        State s = state(player);
        long ms = Math.max(0, ExtraConfig.portalGraceSeconds) * 1000L;
        // The max keeps a longer pause that is already running, so a second teleport never
        // shortens it.
        s.graceUntil = Math.max(s.graceUntil, System.currentTimeMillis() + ms);
        s.lockNext = true;
        s.deferred.clear();
        // The pause settings here are the same as the ones observe() applies when it detects a
        // jump, so keep the two in step.
        ExtraEvents.protectArrival(player, false);
    }

    public static void forget(UUID player) {
        STATES.remove(player);
    }

    /** Сколько мс ещё длится пауза (0 — паузы нет). */
    public static long graceLeftMillis(EntityPlayerMP player) {
        State s = STATES.get(player.func_110124_au());
        return s == null ? 0L : Math.max(0L, s.graceUntil - System.currentTimeMillis());
    }

    /** {@code now} — имена зон, в которых сейчас находится игрок. */
    static void observe(EntityPlayerMP player, Set<String> now) {
        State s = state(player);
        // The threshold is never below 8 blocks; for example, with a limit of 8, a move of 9
        // blocks within one observation counts as a teleport.
        int limit = Math.max(8, ExtraConfig.teleportDetectBlocks);
        double dx = player.field_70165_t - s.x;
        double dy = player.field_70163_u - s.y;
        double dz = player.field_70161_v - s.z;
        // Смена измерения или скачок дальше порога считается телепортом.
        boolean jumped = s.dim != player.field_71093_bK || dx * dx + dy * dy + dz * dz > (double) limit * limit;
        s.dim = player.field_71093_bK;
        s.x = player.field_70165_t;
        s.y = player.field_70163_u;
        s.z = player.field_70161_v;

        if (jumped) {
            long ms = Math.max(0, ExtraConfig.portalGraceSeconds) * 1000L;
            s.graceUntil = Math.max(s.graceUntil, System.currentTimeMillis() + ms);
            s.lockNext = true;
            s.deferred.clear();
            ExtraEvents.protectArrival(player, false);
        }

        // Arrival portals are captured only on the first observation after a teleport, so a portal
        // the player walks into later is never treated as an arrival.
        if (s.lockNext) {
            s.lockNext = false;
            s.arrival.clear();
            if (ExtraConfig.portalArrivalLock) {
                // Порталы, в которых игрок оказался после телепорта.
                for (String name : now) {
                    Region r = RegionManager.get(name);
                    if (r != null && r.isPortal()) s.arrival.add(name);
                }
            }
        }

        // Отпускаем только по выходу из зоны.
        Iterator<String> it = s.arrival.iterator();
        while (it.hasNext()) if (!now.contains(it.next())) it.remove();
        // Deferred portals the player has left are dropped, so they will not fire after the pause
        // ends.
        it = s.deferred.iterator();
        while (it.hasNext()) if (!now.contains(it.next())) it.remove();
    }

    /** Идёт ли у игрока пауза после телепорта. */
    public static boolean isPaused(EntityPlayerMP player) {
        State s = STATES.get(player.func_110124_au());
        return s != null && s.graceUntil > System.currentTimeMillis();
    }

    /** Не даёт ли защита сработать порталу сейчас. */
    static boolean blocks(EntityPlayerMP player, Region r) {
        if (!r.isPortal()) return false;
        State s = state(player);
        if (s.arrival.contains(r.name)) {
            // The value -1 selects the "step out and walk back in" hint instead of a countdown.
            notice(player, s, r, -1L);
            return true;
        }
        long left = s.graceUntil - System.currentTimeMillis();
        if (left > 0) {
            // Портал, в который зашли во время паузы, сработает после её конца.
            s.deferred.add(r.name);
            notice(player, s, r, left);
            return true;
        }
        return false;
    }

    /** Отложенные порталы, которым после паузы пора сработать. */
    static Set<String> due(EntityPlayerMP player) {
        State s = STATES.get(player.func_110124_au());
        // Nothing is returned until the pause has fully ended; the returned set is always a fresh
        // copy, so the caller can change it freely.
        if (s == null || s.deferred.isEmpty() || System.currentTimeMillis() < s.graceUntil) {
            return new HashSet<>();
        }
        // Портал прибытия не срабатывает, пока игрок из него не вышел.
        Set<String> out = new HashSet<>(s.deferred);
        out.removeAll(s.arrival);
        // The deferred set is cleared, so each portal is returned at most once per pause.
        s.deferred.clear();
        return out;
    }

    private static void notice(EntityPlayerMP player, State s, Region r, long left) {
        long now = System.currentTimeMillis();
        // The hint is shown no more than once per second per player.
        if (!ExtraConfig.portalGraceNotice || now - s.lastNotice < 1000L) return;
        s.lastNotice = now;
        if (left < 0) {
            ChatUtil.actionBar(player, "&7Ты появился в портале «" + r.name + "» — выйди из него и зайди снова, чтобы перейти");
        } else {
            // The seconds are rounded up, so for example 1001 ms is shown as 2 s, and the
            // countdown never shows 0 while the pause is still going.
            ChatUtil.actionBar(player, "&7Портал «" + r.name + "» заработает через &f" + ((left + 999) / 1000) + " с");
        }
    }
}
