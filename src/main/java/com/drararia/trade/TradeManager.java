/*
 * Runs player-to-player trades on the server: pending requests keyed by the target's UUID, and
 * open sessions keyed by an integer id with a second map from each trader's UUID to that id. The
 * intended flow is sendRequest, then accept, which calls open; after that setMoney and setConfirm
 * change the offer, and a second confirmation calls complete. complete rechecks the players, moves
 * money and then items, closes the session and logs it. abort gives offered items back to their
 * owners. tick expires requests and aborts sessions whose players went offline or moved apart. All
 * state sits in static maps shared by these methods.
 */
package com.drararia.trade;

import com.drararia.DraraRia;
import com.drararia.config.EcoConfig;
import com.drararia.economy.EconomyManager;
import com.drararia.network.PacketHandler;
import com.drararia.network.packet.PacketTradeState;
import com.drararia.prefs.PlayerPrefs;
import com.drararia.util.ChatUtil;
import com.drararia.util.DataStore;
import com.drararia.util.Fmt;
import com.drararia.util.PlayerUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentString;
import net.minecraft.util.text.event.ClickEvent;
import net.minecraft.util.text.event.HoverEvent;
import net.minecraftforge.items.ItemStackHandler;

/** Реестр сделок и запросов на обмен + логика передачи предметов. */
public final class TradeManager {

    /**
     * Pending request. The map key is the target, so each player holds at most one request, and a
     * newer one replaces the older.
     */
    private static class Request {
        UUID from;
        String fromName;
        long expires;
    }

    private static final Map<Integer, TradeSession> sessions = new HashMap<>();
    /**
     * Each trader's UUID maps to their session id. open adds both entries and close removes both,
     * so of() and isTrading depend on this map and sessions staying in step.
     */
    private static final Map<UUID, Integer> playerSession = new HashMap<>();
    private static final Map<UUID, Request> requests = new HashMap<>();
    /**
     * Only ever incremented, so ids are not reused while the server runs; the first session gets
     * id 1.
     */
    private static int nextId = 1;

    private TradeManager() {
    }

    // ===== запросы =====

