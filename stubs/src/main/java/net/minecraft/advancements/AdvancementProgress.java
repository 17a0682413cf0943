// Stand-in for Minecraft 1.12.2's AdvancementProgress: only what the mod calls.
package net.minecraft.advancements;

public class AdvancementProgress {
    boolean done;

    /** Whether the advancement is earned. */
    public boolean func_192105_a() {
        // A plain flag here; the game works it out from the criteria.
        return done;
    }
}
