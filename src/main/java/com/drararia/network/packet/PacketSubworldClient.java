/*
 * Sends an action code plus an NBT compound to the client and passes the decoded message to
 * ClientHooks.onSubworldClient. Both the constructor and fromBytes replace a null compound with an
 * empty one, so code reading data gets a compound from either path.
 */
package com.drararia.network.packet;

import com.drararia.client.ClientHooks;

import io.netty.buffer.ByteBuf;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.fml.common.network.ByteBufUtils;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

public class PacketSubworldClient implements IMessage {

    public static final int OPEN_UPLOAD = 0;
    public static final int ABYSS = 1;
    public static final int ABYSS_CLEAR = 2;

    public int action;
    /**
     * Starts as an empty compound so a message built with the no-arg constructor still has a tag
     * to write.
     */
    public NBTTagCompound data = new NBTTagCompound();

    public PacketSubworldClient() { }

    public PacketSubworldClient(int action, NBTTagCompound data) {
        this.action = action;
        this.data = data == null ? new NBTTagCompound() : data;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        action = buf.readByte();
        NBTTagCompound tag = ByteBufUtils.readTag(buf);
        // When readTag gives back null, an empty compound is stored instead, so data is never null
        // after decoding.
        data = tag == null ? new NBTTagCompound() : tag;
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeByte(action);
        ByteBufUtils.writeTag(buf, data);
    }

    public static class Handler implements IMessageHandler<PacketSubworldClient, IMessage> {
        @Override
        public IMessage onMessage(PacketSubworldClient message, MessageContext ctx) {
            ClientHooks.onSubworldClient(message);
            return null;
        }
    }
}
