/*
 * Server-to-client snapshot of one player's bank: balance, interest, online-time and salary
 * figures, playtime, and up to 500 transactions, each a time/amount pair with a note. toBytes
 * writes the fields in a fixed order and fromBytes reads them back in exactly that order, so any
 * field change must touch both. On the client the decoded message goes straight to
 * ClientHooksExtra.onExtraState.
 */
package com.drararia.network.packet;

import com.drararia.client.ClientHooksExtra;
import com.drararia.network.NetUtil;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/**
 * Состояние банка (сервер -&gt; клиент).
 *
 * fromBytes/toBytes в паре: если добавить поле в одно — добавить в другое.
 */
public class PacketExtraState implements IMessage {

    public boolean bankEnabled;
    public long bank;
    public long interestTotal;
    public double interestPercent;
    public long interestCap;
    public long interestNext;
    public boolean interestDoneToday;
    public int onlineMinutesToday;
    public int needOnlineMinutes;
    public long salaryAmount;
    public int salaryMinutes;
    /**
     * Starts at -1, which is what gets sent when the server never sets it.
     */
    public long salaryLeftMs = -1;
    public String salaryRole = "";
    public String nextRank = "";

    public long playtimeMs;
    /**
     * Parallel lists: txTimeAmount.get(i) holds {time, amount} and txNotes.get(i) is the note for
     * the same entry.
     */
    public final List<long[]> txTimeAmount = new ArrayList<long[]>();
    public final List<String> txNotes = new ArrayList<String>();

    @Override
    public void fromBytes(ByteBuf buf) {
        bankEnabled = buf.readBoolean();
        bank = buf.readLong();
        interestTotal = buf.readLong();
        interestPercent = buf.readDouble();
        interestCap = buf.readLong();
        interestNext = buf.readLong();
        interestDoneToday = buf.readBoolean();
        onlineMinutesToday = buf.readInt();
        needOnlineMinutes = buf.readInt();
        salaryAmount = buf.readLong();
        salaryMinutes = buf.readInt();
        salaryLeftMs = buf.readLong();
        salaryRole = NetUtil.readString(buf);
        nextRank = NetUtil.readString(buf);
        playtimeMs = buf.readLong();

        // The count is clamped to 0..500 before looping. For example, a read value of -3 gives no
        // entries and 800 gives 500.
        int n = Math.min(500, Math.max(0, buf.readShort()));
        for (int i = 0; i < n; i++) {
            txTimeAmount.add(new long[] {buf.readLong(), buf.readLong()});
            txNotes.add(NetUtil.readString(buf));
        }
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeBoolean(bankEnabled);
        buf.writeLong(bank);
        buf.writeLong(interestTotal);
        buf.writeDouble(interestPercent);
        buf.writeLong(interestCap);
        buf.writeLong(interestNext);
        buf.writeBoolean(interestDoneToday);
        buf.writeInt(onlineMinutesToday);
        buf.writeInt(needOnlineMinutes);
        buf.writeLong(salaryAmount);
        buf.writeInt(salaryMinutes);
        buf.writeLong(salaryLeftMs);
        // Null strings are written as empty ones, so the receiving side always reads a string.
        NetUtil.writeString(buf, salaryRole == null ? "" : salaryRole);
        NetUtil.writeString(buf, nextRank == null ? "" : nextRank);
        buf.writeLong(playtimeMs);

        // Only the first 500 transactions are sent, matching the read-side cap. With 520 entries,
        // the short is 500 and entries 500..519 are dropped.
        int n = Math.min(500, txTimeAmount.size());
        buf.writeShort(n);
        for (int i = 0; i < n; i++) {
            buf.writeLong(txTimeAmount.get(i)[0]);
            buf.writeLong(txTimeAmount.get(i)[1]);
            // txNotes must hold at least n entries, or get(i) throws.
            String note = txNotes.get(i);
            NetUtil.writeString(buf, note == null ? "" : note);
        }
    }

    public static class Handler implements IMessageHandler<PacketExtraState, IMessage> {

        @Override
        public IMessage onMessage(PacketExtraState message, MessageContext ctx) {
            ClientHooksExtra.onExtraState(message);
            return null;
        }
    }
}
