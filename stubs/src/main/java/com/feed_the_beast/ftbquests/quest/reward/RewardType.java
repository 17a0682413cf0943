// Stand-in for the FTB mods's RewardType: only what the mod calls.
package com.feed_the_beast.ftbquests.quest.reward;

public class RewardType {
}
