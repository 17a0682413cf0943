// Stand-in for Minecraft 1.12.2's NetworkManager: only what the mod calls.
package net.minecraft.network;

public class NetworkManager {
}
