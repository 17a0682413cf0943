/*
 * Carries a player-to-player request, either a trade invitation or a money transfer, from client
 * to server. The handler trims the target name and drops empty or self-targeted requests. It
 * resolves the online player once, then branches. Trades need the drararia.trade permission and an
 * online target. Payments need EcoConfig.allowPayCommand, an amount at or above
 * EcoConfig.payMinAmount and a UUID from PlayerUtil.uuidOf, so a known player can be paid while
 * offline. After a transfer the sender, and the recipient if online, get fresh state packets.
 */
package com.drararia.network.packet;

import com.drararia.config.EcoConfig;
import com.drararia.economy.EconomyManager;
import com.drararia.network.NetUtil;
import com.drararia.network.PacketHandler;
import com.drararia.trade.TradeManager;
import com.drararia.util.ChatUtil;
import com.drararia.util.Fmt;
import com.drararia.util.Perms;
import com.drararia.util.PlayerUtil;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/**
 * Действия с игроками. action: 0 = trade request, 1 = pay (amount — сумма перевода).
 */
public class PacketPlayerAction implements IMessage {

    public static final byte TRADE_REQUEST = 0;
    public static final byte PAY = 1;

    public byte action;
    public String target = "";
    /**
     * Used only by PAY; TRADE_REQUEST ignores it.
     */
    public long amount;

    public PacketPlayerAction() {}

    public PacketPlayerAction(byte action, String target, long amount) {
        this.action = action;
        this.target = target;
        this.amount = amount;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        // Field order must mirror toBytes: byte, then NetUtil string, then long.
        action = buf.readByte();
        target = NetUtil.readString(buf);
        amount = buf.readLong();
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeByte(action);
        NetUtil.writeString(buf, target);
        buf.writeLong(amount);
    }

    public static class Handler implements IMessageHandler<PacketPlayerAction, IMessage> {

        @Override
        public IMessage onMessage(final PacketPlayerAction message, final MessageContext ctx) {
            final EntityPlayerMP player = ctx.getServerHandler().field_147369_b;
            player.func_71121_q().func_152344_a(new Runnable() {
                @Override
                public void run() {
                    String name = message.target == null ? "" : message.target.trim();
                    // The self check compares case-insensitively against func_70005_c_, so "STEVE"
                    // sent by a player named Steve is dropped without a message.
                    if (name.isEmpty() || name.equalsIgnoreCase(player.func_70005_c_())) {
                        return;
                    }
                    // Looked up before branching and may be null; a null target blocks only
                    // trades, since PAY resolves the recipient by UUID instead.
                    EntityPlayerMP target = PlayerUtil.online(name);
                    if (message.action == TRADE_REQUEST) {
                        if (!Perms.has(player, "drararia.trade")) {
                            ChatUtil.send(player, "&cНет права на торговлю.");
                            return;
                        }
                        if (target == null) {
                            ChatUtil.send(player, "&cИгрок &f" + name + " &cне в сети.");
                            return;
                        }
                        TradeManager.sendRequest(player, target);
                    } else if (message.action == PAY) {
                        if (!EcoConfig.allowPayCommand) {
                            ChatUtil.send(player, "&cПереводы отключены на сервере.");
                            return;
                        }
                        long amount = message.amount;
                        // Checked before the UUID lookup, so an amount under the minimum is
                        // refused even for unknown names.
                        if (amount < EcoConfig.payMinAmount) {
                            ChatUtil.send(player, "&cМинимальная сумма перевода: &f" + Fmt.money(EcoConfig.payMinAmount));
                            return;
                        }
                        UUID uuid = PlayerUtil.uuidOf(name);
                        if (uuid == null) {
                            ChatUtil.send(player, "&cИгрок &f" + name + " &cне найден.");
                            return;
                        }
                        // transfer reports failure with a negative result, read here as not enough
                        // money; otherwise it returns the amount that arrived, which may be less
                        // than amount.
                        long received = EconomyManager.transfer(player.func_110124_au(), uuid, amount);
                        if (received < 0) {
                            ChatUtil.send(player, "&cНе хватает денег: нужно " + Fmt.money(amount));
                            return;
                        }
                        // When received is under amount, the gap is shown as commission: an amount
                        // of 100 with 95 received prints 95 and a commission of 5.
                        ChatUtil.send(player, "&aПереведено &f" + name + "&a: &e" + Fmt.money(received)
                                + (received < amount ? " &7(комиссия " + Fmt.money(amount - received) + ")" : ""));
                        // An offline recipient gets no chat line or state packet, though the
                        // balance change already happened in transfer.
                        if (target != null) {
                            ChatUtil.send(target, "&aПолучено от &f" + player.func_70005_c_() + "&a: &e" + Fmt.money(received));
                            PacketHandler.sendPlayerState(target);
                        }
                        // The sender's state is refreshed after every successful transfer; trade
                        // requests send no state.
                        PacketHandler.sendPlayerState(player);
                    }
                }
            });
            return null;
        }
    }
}
