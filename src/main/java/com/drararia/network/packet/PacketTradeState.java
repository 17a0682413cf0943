/*
 * Describes one trade session to the client and passes it on to ClientHooks.onTradeState. It holds
 * the session id, the money on both sides, both confirm flags and the other side's name. fromBytes
 * reads the fields in exactly the order toBytes writes them.
 */
package com.drararia.network.packet;

import com.drararia.client.ClientHooks;
import com.drararia.network.NetUtil;

import io.netty.buffer.ByteBuf;

import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

public class PacketTradeState implements IMessage {

    public int sessionId;
    /**
     * Money values travel as full 8-byte longs, with no clamping on either side of the codec.
     */
    public long ownMoney;
    public long otherMoney;
    public boolean ownConfirm;
    public boolean otherConfirm;
    /**
     * Defaults to empty for the no-arg constructor; the six-argument constructor stores whatever
     * it is given, null included.
     */
    public String otherName = "";

    public PacketTradeState() { }

    public PacketTradeState(int sessionId, long ownMoney, long otherMoney, boolean ownConfirm, boolean otherConfirm, String otherName) {
        this.sessionId = sessionId;
        this.ownMoney = ownMoney;
        this.otherMoney = otherMoney;
        this.ownConfirm = ownConfirm;
        this.otherConfirm = otherConfirm;
        this.otherName = otherName;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        // The order is int, long, long, boolean, boolean, string. Changing it on one side only
        // puts every following field out of step.
        sessionId = buf.readInt();
        ownMoney = buf.readLong();
        otherMoney = buf.readLong();
        ownConfirm = buf.readBoolean();
        otherConfirm = buf.readBoolean();
        otherName = NetUtil.readString(buf);
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeInt(sessionId);
        buf.writeLong(ownMoney);
        buf.writeLong(otherMoney);
        buf.writeBoolean(ownConfirm);
        buf.writeBoolean(otherConfirm);
        NetUtil.writeString(buf, otherName);
    }

    public static class Handler implements IMessageHandler<PacketTradeState, IMessage> {
        @Override
        public IMessage onMessage(PacketTradeState message, MessageContext ctx) {
            ClientHooks.onTradeState(message);
            return null;
        }
    }
}
