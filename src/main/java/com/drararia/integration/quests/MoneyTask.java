/*
 * Quest task about money, with a mode chosen in the editor. In have mode the player never submits
 * it: QuestActivation's periodic check completes it once EconomyManager reports that the balance
 * covers amount. In pay mode the client button is enabled, and the per-player Data object checks
 * the balance in canSubmit, then deducts the sum in submitTask. Progress is set to 1 only when
 * that deduction succeeds. amount and mode are saved to NBT, synced over the network and edited
 * through getConfig.
 */
package com.drararia.integration.quests;

import com.drararia.economy.EconomyManager;
import com.drararia.extra.MoneyNote;
import com.drararia.util.ChatUtil;
import com.drararia.util.Fmt;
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
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.text.TextComponentTranslation;
import net.minecraft.util.text.TextFormatting;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Задание на деньги. Два режима:
 * • have — просто накопить эту сумму на балансе (вклад не считается);
 * • pay  — списать сумму с баланса при сдаче задания.
 */
public class MoneyTask extends Task {

    /**
     * Choices for the mode setting in the editor, with "have" as the default; each key is turned
     * into a translation key under drararia.quest.money.mode.
     */
    public static final NameMap<String> MODES =
            NameMap.createWithTranslation("have", (s, k) -> "drararia.quest.money.mode." + k,
                    "have", "pay");

    public int amount = 100;
    public String mode = "have";

    public MoneyTask(Quest q) {
        super(q);
    }

    @Override
    public TaskType getType() {
        return QuestActivation.MONEY_TASK;
    }

    /**
     * Package-private so that QuestActivation.periodic can skip pay tasks. Any mode text other
     * than "pay" counts as have mode.
     */
    boolean pay() {
        return "pay".equals(mode);
    }

    @Override
    public void writeData(NBTTagCompound nbt) {
        super.writeData(nbt);
        nbt.func_74768_a("amount", amount);
        nbt.func_74778_a("mode", mode);
    }

    @Override
    public void readData(NBTTagCompound nbt) {
        super.readData(nbt);
        // Stored amounts below 1 become 1, and any stored mode other than "pay" becomes "have".
        amount = Math.max(1, nbt.func_74762_e("amount"));
        mode = "pay".equals(nbt.func_74779_i("mode")) ? "pay" : "have";
    }

    @Override
    public void writeNetData(DataOut data) {
        super.writeNetData(data);
        data.writeVarInt(amount);
        data.writeString(mode);
    }

    @Override
    public void readNetData(DataIn data) {
        super.readNetData(data);
        amount = data.readVarInt();
        mode = data.readString();
    }

    @Override
    @SideOnly(Side.CLIENT)
    public void getConfig(ConfigGroup config) {
        super.getConfig(config);
        config.addInt("amount", () -> amount, v -> amount = Math.max(1, v),
                100, 1, Integer.MAX_VALUE).setDisplayName(
                new TextComponentTranslation("drararia.quest.money.amount"));
        // Any chosen value other than "pay" falls back to "have", so pay() stays the single test
        // for the mode.
        config.addEnum("mode", () -> mode, v -> mode = "pay".equals(v) ? "pay" : "have",
                MODES).setDisplayName(new TextComponentTranslation("drararia.quest.money.mode"));
    }

    @Override
    public String getAltTitle() {
        // The label comes from tr, which falls back to the Russian literal when no translation
        // exists; the amount follows in gold.
        return (pay() ? QuestActivation.tr("drararia.quest.money.title_pay", "Заплатить")
                      : QuestActivation.tr("ftbquests.task.drararia.money", "Деньги"))
                + ": " + TextFormatting.GOLD + Fmt.money(amount);
    }

    @Override
    public Icon getAltIcon() {
        return AnimIcon.of("anim_money", 8, 120);
    }

    @Override
    @SideOnly(Side.CLIENT)
    public void addMouseOverText(List<String> list, @Nullable TaskData data) {
        // The tooltip line depends on the mode, so players see whether the money is only checked
        // or actually taken.
        list.add(TextFormatting.GRAY + (pay()
                ? QuestActivation.tr("drararia.quest.money.hint_pay",
                        "Нажми, чтобы заплатить — сумма спишется с баланса")
                : QuestActivation.tr("drararia.quest.money.hint_have",
                        "Накопи эту сумму на балансе (вклад не считается)")));
    }

    @Override   // в режиме have нажатие ничего не делает
    @SideOnly(Side.CLIENT)
    public void onButtonClicked(boolean canClick) {
        // Only pay mode passes the click to the base behaviour; in have mode the click does
        // nothing and completion waits for the periodic balance check.
        if (pay()) {
            super.onButtonClicked(canClick);
        }
    }

    @Override
    public TaskData createData(QuestData data) {
        return new Data(this, data);
    }

    /**
     * Per-player state for one MoneyTask. Completion is marked with setProgress(1L), both here and
     * in QuestActivation.finish.
     */
    public static class Data extends BooleanTaskData<MoneyTask> {

        /**
         * The owning task, kept so each check reads its current mode and amount.
         */
        private final MoneyTask m;

        Data(MoneyTask task, QuestData data) {
            super(task, data);
            m = task;
        }

        @Override   // сдать можно только в режиме pay и когда денег хватает
        public boolean canSubmit(EntityPlayerMP player) {
            return m.pay() && EconomyManager.has(player.func_110124_au(), m.amount);
        }

        @Override
        public void submitTask(EntityPlayerMP player, ItemStack item) {
            // Does nothing when a submit arrives in have mode or after completion, so money is
            // never taken without the task changing.
            if (!m.pay() || isComplete()) {
                return;
            }
            long sum = m.amount;
            // The balance is checked again because it may have changed since canSubmit. On a
            // shortfall the player is told the required sum and current balance, and progress
            // stays unchanged.
            if (!EconomyManager.has(player.func_110124_au(), sum)) {
                ChatUtil.send(player, "&cНе хватает денег: нужно &f" + Fmt.money(sum)
                        + "&c, на балансе &f" + Fmt.money(EconomyManager.get(player.func_110124_au())));
                return;
            }
            MoneyNote.set("Оплата задания квеста");
            boolean ok;
            try {
                // The result of take decides the outcome. When take returns false, no progress is
                // set and no message is sent, so the player can try again.
                ok = EconomyManager.take(player.func_110124_au(), sum);
            } finally {
                MoneyNote.clear(); // не протянуть заметку дальше
            }
            if (ok) {
                // Progress is set only after a successful take, so the money and the completion
                // always go together.
                setProgress(1L);
                ChatUtil.send(player, "&aОплачено: &f" + Fmt.money(sum));
            }
        }
    }
}
