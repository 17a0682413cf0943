package com.drararia.extra;

import com.drararia.economy.EconomyManager;
import com.drararia.role.Role;
import com.drararia.role.RoleManager;
import com.drararia.server.PlaytimeRewards;
import com.drararia.util.ChatUtil;
import com.drararia.util.Fmt;

import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;

/**
 * Авто-зарплата по званию.
 *
 * <p>Раз в заданное число минут игрокам не в АФК начисляется зарплата
 * лучшей из их ролей. «Лучшая» — максимум в пересчёте за минуту,
 * а не по абсолютной сумме.
 */
public final class Salary {

    private Salary() {}

    /** Лучшая роль игрока по монет-в-минуту или null. */
    @Nullable
    public static long[] best(UUID player) {
        // Rates must be above zero to count, so roles with a salary of zero or less never win.
        long[] best = null;
        double bestRate = 0;
        for (Map.Entry<String, long[]> e : ExtraConfig.SALARIES.entrySet()) {
            if (!RoleManager.has(player, e.getKey())) continue;
            // This is coins per minute. For example, 100 coins every 5 minutes is 20, which beats
            // 150 every 10 minutes at 15.
            double rate = (double) e.getValue()[0] / e.getValue()[1];
            if (rate > bestRate) {
                bestRate = rate;
                best = e.getValue();
            }
        }
        return best;
    }

    /** Роль, по которой начисляется (для сообщения). */
    @Nullable
    public static String bestRole(UUID player) {
        long[] b = best(player);
        if (b == null) return null;
        for (Map.Entry<String, long[]> e : ExtraConfig.SALARIES.entrySet()) {
            // This is a reference comparison against the array that best() returned, so it finds
            // the entry that actually won.
            if (e.getValue() == b) {
                Role role = RoleManager.get(e.getKey());
                return role == null ? e.getKey() : role.title();
            }
        }
        return null;
    }

    /** Вызывается раз в секунду онлайна; в АФК время не копится. */
    static void secondOnline(EntityPlayerMP player) {
        UUID uuid = player.func_110124_au();
        long[] best = best(uuid);
        if (best == null) return;
        // No time builds up while the player is AFK, but the amount already saved is kept.
        if (PlaytimeRewards.isAfk(uuid)) return;

        ExtraStore.Data data = ExtraStore.get(uuid);
        data.salaryMs += 1000;
        ExtraStore.markDirty();
        // The period is set in minutes. For example, best[1]=5 gives 300000 ms.
        long period = best[1] * 60_000L;
        if (data.salaryMs < period) return;

        data.salaryMs -= period;
        // A remainder left over after paying one period is thrown away rather than paid twice.
        if (data.salaryMs > period) data.salaryMs = 0; // не копим долги за простой

        long amount = best[0];
        String role = bestRole(uuid);
        String note = "Зарплата" + (role == null ? "" : ": "
                + ChatUtil.strip(ChatUtil.color(role)));

        // Пометка источника для лога начислений.
        MoneyNote.set(note);
        try {
            EconomyManager.give(uuid, amount);
        } finally {
            MoneyNote.clear();
        }

        ExtraStore.markDirty();
        ChatUtil.actionBar(player, "&aЗарплата"
                + (role == null ? "" : " &7(" + role + "&7)") + "&a: &e+" + Fmt.money(amount));
    }

    /** Сколько миллисекунд до следующего начисления, либо -1, если зарплаты нет. */
    public static long untilNext(UUID player) {
        long[] best = best(player);
        if (best == null) return -1;
        ExtraStore.Data data = ExtraStore.peek(player);
        long done = data == null ? 0 : data.salaryMs;
        // The result is clamped to zero, because salaryMs can exceed a shorter period after the
        // best role changes.
        return Math.max(0, best[1] * 60_000L - done);
    }
}
