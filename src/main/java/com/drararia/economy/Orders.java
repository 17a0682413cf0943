/*
 * Keeps player buy orders in which the buyer's money is taken up front and held as escrow, so
 * sellers can fill an order while the buyer is offline. create moves the whole price from the
 * buyer's balance into escrow. fulfil moves matching items from a seller's inventory into the
 * order's ready list and pays the seller out of that escrow. collect hands the ready items to the
 * owner, while cancel, expiry in tick and filling the order all return leftover escrow through
 * close. Every order lives in one static list that is loaded lazily and written to disk after each
 * change.
 */
package com.drararia.economy;

import com.drararia.DraraRia;
import com.drararia.extra.ExtraConfig;
import com.drararia.extra.MoneyNote;
import com.drararia.network.PacketHandler;
import com.drararia.util.ChatUtil;
import com.drararia.util.DataStore;
import com.drararia.util.Fmt;
import com.drararia.util.ItemCodec;
import com.drararia.util.ItemKey;
import com.drararia.util.JsonUtil;
import com.drararia.util.PlayerUtil;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;

/**
 * Заказы на покупку.
 *
 * <p>Заказчик заранее вносит деньги в залог, поэтому сдавать вещи по заказу
 * можно даже когда владельца нет на сервере: средства уже удержаны.
 */
public final class Orders {

    /**
     * Gson stores this in orders.json through TYPE. escrow starts at price × want and only goes
     * down as sellers are paid or the rest is refunded; fulfil keeps filled at or below want.
     */
    public static class Order {
        public long id;
        /** Заказчик. */
        public String owner = "";
        public String ownerName = "";
        /** Сериализованный {@link ItemKey}. */
        public String key = "";
        /** Один такой предмет, как картинка заказа. */
        public String sample = "";
        public String itemName = "";
        /** Сколько всего нужно, шт. */
        public int want;
        /** Сколько уже скуплено, шт. */
        public int filled;
        /** Цена за штуку. */
        public long price;
        /** Деньги заказчика, ещё удержанные в залоге. */
        public long escrow;
        public long created;
        public long expires;
        public boolean closed;

        /** Сданные, но ещё не забранные вещи, в {@link ItemCodec}. */
        public List<String> ready = new ArrayList<>();

