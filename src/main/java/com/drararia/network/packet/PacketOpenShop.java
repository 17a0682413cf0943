package com.drararia.network.packet;

import com.drararia.client.ClientHooks;

import io.netty.buffer.ByteBuf;

import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/** Сервер просит клиента открыть магазин на вкладке {@link #tab}. */
public class PacketOpenShop implements IMessage {

    public int tab;

    /**
     * The no-argument constructor lets the message be created before fromBytes fills it in.
     */
    public PacketOpenShop() {}

    @Override
    public void fromBytes(ByteBuf buf) {
        // Reads must match toBytes: one int and nothing else.
        tab = buf.readInt();
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeInt(tab);
    }

    public static class Handler implements IMessageHandler<PacketOpenShop, IMessage> {
        @Override
        public IMessage onMessage(PacketOpenShop message, MessageContext ctx) {
            // Runs on the client network thread; ClientHooks moves the work to the client thread.
            ClientHooks.onOpenShop(message);
            // No reply is sent back to the server.
            return null;
        }
    }
}
