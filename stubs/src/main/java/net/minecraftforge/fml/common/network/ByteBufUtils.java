// Stand-in for Forge 1.12.2's ByteBufUtils: only what the mod calls.
package net.minecraftforge.fml.common.network;

public class ByteBufUtils {
}
