package com.drararia.economy;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Контракт провайдера экономики.
 *
 * <p>Мод работает с деньгами через {@link EconomyManager}, который обращается
 * к активному провайдеру только через этот интерфейс.
 *
 * <p><b>Логика баланса:</b> {@link #get} — сколько денег у игрока
 * <b>прямо сейчас</b>. {@link #give} и {@link #take} работают с <b>наличными</b>.
 */
public interface IEconomy {

    /** Имя провайдера для логов — например "internal". */
    String getName();

    /** Можно ли управлять балансом игрока, которого сейчас нет на сервере. */
    boolean supportsOffline();

    /** Сколько наличных у игрока прямо сейчас. */
    long get(UUID player);

    /** Полностью установить наличные. */
    void set(UUID player, long amount);

    /** Списать. {@code false} — недостаточно, в минус не уходим. */
    boolean take(UUID player, long amount);

    /** Зачислить. */
    void give(UUID player, long amount);

    /** Топ игроков по балансу. */
    List<Map.Entry<UUID, Long>> top(int count);

    /** Загрузка собственных данных провайдера (или ничего). */
    void load();

    /** Сохранение собственных данных провайдера (или ничего). */
    void save();
}
