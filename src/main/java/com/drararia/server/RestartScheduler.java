/*
 * Restarts the server on a daily schedule of "HH:mm" times or after a manual countdown, warning
 * players beforehand. `tick` is polled repeatedly and compares the wall clock with the target from
 * `nextRestart`, broadcasting each warning once. When time runs out it saves, optionally makes a
 * blocking backup and stops the server. The `warned` set is what stops warnings from repeating, so
 * every change of target clears it.
 */
package com.drararia.server;

import com.drararia.DraraRia;
import com.drararia.backup.BackupManager;
import com.drararia.config.EcoConfig;
import com.drararia.util.ChatUtil;
import com.drararia.util.Fmt;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.command.ICommandSender;
import net.minecraft.server.MinecraftServer;

/** Авторезапуск сервера по расписанию с предупреждениями и бэкапом перед рестартом. */
public final class RestartScheduler
{
    /**
     * Next scheduled time from `restartTimes` in epoch milliseconds; 0 means no schedule.
     */
    private static long nextRestartAt;
    /**
     * Target of a manual countdown; 0 means none, and while set it overrides the schedule.
     */
    private static long manualRestartAt;
    /**
     * Minute thresholds already announced for the current target, with 0 used for the 10-second
     * warning.
     */
    private static final Set<Integer> warned = new HashSet<Integer>();
    /**
     * Set once a restart begins so later ticks do nothing; only `onServerStart` resets it.
     */
    private static boolean shuttingDown;

    private RestartScheduler() {}

    public static void onServerStart()
    {
        warned.clear();
        manualRestartAt = 0;
        shuttingDown = false;
        nextRestartAt = computeNext();
        if (EcoConfig.restartEnabled && nextRestartAt > 0)
        {
            DraraRia.LOG.info("Автоперезапуск: следующий в {}", Fmt.timestamp(nextRestartAt));
        }
    }

    public static void recompute()
    {
        warned.clear();
        nextRestartAt = computeNext();
    }

    public static long nextRestart()
    {
        // A manual countdown works even when scheduled restarts are disabled in config.
        return manualRestartAt > 0 ? manualRestartAt : (EcoConfig.restartEnabled ? nextRestartAt : 0);
    }

    /** Ручной запуск обратного отсчёта без ожидания расписания. */
    public static void startManualCountdown(int minutes, @Nullable ICommandSender requester)
    {
        // Replaces any earlier manual target, and clearing `warned` lets the thresholds fire again
        // for the new countdown.
        manualRestartAt = System.currentTimeMillis() + minutes * 60_000L;
        warned.clear();
        ChatUtil.broadcast(String.format(EcoConfig.restartMessage, Fmt.minutes(minutes)));
        if (requester != null)
        {
            ChatUtil.send(requester, "&aПерезапуск запланирован через " + Fmt.minutes(minutes));
        }
    }

    public static void cancelCountdown(@Nullable ICommandSender requester)
    {
        if (manualRestartAt <= 0)
        {
            if (requester != null)
            {
                ChatUtil.send(requester, "&eНет запланированного ручного перезапуска.");
            }
            return;
        }
        manualRestartAt = 0;
        warned.clear();
        ChatUtil.broadcast("&aПерезапуск отменён.");
    }

    public static void tick()
    {
        if (shuttingDown)
        {
            return;
        }
        long target = nextRestart();
        if (target <= 0)
        {
            return;
        }
        long now = System.currentTimeMillis();
        long left = target - now;
        if (left <= 0)
        {
            performRestart();
            return;
        }
        // Rounds up, so 4 min 30 s left counts as 5, and any time left always counts as at least 1
        // minute.
        int minutesLeft = (int) Math.ceil(left / 60_000.0);
        // Предупреждения на заданных порогах (по минутам) и за 10 секунд.
        for (int i = 0; i < EcoConfig.restartWarnMinutes.length; i++)
        {
            // The `warned` check stops the same threshold from being broadcast on every tick
            // during that minute.
            if (EcoConfig.restartWarnMinutes[i] == minutesLeft && !warned.contains(Integer.valueOf(minutesLeft)))
            {
                warned.add(Integer.valueOf(minutesLeft));
                ChatUtil.broadcast(String.format(EcoConfig.restartMessage, Fmt.minutes(minutesLeft)));
            }
        }
        // Key 0 cannot clash with a minute threshold, because `minutesLeft` is never 0 while time
        // remains.
        if (left <= 10_000 && !warned.contains(Integer.valueOf(0)))
        {
            warned.add(Integer.valueOf(0));
            ChatUtil.broadcast(String.format(EcoConfig.restartMessage, "10 секунд"));
        }
    }

    private static void performRestart()
    {
        // The flag is set before the blocking save and backup, so ticks that arrive during them
        // cannot start a second restart.
        shuttingDown = true;
        manualRestartAt = 0;
        warned.clear();
        // The next scheduled time is worked out now, so the target is already in the future if
        // this process keeps running.
        nextRestartAt = computeNext();
        ChatUtil.broadcast("&cСервер перезапускается...");
        ServerServices.saveAll(true);
        if (EcoConfig.restartBackupBefore)
        {
            DraraRia.LOG.info("Бэкап перед перезапуском...");
            BackupManager.performBlocking("pre-restart");
        }
        MinecraftServer server = ServerServices.server();
        if (server != null)
        {
            server.func_71263_m();
        }
    }

    /** Вычисляет ближайший момент времени из списка "HH:mm". */
    private static long computeNext()
    {
        if (EcoConfig.restartTimes == null || EcoConfig.restartTimes.length == 0)
        {
            return 0;
        }
        long best = Long.MAX_VALUE;
        long now = System.currentTimeMillis();
        for (int i = 0; i < EcoConfig.restartTimes.length; i++)
        {
            String raw = EcoConfig.restartTimes[i];
            if (raw == null || raw.trim().isEmpty())
            {
                continue;
            }
            // Each entry must split into exactly two parts around a colon; anything else is logged
            // and skipped.
            String[] parts = raw.trim().split(":");
            if (parts.length != 2)
            {
                DraraRia.LOG.warn("Некорректное время перезапуска: {}", raw);
                continue;
            }
            try
            {
                int hour = Integer.parseInt(parts[0].trim());
                int minute = Integer.parseInt(parts[1].trim());
                Calendar c = Calendar.getInstance();
                // The time is set on today's date in the JVM default time zone; out-of-range
                // values such as 25 hours are accepted and roll over.
                c.set(Calendar.HOUR_OF_DAY, hour);
                c.set(Calendar.MINUTE, minute);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                if (c.getTimeInMillis() <= now)
                {
                    // A time already past today moves to tomorrow: at 14:00, "06:00" becomes
                    // tomorrow 06:00 and "18:30" stays today, so 18:30 is picked as the earliest.
                    c.add(Calendar.DAY_OF_YEAR, 1);
                }
                if (c.getTimeInMillis() < best)
                {
                    best = c.getTimeInMillis();
                }
            }
            catch (NumberFormatException e)
            {
                DraraRia.LOG.warn("Некорректное время перезапуска: {}", raw);
            }
        }
        // Returns 0 when no entry parsed, which `nextRestart` and `tick` treat as no scheduled
        // restart.
        return (best == Long.MAX_VALUE) ? 0 : best;
    }
}
