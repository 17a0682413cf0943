// Stand-in for Minecraft 1.12.2's SPacketSetExperience: only what the mod calls.
package net.minecraft.network.play.server;

import net.minecraft.network.INetHandler;
import net.minecraft.network.Packet;

public class SPacketSetExperience implements Packet<INetHandler> {
    private final float experienceBar;
    private final int totalExperience;
    private final int level;

    public SPacketSetExperience(float experienceBar, int totalExperience, int level) {
        this.experienceBar = experienceBar;
        this.totalExperience = totalExperience;
        this.level = level;
    }
}
