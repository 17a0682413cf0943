/*
 * Defines a quest task that holds one configurable activation name and that a player can never
 * submit on their own, because its data class refuses every submission. Completion therefore has
 * to be set by other code. The name is saved to NBT, synced over the network and edited in the
 * client config. It also appears in the alternative title and in the hover hint.
 */
package com.drararia.integration.quests;

import com.feed_the_beast.ftblib.lib.config.ConfigGroup;
import com.feed_the_beast.ftblib.lib.io.DataIn;
import com.feed_the_beast.ftblib.lib.io.DataOut;
import com.feed_the_beast.ftbquests.quest.Quest;
import com.feed_the_beast.ftbquests.quest.QuestData;
import com.feed_the_beast.ftbquests.quest.task.BooleanTaskData;
import com.feed_the_beast.ftbquests.quest.task.Task;
import com.feed_the_beast.ftbquests.quest.task.TaskData;
import com.feed_the_beast.ftbquests.quest.task.TaskType;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.text.TextComponentTranslation;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.util.text.translation.I18n;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Задача-активация: игрок не может выполнить её сам.
 */
public class ActivationTask extends Task {

    /** Имя активации. */
    public String name = "";

    public ActivationTask(Quest quest) {
        super(quest);
    }

    @Override
    public TaskType getType() {
        // Every ActivationTask reports the same shared type constant held by QuestActivation.
        return QuestActivation.TYPE;
    }

    @Override
    public void writeData(NBTTagCompound nbt) {
        super.writeData(nbt);
        // Stored under the key "name", the same key that readData looks up.
        nbt.func_74778_a("name", name);
    }

    @Override
    public void readData(NBTTagCompound nbt) {
        super.readData(nbt);
        name = nbt.func_74779_i("name");
    }

    @Override
    public void writeNetData(DataOut data) {
        super.writeNetData(data);
        // The network stream is positional, so the name goes right after the base data.
        // readNetData must read it at the same point, or every later field would shift.
        data.writeString(name);
    }

    @Override
    public void readNetData(DataIn data) {
        super.readNetData(data);
        name = data.readString();
    }

    @Override
    @SideOnly(Side.CLIENT)
    public void getConfig(ConfigGroup config) {
        super.getConfig(config);
        // The setter turns null into "" and trims whitespace, so the name is never null after
        // editing. For example, "  gate one " is stored as "gate one".
        config.addString("name", () -> name, v -> name = v == null ? "" : v.trim(), "")
                .setDisplayName(new TextComponentTranslation("drararia.quest.activation.name"));
    }

    @Override
    public String getAltTitle() {
        String key = "ftbquests.task.drararia.activation";
        // A null, an empty result, or the key itself coming back from the lookup all fall back to
        // the built-in Russian word. The name is then appended in yellow, for example "<title>:
        // <yellow>gate".
        String title = I18n.func_74838_a(key);
        if (title == null || title.isEmpty() || title.equals(key)) title = "Активация";
        return title + ": " + TextFormatting.YELLOW + name;
    }

    /**
     * Left empty so that clicking the task in the quest screen does nothing, matching the rule
     * that the player cannot submit it.
     */
    @Override
    @SideOnly(Side.CLIENT)
    public void onButtonClicked(boolean canClick) {
        // ничего
    }

    @Override
    @SideOnly(Side.CLIENT)
    public void addMouseOverText(List<String> list, @Nullable TaskData data) {
        // GRAY is appended again after the yellow name, so any hint text after the placeholder
        // returns to gray.
        list.add(TextFormatting.GRAY + net.minecraft.client.resources.I18n.func_135052_a(
                "drararia.quest.activation.hint", TextFormatting.YELLOW + name + TextFormatting.GRAY));
    }

    @Override
    public TaskData createData(QuestData data) {
        // Each progress record for this task gets a Data instance whose submission is always
        // refused.
        return new Data(this, data);
    }

    /** Данные задачи: игрок не может отправить её сам. */
    public static class Data extends BooleanTaskData<ActivationTask> {
        Data(ActivationTask task, QuestData data) {
            super(task, data);
        }

        @Override
        public boolean canSubmit(EntityPlayerMP player) {
            // Returning false blocks manual submission, so the boolean state has to be set
            // elsewhere.
            return false;
        }
    }
}
