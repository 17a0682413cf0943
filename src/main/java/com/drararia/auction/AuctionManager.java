/*
 * Keeps one static, server-wide list of auction listings in memory: listAll fills it from vendor
 * inventories, and buy, cancel, cancelFrom and expiry in tick drain it. Every change to the set
 * goes through touch, which sets the dirty flag, raises the revision counter and pushes the
 * auction to all players. load and save move the list to and from auction.json, and toJson and
 * fromJson carry it as a JSON string. A Listing holds a one-item NBT template plus a count, so
 * every path that hands out items splits that count into portions copied from the template. Money
 * moves through EconomyManager and per-player totals through StatsStore.
 */
package com.drararia.auction;

import com.drararia.DraraRia;
import com.drararia.config.EcoConfig;
import com.drararia.economy.EconomyManager;
import com.drararia.economy.PlayerStats;
import com.drararia.economy.StatsStore;
import com.drararia.network.PacketHandler;
import com.drararia.tile.TileVendor;
import com.drararia.trade.TradeMailbox;
import com.drararia.util.ChatUtil;
import com.drararia.util.DataStore;
import com.drararia.util.Fmt;
import com.drararia.util.JsonUtil;
import com.drararia.util.PlayerUtil;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.common.DimensionManager;

/**
 * Аукцион: игроки выставляют лоты из своих ларьков, другие игроки
 * их покупают. Лоты одного продавца с одинаковым товаром и ценой
 * сливаются в один.
 */
public final class AuctionManager {

    /** Итог покупки. */
    public enum Status { OK, DISABLED, NOT_FOUND, NO_MONEY, OWN_LISTING, EMPTY, LIMIT, BAD_PRICE }

    /**
     * Failed outcomes set only status, plus price for NO_MONEY, so the other fields keep their
     * defaults of zero and empty strings.
     */
    public static class Result {
        public Status status = Status.OK;
        public long price;
        public int count;
        public String itemName = "";
        public String sellerName = "";
    }

    /**
     * Gson needs this captured generic type so that parsing yields an ArrayList of Listing rather
     * than untyped maps.
     */
    private static final Type LIST_TYPE = new TypeToken<ArrayList<Listing>>() {}.getType();

    /**
     * all() hands out this same list object, so callers see later changes and its order, which is
     * insertion order until sortByNewest reorders it.
     */
    private static final List<Listing> listings = new ArrayList<>();
    /**
     * load resets this to one more than the highest stored id, so ids are not reused after a
     * restart.
     */
    private static long nextId = 1;
    /**
     * touch sets this, and only a successful write in save or a fresh load clears it.
     */
    private static volatile boolean dirty;
    /**
     * Raised by every touch, load and fromJson.
     */
    private static int revision;

    private AuctionManager() {}

    public static List<Listing> all() {
        return listings;
    }

    /** Номер ревизии — увеличивается, когда меняется набор лотов. */
    public static int revision() {
        return revision;
    }

    @Nullable
    public static Listing byId(long id) {
        // Linear scan that returns the first listing with this id, or null when none matches.
        for (int i = 0; i < listings.size(); i++) {
            if (listings.get(i).id == id) return listings.get(i);
        }
        return null;
    }

    public static List<Listing> of(UUID seller) {
        List<Listing> result = new ArrayList<>();
        // Sellers are stored as UUID strings, so the lookup compares string forms.
        String key = seller.toString();
        for (int i = 0; i < listings.size(); i++) {
            if (listings.get(i).seller.equals(key)) result.add(listings.get(i));
        }
        return result;
    }

    public static int countOf(UUID seller) {
        return of(seller).size();
    }

    // ---------- выставление ----------

