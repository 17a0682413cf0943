/*
 * Picks a race task for difficulty 1..5. When quests are requested and a quest source is set, it
 * prefers the source's chains; otherwise, or when that yields nothing or fails, it asks RecipeBook
 * for a random chain. matches uses the same static source: it tries the quest test first and falls
 * back to the item key. Passing null to setQuestSource removes quests from both paths.
 */
package com.drararia.minigame;

import com.drararia.DraraRia;
import com.drararia.util.ItemKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.item.ItemStack;

/** Подбор и генерация заданий под сложность 1..5. */
public final class RaceTasks {

    /** Источник квестовых заданий (FTB Quests). */
    public interface QuestSource {
        /**
         * Each chain's step count decides whether it fits a difficulty.
         */
        List<RaceTask> chains();
        /** Засчитан ли стак проверкой FTB Quests. */
        boolean test(String questId, ItemStack stack);
    }

    @Nullable
    private static QuestSource quests;

    private RaceTasks() {}

    public static void setQuestSource(@Nullable QuestSource source) { quests = source; }
    public static boolean questsAvailable() { return quests != null; }

    /** Допустимая глубина цепочки для сложности 1..5. */
    static boolean fits(int difficulty, int chainLength) {
        // Out-of-range difficulties are clamped, so 0 acts as 1 and 9 as 5.
        switch (Math.max(1, Math.min(5, difficulty))) {
            case 1:  return chainLength == 1;
            case 2:  return chainLength == 2;
            case 3:  return chainLength >= 3 && chainLength <= 4;
            case 4:  return chainLength >= 5 && chainLength <= 6;
            // Difficulty 5 has no upper bound on length.
            default: return chainLength >= 7;
        }
    }

    /**
     * Сгенерировать задание: предпочтительно из квестов (если включено),
     * иначе из рецептов.
     */
    @Nullable
    public static RaceTask generate(int difficulty, boolean preferQuests, Random rnd) {
        if (preferQuests && quests != null) {
            try {
                List<RaceTask> fit = new ArrayList<>();
                List<RaceTask> all = quests.chains();
                for (RaceTask t : all)
                    if (fits(difficulty, t.steps.size())) fit.add(t);

                if (fit.isEmpty()) {
                    // Нет под строгую глубину — ближайшие по длине.
                    int target = new int[]{1, 2, 3, 5, 7}[Math.max(1, Math.min(5, difficulty)) - 1];
                    int bestDiff = Integer.MAX_VALUE;
                    for (RaceTask t : all) {
                        int d = Math.abs(t.steps.size() - target);
                        // A strictly closer chain resets the list, and the next line then adds it;
                        // equal distances accumulate, so the pick is random among the closest.
                        if (d < bestDiff) { bestDiff = d; fit.clear(); }
                        if (d == bestDiff) fit.add(t);
                    }
                }
                if (!fit.isEmpty()) {
                    RaceTask t = fit.get(rnd.nextInt(fit.size()));
                    // The task object from the source is modified in place: its difficulty and
                    // estimate are overwritten.
                    t.difficulty = difficulty;
                    t.estimate = RecipeBook.estimate(t.steps);
                    return t;
                }
            } catch (Throwable e) {
                DraraRia.LOG.warn("Квестовая гонка: не удалось взять задание из FTB Quests: {}", e.toString());
            }
        }
        RaceTask t = RecipeBook.randomChain(difficulty, rnd, true);
        // Retries with the flag set to false when the first call returns null; the result can
        // still be null.
        if (t == null) t = RecipeBook.randomChain(difficulty, rnd, false);
        return t;
    }

    /** Совпадение стака с потребностью шага. */
    public static boolean matches(RaceTask.Need need, ItemStack stack) {
        if (stack.func_190926_b()) return false;
        // The quest test is used only when the need has a quest id and a source is installed.
        if (!need.ftb.isEmpty() && quests != null) {
            try {
                return quests.test(need.ftb, stack);
            } catch (Throwable ignored) {
                // сбой API ФТБ — падаем на проверку ключа
            }
        }
        // A need with an empty key never matches by key.
        return !need.key.isEmpty() && ItemKey.parse(need.key).matches(stack);
    }
}
