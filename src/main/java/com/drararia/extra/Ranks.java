/*
 * Grants playtime ranks as roles and reports the next one to reach. check reads the player's
 * playtime and walks RANK_ROLES and RANK_HOURS in parallel by index, where the first element of
 * each RANK_HOURS entry is the threshold in milliseconds. Each reached rank is recorded in
 * ExtraStore before the role is granted, then announced. next and describeNext scan the same lists
 * for the smallest unmet threshold whose role the player lacks.
 */
package com.drararia.extra;

import com.drararia.DraraRia;
import com.drararia.economy.StatsStore;
import com.drararia.role.Role;
import com.drararia.role.RoleManager;
import com.drararia.util.ChatUtil;
import com.drararia.util.Fmt;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;

/**
 * Звания за время в игре: игрок, набравший нужное время, получает
 * роль через {@link RoleManager}.
 */
public final class Ranks {

    private Ranks() {}

    /** Время в игре в мс (берётся из StatsStore). */
    public static long playtime(UUID player) {
        // Any failure while reading stats yields 0, so no rank counts as reached.
        try {
            return StatsStore.get(player).playtimeMillis;
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Выдать игроку положенные звания. Уже выданное запоминается в
     * ExtraStore, а если звание сняли командой, оно НЕ возвращается
     * автоматически.
     */
    static void check(EntityPlayerMP player) {
        if (ExtraConfig.RANK_ROLES.isEmpty()) return;

        UUID uuid = player.func_110124_au();
        long played = playtime(uuid);
        ExtraStore.Data data = ExtraStore.get(uuid);

        for (int i = 0; i < ExtraConfig.RANK_ROLES.size(); i++) {
            String roleId = ExtraConfig.RANK_ROLES.get(i);
            // The value is compared directly with playtime in milliseconds.
            long needMillis = ExtraConfig.RANK_HOURS.get(i)[0];
            if (played < needMillis) continue;
            if (data.ranks.contains(roleId)) continue;
            Role role = RoleManager.get(roleId);
            if (role == null) continue;

            // The rank is recorded before the has-check and the grant, so a role the player
            // already holds, or one removed later, is never granted again by this loop.
            data.ranks.add(roleId);
            ExtraStore.markDirty();
            if (RoleManager.has(uuid, roleId)) continue;

            try {
                RoleManager.give(uuid, roleId, 0, "playtime");
                RoleManager.saveIfDirty();
                RoleManager.sync(player);
            } catch (Throwable t) {
                DraraRia.LOG.warn("Не удалось выдать звание {} игроку {}", roleId + "",
                        player.func_70005_c_() + ": " + t);
                // The rank stays recorded in data.ranks, so a failed grant is not retried on later
                // checks.
                continue;
            }

            if (ExtraConfig.ranksAnnounce) {
                ChatUtil.broadcast("&6" + player.func_70005_c_() + " &eполучает звание "
                        + role.title() + " &eза " + Fmt.duration(needMillis) + " в игре!");
            } else {
                ChatUtil.send(player, "&eНовое звание: " + role.title());
            }
        }
    }

    /** Индекс следующего ещё не взятого звания или -1. */
    public static int next(UUID player) {
        long played = playtime(player);
        int best = -1;
        long bestHours = Long.MAX_VALUE;
        for (int i = 0; i < ExtraConfig.RANK_ROLES.size(); i++) {
            long hours = ExtraConfig.RANK_HOURS.get(i)[0];
            // Strict comparisons skip thresholds already reached and keep the first index among
            // equal ones; with 5 ms played and thresholds 3, 10, 8, index 2 wins.
            if (hours > played && hours < bestHours) {
                if (!RoleManager.has(player, ExtraConfig.RANK_ROLES.get(i))) {
                    best = i;
                    bestHours = hours;
                }
            }
        }
        return best;
    }

    /** Следующее звание и оставшееся до него время, либо null. */
    @Nullable
    public static String describeNext(UUID player) {
        int i = next(player);
        if (i < 0) return null;
        Role role = RoleManager.get(ExtraConfig.RANK_ROLES.get(i));
        // Playtime is read again here, so if it moved past the threshold after next ran, left goes
        // negative and is clamped to zero.
        long left = ExtraConfig.RANK_HOURS.get(i)[0] - playtime(player);
        return (role == null ? ExtraConfig.RANK_ROLES.get(i) : role.title())
                + " &7через &f" + Fmt.duration(Math.max(0, left));
    }
}
