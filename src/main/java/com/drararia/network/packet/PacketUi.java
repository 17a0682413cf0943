/*
 * Tells the client to show or close a UI window and hands the decoded message to ClientHooks.onUi.
 * show builds an open message whose window id comes from the model's "win" entry. close builds one
 * with only the window id and no model on the wire.
 */
package com.drararia.network.packet;

import com.drararia.client.ClientHooks;

import io.netty.buffer.ByteBuf;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.fml.common.network.ByteBufUtils;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

public class PacketUi implements IMessage {

    public boolean close;
    public int window;
    public NBTTagCompound model = new NBTTagCompound();

    public PacketUi() { }

    public static PacketUi show(NBTTagCompound model) {
        PacketUi p = new PacketUi();
        p.model = model;
        // Reads the "win" key through func_74762_e, so the window id travels both as this int and
        // inside the model.
        p.window = model.func_74762_e("win");
        return p;
    }

    public static PacketUi close(int window) {
        PacketUi p = new PacketUi();
        p.close = true;
        p.window = window;
        return p;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        close = buf.readBoolean();
        window = buf.readInt();
        // The model tag is read only when close is false, mirroring toBytes. On close, the model
        // stays the empty default compound.
        if (!close) {
            NBTTagCompound tag = ByteBufUtils.readTag(buf);
            model = tag == null ? new NBTTagCompound() : tag;
        }
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeBoolean(close);
        buf.writeInt(window);
        if (!close) {
            ByteBufUtils.writeTag(buf, model);
        }
    }

    public static class Handler implements IMessageHandler<PacketUi, IMessage> {
        @Override
        public IMessage onMessage(PacketUi message, MessageContext ctx) {
            ClientHooks.onUi(message);
            return null;
        }
    }
}