    /**
     * Переносит все стаки продавца из витрины ларька в лоты.
     * Предметы с одинаковым NBT и ценой сливаются в один лот.
     * @return сколько предметов выставлено
     */
    public static int listAll(TileVendor vendor, EntityPlayerMP seller, double pricePerItem) {
        if (!EcoConfig.auctionEnabled) {
            ChatUtil.send(seller, "&cАукцион отключён на сервере.");
            return 0;
        }
        // Both bounds are inclusive, so a price exactly at auctionMinPrice or auctionMaxPrice is
        // accepted.
        if (pricePerItem < EcoConfig.auctionMinPrice || pricePerItem > EcoConfig.auctionMaxPrice) {
            ChatUtil.send(seller, "&cЦена должна быть от &f" + EcoConfig.auctionMinPrice
                    + " &cдо &f" + EcoConfig.auctionMaxPrice);
            return 0;
        }

        int listed = 0;
        String sellerId = seller.func_110124_au().toString();
        BlockPos pos = vendor.func_174877_v();
        int dim = vendor.func_145831_w().field_73011_w.getDimension();

        for (int slot = 0; slot < vendor.getInventory().getSlots(); slot++) {
            ItemStack stack = vendor.getInventory().getStackInSlot(slot);
            if (stack.func_190926_b()) continue;

            // Ищем уже существующий лот с таким же товаром и ценой
            Listing existing = null;
            // A stack merges into the first listing of this seller with the same item and a price
            // within 0.0001, so new listings are created only for new combinations.
            for (int i = 0; i < listings.size(); i++) {
                if (listings.get(i).matches(stack, pricePerItem, sellerId)) {
                    existing = listings.get(i);
                    break;
                }
            }

            if (existing == null) {
                // The limit applies only when a new listing would be created. countOf rescans the
                // list each time, so listings added earlier in this loop count too. Breaking here
                // leaves the remaining slots in the vendor, while slots already moved stay listed.
                if (countOf(seller.func_110124_au()) >= EcoConfig.auctionMaxListingsPerPlayer) {
                    ChatUtil.send(seller, "&cЛимит лотов: &f" + EcoConfig.auctionMaxListingsPerPlayer
                            + "&c. Сними что-нибудь с продажи.");
                    break;
                }
                Listing listing = Listing.of(stack, stack.func_190916_E(), pricePerItem, sellerId,
                        seller.func_70005_c_(), dim, pos.func_177986_g());
                listing.id = nextId++;
                listings.add(listing);
            } else {
                existing.count += stack.func_190916_E();
                // A merged listing is repointed to this vendor, so later returns and sale
                // statistics go to the most recent vendor.
                existing.dim = dim;
                existing.pos = pos.func_177986_g();
            }
            listed += stack.func_190916_E();
            // The slot is cleared only after its items have been recorded in a listing.
            vendor.getInventory().setStackInSlot(slot, ItemStack.field_190927_a);
        }

        if (listed > 0) {
            // The vendor's price, sync and announcement happen only when at least one item
            // actually moved.
            vendor.setPrice(pricePerItem);
            vendor.markDirtyAndSync();
            touch();
            if (EcoConfig.auctionAnnounceNew) {
                ChatUtil.broadcast("&e" + seller.func_70005_c_() + " выставил на аукцион "
                        + listed + " предметов");
            }
        }
        return listed;
    }

    // ---------- покупка ----------

    /**
     * Покупка лота игроком. Товар выдаётся сразу, продавцу
     * начисляется выручка минус комиссия.
     */
    public static Result buy(EntityPlayerMP buyer, long id, int amount) {
        Result result = new Result();
        if (!EcoConfig.auctionEnabled) { result.status = Status.DISABLED; return result; }

        Listing listing = byId(id);
        if (listing == null || listing.count <= 0) { result.status = Status.NOT_FOUND; return result; }
        // A seller cannot buy their own listing.
        if (listing.seller.equals(buyer.func_110124_au().toString())) {
            result.status = Status.OWN_LISTING;
            return result;
        }

        // The amount is clamped to the range 1..listing.count: 0 or a negative amount buys 1, and
        // 50 against a listing of 10 buys 10.
        int count = Math.max(1, Math.min(amount, listing.count));
        // totalPrice rounds up, so 5 items at 0.3 cost ceil(1.5) = 2.
        long price = listing.totalPrice(count);
        // Money is taken before anything else changes, so a failed payment leaves the listing,
        // seller and stats untouched, and the price is returned so the caller can show what was
        // needed.
        if (!EconomyManager.take(buyer.func_110124_au(), price)) {
            result.status = Status.NO_MONEY;
            result.price = price;
            return result;
        }

        // Выручка продавцу с учётом комиссии
        long tax = (long) Math.floor(price * Math.max(0.0, EcoConfig.auctionTaxPercent) / 100.0);
        long payout = Math.max(0, price - tax);
        // The credit, earned-total update and notification happen only when the stored seller
        // string parses as a UUID.
        UUID sellerUuid = parse(listing.seller);
        if (sellerUuid != null) {
            EconomyManager.give(sellerUuid, payout);
            PlayerStats sellerStats = StatsStore.get(sellerUuid);
            sellerStats.totalEarned += payout;

            EntityPlayerMP sellerOnline = PlayerUtil.online(sellerUuid);
            if (sellerOnline != null) {
                ChatUtil.send(sellerOnline, "&aПродано на аукционе: &f" + listing.displayName()
                        + " x" + count + " &7-> &e" + Fmt.money(payout)
                        + (tax > 0 ? " &7(комиссия " + Fmt.money(tax) + ")" : ""));
            }
        }

        // Товар покупателю
        ItemStack sample = listing.stack();
        int left = count;
        while (left > 0 && !sample.func_190926_b()) {
            // Items are handed out in portions no larger than the sample's func_77976_d value,
            // each a fresh copy of the template. For example, 100 items with a value of 64 give
            // portions of 64 and 36.
            int portion = Math.min(left, sample.func_77976_d());
            ItemStack give = sample.func_77946_l();
            give.func_190920_e(portion);
            PlayerUtil.giveOrDrop(buyer, give);
            left -= portion;
        }

        // Статистика продаж ларька
        World sellerWorld = DimensionManager.getWorld(listing.dim);
        // The vendor's sale statistics are updated only if its world is available, the position
        // passes func_175667_e, and a TileVendor still stands there.
        if (sellerWorld != null) {
            BlockPos vendorPos = BlockPos.func_177969_a(listing.pos);
            if (sellerWorld.func_175667_e(vendorPos)) {
                TileEntity te = sellerWorld.func_175625_s(vendorPos);
                if (te instanceof TileVendor) ((TileVendor) te).addSale(count, payout);
            }
        }

        listing.count -= count;
        // A listing is removed only when fully bought. Otherwise it keeps the remainder under the
        // same id.
        if (listing.count <= 0) listings.remove(listing);

        PlayerStats buyerStats = StatsStore.get(buyer.func_110124_au());
        buyerStats.totalSpent += price;
        // This one call covers both the seller's and the buyer's stats changes made in this
        // method.
        StatsStore.markDirty();
        touch();

        result.count = count;
        result.price = price;
        result.itemName = listing.displayName();
        result.sellerName = listing.sellerName;
        return result;
    }

