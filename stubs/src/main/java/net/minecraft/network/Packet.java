// Stand-in for Minecraft 1.12.2's Packet: only what the mod calls.
package net.minecraft.network;

/** A message over a connection; the stand-in only shows it. */
public interface Packet<T extends INetHandler> {
}
