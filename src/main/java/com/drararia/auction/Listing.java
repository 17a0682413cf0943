package com.drararia.auction;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.JsonToNBT;
import net.minecraft.nbt.NBTTagCompound;

/**
 * Лот аукциона: товар продавца, выставленный из ларька,
 * с количеством и ценой за штуку.
 */
public class Listing {

    public long id;
    /** UUID продавца */
    public String seller = "";
    /** Имя продавца на момент выставления */
    public String sellerName = "";

    /** Шаблон предмета и его NBT (кол-во храним отдельно) */
    public String itemNbt = "";
    public int count;
    /** Цена за один предмет */
    public double pricePerItem;

    /** Когда выставлено — для сортировки "свежее" и сроков хранения */
    public long created = System.currentTimeMillis();

    /** Измерение и позиция родительского ларька — чтобы вернуть предметы при снятии */
    public int dim;
    public long pos;

    /**
     * transient keeps the parsed stack out of the JSON; after loading, invalidate forces a
     * re-parse from itemNbt.
     */
    private transient ItemStack cached;

    public static Listing of(ItemStack stack, int count, double price, String seller, String sellerName, int dim, long pos) {
        Listing listing = new Listing();
        // The template is stored with count 1; the real quantity lives only in count.
        ItemStack single = stack.func_77946_l();
        single.func_190920_e(1);
        listing.itemNbt = single.func_77955_b(new NBTTagCompound()).toString();
        listing.count = count;
        listing.pricePerItem = price;
        listing.seller = seller;
        listing.sellerName = sellerName;
        listing.dim = dim;
        listing.pos = pos;
        return listing;
    }

    /** Шаблон товара (один предмет), разобранный из NBT и закэшированный; пустой стак при ошибке. */
    public ItemStack stack() {
        if (cached == null) {
            try {
                NBTTagCompound tag = JsonToNBT.func_180713_a(itemNbt);
                cached = new ItemStack(tag);
            } catch (Exception e) {
                // A parse failure caches the empty stack, so the same bad NBT is not parsed again
                // until invalidate.
                cached = ItemStack.field_190927_a;
            }
        }
        return cached;
    }

    public void invalidate() {
        cached = null;
    }

    public String displayName() {
        ItemStack stack = stack();
        return stack.func_190926_b() ? "?" : stack.func_82833_r();
    }

    /** Совпадает ли с уже выставленным лотом — для слияния одинаковых стаков. */
    public boolean matches(ItemStack other, double price, String seller) {
        if (!this.seller.equals(seller)) return false;
        // Prices within 0.0001 count as equal, so small floating-point drift still merges.
        if (Math.abs(pricePerItem - price) > 0.0001) return false;
        ItemStack mine = stack();
        if (mine.func_190926_b() || other.func_190926_b()) return false;
        if (mine.func_77973_b() != other.func_77973_b()) return false;
        if (mine.func_77952_i() != other.func_77952_i()) return false;
        // Compares tags as strings; both null gives "null" on each side, so items without NBT
        // match.
        return String.valueOf(mine.func_77978_p()).equals(String.valueOf(other.func_77978_p()));
    }

    /** Цена за amount предметов, округлённая вверх. */
    public long totalPrice(int amount) {
        // Rounded up, e.g. 3 items at 0.35 gives 1.05, which becomes 2.
        return (long) Math.ceil(pricePerItem * amount);
    }
}
