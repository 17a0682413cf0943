/*
 * Keeps an in-memory list of money requests from one player to another online player, and settles
 * each one by a transfer, a refusal or a withdrawal. ask validates and stores a request, then
 * messages the target with clickable give/refuse commands. incoming and outgoing list requests per
 * side, and accept and deny work either from an asker name or from a Request object. Expiry is
 * lazy: prune drops requests older than LIFETIME whenever ask, incoming, outgoing, byId or find
 * runs. The list and the id counter are static state shared by all callers.
 */
package com.drararia.economy;

import com.drararia.config.EcoConfig;
import com.drararia.network.PacketHandler;
import com.drararia.prefs.PlayerPrefs;
import com.drararia.util.ChatUtil;
import com.drararia.util.Fmt;
import com.drararia.util.PlayerUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.text.ITextComponent;

/**
 * Просьбы о деньгах между игроками в сети. Хранятся только в памяти.
 *
 * <p>Устаревшие просьбы чистятся лениво в {@link #prune()}, без таймера.
 */
public final class MoneyRequests {

    /** Одна просьба о деньгах. */
    public static final class Request {

        public final int    id;
        public final UUID   from;
        public final String fromName;
        public final UUID   to;
        public final String toName;
        public final long   amount;
        public final String reason;
        /**
         * Wall-clock milliseconds taken at construction; both the expiry in prune and the cooldown
         * check in ask measure from it.
         */
        public final long   created;

        Request(int id, UUID from, String fromName, UUID to, String toName,
            long amount, String reason) {
            this.id       = id;
            this.from     = from;
            this.fromName = fromName;
            this.to       = to;
            this.toName   = toName;
            this.amount   = amount;
            this.reason   = reason;
            this.created  = System.currentTimeMillis();
        }

        /**
         * Milliseconds until expiry, and negative once the lifetime has passed but prune has not
         * yet run: a request made 301 seconds ago returns -1000, so callers clamp it.
         */
        public long left() {
            return created + LIFETIME - System.currentTimeMillis();
        }
    }

    /** Сколько живёт просьба: пять минут. */
    private static final long LIFETIME     = 300_000L;
    /** Пауза между просьбами одному и тому же игроку. */
    private static final long COOLDOWN     = 20_000L;

    private static final List<Request> REQUESTS = new ArrayList<>();
    /**
     * Only ever increases, by one per stored request, and reset leaves it alone, so a replaced
     * request gets a new id that byId and cancel can tell apart from the old one.
     */
    private static int nextId = 1;

    private MoneyRequests() {}

    private static void prune() {
        long now = System.currentTimeMillis();
        // The comparison is strictly greater-than, so a request aged exactly LIFETIME survives
        // this pass.
        REQUESTS.removeIf(r -> now - r.created > LIFETIME);
    }

    /** Просьбы, адресованные {@code player} — их дают или отказывают. */
    public static List<Request> incoming(UUID player) {
        prune();
        // Builds a new list in insertion order, oldest first, but holds the stored Request objects
        // themselves, which the identity checks in accept and deny rely on.
        List<Request> out = new ArrayList<>();
        for (Request r : REQUESTS) {
            if (r.to.equals(player)) {
                out.add(r);
            }
        }
        return out;
    }

    /** Просьбы, которые {@code player} рассылает сам (может отозвать). */
    public static List<Request> outgoing(UUID player) {
        prune();
        List<Request> out = new ArrayList<>();
        for (Request r : REQUESTS) {
            if (r.from.equals(player)) {
                out.add(r);
            }
        }
        return out;
    }

