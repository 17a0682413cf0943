/*
 * Sends a list of SubworldView records with a full flag to the client, which receives it through
 * ClientHooks.onSubworldSync. The wire form is the flag, an int count, then each view. Views are
 * written by SubworldView.write and read back by SubworldView.read in the same order.
 */
package com.drararia.network.packet;

import com.drararia.client.ClientHooks;
import com.drararia.subworld.SubworldView;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

public class PacketSubworldSync implements IMessage {

    public boolean full;
    public List<SubworldView> views = new ArrayList<SubworldView>();

    public PacketSubworldSync() { }

    public PacketSubworldSync(boolean full, List<SubworldView> views) {
        this.full = full;
        this.views = views;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        full = buf.readBoolean();
        // The count is capped at 100000 before any view is read. A negative count gives no loop
        // passes and an empty list.
        int n = Math.min(100000, buf.readInt());
        views = new ArrayList<SubworldView>();
        for (int i = 0; i < n; i++) {
            views.add(SubworldView.read(buf));
        }
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeBoolean(full);
        buf.writeInt(views.size());
        for (SubworldView v : views) {
            v.write(buf);
        }
    }

    public static class Handler implements IMessageHandler<PacketSubworldSync, IMessage> {
        @Override
        public IMessage onMessage(PacketSubworldSync message, MessageContext ctx) {
            ClientHooks.onSubworldSync(message);
            return null;
        }
    }
}