    // ---------- снятие ----------

    /** Полное снятие одного лота: предметы возвращаются продавцу. */
    public static boolean cancel(EntityPlayerMP player, long id, boolean adminOverride) {
        Listing listing = byId(id);
        if (listing == null) return false;
        boolean own = listing.seller.equals(player.func_110124_au().toString());
        // An admin override lets anyone cancel. Otherwise only the seller can.
        if (!own && !adminOverride) return false;
        returnItems(listing);
        listings.remove(listing);
        touch();
        return true;
    }

    /**
     * Снимает все лоты продавца, принадлежащие конкретному ларьку,
     * и кладёт предметы обратно в его витрину.
     * @return сколько лотов снято
     */
    public static int cancelFrom(TileVendor vendor, UUID owner) {
        long pos = vendor.func_174877_v().func_177986_g();
        int dim = vendor.func_145831_w().field_73011_w.getDimension();
        String seller = owner.toString();
        int removed = 0;
        boolean changed = false;
        // The loop walks backwards so that remove(i) does not shift listings that are still to be
        // checked.
        for (int i = listings.size() - 1; i >= 0; i--) {
            Listing listing = listings.get(i);
            // Only listings of this owner that point at this exact vendor, by encoded position and
            // dimension, are taken back.
            if (listing.pos != pos || listing.dim != dim) continue;
            if (!listing.seller.equals(seller)) continue;

            int left = insertInto(vendor, listing);
            // A listing that did not fully fit stays with the leftover count. For example, 100
            // items with room for 64 leave a listing of 36, which counts as changed but not as
            // removed.
            if (left <= 0) {
                listings.remove(i);
                removed++;
            } else {
                if (left != listing.count) changed = true;
                listing.count = left;
            }
        }
        if (removed > 0 || changed) {
            touch();
            vendor.markDirtyAndSync();
        }
        return removed;
    }

    /** Кладёт содержимое лота в витрину ларька, возвращает остаток. */
    private static int insertInto(TileVendor vendor, Listing listing) {
        // An unreadable template yields 0, which callers treat as fully inserted.
        ItemStack sample = listing.stack();
        if (sample.func_190926_b()) return 0;
        int left = listing.count;
        // Each slot is offered one portion of up to func_77976_d items. insertItem returns what
        // did not fit, so the accepted amount is the portion minus that remainder. For example,
        // 100 items with room for 64 in slot 0 and 36 in slot 1 leave 0.
        for (int slot = 0; slot < vendor.getInventory().getSlots() && left > 0; slot++) {
            ItemStack give = sample.func_77946_l();
            give.func_190920_e(Math.min(left, sample.func_77976_d()));
            ItemStack rest = vendor.getInventory().insertItem(slot, give, false);
            left -= give.func_190916_E() - (rest.func_190926_b() ? 0 : rest.func_190916_E());
        }
        return Math.max(0, left);
    }

