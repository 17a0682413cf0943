// Stand-in for FTB Quests' TaskData: only what the mod calls.
package com.feed_the_beast.ftbquests.quest.task;

import com.feed_the_beast.ftbquests.quest.QuestData;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;

/** A task's progress for one QuestData; complete at getMaxProgress(). */
public abstract class TaskData<T extends Task> {
    public final T task;
    public final QuestData data;
    private long progress;

    public TaskData(T task, QuestData data) {
        this.task = task;
        this.data = data;
    }

    public long getProgress() {
        return progress;
    }

    public void setProgress(long progress) {
        this.progress = Math.max(0, Math.min(progress, getMaxProgress()));
    }

    public long getMaxProgress() {
        return 1L;
    }

    public boolean isComplete() {
        return progress >= getMaxProgress();
    }

    /** Whether the player may hand the task in. */
    public boolean canSubmit(EntityPlayerMP player) {
        return true;
    }

    /** The player hands the task in (with the stack in hand, if any). */
    public void submitTask(EntityPlayerMP player, ItemStack item) {
    }
}
