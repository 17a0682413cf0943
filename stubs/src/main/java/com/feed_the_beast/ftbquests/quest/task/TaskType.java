// Stand-in for the FTB mods's TaskType: only what the mod calls.
package com.feed_the_beast.ftbquests.quest.task;

public class TaskType {
}
