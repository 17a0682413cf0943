/*
 * Renders the quest book for one player and rebuilds it from six state fields each time the screen
 * is built. build() picks the chapter tab, then hands off to the validation report, the chapter
 * view or chapter editor, or the quest view or quest editor. The quest editor hands off in turn to
 * the task or reward sub-editor when editTask or editReward points at a real entry. Button and
 * field callbacks only change those fields or the book objects returned by QuestManager, calling
 * saveBook() after each book change, and the next build shows the result. The static open()
 * helpers preset chapter and quest before the first build.
 */
package com.drararia.quest;

import com.drararia.npc.MobTypes;
import com.drararia.npc.Npc;
import com.drararia.npc.NpcManager;
import com.drararia.ui.Ui;
import com.drararia.ui.UiError;
import com.drararia.ui.UiIcons;
import com.drararia.ui.UiScreen;
import com.drararia.ui.UiUtil;
import com.drararia.util.ItemKey;
import com.drararia.util.Perms;
import com.drararia.util.PlayerUtil;
import com.drararia.world.WorldNames;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;

/**
 * Квестовая книга.
 *
 * Игроку: обзор по главам, прогресс, награды.
 * Админу: редактор — создание, редактирование и удаление глав и квестов в
 * игре. Кнопка «проверка» ищет ошибки в книге.
 */
public class QuestScreen extends UiScreen {

    /**
     * Id of the selected chapter tab; null means none. build() replaces it with the first visible
     * chapter when it is null, no longer exists, or (outside the editor) is not in the visible
     * list.
     */
    private String chapter;
    /**
     * Id of the open quest; null shows the chapter page. build() clears it when the quest is gone
     * or belongs to another chapter than the selected one.
     */
    @Nullable private String quest;
    /** Режим редактирования (только для админов). */
    private boolean edit;
    /** Окно проверки на ошибки. */
    private boolean validate;
    /** Какую задачу редактируем (индекс), -1 — никакую. */
    private int editTask = -1;
    /** Какую награду редактируем (индекс), -1 — никакую. */
    private int editReward = -1;

    public QuestScreen(EntityPlayerMP player) {
        super(player);
    }

    /** Открыть книгу на главной. */
    public static void open(EntityPlayerMP player) {
        new QuestScreen(player).open();
    }

    /** Открыть книгу на конкретном квесте. */
    public static void open(EntityPlayerMP player, String questId) {
        // If the quest id is unknown, both fields stay null and the book opens on the first
        // visible chapter, as with open(player).
        QuestScreen s = new QuestScreen(player);
        QuestBook.Quest q = QuestManager.quest(questId);
        if (q != null) {
            QuestBook.Chapter c = QuestManager.chapterOf(q);
            // chapterOf may give null; build() then falls back to the first visible chapter, and
            // the quest is dropped because it no longer matches that chapter.
            s.chapter = c == null ? null : c.id;
            s.quest = q.id;
        }
        s.open();
    }

    private boolean admin() {
        return Perms.isAdmin(player);
    }

    @Override
    protected int refreshSeconds() {
        // Only the player-mode quest page auto-refreshes, every 2 seconds, so live task counters
        // stay current; every other view returns 0.
        return quest != null && !edit ? 2 : 0;
    }

