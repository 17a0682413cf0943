/*
 * Carries a market terminal action from client to server and applies it to the TileMarket at the
 * given position. The packet serializes a position, an action code and a string argument. The
 * nested Handler does its work inside a Runnable given to func_152344_a. It checks distance, then
 * tile type, then market.canAccess, and only then branches on the action code. Selling resyncs the
 * player's state through PacketHandler, while the owner changes and the auto-sell toggle report
 * back only by chat.
 */
package com.drararia.network.packet;

import com.drararia.network.NetUtil;
import com.drararia.network.PacketHandler;
import com.drararia.tile.TileMarket;
import com.drararia.util.ChatUtil;
import com.drararia.util.Perms;
import com.drararia.util.PlayerUtil;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/**
 * Действия с рыночным терминалом. sub-действия:
 * 0 = sell_now, 1 = toggle_auto, 2 = set_owner (arg = ник/«» для сброса),
 * 3 = set_owner_self.
 */
public class PacketMarketAction implements IMessage {

    public static final byte SELL_NOW = 0;
    public static final byte TOGGLE_AUTO = 1;
    public static final byte SET_OWNER = 2;
    public static final byte SET_OWNER_SELF = 3;

    /**
     * Holds BlockPos.field_177992_a when the no-arg constructor is used, until fromBytes
     * overwrites it.
     */
    public BlockPos pos = BlockPos.field_177992_a;
    public byte action;
    /**
     * Free-form argument; only SET_OWNER reads it, as a player name, where an empty value means
     * reset.
     */
    public String arg = "";

    public PacketMarketAction() {}

    public PacketMarketAction(BlockPos pos, byte action, String arg) {
        this.pos = pos;
        this.action = action;
        this.arg = arg;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        // Read order must mirror toBytes: one long for the position, one byte for the action, then
        // the NetUtil string; a change to one side must be made on the other.
        pos = BlockPos.func_177969_a(buf.readLong());
        action = buf.readByte();
        arg = NetUtil.readString(buf);
    }

    @Override
    public void toBytes(ByteBuf buf) {
        // The position goes out as a single long from func_177986_g, which fromBytes turns back
        // into a BlockPos with func_177969_a.
        buf.writeLong(pos.func_177986_g());
        buf.writeByte(action);
        NetUtil.writeString(buf, arg);
    }

    public static class Handler implements IMessageHandler<PacketMarketAction, IMessage> {

        @Override
        public IMessage onMessage(final PacketMarketAction message, final MessageContext ctx) {
            final EntityPlayerMP player = ctx.getServerHandler().field_147369_b;
            // All checks and tile changes happen inside this Runnable, handed to func_152344_a on
            // player.func_71121_q(), rather than directly in onMessage; onMessage returns null, so
            // no reply packet is sent.
            player.func_71121_q().func_152344_a(new Runnable() {
                @Override
                public void run() {
                    // Requests whose func_174818_b result for the packet position exceeds 64 are
                    // dropped without a message, as are positions that hold no TileMarket.
                    if (player.func_174818_b(message.pos) > 64) {
                        return;
                    }
                    TileEntity te = player.field_70170_p.func_175625_s(message.pos);
                    if (!(te instanceof TileMarket)) {
                        return;
                    }
                    TileMarket market = (TileMarket) te;
                    // canAccess gates every action, selling included; the owner and admin checks
                    // below only narrow it further.
                    if (!market.canAccess(player)) {
                        ChatUtil.send(player, "&cНет доступа к этому терминалу.");
                        return;
                    }
                    // Both flags are computed once and shared by the branches; SELL_NOW ignores
                    // them.
                    boolean isOwner = market.isOwner(player);
                    boolean admin = Perms.isAdmin(player);

                    switch (message.action) {
                        case SELL_NOW:
                            market.sell(player);
                            // Selling changes the player's state, so a fresh state packet is
                            // pushed; the other branches send none.
                            PacketHandler.sendPlayerState(player);
                            break;
                        case TOGGLE_AUTO:
                            if (!isOwner && !admin) {
                                ChatUtil.send(player, "&cТолько владелец может это менять.");
                                return;
                            }
                            // Reads the flag, writes its inverse, then reads it again for the chat
                            // text, so the message reflects what setAutoSell stored.
                            market.setAutoSell(!market.isAutoSell());
                            ChatUtil.send(player, market.isAutoSell()
                                    ? "&aАвтопродажа включена." : "&eАвтопродажа выключена.");
                            break;
                        case SET_OWNER: {
                            if (!admin && !isOwner) {
                                ChatUtil.send(player, "&cНет прав.");
                                return;
                            }
                            // A null or whitespace-only arg becomes "", which takes the reset
                            // path; for example "  Steve " becomes "Steve".
                            String name = message.arg == null ? "" : message.arg.trim();
                            if (name.isEmpty()) {
                                // Reset is open to the owner as well as an admin, and it clears
                                // the UUID to null with an empty name.
                                market.setOwner(null, "");
                                ChatUtil.send(player, "&eВладелец сброшен.");
                                return;
                            }
                            // A non-admin owner may only name themselves, compared
                            // case-insensitively with func_70005_c_; for example arg "steve"
                            // passes for a player whose func_70005_c_ is "Steve".
                            if (!admin && !name.equalsIgnoreCase(player.func_70005_c_())) {
                                ChatUtil.send(player, "&cНазначить другого игрока может только админ.");
                                return;
                            }
                            // A null result from PlayerUtil.uuidOf ends the branch with nothing
                            // changed; the chat text tells the sender that the player must have
                            // joined at least once.
                            UUID u = PlayerUtil.uuidOf(name);
                            if (u == null) {
                                ChatUtil.send(player, "&cИгрок &f" + name + " &cне найден (он должен был хоть раз зайти).");
                                return;
                            }
                            // The name is stored as the trimmed arg, not as spelled by the lookup.
                            market.setOwner(u, name);
                            ChatUtil.send(player, "&aПолучатель денег: &f" + name);
                            break;
                        }
                        case SET_OWNER_SELF:
                            if (!isOwner && !admin) {
                                ChatUtil.send(player, "&cТолько владелец или админ может сменить получателя.");
                                return;
                            }
                            // Same effect as SET_OWNER with one's own name, but the UUID and name
                            // come straight from the player object, with no lookup.
                            market.setOwner(player.func_110124_au(), player.func_70005_c_());
                            ChatUtil.send(player, "&aТеперь деньги идут тебе.");
                            break;
                        // Unknown action codes are ignored with no reply.
                        default:
                            break;
                    }
                }
            });
            return null;
        }
    }
}
