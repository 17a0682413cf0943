/*
 * Runs the quest engine for the whole server through static state. load reads the quest book, or
 * writes the example book, then builds the id indexes and reads saved progress. Progress is kept
 * per player, or per crew when team progress is on. event, submit and check advance task counters.
 * checkComplete then marks a quest done, announces it, may claim the rewards, and re-runs passive
 * checks. tick polls live and check tasks and repeat timers for online players, and it saves
 * changed progress every 600 calls. Book edits go through saveBook, which re-indexes before
 * writing, so load must run before anything reads the indexes.
 */
package com.drararia.quest;

import com.drararia.DraraRia;
import com.drararia.config.EcoConfig;
import com.drararia.content.Actions;
import com.drararia.dates.AgeFilter;
import com.drararia.dates.DatesManager;
import com.drararia.dev.DevEvents;
import com.drararia.init.ModSounds;
import com.drararia.role.RoleManager;
import com.drararia.subworld.WorldCrews;
import com.drararia.util.ChatUtil;
import com.drararia.util.DataStore;
import com.drararia.util.ItemKey;
import com.drararia.util.JsonUtil;
import com.drararia.util.PlayerUtil;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;

/**
 * Движок квестов: книга глав и квестов, учёт прогресса, сдача, награды.
 *
 * <p><b>Состояния</b>: HIDDEN / LOCKED / ACTIVE / DONE / CLAIMED; отдельно
 * CLOSED — глава закрыта (срок прошёл, выбрана другая ветка).
 *
 * <p>Прогресс хранится в {@code quest_progress.json}: ключ → {@link Progress}.
 * При {@code teamProgress} ключом становится команда игрока, иначе его UUID.
 */
public final class QuestManager {

    private QuestManager() {}

    /** Допустимый id главы или квеста. */
    public static final Pattern ID = Pattern.compile("^[a-z0-9_\\-]{1,40}$");

    /**
     * state() tests these in a fixed order, CLAIMED and DONE before CLOSED and LOCKED, so a
     * finished quest keeps its state after its chapter closes or locks.
     */
    public enum State { HIDDEN, LOCKED, ACTIVE, DONE, CLAIMED, CLOSED }

    /** Прогресс игрока (или команды). */
    public static class Progress {
        /** quest id → счётчики по задачам (индекс совпадает с q.tasks). */
        public Map<String, long[]> counts = new HashMap<>();
        /** quest id → момент выполнения (ms). */
        public Map<String, Long> done = new HashMap<>();
        /** quest id → момент выдачи наград (ms). Награда может отсутствовать — ключ всё равно ставится. */
        public Map<String, Long> claimed = new HashMap<>();
        /** id начатых глав (для exclusiveGroup). */
        public Set<String> started = new HashSet<>();
        /** Отмеченные "check"-задачи: quest id + "#" + индекс. */
        public Set<String> checks = new HashSet<>();

        /**
         * Puts back an empty collection for any field that is null after reading the stored JSON,
         * so no other method has to null-check these collections.
         */
        void normalize() {
            if (counts == null) counts = new HashMap<>();
            if (done == null) done = new HashMap<>();
            if (claimed == null) claimed = new HashMap<>();
            if (started == null) started = new HashSet<>();
            if (checks == null) checks = new HashSet<>();
        }
    }

    /**
     * Replaced as a whole by load; the edit methods change it in place.
     */
    private static QuestBook book = new QuestBook();
    /**
     * Key is "team:" plus the crew key, or the player's UUID string (see keyOf); insertion order
     * is kept in the saved file.
     */
    private static Map<String, Progress> progress = new LinkedHashMap<>();

    /**
     * These three indexes are derived from the book and are only current after reindex; they are
     * empty until load runs.
     */
    private static final Map<String, QuestBook.Quest> QUESTS = new HashMap<>();
    private static final Map<String, QuestBook.Chapter> QUEST_CHAPTER = new HashMap<>();
    private static final Map<String, QuestBook.Chapter> CHAPTERS = new LinkedHashMap<>();

