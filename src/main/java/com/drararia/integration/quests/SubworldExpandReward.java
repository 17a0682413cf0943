package com.drararia.integration.quests;

import com.drararia.subworld.Subworld;
import com.drararia.subworld.SubworldBorder;
import com.drararia.subworld.SubworldDim;
import com.drararia.subworld.SubworldQuests;
import com.drararia.subworld.SubworldRegistry;
import com.drararia.subworld.SubworldTeams;
import com.drararia.util.ChatUtil;
import com.feed_the_beast.ftblib.lib.config.ConfigGroup;
import com.feed_the_beast.ftblib.lib.io.DataIn;
import com.feed_the_beast.ftblib.lib.io.DataOut;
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
 * Quest reward that expands the world border of a player's local world. The subworld can be
 * picked explicitly in the quest; if none is picked, the subworld of the quest's chapter is used.
 * A team reward widens the border on every claim; otherwise each reward is applied once per world.
 */
public class SubworldExpandReward extends Reward {

    /** Subworld to widen; empty "" = the subworld of the quest's chapter. */
    public String subworld = "";
    /** Blocks to add per claim. */
    public int amount;

    public SubworldExpandReward(Quest quest) {
        super(quest);
    }

    public RewardType getType() {
        return QuestActivation.SUBWORLD_EXPAND;
    }

    @Override
    public void writeData(NBTTagCompound nbt) {
        super.writeData(nbt);
        nbt.func_74778_a("subworld", subworld);
        nbt.func_74768_a("amount", amount);
    }

    @Override
    public void readData(NBTTagCompound nbt) {
        super.readData(nbt);
        subworld = nbt.func_74779_i("subworld");
        amount = nbt.func_74762_e("amount");
    }

    @Override
    public void writeNetData(DataOut data) {
        super.writeNetData(data);
        data.writeString(subworld);
        data.writeVarInt(amount);
    }

    @Override
    public void readNetData(DataIn data) {
        super.readNetData(data);
        subworld = data.readString();
        amount = data.readVarInt();
    }

    @Override
    @SideOnly(Side.CLIENT)
    public void getConfig(ConfigGroup config) {
        super.getConfig(config);
        config.addEnum("subworld", () -> SubworldQuestClient.toUi(subworld),
                v -> subworld = SubworldQuestClient.fromUi(v),
                SubworldQuestClient.subworlds(subworld, true))
                .setDisplayName(new TextComponentTranslation("drararia.quest.subworld.name"));
        // Amount is limited to 0..100000 in the editor; with 0 the reward never grows the border
        // and so is never recorded.
        config.addInt("amount", () -> amount, v -> amount = v, 0, 0, 100000)
                .setDisplayName(new TextComponentTranslation("drararia.quest.subworld.amount"));
    }

    /**
     * Falls back to the chapter's subworld both when no id is set and when the set id is not in
     * the registry, so a stale id silently retargets the chapter's subworld.
     */
    private Subworld target() {
        Subworld sw = subworld.isEmpty() ? null : SubworldRegistry.get(subworld);
        if (sw == null) sw = SubworldQuests.subworldOfChapter(quest.chapter.getCodeString());
        return sw;
    }

    public void claim(EntityPlayerMP player, boolean notify) {
        Subworld sw = target();
        // Only per-owner subworlds have local worlds to widen; a shared subworld is refused the
        // same way as a missing one.
        if (sw == null || !sw.perOwner()) {
            ChatUtil.send(player, "&cНаграда «Расширение мира»: подмир с локальными мирами не найден — сообщи админу.");
            return;
        }
        String owner = SubworldTeams.ownerKey(player, sw);
        // Prefer the world the player is currently standing in, if it is theirs,
        // otherwise take the owner's active instance of this subworld.
        SubworldDim d = SubworldRegistry.dim(player.field_71093_bK);
        // The current dimension counts only if it is an instance of this same subworld owned by
        // the same owner key, so standing in someone else's world never widens it.
        if (d == null || !d.isInstance() || !d.subworld.equals(sw.id) || !d.owner.equals(owner)) {
            d = SubworldRegistry.activeInstance(sw.id, owner);
        }
        if (d == null) {
            ChatUtil.send(player, "&eУ тебя ещё нет локального мира в «" + sw.name + "&e» — расширять нечего.");
            return;
        }
        // A team reward is not tracked, so the border widens on every claim;
        // otherwise the reward is recorded on the world and applied only once.
        String key = isTeamReward() ? null : getCodeString();
        if (key != null && d.appliedRewards.contains(key)) {
            if (notify) ChatUtil.send(player, "&7Это расширение мира команда уже получила.");
            return;
        }
        int before = d.border;
        int now = SubworldBorder.expand(d, amount);
        // The reward is recorded only when the border actually grew, so a claim on a world without
        // a barrier or at its maximum can be retried after the border changes.
        if (key != null && now > before) {
            d.appliedRewards.add(key);
            SubworldRegistry.markDirty();
        }
        // Runs even when nothing was marked, so a save already pending from elsewhere is flushed
        // here too.
        SubworldRegistry.saveIfDirty();
        if (notify) {
            // A negative result from expand means the world has no barrier, so before and now are
            // not compared as sizes.
            if (now < 0) ChatUtil.send(player, "&eВ этом мире нет барьера.");
            else if (now == before) ChatUtil.send(player, "&eБарьер уже максимальный: &f" + now);
            else ChatUtil.send(player, "&aБарьер мира «" + d.saveName + "» расширен: &f" + before + " → " + now);
        }
    }

    public String getAltTitle() {
        return QuestActivation.tr("ftbquests.reward.drararia.subworld_expand", "Расширение мира")
                + (amount > 0 ? TextFormatting.GRAY + " +" + amount : "")
                + (subworld.isEmpty() ? "" : TextFormatting.AQUA + " (" + SubworldQuestClient.title(subworld) + ")");
    }
}
