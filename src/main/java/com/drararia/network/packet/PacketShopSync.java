/*
 * Carries one piece of shop data to the client as an int part index, an int total and a byte
 * array, and hands each decoded message to ClientHooks.onShopSync.
 */
package com.drararia.network.packet;

import com.drararia.client.ClientHooks;
import com.drararia.network.NetUtil;

import io.netty.buffer.ByteBuf;

import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

public class PacketShopSync implements IMessage {

    public int part;
    public int total;
    public byte[] data;

    public PacketShopSync() { }

    public PacketShopSync(int part, int total, byte[] data) {
        this.part = part;
        this.total = total;
        this.data = data;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        // Reads must follow the order toBytes writes: part, total, then the bytes through NetUtil.
        // If the order differs, every later field shifts.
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

    public static class Handler implements IMessageHandler<PacketShopSync, IMessage> {
        @Override
        public IMessage onMessage(PacketShopSync message, MessageContext ctx) {
            // Called straight from onMessage with no Runnable wrapper, unlike the player-bound
            // handlers in this package.
            ClientHooks.onShopSync(message);
            return null;
        }
    }
}