    /**
     * Set by every progress change and cleared only by saveProgress; tick and onStop read it to
     * decide whether to write.
     */
    private static boolean dirty;
    private static int tick;

    static File bookFile() { return new File(EcoConfig.getConfigDir(), "quests.json"); }

    // ---------------------------------------------------------------------
    // Загрузка / сохранение
    // ---------------------------------------------------------------------
    public static void load() {
        File f = bookFile();
        // A missing file or a null result from the read both lead to the example book, which is
        // then written over the file path.
        QuestBook b = f.exists() ? JsonUtil.read(f, QuestBook.class, null) : null;
        if (b == null) {
            b = QuestExamples.book();       // первый запуск
            JsonUtil.write(f, b);
        }
        book = b;
        // The indexes must exist before progress is used, because state checks look chapters and
        // quests up by id.
        reindex();
        Map<String, Progress> p = JsonUtil.readType(DataStore.file("quest_progress.json"), PROGRESS, null);
        // With no readable progress file every player starts empty.
        progress = p == null ? new LinkedHashMap<>() : p;
        for (Progress pr : progress.values()) pr.normalize();
        // Memory now matches disk, so there is nothing to save yet.
        dirty = false;
    }

    /** Пересобрать быстрые индексы по книге. */
    public static void reindex() {
        if (book.chapters == null) book.chapters = new ArrayList<>();
        QUESTS.clear();
        QUEST_CHAPTER.clear();
        CHAPTERS.clear();
        // List.sort is stable, so chapters with equal order keep their file order; CHAPTERS is
        // filled in this sorted order.
        book.chapters.sort((a, b) -> Integer.compare(a.order, b.order));
        for (QuestBook.Chapter c : book.chapters) {
            // Each chapter is normalized before its quests list is walked just below.
            c.normalize();
            CHAPTERS.put(c.id, c);
            for (QuestBook.Quest q : c.quests) {
                // If a quest id appears twice, the later quest and its chapter win in both maps.
                QUESTS.put(q.id, q);
                QUEST_CHAPTER.put(q.id, c);
            }
        }
    }

    /** Сохранить книгу. */
    public static void saveBook() {
        // Re-indexing first makes created or deleted chapters and quests visible to lookups and
        // applies the order sort before the book is written.
        reindex();
        JsonUtil.write(bookFile(), book);
    }

    /** Сохранить прогресс. */
    public static void saveProgress() {
        JsonUtil.write(DataStore.file("quest_progress.json"), progress);
        dirty = false;
    }

    /** При остановке: сохранить несохранённое. */
    public static void onStop() { if (dirty) saveProgress(); }

    /**
     * Gson needs the full generic type so that map values come back as Progress objects.
     */
    private static final Type PROGRESS = new TypeToken<LinkedHashMap<String, Progress>>() {}.getType();

    // ---------------------------------------------------------------------
    // Геттеры
    // ---------------------------------------------------------------------
    public static QuestBook book() { return book; }
    /**
     * The copy lets callers reorder or filter the list without touching the book; the Chapter
     * objects themselves are shared.
     */
    public static List<QuestBook.Chapter> chapters() { return new ArrayList<>(book.chapters); }
    @Nullable public static QuestBook.Chapter chapter(String id) { return CHAPTERS.get(id); }
    @Nullable public static QuestBook.Quest quest(String id) { return QUESTS.get(id); }
    @Nullable public static QuestBook.Chapter chapterOf(QuestBook.Quest q) { return QUEST_CHAPTER.get(q.id); }

    /** Дочерние подглавы. parent == "" → корни. */
    public static List<QuestBook.Chapter> children(String parent) {
        List<QuestBook.Chapter> out = new ArrayList<>();
        // Root chapters have parent "", so passing "" returns them; parent must not be null.
        for (QuestBook.Chapter c : book.chapters) if (parent.equals(c.parent)) out.add(c);
        return out;
    }

