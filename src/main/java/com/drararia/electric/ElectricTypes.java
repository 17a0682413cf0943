/*
 * Describes sixteen kinds of electric block as parallel arrays, each indexed by the same type
 * constant (SOLAR = 0 through METER = 15). The screen, the item and other code read a type's id,
 * title, hint, power use, output limit and colour from these arrays by that index. The arrays each
 * have exactly sixteen entries, so any new type must be added at the same index in every one of
 * them. Two predicates sort the types into the three sources and four consumers.
 */
package com.drararia.electric;

/**
 * Типы электрических блоков и их свойства; индекс массива — подтип блока.
 */
public final class ElectricTypes {
    private ElectricTypes() {}

    /**
     * Each constant is an array index and also a block subtype. The values run from 0 to 15 with
     * no gaps.
     */
    public static final int SOLAR = 0, GENERATOR = 1, BATTERY = 2;
    public static final int SWITCH = 3, SPLITTER = 4, AND = 5, OR = 6, XOR = 7;
    public static final int TIMER = 8, SENSOR = 9, RS_IN = 10, RS_OUT = 11;
    public static final int LAMP = 12, DOOR = 13, ALARM = 14, METER = 15;

    /** id — системное имя; title/hint — то что видит игрок. */
    public static final String[] IDS = {
            "solar", "generator", "battery",
            "switch", "splitter", "and", "or", "xor",
            "timer", "sensor", "rs_in", "rs_out",
            "lamp", "door", "alarm", "meter"
    };
    public static final String[] TITLES = {
            "Солнечная панель", "Генератор", "Батарея",
            "Выключатель", "Разветвитель", "Логика И", "Логика ИЛИ", "Логика ИСКЛ-ИЛИ",
            "Таймер", "Датчик игрока", "Вход редстоуна", "Выход в редстоун",
            "Лампа", "Привод двери", "Сирена", "Измеритель"
    };
    public static final String[] HINTS = {
            "Днём под открытым небом даёт до 20 ед.",
            "Даёт до 50 ед., пока есть топливо (уголь, дерево — ПКМ)",
            "Копит энергию и отдаёт её, когда нет другой",
            "Пропускает ток, когда включён (ПКМ)",
            "Делит ток на 3 выхода",
            "Пропускает, если ток есть на ВСЕХ входах",
            "Пропускает, если ток есть хоть на одном входе",
            "Пропускает, если ток ровно на одном входе",
            "Пропускает ток то вкл., то выкл. по времени",
            "Пропускает ток, когда рядом игрок",
            "Пропускает ток, когда на блок подан редстоун",
            "Даёт редстоун-сигнал, когда есть ток",
            "Светит, когда есть ток (2 ед.)",
            "Открывает двери рядом, когда есть ток (5 ед.)",
            "Мигает и воет, когда есть ток (3 ед.)",
            "Пропускает ток и показывает, сколько идёт"
    };

    /** Потребление в ед. Источники — 0. */
    public static final int[] USE = {
            0, 0, 0,
            1, 1, 1, 1, 1,
            1, 1, 1, 1,
            2, 5, 3, 0
    };

    /** Сколько исходящих проводов допускает тип. */
    public static final int[] OUTS = {
            1, 1, 1,
            1, 3, 1, 1, 1,
            1, 1, 1, 1,
            1, 1, 1, 1
    };

    /** Цвета типов. */
    public static final int[] COLORS = {
            0x3060C0, 0x606060, 0x30A050,
            0xC0A030, 0xA06030, 0x5050C0, 0x5090C0, 0x9050C0,
            0xC07030, 0xC03050, 0xB02020, 0xE04040,
            0xF0E080, 0x806040, 0xE02020, 0x40C0C0
    };

    /** Источники энергии. */
    public static boolean source(int t) {
        // Only these three types are sources; USE is 0 for each of them.
        return t == SOLAR || t == GENERATOR || t == BATTERY;
    }

    /** Приборы-потребители. */
    public static boolean consumer(int t) {
        // This set shares no type with source(). Switches, logic, timer, sensor, rs_in, splitter
        // and meter satisfy neither predicate.
        return t == LAMP || t == DOOR || t == ALARM || t == RS_OUT;
    }
}
