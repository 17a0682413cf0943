// Stand-in for Minecraft 1.12.2's Packet: only what the mod calls.
package net.minecraft.network;

public interface Packet {
}
