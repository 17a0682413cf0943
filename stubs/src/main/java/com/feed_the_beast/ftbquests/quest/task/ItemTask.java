// Stand-in for FTB Quests' ItemTask: only what the mod calls.
package com.feed_the_beast.ftbquests.quest.task;

import java.util.ArrayList;
import java.util.List;

import com.feed_the_beast.ftbquests.quest.Quest;

import net.minecraft.item.ItemStack;

/** Hand in count items matching one of the stacks. */
public abstract class ItemTask extends Task {
    public final List<ItemStack> items = new ArrayList<>();
    public long count = 1;

    public ItemTask(Quest quest) {
        super(quest);
    }

    /** Whether the stack is one of the task's items (same item and meta). */
    public boolean test(ItemStack stack) {
        for (ItemStack s : items) {
            if (s.func_77973_b() == stack.func_77973_b() && s.func_77960_j() == stack.func_77960_j()) return true;
        }
        return false;
    }
}
