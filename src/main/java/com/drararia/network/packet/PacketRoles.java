/*
 * Sends role ids paired with display titles from server to client, capped at 256 pairs. A short
 * count comes first, then the two lists are written interleaved as one id and one title per entry.
 * The handler hands the decoded message to ClientHooks.onRoles.
 */
package com.drararia.network.packet;

import com.drararia.client.ClientHooks;
import com.drararia.network.NetUtil;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/** Сервер -> клиент: идентификаторы ролей и их отображаемые названия. */
public class PacketRoles implements IMessage {

    public List<String> ids = new ArrayList<String>();
    public List<String> titles = new ArrayList<String>();

    public PacketRoles() {}

    public PacketRoles(List<String> ids, List<String> titles) {
        this.ids = ids;
        this.titles = titles;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        // The cap is applied again on read; a negative value from readShort makes n negative, so
        // the loop reads nothing.
        int n = Math.min(256, buf.readShort());
        ids = new ArrayList<String>();
        titles = new ArrayList<String>();
        for (int i = 0; i < n; i++) {
            ids.add(NetUtil.readString(buf));
            titles.add(NetUtil.readString(buf));
        }
    }

    @Override
    public void toBytes(ByteBuf buf) {
        // Entries past 256 are dropped, and titles beyond ids.size() are never sent.
        int n = Math.min(256, ids.size());
        buf.writeShort(n);
        for (int i = 0; i < n; i++) {
            NetUtil.writeString(buf, ids.get(i));
            // A missing title falls back to the id, so ids ["a","b"] with titles ["A"] send the
            // pairs a/A and b/b.
            NetUtil.writeString(buf, i < titles.size() ? titles.get(i) : ids.get(i));
        }
    }

    public static class Handler implements IMessageHandler<PacketRoles, IMessage> {
        @Override
        public IMessage onMessage(PacketRoles message, MessageContext ctx) {
            ClientHooks.onRoles(message);
            return null;
        }
    }
}
