// Stand-in for FTB Quests' TaskType: only what the mod calls.
package com.feed_the_beast.ftbquests.quest.task;

import com.feed_the_beast.ftblib.lib.icon.Icon;
import com.feed_the_beast.ftbquests.quest.Quest;
import net.minecraftforge.registries.IForgeRegistryEntry;

/** A kind of task, kept in FTB Quests' registry; makes new tasks of its kind. */
public class TaskType extends IForgeRegistryEntry.Impl<TaskType> {
    public interface Provider {
        Task create(Quest quest);
    }

    public final Provider provider;
    private Icon icon = Icon.getIcon("");

    public TaskType(Provider provider) {
        this.provider = provider;
    }

    public TaskType setIcon(Icon icon) {
        this.icon = icon;
        return this;
    }

    public Icon getIcon() {
        return icon;
    }
}
