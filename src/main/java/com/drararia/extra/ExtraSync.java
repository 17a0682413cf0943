/*
 * Packs one player's bank, interest, online-time, salary, rank and history state into a
 * PacketExtraState and sends it to that player. Bank calls send after deposits, withdrawals and
 * interest credits.
 */
package com.drararia.extra;

import com.drararia.network.PacketHandler;
import com.drararia.network.packet.PacketExtraState;
import com.drararia.util.ChatUtil;

import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;

/**
 * Builds {@link PacketExtraState} from {@link ExtraStore}/{@link Salary}/
 * {@link Ranks}/{@link Bank} and pushes it to a player.
 */
public final class ExtraSync {

    private ExtraSync() {}

    /** Sends {@code player} a fresh state. */
    public static void send(EntityPlayerMP player) {
        if (player == null)
            return;
        // Any Throwable from building or sending is swallowed, so callers like Bank.deposit, which
        // have already moved money, still return their message.
        try {
            PacketHandler.sendTo(build(player), player);
        } catch (Throwable ignored) {
            // Sync failures are ignored.
        }
    }

    static PacketExtraState build(EntityPlayerMP player) {
        UUID uuid = player.func_110124_au();
        ExtraStore.Data d = ExtraStore.get(uuid);

        PacketExtraState st = new PacketExtraState();
        st.bankEnabled = ExtraConfig.bankEnabled;
        st.bank = d.bank;
        st.interestTotal = d.interestTotal;
        st.interestPercent = ExtraConfig.bankInterestPercent;
        st.interestCap = ExtraConfig.bankInterestCap;
        st.interestNext = Bank.interestFor(d.bank);

        long today = Bank.day();
        st.interestDoneToday = d.interestDay == today;
        // Minutes are 0 when the stored day is not today, matching the reset Bank.secondOnline
        // would apply.
        st.onlineMinutesToday = d.onlineDay == today ? (int) (d.onlineToday / 60_000L) : 0;
        st.needOnlineMinutes = ExtraConfig.bankMinOnlineMinutes;

        long[] sal = Salary.best(uuid);
        // A null result leaves the salary fields at their defaults. Otherwise, index 0 is the
        // amount and index 1 is the minutes.
        if (sal != null) {
            st.salaryAmount = sal[0];
            st.salaryMinutes = (int) sal[1];
            st.salaryLeftMs = Salary.untilNext(uuid);
            String role = Salary.bestRole(uuid);
            st.salaryRole = role == null ? "" : ChatUtil.color(role);
        }

        String nextRank = Ranks.describeNext(uuid);
        st.nextRank = nextRank == null ? "" : ChatUtil.color(nextRank);
        st.playtimeMs = Ranks.playtime(uuid);

        synchronized (d) {
            // History goes newest-first, at most 100 items.
            int from = Math.max(0, d.history.size() - 100);
            for (int i = d.history.size() - 1; i >= from; i--) {
                ExtraStore.Tx t = d.history.get(i);
                st.txTimeAmount.add(new long[] { t.time, t.amount });
                st.txNotes.add(t.note);
            }
        }
        return st;
    }
}
