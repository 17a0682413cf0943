// Stand-in for FTB Quests' ItemTask: only what the mod calls, and FTB Quests' own task type ftbquests:item.
package com.feed_the_beast.ftbquests.quest.task;

import java.util.ArrayList;
import java.util.List;

import com.feed_the_beast.ftbquests.quest.Quest;
import com.feed_the_beast.ftbquests.quest.QuestData;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.ResourceLocation;

/** Hand in count items matching one of the stacks. */
public class ItemTask extends Task {
    /** The type ftbquests:item. */
    public static final TaskType TYPE = new TaskType(ItemTask::new);

    static {
        TYPE.setRegistryName(new ResourceLocation("ftbquests", "item"));
    }

    public final List<ItemStack> items = new ArrayList<>();
    public long count = 1;

    public ItemTask(Quest quest) {
        super(quest);
    }

    @Override
    public TaskType getType() {
        return TYPE;
    }

    /** Whether the stack is one of the task's items (same item and meta). */
    public boolean test(ItemStack stack) {
        for (ItemStack s : items) {
            if (s.func_77973_b() == stack.func_77973_b() && s.func_77960_j() == stack.func_77960_j()) return true;
        }
        return false;
    }

    /** The first item's name. */
    @Override
    public String getAltTitle() {
        return items.isEmpty() ? "" : items.get(0).func_82833_r();
    }

    /** items: a list of stacks ({id:"minecraft:log",Count:1b}), count: how many to hand in (default 1). */
    @Override
    public void readData(NBTTagCompound nbt) {
        super.readData(nbt);
        items.clear();
        NBTTagList list = nbt.func_150295_c("items", 10);
        for (int i = 0; i < list.func_74745_c(); i++) items.add(new ItemStack(list.func_150305_b(i)));
        count = nbt.func_74764_b("count") ? Math.max(1, nbt.func_74763_f("count")) : 1;
    }

    @Override
    public TaskData createData(QuestData data) {
        return new TaskData<ItemTask>(this, data) {
            @Override
            public long getMaxProgress() {
                return count;
            }

            /** Takes matching items from the player's main inventory, up to what is still missing. */
            @Override
            public void submitTask(EntityPlayerMP player, ItemStack item) {
                for (ItemStack s : player.field_71071_by.field_70462_a) {
                    if (isComplete()) return;
                    if (s.func_190926_b() || !test(s)) continue;
                    int take = (int) Math.min(s.func_190916_E(), getMaxProgress() - getProgress());
                    s.func_190918_g(take);
                    setProgress(getProgress() + take);
                }
            }
        };
    }
}
