// Stand-in for FTB Quests' BooleanTaskData: only what the mod calls.
package com.feed_the_beast.ftbquests.quest.task;

import com.feed_the_beast.ftbquests.quest.QuestData;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;

/** Done or not done: submitting completes it when canSubmit allows. */
public class BooleanTaskData<T extends Task> extends TaskData<T> {
    public BooleanTaskData(T task, QuestData data) {
        super(task, data);
    }

    @Override
    public void submitTask(EntityPlayerMP player, ItemStack item) {
        if (!isComplete() && canSubmit(player)) setProgress(1L);
    }
}
