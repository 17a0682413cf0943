// Stand-in for Minecraft 1.12.2's NetworkPlayerInfo: only what the mod calls.
package net.minecraft.client.network;

public class NetworkPlayerInfo {
}