    public static void sendRequest(EntityPlayerMP from, EntityPlayerMP to) {
        if (!EcoConfig.tradeEnabled) {
            ChatUtil.send(from, "&cТорговля между игроками отключена.");
            return;
        }
        if (from == to) {
            ChatUtil.send(from, "&cСам с собой не поторгуешь.");
            return;
        }
        // The target's preferences decide; the refusal text goes only to the sender.
        if (!PlayerPrefs.accepts(to.func_110124_au(), from, PlayerPrefs.Kind.TRADE)) {
            ChatUtil.send(from, PlayerPrefs.refusal(to.func_70005_c_(), PlayerPrefs.Kind.TRADE));
            return;
        }
        if (isTrading(from.func_110124_au()) || isTrading(to.func_110124_au())) {
            ChatUtil.send(from, "&cКто-то из вас уже в сделке.");
            return;
        }
        // Passing true sends the sender the reason when the players are too far apart.
        if (!checkDistance(from, to, true)) return;

        Request r = new Request();
        r.from = from.func_110124_au();
        r.fromName = from.func_70005_c_();
        // The 1000L forces long arithmetic. For example, a 30 second timeout gives an expiry of
        // now + 30000 ms.
        r.expires = System.currentTimeMillis() + EcoConfig.tradeRequestTimeoutSeconds * 1000L;
        requests.put(to.func_110124_au(), r);

        ChatUtil.send(from, "&aЗапрос отправлен игроку &f" + to.func_70005_c_() + "&a. Ожидание "
                + EcoConfig.tradeRequestTimeoutSeconds + " сек.");

        ITextComponent msg = new TextComponentString(ChatUtil.prefix()
                + ChatUtil.color("&e" + from.func_70005_c_() + " предлагает обмен. "));
        ITextComponent accept = new TextComponentString(ChatUtil.color("&a[Принять]"));
        // The button runs the accept command with the sender's name, so accept() can match it
        // against the stored request.
        accept.func_150256_b().func_150241_a(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/trade accept " + from.func_70005_c_()));
        accept.func_150256_b().func_150209_a(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                new TextComponentString(ChatUtil.color("&aОткрыть окно обмена"))));
        ITextComponent space = new TextComponentString(" ");
        ITextComponent deny = new TextComponentString(ChatUtil.color("&c[Отклонить]"));
        deny.func_150256_b().func_150241_a(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/trade deny"));
        msg.func_150257_a(accept).func_150257_a(space).func_150257_a(deny);
        to.func_145747_a(msg);
    }

    public static void accept(EntityPlayerMP target, @Nullable String fromName) {
        Request req = requests.get(target.func_110124_au());
        // Expired entries are removed here as well as in tick. A request that expired but has not
        // been swept yet is treated as absent.
        if (req == null || System.currentTimeMillis() > req.expires) {
            requests.remove(target.func_110124_au());
            ChatUtil.send(target, "&cНет активных запросов на обмен.");
            return;
        }
        // The comparison ignores case. A null or empty name accepts whichever request is pending.
        if (fromName != null && !fromName.isEmpty() && !fromName.equalsIgnoreCase(req.fromName)) {
            ChatUtil.send(target, "&cЗапрос от &f" + fromName + " &cне найден.");
            return;
        }
        EntityPlayerMP from = PlayerUtil.online(req.from);
        // The request is used up before the online check, so a failed accept cannot be retried
        // with the same request.
        requests.remove(target.func_110124_au());
        if (from == null) {
            ChatUtil.send(target, "&cИгрок вышел с сервера.");
            return;
        }
        // Rechecked because either player may have joined another trade since the request was
        // sent.
        if (isTrading(from.func_110124_au()) || isTrading(target.func_110124_au())) {
            ChatUtil.send(target, "&cКто-то из вас уже в сделке.");
            return;
        }
        if (!checkDistance(from, target, true)) return;
        open(from, target);
    }

    public static void deny(EntityPlayerMP target) {
        Request req = requests.remove(target.func_110124_au());
        if (req == null) {
            ChatUtil.send(target, "&cНет активных запросов.");
            return;
        }
        ChatUtil.send(target, "&eЗапрос отклонён.");
        EntityPlayerMP from = PlayerUtil.online(req.from);
        if (from != null) {
            ChatUtil.send(from, "&c" + target.func_70005_c_() + " отклонил обмен.");
        }
    }

    private static boolean checkDistance(EntityPlayerMP a, EntityPlayerMP b, boolean notify) {
        // When tradeSameDimension is off, players in different dimensions skip the distance test
        // below and pass.
        if (EcoConfig.tradeSameDimension && a.field_71093_bK != b.field_71093_bK) {
            if (notify) ChatUtil.send(a, "&cИгрок в другом измерении.");
            return false;
        }
        if (EcoConfig.tradeMaxDistance > 0 && a.field_71093_bK == b.field_71093_bK) {
            double dx = a.field_70165_t - b.field_70165_t;
            double dy = a.field_70163_u - b.field_70163_u;
            double dz = a.field_70161_v - b.field_70161_v;
            double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (d > EcoConfig.tradeMaxDistance) {
                // Both numbers are truncated, so a distance of 10.9 is shown as 10.
                if (notify) ChatUtil.send(a, "&cСлишком далеко: " + (int) d
                        + " блоков (нужно не больше " + (int) EcoConfig.tradeMaxDistance + ").");
                return false;
            }
        }
        return true;
    }

    // ===== открытие / доступ =====

    public static void open(EntityPlayerMP a, EntityPlayerMP b) {
        // Post-increment: the session takes the current nextId, and the counter moves on for the
        // next session.
        TradeSession s = new TradeSession(nextId++, a, b);
        sessions.put(s.id, s);
        playerSession.put(a.func_110124_au(), s.id);
        playerSession.put(b.func_110124_au(), s.id);
        // 1 — окно обмена
        a.openGui(DraraRia.INSTANCE, 1, a.field_70170_p, s.id, 0, 0);
        b.openGui(DraraRia.INSTANCE, 1, b.field_70170_p, s.id, 0, 0);
        // Sent after both screens are opened, so each player gets the initial state.
        syncState(s);
        ChatUtil.send(a, "&aОбмен с &f" + b.func_70005_c_() + "&a начат.");
        ChatUtil.send(b, "&aОбмен с &f" + a.func_70005_c_() + "&a начат.");
    }

    @Nullable
    public static TradeSession get(int id) {
        return sessions.get(id);
    }

    @Nullable
    public static TradeSession of(@Nullable UUID player) {
        // Null-safe, so abortFor can pass a null UUID.
        if (player == null) return null;
        Integer id = playerSession.get(player);
        return id == null ? null : sessions.get(id);
    }

    public static boolean isTrading(UUID player) {
        return of(player) != null;
    }

    // ===== действия в сделке =====

    public static void setMoney(EntityPlayerMP player, long amount) {
        TradeSession s = of(player.func_110124_au());
        // Finished sessions ignore edits, including during the transfer in complete.
        if (s == null || s.finished) return;
        if (!EcoConfig.tradeAllowMoney) return;
        long max = EconomyManager.get(player.func_110124_au());
        // Clamped to the player's balance at this moment. For example, a request of 500 with a
        // balance of 300 stores 300, and a negative amount stores 0. complete checks the balance
        // again.
        long v = Math.max(0, Math.min(amount, max));
        if (s.isA(player.func_110124_au())) s.moneyA = v; else s.moneyB = v;
        // Every money change goes through resetConfirm before the new state is sent.
        s.resetConfirm();
        syncState(s);
    }

    public static void setConfirm(EntityPlayerMP player, boolean confirm) {
        TradeSession s = of(player.func_110124_au());
        if (s == null || s.finished) return;
        // Only confirming is delayed; unconfirming always goes through. For example, with a 1500
        // ms delay and a change 1000 ms ago, confirming is refused and the state is resent.
        if (confirm && System.currentTimeMillis() - s.lastChange < EcoConfig.tradeConfirmDelayMillis) {
            ChatUtil.send(player, "&eПредложение только что изменилось — проверь ещё раз.");
            syncState(s);
            return;
        }
        if (s.isA(player.func_110124_au())) s.confirmA = confirm; else s.confirmB = confirm;
        syncState(s);
        // Whichever player confirms second triggers complete.
        if (s.bothConfirmed()) complete(s);
    }

    public static void syncState(TradeSession s) {
        sendState(s, s.uuidA);
        sendState(s, s.uuidB);
    }

    /**
     * Each player gets their own view: their own money and confirmation, then the other side's.
     * Offline players are skipped.
     */
    private static void sendState(TradeSession s, @Nullable UUID toUuid) {
        EntityPlayerMP to = PlayerUtil.online(toUuid);
        if (to == null) return;
        PacketHandler.sendTo(new PacketTradeState(s.id,
                s.ownMoney(toUuid), s.otherMoney(toUuid),
                s.ownConfirm(toUuid), s.otherConfirm(toUuid),
                s.otherName(toUuid)), to);
    }

    // ===== завершение =====

    private static void complete(TradeSession s) {
        // Guards against a second completion of the same session.
        if (s.finished) return;
        EntityPlayerMP a = PlayerUtil.online(s.uuidA);
        EntityPlayerMP b = PlayerUtil.online(s.uuidB);
        if (a == null || b == null) {
            abort(s, "игрок вышел");
            return;
        }
        // notify is false because the abort message already tells both players why.
        if (!checkDistance(a, b, false)) {
            abort(s, "игроки разошлись слишком далеко");
            return;
        }
        // проверяем деньги ещё раз
        if (s.moneyA > 0 && !EconomyManager.has(s.uuidA, s.moneyA)) {
            abort(s, "у " + s.nameA + " не хватает денег");
            return;
        }
        if (s.moneyB > 0 && !EconomyManager.has(s.uuidB, s.moneyB)) {
            abort(s, "у " + s.nameB + " не хватает денег");
            return;
        }
        // Set before any transfer. abort returns early on finished sessions, so a tick or logout
        // during the transfer cannot also hand the offered items back.
        s.finished = true; // блокируем отмены из других мест — обмен идёт

        // деньги
        if (s.moneyA > 0) {
            // Each direction is a take followed by a give of the same amount. A zero offer skips
            // the calls.
            EconomyManager.take(s.uuidA, s.moneyA);
            EconomyManager.give(s.uuidB, s.moneyA);
        }
        if (s.moneyB > 0) {
            EconomyManager.take(s.uuidB, s.moneyB);
            EconomyManager.give(s.uuidA, s.moneyB);
        }

        // предметы: передаём напрямую каждому
        List<String> aToB = moveAll(s.offerA, b);
        List<String> bToA = moveAll(s.offerB, a);

        // Called after the offers are emptied, so nothing is left in the session when it leaves
        // the maps.
        close(s);

        ChatUtil.send(a, "&aОбмен завершён. Получено: &f" + describe(bToA, s.moneyB));
        ChatUtil.send(b, "&aОбмен завершён. Получено: &f" + describe(aToB, s.moneyA));

        log(s, aToB, bToA);
    }

    private static String describe(List<String> items, long money) {
        StringBuilder sb = new StringBuilder();
        // At most six names are listed. For example, 8 stacks show six names followed by ", ...".
        for (int i = 0; i < items.size() && i < 6; i++) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(items.get(i));
        }
        if (items.size() > 6) sb.append(", ...");
        if (money > 0) {
            if (sb.length() > 0) sb.append(" + ");
            sb.append(Fmt.money(money));
        }
        // The text is "ничего" only when there are no items and no money.
        return sb.length() == 0 ? "ничего" : sb.toString();
    }

