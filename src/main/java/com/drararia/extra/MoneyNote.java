package com.drararia.extra;

import com.drararia.util.PlayerUtil;

import java.util.UUID;

/**
 * Пометка источника ближайшего начисления для лога начислений.
 *
 * <p>Источник берётся из явной пометки потока, а если её нет, то по
 * классу вызывающего из стека вызова.
 */
public final class MoneyNote {

    /**
     * The source tag is held per thread, so a tag set on one thread never labels a payment made on
     * another.
     */
    private static final ThreadLocal<String> NOTE = new ThreadLocal<>();

    /** Префикс класса -> человекочитаемый источник. Первое совпадение побеждает. */
    private static final String[][] CALLERS = {
        {"com.drararia.shop.",                  "Продажа в магазин"},
        {"com.drararia.auction.",               "Аукцион"},
        {"com.drararia.trade.",                 "Обмен с игроком"},
        {"com.drararia.tile.TileVending",       "Торговый автомат"},
        {"com.drararia.tile.",                  "Терминал"},
        {"com.drararia.server.PlaytimeRewards", "Награда за игру"},
        {"com.drararia.server.ServerEventHandler", "Потеря при смерти"},
        {"com.drararia.subworld.SubworldAccess", "Покупка доступа в подмир"},
        {"com.drararia.subworld.",              "Подмиры"},
        {"com.drararia.economy.MoneyRequests",  "Запрос денег"},
        {"com.drararia.network.packet.PacketPlayerAction", "Перевод игроку"},
        {"com.drararia.integration.quests.",    "Награда квеста"},
        {"com.drararia.integration.",           "Другой мод"},
        {"com.drararia.dates.",                 "Подарок к дате"},
        {"com.drararia.command.CommandEcoAdmin", "Изменено админом"},
        {"com.drararia.command.CommandEco",     "Команда /eco"},
    };

    private MoneyNote() {}

    /** Записать источник для следующего начисления этого потока. */
    public static void set(String source) {
        NOTE.set(source);
    }

    public static void clear() {
        NOTE.remove();
    }

    /** Источник: явная пометка, иначе разбор стека вызова. */
    static String current() {
        String set = NOTE.get();
        if (set != null) return set;

        // The stack is read only when no tag is set. It walks from the innermost frame outward, so
        // the first frame that qualifies is the nearest caller inside the mod.
        StackTraceElement[] stack = new Throwable().getStackTrace();
        for (StackTraceElement f : stack) {
            String cls = f.getClassName();
            // Frames from the JDK, the game or other mods are skipped. If no mod frame qualifies,
            // the result is "Другой мод".
            if (!cls.startsWith("com.drararia.")) {
                continue;
            }
            // The economy manager and this package are only the path the money takes, so the
            // caller behind them decides the source.
            if (cls.startsWith("com.drararia.economy.EconomyManager")
                    || cls.startsWith("com.drararia.extra.")) {
                continue;
            }
            // Prefix order matters: the TileVending rule must come before "com.drararia.tile.", and
            // CommandEcoAdmin before CommandEco, because those broader prefixes also match the
            // narrower names.
            for (String[] rule : CALLERS) {
                if (cls.startsWith(rule[0])) {
                    return rule[1];
                }
            }
            // Only the first qualifying frame is checked. A mod class with no matching prefix
            // gives "Операция" instead of looking further out.
            return "Операция";
        }
        return "Другой мод";
    }

    /** Записать изменение баланса игрока с текущим источником. */
    public static void record(UUID player, long amount) {
        try {
            // A zero change is not logged. Nothing is logged while PlayerUtil.server() returns
            // null.
            if (amount == 0 || PlayerUtil.server() == null) return;
            ExtraStore.record(player, amount, current());
        } catch (Throwable ignored) {
            // лог источников вторичен, деньги не должны страдать
        }
    }
}
