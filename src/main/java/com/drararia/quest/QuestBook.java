/*
 * Mutable data model of the quest book: chapters hold quests, and each quest holds tasks and
 * rewards, all as public fields with defaults. Chapter.normalize cascades into Quest.normalize,
 * which cascades into Task and Reward. Along the way null strings and lists are replaced with
 * empty values, and blank titles and icons are replaced with defaults, so readers can use every
 * field without null checks. QuestBook has no normalize of its own, so the loop over chapters is
 * left to whoever holds the book.
 */
package com.drararia.quest;

import java.util.ArrayList;
import java.util.List;

public class QuestBook {
    public List<Chapter> chapters = new ArrayList<>();
    public boolean teamProgress;

    public static class Chapter {
        public String id = "";
        public String title = "";
        public String description = "";
        public String icon = "minecraft:book";
        public String parent = "";
        public int order;
        public boolean hidden;
        public List<String> needChapters = new ArrayList<>();
        public List<String> needQuests = new ArrayList<>();
        public String needRole = "";
        public String needAge = "";
        public String openFrom = "";
        public String openUntil = "";
        public List<String> closeAfterChapters = new ArrayList<>();
        public String exclusiveGroup = "";
        public boolean closed;
        public String closedText = "";
        public List<Quest> quests = new ArrayList<>();

        /**
         * id is fixed before title because title falls back to it: id "start" with title "" ends
         * with title "start". A null id gives an empty title.
         */
        public void normalize() {
            if (id == null) id = "";
            if (title == null || title.isEmpty()) title = id;
            if (description == null) description = "";
            if (icon == null || icon.isEmpty()) icon = "minecraft:book";
            if (parent == null) parent = "";
            needChapters = QuestBook.list(needChapters);
            needQuests = QuestBook.list(needQuests);
            closeAfterChapters = QuestBook.list(closeAfterChapters);
            needRole = QuestBook.str(needRole);
            needAge = QuestBook.str(needAge);
            openFrom = QuestBook.str(openFrom);
            openUntil = QuestBook.str(openUntil);
            exclusiveGroup = QuestBook.str(exclusiveGroup);
            closedText = QuestBook.str(closedText);
            // quests is replaced before the loop so a null list does not throw. Null elements
            // inside the list are not skipped.
            if (quests == null) quests = new ArrayList<>();
            for (Quest q : quests) q.normalize();
        }
    }

    public static class Quest {
        public String id = "";
        public String title = "";
        public String description = "";
        public String icon = "minecraft:paper";
        public List<String> dependencies = new ArrayList<>();
        public List<Task> tasks = new ArrayList<>();
        public List<Reward> rewards = new ArrayList<>();
        public boolean anyTask;
        public boolean optional;
        public boolean hidden;
        public boolean autoClaim;
        public int repeatMinutes;

        /**
         * Same pattern as Chapter: id first, so an empty title copies it, then the nested tasks
         * and rewards are normalized.
         */
        public void normalize() {
            if (id == null) id = "";
            if (title == null || title.isEmpty()) title = id;
            if (description == null) description = "";
            if (icon == null || icon.isEmpty()) icon = "minecraft:paper";
            dependencies = QuestBook.list(dependencies);
            if (tasks == null) tasks = new ArrayList<>();
            if (rewards == null) rewards = new ArrayList<>();
            for (Task t : tasks) t.normalize();
            for (Reward r : rewards) r.normalize();
        }
    }

    public static class Task {
        public String type = "item";
        public String target = "";
        /**
         * normalize clamps count to at least 1, so 0 or -5 becomes 1.
         */
        public long count = 1;
        public boolean consume = true;
        public String extra = "";
        public String text = "";

        public void normalize() {
            // Only null or "" fall back to "item"; a non-empty type such as " " is kept as is.
            type = QuestBook.str(type).isEmpty() ? "item" : type;
            target = QuestBook.str(target);
            extra = QuestBook.str(extra);
            text = QuestBook.str(text);
            count = Math.max(1, count);
        }
    }

    public static class Reward {
        public String type = "item";
        public String target = "";
        public long count = 1;
        public String text = "";

        public void normalize() {
            type = QuestBook.str(type).isEmpty() ? "item" : type;
            target = QuestBook.str(target);
            text = QuestBook.str(text);
            // Unlike Task, a reward count may be 0: -3 becomes 0 and 0 stays.
            count = Math.max(0, count);
        }
    }

    /**
     * A non-null list is returned as the same instance, so normalize keeps the caller's list
     * object.
     */
    static List<String> list(List<String> l) { return l == null ? new ArrayList<String>() : l; }
    static String str(String s) { return s == null ? "" : s; }
}
