package com.drararia.shop;

import java.util.LinkedHashMap;
import java.util.Map;

/** Результат продажи: что и насколько продано (и за сколько). */
public class SaleResult {
    /** Проданное: ключ → количество. */
    public final Map<String, Integer> byItem = new LinkedHashMap<>();
    /** Ожидающие прогресса квеста: ключ → {на складе сейчас, требуется}. */
    public final Map<String, int[]> waiting = new LinkedHashMap<>();
    /**
     * Sum of the sale before tax; net is expected to be gross minus tax.
     */
    public long gross;
    public long tax;
    /** Достигнут дневной лимит продаж. */
    public boolean limitReached;
    /** Продажа заблокирована квестом. */
    public boolean questBlocked;
    /** Всего предметов продано (шт.). */
    public int itemsSold;
    public long net;
    public int batches;
    public int stacksSold;

    /**
     * Empty means no items were sold, even if waiting holds entries or a limit or quest flag is
     * set.
     */
    public boolean isEmpty() {
        return itemsSold == 0;
    }

    /**
     * The first call for a key fixes the required amount; later calls only add to the stock count,
     * so a different required value is ignored.
     */
    public void addWaiting(String key, int inStock, int required) {
        int[] w = waiting.get(key);
        if (w == null) waiting.put(key, new int[]{inStock, required});
        else w[0] += inStock;
    }

    /** Краткое описание проданного: не больше четырёх позиций вида «ключ xN». */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (Map.Entry<String, Integer> e : byItem.entrySet()) {
            if (i++ > 0) sb.append(", ");
            // i is already incremented here, so the fifth entry prints "..." in place of itself
            // and at most four items are listed.
            if (i > 4) { sb.append("..."); break; }
            sb.append(e.getKey()).append(" x").append(e.getValue());
        }
        return sb.toString();
    }

    /** Краткое «на складе/требуется» ожидающих квеста. */
    public String describeWaiting() {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (Map.Entry<String, int[]> e : waiting.entrySet()) {
            if (i++ > 0) sb.append(", ");
            // Same scheme as describe, but the cut comes after three entries.
            if (i > 3) { sb.append("..."); break; }
            sb.append(e.getKey()).append(' ').append(e.getValue()[0]).append('/').append(e.getValue()[1]);
        }
        return sb.toString();
    }
}
