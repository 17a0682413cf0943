/*
 * Holds computer-to-player requests in an insertion-ordered map keyed by an increasing id. create
 * enforces the player's preference and a limit of three pending requests, then sends a chat line
 * whose buttons run /ecocc confirm or deny with that id. answer runs the stored Action on
 * confirmation and reports the outcome through the Notifier, while tick, which must be called
 * periodically, expires overdue requests and later purges finished ones. Status moves from
 * "pending" to one final value and never back.
 */
package com.drararia.cc;

import com.drararia.extra.ExtraConfig;
import com.drararia.prefs.PlayerPrefs;
import com.drararia.util.ChatUtil;
import com.drararia.util.Fmt;
import com.drararia.util.PlayerUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentString;

/** Очередь запросов «компьютер → игрок» с подтверждением: пока игрок не согласится,
 *  действие не выполняется. Итог уходит через Notifier. */
public final class CcRequests {
    private CcRequests() {}

    /** Что сделать при одобрении: вернуть данные-ответ (или кинуть IllegalStateException,
     *  если действие не удалось). */
    public interface Action { Object[] run(EntityPlayerMP player); }
    /** Что вызвать при итоге: (event, [requestId,статус,details...]). */
    public interface Notifier { void fire(String event, Object[] args); }

    public static final class Request {
        public final int id;
        public final UUID player;
        public final String playerName;
        public final String event;
        public final String text;      // что спросить у игрока
        final Action action;
        final Notifier notifier;
        final long expires;
        /**
         * Only "pending" requests can be answered, cancelled or expired; any other value marks the
         * request finished and eligible for removal by tick.
         */
        public String status = "pending"; // pending/done/denied/expired/cancelled/failed

        Request(int id, EntityPlayerMP p, String event, String text, Action action, Notifier notifier) {
            this.id = id; this.player = p.func_110124_au(); this.playerName = p.func_70005_c_();
            this.event = event; this.text = text; this.action = action; this.notifier = notifier;
            // The 1000L factor keeps the multiplication in long; with 60 configured seconds, the
            // request expires 60000 ms after creation.
            this.expires = System.currentTimeMillis() + ExtraConfig.ccRequestSeconds * 1000L;
        }
    }

    /**
     * LinkedHashMap keeps creation order, so tick visits requests oldest first.
     */
    private static final Map<Integer, Request> REQUESTS = new LinkedHashMap<>();
    private static int nextId = 1;

    /** Создать запрос и послать игроку чат с кликабельными [Подтвердить]/[Отказаться].
     *  Бросает IllegalStateException, если у игрока выключены запросы компьютеров
     *  или у него уже 3 неподтверждённых запроса. */
    public static synchronized Request create(EntityPlayerMP player, String event, String text,
                                              Action action, Notifier notifier) {
        if (!PlayerPrefs.computers(player.func_110124_au()))
            throw new IllegalStateException("Игрок не принимает запросы компьютеров (клиентские настройки)");
        int pending = 0;
        for (Request r : REQUESTS.values())
            if (r.player.equals(player.func_110124_au()) && "pending".equals(r.status)) pending++;
        if (pending >= 3) throw new IllegalStateException("У игрока уже 3 неподтверждённых запроса");
        // Ids only grow, so none is reused while the class stays loaded; nothing is persisted, and
        // numbering starts from 1 on each load.
        Request r = new Request(nextId++, player, event, text, action, notifier);
        REQUESTS.put(r.id, r);
        ITextComponent msg = new TextComponentString(ChatUtil.prefix()
                + ChatUtil.color("&b[Компьютер] &f" + text + " "));
        msg.func_150257_a(ChatUtil.link("&a[Подтвердить]", "/ecocc confirm " + r.id, "&aСогласиться"));
        msg.func_150257_a(new TextComponentString(" "));
        msg.func_150257_a(ChatUtil.link("&c[Отказаться]", "/ecocc deny " + r.id, "&cОтказаться"));
        player.func_145747_a(msg);
        return r;
    }

    @Nullable
    public static synchronized Request get(int id) { return REQUESTS.get(id); }

    /** Ответ игрока. Одобрение выполняет action; результат уходит через Notifier. */
    public static synchronized void answer(EntityPlayerMP player, int id, boolean confirm) {
        Request r = REQUESTS.get(id);
        // An unknown id, another player's request and a finished one all get the same reply, so
        // typing someone else's number has no effect.
        if (r == null || !r.player.equals(player.func_110124_au()) || !"pending".equals(r.status)) {
            ChatUtil.send(player, "&7Этот запрос уже не действует.");
            return;
        }
        if (!confirm) {
            r.status = "denied";
            // notify prefixes the id, so listeners receive [id, "denied", playerName].
            notify(r, new Object[]{"denied", r.playerName});
            ChatUtil.send(player, "&7Отказано.");
            return;
        }
        Object[] result;
        // The action runs only on confirmation and while the class lock is held; throwing
        // IllegalStateException is how it reports failure.
        try { result = r.action.run(player); }
        catch (IllegalStateException e) {
            r.status = "failed";
            ChatUtil.send(player, "&c" + e.getMessage());
            notify(r, new Object[]{"failed", r.playerName, e.getMessage()});
            return;
        }
        r.status = "done";
        // The array returned by the action is passed on unchanged after the id.
        notify(r, result);
    }

    /** Отменить запрос. Не-pending — no-op. */
    public static synchronized void cancel(int id) {
        Request r = REQUESTS.get(id);
        if (r == null || !"pending".equals(r.status)) return;
        // Cancelling neither notifies nor removes; the entry stays until tick purges it five
        // minutes after its expiry time.
        r.status = "cancelled";
    }

    private static void notify(Request r, Object[] args) {
        Object[] full = new Object[args.length + 1];
        full[0] = r.id;
        System.arraycopy(args, 0, full, 1, args.length);
        // Any Throwable from the callback is swallowed, so a faulty listener cannot abort answer
        // or tick midway.
        try { r.notifier.fire(r.event, full); } catch (Throwable ignored) { }
    }

    /** Просрочка pending-запросов; завершённые удаляются через 5 минут после срока. */
    public static synchronized void tick() {
        long now = System.currentTimeMillis();
        Iterator<Request> it = REQUESTS.values().iterator();
        while (it.hasNext()) {
            Request r = it.next();
            if ("pending".equals(r.status) && now > r.expires) {
                r.status = "expired";
                notify(r, new Object[]{"expired", r.playerName});
                EntityPlayerMP p = PlayerUtil.online(r.player);
                // The notifier fires either way; the player gets a chat line only if online.
                if (p != null) ChatUtil.send(p, "&7Запрос компьютера истёк: " + r.text);
            }
            // Example: a request expiring at T is dropped by the first tick after T + 300000 ms,
            // whether it finished early or has just expired; until then get still returns it.
            // Removal goes through the iterator, so the loop can continue.
            if (!"pending".equals(r.status) && now > r.expires + 300_000L) it.remove();
        }
    }

    public static String money(long v) { return Fmt.money(v); }
}
