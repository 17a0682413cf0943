/*
 * Defines a secret quest task that a player cannot submit. Its title, icon and hover text stay
 * hidden on the client until the current player has it complete. Each task stores a reveal trigger
 * with a value, the text shown once revealed, a hint shown before that, and a reward mode. The
 * strictest reward mode among a quest's secret tasks decides whether HiddenClient hides that
 * quest's rewards. Editing a task in the GUI pushes its reward mode onto the quest's other secret
 * tasks, with a static flag guarding against re-entry.
 */
package com.drararia.integration.quests;

import com.feed_the_beast.ftblib.lib.config.ConfigGroup;
import com.feed_the_beast.ftblib.lib.icon.Icon;
import com.feed_the_beast.ftblib.lib.io.DataIn;
import com.feed_the_beast.ftblib.lib.io.DataOut;
import com.feed_the_beast.ftblib.lib.util.misc.NameMap;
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
 * Задание-секрет.
 */
public class HiddenTask extends Task {

    /** Способы раскрытия секрета. **/
    public static final NameMap<String> TRIGGERS = NameMap.createWithTranslation(
            "activation",
            (sender, s) -> "drararia.quest.hidden.trigger." + s,
            "activation", "dimension", "advancement", "item");

    /** Режим скрытия наград. */
    public static final NameMap<String> REWARD_MODES = NameMap.createWithTranslation(
            "show",
            (sender, s) -> "drararia.quest.hidden.rewards." + s,
            "show", "until_revealed", "until_complete");

    /** Способ раскрытия секрета. **/
    public String trigger = "activation";
    /** Значение для триггера, смысл зависит от {@link #trigger}. **/
    public String value = "";
    /** Текст, который увидит игрок после выполнения. **/
    public String revealed = "";
    /** Подсказка, пока задание скрыто. **/
    public String hint = "";

    /** Режим скрытия наград. **/
    public String rewardMode = "show";

    /** Защита от повторного входа при синхронизации соседних задач. **/
    private static boolean syncing;

    public HiddenTask(Quest quest) {
        super(quest);
    }

    @Override
    public TaskType getType() {
        return QuestActivation.HIDDEN;
    }

    // ------------------------------------------------------------------
    // сериализация
    // ------------------------------------------------------------------

    @Override
    public void writeData(NBTTagCompound nbt) {
        super.writeData(nbt);
        nbt.func_74778_a("trigger", trigger);
        nbt.func_74778_a("value", value);
        nbt.func_74778_a("revealed", revealed);
        nbt.func_74778_a("hint", hint);
        // The default "show" is not written. readData passes whatever the missing key yields
        // through normMode, which turns it back into "show".
        if (!"show".equals(rewardMode)) {
            nbt.func_74778_a("reward_mode", rewardMode);
        }
    }

    @Override
    public void readData(NBTTagCompound nbt) {
        super.readData(nbt);
        // Only trigger gets a default ("activation") for a missing key. The other text fields are
        // read as stored.
        trigger = nbt.func_74764_b("trigger") ? nbt.func_74779_i("trigger") : "activation";
        value = nbt.func_74779_i("value");
        revealed = nbt.func_74779_i("revealed");
        hint = nbt.func_74779_i("hint");
        // normMode also turns any unknown stored string into "show".
        rewardMode = normMode(nbt.func_74779_i("reward_mode"));
    }

    @Override
    public void writeNetData(DataOut data) {
        super.writeNetData(data);
        data.writeString(trigger);
        data.writeString(value);
        data.writeString(revealed);
        data.writeString(hint);
        // Unlike NBT, the network always carries rewardMode, even "show", and it must stay the
        // last field in both write and read.
        data.writeString(rewardMode);
    }

    @Override
    public void readNetData(DataIn data) {
        super.readNetData(data);
        trigger = data.readString();
        value = data.readString();
        revealed = data.readString();
        hint = data.readString();
        // Normalised on receipt as well, so an unexpected string can never become a mode.
        rewardMode = normMode(data.readString());
    }

    @Override
    @SideOnly(Side.CLIENT)
    public void getConfig(ConfigGroup config) {
        super.getConfig(config);
        // The setter stores the chosen value as is; only the names in TRIGGERS are offered.
        config.addEnum("trigger", () -> trigger, v -> trigger = v, TRIGGERS)
                .setDisplayName(new TextComponentTranslation("drararia.quest.hidden.trigger"));
        config.addString("value", () -> value, v -> value = v == null ? "" : v.trim(), "")
                .setDisplayName(new TextComponentTranslation("drararia.quest.hidden.value"));
        // Unlike value, revealed and hint are not trimmed, so spaces typed at either end are kept.
        config.addString("revealed", () -> revealed, v -> revealed = v == null ? "" : v, "")
                .setDisplayName(new TextComponentTranslation("drararia.quest.hidden.revealed"));
        config.addString("hint", () -> hint, v -> hint = v == null ? "" : v, "")
                .setDisplayName(new TextComponentTranslation("drararia.quest.hidden.hint"));
        // normMode here keeps the field limited to the three known modes.
        config.addEnum("reward_mode", () -> rewardMode, v -> rewardMode = normMode(v), REWARD_MODES)
                .setDisplayName(new TextComponentTranslation("drararia.quest.hidden.rewards"));
    }

