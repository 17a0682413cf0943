package com.drararia.shop;

import com.drararia.config.EcoConfig;
import com.drararia.util.ItemKey;

import net.minecraft.item.ItemStack;

/**
 * Позиция прайс-листа.
 */
public class ShopEntry {

    /** Ключ предмета: "ns:id@meta" или "ns:id@-1" для любой меты (SNBT опционален). */
    public String key = "minecraft:air@-1";
    /** Количество предметов в одной партии (по умолчанию 1). */
    public int batch = 1;
    /** Цена продажи партии. 0 = продажа недоступна. */
    public double sellPrice;
    /** Цена покупки партии. Если больше нуля, этот предмет можно купить. */
    public double buyPrice;
    /** Позиция включена. */
    public boolean enabled = true;
    /** Категория для торговой страницы. */
    public String category = "";
    /** ID требуемого квеста. */
    public String requiredQuest = "";
    /** Дневной лимит продажи на одного игрока для этого предмета. 0 = без лимита. */
    public int dailySellLimit;
    /** Цена в прайс-листе не меняется, если выключено. */
    public boolean dynamic = true;
    /** Счётчик продаж для динамической цены. */
    public long soldTotal;
    /** Время последней рыночной регенерации (мс). */
    public long lastRecovery;

    /**
     * Transient, so Gson neither saves nor loads these; invalidate must be called after key
     * changes.
     */
    private transient ItemKey cachedKey;
    private transient ItemStack cachedStack;

    public ShopEntry() {}

    public ShopEntry(String key, double sellPrice, double buyPrice) {
        this.key = key;
        this.sellPrice = sellPrice;
        this.buyPrice = buyPrice;
    }

    public static ShopEntry batch(String key, int batch, double sellPrice) {
        ShopEntry e = new ShopEntry(key, sellPrice, 0D);
        e.batch = Math.max(1, batch);
        return e;
    }

    public ItemKey itemKey() {
        if (cachedKey == null) cachedKey = ItemKey.parse(key);
        return cachedKey;
    }

    public void invalidate() {
        cachedKey = null;
        cachedStack = null;
    }

    /** Стэк для отображения (с NBT, если задан). */
    public ItemStack displayStack() {
        if (cachedStack == null) cachedStack = itemKey().toStack(1);
        return cachedStack;
    }

    public String displayName() {
        ItemStack s = displayStack();
        // An empty stack, such as an unknown item, shows the raw key as its name.
        if (s.func_190926_b()) return key;
        return s.func_82833_r();
    }

    public int batchSize() {
        return batch < 1 ? 1 : batch;
    }

    public boolean canSell() {
        return enabled && sellPrice > 0D;
    }

    public boolean canBuy() {
        return enabled && buyPrice > 0D;
    }

    /**
     * Текущая фактическая стоимость партии — базовая цена скорректирована
     * динамическим множителем и множителем рынка.
     */
    public double getEffectiveSellPrice() {
        // A zero or negative multiplier in the config counts as 1.
        double marketMult = EcoConfig.priceMultiplier <= 0D ? 1D : EcoConfig.priceMultiplier;
        if (!dynamic || !EcoConfig.dynamicPricingEnabled || sellPrice <= 0D) {
            return sellPrice * marketMult;
        }
        // Recovery is applied before the price is read, so just reading the price can lower
        // soldTotal.
        applyRecovery();
        double factor = dynamicFactor();
        return sellPrice * factor * marketMult;
    }

    /** Множитель спроса: линейно падает с числом проданного, но не ниже минимального. */
    private double dynamicFactor() {
        double perItem = Math.max(0D, EcoConfig.dynamicPriceDecayPerItem);
        // Example: 100 sold at 0.002 per item gives factor 0.8, unless the configured minimum is
        // higher.
        double factor = 1D - soldTotal * perItem;
        double min = Math.max(0D, Math.min(1D, EcoConfig.dynamicPriceMinFactor));
        if (factor < min) factor = min;
        return factor;
    }

    /** Стоимость одной единицы предмета при текущей (динамической) цене. */
    public double getUnitPrice() {
        return getEffectiveSellPrice() / batchSize();
    }

    public double getEffectiveBuyPrice() {
        if (!dynamic || !EcoConfig.dynamicPricingEnabled || buyPrice <= 0D || sellPrice <= 0D) {
            return buyPrice;
        }
        // Чем сильнее упала цена продажи, тем дороже покупка: множитель 2 − sellFactor в пределах [1, 2].
        applyRecovery();
        double sellFactor = dynamicFactor();
        double buyFactor = 2D - sellFactor;
        if (buyFactor < 1D) buyFactor = 1D;
        if (buyFactor > 2D) buyFactor = 2D;
        return buyPrice * buyFactor;
    }

    /**
     * Учёт продажи для динамической цены; цена постепенно восстанавливается по времени.
     */
    public void onSold(int items) {
        if (!dynamic || !EcoConfig.dynamicPricingEnabled) return;
        applyRecovery();
        soldTotal += items;
    }

    private void applyRecovery() {
        long now = System.currentTimeMillis();
        // The first call only starts the clock and recovers nothing.
        if (lastRecovery == 0L) { lastRecovery = now; return; }
        double hours = (now - lastRecovery) / 3_600_000D;
        if (hours <= 0D) return;
        double perItem = Math.max(1e-9, EcoConfig.dynamicPriceDecayPerItem);
        // Recovery per hour is converted into a count of items; with decay 0.002 and recovery 0.1
        // per hour, 50 items come back each hour.
        double recoveredItems = hours * Math.max(0D, EcoConfig.dynamicPriceRecoveryPerHour) / perItem;
        // lastRecovery moves forward only once a whole item has come back, so partial hours add up
        // instead of being lost.
        if (recoveredItems >= 1D) {
            soldTotal = Math.max(0L, soldTotal - (long) recoveredItems);
            lastRecovery = now;
        }
    }

    /**
     * Transient caches are not copied; the copy builds them again when first used.
     */
    public ShopEntry copy() {
        ShopEntry e = new ShopEntry(key, sellPrice, buyPrice);
        e.batch = batch;
        e.enabled = enabled;
        e.category = category;
        e.requiredQuest = requiredQuest;
        e.dailySellLimit = dailySellLimit;
        e.dynamic = dynamic;
        e.soldTotal = soldTotal;
        e.lastRecovery = lastRecovery;
        return e;
    }
}
