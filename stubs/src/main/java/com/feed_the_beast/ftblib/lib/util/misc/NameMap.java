// Stand-in for the FTB mods's NameMap: only what the mod calls.
package com.feed_the_beast.ftblib.lib.util.misc;

public class NameMap<E> {
    public static class ObjectProperties {
    }
}
