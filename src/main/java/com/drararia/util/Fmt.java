/*
 * Turns amounts, sizes, durations and times into display strings with Russian unit labels. The
 * money variants pair the configured currency symbol or name from EcoConfig with number or price.
 * price itself falls back to number for whole values, so all of them share the same space-grouped
 * digits.
 */
package com.drararia.util;

import com.drararia.config.EcoConfig;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Number and display formatting helpers.
 */
public final class Fmt {

    private Fmt() {
    }

    /** Format an amount prefixed with the configured currency symbol. */
    public static String money(long amount) {
        return EcoConfig.currencySymbol + number(amount);
    }

    public static String money(double amount) {
        return EcoConfig.currencySymbol + price(amount);
    }

    /** Amount followed by the configured currency name. */
    public static String moneyFull(long amount) {
        return number(amount) + " " + EcoConfig.currencyName;
    }

    /** Group an integer with spaces: 1234309 -> "1 234 309" */
    public static String number(long value) {
        String s = Long.toString(Math.abs(value));
        StringBuilder sb = new StringBuilder();
        int c = 0;
        // Digits are appended from the right, with a space after every third one unless it is the
        // leading digit, and the sign goes on last. Reversing then gives the result: -1234 builds
        // "432 1-" and returns "-1 234".
        for (int i = s.length() - 1; i >= 0; i--) {
            sb.append(s.charAt(i));
            c++;
            if (c % 3 == 0 && i > 0) {
                sb.append(' ');
            }
        }
        if (value < 0) {
            sb.append('-');
        }
        return sb.reverse().toString();
    }

    /** Whole prices without decimals, others with 2: 100.5 -> "100.50", 100.0 -> "100" */
    public static String price(double value) {
        // Infinity is excluded so that it is never cast to long, and NaN fails the equality test,
        // so it is formatted as well. 2.5 gives "2.50" and 1e6 gives "1 000 000".
        if (value == Math.floor(value) && !Double.isInfinite(value)) {
            return number((long) value);
        }
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /** Human readable byte size: 1536 -> "1.5 КБ" */
    public static String bytes(long size) {
        // Each unit switches at 1024 of the one below: 1536 gives "1.5 КБ" and 1048576 gives "1.0
        // МБ".
        if (size < 1024) {
            return size + " Б";
        }
        double kb = size / 1024.0;
        if (kb < 1024) {
            return String.format(Locale.ROOT, "%.1f КБ", kb);
        }
        double mb = kb / 1024.0;
        if (mb < 1024) {
            return String.format(Locale.ROOT, "%.1f МБ", mb);
        }
        return String.format(Locale.ROOT, "%.2f ГБ", mb / 1024.0);
    }

    /** Human readable duration from milliseconds: "2 ч 15 мин", "40 сек". */
    public static String duration(long millis) {
        // Every step uses integer division, so smaller units are truncated: 3 725 000 ms is 3725
        // s, then 62 min, then 1 h, and prints "1 ч 2 мин".
        long sec = millis / 1000;
        if (sec < 60) {
            return sec + " сек";
        }
        long min = sec / 60;
        if (min < 60) {
            return min + " мин " + (sec % 60) + " сек";
        }
        long hours = min / 60;
        if (hours < 24) {
            return hours + " ч " + (min % 60) + " мин";
        }
        return (hours / 24) + " д " + (hours % 24) + " ч";
    }

    public static String minutes(int minutes) {
        // Only exact multiples of 60, from 60 upward, are shown in hours: 120 gives "2 ч", while
        // 90 stays "90 мин".
        if (minutes >= 60 && minutes % 60 == 0) {
            return (minutes / 60) + " ч";
        }
        return minutes + " мин";
    }

    public static String timestamp(long time) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.ROOT).format(new Date(time));
    }

    public static String fileStamp(long time) {
        return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.ROOT).format(new Date(time));
    }
}
