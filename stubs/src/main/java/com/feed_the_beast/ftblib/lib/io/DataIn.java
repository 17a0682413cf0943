// Stand-in for the FTB mods's DataIn: only what the mod calls.
package com.feed_the_beast.ftblib.lib.io;

public class DataIn {
}
