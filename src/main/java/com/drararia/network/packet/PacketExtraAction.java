/*
 * Carries a client bank request, made of an action code and an amount, to the server. The handler
 * applies a deposit or withdrawal for the sending player, replies in chat with the result, and
 * then pushes a fresh bank state back with ExtraSync.send.
 */
package com.drararia.network.packet;

import com.drararia.extra.Bank;
import com.drararia.extra.ExtraSync;
import com.drararia.util.ChatUtil;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/**
 * Действия с банком: запрос снимка + операции клиента.
 */
public class PacketExtraAction implements IMessage {

    /**
     * The handler checks only DEPOSIT and WITHDRAW, so REQUEST (0) or any other code skips the
     * bank calls and only triggers the state resend.
     */
    public static final byte REQUEST = 0;
    public static final byte DEPOSIT = 1;
    public static final byte WITHDRAW = 2;

    public byte action;
    /**
     * Forwarded unchanged; any limits on the amount are left to Bank.deposit and Bank.withdraw.
     */
    public long amount;

    public PacketExtraAction() {
    }

    public PacketExtraAction(byte action, long amount) {
        this.action = action;
        this.amount = amount;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        // Read order must match toBytes: one byte, then one eight-byte long.
        action = buf.readByte();
        amount = buf.readLong();
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeByte(action);
        buf.writeLong(amount);
    }

    public static class Handler implements IMessageHandler<PacketExtraAction, IMessage> {

        @Override
        public IMessage onMessage(final PacketExtraAction message, MessageContext ctx) {
            final EntityPlayerMP player = ctx.getServerHandler().field_147369_b;
            // The bank work runs inside this Runnable rather than directly in onMessage, and null
            // is returned so no reply message is sent here.
            player.func_71121_q().func_152344_a(new Runnable() {
                @Override
                public void run() {
                    if (message.action == DEPOSIT) {
                        ChatUtil.send(player, Bank.deposit(player, message.amount));
                    } else if (message.action == WITHDRAW) {
                        ChatUtil.send(player, Bank.withdraw(player, message.amount));
                    }
                    // Reached for every action code, so the client gets a new snapshot after each
                    // request.
                    ExtraSync.send(player);
                }
            });
            return null;
        }
    }
}
