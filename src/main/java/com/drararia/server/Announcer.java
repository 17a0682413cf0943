/*
 * Broadcasts configured chat announcements at a fixed interval, picking messages either at random
 * or in list order. `onServerStart` resets the list position and sets the first deadline. `tick`
 * is polled repeatedly and does nothing until the wall-clock deadline in `nextAt` passes. The
 * shared static state (`nextAt`, `index`) assumes all calls come from one thread.
 */
package com.drararia.server;

import com.drararia.config.EcoConfig;
import com.drararia.util.ChatUtil;
import com.drararia.util.PlayerUtil;

import java.util.Random;

/** Автоматические сообщения в чат, рассылаемые по очереди или случайно. */
public final class Announcer
{
    private static final Random RANDOM = new Random();
    /**
     * Absolute wall-clock time in milliseconds at which the next announcement is due.
     */
    private static long nextAt;
    private static int index;

    private Announcer() {}

    public static void onServerStart()
    {
        index = 0;
        reschedule();
    }

    private static void reschedule()
    {
        // An interval below 1 is raised to 1 minute, so a configured 0 gives a deadline 60000 ms
        // from now.
        nextAt = System.currentTimeMillis() + Math.max(1, EcoConfig.announcerIntervalMinutes) * 60_000L;
    }

    public static void tick()
    {
        if (!EcoConfig.announcerEnabled || EcoConfig.announcerMessages == null
                || EcoConfig.announcerMessages.length == 0)
        {
            return;
        }
        if (System.currentTimeMillis() < nextAt)
        {
            return;
        }
        // The deadline is pushed forward before the online check, so an empty server skips that
        // slot rather than announcing as soon as someone joins.
        reschedule();
        if (PlayerUtil.allOnline().isEmpty())
        {
            return;
        }
        final String message;
        if (EcoConfig.announcerRandom)
        {
            message = EcoConfig.announcerMessages[RANDOM.nextInt(EcoConfig.announcerMessages.length)];
        }
        else
        {
            // Wraps back to the first message, and also recovers if the message list was shortened
            // since the last call.
            if (index >= EcoConfig.announcerMessages.length)
            {
                index = 0;
            }
            message = EcoConfig.announcerMessages[index++];
        }
        // Null or blank entries still use up their turn but send nothing.
        if (message != null && !message.trim().isEmpty())
        {
            ChatUtil.broadcast(message);
        }
    }
}