    /** Перекладывает все предметы из слотов предложения игроку to. Возвращает список названий. */
    private static List<String> moveAll(ItemStackHandler offer, EntityPlayerMP to) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < offer.getSlots(); i++) {
            ItemStack st = offer.getStackInSlot(i);
            if (st.func_190926_b()) continue;
            // The label is built before the stack is handed over, then the slot is emptied so the
            // offer no longer holds it.
            names.add(st.func_82833_r() + " x" + st.func_190916_E());
            PlayerUtil.giveOrDrop(to, st);
            offer.setStackInSlot(i, ItemStack.field_190927_a);
        }
        return names;
    }

    // ===== отмена =====

    public static void abort(@Nullable TradeSession s, String reason) {
        // finished makes repeated aborts, and aborts after completion, do nothing.
        if (s == null || s.finished) return;
        s.finished = true;
        EntityPlayerMP a = PlayerUtil.online(s.uuidA);
        EntityPlayerMP b = PlayerUtil.online(s.uuidB);
        // возвращаем предметы владельцам
        returnItems(s.offerA, s.uuidA);
        returnItems(s.offerB, s.uuidB);
        close(s);
        // A null or empty reason ends the message with a plain period.
        String msg = "&eОбмен отменён" + (reason == null || reason.isEmpty() ? "." : ": &f" + reason);
        if (a != null) ChatUtil.send(a, msg);
        if (b != null) ChatUtil.send(b, msg);
    }

    public static void abortFor(@Nullable UUID player, String reason) {
        abort(of(player), reason);
    }

    private static void returnItems(ItemStackHandler offer, @Nullable UUID owner) {
        EntityPlayerMP p = PlayerUtil.online(owner);
        for (int i = 0; i < offer.getSlots(); i++) {
            ItemStack st = offer.getStackInSlot(i);
            if (st.func_190926_b()) continue;
            // The slot is cleared before the stack is handed out, so the item stays only with its
            // owner or in the mailbox.
            offer.setStackInSlot(i, ItemStack.field_190927_a);
            if (p != null) PlayerUtil.giveOrDrop(p, st);
            else TradeMailbox.store(owner, st); // игрока нет на сервере — через почтовый ящик
        }
    }

    private static void close(TradeSession s) {
        sessions.remove(s.id);
        // Null UUIDs are skipped when removing from playerSession.
        if (s.uuidA != null) playerSession.remove(s.uuidA);
        if (s.uuidB != null) playerSession.remove(s.uuidB);
        closeScreen(s.uuidA);
        closeScreen(s.uuidB);
    }

    private static void closeScreen(@Nullable UUID uuid) {
        EntityPlayerMP p = PlayerUtil.online(uuid);
        // Only a trade container is closed, so a player who already switched to another screen
        // keeps it.
        if (p != null && p.field_71070_bA instanceof ContainerTrade) {
            p.func_71053_j();
        }
    }

    public static void tick() {
        long now = System.currentTimeMillis();
        // просроченные запросы
        Iterator<Map.Entry<UUID, Request>> it = requests.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Request> e = it.next();
            if (now > e.getValue().expires) {
                it.remove();
                EntityPlayerMP from = PlayerUtil.online(e.getValue().from);
                if (from != null) ChatUtil.send(from, "&eЗапрос на обмен истёк.");
            }
        }
        if (sessions.isEmpty()) return;
        // Sessions are copied first because abort calls close, which removes entries from sessions
        // during the loop.
        List<TradeSession> list = new ArrayList<>(sessions.values());
        for (int i = 0; i < list.size(); i++) {
            TradeSession s = list.get(i);
            EntityPlayerMP a = PlayerUtil.online(s.uuidA);
            EntityPlayerMP b = PlayerUtil.online(s.uuidB);
            if (a == null || b == null) {
                abort(s, "игрок вышел");
                continue;
            }
            if (!checkDistance(a, b, false)) {
                abort(s, "игроки слишком далеко друг от друга");
            }
        }
    }

    /** При выходе игрока — отмена его сделки. */
    public static void onLogout(UUID player) {
        abortFor(player, "игрок вышел");
        // Only the request addressed to this player is dropped. Requests they sent stay until
        // expiry, and accepting one reports that the player left.
        requests.remove(player);
    }

    public static void shutdown() {
        // abort returns the offered items before the maps are cleared. The clears then also drop
        // any sessions already marked finished.
        List<TradeSession> list = new ArrayList<>(sessions.values());
        for (int i = 0; i < list.size(); i++) abort(list.get(i), "сервер останавливается");
        sessions.clear();
        playerSession.clear();
        requests.clear();
    }

    // ===== лог =====

    private static void log(TradeSession s, List<String> aToB, List<String> bToA) {
        // Runs only when tradeLog is on. The true flag appends to trades.log. Each completed trade
        // adds one CRLF-terminated line with both item lists and both money amounts.
        if (!EcoConfig.tradeLog) return;
        Writer w = null;
        try {
            File f = DataStore.file("trades.log");
            w = new OutputStreamWriter(new FileOutputStream(f, true), StandardCharsets.UTF_8);
            w.write("[" + Fmt.timestamp(System.currentTimeMillis()) + "] " + s.nameA + " -> " + s.nameB
                    + ": " + aToB + " + " + s.moneyA + " | "
                    + s.nameB + " -> " + s.nameA + ": " + bToA + " + " + s.moneyB + "\r\n");
        } catch (IOException e) {
            DraraRia.LOG.error("Не удалось записать лог обмена", e);
        } finally {
            // The writer is closed even after a write error, and a failure to close is ignored.
            if (w != null) try {
                w.close();
            } catch (IOException ignored) {
            }
        }
    }
}