    @Override
    protected void build(Ui ui) {
        // Admin rights are checked on every build, so a player who loses them while the editor is
        // open drops back to the normal view.
        if (edit && !admin()) edit = false; // редактор только для админов
        ui.title(edit ? "Квесты — редактор" : "Квесты").icon(UiIcons.questBook());

        // Табы — главы, по уровням вложенности (вложенные с «↳»).
        // В редакторе видны все главы, в игре — кроме закрытых скрытых.
        List<QuestBook.Chapter> visible = visibleChapters();
        // A chapter that was deleted, or that became hidden and locked for this player, falls back
        // to the first visible tab; in the editor every chapter is visible, so only the first two
        // checks matter there.
        if (chapter == null || QuestManager.chapter(chapter) == null
                || (!edit && !contains(visible, chapter))) {
            chapter = visible.isEmpty() ? null : visible.get(0).id;
        }
        for (QuestBook.Chapter c : visible) {
            // Nesting is drawn with two spaces per level beyond the first, e.g. depth 2 gives "  ↳
            // " and depth 1 gives "↳ ".
            String prefix = depth(c) > 0
                    ? repeat("  ", depth(c) - 1) + "↳ " : "";
            // в игре закрытые главы выделяются статусом
            String color = "";
            if (!edit) {
                // The checks run in order of precedence: closed (dark grey) wins over locked
                // (grey), which wins over completed (green); open, unfinished chapters get no
                // colour.
                if (QuestManager.chapterClosed(player, c) != null) color = "&8";
                else if (QuestManager.chapterLock(player, c) != null) color = "&7";
                else if (QuestManager.chapterDone(player, c)) color = "&a";
            }
            // The id is copied to a local so that each tab's callback keeps its own chapter rather
            // than the loop variable.
            String id = c.id;
            // Switching tabs also leaves the quest page, any task or reward sub-editor and the
            // validation view.
            ui.tab(prefix + color + c.title, UiUtil.icon(c.icon), id.equals(chapter), () -> {
                chapter = id;
                quest = null;
                editReward = -1;
                editTask = -1;
                validate = false;
            });
        }

        // Админ: переключатель редактора и кнопка проверки.
        if (admin()) {
            ui.sideLabel("&8Админ");
            ui.sideButton(edit ? "Выйти из редактора" : "Редактор", UiIcons.anvil(),
                    edit ? 4 : 5, () -> {
                // Toggling the editor keeps the current chapter and quest, so the same page
                // reopens in the other mode, but it closes validation and any sub-editor.
                edit = !edit;
                validate = false;
                editReward = -1;
                editTask = -1;
            });
            ui.sideButton("Проверка", UiIcons.reload(), 1, () -> {
                // Opening validation also clears the quest, so closing it returns to the chapter
                // page.
                validate = !validate;
                quest = null;
            }).tip("Найти ошибки в книге: несуществующие предметы, ссылки, "
                    + "круги зависимостей");
        }

        // admin() is checked again here, so the validate flag alone never shows the report to a
        // non-admin.
        if (validate && admin()) {
            buildValidate(ui);
            return;
        }

        // chapter is null only when no chapter is visible; an admin in the editor then gets the
        // field for creating a top-level chapter.
        if (chapter == null) {
            ui.note(1, admin()
                    ? "Глав пока нет — включи «Редактор» и создай первую."
                    : "Квестов пока нет.");
            if (edit) newChapter(ui, "");
            return;
        }
        QuestBook.Chapter c = QuestManager.chapter(chapter);
        QuestBook.Quest q = quest == null ? null : QuestManager.quest(quest);
        // Comparing by reference with the selected chapter catches a quest that was moved to
        // another chapter while this screen stayed on it.
        if (q == null || QuestManager.chapterOf(q) != c) {
            quest = null;
            if (edit) buildChapterEdit(ui, c);
            else buildChapter(ui, c);
            return;
        }

        // Both quest builders reset the title set above to the quest's own.
        if (edit) buildQuestEdit(ui, c, q);
        else buildQuest(ui, c, q);
    }

    private static boolean contains(List<QuestBook.Chapter> list, String id) {
        // Matches by chapter id, not by object, because the selected chapter is stored only as an
        // id.
        for (QuestBook.Chapter c : list) if (c.id.equals(id)) return true;
        return false;
    }

    private static String repeat(String s, int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(s);
        return b.toString();
    }

    /** Глубина главы во дереве (корень — 0). */
    private int depth(QuestBook.Chapter c) {
        // Counts parent links up to the root, stopping after 6 steps so a loop of parent ids
        // cannot hang the build. A parent id that resolves to no chapter ends the walk with that
        // step already counted.
        int d = 0;
        QuestBook.Chapter up = c;
        while (up != null && !up.parent.isEmpty() && d < 6) {
            up = QuestManager.chapter(up.parent);
            d++;
        }
        return d;
    }

    /** Главы в порядке дерева: главная, потом её подглавы вглубь. */
    private List<QuestBook.Chapter> visibleChapters() {
        List<QuestBook.Chapter> out = new ArrayList<>();
        // A chapter counts as a root if its parent is empty or names no existing chapter; each
        // root is then expanded depth-first with its children, in the order QuestManager returns
        // them.
        for (QuestBook.Chapter c : QuestManager.chapters()) {
            if (!c.parent.isEmpty() && QuestManager.chapter(c.parent) != null) continue;
            add(out, c, 0);
        }
        return out;
    }

    private void add(List<QuestBook.Chapter> out, QuestBook.Chapter c, int depth) {
        // The depth cap and the contains check keep loops or repeated parent links from adding a
        // chapter twice or recursing without end.
        if (depth > 6 || out.contains(c)) return;
        // In the editor everything is shown; in play a chapter is dropped only when it is hidden
        // and also locked, and its whole subtree is dropped with it because recursion stops here.
        boolean show = edit || !c.hidden || QuestManager.chapterLock(player, c) == null;
        if (!show) return;
        out.add(c);
        for (QuestBook.Chapter ch : QuestManager.children(c.id)) add(out, ch, depth + 1);
    }

    // ---------------- вид для игрока ----------------

