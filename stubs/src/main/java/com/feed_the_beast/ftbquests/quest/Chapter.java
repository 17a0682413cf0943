// Stand-in for the FTB mods's Chapter: only what the mod calls.
package com.feed_the_beast.ftbquests.quest;

public class Chapter extends QuestObject {
}
