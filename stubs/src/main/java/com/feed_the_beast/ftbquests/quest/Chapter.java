// Stand-in for FTB Quests' Chapter: only what the mod calls.
package com.feed_the_beast.ftbquests.quest;

import java.util.ArrayList;
import java.util.List;

public class Chapter extends QuestObject {
    public final QuestFile file;
    public final List<Quest> quests = new ArrayList<>();
    /** Hidden from the book even when its quests are visible. */
    public boolean alwaysInvisible;

    public Chapter(QuestFile file) {
        this.file = file;
    }

    @Override
    public QuestFile getQuestFile() {
        return file;
    }

    @Override
    public boolean isComplete(QuestData data) {
        for (Quest q : quests) {
            if (!q.isComplete(data)) return false;
        }
        return true;
    }
}
