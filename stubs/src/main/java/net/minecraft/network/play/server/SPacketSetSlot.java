// Stand-in for Minecraft 1.12.2's SPacketSetSlot: only what the mod calls.
package net.minecraft.network.play.server;

import net.minecraft.network.Packet;

public class SPacketSetSlot implements Packet {
}
