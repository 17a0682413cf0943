/*
 * Credits coins to the player who claims a quest reward, optionally scaled by a multiplier that
 * RoleManager gives for that player. The settings amount and multiplier are saved to NBT, synced
 * over the network and edited in the client config screen. On the server, claim reads them,
 * computes the final sum and passes it to EconomyManager while a MoneyNote label is set, then
 * clears the label.
 */
package com.drararia.integration.quests;

import com.drararia.economy.EconomyManager;
import com.drararia.extra.MoneyNote;
import com.drararia.role.RoleManager;
import com.drararia.util.ChatUtil;
import com.drararia.util.Fmt;
import com.feed_the_beast.ftblib.lib.config.ConfigGroup;
import com.feed_the_beast.ftblib.lib.icon.Icon;
import com.feed_the_beast.ftblib.lib.io.DataIn;
import com.feed_the_beast.ftblib.lib.io.DataOut;
import com.feed_the_beast.ftblib.lib.util.misc.NameMap;
import com.feed_the_beast.ftbquests.quest.Quest;
import com.feed_the_beast.ftbquests.quest.reward.Reward;
import com.feed_the_beast.ftbquests.quest.reward.RewardType;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.text.TextComponentTranslation;
import net.minecraft.util.text.TextFormatting;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Награда: зачислить монеты. При опции «yes» сумма умножается на
 * множитель награды роли игрока.
 */
public class MoneyReward extends Reward {

    /**
     * Choices for the multiplier setting in the editor, with "no" as the default; each key is
     * turned into a translation key under drararia.quest.money_reward.mult.
     */
    public static final NameMap<String> MULT =
            NameMap.createWithTranslation("no", (s, k) -> "drararia.quest.money_reward.mult." + k,
                    "no", "yes");

    public int amount = 100;
    public String multiplier = "no";

    public MoneyReward(Quest q) {
        super(q);
    }

    @Override
    public RewardType getType() {
        return QuestActivation.MONEY_REWARD;
    }

    @Override
    public void writeData(NBTTagCompound nbt) {
        super.writeData(nbt);
        nbt.func_74768_a("amount", amount);
        nbt.func_74778_a("multiplier", multiplier);
    }

    @Override
    public void readData(NBTTagCompound nbt) {
        super.readData(nbt);
        // Stored amounts below 1 are raised to 1, and any stored multiplier text other than "yes"
        // is read as "no".
        amount = Math.max(1, nbt.func_74762_e("amount"));
        multiplier = "yes".equals(nbt.func_74779_i("multiplier")) ? "yes" : "no";
    }

    @Override
    public void writeNetData(DataOut data) {
        super.writeNetData(data);
        data.writeVarInt(amount);
        data.writeString(multiplier);
    }

    @Override
    public void readNetData(DataIn data) {
        super.readNetData(data);
        amount = data.readVarInt();
        multiplier = data.readString();
    }

    @Override
    @SideOnly(Side.CLIENT)
    public void getConfig(ConfigGroup config) {
        super.getConfig(config);
        // The setter clamps to at least 1 as well, matching the editor's lower bound of 1 and the
        // NBT reader.
        config.addInt("amount", () -> amount, v -> amount = Math.max(1, v),
                100, 1, Integer.MAX_VALUE).setDisplayName(
                new TextComponentTranslation("drararia.quest.money_reward.amount"));
        config.addEnum("multiplier", () -> multiplier,
                v -> multiplier = "yes".equals(v) ? "yes" : "no", MULT)
                .setDisplayName(new TextComponentTranslation("drararia.quest.money_reward.mult"));
    }

    @Override
    public void claim(EntityPlayerMP player, boolean notify) {
        // The sum is widened to long so the scaled product cannot wrap an int. Example: amount 100
        // with multiplier 1.5 gives round(150.0) = 150, and amount 1 with multiplier 0.2 rounds to
        // 0, which Math.max lifts to 1.
        long sum = amount;
        if ("yes".equals(multiplier)) {
            double m = RoleManager.rewardMultiplier(player.func_110124_au());
            // A zero, negative, NaN or infinite multiplier is ignored and the unscaled amount is
            // paid.
            if (m > 0 && !Double.isNaN(m) && !Double.isInfinite(m)) {
                sum = Math.max(1L, Math.round(sum * m));
            } // кривой множитель → сумма как есть, не гасим награду
        }
        String note = "Награда квеста";
        // The note is set right before the transfer and cleared in finally, so it labels only this
        // give call, even if give throws.
        MoneyNote.set(note);
        try {
            EconomyManager.give(player.func_110124_au(), sum);
        } finally {
            MoneyNote.clear(); // не протянуть заметку дальше
        }
        if (notify) {
            // The chat line shows the scaled sum, while getAltTitle shows only the configured
            // amount.
            ChatUtil.send(player, "&aНаграда квеста: &e+" + Fmt.money(sum));
        }
    }

    @Override
    public String getAltTitle() {
        return TextFormatting.GOLD + "+" + Fmt.money(amount);
    }

    @Override
    public Icon getAltIcon() {
        return AnimIcon.of("anim_money", 8, 120);
    }
}
