package com.drararia.integration;

import com.drararia.economy.EconomyManager;
import com.drararia.economy.IEconomy;
import com.drararia.shop.ShopEntry;
import com.drararia.shop.ShopList;

import java.util.UUID;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;

/**
 * Точка доступа для внешних модов.
 *
 * Типовой сценарий интеграции:
 * <pre>
 * long coins = DraraRiaApi.getBalance(player);
 * if (coins >= price) {
 *     DraraRiaApi.take(player.getUniqueID(), price);
 * }
 * </pre>
 */
public final class DraraRiaApi {

    private DraraRiaApi() {}

    /** Баланс игрока. */
    public static long getBalance(UUID player) {
        return EconomyManager.get(player);
    }

    /** Баланс по живому игроку. */
    public static long getBalance(EntityPlayer player) {
        return EconomyManager.getBalance(player);
    }

    /** Начислить монеты игроку. */
    public static void give(UUID player, long amount) {
        EconomyManager.give(player, amount);
    }

    /** Списать монеты. {@code true} если хватило, {@code false} — отказ. */
    public static boolean take(UUID player, long amount) {
        // Returns false if there was not enough money; callers must check the result before giving
        // the goods.
        return EconomyManager.take(player, amount);
    }

    /** Подключить внешнюю экономику. */
    public static void registerEconomy(IEconomy economy) {
        EconomyManager.setProvider(economy);
    }

    /** Действующая цена продажи «за единицу». 0 = не продаётся. */
    public static double getSellPrice(ItemStack stack) {
        ShopEntry e = ShopList.get().find(stack);
        // Null entry and a ban on selling are treated the same way: price 0.
        return e == null || !e.canSell() ? 0 : e.getUnitPrice();
    }

    /** Размер пачки предмета для продажи (0 = не продаётся). */
    public static int getBatch(ItemStack stack) {
        ShopEntry e = ShopList.get().find(stack);
        return e == null || !e.canSell() ? 0 : e.batchSize();
    }

    /** Цена ОДНОЙ пачки. 0 = не продаётся. */
    public static double getBatchPrice(ItemStack stack) {
        ShopEntry e = ShopList.get().find(stack);
        return e == null || !e.canSell() ? 0 : e.getEffectiveSellPrice();
    }

    /** Цена покупки предмета (0 = не продаётся). */
    public static double getBuyPrice(ItemStack stack) {
        ShopEntry e = ShopList.get().find(stack);
        // Unlike the sale getters, canSell is not checked here: the buy price is returned even for
        // an item that cannot be sold.
        return e == null ? 0 : e.buyPrice;
    }

    /** Задать/обновить запись магазина из кода (сохраняется сразу). */
    public static void setPrice(ItemStack stack, double sellPrice, double buyPrice) {
        // The write goes to disk on every call, so bulk changes through this method cost one save
        // each.
        ShopList.get().put(stack, sellPrice, buyPrice);
        ShopList.get().save();
    }

    /** Задать цену одной пачки и размер пачки (для продажи пачками). */
    public static void setBatchPrice(ItemStack stack, int batch, double price) {
        ShopList.get().putBatch(stack, batch, price);
        ShopList.get().save();
    }
}
