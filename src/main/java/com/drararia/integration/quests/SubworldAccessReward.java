/*
 * Unlocks a subworld for the player who claims the quest reward and for each member of that
 * player's team. Only the subworld id is stored and synced. On the client it is picked from an
 * enum list built by SubworldQuestClient. claim resolves the id through SubworldRegistry. It
 * unlocks by player UUID string, then can tell the claimer how to open the worlds menu.
 */
package com.drararia.integration.quests;

import com.drararia.subworld.Subworld;
import com.drararia.subworld.SubworldRegistry;
import com.drararia.subworld.SubworldTeams;
import com.drararia.util.ChatUtil;
import com.feed_the_beast.ftblib.lib.config.ConfigGroup;
import com.feed_the_beast.ftblib.lib.io.DataIn;
import com.feed_the_beast.ftblib.lib.io.DataOut;
import com.feed_the_beast.ftbquests.quest.Quest;
import com.feed_the_beast.ftbquests.quest.reward.Reward;
import com.feed_the_beast.ftbquests.quest.reward.RewardType;

import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.text.TextComponentTranslation;
import net.minecraft.util.text.TextFormatting;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Кастомная награда FTB-квестов: при выполнении квеста игрок получает ДОСТУП
 * в подмир. Доступ открывается игроку и всей его команде.
 */
public class SubworldAccessReward extends Reward {

    /**
     * Stored subworld id; it stays empty until one is picked in the config screen.
     */
    public String subworld = "";

    public SubworldAccessReward(Quest quest) {
        super(quest);
    }

    public RewardType getType() {
        return QuestActivation.SUBWORLD_ACCESS;
    }

    // ── данные ────────────────────────────────────────────────────────────────

    @Override
    public void writeData(NBTTagCompound nbt) {
        super.writeData(nbt);
        nbt.func_74778_a("subworld", subworld);
    }

    @Override
    public void readData(NBTTagCompound nbt) {
        super.readData(nbt);
        subworld = nbt.func_74779_i("subworld");
    }

    @Override
    public void writeNetData(DataOut data) {
        super.writeNetData(data);
        data.writeString(subworld);
    }

    @Override
    public void readNetData(DataIn data) {
        super.readNetData(data);
        subworld = data.readString();
    }

    @Override
    @SideOnly(Side.CLIENT)
    public void getConfig(ConfigGroup config) {
        super.getConfig(config);
        // The getter and setter convert between the stored id and the value shown in the enum
        // list, so only the id ends up in NBT and network data.
        config.addEnum("subworld", () -> SubworldQuestClient.toUi(subworld), v -> subworld = SubworldQuestClient.fromUi(v),
                        SubworldQuestClient.subworlds(subworld, false))
                .setDisplayName(new TextComponentTranslation("drararia.quest.subworld.name"));
    }

    // ── claim: открываем команде, потом анонсируем текущему ──────────────────

    public void claim(EntityPlayerMP player, boolean notify) {
        Subworld sw = SubworldRegistry.get(subworld);
        if (sw == null) {   // ошибка настройки — награда не выдаётся
            ChatUtil.send(player, "&cПодмир «" + subworld + "» из награды квеста не найден — сообщи админу.");
            return;
        }
        // The claimer is unlocked first, by UUID string. A player whose team key is null gets only
        // this unlock.
        SubworldRegistry.unlock(player.func_110124_au().toString(), sw.id);
        String team = SubworldTeams.teamKey(player.func_110124_au());
        // Each member returned for the team key gets the same unlock, keyed by the member's UUID
        // string.
        if (team != null) for (UUID m : SubworldTeams.members(team))
            SubworldRegistry.unlock(m.toString(), sw.id);
        // Only the claimer is told, and only when notify is set, even though teammates were
        // unlocked as well.
        if (notify) ChatUtil.send(player, "&aОткрыт доступ в подмир &f" + sw.name
                + "&a! Меню миров — кнопка-планета в инвентаре.");
    }

    /** В качестве подписи — название подмира, а не «SubworldAccessReward». */
    public String getAltTitle() {
        // The label is followed by the subworld's display title in aqua, looked up from the stored
        // id.
        return QuestActivation.tr("ftbquests.reward.drararia.subworld_access", "Доступ к подмиру")
                + ": " + TextFormatting.AQUA + SubworldQuestClient.title(subworld);
    }
}
