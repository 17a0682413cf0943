// Stand-in for FTBLib's ForgeTeam: only what the mod calls (by reflection).
package com.feed_the_beast.ftblib.lib.data;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentString;

public class ForgeTeam {
    private final String uid;
    private final List<ForgePlayer> members = new ArrayList<>();

    public ForgeTeam(String uid) {
        this.uid = uid;
    }

    public String getUIDCode() {
        return uid;
    }

    public ITextComponent getTitle() {
        return new TextComponentString(uid);
    }

    public List<ForgePlayer> getMembers() {
        return members;
    }

    /**
     * Always false here, unlike FTBLib, where the team's owner gives true.
     */
    public boolean isOwner(ForgePlayer player) {
        return false;
    }
}
