// Stand-in for Forge 1.12.2's FMLProxyPacket: only what the mod calls.
package net.minecraftforge.fml.common.network.internal;

import net.minecraft.network.INetHandler;
import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.common.network.NetworkRegistry;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.SimpleNetworkWrapper;

/** A raw channel packet: [1 byte discriminator][message bytes]. */
public class FMLProxyPacket implements Packet<INetHandler> {
    private final PacketBuffer payload;
    private final String channel;

    public FMLProxyPacket(PacketBuffer payload, String channel) {
        this.payload = payload;
        this.channel = channel;
    }

    public String channel() {
        return channel;
    }

    public PacketBuffer payload() {
        return payload;
    }

    /** The decoded message as "SimpleName {field=value, …}" when its channel knows the id. */
    @Override
    public String toString() {
        SimpleNetworkWrapper w = NetworkRegistry.INSTANCE.channel(channel);
        int start = payload.readerIndex();
        if (w != null && payload.readableBytes() > 0) {
            Class<? extends IMessage> type = w.messageById(payload.getUnsignedByte(start));
            if (type != null) {
                try {
                    IMessage m = type.getDeclaredConstructor().newInstance();
                    m.fromBytes(payload.slice(start + 1, payload.writerIndex() - start - 1));
                    return SimpleNetworkWrapper.describe(m);
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    // fall through to the raw form
                }
            }
        }
        return "FMLProxyPacket {channel=" + channel + ", bytes=" + payload.readableBytes() + "}";
    }
}
