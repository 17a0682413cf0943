// Stand-in for the FTB mods's QuestData: only what the mod calls.
package com.feed_the_beast.ftbquests.quest;

public class QuestData {
}
