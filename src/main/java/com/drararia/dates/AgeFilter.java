/*
 * Parses a one-line age condition into an operator and bounds, then tests ages against it and
 * renders it as hint text or canonical text. parse strips spaces and maps ≥ and ≤ to >= and <=. It
 * tries the operator prefixes, then a range, then a plain number. Any number it cannot read gives
 * null instead of an exception.
 */
package com.drararia.dates;

import javax.annotation.Nullable;

/**
 * Фильтр по возрасту: {@code 18} (ровно), {@code >=16}, {@code <=12},
 * {@code 14-17} (включительно). Пишется одной строкой.
 */
public final class AgeFilter {
    public enum Op {
        EQ("="), GE(">="), LE("<="), GT(">"), LT("<"), RANGE("-");

        /**
         * Text form of the operator, used by toString for every operator except EQ and RANGE.
         */
        final String sign;
        Op(String sign) { this.sign = sign; }
    }

    public final Op op;
    public final int years;
    /**
     * Upper bound, which only RANGE uses; parse sets it to 0 for every other operator.
     */
    public final int to;

    private AgeFilter(Op op, int years, int to) {
        this.op = op; this.years = years; this.to = to;
    }

    @Nullable
    public static AgeFilter parse(@Nullable String text) {
        String s = text == null ? "" : text.trim().replace(" ", "")
                .replace("≥", ">=").replace("≤", "<=");
        if (s.isEmpty()) return null;
        try {
            // The two-character prefixes must be checked before > and <. Otherwise ">=16" would
            // match ">", and parsing "=16" would fail, so the method would return null.
            if (s.startsWith(">=")) return new AgeFilter(Op.GE, Integer.parseInt(s.substring(2)), 0);
            if (s.startsWith("<=")) return new AgeFilter(Op.LE, Integer.parseInt(s.substring(2)), 0);
            if (s.startsWith(">")) return new AgeFilter(Op.GT, Integer.parseInt(s.substring(1)), 0);
            if (s.startsWith("<")) return new AgeFilter(Op.LT, Integer.parseInt(s.substring(1)), 0);
            if (s.startsWith("=")) return new AgeFilter(Op.EQ, Integer.parseInt(s.substring(1)), 0);
            // The dash search starts at index 1, so a leading minus is not read as a range: "-5"
            // becomes EQ -5.
            int dash = s.indexOf('-', 1);
            if (dash > 0) {
                int a = Integer.parseInt(s.substring(0, dash));
                int b = Integer.parseInt(s.substring(dash + 1));
                // Bounds are ordered, so "17-14" gives years 14 and to 17, the same as "14-17".
                return new AgeFilter(Op.RANGE, Math.min(a, b), Math.max(a, b));
            }
            return new AgeFilter(Op.EQ, Integer.parseInt(s), 0);
        } catch (NumberFormatException e) { return null; }
    }

    /** Подходит ли возраст под фильтр. Отрицательный возраст (дата не задана) — нет. */
    public boolean matches(int age) {
        if (age < 0) return false;
        switch (op) {
            case GE: return age >= years;
            case LE: return age <= years;
            case GT: return age > years;
            case LT: return age < years;
            case RANGE: return age >= years && age <= to;
            default: return age == years;
        }
    }

    /** Человеческое описание для подсказок: «от 16 лет». */
    public String describe() {
        switch (op) {
            case GE: return "от " + years + " лет";
            case LE: return "до " + years + " лет включительно";
            case GT: return "старше " + years + " лет";
            case LT: return "младше " + years + " лет";
            case RANGE: return "от " + years + " до " + to + " лет";
            default: return "ровно " + years + " лет";
        }
    }

    /** Канонический строковый вид фильтра. */
    @Override
    public String toString() {
        // The output parses back to an equal filter: RANGE gives "14-17", EQ gives a bare "18",
        // and GE gives ">=16".
        return op == Op.RANGE ? years + "-" + to : (op == Op.EQ ? "" : op.sign) + years;
    }
}
