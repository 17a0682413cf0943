/*
 * Carries one auction action from a client to the server and carries it out there. The action byte
 * picks the branch: BUY and CANCEL work on a lot id, while the two block actions first resolve a
 * TileVendor at the packed position through vendor(), which checks distance, block type and
 * access. Each branch reports its result to the player in chat, and BUY also ends with
 * PacketHandler.sendPlayerState. All five fields are encoded for every action, whichever ones it
 * uses.
 */
package com.drararia.network.packet;

import com.drararia.auction.AuctionManager;
import com.drararia.config.EcoConfig;
import com.drararia.network.PacketHandler;
import com.drararia.tile.TileVendor;
import com.drararia.util.ChatUtil;
import com.drararia.util.Fmt;
import com.drararia.util.Perms;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/** Всё, что делает игрок на аукционе. BUY/CANCEL — по id лота.
 *  LIST_FROM_BLOCK/CANCEL_FROM_BLOCK — действия со складом TileVendor по его позиции:
 *  «выставить всё в одну цену» и «снять все лоты». Результат сообщается игроку в чат. */
public class PacketAuctionAction implements IMessage {

    /**
     * Action codes read by the handler's switch; any other byte falls to the default case and
     * nothing happens.
     */
    public static final byte BUY = 0;
    public static final byte CANCEL = 1;
    public static final byte LIST_FROM_BLOCK = 2;
    public static final byte CANCEL_FROM_BLOCK = 3;

    public byte action;
    public long id;       // lotId для BUY/CANCEL
    public int count;     // для BUY
    public long pos;      // BlockPos.toLong() склада для *_FROM_BLOCK
    public double price;  // единая цена для LIST_FROM_BLOCK

    public PacketAuctionAction() {}

    public PacketAuctionAction(byte action, long id, int count, long pos, double price) {
        this.action = action;
        this.id = id;
        this.count = count;
        this.pos = pos;
        this.price = price;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        action = buf.readByte();
        id = buf.readLong();
        count = buf.readInt();
        pos = buf.readLong();
        price = buf.readDouble();
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeByte(action);
        buf.writeLong(id);
        buf.writeInt(count);
        buf.writeLong(pos);
        buf.writeDouble(price);
    }

    public static class Handler implements IMessageHandler<PacketAuctionAction, IMessage> {
        @Override
        public IMessage onMessage(final PacketAuctionAction m, MessageContext ctx) {
            // The player comes from the server handler of the connection the packet arrived on, so
            // every action applies to the sender.
            final EntityPlayerMP player = ctx.getServerHandler().field_147369_b;
            // The work is wrapped in a Runnable handed to the player's world rather than run
            // inline, and onMessage returns null, so no reply packet is sent.
            player.func_71121_q().func_152344_a(new Runnable() {
                @Override
                public void run() {
                    switch (m.action) {
                        case PacketAuctionAction.BUY:
                            handleBuy(player, m);
                            break;

                        case PacketAuctionAction.CANCEL: {
                            // Admins pass an extra flag into cancel; the returned boolean alone
                            // decides which message is shown.
                            boolean ok = AuctionManager.cancel(player, m.id, Perms.isAdmin(player));
                            ChatUtil.send(player, ok
                                ? "&aЛот снят, товар вернулся на склад или в почту."
                                : "&cЛот не найден или он не твой.");
                            break;
                        }

                        case PacketAuctionAction.LIST_FROM_BLOCK:
                            handleList(player, m);
                            break;

                        case PacketAuctionAction.CANCEL_FROM_BLOCK: {
                            TileVendor v = vendor(player, m.pos);
                            // A null vendor ends the Runnable with no reply here; vendor() has
                            // already told the player if the block belongs to someone else.
                            if (v == null) return;
                            int cancelled = AuctionManager.cancelFrom(v, player.func_110124_au());
                            // Only a positive count prints the number; zero gives the yellow
                            // notice.
                            ChatUtil.send(player, cancelled > 0
                                ? "&aСнято лотов: &f" + cancelled
                                : "&eНечего снимать (или склад переполнен).");
                            break;
                        }

                        default: break;
                    }
                }
            });
            return null;
        }

        /** Склад по long-позиции: null, если дальше 8 блоков или там не склад;
         *  если склад чужой — ещё и сообщение игроку. */
        private static TileVendor vendor(EntityPlayerMP player, long posLong) {
            BlockPos bp = BlockPos.func_177969_a(posLong);
            // 64.0 is the square of the 8-block limit, so the comparison uses squared distance.
            if (player.func_174818_b(bp) > 64.0) return null;
            TileEntity te = player.field_70170_p.func_175625_s(bp);
            if (!(te instanceof TileVendor)) return null;
            TileVendor v = (TileVendor) te;
            if (!v.canAccess(player)) {
                ChatUtil.send(player, "&cЭто не твой склад.");
                return null;
            }
            return v;
        }

        private static void handleList(EntityPlayerMP player, PacketAuctionAction m) {
            TileVendor v = vendor(player, m.pos);
            if (v == null) return;
            // The price goes to listAll as sent; a zero result gets a single message for both an
            // empty vendor and an unaccepted price.
            int listed = AuctionManager.listAll(v, player, m.price);
            if (listed > 0) {
                ChatUtil.send(player, "&aВыставлено на аукцион: &f" + listed
                    + " &aпо &e" + Fmt.price(m.price) + " &aза штуку"
                    + (EcoConfig.auctionTaxPercent > 0
                        ? " &7(комиссия " + Fmt.price(EcoConfig.auctionTaxPercent) + "%)" : ""));
            } else {
                ChatUtil.send(player, "&eСклад пуст или цена не подходит.");
            }
        }

        private static void handleBuy(EntityPlayerMP player, PacketAuctionAction m) {
            // A requested count of zero or less becomes 1; for example, -3 becomes 1. Larger
            // counts pass through as sent.
            AuctionManager.Result r = AuctionManager.buy(player, m.id, Math.max(1, m.count));
            switch (r.status) {
                case OK:
                    ChatUtil.send(player, "&aКуплено: &f" + r.itemName + " x" + r.count
                        + " &7у &f" + r.sellerName + " &7за &e" + Fmt.money(r.price));
                    break;
                case NO_MONEY:
                    ChatUtil.send(player, "&cНе хватает денег: нужно " + Fmt.money(r.price));
                    break;
                case OWN_LISTING:
                    ChatUtil.send(player, "&cЭто твой собственный лот.");
                    break;
                case DISABLED:
                    ChatUtil.send(player, "&cАукцион отключён.");
                    break;
                // Any status without its own case, not only a sold-out lot, gets the "already
                // taken" message.
                default:
                    ChatUtil.send(player, "&cЛот уже разобрали.");
                    break;
            }
            // Sent after every outcome, failures included, so the client's view is refreshed
            // whatever happened.
            PacketHandler.sendPlayerState(player);
        }
    }
}
