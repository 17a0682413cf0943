/*
 * Lets the client ask the server to resend its state. The handler always sends a PacketPlayerState
 * via PacketHandler.sendPlayerState. When the single boolean flag is set, it also sends the shop
 * list and the auction data, all inside a Runnable given to func_152344_a.
 */
package com.drararia.network.packet;

import com.drararia.network.PacketHandler;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/** Клиентский запрос обновления состояния. */
public class PacketRequestSync implements IMessage {

    /** Если true — дополнительно пере-отправить список магазина и аукцион. */
    public boolean withShop = true;

    /**
     * The no-arg constructor leaves withShop true until fromBytes overwrites it with the
     * transmitted value.
     */
    public PacketRequestSync() {}

    public PacketRequestSync(boolean withShop) {
        this.withShop = withShop;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        withShop = buf.readBoolean();
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeBoolean(withShop);
    }

    public static class Handler implements IMessageHandler<PacketRequestSync, IMessage> {
        @Override
        public IMessage onMessage(final PacketRequestSync message, final MessageContext ctx) {
            final EntityPlayerMP player = ctx.getServerHandler().field_147369_b;
            player.func_71121_q().func_152344_a(new Runnable() {
                @Override
                public void run() {
                    // State is sent first, then the shop list, then the auction.
                    PacketHandler.sendPlayerState(player);
                    if (message.withShop) {
                        PacketHandler.sendShopList(player);
                        PacketHandler.sendAuction(player);
                    }
                }
            });
            return null;
        }
    }
}
