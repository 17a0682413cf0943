/*
 * Handles a client's request to buy an item from the GUI by its shop key. The server clamps the
 * requested count and calls ShopService.buy. It turns the returned status into one chat message,
 * then sends the player's state back whatever the outcome.
 */
package com.drararia.network.packet;

import com.drararia.network.NetUtil;
import com.drararia.network.PacketHandler;
import com.drararia.shop.ShopService;
import com.drararia.util.ChatUtil;
import com.drararia.util.Fmt;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/** Покупка из GUI по ключу товара. */
public class PacketBuy implements IMessage {

    /**
     * These defaults apply only to packets built locally; fromBytes overwrites both fields from
     * the wire.
     */
    public String key = "";
    public int count = 1;

    public PacketBuy() {}

    public PacketBuy(String key, int count) {
        this.key = key;
        this.count = count;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        key = NetUtil.readString(buf);
        count = buf.readInt();
    }

    @Override
    public void toBytes(ByteBuf buf) {
        NetUtil.writeString(buf, key);
        buf.writeInt(count);
    }

    public static class Handler implements IMessageHandler<PacketBuy, IMessage> {
        @Override
        public IMessage onMessage(final PacketBuy message, MessageContext ctx) {
            final EntityPlayerMP player = ctx.getServerHandler().field_147369_b;
            // всё меняющее состояние — в главном треде сервера
            player.func_71121_q().func_152344_a(new Runnable() {
                @Override
                public void run() {
                    // Clamps the count to 1..256 before the shop sees it. For example, 0 becomes 1
                    // and 1000 becomes 256.
                    int count = Math.max(1, Math.min(message.count, 256));
                    ShopService.BuyResult r = ShopService.buy(player, message.key, count);
                    // The success line uses r.count and r.price from the result, not the local
                    // count.
                    switch (r.status) {
                        case OK:
                            ChatUtil.send(player, "&aКуплено: &f" + r.itemName + " x" + r.count
                                + " &7за &e" + Fmt.money(r.price));
                            break;
                        case NO_MONEY:
                            ChatUtil.send(player, "&cНе хватает денег: нужно " + Fmt.money(r.price));
                            break;
                        case NOT_FOR_SALE:
                            ChatUtil.send(player, "&cЭтот предмет не продаётся.");
                            break;
                        case QUEST_LOCKED:
                            ChatUtil.send(player, "&cСначала выполни нужный квест.");
                            break;
                        case DISABLED:
                            ChatUtil.send(player, "&cПокупка через GUI отключена на сервере.");
                            break;
                        // Any status without its own case lands here and is shown as an unknown
                        // item.
                        default:
                            ChatUtil.send(player, "&cНеизвестный товар.");
                            break;
                    }
                    // баланс и/или инвентарь могли измениться — обновим GUI
                    PacketHandler.sendPlayerState(player);
                }
            });
            // Returns at once with no reply packet; the purchase happens inside the Runnable.
            return null;
        }
    }
}
