// Stand-in for the FTB mods's ItemTask: only what the mod calls.
package com.feed_the_beast.ftbquests.quest.task;

public class ItemTask extends Task {
}