    /**
     * Просит денег. Допустима только когда {@code to} онлайн.
     *
     * @return {@code null} при успехе, иначе причина.
     */
    @Nullable
    public static String ask(EntityPlayerMP from, UUID to, long amount, String reason) {
        prune();

        // The self check runs before all others, so asking oneself is refused even with a zero or
        // negative amount.
        if (to.equals(from.func_110124_au())) {
            return "&cУ себя просить нельзя.";
        }
        if (!PlayerPrefs.accepts(to, from, PlayerPrefs.Kind.MONEY)) {
            return PlayerPrefs.refusal(PlayerUtil.nameOf(to), PlayerPrefs.Kind.MONEY);
        }
        if (amount <= 0) {
            return "&cСумма должна быть больше нуля.";
        }
        // Runs after the zero check; with a minimum of 100, an amount of 50 gets this message and
        // an amount of 0 gets the previous one.
        if (amount < EcoConfig.payMinAmount) {
            return "&cМинимальная сумма: &f" + Fmt.money(EcoConfig.payMinAmount);
        }

        EntityPlayerMP target = PlayerUtil.online(to);
        if (target == null) {
            return "&cИгрок не в сети — просить можно только у тех, кто в игре.";
        }

        /* Не чаще одной просьбы одному игроку за COOLDOWN. */
        long now = System.currentTimeMillis();
        // Only requests still in the list count, so once a request has been accepted, denied or
        // cancelled, the same pair can ask again at once.
        for (Request r : REQUESTS) {
            if (r.from.equals(from.func_110124_au()) && r.to.equals(to) && now - r.created < COOLDOWN) {
                return "&eТы только что просил у &f" + r.toName + "&e — подожди немного.";
            }
        }

        /* Новая просьба заменяет старую, а не плодит вторую. */
        REQUESTS.removeIf(r -> r.from.equals(from.func_110124_au()) && r.to.equals(to));

        // A null reason becomes empty; otherwise it is trimmed and cut to its first 80 characters,
        // so a 100-character reason keeps 80.
        String why = reason == null ? "" : reason.trim();
        if (why.length() > 80) {
            why = why.substring(0, 80);
        }
        // nextId++ hands out the current id and then advances it; the target's name comes from the
        // online entity found above.
        Request req = new Request(nextId++, from.func_110124_au(), from.func_70005_c_(), to,
            target.func_70005_c_(), amount, why);
        REQUESTS.add(req);

        /* Адресату — строка с кликабельными «Дать» / «Отказать». */
        ChatUtil.send(target, "&e" + from.func_70005_c_() + " &fпросит у тебя &6"
            + Fmt.money(amount) + (why.isEmpty() ? "" : " &7— «" + why + "»"));
        // The two links sit on a separate line after the plain message; each carries a command
        // with the asker's name, and the 5 minutes in the note match LIFETIME.
        ITextComponent line = ChatUtil.component(" ");
        line.func_150257_a(ChatUtil.link("&a[Дать " + Fmt.money(amount) + "]",
            "/eco accept " + from.func_70005_c_(),
            "&aПеревести " + Fmt.money(amount) + " игроку " + from.func_70005_c_()));
        line.func_150257_a(ChatUtil.component(" "));
        line.func_150257_a(ChatUtil.link("&c[Отказать]",
            "/eco deny " + from.func_70005_c_(), "&cОтказать"));
        line.func_150257_a(ChatUtil.component(" &8(5 минут; все просьбы: /eco requests)"));
        ChatUtil.send(target, line);

        return null;
    }

    /** Просьба {@code fromName}, если назван, иначе самая свежая. */
    @Nullable
    private static Request find(UUID to, @Nullable String fromName) {
        // Going through incoming prunes first and limits the search to requests addressed to to.
        List<Request> list = incoming(to);
        if (list.isEmpty()) {
            return null;
        }
        if (fromName != null && !fromName.isEmpty()) {
            for (Request r : list) {
                if (r.fromName.equalsIgnoreCase(fromName)) {
                    return r;
                }
            }
            return null;
        }
        // With no name, the last element is the most recent one; a repeated ask removes the old
        // entry and appends the new one, so it counts as newest.
        return list.get(list.size() - 1);
    }