    /** Нормализует режим наград: всё, кроме "until_revealed" и "until_complete", становится "show". **/
    static String normMode(String v) {
        // The match is case-sensitive, so "UNTIL_COMPLETE" or "" both become "show".
        return ("until_revealed".equals(v) || "until_complete".equals(v)) ? v : "show";
    }

    /** Ранг строгости скрытия: «show» < «until_revealed» < «until_complete». **/
    static int rank(String mode) {
        // Any unknown string ranks 0, the same as "show".
        return "until_complete".equals(mode) ? 2 : "until_revealed".equals(mode) ? 1 : 0;
    }

    /** Effective reward mode квеста: самый строгий среди его секретных задач. **/
    public static String questMode(Quest quest) {
        // Only strictly higher ranks replace best, so a quest without secret tasks yields "show".
        // For example, modes show, until_revealed and until_complete yield until_complete.
        String best = "show";
        for (Task t : quest.tasks) {
            if (t instanceof HiddenTask && rank(((HiddenTask) t).rewardMode) > rank(best)) {
                best = ((HiddenTask) t).rewardMode;
            }
        }
        return best;
    }

    @Override
    @SideOnly(Side.CLIENT)
    public void editedFromGUI() {
        super.editedFromGUI();
        // The flag is static, so a nested call that arrives during a sync returns after the super
        // call instead of starting another sync.
        if (syncing) return;
        syncing = true;
        try {
            HiddenClient.syncSiblings(this);
        } catch (Throwable ignored) {
            // синхронизация необязательна; ошибки не мешают сохранению
        } finally {
            // Reset in finally, so an exception cannot leave syncing stuck on and block later
            // syncs.
            syncing = false;
        }
    }

    // ------------------------------------------------------------------
    // Поведение
    // ------------------------------------------------------------------

    /** Раскрыто ли задание: на клиенте — выполнено ли оно текущим игроком. **/
    public boolean isRevealed() {
        if (quest.getQuestFile().isClient()) {
            return QuestActivation.clientComplete(this);
        }
        // на сервере секретность экрана не касается
        return true;
    }

    /** Название скрыто, пока секрет не раскрыт. */
    @Override
    public String getAltTitle() {
        // Shows "???" until revealed. An empty revealed text falls back to the translated default.
        if (!isRevealed()) return "???";
        return revealed.isEmpty() ? QuestActivation.tr("drararia.quest.hidden.done", "Секрет открыт") : revealed;
    }

    /** Анимированная иконка: своя до раскрытия и своя после. **/
    @Override
    public Icon getAltIcon() {
        // AnimIcon.of is called on every request. The open sheet uses 140 ms frames and the hidden
        // one 160 ms, 8 frames each.
        return isRevealed()
                ? AnimIcon.of("anim_hidden_open", 8, 140)
                : AnimIcon.of("anim_hidden", 8, 160);
    }

    @Override
    @SideOnly(Side.CLIENT)
    public void addMouseOverText(List<String> list, @Nullable TaskData data) {
        if (isRevealed()) {
            list.add(TextFormatting.GREEN + QuestActivation.tr("drararia.quest.hidden.done", "Секрет открыт"));
        } else {
            // An empty hint falls back to a generic translated secret label.
            String h = hint.isEmpty() ? QuestActivation.tr("drararia.quest.hidden.secret", "Скрытое достижение") : hint;
            list.add(TextFormatting.GRAY + h);
            // Uses the quest's effective mode, not this task's own, so the line appears when any
            // secret task of the quest hides rewards.
            if (!"show".equals(questMode(quest))) {
                list.add(TextFormatting.DARK_PURPLE + QuestActivation.tr("drararia.quest.hidden.rewards_hidden",
                        "Награды скрыты, пока секрет не открыт"));
            }
        }
    }

    @Override
    @SideOnly(Side.CLIENT)
    public void onButtonClicked(boolean canClick) {
        // ничего
    }

    @Override
    public TaskData createData(QuestData data) {
        return new Data(this, data);
    }

    /** Данные задачи: игрок не может отправить её сам. */
    public static class Data extends BooleanTaskData<HiddenTask> {
        Data(HiddenTask task, QuestData data) {
            super(task, data);
        }

        @Override
        public boolean canSubmit(EntityPlayerMP player) {
            // Always false, so the player can never submit a secret task.
            return false;
        }
    }
}