    private void buildChapter(Ui ui, QuestBook.Chapter c) {
        ui.subtitle(c.title);
        if (!c.description.isEmpty()) ui.text("&7" + c.description);

        // Почему глава закрыта или до какого дня открыта.
        String closed = QuestManager.chapterClosed(player, c);
        String lock = QuestManager.chapterLock(player, c);
        if (closed != null) {
            ui.note(3, "Глава недоступна: " + closed);
        } else if (lock != null) {
            ui.note(4, "Глава закрыта: " + lock);
        } else if (!c.openUntil.isEmpty()) {
            ui.note(1, "Глава доступна до " + c.openUntil + ".");
        }
        // The branching warning is shown only while this chapter is not itself closed.
        if (!c.exclusiveGroup.isEmpty() && closed == null) {
            ui.note(4, "Это развилка: начнёшь эту главу — "
                    + "другие ветки выбора станут недоступны.");
        }

        // Прогресс по главе.
        int done = 0, total = 0;
        // Optional quests are left out of both counts, e.g. 3 required quests with 2 done give "2
        // / 3"; the bar switches to style 2 once done reaches total.
        for (QuestBook.Quest q : c.quests) {
            if (q.optional) continue; // необязательные прогресс не режут
            total++;
            if (QuestManager.isDone(player, q)) done++;
        }
        // A chapter with only optional quests gets no bar, but the header still reads "0 / 0".
        if (total > 0) {
            ui.bar("Пройдено", done, total, done >= total ? 2 : 1);
        }

        ui.header("Квесты", done + " / " + total);
        for (QuestBook.Quest q : c.quests) {
            QuestManager.State st = QuestManager.state(player, q);
            // Quests in the HIDDEN state get no row at all, so they also give no hint of their
            // existence.
            if (st == QuestManager.State.HIDDEN) continue;

            Ui.Row r = ui.row(UiUtil.icon(q.icon), color(st) + q.title);
            int ok = 0;
            // Each task is counted on its own, even for "any one task" quests, so the line can
            // read "1 / 3" on a quest that is already complete.
            for (int i = 0; i < q.tasks.size(); i++) {
                if (QuestManager.taskDone(player, q, i)) ok++;
            }
            r.line("&7условий: " + ok + " / " + q.tasks.size()
                    + (q.optional ? " &8· необязательный" : "")
                    + (q.repeatMinutes > 0 ? " &8· повторяемый" : ""));
            chip(r, st);
            r.onClick(() -> quest = q.id);

            // Награду можно забрать прямо из списка.
            if (st == QuestManager.State.DONE) {
                // The claim button appears only in the DONE state, i.e. finished but not yet
                // claimed.
                r.button("Награда", 2, () -> claim(q));
            }
        }

        // Дочерние главы.
        List<QuestBook.Chapter> subs = QuestManager.children(c.id);
        if (!subs.isEmpty()) {
            ui.header("Подглавы");
            for (QuestBook.Chapter s : subs) {
                // Subchapters use the same hiding rule as the tabs. The status line shows the
                // closed reason first, otherwise the lock reason, otherwise "open".
                if (s.hidden && QuestManager.chapterLock(player, s) != null) continue;
                String why = QuestManager.chapterClosed(player, s);
                if (why == null) why = QuestManager.chapterLock(player, s);
                ui.row(UiUtil.icon(s.icon), "&f" + s.title)
                        .line(why == null ? "&aоткрыта" : why)
                        .onClick(() -> chapter = s.id);
            }
        }
    }

    private static String color(QuestManager.State st) {
        // Any state not listed here gets the grey default.
        switch (st) {
            case CLAIMED: return "&a";
            case DONE: return "&e";
            case ACTIVE: return "&f";
            case CLOSED: return "&8";
            default: return "&7";
        }
    }

    private static void chip(Ui.Row r, QuestManager.State st) {
        // As in color(), states not listed fall through to the "closed" chip with style 0.
        switch (st) {
            case CLAIMED: r.chip("выполнен", 2); break;
            case DONE: r.chip("забери награду", 4); break;
            case ACTIVE: r.chip("доступен", 1); break;
            case CLOSED: r.chip("недоступен", 3); break;
            default: r.chip("закрыт", 0);
        }
    }

    private void claim(QuestBook.Quest q) {
        // QuestManager.claim returns null on success or an error text. The text goes through
        // UiUtil.plain and is thrown as UiError, so the toast is skipped on failure.
        String err = QuestManager.claim(player, q);
        if (err != null) throw new UiError(UiUtil.plain(err));
        toast("Награда получена!");
    }

