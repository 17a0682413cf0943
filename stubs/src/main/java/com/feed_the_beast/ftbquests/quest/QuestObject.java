// Stand-in for the FTB mods's QuestObject: only what the mod calls.
package com.feed_the_beast.ftbquests.quest;

public abstract class QuestObject {
}
