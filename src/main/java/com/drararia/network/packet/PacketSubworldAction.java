/*
 * Carries a one-byte action code and a string argument from a player to SubworldActions.handle.
 * The handler runs that call inside a Runnable passed to func_152344_a rather than inline. The
 * three constants are the known action codes, and the codec writes the action first, then the
 * argument.
 */
package com.drararia.network.packet;

import com.drararia.network.NetUtil;
import com.drararia.subworld.SubworldActions;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

public class PacketSubworldAction implements IMessage {

    public static final int OPEN_MENU = 0;
    public static final int ABYSS_OK = 1;
    public static final int OPEN_SHOP = 2;

    public int action;
    /**
     * Defaults to the empty string, and the two-argument constructor maps null to it too, so
     * neither constructor leaves it null.
     */
    public String arg = "";

    public PacketSubworldAction() { }

    public PacketSubworldAction(int action, String arg) {
        this.action = action;
        this.arg = arg == null ? "" : arg;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        // readByte sign-extends, so only codes 0 to 127 come back unchanged; 200 written would
        // read back as -56.
        action = buf.readByte();
        arg = NetUtil.readString(buf);
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeByte(action);
        NetUtil.writeString(buf, arg);
    }

    public static class Handler implements IMessageHandler<PacketSubworldAction, IMessage> {
        @Override
        public IMessage onMessage(PacketSubworldAction message, MessageContext ctx) {
            EntityPlayerMP player = ctx.getServerHandler().field_147369_b;
            player.func_71121_q().func_152344_a(new Runnable() {
                @Override
                public void run() {
                    SubworldActions.handle(player, message.action, message.arg);
                }
            });
            return null;
        }
    }
}
