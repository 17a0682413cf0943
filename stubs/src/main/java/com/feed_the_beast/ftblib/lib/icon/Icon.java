// Stand-in for the FTB mods's Icon: only what the mod calls.
package com.feed_the_beast.ftblib.lib.icon;

public class Icon {
}
