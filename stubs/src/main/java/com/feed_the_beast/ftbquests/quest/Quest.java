// Stand-in for the FTB mods's Quest: only what the mod calls.
package com.feed_the_beast.ftbquests.quest;

public class Quest extends QuestObject {
}
