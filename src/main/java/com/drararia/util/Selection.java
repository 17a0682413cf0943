package com.drararia.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.util.math.BlockPos;

/**
 * Выделение игрока двумя кликами вместо ручного ввода координат.
 *
 * У каждого инструмента свой ключ, чтобы выделения разных инструментов одного
 * игрока не затирали друг друга. Выделение хранится в памяти и тихо
 * сбрасывается спустя {@link #MAX_AGE} после последнего клика.
 *
 * Поток: клик №1 → первая точка; клик №2 → вторая (готово); следующий клик
 * (или клик в другом измерении) начинает выделение заново.
 */
public final class Selection {

    /** Результат клика: ждём вторую точку или выделение завершено. */
    public enum Step { FIRST, SECOND }

    /** Изменяемое двухточечное выделение в одном измерении. */
    public static final class Sel {
        public final int dim;
        public final BlockPos first;
        @Nullable public BlockPos second;
        /**
         * The timestamp starts at creation. click() refreshes it when the second point is set, and
         * get() measures expiry from it.
         */
        public long time = System.currentTimeMillis();

        Sel(int dim, BlockPos first) { this.dim = dim; this.first = first; }

        public boolean complete() { return second != null; }

        /** Минимальный угол AABB (исходные точки не трогаем). */
        public BlockPos min() {
            // A selection with only one point is treated as a single block, so volume() gives 1.
            BlockPos o = second == null ? first : second;
            return new BlockPos(
                    Math.min(first.func_177958_n(), o.func_177958_n()),
                    Math.min(first.func_177956_o(), o.func_177956_o()),
                    Math.min(first.func_177952_p(), o.func_177952_p()));
        }

        /** Максимальный угол AABB. */
        public BlockPos max() {
            BlockPos o = second == null ? first : second;
            return new BlockPos(
                    Math.max(first.func_177958_n(), o.func_177958_n()),
                    Math.max(first.func_177956_o(), o.func_177956_o()),
                    Math.max(first.func_177952_p(), o.func_177952_p()));
        }

        /** Объём выделенного куба в блоках (inclusive). */
        public long volume() {
            BlockPos mn = min(), mx = max();
            // The bounds are inclusive, hence the +1. Corners (0,0,0) and (2,0,4) give 3×1×5 = 15.
            long dx = mx.func_177958_n() - mn.func_177958_n() + 1;
            long dy = mx.func_177956_o() - mn.func_177956_o() + 1;
            long dz = mx.func_177952_p() - mn.func_177952_p() + 1;
            // The multiplication is done in long so huge selections do not overflow int. Each axis
            // span still fits in an int.
            return dx * dy * dz;
        }

        /** Человекочитаемо: «min → max (NxNxN)». */
        public String describe() {
            BlockPos mn = min(), mx = max();
            return mn.func_177958_n() + " " + mn.func_177956_o() + " " + mn.func_177952_p() + " → "
                    + mx.func_177958_n() + " " + mx.func_177956_o() + " " + mx.func_177952_p()
                    + " (" + (mx.func_177958_n() - mn.func_177958_n() + 1) + "×"
                    + (mx.func_177956_o() - mn.func_177956_o() + 1) + "×"
                    + (mx.func_177952_p() - mn.func_177952_p() + 1) + ")";
        }
    }

    /**
     * A plain HashMap with no synchronisation, so it must only be accessed from one thread, such
     * as the server thread.
     */
    private static final Map<String, Sel> MAP = new HashMap<>();
    /**
     * The expiry is 3 600 000 ms.
     */
    private static final long MAX_AGE = 60L * 60L * 1000L; // 1 hour

    private Selection() {}

    /**
     * The key is "uuid:tool". clearAll relies on this prefix, so the format of the two methods
     * must stay in step.
     */
    private static String key(UUID uuid, String tool) { return uuid + ":" + tool; }

    /** Текущее выделение инструмента (с учётом TTL). */
    @Nullable
    public static Sel get(UUID uuid, String tool) {
        Sel s = MAP.get(key(uuid, tool));
        // Expired entries are only removed lazily when they are read. Stale selections stay in
        // memory until then.
        if (s != null && System.currentTimeMillis() - s.time > MAX_AGE) {
            MAP.remove(key(uuid, tool));
            return null;
        }
        return s;
    }

    /** Непросроченное завершённое выделение только в указанном измерении. */
    @Nullable
    public static Sel complete(UUID uuid, String tool, int dim) {
        Sel s = get(uuid, tool);
        return (s != null && s.complete() && s.dim == dim) ? s : null;
    }

    /**
     * Один шаг выделения. Вернёт, какая точка установлена.
     * Сброс и новый старт — если выделение просрочено, завершено или в другом dim.
     */
    public static Step click(UUID uuid, String tool, int dim, BlockPos pos) {
        Sel s = get(uuid, tool);
        // A completed selection is never extended. The next click always starts a new one,
        // discarding the old second point.
        if (s == null || s.complete() || s.dim != dim) {
            // toImmutable is used so that a mutable BlockPos passed in by the caller cannot change
            // the stored point later.
            MAP.put(key(uuid, tool), new Sel(dim, pos.func_185334_h()));
            return Step.FIRST;
        }
        s.second = pos.func_185334_h();
        s.time = System.currentTimeMillis();
        return Step.SECOND;
    }

    /**
     * Установить выделение напрямую. Не переданная точка берётся из прежнего
     * выделения в том же измерении.
     */
    public static Sel set(UUID uuid, String tool, int dim, @Nullable BlockPos first,
                          @Nullable BlockPos second) {
        Sel prev = get(uuid, tool);
        // If first is missing and no previous selection exists in the same dimension, second
        // becomes first. If both are null, a NullPointerException is thrown.
        BlockPos a = first != null ? first : (prev != null && prev.dim == dim ? prev.first : second);
        // A fresh Sel is created, so the timestamp is reset even when both points are inherited.
        Sel s = new Sel(dim, a.func_185334_h());
        s.second = second != null ? second.func_185334_h()
                : (prev != null && prev.dim == dim ? prev.second : null);
        MAP.put(key(uuid, tool), s);
        return s;
    }

    public static void clear(UUID uuid, String tool) { MAP.remove(key(uuid, tool)); }

    /** Сбросить все выделения игрока. */
    public static void clearAll(UUID uuid) {
        String prefix = uuid + ":";
        // Removal goes through the iterator so the map can be changed while it is being walked.
        Iterator<String> it = MAP.keySet().iterator();
        while (it.hasNext()) {
            if (it.next().startsWith(prefix)) it.remove();
        }
    }
}
