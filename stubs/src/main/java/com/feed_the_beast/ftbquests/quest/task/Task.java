// Stand-in for FTB Quests' Task: only what the mod calls.
package com.feed_the_beast.ftbquests.quest.task;

import java.util.List;

import javax.annotation.Nullable;

import com.feed_the_beast.ftbquests.quest.Quest;
import com.feed_the_beast.ftbquests.quest.QuestData;
import com.feed_the_beast.ftbquests.quest.QuestFile;
import com.feed_the_beast.ftbquests.quest.QuestObject;

/** One thing a quest asks for; each player's progress is its TaskData. */
public abstract class Task extends QuestObject {
    public final Quest quest;

    public Task(Quest quest) {
        this.quest = quest;
    }

    public abstract TaskType getType();

    public abstract TaskData createData(QuestData data);

    @Override
    public QuestFile getQuestFile() {
        return quest.getQuestFile();
    }

    @Override
    public boolean isComplete(QuestData data) {
        return data.getTaskData(this).isComplete();
    }

    /** Tooltip lines in the quest book (client side). */
    public void addMouseOverText(List<String> list, @Nullable TaskData data) {
    }

    /** The task's button was clicked in the quest book (client side). */
    public void onButtonClicked(boolean canClick) {
    }
}