    private void buildQuest(Ui ui, QuestBook.Chapter c, QuestBook.Quest q) {
        ui.back(() -> quest = null);
        ui.title(q.title).subtitle(c.title).icon(UiUtil.icon(q.icon));

        QuestManager.State st = QuestManager.state(player, q);
        if (!q.description.isEmpty()) ui.text("&7" + q.description);

        // Почему недоступен.
        if (st == QuestManager.State.LOCKED) {
            // Only dependencies that exist and are unfinished are named; ids that resolve to no
            // quest are skipped.
            List<String> need = new ArrayList<>();
            for (String d : q.dependencies) {
                QuestBook.Quest dq = QuestManager.quest(d);
                if (dq != null && !QuestManager.isDone(player, dq)) need.add(dq.title);
            }
            String lock = QuestManager.chapterLock(player, c);
            // A chapter lock takes precedence over the dependency list in the message.
            ui.note(4, lock != null ? "Глава закрыта: " + lock
                    : "Сначала: " + String.join(", ", need));
        } else if (st == QuestManager.State.CLOSED) {
            ui.note(3, "Недоступен: " + QuestManager.chapterClosed(player, c));
        }

        ui.header(q.anyTask ? "Условия (любое одно)" : "Условия");
        for (int i = 0; i < q.tasks.size(); i++) {
            int idx = i;
            QuestBook.Task t = q.tasks.get(i);
            // Progress can exceed the target, so the displayed value is clamped, e.g. 12 collected
            // of 10 shows "10 / 10".
            long cur = QuestManager.current(player, q, i);
            boolean ok = cur >= t.count;

            Ui.Row r = ui.row(QuestTypes.icon(t),
                    (ok ? "&a✔ " : "&f") + QuestTypes.describe(t))
                    .line("&7" + Math.min(cur, t.count) + " / " + t.count);

            // Сдать предметы — кнопкой.
            QuestTypes.TaskType tt = QuestTypes.task(t.type);
            // The hand-in button appears only for task types marked as submit types, and only when
            // the task takes the items away; it needs an ACTIVE quest and an unfinished task.
            if (!ok && st == QuestManager.State.ACTIVE && tt != null
                    && tt.submit && t.consume) {
                r.button("Сдать", 2, () -> {
                    String err = QuestManager.submit(player, q, idx);
                    if (err != null) throw new UiError(UiUtil.plain(err));
                });
            }
            // Tasks of type "check" are completed only by this manual button.
            if (!ok && st == QuestManager.State.ACTIVE && "check".equals(t.type)) {
                r.button("Отметить", 2, () -> QuestManager.check(player, q, idx));
            }
        }

        if (!q.rewards.isEmpty()) {
            ui.header("Награды");
            for (QuestBook.Reward rw : q.rewards) {
                ui.row(QuestTypes.icon(rw), "&e" + QuestTypes.describe(rw));
            }
        }

        // DONE offers the claim footer. CLAIMED shows the repeat delay when repeatMinutes is above
        // 0.
        if (st == QuestManager.State.DONE) {
            ui.footer("Забрать награду", 2, () -> claim(q));
        } else if (st == QuestManager.State.CLAIMED) {
            ui.note(2, "Квест выполнен"
                    + (q.repeatMinutes > 0
                    ? " — повторить можно через " + q.repeatMinutes + " мин." : "."));
        }
    }

    // ---------------- проверка книги ----------------

    private void buildValidate(Ui ui) {
        ui.subtitle("Проверка книги");
        // The book is re-checked on every build, so errors fixed in the editor disappear the next
        // time the screen is built.
        List<String> errs = QuestManager.validate();
        if (errs.isEmpty()) {
            ui.note(2, "Ошибок не найдено: все предметы, роли, валюты, "
                    + "зоны и ссылки на месте, кругов нет.");
        } else {
            ui.note(3, "Найдено ошибок: " + errs.size());
            for (String e : errs) {
                ui.row(new ItemStack(Blocks.field_180401_cv), "&c" + e);
            }
        }
        ui.footer("Назад", 0, () -> validate = false);
    }

    // ---------------- редактор ----------------

    /** Создание главы с именем (и опциональным родителем) — Enter. */
    private void newChapter(Ui ui, String parent) {
        // The typed id is passed as both id and title; an empty parent makes a top-level chapter.
        // Selecting the new chapter opens it on the next build.
        ui.field(parent.isEmpty() ? "Новая глава" : "Новая подглава",
                        "id: латиница, цифры, _ и - — Enter", "", v -> {
                    QuestBook.Chapter c = QuestManager.createChapter(v, v, parent);
                    // createChapter returns null when the id is taken or invalid, and the error
                    // keeps the field for another try.
                    if (c == null) throw new UiError("id занят или неверный.");
                    chapter = c.id;
                    toast("Создано: " + c.id);
                })
                .placeholder(parent.isEmpty() ? "chapter_2" : parent + "_part").max(40);
    }