    /** Возвращает предметы лота владельцу — в ларёк, онлайн или в почтамт. */
    private static void returnItems(Listing listing) {
        UUID owner = parse(listing.seller);
        // Nothing is returned for an unparsable seller or an empty listing.
        if (owner == null || listing.count <= 0) return;

        // Сначала — обратно в витрину, если ларёк ещё стоит
        World world = DimensionManager.getWorld(listing.dim);
        if (world != null) {
            BlockPos pos = BlockPos.func_177969_a(listing.pos);
            if (world.func_175667_e(pos)) {
                TileEntity te = world.func_175625_s(pos);
                if (te instanceof TileVendor) {
                    TileVendor vendor = (TileVendor) te;
                    int left = insertInto(vendor, listing);
                    vendor.markDirtyAndSync();
                    if (left <= 0) return;
                    // The listing count is lowered to what did not fit, so the fallback below
                    // hands out only the remainder.
                    listing.count = left;
                }
            }
        }

        // Ларёк сломан/полон — отдаём напрямую или в почтамт
        ItemStack sample = listing.stack();
        int left = listing.count;
        while (left > 0 && !sample.func_190926_b()) {
            int portion = Math.min(left, sample.func_77976_d());
            ItemStack give = sample.func_77946_l();
            give.func_190920_e(portion);
            // Whether the owner is online is checked again for each portion. Portions go into the
            // inventory (or drop) when they are online, and into TradeMailbox when they are not.
            EntityPlayerMP online = PlayerUtil.online(owner);
            if (online != null) PlayerUtil.giveOrDrop(online, give);
            else TradeMailbox.store(owner, give);
            left -= give.func_190916_E();
        }
    }

    @Nullable
    private static UUID parse(String uuid) {
        try {
            // Any parse failure, including a malformed string, is turned into null.
            return UUID.fromString(uuid);
        } catch (Exception e) {
            return null;
        }
    }

    /** Автоматически вычищает лоты старше срока хранения. */
    public static void tick() {
        // A storage period of zero or less turns expiry off.
        if (EcoConfig.auctionListingDays <= 0 || listings.isEmpty()) return;
        // The period is converted from days to milliseconds, so 7 days gives 604,800,000 ms.
        long limit = EcoConfig.auctionListingDays * 86_400_000L;
        long now = System.currentTimeMillis();
        // The loop walks backwards so removals do not skip entries, and each expired listing
        // returns its items before it leaves the list.
        for (int i = listings.size() - 1; i >= 0; i--) {
            Listing listing = listings.get(i);
            if (now - listing.created > limit) {
                returnItems(listing);
                listings.remove(i);
                // touch runs once per expired listing, so one tick can raise the revision several
                // times.
                touch();
            }
        }
    }

    /** Сортировка по новизне. */
    public static void sortByNewest() {
        Collections.sort(listings, new Comparator<Listing>() {
            @Override
            public int compare(Listing a, Listing b) {
                // The arguments are reversed, so the newest creation time comes first. Sorting
                // does not call touch.
                return Long.compare(b.created, a.created);
            }
        });
    }

    private static void touch() {
        dirty = true;
        revision++;
        // Every change is pushed to all players at once. The revision bump lets holders of an
        // older copy notice the change.
        PacketHandler.sendAuctionToAll();
    }

    // ---------- хранение ----------

    public static void load() {
        listings.clear();
        // A missing or unreadable file yields the empty default list.
        ArrayList<Listing> loaded = JsonUtil.readType(DataStore.file("auction.json"), LIST_TYPE, new ArrayList<Listing>());
        listings.addAll(loaded);
        nextId = 1;
        for (int i = 0; i < listings.size(); i++) {
            // Cached item templates are cleared so they are rebuilt from the loaded NBT.
            listings.get(i).invalidate();
            if (listings.get(i).id >= nextId) nextId = listings.get(i).id + 1;
        }
        revision++;
        // Memory now matches the file, so there is nothing to save.
        dirty = false;
        DraraRia.LOG.info("Аукцион: {} лотов", listings.size());
    }

    public static void saveIfDirty() {
        if (dirty) save();
    }

    public static void save() {
        // dirty stays set when the write fails, so the next saveIfDirty tries again.
        if (JsonUtil.write(DataStore.file("auction.json"), listings)) dirty = false;
    }

    public static String toJson() {
        // The transient cached template is skipped by Gson, so only the stored fields are sent.
        return JsonUtil.GSON.toJson(listings);
    }

    public static void fromJson(String json) {
        // The list is cleared first, so a parse failure leaves it empty rather than half-filled.
        listings.clear();
        try {
            ArrayList<Listing> parsed = JsonUtil.GSON.fromJson(json, LIST_TYPE);
            if (parsed != null) {
                for (int i = 0; i < parsed.size(); i++) parsed.get(i).invalidate();
                listings.addAll(parsed);
            }
        } catch (Exception e) {
            DraraRia.LOG.error("Не удалось разобрать присланный аукцион", e);
        }
        // Only the revision changes here. dirty, nextId and the broadcast are left alone.
        revision++;
    }
}
