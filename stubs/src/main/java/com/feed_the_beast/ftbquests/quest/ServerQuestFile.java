// Stand-in for FTB Quests' ServerQuestFile: FTB Quests is not running, so INSTANCE stays null.
package com.feed_the_beast.ftbquests.quest;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;

public class ServerQuestFile extends QuestFile {
    public static ServerQuestFile INSTANCE;

    private final Map<UUID, QuestData> data = new HashMap<>();

    @Override
    public boolean isClient() {
        return false;
    }

    /** The player's progress. */
    public QuestData getData(EntityPlayerMP player) {
        return data.computeIfAbsent(player.func_110124_au(), k -> new QuestData());
    }
}
