/*
 * Sells a container's goods to the shop by full batches, buys goods for money, and previews a sale
 * without changing anything. sell groups the container's slots by matching shop entry and sums
 * their counts. For each entry it applies the quest check and the per-owner sales limit, then
 * removes whole batches from those slots. It adds up a gross price, takes tax once on the total,
 * and credits the net to the owner along with their stats. buy charges the full price before
 * handing out any items. preview repeats the batch and tax arithmetic on a list of stacks, but
 * skips the quest check and the sales limit.
 */
package com.drararia.shop;

import com.drararia.config.EcoConfig;
import com.drararia.economy.EconomyManager;
import com.drararia.economy.PlayerStats;
import com.drararia.economy.StatsStore;
import com.drararia.integration.FTBQuestsBridge;
import com.drararia.util.Perms;
import com.drararia.util.PlayerUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraftforge.items.IItemHandlerModifiable;

/**
 * Продажи/покупки. Товар продаётся отрядом: цена — за отряд, отряд должен быть
 * полным (batchSize).
 */
public final class ShopService {

    private ShopService() {
    }

    public static SaleResult sell(IItemHandlerModifiable inv, @Nullable UUID owner) {
        // Uses the shop list from ShopList.get(); the three-argument form lets a caller pass
        // another list.
        return sell(inv, owner, ShopList.get());
    }

    public static SaleResult sell(IItemHandlerModifiable inv, @Nullable UUID owner, ShopList shop) {
        SaleResult res = new SaleResult();
        // A null container or owner gets an empty result with every count at zero.
        if (inv == null || owner == null) return res;

        // The player is looked up from the owner UUID only so it can be passed to the quest check
        // further down.
        EntityPlayerMP pl = PlayerUtil.online(owner);
        // сгруппировать слоты по товару
        Map<ShopEntry, List<Integer>> grouped = new LinkedHashMap<>();
        // Kept in step with grouped. Both maps keep insertion order, so goods are handled in the
        // order their first slot appears.
        Map<ShopEntry, Integer> totals = new LinkedHashMap<>();
        for (int slot = 0; slot < inv.getSlots(); slot++) {
            ItemStack st = inv.getStackInSlot(slot);
            if (st.func_190926_b()) continue;
            ShopEntry se = shop.find(st);
            if (se == null || !se.canSell()) {
                // Goods that have an entry but cannot be sold always stay in place; only items
                // with no entry at all are cleared, and only when marketVoidUnsellable is on.
                if (EcoConfig.marketVoidUnsellable && se == null) {
                    inv.setStackInSlot(slot, ItemStack.field_190927_a); // «утилизация» несуществующего в рынке
                }
                continue;
            }
            List<Integer> slots = grouped.get(se);
            if (slots == null) {
                slots = new ArrayList<>();
                grouped.put(se, slots);
                // Seeds the total at zero so the sum below can unbox it.
                totals.put(se, 0);
            }
            slots.add(slot);
            totals.put(se, totals.get(se) + st.func_190916_E());
        }

        double gross = 0;
        for (Map.Entry<ShopEntry, List<Integer>> e : grouped.entrySet()) {
            ShopEntry se = e.getKey();
            int have = totals.get(se);
            int bs = se.batchSize();
            String name = se.displayName();

            if (!se.requiredQuest.isEmpty()
                    && !FTBQuestsBridge.isCompleted(pl, se.requiredQuest)) {
                // Quest-locked goods stay in the container; only the flag is set and nothing is
                // sold for that entry.
                res.questBlocked = true;
                continue;
            }
            int lim = SalesTracker.remaining(owner, se);
            // Worked example: have 150, batch size 64, remaining limit 100 gives min(150, 100) /
            // 64 = 1 batch. Since 150 / 64 = 2 is greater than 1, limitReached is set.
            int batches = Math.min(have, lim) / bs;
            if (have / bs > batches) res.limitReached = true;

            int left = have - batches * bs;
            // Only a remainder smaller than one batch is reported as waiting. In the example, left
            // = 150 - 64 = 86, which is not below 64, so nothing is reported.
            if (left > 0 && left < bs) res.addWaiting(name, left, bs);
            if (batches <= 0) continue;

            double price = se.getEffectiveSellPrice();
            double g = price * batches;
            // A non-positive total price skips the entry before any items are removed.
            if (g <= 0) continue;
            int count = batches * bs;

            // Takes exactly count items from this entry's slots, in slot order.
            removeItems(inv, e.getValue(), count);
            gross += g;
            res.itemsSold += count;
            res.batches += batches;
            // Counts goods types sold, not inventory stacks.
            res.stacksSold++;
            Integer prev = res.byItem.get(name);
            res.byItem.put(name, prev == null ? count : prev + count);

            se.onSold(count);
            // Records the sold count against the owner, which reduces what SalesTracker.remaining
            // returns on later sales.
            SalesTracker.add(owner, se.key, count);
        }
        // If nothing was sold, no tax or payout happens and gross, tax and net keep their
        // defaults.
        if (res.itemsSold == 0) return res;

        // налог на итог сделки
        long grossL = (long) Math.floor(gross);
        // Worked example: gross 1234.7 floors to 1234; at 5% tax, 61.7 floors to 61, so net is
        // 1173. A negative tax percent counts as zero.
        long tax = (long) Math.floor(grossL * Math.max(0D, EcoConfig.marketTaxPercent) / 100D);
        long net = Math.max(0L, grossL - tax);
        res.gross = grossL;
        res.tax = tax;
        res.net = net;

        // When net is zero, no money is given and the stats are not touched.
        if (net > 0) {
            EconomyManager.give(owner, net);
            PlayerStats st = StatsStore.get(owner);
            st.totalEarned += net;
            st.totalSold += res.itemsSold;
            StatsStore.markDirty();
        }
        return res;
    }

