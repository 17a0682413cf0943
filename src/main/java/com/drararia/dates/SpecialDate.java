package com.drararia.dates;

import java.time.LocalDate;
import java.time.MonthDay;
import java.util.ArrayList;
import java.util.List;

/** Спец. дата: месяц / день / длительность (дней) + что выдавать + сообщение. */
public class SpecialDate {
    public String id = "";
    public String name = "";
    public int day = 1;
    public int month = 1;
    public int days = 1;           // сколько дней идёт дата (1 = один день)
    public long money;
    public List<String> items = new ArrayList<>();
    public String message = "";
    public boolean broadcast = true;
    public boolean enabled = true;

    /**
     * Clamps every field into range after loading, so later code never sees null items or message
     * or a zero-length window. An empty name falls back to id, and money below zero becomes 0.
     */
    public void normalize() {
        if (items == null) {
            items = new ArrayList<>();
        }
        if (name == null || name.isEmpty()) {
            name = id;
        }
        if (message == null) {
            message = "";
        }
        month = Math.max(1, Math.min(12, month));
        // Day is clamped only to 1..31 and is not checked against the month, so 31.02 passes here
        // and is caught later by MonthDay.of in activeYear.
        day = Math.max(1, Math.min(31, day));
        days = Math.max(1, Math.min(366, days));
        money = Math.max(0, money);
    }

    public String dateText() {
        return String.format("%02d.%02d", Integer.valueOf(day), Integer.valueOf(month));
    }

    /**
     * Год, в котором сейчас идёт эта спец-дата (или -1, если не идёт).
     * Учитывает перенос через год и окно дней.
     */
    public int activeYear(LocalDate today) {
        MonthDay md;
        try {
            md = MonthDay.of(month, day);
        } catch (Exception e) {
            return -1;
        }
        // Checks this year first, then last year, so a window that began in late December still
        // counts in January. For example, 30.12 with days = 5 runs 30.12 to 03.01, and on 02.01 it
        // returns the previous year.
        for (int y = today.getYear(); y >= today.getYear() - 1; y--) {
            LocalDate start = md.atYear(y);
            // days is at least 1 after normalize, so end equals start for a one-day date.
            LocalDate end = start.plusDays(days - 1);
            if (!today.isBefore(start) && !today.isAfter(end)) {
                return y;
            }
        }
        return -1;
    }
}
