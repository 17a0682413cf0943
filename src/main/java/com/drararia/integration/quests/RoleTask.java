/*
 * Defines a quest task that the player cannot tick by hand. It keeps a text list of role ids and
 * saves and syncs it like the reward classes do. Its progress is a boolean data object whose
 * canSubmit refuses every player. Clicks do nothing, the hover text says the task completes by
 * itself, and list() splits the stored text into separate ids.
 */
package com.drararia.integration.quests;

import com.feed_the_beast.ftblib.lib.config.ConfigGroup;
import com.feed_the_beast.ftblib.lib.icon.Icon;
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
 * Кастомное задание FTB-квестов: галочка выполняется САМА, когда у игрока есть
 * одна из перечисленных ролей. Вручную игрок отметить её не может.
 */
public class RoleTask extends Task {

    /**
     * All accepted role ids in one string, trimmed and lowercased by the config setter; when it is
     * empty the title shows ? instead.
     */
    public String roles = "";

    public RoleTask(Quest quest) {
        super(quest);
    }

    public TaskType getType() {
        return QuestActivation.ROLE_TASK;
    }

    // ── данные конфига ────────────────────────────────────────────────────────

    @Override
    public void writeData(NBTTagCompound nbt) {
        super.writeData(nbt);
        nbt.func_74778_a("roles", roles);
    }

    @Override
    public void readData(NBTTagCompound nbt) {
        super.readData(nbt);
        roles = nbt.func_74779_i("roles");
    }

    @Override
    public void writeNetData(DataOut data) {
        super.writeNetData(data);
        data.writeString(roles);
    }

    @Override
    public void readNetData(DataIn data) {
        super.readNetData(data);
        // Must match writeNetData, which writes only this one string after the base data.
        roles = data.readString();
    }

    @Override
    @SideOnly(Side.CLIENT)
    public void getConfig(ConfigGroup config) {
        super.getConfig(config);
        config.addString("roles", () -> roles, v -> roles = v == null ? "" : v.trim().toLowerCase(), "")
                .setDisplayName(new TextComponentTranslation("drararia.quest.role_task.roles"));
    }

    /** Идентификаторы ролей, разделённые запятой / точкой с запятой / пробелом. */
    String[] list() {
        // Any run of commas, semicolons or spaces counts as one separator: "vip, admin;mod" gives
        // vip, admin and mod. An empty string gives a single empty element, and a leading comma
        // gives an empty first element, so the array can hold blank ids.
        return roles.split("[,; ]+");
    }

    // ── внешний вид ───────────────────────────────────────────────────────────

    public String getAltTitle() {
        return QuestActivation.tr("ftbquests.task.drararia.has_role", "Роль")
                + ": " + TextFormatting.GOLD + (roles.isEmpty() ? "?" : roles);
    }

    public Icon getAltIcon() {
        return AnimIcon.of("anim_role", 8, 130); // анимированный значок роли
    }

    @SideOnly(Side.CLIENT)
    public void addMouseOverText(List<String> list, @Nullable TaskData data) {
        // Added on top of whatever the list already holds, in grey, to explain why clicking the
        // task does nothing.
        list.add(TextFormatting.GRAY + QuestActivation.tr("drararia.quest.role_task.hint",
                "Выполнится само, когда у тебя будет эта роль"));
    }

    /**
     * The empty override replaces the base click handling, so clicking the task neither submits it
     * nor changes its progress.
     */
    @SideOnly(Side.CLIENT)
    @Override
    public void onButtonClicked(boolean canClick) {
        // ручное нажатие ничего не делает
    }

    // ── рантайм ───────────────────────────────────────────────────────────────

    public TaskData createData(QuestData data) {
        // Each player's quest data gets its own Data object bound to this task.
        return new Data(this, data);
    }

    public static class Data extends BooleanTaskData<RoleTask> {

        Data(RoleTask task, QuestData data) {
            super(task, data);
        }

        /** Вручную не сдаётся — выполняется только по наличию роли. */
        public boolean canSubmit(EntityPlayerMP player) {
            // Returns false for every player, so manual submission is always refused and only the
            // stored boolean decides completion.
            return false;
        }
    }
}
