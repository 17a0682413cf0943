package com.drararia.minigame;

import java.util.ArrayList;
import java.util.List;

/** Раздача банка гонки по призовым местам. */
public final class RacePayout {

    private RacePayout() {}

    /** Сколько мест получают призы при N участниках. */
    public static int places(int n) {
        // Prize places: 1→1, 2→1, 3→2, 4..10→3, then 30% of players rounded, so 20 players give 6.
        if (n <= 1) return 1;
        if (n <= 3) return n - 1;              // 2 → 1, 3 → 2
        if (n <= 10) return 3;
        return (int) Math.max(3, Math.round(n * 0.3));
    }

    /** Веса мест: 1е ≈1.7× второго, последнее (при 3+ местах) — 1.0. */
    static double[] weights(int places) {
        double[] w = new double[Math.max(1, places)];
        w[0] = 2.5;
        for (int i = 1; i < w.length; i++) {
            // Weights fall linearly from 1.5 to 1.0 after the first: 4 places give 2.5, 1.5, 1.25,
            // 1.0.
            w[i] = w.length == 2 ? 1.5
                    : 1.5 - 0.5 * (i - 1) / (w.length - 2);
        }
        return w;
    }

    /** Проценты призовых мест для лора/превью (сумма = 100). */
    public static double[] percents(int players) {
        double[] w = weights(places(players));
        double sum = 0;
        for (double x : w) sum += x;
        double[] p = new double[w.length];
        // For 4 to 10 players the weights are 2.5, 1.5, 1.0, which is 50%, 30% and 20%.
        for (int i = 0; i < w.length; i++) p[i] = w[i] * 100.0 / sum;
        return p;
    }

    /**
     * Делит банк между победителями с учётом ставок.
     *
     * @param stakes     ставки в порядке мест (1е, 2е, ...)
     * @param eligible   кто может получить приз
     * @param cutPercent процент отсечки (0..50)
     * @return выплаты в том же порядке
     */
    public static long[] split(long[] stakes, boolean[] eligible, double cutPercent) {
        int n = stakes.length;
        long[] out = new long[n];
        long pot = 0;
        for (long s : stakes) pot += Math.max(0, s);
        if (n == 0 || pot <= 0) return out;

        List<Integer> winners = new ArrayList<>();
        int want = places(n);
        // Winners are the first eligible players in finishing order, so an ineligible player's
        // place goes to the next one.
        for (int i = 0; i < n; i++)
            if (winners.size() < want && eligible[i]) winners.add(i);
        // With no eligible winner everyone gets their own stake back as given, with no cut.
        if (winners.isEmpty()) { System.arraycopy(stakes, 0, out, 0, n); return out; }

        // Cut percent is clamped to 0..50; pot 1000 at 10% keeps 100 back and hands out 900.
        long cut = (long) Math.floor(pot * Math.max(0, Math.min(50, cutPercent)) / 100);
        long prize = pot - cut;
        double[] w = weights(winners.size());
        double[] share = new double[n];
        // Лимит каждого победителя — его ставка×N.
        double[] cap = new double[n];
        boolean[] capped = new boolean[n];
        for (int k = 0; k < winners.size(); k++)
            cap[winners.get(k)] = (double) Math.max(0, stakes[winners.get(k)]) * n;

        // Распределяем приз пропорционально весам и исчерпываем его
        // по кругу — лишнее с упёршихся в лимит уходит остальным.
        double left = prize;
        // Each pass fills at least one cap or hands out everything, so winners plus one passes are
        // enough; leftovers of half a unit or less are dropped.
        for (int pass = 0; pass < winners.size() + 1 && left > 0.5; pass++) {
            double wsum = 0;
            for (int k = 0; k < winners.size(); k++)
                if (!capped[winners.get(k)]) wsum += w[k];
            if (wsum <= 0) break;
            double spread = left;
            left = 0;
            for (int k = 0; k < winners.size(); k++) {
                int i = winners.get(k);
                if (capped[i]) continue;
                double add = spread * w[k] / wsum;
                if (share[i] + add >= cap[i]) {
                    left += share[i] + add - cap[i];
                    share[i] = cap[i];
                    capped[i] = true;
                } else share[i] += add;
            }
        }
        if (left > 0.5)   // все упёрлись в лимит — остаток пропорционально ставкам
            for (int i = 0; i < n; i++) share[i] += left * Math.max(0, stakes[i]) / pot;

        long given = 0;
        for (int i = 0; i < n; i++) { out[i] = (long) Math.floor(share[i]); given += out[i]; }
        // The first winner gets the rounding remainder, so the payouts always add up to exactly
        // the prize.
        out[winners.get(0)] += prize - given;   // погрешность первому месту
        return out;
    }
}
