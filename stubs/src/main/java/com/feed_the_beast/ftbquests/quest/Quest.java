// Stand-in for FTB Quests' Quest: only what the mod calls.
package com.feed_the_beast.ftbquests.quest;

import java.util.ArrayList;
import java.util.List;

import com.feed_the_beast.ftbquests.quest.reward.Reward;
import com.feed_the_beast.ftbquests.quest.task.Task;

public class Quest extends QuestObject {
    public final Chapter chapter;
    public final List<Task> tasks = new ArrayList<>();
    public final List<Reward> rewards = new ArrayList<>();
    /** What must be complete before this quest's tasks can start. */
    public final List<QuestObject> dependencies = new ArrayList<>();
    public boolean canRepeat;

    public Quest(Chapter chapter) {
        this.chapter = chapter;
    }

    @Override
    public QuestFile getQuestFile() {
        return chapter.file;
    }

    @Override
    public boolean isComplete(QuestData data) {
        for (Task t : tasks) {
            if (!t.isComplete(data)) return false;
        }
        return true;
    }

    public boolean canStartTasks(QuestData data) {
        for (QuestObject dep : dependencies) {
            if (dep != null && !dep.isComplete(data)) return false;
        }
        return true;
    }
}
