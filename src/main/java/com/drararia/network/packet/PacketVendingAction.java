/*
 * Carries a vending-machine request from a player to the server and applies it there. The message
 * holds an action code, a packed block position, a price and an amount, sent as one byte, two
 * longs and an int. The handler wraps the work in a Runnable, then checks reach, that the block
 * holds a TileVending and that the player may access it, before saving settings or withdrawing the
 * till.
 */
package com.drararia.network.packet;

import com.drararia.network.PacketHandler;
import com.drararia.tile.TileVending;
import com.drararia.util.ChatUtil;
import com.drararia.util.Fmt;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/** Торговый автомат: сохранить настройки или забрать выручку. */
public class PacketVendingAction implements IMessage {

    /**
     * Action codes; the handler acts only on these two values, and any other byte passes every
     * check and then does nothing.
     */
    public static final byte SAVE = 0;
    public static final byte WITHDRAW = 1;

    public byte action;
    public long pos;
    public long price;
    public int amount;

    /**
     * The no-argument constructor lets the network layer create an empty message before fromBytes
     * fills it.
     */
    public PacketVendingAction() {}

    public PacketVendingAction(byte action, long pos, long price, int amount) {
        this.action = action;
        this.pos = pos;
        this.price = price;
        this.amount = amount;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        // Fields are read in the same order toBytes writes them, 21 bytes in all; changing one
        // side without the other misreads every later field.
        action = buf.readByte();
        pos = buf.readLong();
        price = buf.readLong();
        amount = buf.readInt();
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeByte(action);
        buf.writeLong(pos);
        buf.writeLong(price);
        buf.writeInt(amount);
    }

    public static class Handler implements IMessageHandler<PacketVendingAction, IMessage> {
        @Override
        public IMessage onMessage(PacketVendingAction message, MessageContext ctx) {
            EntityPlayerMP player = ctx.getServerHandler().field_147369_b;
            player.func_71121_q().func_152344_a(new Runnable() {
                @Override
                public void run() {
                    BlockPos bp = BlockPos.func_177969_a(message.pos);
                    // Requests whose func_174818_b value for the target block exceeds 64.0 are
                    // dropped without a message.
                    if (player.func_174818_b(bp) > 64.0) return;
                    TileEntity te = player.field_70170_p.func_175625_s(bp);
                    if (!(te instanceof TileVending)) return;
                    TileVending vending = (TileVending) te;
                    // Access is checked before either action, so a player who fails canAccess can
                    // neither reconfigure nor empty the machine.
                    if (!vending.canAccess(player)) {
                        ChatUtil.send(player, "&cЭто не твой автомат.");
                        return;
                    }
                    if (message.action == SAVE) {
                        vending.configure(message.price, message.amount);
                        // The reply reads price and amount back from the tile, so it shows what
                        // configure stored rather than the raw request values.
                        ChatUtil.send(player, "&aНастройки сохранены: &e"
                                + Fmt.money(vending.getPrice()) + " &7за &f" + vending.getAmount() + " шт.");
                    } else if (message.action == WITHDRAW) {
                        long taken = vending.withdraw(player);
                        // Player state is resent only when something was taken; a zero result just
                        // reports an empty till.
                        if (taken > 0) {
                            ChatUtil.send(player, "&aИз кассы забрано: &e" + Fmt.money(taken));
                            PacketHandler.sendPlayerState(player);
                        } else {
                            ChatUtil.send(player, "&eКасса пуста.");
                        }
                    }
                }
            });
            // Returning null sends no reply message.
            return null;
        }
    }
}
