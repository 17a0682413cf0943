// Stand-in for Forge 1.12.2's NetworkRegistry: only what the mod calls.
package net.minecraftforge.fml.common.network;

public class NetworkRegistry {
}
