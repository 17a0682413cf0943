// Stand-in for the FTB mods's Universe: only what the mod calls.
package com.feed_the_beast.ftblib.lib.data;

public class Universe {
}
