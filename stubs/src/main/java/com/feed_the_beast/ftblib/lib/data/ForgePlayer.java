// Stand-in for FTBLib's ForgePlayer: only what the mod calls (by reflection).
package com.feed_the_beast.ftblib.lib.data;

import java.util.UUID;

public class ForgePlayer {
    public ForgeTeam team;
    private final UUID id;

    public ForgePlayer(UUID id) {
        this.id = id;
    }

    public UUID getId() {
        return id;
    }

    public boolean hasTeam() {
        return team != null;
    }
}