    /**
     * Walks the given slots in order until need items are taken. A slot that is used up entirely
     * is set to empty; a partly used slot gets a new stack, made from the old one and reduced by
     * take, set back through setStackInSlot.
     */
    private static void removeItems(IItemHandlerModifiable inv, List<Integer> slots, int need) {
        int left = need;
        for (int i = 0; i < slots.size() && left > 0; i++) {
            int slot = slots.get(i);
            ItemStack s = inv.getStackInSlot(slot);
            if (s.func_190926_b()) continue;
            int take = Math.min(left, s.func_190916_E());
            if (take >= s.func_190916_E()) {
                inv.setStackInSlot(slot, ItemStack.field_190927_a);
            } else {
                ItemStack s2 = s.func_77946_l();
                s2.func_190918_g(take);
                inv.setStackInSlot(slot, s2);
            }
            left -= take;
        }
    }

    // --- покупка ---

    public enum BuyStatus { OK, UNKNOWN_ITEM, NOT_FOR_SALE, NO_MONEY, QUEST_LOCKED, DISABLED }

    /**
     * Status starts as OK and is only changed by the early returns in buy.
     */
    public static class BuyResult {
        public BuyStatus status = BuyStatus.OK;
        public long price;
        public int count;
        public String itemName = "";
    }

