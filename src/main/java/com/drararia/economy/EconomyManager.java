package com.drararia.economy;

import com.drararia.DraraRia;
import com.drararia.config.EcoConfig;
import com.drararia.extra.MoneyNote;
import com.drararia.util.ChatUtil;
import com.drararia.util.DataStore;
import com.drararia.util.Fmt;
import com.drararia.util.JsonUtil;
import com.drararia.util.PlayerUtil;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;

/**
 * Центральный фасад экономики.
 * Все операции с деньгами идут через него, а он уже обращается к активному провайдеру.
 * Провайдер можно поменять через {@link #setProvider(IEconomy)}.
 *
 * <p><b>Поведение при отсутствии игрока:</b> если провайдер не умеет работать с оффлайн-игроками
 * ({@link IEconomy#supportsOffline()}) и игрока нет на сервере, сумма запоминается как отложенная
 * и выплачивается в {@link #flushPending(EntityPlayerMP)}.
 */
public final class EconomyManager {

    private static final Type PENDING_TYPE =
            new TypeToken<HashMap<String, Long>>() { }.getType();

    private static final InternalEconomy INTERNAL = new InternalEconomy();

    /**
     * Starts as the internal provider and is never null, because setProvider maps null back to
     * INTERNAL.
     */
    private static IEconomy provider = INTERNAL;

    /** Отложенные начисления (UUID -> сумма), которые нельзя было зачислить сразу. */
    private static final Map<UUID, Long> pending = new ConcurrentHashMap<>();

    /**
     * Set on every pending change. Save writes pending.json only while this is true and clears it
     * only after a successful write, so a failed write is retried on the next save.
     */
    private static volatile boolean pendingDirty;

    private EconomyManager() { }

    // ---------------------------------------------------------------- жизненный цикл

    /** Загружает данные внутренней экономики, активного провайдера и отложенных выплат. */
    public static void init() {
        INTERNAL.load();
        // The internal data is always loaded first because it is the fallback target whenever
        // another provider throws.
        if (provider != INTERNAL) provider.load();
        loadPending();
    }

    public static IEconomy provider() {
        return provider;
    }

    public static InternalEconomy internal() {
        return INTERNAL;
    }

    /** Подключить другой провайдер экономики. */
    public static void setProvider(IEconomy newProvider) {
        provider = newProvider == null ? INTERNAL : newProvider;
        DraraRia.LOG.info("Экономика: активен провайдер '{}'", provider.getName());
    }

    // ---------------------------------------------------------------- операции

    public static long get(UUID player) {
        try {
            // The reported balance includes money still waiting to be paid out. For example, 500
            // at the provider plus 200 pending reads as 700.
            return provider.get(player) + pendingOf(player);
        } catch (Throwable t) {
            // Any failure switches the whole manager to the internal provider until setProvider is
            // called again.
            DraraRia.LOG.error("Провайдер экономики упал при чтении баланса, откат на внутреннюю", t);
            setProvider(INTERNAL);
            return INTERNAL.get(player);
        }
    }

    public static long getBalance(EntityPlayer player) {
        return player == null ? 0L : get(player.func_110124_au());
    }

    public static boolean has(UUID player, long amount) {
        return get(player) >= amount;
    }

    /**
     * Списать. Сначала из отложенных начислений, потом у провайдера.
     */
    public static boolean take(UUID player, long amount) {
        // A negative amount fails and zero succeeds, with no balance or note touched.
        if (amount <= 0) return amount == 0;
        if (get(player) < amount) return false;

        // Pending money is spent before the provider's. With 200 pending and 500 requested,
        // pending drops to 0 and the provider is charged 300.
        long left = amount;
        long p = pendingOf(player);
        if (p > 0) {
            long used = Math.min(p, left);
            setPending(player, p - used);
            left -= used;
        }

        boolean ok;
        if (left <= 0) {
            ok = true;
        } else {
            try {
                ok = provider.take(player, left);
            } catch (Throwable t) {
                DraraRia.LOG.error("Провайдер экономики упал при списании", t);
                ok = INTERNAL.take(player, left);
            }
        }
        // If the charge failed, the part taken from pending goes back to pending.
        if (!ok && amount > left) setPending(player, pendingOf(player) + (amount - left));
        // Запись о полном списании.
        if (ok) MoneyNote.record(player, -amount);
        return ok;
    }

    /**
     * Начислить. Если игрока нет онлайн и провайдер не умеет оффлайн — отложить.
     */
    public static void give(UUID player, long amount) {
        if (player == null || amount <= 0) return;
        // The note is written before the payout, so deferred amounts are recorded too.
        MoneyNote.record(player, amount);

        // Money is deferred only when the provider cannot handle offline players and the player is
        // not online.
        boolean canNow = provider.supportsOffline() || PlayerUtil.online(player) != null;
        if (!canNow) {
            setPending(player, pendingOf(player) + amount);
            return;
        }
        try {
            provider.give(player, amount);
        } catch (Throwable t) {
            DraraRia.LOG.error("Провайдер экономики упал при начислении, деньги отложены", t);
            setPending(player, pendingOf(player) + amount);
        }
    }

