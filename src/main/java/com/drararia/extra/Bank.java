package com.drararia.extra;

import com.drararia.economy.EconomyManager;
import com.drararia.util.ChatUtil;
import com.drararia.util.Fmt;

import java.util.TimeZone;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;

/**
 * Deposit bank. Money is moved between the player's balance and a separate bank slot stored in
 * {@link ExtraStore}; the bank grows by daily interest and direct credits.
 */
public final class Bank {

    private Bank() {}

    /** Current epoch-day number for the server's local timezone. */
    public static long day() {
        // Adds the default zone's current UTC offset so the day boundary falls at local midnight;
        // the offset is taken for the current instant, so DST is honored.
        long ms = System.currentTimeMillis() + TimeZone.getDefault().getOffset(System.currentTimeMillis());
        // floorDiv keeps days before the epoch from rounding toward zero; 86,400,000 ms is one
        // day.
        return Math.floorDiv(ms, 86_400_000L);
    }

    /** Balance currently held in the bank. */
    public static long balance(UUID uuid) {
        ExtraStore.Data d = ExtraStore.peek(uuid);
        // A player with no stored record has a bank of 0, and peek avoids creating one just to
        // read it.
        return d == null ? 0L : d.bank;
    }

    /**
     * Moves money from the player's balance into the bank. Returns a chat message.
     */
    public static String deposit(EntityPlayerMP player, long amount) {
        if (!ExtraConfig.bankEnabled)
            return "&cБанк выключен на сервере.";
        if (amount <= 0)
            return "&cСумма должна быть больше нуля.";

        UUID uuid = player.func_110124_au();
        ExtraStore.Data d = ExtraStore.get(uuid);

        if (ExtraConfig.bankMaxDeposit > 0) {
            // Caps the deposit so the bank never exceeds bankMaxDeposit; a cap of 0 or less means
            // unlimited. Example: cap 10,000, bank 9,000, request 5,000 → 1,000 deposited.
            long room = ExtraConfig.bankMaxDeposit - d.bank;
            if (room <= 0)
                return "&eВклад уже максимальный: &f" + Fmt.money(ExtraConfig.bankMaxDeposit);
            amount = Math.min(amount, room);
        }
        // Checked after clamping so the message names the amount actually requested from the
        // balance.
        if (!EconomyManager.has(uuid, amount))
            return "&cНа балансе нет &f" + Fmt.money(amount) + "&c.";

        // The note labels the economy transaction; finally clears it even if take throws, so it
        // cannot leak onto an unrelated later operation.
        MoneyNote.set("Вклад: пополнение");
        boolean taken;
        try { taken = EconomyManager.take(uuid, amount); } finally { MoneyNote.clear(); }
        if (!taken)
            return "&cНе удалось списать деньги.";

        // The bank is credited only after take succeeded, so a failed take leaves both sides
        // unchanged.
        synchronized (d) { d.bank += amount; }
        ExtraStore.markDirty();
        ExtraSync.send(player);
        return "&aНа вклад положено &f" + Fmt.money(amount) + "&a. Во вкладе: &e" + Fmt.money(d.bank);
    }

    /**
     * Moves money from the bank back to the player's balance. Returns a chat message.
     */
    public static String withdraw(EntityPlayerMP player, long amount) {
        if (amount <= 0)
            return "&cСумма должна быть больше нуля.";
        UUID uuid = player.func_110124_au();
        ExtraStore.Data d = ExtraStore.get(uuid);
        // Check, clamp and subtract happen under one lock so two concurrent withdrawals cannot
        // both take the same money or drive the bank negative.
        synchronized (d) {
            if (d.bank <= 0)
                return "&eВклад пуст.";
            amount = Math.min(amount, d.bank);
            d.bank -= amount;
        }
        MoneyNote.set("Вклад: снятие");
        // Money is handed out after the bank was already reduced, so there is no window where it
        // exists in both places.
        try { EconomyManager.give(uuid, amount); } finally { MoneyNote.clear(); }
        ExtraStore.markDirty();
        ExtraSync.send(player);
        return "&aСо вклада снято &f" + Fmt.money(amount) + "&a. Во вкладе: &e" + Fmt.money(d.bank);
    }

    /** Credits the bank directly and records the operation. */
    public static void credit(UUID uuid, long amount, String reason) {
        if (amount <= 0)
            return;
        ExtraStore.Data d = ExtraStore.get(uuid);
        // Unlike deposit, this does not call ExtraSync, so an online player's client view updates
        // only on a later sync.
        synchronized (d) { d.bank += amount; }
        ExtraStore.record(uuid, amount, reason + " (во вклад)");
        ExtraStore.markDirty();
    }

    /** Interest that would be credited right now, before the daily-duration gate. */
    public static long interestFor(long bank) {
        if (bank <= 0 || ExtraConfig.bankInterestPercent <= 0)
            return 0L;
        // Floors toward zero. Example: bank 1,050 at 2% → 21.0 → 21. Amounts beyond double
        // precision lose low digits.
        long add = (long) Math.floor(bank * ExtraConfig.bankInterestPercent / 100.0);
        if (ExtraConfig.bankInterestCap > 0)
            add = Math.min(add, ExtraConfig.bankInterestCap);
        // Guards against a negative result, so callers always get a non-negative amount.
        return Math.max(0L, add);
    }

    // ===== Background: accumulate online time + credit once a day =====

    static void secondOnline(EntityPlayerMP player) {
        if (!ExtraConfig.bankEnabled)
            return;
        ExtraStore.Data d = ExtraStore.get(player.func_110124_au());

        long today = day();
        // Rolls the online counter on a new local day, so minutes never carry over midnight.
        if (d.onlineDay != today) {
            d.onlineDay = today;
            d.onlineToday = 0;
        }
        d.onlineToday += 1000;

        // Credit once per day: balance must be non-zero, the day must not be credited yet,
        // and the player must have been online for at least bankMinOnlineMinutes today.
        if (d.bank > 0 && d.interestDay != today
                && d.onlineToday >= ExtraConfig.bankMinOnlineMinutes * 60_000L) {
            // Marked as paid even when the computed interest is 0, so the day is not retried
            // later.
            d.interestDay = today;
            long add = interestFor(d.bank);
            if (add > 0) {
                synchronized (d) {
                    d.bank += add;
                    d.interestTotal += add;
                }
                ExtraStore.record(player.func_110124_au(), add, "Проценты по вкладу (во вклад)");
                ChatUtil.send(player, "&aПроценты по вкладу: &e+" + Fmt.money(add)
                        + "&a. Во вкладе: &f" + Fmt.money(d.bank));
                ExtraSync.send(player);
            }
        }
        // Always marks dirty because the online counters change every call.
        ExtraStore.markDirty();
    }
}
