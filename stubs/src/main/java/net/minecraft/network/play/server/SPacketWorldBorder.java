// Stand-in for Minecraft 1.12.2's SPacketWorldBorder: only what the mod calls.
package net.minecraft.network.play.server;

import net.minecraft.network.Packet;

public class SPacketWorldBorder implements Packet {
    public enum Action {
        INITIALIZE, LERP_SIZE, SET_CENTER, SET_SIZE, SET_WARNING_BLOCKS, SET_WARNING_TIME;
    }
}
