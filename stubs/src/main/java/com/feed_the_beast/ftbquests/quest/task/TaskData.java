// Stand-in for the FTB mods's TaskData: only what the mod calls.
package com.feed_the_beast.ftbquests.quest.task;

public abstract class TaskData<T extends Task> {
}
