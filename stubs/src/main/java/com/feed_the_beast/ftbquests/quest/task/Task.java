// Stand-in for the FTB mods's Task: only what the mod calls.
package com.feed_the_beast.ftbquests.quest.task;

import com.feed_the_beast.ftbquests.quest.QuestObject;

public abstract class Task extends QuestObject {
}
