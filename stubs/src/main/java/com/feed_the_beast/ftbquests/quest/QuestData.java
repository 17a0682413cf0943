// Stand-in for FTB Quests' QuestData: one player's (or team's) progress.
package com.feed_the_beast.ftbquests.quest;

import java.util.HashMap;
import java.util.Map;

import com.feed_the_beast.ftbquests.quest.task.Task;
import com.feed_the_beast.ftbquests.quest.task.TaskData;

public class QuestData {
    private final Map<Integer, TaskData> taskData = new HashMap<>();

    /** The progress of that task, made on first use. */
    public TaskData getTaskData(Task task) {
        return taskData.computeIfAbsent(task.id, k -> task.createData(this));
    }

    /** Whether the chapter, quest or task is complete in this progress. */
    public boolean isComplete(QuestObject object) {
        return object.isComplete(this);
    }
}
