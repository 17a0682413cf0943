/*
 * Carries one numbered chunk of the auction list from the server to a client. The client hands
 * each chunk as it arrives to ClientHooks.onAuctionSync.
 */
package com.drararia.network.packet;

import com.drararia.client.ClientHooks;
import com.drararia.network.NetUtil;

import io.netty.buffer.ByteBuf;

import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/** Часть списка аукциона сервер → клиент. */
public class PacketAuctionSync implements IMessage {

    /**
     * part is this chunk's number and total is the chunk count. Both travel as plain ints ahead of
     * the length-prefixed payload.
     */
    public int part;
    public int total;
    public byte[] data;

    public PacketAuctionSync() {}

    public PacketAuctionSync(int part, int total, byte[] data) {
        this.part = part;
        this.total = total;
        this.data = data;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        part = buf.readInt();
        total = buf.readInt();
        data = NetUtil.readBytes(buf);
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeInt(part);
        buf.writeInt(total);
        NetUtil.writeBytes(buf, data);
    }

    public static class Handler implements IMessageHandler<PacketAuctionSync, IMessage> {
        @Override
        public IMessage onMessage(PacketAuctionSync message, MessageContext ctx) {
            // The handler schedules nothing itself and passes on the whole message, part and total
            // included.
            ClientHooks.onAuctionSync(message);
            return null;
        }
    }
}
