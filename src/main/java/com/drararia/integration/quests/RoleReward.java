/*
 * Gives the player who claims a quest reward a role for a number of days, or with no expiry when
 * days is 0. The role id and the day count are saved to quest NBT and sent over the network in
 * matching order. They are edited on the client config screen. claim resolves the id through
 * RoleManager and passes it to RoleManager.give with an absolute expiry time.
 */
package com.drararia.integration.quests;

import com.drararia.role.Role;
import com.drararia.role.RoleManager;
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
 * Кастомная награда FTB-квестов: при выполнении квеста игрок получает роль на
 * срок (days=0 → навсегда).
 */
public class RoleReward extends Reward {

    /**
     * Role id as entered in the config; the setter trims and lowercases it, so claim looks the
     * role up in that form.
     */
    public String role = "";
    public int days;

    public RoleReward(Quest quest) {
        super(quest);
    }

    public RewardType getType() {
        return QuestActivation.ROLE_REWARD;
    }

    // ── данные ────────────────────────────────────────────────────────────────

    @Override
    public void writeData(NBTTagCompound nbt) {
        super.writeData(nbt);
        nbt.func_74778_a("role", role);
        nbt.func_74768_a("days", days);
    }

    @Override
    public void readData(NBTTagCompound nbt) {
        super.readData(nbt);
        role = nbt.func_74779_i("role");
        days = nbt.func_74762_e("days");
    }

    @Override
    public void writeNetData(DataOut data) {
        super.writeNetData(data);
        data.writeString(role);
        data.writeVarInt(days);
    }

    @Override
    public void readNetData(DataIn data) {
        super.readNetData(data);
        // Reads the string, then the var-int, in the same order writeNetData writes them; changing
        // the order on only one side misreads the stream.
        role = data.readString();
        days = data.readVarInt();
    }

    @Override
    @SideOnly(Side.CLIENT)
    public void getConfig(ConfigGroup config) {
        super.getConfig(config);
        // A null input from the editor becomes an empty id rather than null, so role is never null
        // after editing.
        config.addString("role", () -> role, v -> role = v == null ? "" : v.trim().toLowerCase(), "")
                .setDisplayName(new TextComponentTranslation("drararia.quest.role.role"));
        config.addInt("days", () -> days, v -> days = v, 0, 0, 36500)
                .setDisplayName(new TextComponentTranslation("drararia.quest.role.days"));
    }

    // ── claim: выдача роли игроку ─────────────────────────────────────────────

    public void claim(EntityPlayerMP player, boolean notify) {
        Role r = RoleManager.get(role);
        // An unknown id only sends a chat message to the player; no role is given and nothing else
        // happens.
        if (r == null) {
            ChatUtil.send(player, "&cРоль «" + role + "» из награды квеста не найдена — сообщи админу.");
            return;
        }
        // Multiplying by a long literal keeps the math in long, e.g. 7 days gives now +
        // 604,800,000 ms. A zero or negative days value, which readData can still load, gives 0L,
        // meaning no expiry.
        long until = days > 0 ? System.currentTimeMillis() + days * 86_400_000L : 0L;
        RoleManager.give(player.func_110124_au(), r.id, until, "quest");
        if (notify) ChatUtil.send(player, "&aПолучена роль " + r.title()
                + (days > 0 ? " &7на " + days + " дн." : ""));
    }

    /** В качестве подписи берём название назначаемой роли, а не «RoleReward». */
    public String getAltTitle() {
        // Gold role id after the label, plus the day count in grey only when days > 0: role vip
        // with 30 days shows as vip (30).
        return QuestActivation.tr("ftbquests.reward.drararia.role", "Роль")
                + ": " + TextFormatting.GOLD + role
                + (days > 0 ? TextFormatting.GRAY + " (" + days + ")" : "");
    }
}