    /** Ключ прогресса игрока: с командным прогрессом — командный, иначе личный. */
    static String keyOf(UUID player) {
        // With team progress on, a player found in a crew shares one record with it; a null key or
        // any exception falls back to the personal UUID key.
        if (book.teamProgress) {
            try {
                String team = WorldCrews.keyOf(player);
                if (team != null) return "team:" + team;
            } catch (Throwable ignored) {}
        }
        return player.toString();
    }

    public static Progress progress(UUID player) {
        String k = keyOf(player);
        Progress p = progress.get(k);
        // Creates and stores an empty record on first access without setting dirty, so it is only
        // written when some other change triggers a save.
        if (p == null) { p = new Progress(); progress.put(k, p); }
        return p;
    }

    /** Обнулить прогресс (весь или одного квеста). */
    public static void reset(UUID player, @Nullable String questId) {
        Progress p = progress(player);
        // Removes the whole record under the key; with team progress that clears the crew's shared
        // progress.
        if (questId == null) { progress.remove(keyOf(player)); }
        else {
            p.counts.remove(questId);
            p.done.remove(questId);
            p.claimed.remove(questId);
            // The "#" in the prefix keeps other quest ids safe: resetting "gold" drops "gold#0"
            // and "gold#2" but not "gold_2#0".
            p.checks.removeIf(s -> s.startsWith(questId + "#"));
        }
        dirty = true;
    }

