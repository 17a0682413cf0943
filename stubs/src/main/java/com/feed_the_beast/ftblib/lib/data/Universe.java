// Stand-in for FTBLib's Universe: only what the mod calls (by reflection); FTBLib is not running, so get() is null.
package com.feed_the_beast.ftblib.lib.data;

import java.util.UUID;

public class Universe {
    /** The loaded universe; never loaded here. */
    public static Universe get() {
        return null;
    }

    public ForgePlayer getPlayer(UUID id) {
        return null;
    }

    public ForgeTeam getTeam(String id) {
        return null;
    }
}
