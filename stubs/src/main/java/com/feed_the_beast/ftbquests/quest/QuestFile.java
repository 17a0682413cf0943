// Stand-in for FTB Quests' QuestFile: the quest book (server or client copy).
package com.feed_the_beast.ftbquests.quest;

import java.util.ArrayList;
import java.util.List;

import com.feed_the_beast.ftbquests.quest.reward.Reward;
import com.feed_the_beast.ftbquests.quest.task.Task;

public abstract class QuestFile {
    public final List<Chapter> chapters = new ArrayList<>();

    public abstract boolean isClient();

    /** The chapter, quest, task or reward with that id, or null. */
    public QuestObject get(int id) {
        for (QuestObject o : collect(QuestObject.class)) if (o.id == id) return o;
        return null;
    }

    /** Every chapter, quest, task and reward of that class. */
    public <T> List<T> collect(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Chapter ch : chapters) {
            if (type.isInstance(ch)) out.add(type.cast(ch));
            for (Quest q : ch.quests) {
                if (type.isInstance(q)) out.add(type.cast(q));
                for (Task t : q.tasks) if (type.isInstance(t)) out.add(type.cast(t));
                for (Reward r : q.rewards) if (type.isInstance(r)) out.add(type.cast(r));
            }
        }
        return out;
    }
}