    // ---------------------------------------------------------------------
    // Доступность и состояние
    // ---------------------------------------------------------------------
    /** "ГГГГ-ММ-ДД" → мс начала суток (-1 если не задано/битая дата). */
    private static long date(String s) {
        // Returns -1 for blank or unparsable text; callers treat any value not above zero as no
        // date set.
        if (s == null || s.trim().isEmpty()) return -1;
        try {
            // Midnight of that day in the server's default time zone.
            return LocalDate.parse(s.trim())
                    .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (Exception e) { return -1; }
    }

    /** Почему игрок не может видеть эту главу (null = может). Проверка рекурсивно поднимается
     *  по parent: подглава не обходит условий своей ветки. */
    @Nullable
    public static String chapterLock(EntityPlayerMP p, QuestBook.Chapter c) {
        return chapterLock(p, c, 0);
    }

    @Nullable
    private static String chapterLock(EntityPlayerMP p, QuestBook.Chapter c, int depth) {
        // Stops the parent walk after nine ancestors, so a chapter nested deeper than that reports
        // the cycle text as well.
        if (depth > 8) return "&cцикл подглав";
        // 1) ветка: условия всех предков
        if (!c.parent.isEmpty()) {
            QuestBook.Chapter pc = CHAPTERS.get(c.parent);
            // An unknown parent id is skipped; the first locked ancestor's reason is returned, and
            // the chapter's own checks are not reached.
            if (pc != null) { String up = chapterLock(p, pc, depth + 1); if (up != null) return up; }
        }
        long now = System.currentTimeMillis();
        // 2) дата открытия
        long from = date(c.openFrom);
        if (from > 0 && now < from) return "&7откроется " + c.openFrom;
        // 3) требование прошлых глав
        for (String need : c.needChapters) {
            QuestBook.Chapter n = CHAPTERS.get(need);
            // Unknown chapter ids in needChapters are skipped, so only existing chapters can
            // block.
            if (n != null && !chapterDone(p, n))
                return "&7сначала пройди главу «" + n.title + "&7»";
        }
        // 4) требование квестов
        for (String need : c.needQuests) {
            QuestBook.Quest q = QUESTS.get(need);
            if (q != null && !isDone(p, q))
                return "&7сначала выполни «" + q.title + "&7»";
        }
        // 5) роль
        if (!c.needRole.isEmpty() && !RoleManager.has(p, c.needRole))
            return "&7нужна роль " + c.needRole;
        // 6) возраст
        if (!c.needAge.isEmpty()
                && !DatesManager.checkAge(p.func_110124_au(), AgeFilter.parse(c.needAge)))
            return "&7не подходит по возрасту";
        return null;
    }

    /** Глава закрыта для игрока (срок прошёл / выбрана иная ветка); null = открыта. */
    @Nullable
    public static String chapterClosed(EntityPlayerMP p, QuestBook.Chapter c) {
        // The closed flag overrides every other check; a non-empty closedText replaces each
        // default reason below.
        if (c.closed) return c.closedText.isEmpty() ? "&cглава закрыта" : c.closedText;
        // openUntil + 1 день: включительно (до 23:59 даты)
        long until = date(c.openUntil);
        // Adding one day keeps the last day open: a chapter with openUntil of day D closes at
        // midnight that starts day D+1.
        if (until > 0 && System.currentTimeMillis() >= until + 86_400_000L)
            return c.closedText.isEmpty() ? "&cсрок главы прошёл (" + c.openUntil + ")" : c.closedText;
        Progress pr = progress(p.func_110124_au());
        for (String other : c.closeAfterChapters) {
            QuestBook.Chapter o = CHAPTERS.get(other);
            // глава закрывается, если пройдена одна из closeAfterChapters
            if (o != null && chapterDone(p, o))
                return c.closedText.isEmpty() ? "&cзакрыта: ты выбрал главу «" + o.title + "&c»" : c.closedText;
        }
        // ветвимость: одна группа — не больше одной начатой главы; раз начал другую — текущая закрыта
        if (!c.exclusiveGroup.isEmpty() && !pr.started.contains(c.id)) {
            for (QuestBook.Chapter o : book.chapters) {
                if (o != c && c.exclusiveGroup.equals(o.exclusiveGroup) && pr.started.contains(o.id))
                    return c.closedText.isEmpty() ? "&cзакрыта: выбрана ветка «" + o.title + "&c»" : c.closedText;
            }
        }
        return null;
    }

    /** Все обязательные квесты главы выполнены (для needChapters). */
    public static boolean chapterDone(EntityPlayerMP p, QuestBook.Chapter c) {
        // Optional quests are skipped; a chapter with no required quests is never done, so
        // needChapters on it always locks and closeAfterChapters on it never closes.
        boolean any = false;
        for (QuestBook.Quest q : c.quests) {
            if (q.optional) continue;
            any = true;
            if (!isDone(p, q)) return false;
        }
        return any;
    }

    public static boolean isDone(EntityPlayerMP p, QuestBook.Quest q) {
        // Goes through progress(), so it also creates an empty record for an unknown key.
        return progress(p.func_110124_au()).done.containsKey(q.id);
    }

    /** Состояние квеста для игрока. */
    public static State state(EntityPlayerMP p, QuestBook.Quest q) {
        Progress pr = progress(p.func_110124_au());
        if (pr.claimed.containsKey(q.id)) return State.CLAIMED;
        if (pr.done.containsKey(q.id)) return State.DONE;
        QuestBook.Chapter c = QUEST_CHAPTER.get(q.id);
        // Closed is checked before locked, so a chapter that is both shows CLOSED.
        if (c != null && chapterClosed(p, c) != null) return State.CLOSED;
        if (c != null && chapterLock(p, c) != null) return State.LOCKED;
        // зависимости квеста
        for (String dep : q.dependencies) {
            QuestBook.Quest d = QUESTS.get(dep);
            if (d != null && !pr.done.containsKey(d.id)) {
                return q.hidden ? State.HIDDEN : State.LOCKED;
            }
        }
        return State.ACTIVE;
    }

    // ---------------------------------------------------------------------
    // Задачи: учёт, сдача, проверка, выполнение
    // ---------------------------------------------------------------------
    private static long[] counts(Progress pr, QuestBook.Quest q) {
        long[] c = pr.counts.get(q.id);
        // Realigns the stored counters when the quest's task list changed length, keeping the
        // common prefix: stored [3,5] becomes [3,5,0] for three tasks, or [3] for one.
        if (c == null || c.length != q.tasks.size()) {
            long[] n = new long[q.tasks.size()];
            if (c != null) System.arraycopy(c, 0, n, 0, Math.min(c.length, n.length));
            c = n;
            pr.counts.put(q.id, c);
        }
        return c;
    }

    /** Текущее значение задачи (live-задачи — напрямую из мира). */
    public static long current(EntityPlayerMP p, QuestBook.Quest q, int i) {
        QuestBook.Task t = q.tasks.get(i);
        Progress pr = progress(p.func_110124_au());
        // counts() runs before the done check, so the stored array is also resized for finished
        // quests.
        long stored = counts(pr, q)[i];
        // A finished quest reports every task as full, whatever is stored.
        if (pr.done.containsKey(q.id)) return t.count;
        QuestTypes.TaskType type = QuestTypes.task(t.type);
        // Live tasks, apart from submit types that consume, read the world on every call; taking
        // the max keeps event progress, so stored 4 and live 2 give 4.
        if (type != null && type.live && !(type.submit && t.consume)) {
            return Math.max(stored, QuestTypes.liveValue(p, t));
        }
        // Check tasks count only 1 or 0, from the checks set.
        if ("check".equals(t.type)) return pr.checks.contains(q.id + "#" + i) ? 1 : 0;
        return stored;
    }

    public static boolean taskDone(EntityPlayerMP p, QuestBook.Quest q, int i) {
        return current(p, q, i) >= q.tasks.get(i).count;
    }

    /**
     * Внешнее событие: продвигает подходящие задачи активных квестов.
     * Live-задачи опрашиваются отдельно раз в секунду ({@link #tick}).
     */
    public static void event(EntityPlayerMP p, String type, String target, long amount) {
        if (book.chapters.isEmpty() || p == null) return;
        Progress pr = progress(p.func_110124_au());
        // Every quest is scanned; only tasks whose type and target both match are advanced.
        for (QuestBook.Quest q : QUESTS.values()) {
            boolean touched = false;
            for (int i = 0; i < q.tasks.size(); i++) {
                QuestBook.Task t = q.tasks.get(i);
                if (!t.type.equals(type) || !QuestTypes.matches(t, target)) continue;
                // State is only computed once a task matches; a non-active quest is left untouched
                // through the break.
                if (state(p, q) != State.ACTIVE) break;
                long[] c = counts(pr, q);
                if (c[i] >= t.count) continue;
                // Capped at the task's count: with count 10, stored 8 and amount 5 the counter
                // becomes 10, not 13.
                c[i] = Math.min(t.count, c[i] + amount);
                touched = true;
            }
            // Marking the chapter started before the completion check records the player's branch
            // choice even when this step finishes the quest.
            if (touched) { dirty = true; started(p, q); checkComplete(p, q); }
        }
    }

    private static void started(EntityPlayerMP p, QuestBook.Quest q) {
        // глава «выбрана» в момент первого шага
        QuestBook.Chapter c = QUEST_CHAPTER.get(q.id);
        // Set.add is true only the first time, so dirty is set once per chapter; exclusiveGroup in
        // chapterClosed reads this set.
        if (c != null && progress(p.func_110124_au()).started.add(c.id)) dirty = true;
    }

    /**
     * Сдача в задачу. Забирает не больше нужного, возвращает null
     * при успехе, иначе текст ошибки.
     */
    @Nullable
    public static String submit(EntityPlayerMP p, QuestBook.Quest q, int i) {
        if (state(p, q) != State.ACTIVE) return "&cКвест сейчас недоступен.";
        QuestBook.Task t = q.tasks.get(i);
        Progress pr = progress(p.func_110124_au());
        long[] c = counts(pr, q);
        // Remaining amount: count 64 with 40 stored gives need 24, and take is asked for at most
        // 24.
        long need = t.count - c[i];
        // A task that is already full counts as success and nothing is taken.
        if (need <= 0) return null;
        long got = QuestTypes.take(p, t, need);
        if (got <= 0) return "&cНечего сдать.";
        // Adds whatever take reports as taken to the counter.
        c[i] += got;
        dirty = true;
        started(p, q);
        checkComplete(p, q);
        return null;
    }

    /** Отметить "check"-задачу. */
    public static void check(EntityPlayerMP p, QuestBook.Quest q, int i) {
        if (state(p, q) != State.ACTIVE) return;
        Progress pr = progress(p.func_110124_au());
        // A set, so repeated clicks on the same task change nothing.
        pr.checks.add(q.id + "#" + i);
        dirty = true;
        started(p, q);
        checkComplete(p, q);
    }

    /** Проверка полноты квеста. Вызывается после каждой активности. */
    static void checkComplete(EntityPlayerMP p, QuestBook.Quest q) {
        Progress pr = progress(p.func_110124_au());
        // Quests already done, and quests without tasks, never complete here.
        if (pr.done.containsKey(q.id) || q.tasks.isEmpty()) return;
        int ok = 0;
        for (int i = 0; i < q.tasks.size(); i++) if (taskDone(p, q, i)) ok++;
        // With anyTask one finished task is enough; otherwise all are needed: with three tasks and
        // two done, anyTask completes and the default returns.
        if (q.anyTask ? ok == 0 : ok < q.tasks.size()) return;

        pr.done.put(q.id, System.currentTimeMillis());
        dirty = true;
        // The hint to collect a reward appears only when rewards exist and will not be claimed
        // automatically.
        ChatUtil.send(p, "&aКвест выполнен: &f" + q.title
                + (q.autoClaim || q.rewards.isEmpty() ? "" : " &7— забери награду: /quests"));
        Actions.title(p, "&aКвест выполнен|&f" + q.title, null, 5, 40, 10);
        ModSounds.play(p, ModSounds.GAME_WIN, 0.7f, 1.2f);
        DevEvents.fire("quest_done", p, q.id);
        // Quests without rewards are claimed at once, so they move to CLAIMED and, if repeatable,
        // start their repeat timer.
        if (q.autoClaim || q.rewards.isEmpty()) claim(p, q);
        // Re-checks other live quests; the recursion ends because quests already done return early
        // above.
        passive(p);     // выполненный квест мог открыть условия других квестов
    }

    /** Выдать награды; null при успехе, иначе текст ошибки. */
    @Nullable
    public static String claim(EntityPlayerMP p, QuestBook.Quest q) {
        Progress pr = progress(p.func_110124_au());
        if (!pr.done.containsKey(q.id)) return "&cКвест ещё не выполнен.";
        if (pr.claimed.containsKey(q.id)) return "&7Награда уже получена.";
        // Marking claimed before giving makes a second call return the already-received text even
        // if a reward below fails.
        pr.claimed.put(q.id, System.currentTimeMillis());   // ставим ДО выдачи: повторно не выдаётся
        dirty = true;
        for (QuestBook.Reward r : q.rewards) {
            // Each reward is isolated; a failure is logged and the remaining rewards are still
            // given.
            try { QuestTypes.give(p, r, q); }
            catch (Throwable t) { DraraRia.LOG.error("Квест {}: награда {} не выдалась", q.id, r.type, t); }
        }
        if (!q.rewards.isEmpty()) ModSounds.play(p, ModSounds.COIN, 0.8f, 1.0f);
        return null;
    }

    // ---------------------------------------------------------------------
    // Тик: live-задачи + повторяемость
    // ---------------------------------------------------------------------
    public static void tick() {
        tick++;
        // Player checks run on every 20th call, once a second at the usual 20 calls per second.
        if (tick % 20 == 0 && !book.chapters.isEmpty()) {
            for (EntityPlayerMP p : PlayerUtil.allOnline()) {
                // Errors are caught per player, so one failing player does not skip the rest.
                try {
                    passive(p);
                    repeats(p);
                } catch (Throwable t) {
                    DraraRia.LOG.error("Квесты: ошибка проверки для {}", p.func_70005_c_(), t);
                }
            }
        }
        // прогресс — раз в полминуты
        if (dirty && tick % 600 == 0) saveProgress();
    }

    /** Перепроверить активные квесты с live- и check-задачами. */
    static void passive(EntityPlayerMP p) {
        for (QuestBook.Quest q : QUESTS.values()) {
            boolean live = false;
            for (QuestBook.Task t : q.tasks) {
                QuestTypes.TaskType tt = QuestTypes.task(t.type);
                // A quest qualifies if any task's registered type is live or is "check"; a type
                // that QuestTypes does not know never qualifies.
                if (tt != null && (tt.live || "check".equals(t.type))) { live = true; break; }
            }
            if (live && state(p, q) == State.ACTIVE) checkComplete(p, q);
        }
    }

    /** Повторяемые квесты: repeatMinutes через N минут после НАГРАДЫ сбрасывают прогресс. */
    private static void repeats(EntityPlayerMP p) {
        Progress pr = progress(p.func_110124_au());
        if (pr.claimed.isEmpty()) return;
        long now = System.currentTimeMillis();
        for (QuestBook.Quest q : QUESTS.values()) {
            Long at = pr.claimed.get(q.id);
            // Only quests with a positive repeatMinutes and a recorded claim are reset.
            if (q.repeatMinutes <= 0 || at == null) continue;
            // The timer runs from the claim time: 30 minutes means 1,800,000 ms after the reward.
            if (now - at < q.repeatMinutes * 60_000L) continue;
            // Clears claim, completion, counters and checks for the quest, but the chapter stays
            // in started, so exclusiveGroup choices persist.
            pr.claimed.remove(q.id);
            pr.done.remove(q.id);
            pr.counts.remove(q.id);
            pr.checks.removeIf(s -> s.startsWith(q.id + "#"));
            dirty = true;
        }
    }

    // ---------------------------------------------------------------------
    // Правки книги (каждая → saveBook)
    // ---------------------------------------------------------------------
    /** Создать главу. parent == "" → корневая. Возвращает null если id невалиден/занят. */
    @Nullable
    public static QuestBook.Chapter createChapter(String id, String title, String parent) {
        // Ids are trimmed and lowercased before the pattern and uniqueness checks; a null id
        // becomes "" and fails the pattern.
        String k = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        if (!ID.matcher(k).matches() || CHAPTERS.containsKey(k)) return null;
        QuestBook.Chapter c = new QuestBook.Chapter();
        c.id = k;
        c.title = title == null || title.trim().isEmpty() ? k : title.trim();
        c.parent = parent == null ? "" : parent;
        // Order is ten times the chapter count, so a fourth chapter gets 30; it lands after the
        // others only while their orders are lower.
        c.order = book.chapters.size() * 10;
        c.normalize();
        book.chapters.add(c);
        // saveBook re-indexes, which makes the new chapter findable by chapter().
        saveBook();
        return c;
    }

    /** Создать пустой квест в главе. */
    @Nullable
    public static QuestBook.Quest createQuest(QuestBook.Chapter c, String id, String title) {
        String k = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        // Quest ids are unique across the whole book, not just within the chapter.
        if (!ID.matcher(k).matches() || QUESTS.containsKey(k)) return null;
        QuestBook.Quest q = new QuestBook.Quest();
        q.id = k;
        q.title = title == null || title.trim().isEmpty() ? k : title.trim();
        q.normalize();
        // The new quest enters the indexes only through the saveBook re-index below.
        c.quests.add(q);
        saveBook();
        return q;
    }

    /** Удалить главу (подглавы падают на её parent). */
    public static void deleteChapter(QuestBook.Chapter c) {
        // The chapter's quests leave the book with it; subchapters move up to its parent, and
        // references in other chapters' lists stay for validate to report.
        book.chapters.remove(c);
        for (QuestBook.Chapter o : book.chapters)
            if (c.id.equals(o.parent)) o.parent = c.parent;
        saveBook();
    }

    /** Удалить квест (чистим зависимости в остальных). */
    public static void deleteQuest(QuestBook.Quest q) {
        // Saved progress for the quest is kept; only the book and other quests' dependencies
        // change.
        QuestBook.Chapter c = QUEST_CHAPTER.get(q.id);
        if (c != null) c.quests.remove(q);
        for (QuestBook.Quest o : QUESTS.values()) o.dependencies.remove(q.id);
        saveBook();
    }

    /** Пометить прогресс грязным. */
    public static void markDirty() { dirty = true; }

    /** Проверка книги: битые ссылки, циклы, неверные условия — строками. */
    public static List<String> validate() {
        List<String> out = new ArrayList<>();
        for (QuestBook.Chapter c : book.chapters) {
            if (!c.parent.isEmpty() && !CHAPTERS.containsKey(c.parent))
                out.add("Глава «" + c.title + "»: нет родительской главы «" + c.parent + "»");
            // цикл по parent
            Set<String> seen = new HashSet<>();
            QuestBook.Chapter cur = c;
            while (cur != null && !cur.parent.isEmpty()) {
                if (!seen.add(cur.id)) { out.add("Глава «" + c.title + "»: подглавы замкнуты в круг"); break; }
                cur = CHAPTERS.get(cur.parent);
            }
            for (String n : c.needChapters)
                if (!CHAPTERS.containsKey(n))
                    out.add("Глава «" + c.title + "»: нужна несуществующая глава «" + n + "»");
            for (String n : c.closeAfterChapters)
                if (!CHAPTERS.containsKey(n))
                    out.add("Глава «" + c.title + "»: закрывается после несуществующей главы «" + n + "»");
            for (String n : c.needQuests)
                if (!QUESTS.containsKey(n))
                    out.add("Глава «" + c.title + "»: нужен несуществующий квест «" + n + "»");
            // An empty date is allowed; only non-empty text that fails to parse is reported.
            if (!c.openFrom.isEmpty() && date(c.openFrom) < 0)
                out.add("Глава «" + c.title + "»: дата открытия не по формату ГГГГ-ММ-ДД");
            if (!c.openUntil.isEmpty() && date(c.openUntil) < 0)
                out.add("Глава «" + c.title + "»: дата закрытия не по формату ГГГГ-ММ-ДД");
            for (QuestBook.Quest q : c.quests) {
                if (q.tasks.isEmpty())
                    out.add("Квест «" + q.title + "»: нет условий — его нельзя выполнить");
                for (String d : q.dependencies) {
                    if (!QUESTS.containsKey(d))
                        out.add("Квест «" + q.title + "»: зависит от несуществующего «" + d + "»");
                }
                // A fresh path set per quest, so each quest reports its own cycle.
                if (cycle(q, new HashSet<>())) out.add("Квест «" + q.title + "»: зависимости замкнуты в круг");
                for (QuestBook.Task t : q.tasks) {
                    String err = QuestTypes.validate(t);
                    if (err != null) out.add("Квест «" + q.title + "»: " + err);
                }
                for (QuestBook.Reward r : q.rewards) {
                    String err = QuestTypes.validate(r);
                    if (err != null) out.add("Квест «" + q.title + "», награда: " + err);
                }
            }
        }
        return out;
    }

    private static boolean cycle(QuestBook.Quest q, Set<String> path) {
        // Only ids on the current path count as a cycle: with A depending on B and C, both of
        // which depend on D, D is reached twice but is never on the path twice.
        if (!path.add(q.id)) return true;
        for (String d : q.dependencies) {
            QuestBook.Quest n = QUESTS.get(d);
            if (n != null && cycle(n, path)) return true;
        }
        // Removing the id on the way back lets shared dependencies be visited again from another
        // branch.
        path.remove(q.id);
        return false;
    }

    // ---------------------------------------------------------------------
    // Счёт предметов в инвентаре
    // ---------------------------------------------------------------------
    /** Сколько подходящих предметов во всём инвентаре игрока. */
    static long countItems(EntityPlayerMP p, String id) {
        ItemKey key = ItemKey.parse(id);
        // An unparsable id counts as zero items.
        if (!key.isValid()) return 0;
        long n = 0;
        // Sums the sizes of every matching stack across all inventory slots.
        for (int i = 0; i < p.field_71071_by.func_70302_i_(); i++) {
            ItemStack s = p.field_71071_by.func_70301_a(i);
            if (!s.func_190926_b() && key.matches(s)) n += s.func_190916_E();
        }
        return n;
    }
}
