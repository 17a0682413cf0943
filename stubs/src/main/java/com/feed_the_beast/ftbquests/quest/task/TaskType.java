// Stand-in for FTB Quests' TaskType: only what the mod calls.
package com.feed_the_beast.ftbquests.quest.task;

import com.feed_the_beast.ftbquests.quest.IconRegistryEntry;
import com.feed_the_beast.ftbquests.quest.Quest;

/** A kind of task, kept in FTB Quests' registry; makes new tasks of its kind. */
public class TaskType extends IconRegistryEntry<TaskType> {
    public interface Provider {
        Task create(Quest quest);
    }

    public final Provider provider;

    public TaskType(Provider provider) {
        this.provider = provider;
    }
}