    @Nullable
    public static Request byId(int id) {
        prune();
        for (Request r : REQUESTS) {
            if (r.id == id) {
                return r;
            }
        }
        return null;
    }

    /**
     * Даёт. Если {@code fromName} не указан — по самой свежей просьбе.
     *
     * @return {@code null} при успехе, иначе причина.
     */
    @Nullable
    public static String accept(EntityPlayerMP player, @Nullable String fromName) {
        Request r = find(player.func_110124_au(), fromName);
        return r == null ? "&eПросьб о деньгах нет (или они истекли)." : accept(player, r);
    }

    /** Даёт по конкретной просьбе. */
    @Nullable
    public static String accept(EntityPlayerMP player, Request r) {
        // Request does not override equals, so contains tests identity: a Request from an older
        // listing that was replaced or already settled fails here, and the second test refuses a
        // request addressed to another player.
        if (!REQUESTS.contains(r) || !r.to.equals(player.func_110124_au())) {
            return "&eЭта просьба уже не действует.";
        }
        if (!EcoConfig.allowPayCommand) {
            return "&cПереводы отключены на сервере.";
        }

        // A negative result is read as the payer lacking funds; otherwise it is the amount
        // credited, which may be less than r.amount, and the gap is shown as commission.
        long received = EconomyManager.transfer(player.func_110124_au(), r.from, r.amount);
        if (received < 0) {
            return "&cНе хватает денег: нужно &6" + Fmt.money(r.amount);
        }
        // Removed only after a successful transfer, so a failed attempt leaves the request open to
        // try again.
        REQUESTS.remove(r);

        ChatUtil.send(player, "&aТы дал &f" + r.fromName + " &6" + Fmt.money(received)
            + (received < r.amount ? " &7(комиссия " + Fmt.money(r.amount - received) + ")" : ""));
        // Both balances changed, so both players get a state packet, the asker only when online.
        PacketHandler.sendPlayerState(player);

        EntityPlayerMP from = PlayerUtil.online(r.from);
        if (from != null) {
            ChatUtil.send(from, "&a" + player.func_70005_c_() + " дал тебе &6" + Fmt.money(received) + "&a!");
            PacketHandler.sendPlayerState(from);
        }
        return null;
    }

    /** Отказывает. Если {@code fromName} не указан — самой свежей просьбе. */
    @Nullable
    public static String deny(EntityPlayerMP player, @Nullable String fromName) {
        Request r = find(player.func_110124_au(), fromName);
        return r == null ? "&eПросьб о деньгах нет." : deny(player, r);
    }

    /** Отказывает по конкретной просьбе. */
    @Nullable
    public static String deny(EntityPlayerMP player, Request r) {
        // Removing by identity checks and deletes in one step; a request already gone returns the
        // notice.
        if (!REQUESTS.remove(r)) {
            return "&eЭта просьба уже не действует.";
        }
        EntityPlayerMP from = PlayerUtil.online(r.from);
        if (from != null) {
            ChatUtil.send(from, "&e" + player.func_70005_c_() + " не стал давать " + Fmt.money(r.amount) + ".");
        }
        return null;
    }

    /** Просящий отзывает свою просьбу по id. */
    public static boolean cancel(UUID from, int id) {
        // The iterator allows removing the matching entry during the loop; the from test means
        // only the asker can withdraw a request.
        Iterator<Request> it = REQUESTS.iterator();
        while (it.hasNext()) {
            Request r = it.next();
            if (r.id == id && r.from.equals(from)) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    /** Удаляет все просьбы, где игрок просит или у него просят. */
    public static void forget(UUID player) {
        // Clears both directions at once: requests the player sent and requests sent to them.
        REQUESTS.removeIf(r -> r.from.equals(player) || r.to.equals(player));
    }

    public static void reset() {
        // Empties the list but leaves nextId alone, so ids keep counting up after a reset.
        REQUESTS.clear();
    }
}
