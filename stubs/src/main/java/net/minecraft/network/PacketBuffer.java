// Stand-in for Minecraft 1.12.2's PacketBuffer: only what the mod calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DuplicatedByteBuf;

/** A ByteBuf over the same bytes as the wrapped one. */
@SuppressWarnings("deprecation")
public class PacketBuffer extends DuplicatedByteBuf {
    public PacketBuffer(ByteBuf wrapped) {
        // Read and write indexes here are separate from the wrapped buffer's, unlike Minecraft's.
        super(wrapped);
    }
}
