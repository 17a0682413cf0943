// Stand-in for the FTB mods's Reward: only what the mod calls.
package com.feed_the_beast.ftbquests.quest.reward;

import com.feed_the_beast.ftbquests.quest.QuestObject;

public abstract class Reward extends QuestObject {
}