    private void buildChapterEdit(Ui ui, QuestBook.Chapter c) {
        ui.subtitle("&eглава " + c.id);

        ui.header("Глава");
        ui.field("Название", "& — цвета", c.title, v -> {
                    // A blank title falls back to the chapter id, so a tab never has an empty
                    // label.
                    c.title = v.trim().isEmpty() ? c.id : v.trim();
                    QuestManager.saveBook();
                }).max(48);
        ui.field("Описание", "", c.description, v -> {
                    c.description = v.trim();
                    QuestManager.saveBook();
                }).clearable().max(240);
        ui.field("Иконка", "Предмет", c.icon, v -> {
                    // Input that parseItemId cannot resolve is rejected with an error and leaves
                    // the old icon unchanged.
                    String id = UiUtil.parseItemId(v);
                    if (id == null) throw new UiError("Не нашёл такой предмет.");
                    c.icon = id;
                    QuestManager.saveBook();
                }).picker("item");

        // Родитель главы (вложенность).
        Ui.Select parent = ui.select("Родитель", "Подглава — внутри другой главы",
                c.parent, v -> {
                    c.parent = v;
                    QuestManager.saveBook();
                });
        // The empty-string option stands for "no parent", matching how depth() and
        // visibleChapters() test parent.isEmpty().
        parent.option("", "— (глава верхнего уровня)");
        for (QuestBook.Chapter o : QuestManager.chapters()) {
            // Only the chapter itself is left out of the options; depth() and add() stop after six
            // levels when following parent links.
            if (o == c) continue; // сама себе не родитель
            parent.option(o.id, o.title);
        }
        // The order is limited to -10000..10000; per the hint, lower values sort higher.
        ui.number("Порядок", "Меньше — выше в списке", c.order, -10_000, 10_000,
                v -> {
                    c.order = (int) v;
                    QuestManager.saveBook();
                });
        ui.toggle("Скрыта, пока закрыта", "", c.hidden, on -> {
            c.hidden = on;
            QuestManager.saveBook();
        });

        ui.header("Когда открывается");
        listField(ui, "Нужно пройти главы", "id через запятую", c.needChapters);
        listField(ui, "Нужно выполнить квесты", "id через запятую", c.needQuests);
        ui.field("Нужна роль", "id роли", c.needRole, v -> {
                    // Role ids are stored in lower case with Locale.ROOT, so the stored value does
                    // not depend on the server's language settings.
                    c.needRole = v.trim().toLowerCase(Locale.ROOT);
                    QuestManager.saveBook();
                }).clearable().max(32);
        ui.field("Возраст", "18, >=16, <=12, 14-17", c.needAge, v -> {
                    c.needAge = v.trim();
                    QuestManager.saveBook();
                }).clearable().max(16);
        ui.field("Открыть с даты", "ГГГГ-ММ-ДД", c.openFrom, v -> {
                    c.openFrom = v.trim();
                    QuestManager.saveBook();
                }).clearable().max(10);

        ui.header("Когда становится недоступной");
        ui.field("Доступна до", "ГГГГ-ММ-ДД — после этого дня закрыта (ивент)",
                c.openUntil, v -> {
                    c.openUntil = v.trim();
                    QuestManager.saveBook();
                }).clearable().max(10);
        listField(ui, "Закрывается после глав",
                "Прошёл любую из них — эта закрыта (сюжетный выбор)",
                c.closeAfterChapters);
        ui.field("Группа выбора", "У глав с одной группой: начал одну — остальные закрыты",
                c.exclusiveGroup, v -> {
                    // The group is lowercased like the role, so "North" and "north" end up as the
                    // same choice group.
                    c.exclusiveGroup = v.trim().toLowerCase(Locale.ROOT);
                    QuestManager.saveBook();
                }).clearable().max(32);
        ui.toggle("Закрыта вручную", "", c.closed, on -> {
            c.closed = on;
            QuestManager.saveBook();
        });
        ui.field("Текст, почему закрыта", "", c.closedText, v -> {
                    c.closedText = v.trim();
                    QuestManager.saveBook();
                }).clearable().max(120);

        ui.header("Квесты главы", c.quests.size() + "");
        for (QuestBook.Quest q : c.quests) {
            // Each row opens the quest on click. The arrows swap it with its neighbour in the
            // chapter's quest list.
            ui.row(UiUtil.icon(q.icon), "&f" + q.title + " &8" + q.id)
                    .line("&7условий " + q.tasks.size() + ", наград " + q.rewards.size()
                            + (q.dependencies.isEmpty() ? "" : ", после: "
                            + String.join(", ", q.dependencies)))
                    .onClick(() -> quest = q.id)
                    .button("↑", 0, () -> move(c.quests, q, -1))
                    .button("↓", 0, () -> move(c.quests, q, 1));
        }
        ui.field("Новый квест", "id: латиница, цифры, _ и - — Enter", "", v -> {
                    // As with chapters, the id doubles as the title, and the new quest opens right
                    // away in the editor.
                    QuestBook.Quest q = QuestManager.createQuest(c, v, v);
                    if (q == null) throw new UiError("id занят или неверный.");
                    quest = q.id;
                })
                .placeholder("find_iron").max(40);

        ui.header("Ещё");
        // Offers two creation fields: a subchapter of this chapter and a new top-level chapter.
        newChapter(ui, c.id);     // подглава этой главы
        newChapter(ui, "");       // новая глава верхнего уровня

        ui.buttons().add("Удалить главу", 3, () -> {
            // Clearing chapter makes the next build fall back to the first visible chapter.
            QuestManager.deleteChapter(c);
            chapter = null;
            toast("Глава удалена.");
        }).confirm("Удалить главу «" + c.title + "» со всеми квестами? "
                + "Подглавы поднимутся на уровень выше.");

        // Личный прогресс и режим общей команды.
        if (admin()) {
            ui.header("Прогресс игрока");
            ui.field("Сбросить прогресс", "Ник — весь его прогресс квестов обнулится", "", v -> {
                        // The nickname is resolved to a UUID, and an unknown name raises an error
                        // before anything is reset; reset is called with null as its second
                        // argument.
                        UUID id = PlayerUtil.uuidOf(v.trim());
                        if (id == null) throw new UiError("Игрок не найден.");
                        QuestManager.reset(id, null);
                        toast("Прогресс " + v.trim() + " сброшен.");
                    }).picker("player").max(32);
            ui.toggle("Общий прогресс команды",
                    "Квесты выполняются на всю команду (команды миров / FTB)",
                    QuestManager.book().teamProgress, on -> {
                        // This is a flag on the whole book rather than on the chapter being
                        // edited.
                        QuestManager.book().teamProgress = on;
                        QuestManager.saveBook();
                    });
        }
    }

