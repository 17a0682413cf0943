// Stand-in for Forge 1.12.2's NetworkDispatcher: only what the mod calls.
package net.minecraftforge.fml.common.network.handshake;

public class NetworkDispatcher {
}
