// Stand-in for Minecraft 1.12.2's SPacketEntityVelocity: only what the mod calls.
package net.minecraft.network.play.server;

import net.minecraft.network.Packet;

public class SPacketEntityVelocity implements Packet {
}
