// Stand-in for FTB Quests' QuestObject: only what the mod calls.
package com.feed_the_beast.ftbquests.quest;

import com.feed_the_beast.ftblib.lib.config.ConfigGroup;
import com.feed_the_beast.ftblib.lib.icon.Icon;
import com.feed_the_beast.ftblib.lib.io.DataIn;
import com.feed_the_beast.ftblib.lib.io.DataOut;

import net.minecraft.nbt.NBTTagCompound;

/** Base of chapters, quests, tasks and rewards: id, title, icon and their data. */
public abstract class QuestObject {
    /** The id the quest book gives the object. */
    public int id;
    public String title = "";

    public abstract QuestFile getQuestFile();

    /** The id as 8 hex digits. */
    public final String getCodeString() {
        return String.format("%08x", id);
    }

    public boolean isComplete(QuestData data) {
        return false;
    }

    /** The title set in the book, else the object's own title. */
    public String getTitle() {
        return title.isEmpty() ? getAltTitle() : title;
    }

    public String getAltTitle() {
        return "";
    }

    /** The title without formatting codes. */
    public String getUnformattedTitle() {
        return getTitle().replaceAll("\u00a7.", "");
    }

    public Icon getAltIcon() {
        return Icon.getIcon("");
    }

    public void clearCachedData() {
    }

    public void writeData(NBTTagCompound nbt) {
        if (!title.isEmpty()) nbt.func_74778_a("title", title);
    }

    public void readData(NBTTagCompound nbt) {
        title = nbt.func_74779_i("title");
    }

    public void writeNetData(DataOut data) {
        data.writeString(title);
    }

    public void readNetData(DataIn data) {
        title = data.readString();
    }

    /** Adds the editable values to the quest editor's screen (client side). */
    public void getConfig(ConfigGroup config) {
    }

    /** Called after the quest editor changed the object (client side). */
    public void editedFromGUI() {
    }
}
