// Stand-in for FTB Quests' ServerQuestFile: the server's quest book; INSTANCE is set only when FTB Quests runs (standin.Quests).
package com.feed_the_beast.ftbquests.quest;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;

public class ServerQuestFile extends QuestFile {
    public static ServerQuestFile INSTANCE;

    /** Each player's progress, by UUID. */
    public final Map<UUID, QuestData> data = new HashMap<>();

    @Override
    public boolean isClient() {
        return false;
    }

    /** The player's progress. */
    public QuestData getData(EntityPlayerMP player) {
        return data.computeIfAbsent(player.func_110124_au(), k -> new QuestData());
    }
}
