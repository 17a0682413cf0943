/*
 * Works like the client-bound PacketV2 but in the other direction. A player sends a string type
 * and an NBT compound, and the handler passes them to V2Actions.handle inside a lambda given to
 * func_152344_a. The wire form is a UTF-8 type string followed by a tag, and a missing tag decodes
 * as an empty compound.
 */
package com.drararia.network.packet;

import com.drararia.v2.V2Actions;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.fml.common.network.ByteBufUtils;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

public class PacketV2Action implements IMessage {

    public String type = "";
    public NBTTagCompound data = new NBTTagCompound();

    public PacketV2Action() { }

    public PacketV2Action(String type, NBTTagCompound data) {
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

    public static class Handler implements IMessageHandler<PacketV2Action, IMessage> {
        @Override
        public IMessage onMessage(PacketV2Action message, MessageContext ctx) {
            EntityPlayerMP player = ctx.getServerHandler().field_147369_b;
            // The player is looked up in onMessage and captured by the lambda, so the later call
            // uses that same player object.
            player.func_71121_q().func_152344_a(() -> V2Actions.handle(player, message.type, message.data));
            return null;
        }
    }
}
