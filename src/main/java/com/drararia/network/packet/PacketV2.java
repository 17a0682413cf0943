/*
 * Sends a string type with an NBT compound to the client and passes both to ClientV2.receive. Both
 * travel through ByteBufUtils, the type as a UTF-8 string and the data as a tag. The decoder
 * replaces a null tag with an empty compound, so receive gets a compound from every decoded
 * message.
 */
package com.drararia.network.packet;

import com.drararia.client.v2.ClientV2;

import io.netty.buffer.ByteBuf;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.fml.common.network.ByteBufUtils;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/**
 * Канал нового интерфейса v2.
 */
public class PacketV2 implements IMessage {

    /**
     * The constructor stores a null type as given, unlike data.
     */
    public String type = "";
    public NBTTagCompound data = new NBTTagCompound();

    public PacketV2() { }

    public PacketV2(String type, NBTTagCompound data) {
        this.type = type;
        this.data = data == null ? new NBTTagCompound() : data;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        type = ByteBufUtils.readUTF8String(buf);
        NBTTagCompound t = ByteBufUtils.readTag(buf);
        data = t == null ? new NBTTagCompound() : t;
    }

    @Override
    public void toBytes(ByteBuf buf) {
        ByteBufUtils.writeUTF8String(buf, type);
        ByteBufUtils.writeTag(buf, data);
    }

    public static class Handler implements IMessageHandler<PacketV2, IMessage> {
        @Override
        public IMessage onMessage(PacketV2 message, MessageContext ctx) {
            ClientV2.receive(message.type, message.data);
            return null;
        }
    }
}
