package com.drararia.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;

/**
 * Точка расширения для правил «разрешено ли игроку телепортироваться сюда».
 * Правила регистрируются извне; перед телепортом спрашивается {@link #check}.
 */
public final class TeleportRules {

    /** Одно правило: причина запрета или null, если ему всё равно (или разрешено). */
    public interface Rule {
        @Nullable
        String check(EntityPlayerMP player, int dim, double x, double y, double z);
    }

    /**
     * CopyOnWriteArrayList lets rules register from any thread while check() iterates without a
     * ConcurrentModificationException. Registration order is preserved.
     */
    private static final List<Rule> RULES = new CopyOnWriteArrayList<>();

    private TeleportRules() {}

    /** Зарегистрировать правило. */
    public static void register(Rule rule) {
        // The same rule can be added twice, and it then runs twice. A null rule is not rejected
        // here but will fail inside check().
        RULES.add(rule);
    }

    /**
     * Первое непустое возражение против телепорта в (dim, x, y, z) или null,
     * если перемещение разрешено.
     */
    @Nullable
    public static String check(EntityPlayerMP player, int dim, double x, double y, double z) {
        // Rules are checked in registration order. The first non-null reason wins and the
        // remaining rules are not run, so an empty list always allows the teleport.
        for (Rule rule : RULES) {
            String reason = rule.check(player, dim, x, y, z);
            if (reason != null) return reason;
        }
        return null;
    }
}