    /**
     * Runs its checks in a fixed order, and the first one that fails decides the status: config
     * switch, arguments, entry lookup, buyable, quest, display stack.
     */
    public static BuyResult buy(EntityPlayerMP player, String key, int count) {
        BuyResult res = new BuyResult();
        if (!EcoConfig.allowBuyFromGui) {
            res.status = BuyStatus.DISABLED;
            return res;
        }
        // A null player or a non-positive count is reported as UNKNOWN_ITEM.
        if (player == null || count <= 0) {
            res.status = BuyStatus.UNKNOWN_ITEM;
            return res;
        }
        // Looks the key up in the player's own shop list, not the global one.
        ShopEntry se = ShopList.forPlayer(player).byKey(key);
        if (se == null) {
            res.status = BuyStatus.UNKNOWN_ITEM;
            return res;
        }
        if (!se.canBuy()) {
            res.status = BuyStatus.NOT_FOR_SALE;
            return res;
        }
        if (!se.requiredQuest.isEmpty()
                && !FTBQuestsBridge.isCompleted(player, se.requiredQuest)) {
            res.status = BuyStatus.QUEST_LOCKED;
            return res;
        }
        ItemStack sample = se.displayStack();
        if (sample.func_190926_b()) {
            res.status = BuyStatus.UNKNOWN_ITEM;
            return res;
        }
        // не больше четырёх полных стаков за одну покупку
        int n = Math.min(count, sample.func_77976_d() * 4);
        // The price is rounded up: a unit price of 2.5 times 3 items gives 7.5, which is charged
        // as 8.
        long price = (long) Math.ceil(se.getEffectiveBuyPrice() * n);

        // Money is taken before any items are created. On failure, price still tells the caller
        // how much was needed.
        if (!EconomyManager.take(player.func_110124_au(), price)) {
            res.status = BuyStatus.NO_MONEY;
            res.price = price;
            return res;
        }
        int left = n;
        while (left > 0) {
            // Hands out stacks of at most the maximum stack size; 150 items with a maximum of 64
            // arrive as 64, 64 and 22.
            int k = Math.min(left, sample.func_77976_d());
            ItemStack give = se.itemKey().toStack(k);
            PlayerUtil.giveOrDrop(player, give);
            left -= k;
        }
        PlayerStats st = StatsStore.get(player.func_110124_au());
        st.totalSpent += price;
        StatsStore.markDirty();

        res.price = price;
        // May be smaller than the requested count because of the four-stack cap.
        res.count = n;
        res.itemName = se.displayName();
        return res;
    }

    // --- предпросмотр / быстрый доступ ---

    /** Предпросмотр продажи: сколько получишь по текущему спросу (без изменения мира). */
    public static final class Preview {
        public long gross;
        public long net;
        public int batches;
        /**
         * The array holds {remainder, batch size}.
         */
        public final Map<String, int[]> waiting = new LinkedHashMap<>(); // имя -> {остаток, размер отряда}
    }

    public static Preview preview(List<ItemStack> stacks, double taxPercent) {
        return preview(stacks, taxPercent, ShopList.get());
    }

    /**
     * Unlike sell, this skips the quest check and the sales limit, and it changes no inventory,
     * counters or money.
     */
    public static Preview preview(List<ItemStack> stacks, double taxPercent, ShopList shop) {
        Preview p = new Preview();
        Map<ShopEntry, Integer> totals = new LinkedHashMap<>();
        for (int i = 0; i < stacks.size(); i++) {
            ItemStack st = stacks.get(i);
            if (st == null || st.func_190926_b()) continue;
            ShopEntry se = shop.find(st);
            if (se == null || !se.canSell()) continue;
            Integer prev = totals.get(se);
            totals.put(se, (prev == null ? 0 : prev) + st.func_190916_E());
        }
        double gross = 0;
        for (Map.Entry<ShopEntry, Integer> e : totals.entrySet()) {
            ShopEntry se = e.getKey();
            int bs = se.batchSize();
            int batches = e.getValue() / bs;
            int left = e.getValue() - batches * bs;
            gross += se.getEffectiveSellPrice() * batches;
            p.batches += batches;
            // Reports any remainder. sell reports a remainder only when it is below one batch.
            if (left > 0) p.waiting.put(se.displayName(), new int[]{left, bs});
        }
        p.gross = (long) Math.floor(gross);
        // Uses the same floor rounding as sell, but with the tax rate the caller supplies.
        long tax = (long) Math.floor(p.gross * Math.max(0D, taxPercent) / 100D);
        p.net = Math.max(0L, p.gross - tax);
        return p;
    }

    /** Сколько система даст за стек. */
    public static long previewSell(ItemStack stack) {
        // A null stack gives 0, since preview skips null entries.
        return preview(Collections.singletonList(stack), EcoConfig.marketTaxPercent).net;
    }

    public static boolean isSellable(ItemStack stack) {
        return isSellable(stack, ShopList.get());
    }

    public static boolean isSellable(ItemStack stack, ShopList shop) {
        ShopEntry se = shop.find(stack);
        return se != null && se.canSell();
    }

    public static boolean isAdminContext(EntityPlayer p) {
        // Delegates to Perms.isAdmin.
        return Perms.isAdmin(p);
    }
}
