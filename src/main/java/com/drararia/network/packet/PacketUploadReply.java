/*
 * Sends the server's answer about an upload back to the client as a type code, a seq int and a
 * message string, handed to ClientHooks.onUploadReply. The four constants are the type codes. The
 * codec order is the type byte, then seq, then the message.
 */
package com.drararia.network.packet;

import com.drararia.client.ClientHooks;
import com.drararia.network.NetUtil;

import io.netty.buffer.ByteBuf;

import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

public class PacketUploadReply implements IMessage {

    public static final int READY = 0;
    public static final int ACK = 1;
    public static final int DONE = 2;
    public static final int ERROR = 3;

    public int type;
    public int seq;
    /**
     * Kept non-null by its default and by the constructor mapping null to empty.
     */
    public String message = "";

    public PacketUploadReply() { }

    public PacketUploadReply(int type, int seq, String message) {
        this.type = type;
        this.seq = seq;
        this.message = message == null ? "" : message;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        // Read as a signed byte, so the codes 0 to 3 round-trip unchanged.
        type = buf.readByte();
        seq = buf.readInt();
        message = NetUtil.readString(buf);
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeByte(type);
        buf.writeInt(seq);
        NetUtil.writeString(buf, message);
    }

    public static class Handler implements IMessageHandler<PacketUploadReply, IMessage> {
        @Override
        public IMessage onMessage(PacketUploadReply message, MessageContext ctx) {
            ClientHooks.onUploadReply(message);
            return null;
        }
    }
}
