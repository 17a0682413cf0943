package com.drararia.integration.quests;

import com.drararia.minigame.RaceTask;
import com.drararia.minigame.RaceTasks;
import com.drararia.util.ItemCodec;
import com.drararia.util.ItemKey;
import com.feed_the_beast.ftbquests.quest.Chapter;
import com.feed_the_beast.ftbquests.quest.Quest;
import com.feed_the_beast.ftbquests.quest.QuestObject;
import com.feed_the_beast.ftbquests.quest.ServerQuestFile;
import com.feed_the_beast.ftbquests.quest.task.ItemTask;
import com.feed_the_beast.ftbquests.quest.task.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.item.ItemStack;
import net.minecraft.util.text.TextFormatting;

/** Источник для гонки: из книги (ServerQuestFile) берём цепочки
 *  item-квестов — сами маппим ItemStack↔ItemKey по ЕГО задачным
 *  стакам, свой справочник не нужен. Добавил квест в книге → он же уедет в гонку. */
public class RaceQuestSource implements RaceTasks.QuestSource {

    /**
     * Keyed by FTB task code string and rebuilt on every chains() call, so test() only knows tasks
     * from the latest build.
     */
    private final Map<String, ItemTask> tasks = new HashMap<>();

    @Override
    public synchronized List<RaceTask> chains() {
        List<RaceTask> out = new ArrayList<>();
        ServerQuestFile f = ServerQuestFile.INSTANCE;
        // An empty list is returned rather than null, so callers can iterate before the quest
        // system is loaded.
        if (f == null) return out;       // рано — квест-система ещё не поднялась
        tasks.clear();
        for (Chapter ch : f.chapters) for (Quest q : ch.quests) {
            List<Quest> chain = chain(q);
            if (chain == null) continue;
            RaceTask t = new RaceTask();
            t.source = "quest";
            t.title = plain(q.getUnformattedTitle());
            for (Quest step : chain) {
                RaceTask.Step s = new RaceTask.Step();
                s.title = plain(step.getUnformattedTitle());
                for (Task task : step.tasks) {
                    // This cast cannot fail, because chain() only returns quests whose tasks are
                    // all ItemTask.
                    ItemTask it = (ItemTask) task;
                    ItemStack sample = it.items.isEmpty() ? ItemStack.field_190927_a
                            : it.items.get(0).func_77946_l();
                    if (sample.func_190926_b()) continue;      // без образца не матчим
                    // The sample is a copy with its count forced to 1, so the key and encoded
                    // sample describe one item, and the book's stack is left untouched.
                    sample.func_190920_e(1);
                    RaceTask.Need n = new RaceTask.Need();
                    n.ftb = it.getCodeString();
                    n.key = ItemKey.of(sample, false, sample.func_77981_g()).serialize();
                    n.sample = ItemCodec.encode(sample);   // закодированный образец предмета
                    // When a task accepts several items, the task title names it better than the
                    // first stack does.
                    n.name = it.items.size() > 1 ? plain(it.getUnformattedTitle()) : sample.func_82833_r();
                    // The count is clamped to 1..2304 (64 × 36, one full 36-slot inventory of
                    // 64-stacks); a count of 0 becomes 1, and a huge count such as 10000 becomes
                    // 2304.
                    n.count = (int) Math.max(1, Math.min(64L * 36, it.count));
                    s.needs.add(n);
                    tasks.put(n.ftb, it);
                }
                // Steps with no matchable item are dropped, and a race task with no steps is never
                // emitted.
                if (!s.needs.isEmpty()) t.steps.add(s);
            }
            if (!t.steps.isEmpty()) out.add(t);
        }
        return out;
    }

    /**
     * Цепочка item-квестов с КОРНЕМ в {@code target}: по зависимостям
     * идём НАЗАД (this.dependencies), вглубь до 20 звеньев. Все звенья —
     * item-квесты, не repeatable, все зависимости — квесты.
     * Иначе null — такой квест в гонку не идёт.
     */
    private static List<Quest> chain(Quest target) {
        Set<Quest> seen = new LinkedHashSet<>();
        if (!collect(target, seen, 0)) return null;
        // collect adds a quest only after all of its dependencies, so insertion order runs from
        // the start of the chain to the target, which comes last.
        return new ArrayList<>(seen);       // порядок вставки = от начала цепочки к цели
    }

    private static boolean collect(Quest q, Set<Quest> seen, int depth) {
        // A repeated quest counts as success, so diamond-shaped dependencies are accepted once and
        // a cycle ends without recursion; the depth limit of 20 also caps the walk.
        if (seen.contains(q)) return true;  // общая зависимость — дважды не добавляем
        if (depth > 20 || q.tasks.isEmpty() || q.canRepeat) return false;
        for (Task t : q.tasks) if (!(t instanceof ItemTask)) return false;
        for (QuestObject dep : q.dependencies) {
            if (dep instanceof Quest) { if (!collect((Quest) dep, seen, depth + 1)) return false; }
            else if (dep != null) return false;      // неизвестная связь → не рискуем
        }
        seen.add(q);
        return true;
    }

    private static String plain(String s) {
        String p = TextFormatting.func_110646_a(s);
        // Turns a null result into an empty string, so titles are never null.
        return p == null ? "" : p;
    }

    @Override
    public synchronized boolean test(String ftbTask, ItemStack stack) {
        ItemTask t = tasks.get(ftbTask);
        // Reaching this means the task code was not produced by the last chains() call.
        if (t == null) throw new IllegalStateException("нет задания");
        return t.test(stack);
    }
}
