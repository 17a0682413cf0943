// Stand-in for the FTB mods's BooleanTaskData: only what the mod calls.
package com.feed_the_beast.ftbquests.quest.task;

public class BooleanTaskData<T extends Task> extends TaskData<T> {
}
