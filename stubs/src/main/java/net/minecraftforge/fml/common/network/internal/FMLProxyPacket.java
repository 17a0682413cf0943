// Stand-in for Forge 1.12.2's FMLProxyPacket: only what the mod calls.
package net.minecraftforge.fml.common.network.internal;

import net.minecraft.network.Packet;

public class FMLProxyPacket implements Packet {
}
