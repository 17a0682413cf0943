// Stand-in for FTB Quests' Reward: only what the mod calls.
package com.feed_the_beast.ftbquests.quest.reward;

import com.feed_the_beast.ftbquests.quest.Quest;
import com.feed_the_beast.ftbquests.quest.QuestFile;
import com.feed_the_beast.ftbquests.quest.QuestObject;

import net.minecraft.entity.player.EntityPlayerMP;

/** What a completed quest gives. */
public abstract class Reward extends QuestObject {
    public final Quest quest;
    /** Whether each team member claims it once for the whole team. */
    public boolean team;

    public Reward(Quest quest) {
        this.quest = quest;
    }

    public abstract RewardType getType();

    /** Gives the reward to the player; notify: tell them. */
    public abstract void claim(EntityPlayerMP player, boolean notify);

    @Override
    public QuestFile getQuestFile() {
        return quest.getQuestFile();
    }

    public boolean isTeamReward() {
        return team;
    }
}
