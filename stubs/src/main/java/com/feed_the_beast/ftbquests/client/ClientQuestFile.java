// Stand-in for the FTB mods's ClientQuestFile: only what the mod calls.
package com.feed_the_beast.ftbquests.client;

import com.feed_the_beast.ftbquests.quest.QuestObject;

public class ClientQuestFile extends QuestObject {
}
