/*
 * Tracks player movement to detect AFK, counts online time and pays periodic playtime rewards and
 * a once-per-day reward. `onLogin` and `onLogout` add and remove per-player `Activity` records.
 * `tick`, expected once per second, updates each online player's position and stats and pays out
 * when enough non-AFK time has built up. `claimDaily` is called on demand and keeps a streak in
 * the player's `PlayerStats`. All changes mark `StatsStore` dirty rather than saving directly.
 */
package com.drararia.server;

import com.drararia.config.EcoConfig;
import com.drararia.economy.EconomyManager;
import com.drararia.economy.PlayerStats;
import com.drararia.economy.StatsStore;
import com.drararia.network.PacketHandler;
import com.drararia.role.RoleManager;
import com.drararia.util.ChatUtil;
import com.drararia.util.Fmt;
import com.drararia.util.ItemCodec;
import com.drararia.util.PlayerUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;

/** Начисление монет за время онлайн (не за AFK) и ежедневная награда. */
public final class PlaytimeRewards
{
    /**
     * Last recorded position and the time the player last moved beyond the threshold; a new record
     * counts as just moved.
     */
    private static class Activity
    {
        double x;
        double y;
        double z;
        long lastMove = System.currentTimeMillis();
    }

    /**
     * In-memory only and keyed by player UUID; it is rebuilt from logins and from `tick` and is
     * never persisted.
     */
    private static final Map<UUID, Activity> activity = new HashMap<UUID, Activity>();

    private PlaytimeRewards() {}

    public static void onLogin(EntityPlayerMP player)
    {
        Activity a = new Activity();
        a.x = player.field_70165_t;
        a.y = player.field_70163_u;
        a.z = player.field_70161_v;
        activity.put(player.func_110124_au(), a);
    }

    public static void onLogout(EntityPlayerMP player)
    {
        activity.remove(player.func_110124_au());
    }

    /** Игрок AFK (не двигался дольше порога) — за такое время не начисляем. */
    public static boolean isAfk(UUID uuid)
    {
        // An AFK threshold of zero or less turns AFK detection off.
        if (EcoConfig.afkMinutes <= 0)
        {
            return false;
        }
        Activity a = activity.get(uuid);
        if (a == null)
        {
            // Players without an activity record are never reported as AFK.
            return false;
        }
        return System.currentTimeMillis() - a.lastMove > EcoConfig.afkMinutes * 60_000L;
    }

    /** Вызывается раз в секунду: считает онлайн и начисляет награду за время. */
    public static void tick()
    {
        List<EntityPlayerMP> players = PlayerUtil.allOnline();
        long now = System.currentTimeMillis();
        for (int i = 0; i < players.size(); i++)
        {
            EntityPlayerMP player = players.get(i);
            UUID uuid = player.func_110124_au();
            Activity a = activity.get(uuid);
            // Creates the record for an online player who has none, for example one who joined
            // before tracking began.
            if (a == null)
            {
                a = new Activity();
                a.x = player.field_70165_t;
                a.y = player.field_70163_u;
                a.z = player.field_70161_v;
                activity.put(uuid, a);
            }
            double dx = player.field_70165_t - a.x;
            double dy = player.field_70163_u - a.y;
            double dz = player.field_70161_v - a.z;
            // A squared distance over 0.05 is a move of roughly 0.22 blocks; smaller drift keeps
            // the old reference point, so slow creeping is not counted as activity.
            if (dx * dx + dy * dy + dz * dz > 0.05)
            {
                a.x = player.field_70165_t;
                a.y = player.field_70163_u;
                a.z = player.field_70161_v;
                a.lastMove = now;
            }
            boolean afk = EcoConfig.afkMinutes > 0 && now - a.lastMove > EcoConfig.afkMinutes * 60_000L;
            PlayerStats stats = StatsStore.get(uuid);
            // Total playtime grows by one second per call even while AFK or with rewards off; only
            // reward progress is withheld.
            stats.playtimeMillis += 1000;
            if (!EcoConfig.playtimeRewardEnabled || afk)
            {
                StatsStore.markDirty();
                continue;
            }
            stats.rewardProgressMillis += 1000;
            long need = Math.max(1, EcoConfig.playtimeRewardMinutes) * 60_000L;
            if (stats.rewardProgressMillis >= need)
            {
                // Subtracting rather than zeroing carries over any excess; with a 10-minute period
                // `need` is 600000 ms, and a period below 1 minute is raised to 1.
                stats.rewardProgressMillis -= need;
                // The role multiplier scales the base amount and the result is rounded, e.g. 50 ×
                // 1.5 gives 75.
                long amount = Math.round(EcoConfig.playtimeRewardAmount * RoleManager.rewardMultiplier(uuid));
                List<ItemStack> items = RewardItems.playtime();
                if (amount > 0)
                {
                    EconomyManager.give(uuid, amount);
                    stats.totalEarned += amount;
                    PacketHandler.sendPlayerState(player);
                }
                if (!items.isEmpty())
                {
                    RewardItems.give(player, items);
                }
                // A message is sent only if coins or items were actually given; the "+" separator
                // appears only when both are present.
                if (amount > 0 || !items.isEmpty())
                {
                    ChatUtil.send(player, "&aНаграда за игру: &e"
                            + (amount > 0 ? Fmt.money(amount) : "")
                            + (items.isEmpty() ? "" : (amount > 0 ? " &7+ " : "&7") + ItemCodec.describe(items, 4)));
                }
            }
            StatsStore.markDirty();
        }
    }

    /**
     * Ежедневная награда. Возвращает начисленную сумму или -1, если уже получена
     * сегодня, -2 если выключено.
     */
    public static long claimDaily(EntityPlayerMP player)
    {
        if (!EcoConfig.dailyEnabled)
        {
            return -2;
        }
        PlayerStats stats = StatsStore.get(player.func_110124_au());
        // The day number counts whole days since the epoch in UTC, so the daily reset happens at
        // UTC midnight.
        long today = System.currentTimeMillis() / 86_400_000L;
        if (stats.lastDailyDay == today)
        {
            return -1;
        }
        // Claiming on the day after the last claim extends the streak, capped at `dailyStreakMax`;
        // any longer gap resets it to 1.
        if (stats.lastDailyDay == today - 1)
        {
            stats.dailyStreak = Math.min(EcoConfig.dailyStreakMax, stats.dailyStreak + 1);
        }
        else
        {
            stats.dailyStreak = 1;
        }
        stats.lastDailyDay = today;
        // Each streak day after the first adds the bonus: with amount 100, bonus 10 and streak 3
        // the base is 120.
        long base = EcoConfig.dailyAmount + EcoConfig.dailyStreakBonus * (stats.dailyStreak - 1);
        long amount = Math.round(base * RoleManager.rewardMultiplier(player.func_110124_au()));
        if (amount > 0)
        {
            EconomyManager.give(player.func_110124_au(), amount);
            stats.totalEarned += amount;
        }
        // Ежедневные предметы.
        List<ItemStack> items = RewardItems.daily();
        if (!items.isEmpty())
        {
            RewardItems.give(player, items);
            ChatUtil.send(player, "&aЕжедневная награда, предметы: &f" + ItemCodec.describe(items, 6));
        }
        StatsStore.markDirty();
        PacketHandler.sendPlayerState(player);
        // A non-positive computed amount is returned as 0, so negative values only ever mean -1
        // (already claimed) or -2 (disabled).
        return Math.max(0, amount);
    }
}
