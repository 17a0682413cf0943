// Stand-in for Minecraft 1.12.2's PacketBuffer: only what the mod calls.
package net.minecraft.network;

public class PacketBuffer extends io.netty.buffer.ByteBuf {
}
