/*
 * Carries a one-byte trade command and a long value from a player to TradeManager. The handler
 * runs the switch inside a Runnable passed to func_152344_a, so TradeManager is reached from that
 * task, not from onMessage itself. Only SET_MONEY uses value; the confirm, unconfirm and cancel
 * commands ignore it.
 */
package com.drararia.network.packet;

import com.drararia.trade.TradeManager;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

public class PacketTradeAction implements IMessage {

    public static final byte SET_MONEY = 0;
    public static final byte CONFIRM = 1;
    public static final byte UNCONFIRM = 2;
    public static final byte CANCEL = 3;

    /**
     * Typed as byte to match the byte constants, so the switch cases compare without casts and a
     * decoded byte equals the constant it was written from.
     */
    public byte action;
    public long value;

    public PacketTradeAction() { }

    public PacketTradeAction(byte action, long value) {
        this.action = action;
        this.value = value;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        action = buf.readByte();
        value = buf.readLong();
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeByte(action);
        buf.writeLong(value);
    }

    public static class Handler implements IMessageHandler<PacketTradeAction, IMessage> {
        @Override
        public IMessage onMessage(PacketTradeAction message, MessageContext ctx) {
            EntityPlayerMP player = ctx.getServerHandler().field_147369_b;
            player.func_71121_q().func_152344_a(new Runnable() {
                @Override
                public void run() {
                    switch (message.action) {
                        case SET_MONEY:
                            // Negative amounts are clamped: a value of -500 sets the money to 0,
                            // while 1200 passes through as 1200.
                            TradeManager.setMoney(player, Math.max(0, message.value));
                            break;
                        case CONFIRM:
                            TradeManager.setConfirm(player, true);
                            break;
                        case UNCONFIRM:
                            TradeManager.setConfirm(player, false);
                            break;
                        case CANCEL:
                            // Aborts by the id from func_110124_au, with a reason text that ends
                            // in the name from func_70005_c_.
                            TradeManager.abortFor(player.func_110124_au(), "отменено игроком " + player.func_70005_c_());
                            break;
                        // Unknown command bytes are dropped without a reply.
                        default:
                            break;
                    }
                }
            });
            return null;
        }
    }
}