    private static <T> void move(List<T> list, T item, int dir) {
        // Swaps the item with its neighbour, e.g. [a, b, c] with move(b, -1) gives i=1, j=0 and
        // [b, a, c]. Moving past either end or an item not in the list changes nothing and saves
        // nothing.
        int i = list.indexOf(item);
        int j = i + dir;
        if (i < 0 || j < 0 || j >= list.size()) return;
        list.set(i, list.get(j));
        list.set(j, item);
        QuestManager.saveBook();
    }

    private void listField(Ui ui, String label, String desc, List<String> list) {
        // The list is shown joined with ", " and, on submit, refilled in place from
        // UiUtil.splitList, so the chapter's or quest's own list object is updated rather than
        // replaced.
        ui.field(label, desc, String.join(", ", list), v -> {
            list.clear();
            list.addAll(UiUtil.splitList(v));
            QuestManager.saveBook();
        }).clearable().max(400);
    }

    private void buildQuestEdit(Ui ui, QuestBook.Chapter c, QuestBook.Quest q) {
        // Going back also clears both sub-editor indices, so reopening a quest starts on its main
        // page.
        ui.back(() -> {
            quest = null;
            editReward = -1;
            editTask = -1;
        });
        ui.subtitle("&eквест " + q.id);

        // The task sub-editor takes precedence over the reward sub-editor; only an index inside
        // the current list opens either one.
        if (editTask >= 0 && editTask < q.tasks.size()) {
            buildTaskEdit(ui, q, q.tasks.get(editTask));
            return;
        }
        if (editReward >= 0 && editReward < q.rewards.size()) {
            buildRewardEdit(ui, q, q.rewards.get(editReward));
            return;
        }
        // Indices left pointing past a list, e.g. after an entry was deleted, are cleared here.
        editReward = -1;
        editTask = -1;

        ui.field("Название", "", q.title, v -> {
                    q.title = v.trim().isEmpty() ? q.id : v.trim();
                    QuestManager.saveBook();
                }).max(48);
        ui.field("Описание", "", q.description, v -> {
                    q.description = v.trim();
                    QuestManager.saveBook();
                }).clearable().max(300);
        ui.field("Иконка", "Предмет", q.icon, v -> {
                    String id = UiUtil.parseItemId(v);
                    if (id == null) throw new UiError("Не нашёл такой предмет.");
                    q.icon = id;
                    QuestManager.saveBook();
                }).picker("item");

        listField(ui, "После квестов", "id через запятую (зависимости)", q.dependencies);

        ui.toggle("Любое одно условие", "Иначе нужны все", q.anyTask, on -> {
            q.anyTask = on;
            QuestManager.saveBook();
        });
        ui.toggle("Необязательный", "Не нужен для прохождения главы", q.optional, on -> {
            q.optional = on;
            QuestManager.saveBook();
        });
        ui.toggle("Скрыт, пока закрыт", "", q.hidden, on -> {
            q.hidden = on;
            QuestManager.saveBook();
        });
        ui.toggle("Награда сама", "Без кнопки «Забрать»", q.autoClaim, on -> {
            q.autoClaim = on;
            QuestManager.saveBook();
        });
        // The repeat delay goes from 0 (one time only) up to 525600 minutes.
        ui.number("Повтор через (мин)", "0 — один раз", q.repeatMinutes, 0, 525_600, v -> {
            q.repeatMinutes = (int) v;
            QuestManager.saveBook();
        });

        ui.header("Условия", q.tasks.size() + "");
        for (int i = 0; i < q.tasks.size(); i++) {
            int idx = i;
            QuestBook.Task t = q.tasks.get(i);
            ui.row(QuestTypes.icon(t), "&f" + QuestTypes.describe(t))
                    .line("&8" + t.type)
                    .onClick(() -> editTask = idx)
                    .button("✕", 3, () -> {
                        // Entries are removed by the index captured when the row was built; the
                        // next build renumbers the remaining rows.
                        q.tasks.remove(idx);
                        QuestManager.saveBook();
                    });
        }
        Ui.Select add = ui.select("Добавить условие", "", "", v -> {
            // The new task gets the chosen type, is normalized, appended, and opened in the task
            // sub-editor at its new last index.
            QuestBook.Task t = new QuestBook.Task();
            t.type = v;
            t.normalize();
            q.tasks.add(t);
            editTask = q.tasks.size() - 1;
            QuestManager.saveBook();
        });
        for (QuestTypes.TaskType tt : QuestTypes.tasks()) {
            add.option(tt.id, tt.title, tt.targetHint, UiUtil.icon(tt.icon));
        }

        ui.header("Награды", q.rewards.size() + "");
        for (int i = 0; i < q.rewards.size(); i++) {
            int idx = i;
            QuestBook.Reward r = q.rewards.get(i);
            ui.row(QuestTypes.icon(r), "&e" + QuestTypes.describe(r))
                    .line("&8" + r.type)
                    .onClick(() -> editReward = idx)
                    .button("✕", 3, () -> {
                        q.rewards.remove(idx);
                        QuestManager.saveBook();
                    });
        }
        Ui.Select addR = ui.select("Добавить награду", "", "", v -> {
            QuestBook.Reward r = new QuestBook.Reward();
            r.type = v;
            r.normalize();
            q.rewards.add(r);
            editReward = q.rewards.size() - 1;
            QuestManager.saveBook();
        });
        for (QuestTypes.RewardType rt : QuestTypes.rewards()) {
            addR.option(rt.id, rt.title, rt.targetHint, UiUtil.icon(rt.icon));
        }

        ui.header("Ещё");
        Ui.Select move = ui.select("Перенести в главу", "", c.id, v -> {
            QuestBook.Chapter to = QuestManager.chapter(v);
            // Choosing the current chapter, or an id that no longer exists, does nothing.
            if (to == null || to == c) return;
            c.quests.remove(q);
            to.quests.add(q);
            // The selected chapter follows the quest, so the next build still finds the quest in
            // its new chapter and stays on its page.
            chapter = to.id;
            QuestManager.saveBook();
        });
        for (QuestBook.Chapter o : QuestManager.chapters()) move.option(o.id, o.title);

        // Leaving the editor here keeps the same quest open in the player view.
        ui.buttons().add("Посмотреть как игрок", 1, () -> edit = false);
        ui.buttons().add("Удалить квест", 3, () -> {
            // Clearing quest returns to the chapter page, which no longer lists the deleted quest.
            QuestManager.deleteQuest(q);
            quest = null;
            toast("Квест удалён.");
        }).confirm("Удалить квест «" + q.title + "»?");
    }

