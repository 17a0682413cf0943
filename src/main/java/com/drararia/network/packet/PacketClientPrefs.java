/*
 * Carries a client's filter settings and interface language to the server, which stores them for
 * that player through PlayerPrefs.set.
 */
package com.drararia.network.packet;

import com.drararia.network.NetUtil;
import com.drararia.prefs.PlayerPrefs;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/** Настройки фильтров клиента.
 *  lang — код языка интерфейса; "" — клиент его не прислал. */
public class PacketClientPrefs implements IMessage {

    /**
     * These defaults matter only for packets built on the client; on the server, fromBytes
     * replaces every field.
     */
    public String trade = "all";
    public String money = "all";
    public String invites = "all";
    public boolean computers = true;
    public boolean flashes = true;
    public String lang = "";

    public PacketClientPrefs() {}

    @Override
    public void fromBytes(ByteBuf buf) {
        trade = NetUtil.readString(buf);
        money = NetUtil.readString(buf);
        invites = NetUtil.readString(buf);
        computers = buf.readBoolean();
        flashes = buf.readBoolean();
        // поля языка в пакете может не быть
        lang = buf.isReadable() ? NetUtil.readString(buf) : "";
    }

    @Override
    public void toBytes(ByteBuf buf) {
        NetUtil.writeString(buf, trade);
        NetUtil.writeString(buf, money);
        NetUtil.writeString(buf, invites);
        buf.writeBoolean(computers);
        buf.writeBoolean(flashes);
        // A null lang is written as an empty string, so the reader always finds a string in that
        // position.
        NetUtil.writeString(buf, lang == null ? "" : lang);
    }

    public static class Handler implements IMessageHandler<PacketClientPrefs, IMessage> {
        @Override
        public IMessage onMessage(PacketClientPrefs message, MessageContext ctx) {
            final EntityPlayerMP player = ctx.getServerHandler().field_147369_b;
            // The whole decoded message goes to PlayerPrefs.set, run through the player's world
            // like the other server handlers.
            player.func_71121_q().func_152344_a(() -> PlayerPrefs.set(player, message));
            return null;
        }
    }
}