        /**
         * Yields null when owner is not a valid UUID string, as with the empty default.
         */
        public UUID ownerId() {
            try {
                return UUID.fromString(owner);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        /**
         * A closed order always reports 0; otherwise for example want 64 and filled 40 give 24.
         */
        public int left() {
            return closed ? 0 : Math.max(0, want - filled);
        }

        public ItemKey itemKey() {
            return ItemKey.parse(key);
        }

        /** Стопка для картинки в списке. */
        public ItemStack icon() {
            ItemStack s = ItemCodec.decode(sample);
            // Returns the shared empty constant when the decoded sample is empty.
            return s.func_190926_b() ? ItemStack.field_190927_a : s;
        }

        public int readyCount() {
            int n = 0;
            // Decodes every ready entry on each call and adds up the stack sizes.
            for (String r : ready) n += ItemCodec.decode(r).func_190916_E();
            return n;
        }
    }

    private static final Type TYPE = new TypeToken<ArrayList<Order>>() {
    }.getType();
    /**
     * Shared by all public methods, which are synchronized on the class; ensure, changed, close
     * and cleanup are reached only from inside those locked methods.
     */
    private static final List<Order> ORDERS = new ArrayList<>();
    /**
     * loaded is set even after a failed read, so ensure() does not retry and the next save
     * overwrites the file; JsonUtil has kept a copy of an unreadable file.
     */
    private static boolean loaded, dirty;
    /**
     * load raises this past the highest stored id and never lowers it, so ids stay unique across
     * reloads.
     */
    private static long nextId = 1;
    /**
     * Call counter that tick uses to run its expiry check on every 30th call only.
     */
    private static int tick;

    private Orders() {
    }

    private static File file() {
        return DataStore.file("orders.json");
    }

    // ---- загрузка / сохранение ----

    public static synchronized void load() {
        ORDERS.clear();
        try {
            // An empty list is passed as the fallback value for the read.
            List<Order> raw = JsonUtil.readType(file(), TYPE, new ArrayList<>());
            for (Order o : raw) {
                // Null entries in the JSON are dropped.
                if (o == null) continue;
                // Entries stored without a ready list get an empty one, so later loops and isEmpty
                // calls work on every order.
                if (o.ready == null) o.ready = new ArrayList<>();
                ORDERS.add(o);
                // For example, loaded ids 3 and 7 leave nextId at 8.
                nextId = Math.max(nextId, o.id + 1);
            }
        } catch (Throwable t) {
            DraraRia.LOG.error("Не удалось прочитать orders.json", t);
        }
        loaded = true;
        dirty = false;
    }

    private static void ensure() {
        if (!loaded) load();
    }

    public static synchronized void saveIfDirty() {
        // Not writing while unloaded keeps an empty list from replacing the file.
        if (!dirty || !loaded) return;
        // The flag is cleared before the write, and the write's result is not checked.
        dirty = false;
        // A copy of the list is what gets written.
        JsonUtil.write(file(), new ArrayList<>(ORDERS));
    }

    public static synchronized void unload() {
        saveIfDirty();
        ORDERS.clear();
        // The next access goes through ensure and reads the file again.
        loaded = false;
    }

    private static void changed() {
        dirty = true;
        // Every change goes to disk at once instead of waiting for a later save.
        saveIfDirty();
    }

    // ---- выборки ----

    /** Открытые заказы — для покупателей. */
    public static synchronized List<Order> open() {
        ensure();
        List<Order> out = new ArrayList<>();
        // Inserting at index 0 puts the newest orders first, because orders are appended in
        // creation order.
        for (Order o : ORDERS) if (!o.closed) out.add(0, o);
        return out;
    }

    /** Заказы игрока, включая закрытые с несобранными вещами. */
    public static synchronized List<Order> of(UUID player) {
        ensure();
        String id = player.toString();
        List<Order> out = new ArrayList<>();
        for (Order o : ORDERS) {
            if (!o.owner.equals(id)) continue;
            // Closed orders stay visible while they still hold ready items, so the owner can
            // collect them.
            if (o.closed && o.ready.isEmpty()) continue;
            out.add(0, o);
        }
        return out;
    }

    public static synchronized int openCount(UUID player) {
        int n = 0;
        // of already filters by owner; this counts only the orders that are still open.
        for (Order o : of(player)) if (!o.closed) n++;
        return n;
    }

    @Nullable
    public static synchronized Order byId(long id) {
        ensure();
        for (Order o : ORDERS) if (o.id == id) return o;
        return null;
    }

    // ---- создание ----

    /** Ключ заказа. */
    public static ItemKey keyOf(ItemStack stack) {
        // A damageable item is one with a maximum damage above zero. Damageable stacks pass false
        // for both flags of ItemKey.of, and the first flag is true only for non-damageable stacks
        // that have a tag.
        boolean damageable = stack.func_77958_k() > 0;
        return ItemKey.of(stack, stack.func_77942_o() && !damageable, !damageable);
    }

    /**
     * Создать заказ с рук: деньги списываются сразу и уходят в залог.
     * @return null при успехе, иначе причина ошибки для чата
     */
    @Nullable
    public static synchronized String create(EntityPlayerMP player, ItemStack sample, int count, long price) {
        ensure();
        if (!ExtraConfig.ordersEnabled) return "Заказы отключены на сервере.";
        if (sample.func_190926_b()) return "Возьми в руку предмет, который хочешь купить.";
        // 64 × 36 = 2304 is the largest count allowed.
        if (count <= 0 || count > 64 * 36) return "Количество — от 1 до " + (64 * 36) + ".";
        if (price <= 0) return "Цена за штуку должна быть больше нуля.";

        // openCount locks the class again, which works because Java monitors are reentrant.
        if (openCount(player.func_110124_au()) >= ExtraConfig.ordersPerPlayer) {
            return "У тебя уже " + ExtraConfig.ordersPerPlayer + " открытых заказов — закрой лишние.";
        }

        long total;
        try {
            // For example, price 10 and count 2304 give 23040. A product that overflows long is
            // rejected instead of wrapping.
            total = Math.multiplyExact(price, count);
        } catch (ArithmeticException e) {
            return "Слишком большая сумма.";
        }
        // A configured cap of zero or less turns the upper limit off.
        if (ExtraConfig.ordersMaxTotal > 0 && total > ExtraConfig.ordersMaxTotal) {
            return "Заказ дороже " + Fmt.money(ExtraConfig.ordersMaxTotal) + " — так нельзя.";
        }

        // A one-item copy becomes the key, the icon and the name, so the player's held stack is
        // never changed.
        ItemStack one = sample.func_77946_l();
        one.func_190920_e(1);

        // The note labels the balance change, and the finally block clears it even if take throws.
        MoneyNote.set("Заказ: залог за " + count + "× " + ChatUtil.strip(one.func_82833_r()));
        boolean paid;
        try {
            paid = EconomyManager.take(player.func_110124_au(), total);
        } finally {
            MoneyNote.clear();
        }
        // When payment fails nothing has been stored, so there is nothing to undo.
        if (!paid) return "Не хватает денег: заказ стоит " + Fmt.money(total) + ".";

        Order o = new Order();
        o.id = nextId++;
        o.owner = player.func_110124_au().toString();
        o.ownerName = player.func_70005_c_();
        o.key = keyOf(one).serialize();
        o.sample = ItemCodec.encode(one);
        o.itemName = ChatUtil.strip(one.func_82833_r());
        o.want = count;
        o.price = price;
        o.escrow = total;
        o.created = System.currentTimeMillis();
        // One day is 86400000 ms, so ordersDays 7 adds 604800000. With 0 days expires equals
        // created, and tick closes the order on its next check.
        o.expires = o.created + ExtraConfig.ordersDays * 86400000L;
        ORDERS.add(o);
        changed();
        PacketHandler.sendPlayerState(player);
        return null;
    }

    // ---- сдача ----

    /** Сколько таких предметов у игрока в инвентаре. */
    public static int countIn(EntityPlayerMP player, Order o) {
        ItemKey key = o.itemKey();
        int n = 0;
        // Goes over every slot of the player's inventory and adds up the sizes of the stacks that
        // match.
        for (int i = 0; i < player.field_71071_by.func_70302_i_(); i++) {
            ItemStack s = player.field_71071_by.func_70301_a(i);
            if (!s.func_190926_b() && key.matches(s)) n += s.func_190916_E();
        }
        return n;
    }

    /**
     * Returns {items taken, money paid}. Each refusal is an IllegalStateException whose message is
     * meant for chat, and the owner cannot fill their own order.
     */
    public static synchronized long[] fulfil(EntityPlayerMP player, long orderId, int max) {
        ensure();
        Order o = byId(orderId);
        if (o == null || o.closed) throw new IllegalStateException("Заказ уже закрыт.");
        if (o.owner.equals(player.func_110124_au().toString())) {
            throw new IllegalStateException("Это твой заказ.");
        }
        // For example, 24 left and max 64 give need 24.
        int need = Math.min(o.left(), max);
        if (need <= 0) throw new IllegalStateException("Заказ уже выполнен.");

        // Снимаем подходящие стопки из инвентаря, пока не наберём нужное количество;
        // плата считается по фактически снятому.
        ItemKey key = o.itemKey();
        int taken = 0;
        for (int i = 0; i < player.field_71071_by.func_70302_i_() && taken < need; i++) {
            ItemStack s = player.field_71071_by.func_70301_a(i);
            if (s.func_190926_b() || !key.matches(s)) continue;
            int n = Math.min(s.func_190916_E(), need - taken);
            // Removes up to n items from slot i; the returned stack is what actually left the
            // inventory.
            ItemStack part = player.field_71071_by.func_70298_a(i, n);
            if (!part.func_190926_b()) {
                o.ready.add(ItemCodec.encode(part));
                // taken counts the returned stack, not n, so pay matches what was really removed.
                taken += part.func_190916_E();
            }
        }
        if (taken <= 0) throw new IllegalStateException("В инвентаре нет «" + o.itemName + "».");
        // Called only once the slots have changed and something was taken.
        player.field_71069_bz.func_75142_b();

        // Capped by the escrow: price 5 and taken 24 ask for 120, but with 100 left in escrow the
        // seller gets 100.
        long pay = Math.min(o.escrow, o.price * taken);
        o.escrow -= pay;
        o.filled += taken;

        MoneyNote.set("Заказ " + o.ownerName + ": " + taken + "× " + o.itemName);
        try {
            EconomyManager.give(player.func_110124_au(), pay);
        } finally {
            MoneyNote.clear();
        }

        // A filled order is closed with refund false, so any leftover escrow still goes back but
        // without a chat message.
        if (o.left() <= 0) close(o, false);
        changed();
        PacketHandler.sendPlayerState(player);

        // Хозяину — если онлайн.
        EntityPlayerMP owner = PlayerUtil.online(o.ownerId());
        if (owner != null) {
            ChatUtil.send(owner, "&aПо твоему заказу сдали &f" + taken + "× " + o.itemName
                    + " &7(" + o.filled + "/" + o.want + "). &aЗабери в магазине → «Заказы».");
        }
        return new long[]{taken, pay};
    }

    /** Выдать всё, что свалено в {@link Order#ready}. */
    public static synchronized int collect(EntityPlayerMP player, long orderId) {
        Order o = byId(orderId);
        if (o == null || !o.owner.equals(player.func_110124_au().toString())) {
            throw new IllegalStateException("Заказ не найден.");
        }
        int n = 0;
        // Empty decoded stacks are skipped and are not counted in n.
        for (String r : o.ready) {
            ItemStack s = ItemCodec.decode(r);
            if (s.func_190926_b()) continue;
            n += s.func_190916_E();
            PlayerUtil.giveOrDrop(player, s);
        }
        // The list is cleared only after every stack has been handed out, and cleanup can then
        // drop a closed order.
        o.ready.clear();
        cleanup();
        changed();
        return n;
    }

    /** Отмена заказчиком или админом: залог возвращается, уже сданные вещи остаются к выдаче. */
    public static synchronized void cancel(EntityPlayerMP player, long orderId, boolean admin) {
        Order o = byId(orderId);
        // An admin skips the owner check.
        if (o == null || (!admin && !o.owner.equals(player.func_110124_au().toString()))) {
            throw new IllegalStateException("Заказ не найден или он не твой.");
        }
        if (o.closed) throw new IllegalStateException("Заказ уже закрыт.");
        // Already delivered items stay in ready for the owner to collect.
        close(o, true);
        changed();
    }

    /** Закрыть заказ, вернув непотраченную часть заказчику. */
    private static void close(Order o, boolean refund) {
        // Closing first makes left() return 0.
        o.closed = true;
        if (o.escrow > 0) {
            // escrow is zeroed before the payout, so a second close of the same order has nothing
            // left to return.
            long back = o.escrow;
            o.escrow = 0;
            MoneyNote.set("Заказ закрыт: возврат залога");
            try {
                EconomyManager.give(o.ownerId(), back);
            } finally {
                MoneyNote.clear();
            }
            EntityPlayerMP owner = PlayerUtil.online(o.ownerId());
            // The message is sent only for refunds and only when the owner is online; the money is
            // returned in either case.
            if (owner != null && refund) {
                ChatUtil.send(owner, "&eЗаказ «" + o.itemName + "» закрыт, вернулось &6"
                        + Fmt.money(back));
            }
        }
        // The order leaves the list now if nothing is waiting; otherwise it stays until collect
        // empties ready.
        cleanup();
    }

    private static void cleanup() {
        ORDERS.removeIf(x -> x.closed && x.ready.isEmpty());
    }

    // ---- тик: просрочка ----

    public static synchronized void tick() {
        // Runs only after loading and never triggers a load itself.
        if (!loaded || ++tick % 30 != 0) return;
        long now = System.currentTimeMillis();
        boolean any = false;
        // Loops over a copy because close calls cleanup, which removes orders from ORDERS.
        for (Order o : new ArrayList<>(ORDERS)) {
            // An expires value of zero or less means the order never expires.
            if (!o.closed && o.expires > 0 && o.expires < now) {
                close(o, true);
                any = true;
            }
        }
        if (any) changed();
    }
}