    /** Какой предметный пикер нужен для цели этого вида задачи. */
    private String pickerFor(String type) {
        // The four item-based task types get the item picker; every other type gets a plain text
        // field.
        switch (type) {
            case "item": case "craft": case "mine": case "place":
                return "item";
            default:
                return "";
        }
    }

    /**
     * Edits the task object in place. Changing the type only sets t.type, unlike adding a task,
     * which also calls normalize().
     */
    private void buildTaskEdit(Ui ui, QuestBook.Quest q, QuestBook.Task t) {
        QuestTypes.TaskType tt = QuestTypes.task(t.type);
        ui.header("Условие: " + (tt == null ? t.type : tt.title));

        Ui.Select type = ui.select("Вид", "", t.type, v -> {
            t.type = v;
            QuestManager.saveBook();
        });
        for (QuestTypes.TaskType x : QuestTypes.tasks()) {
            type.option(x.id, x.title, x.targetHint, UiUtil.icon(x.icon));
        }

        // «С кем поговорить» — не id руками, а список NPC.
        if ("talk".equals(t.type)) {
            Ui.Select npcSel = ui.select("NPC", "С кем поговорить", t.target, v -> {
                t.target = v;
                QuestManager.saveBook();
            });
            for (Npc n : NpcManager.all()) {
                npcSel.option(n.id, UiUtil.plain(n.name), n.id,
                        UiUtil.icon(MobTypes.icon(n.type)));
            }
            // A target that names no NPC is still added as an option, so the current value stays
            // visible and marked as missing.
            if (!t.target.isEmpty() && NpcManager.get(t.target) == null) {
                npcSel.option(t.target, t.target, "нет такого NPC");
            }
        } else {
            Ui.Field target = ui.field("Цель", tt == null ? "" : tt.targetHint, t.target, v -> {
                        t.target = v.trim();
                        QuestManager.saveBook();
                    })
                    .clearable().max(128);
            String pick = pickerFor(t.type);
            if (!pick.isEmpty()) target.picker(pick);
        }
        // The task amount must be at least 1; the upper bound is passed as a long.
        ui.number("Количество",
                "Сколько нужно (сумма, уровень…)", t.count, 1,
                2305843009213693951L, v -> {
                    t.count = v;
                    QuestManager.saveBook();
                });

        // The consume toggle appears only for submit-type tasks; it also controls whether the
        // player view offers the hand-in button.
        if (tt != null && tt.submit) {
            ui.toggle("Забирать при сдаче", "Иначе достаточно иметь",
                    t.consume, on -> {
                        t.consume = on;
                        QuestManager.saveBook();
                    });
        }

        // «Зона» — не руками координаты, а «встать и нажать».
        if ("visit".equals(t.type)) {
            ui.field("Место", "x y z радиус (пусто — любой точкой в мире)", t.extra, v -> {
                        t.extra = v.trim();
                        QuestManager.saveBook();
                    }).clearable().max(64);
            // Fills the target with the name of the player's current world and writes three
            // floored player position values plus a radius of 5, in the "x y z radius" form the
            // field above expects.
            ui.buttons().add("Место = где я стою", 1, () -> {
                t.target = WorldNames.nameOf(player.field_71093_bK);
                t.extra = (int) Math.floor(player.field_70165_t)
                        + " " + (int) Math.floor(player.field_70163_u)
                        + " " + (int) Math.floor(player.field_70161_v) + " " + 5;
                QuestManager.saveBook();
            });
        }

        ui.field("Свой текст", "Пусто — автоматический", t.text, v -> {
                    t.text = v.trim();
                    QuestManager.saveBook();
                }).clearable().max(120);

        // Превью — так условие увидит игрок.
        ui.row(QuestTypes.icon(t), "&f" + QuestTypes.describe(t))
                .line("&8так увидит игрок");
        // The error check runs on every build, so it reflects the latest edit.
        String err = QuestTypes.validate(t);
        if (err != null) ui.note(3, "Ошибка: " + err);

        ui.footer("Готово", 2, () -> editTask = -1);
    }

