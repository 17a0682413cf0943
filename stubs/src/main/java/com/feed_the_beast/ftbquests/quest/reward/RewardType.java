// Stand-in for FTB Quests' RewardType: only what the mod calls.
package com.feed_the_beast.ftbquests.quest.reward;

import com.feed_the_beast.ftbquests.quest.IconRegistryEntry;
import com.feed_the_beast.ftbquests.quest.Quest;

/** A kind of reward, kept in FTB Quests' registry; makes new rewards of its kind. */
public class RewardType extends IconRegistryEntry<RewardType> {
    public interface Provider {
        Reward create(Quest quest);
    }

    public final Provider provider;

    public RewardType(Provider provider) {
        this.provider = provider;
    }
}
