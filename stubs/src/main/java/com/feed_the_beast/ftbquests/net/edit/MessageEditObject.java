// Stand-in for the FTB mods's MessageEditObject: only what the mod calls.
package com.feed_the_beast.ftbquests.net.edit;

public class MessageEditObject {
}
