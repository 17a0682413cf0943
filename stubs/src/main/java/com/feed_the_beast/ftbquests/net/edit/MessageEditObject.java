// Stand-in for FTB Quests' MessageEditObject: the editor's "object changed" message (client to server).
package com.feed_the_beast.ftbquests.net.edit;

import com.feed_the_beast.ftbquests.quest.QuestObject;

public class MessageEditObject {
    private final QuestObject object;

    public MessageEditObject(QuestObject object) {
        this.object = object;
    }

    /** Client-only path: nothing to send on a server. */
    public void sendToServer() {
    }
}
