/*
 * Defines a quest task that holds an age condition string (">=16" unless configured) and that a
 * player cannot submit directly, because its data class refuses every submission. The condition is
 * saved to NBT, synced over the network and edited in the client config. The title shows it
 * through AgeFilter, which parses it into a readable description. The hover hint points the player
 * to the birthday command.
 */
package com.drararia.integration.quests;

import com.drararia.dates.AgeFilter;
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
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Задача с условием возраста игрока.
 */
public class AgeTask extends Task {

    /** Условие возраста, которое нужно иметь у игрока для выполнения. */
    public String filter = ">=16";

    public AgeTask(Quest quest) {
        super(quest);
    }

    @Override
    public TaskType getType() {
        return QuestActivation.AGE;
    }

    @Override
    public void writeData(NBTTagCompound nbt) {
        super.writeData(nbt);
        nbt.func_74778_a("filter", filter);
    }

    @Override
    public void readData(NBTTagCompound nbt) {
        super.readData(nbt);
        // A tag without "filter" gets the ">=16" default rather than an empty condition. A stored
        // value, even an empty one, is kept as written.
        filter = nbt.func_74764_b("filter") ? nbt.func_74779_i("filter") : ">=16";
    }

    @Override
    public void writeNetData(DataOut data) {
        super.writeNetData(data);
        // Positional network field: readNetData must read it right after the base data, in the
        // same order.
        data.writeString(filter);
    }

    @Override
    public void readNetData(DataIn data) {
        super.readNetData(data);
        filter = data.readString();
    }

    @Override
    @SideOnly(Side.CLIENT)
    public void getConfig(ConfigGroup config) {
        super.getConfig(config);
        // Null becomes "" and input is trimmed, so " >=18 " is stored as ">=18". An empty result
        // is accepted here, while the editor's default stays ">=16".
        config.addString("filter", () -> filter, v -> filter = v == null ? "" : v.trim(), ">=16")
                .setDisplayName(new TextComponentTranslation("drararia.quest.age.filter"));
    }

    @Override
    public String getAltTitle() {
        // When AgeFilter.parse returns null, the raw filter text is shown as typed, so a condition
        // that cannot be parsed stays visible in the title.
        AgeFilter f = AgeFilter.parse(filter);
        return QuestActivation.tr("ftbquests.task.drararia.age", "Возраст") + ": "
                + TextFormatting.YELLOW + (f == null ? filter : f.describe());
    }

    @Override
    @SideOnly(Side.CLIENT)
    public void addMouseOverText(List<String> list, @Nullable TaskData data) {
        // The hint is shown whatever the task state, through a translation key with a built-in
        // Russian fallback.
        list.add(TextFormatting.GRAY + QuestActivation.tr("drararia.quest.age.hint",
                "Укажи день рождения: /birthday"));
    }

    /**
     * Empty on purpose, so clicking the task in the quest screen has no effect.
     */
    @Override @SideOnly(Side.CLIENT) public void onButtonClicked(boolean canClick) { /* ничего */ }

    @Override public TaskData createData(QuestData data) {
        return new Data(this, data);
    }

    /** Данные задачи: игрок не может отправить её сам. */
    public static class Data extends BooleanTaskData<AgeTask> {
        Data(AgeTask task, QuestData data) { super(task, data); }
        /**
         * Always false, so the player can never submit this task from the quest screen.
         */
        @Override public boolean canSubmit(EntityPlayerMP player) { return false; }
    }
}
