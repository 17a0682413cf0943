package com.drararia.economy;

import java.util.HashMap;
import java.util.Map;

/** Статистика игрока, хранится в players.json. */
public class PlayerStats {

    public long playtimeMillis;
    public long lastSeen;
    /** Номер дня, когда последний раз брали ежедневную награду. */
    public long lastDailyDay = -1;
    public int dailyStreak;
    public long totalEarned;
    public long totalSpent;
    public long totalSold;
    public long rewardProgressMillis;
    /** Подсказка «сходи в shop» уже показана — повторять не будем. */
    public boolean shopHintShown;
    /** Последние позиции по измерениям. */
    public Map<Integer, double[]> lastPositions = new HashMap<>();
}
