// Stand-in for Minecraft 1.12.2's INetHandler: only what the mod calls.
package net.minecraft.network;

/** A side of a connection that packets are handled by. */
public interface INetHandler {
}
