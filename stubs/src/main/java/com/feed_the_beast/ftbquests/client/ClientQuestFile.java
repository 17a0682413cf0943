// Stand-in for FTB Quests' ClientQuestFile: no quest book on this side, so INSTANCE stays null.
package com.feed_the_beast.ftbquests.client;

import com.feed_the_beast.ftbquests.quest.QuestData;
import com.feed_the_beast.ftbquests.quest.QuestFile;

public class ClientQuestFile extends QuestFile {
    public static ClientQuestFile INSTANCE;

    /** The local player's progress; null without a team. */
    public QuestData self;

    public static boolean exists() {
        return INSTANCE != null;
    }

    public static boolean existsWithTeam() {
        return exists() && INSTANCE.self != null;
    }

    @Override
    public boolean isClient() {
        return true;
    }

    /**
     * Always false here; FTB Quests checks edit rights.
     */
    public boolean canEdit() {
        return false;
    }

    public void refreshGui() {
    }
}