    public static void set(UUID player, long amount) {
        long before = 0;
        // If reading fails, the previous balance counts as 0 and the whole new amount is recorded
        // as the change.
        try { before = get(player); } catch (Throwable ignore) { }
        MoneyNote.record(player, amount - before);
        // Pending is dropped because the new value defines the entire balance.
        setPending(player, 0);
        try {
            provider.set(player, amount);
        } catch (Throwable t) {
            DraraRia.LOG.error("Провайдер экономики упал при установке баланса", t);
            INTERNAL.set(player, amount);
        }
    }

    /**
     * Перевод от одного игрока другому. Возвращает фактически зачисленное
     * (с учётом налога), либо -1 если не хватает денег или аргументы неверны.
     */
    public static long transfer(UUID from, UUID to, long amount) {
        if (amount <= 0 || from == null || to == null || from.equals(to)) return -1;

        // Пометка для записи списания у отправителя.
        MoneyNote.set("Перевод → " + PlayerUtil.nameOf(to));
        boolean taken;
        try {
            taken = take(from, amount);
        } finally {
            MoneyNote.clear();
        }
        if (!taken) return -1;

        // Tax rounds down, and a negative percentage counts as zero. For example, 1000 at 2.5%
        // gives tax 25 and net 975, while 10 at 5% gives tax 0.
        long tax = (long) Math.floor(amount * Math.max(0.0, EcoConfig.payTaxPercent) / 100.0);
        // The clamp keeps a percentage above 100 from producing a negative credit.
        long net = Math.max(0, amount - tax);

        // Пометка для записи начисления у получателя.
        MoneyNote.set("Перевод от " + PlayerUtil.nameOf(from));
        try {
            give(to, net);
        } finally {
            MoneyNote.clear();
        }
        return net;
    }

    public static List<Map.Entry<UUID, Long>> top(int count) {
        try {
            return provider.top(count);
        } catch (Throwable t) {
            return INTERNAL.top(count);
        }
    }

    public static String format(long amount) {
        return Fmt.money(amount);
    }

    // ---------------------------------------------------------------- отложенные выплаты

    public static long pendingOf(UUID player) {
        Long v = pending.get(player);
        return v == null ? 0 : v;
    }

    private static void setPending(UUID player, long amount) {
        if (amount <= 0) pending.remove(player); else pending.put(player, amount);
        pendingDirty = true;
    }

    /**
     * Выплатить игроку накопившиеся отложенные деньги.
     */
    public static void flushPending(EntityPlayerMP player) {
        if (player == null) return;
        UUID id = player.func_110124_au();
        long amount = pendingOf(id);
        if (amount <= 0) return;

        // Pending is cleared before paying, so a repeated call cannot pay the same sum twice. On
        // failure the amount is restored below.
        setPending(id, 0);
        try {
            provider.give(id, amount);
            ChatUtil.send(player, "&aНачислено за время отсутствия: &e" + Fmt.money(amount));
        } catch (Throwable t) {
            // Не вышло выдать — возвращаем сумму в отложенные, деньги не пропадут.
            setPending(id, amount);
            DraraRia.LOG.error("Не удалось выдать отложенные деньги игроку {}", player.func_70005_c_(), t);
        }
    }

    private static void loadPending() {
        pending.clear();
        HashMap<String, Long> raw = JsonUtil.readType(
                DataStore.file("pending.json"), PENDING_TYPE, new HashMap<String, Long>());
        for (Map.Entry<String, Long> e : raw.entrySet()) {
            try {
                // Keys that are not valid UUIDs are skipped silently, and null values become 0.
                pending.put(UUID.fromString(e.getKey()), e.getValue() == null ? 0 : e.getValue());
            } catch (IllegalArgumentException ignored) { }
        }
        // Freshly loaded data matches the file, so nothing needs writing yet.
        pendingDirty = false;
    }

    public static void save() {
        INTERNAL.saveIfDirty();
        if (provider != INTERNAL) {
            try { provider.save(); } catch (Throwable ignored) { }
        }
        if (pendingDirty) {
            HashMap<String, Long> raw = new HashMap<String, Long>();
            for (Map.Entry<UUID, Long> e : pending.entrySet()) {
                raw.put(e.getKey().toString(), e.getValue());
            }
            if (JsonUtil.write(DataStore.file("pending.json"), raw)) pendingDirty = false;
        }
    }
}