    private void buildRewardEdit(Ui ui, QuestBook.Quest q, QuestBook.Reward r) {
        // Mirrors the task sub-editor, but reward amounts may be 0 and the target field allows up
        // to 256 characters.
        QuestTypes.RewardType rt = QuestTypes.reward(r.type);
        ui.header("Награда: " + (rt == null ? r.type : rt.title));

        Ui.Select type = ui.select("Вид", "", r.type, v -> {
            r.type = v;
            QuestManager.saveBook();
        });
        for (QuestTypes.RewardType x : QuestTypes.rewards()) {
            type.option(x.id, x.title, x.targetHint, UiUtil.icon(x.icon));
        }

        Ui.Field target = ui.field("Что", rt == null ? "" : rt.targetHint, r.target, v -> {
                    r.target = v.trim();
                    QuestManager.saveBook();
                })
                .clearable().max(256);
        // Only item rewards get the item picker and the button for taking the item from the
        // player's hand.
        if ("item".equals(r.type)) {
            target.picker("item");
            // Предмет из руки вместе с NBT.
            ui.buttons().add("Предмет из руки (с NBT)", 1, () -> {
                ItemStack hand = player.func_184614_ca();
                // An empty hand raises an error before the reward is changed.
                if (hand.func_190926_b()) throw new UiError("В руке ничего нет.");
                // The whole stack, NBT included per the button label, is serialized into the
                // target, and the stack's count becomes the reward amount.
                r.target = ItemKey.of(hand, true, true).serialize();
                r.count = hand.func_190916_E();
                QuestManager.saveBook();
            });
        }
        ui.number("Количество", "Штук / сумма / очков / дней", r.count, 0,
                2305843009213693951L, v -> {
                    r.count = v;
                    QuestManager.saveBook();
                });

        ui.field("Свой текст", "Пусто — автоматический", r.text, v -> {
                    r.text = v.trim();
                    QuestManager.saveBook();
                }).clearable().max(120);
        ui.row(QuestTypes.icon(r), "&e" + QuestTypes.describe(r))
                .line("&8так увидит игрок");
        String err = QuestTypes.validate(r);
        if (err != null) ui.note(3, "Ошибка: " + err);
        ui.footer("Готово", 2, () -> editReward = -1);
        // Gives the reward to the admin through the same QuestTypes.give call, passing the quest,
        // without touching the quest's progress state.
        ui.footer("Выдать себе (проверить)", 0, () -> {
            QuestTypes.give(player, r, q);
            toast("Выдано.");
        });
    }

    static ItemStack bookIcon() {
        // A new stack is made on each call, so callers can change it without affecting the others.
        return new ItemStack(Items.field_151099_bA);
    }
}
