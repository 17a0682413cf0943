// Stand-in for Minecraft 1.12.2's SPacketTitle: only what the mod calls.
package net.minecraft.network.play.server;

import net.minecraft.network.Packet;

public class SPacketTitle implements Packet {
    public enum Type {
        SUBTITLE, TIMES, TITLE;
    }
}
