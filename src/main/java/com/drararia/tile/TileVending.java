/*
 * Runs a vending block: slot 0 holds a sample, slots 1–27 hold stock, and buy() charges the buyer
 * through EconomyManager and hands out amount items. It credits the owner's till minus a
 * configurable tax, updates buyer stats, logs the sale and notifies the owner. Stock enters only
 * from the block's back side through backInsert, while a null facing gets the readOnly view;
 * func_180461_b refuses side extraction for every slot. Changes clients must see go through
 * markDirtyAndSync, and func_189515_b/func_145839_a carry the whole state, reused for update
 * packets and for the item tag written on break.
 */
package com.drararia.tile;

import com.drararia.block.BlockVending;
import com.drararia.config.EcoConfig;
import com.drararia.economy.EconomyManager;
import com.drararia.economy.PlayerStats;
import com.drararia.economy.StatsStore;
import com.drararia.util.ChatUtil;
import com.drararia.util.DataStore;
import com.drararia.util.Fmt;
import com.drararia.util.Perms;
import com.drararia.util.PlayerUtil;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.inventory.ISidedInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.play.server.SPacketUpdateTileEntity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentString;
import net.minecraft.world.World;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.items.CapabilityItemHandler;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

/**
 * Торговый автомат: образец в слоте 0 и 27 слотов запаса.
 * Покупатель платит серверной валютой и сразу получает товар.
 * Владельцу в кассу идёт цена за вычетом комиссии.
 */
public class TileVending extends TileEntity implements ISidedInventory {

    /**
     * SIZE is 27 + 1 = 28, so the stock occupies indices 1 through 27.
     */
    public static final int SAMPLE = 0;
    public static final int STOCK_START = 1;
    public static final int STOCK_SIZE = 9 * 3;
    public static final int SIZE = STOCK_SIZE + 1;

    public enum BuyStatus { OK, NOT_CONFIGURED, OUT_OF_STOCK, NO_MONEY, DISABLED, NO_SPACE }

    /** Итог покупки. */
    public static class BuyResult {
        /**
         * DISABLED and NOT_CONFIGURED results keep these defaults. price, amount and itemName are
         * filled only once configuration passes, and balance only on NO_MONEY or after a sale.
         */
        public BuyStatus status = BuyStatus.OK;
        public long price;
        public long balance;
        public int amount;
        public String itemName = "";
    }

    /**
     * Only func_70296_d runs here, not markDirtyAndSync, so handler-driven stock changes do not
     * send the block update that buy() sends.
     */
    private final ItemStackHandler inventory = new ItemStackHandler(SIZE) {
        @Override
        protected void onContentsChanged(int slot) {
            TileVending.this.func_70296_d();
        }
    };
    /**
     * getCapability returns backInsert only for backSide() and readOnly only for a null facing.
     */
    private final IItemHandler backInsert = new InsertOnlyHandler(inventory, false, STOCK_START);
    private final IItemHandler readOnly = new ReadOnlyHandler(inventory);

    @Nullable private UUID owner;
    private String ownerName = "";
    /**
     * These literals are replaced by the EcoConfig defaults in the constructor.
     */
    private long price = 100;
    private int amount = 1;
    /**
     * storedMoney collects payouts until withdraw empties it, while earnedTotal is a lifetime sum
     * that is never reset.
     */
    private long storedMoney;
    private long soldTotal;
    private long earnedTotal;
    private boolean adminShop;
    /**
     * harvested is not written to NBT, so it reads false again after a load or on a client.
     */
    private boolean harvested;

    public TileVending() {
        price = EcoConfig.vendingDefaultPrice;
        amount = EcoConfig.vendingDefaultAmount;
    }

    public ItemStackHandler getInventory() { return inventory; }
    public ItemStack getSample() { return inventory.getStackInSlot(SAMPLE); }
    @Nullable public UUID getOwner() { return owner; }
    public String getOwnerName() { return ownerName == null ? "" : ownerName; }
    public long getPrice() { return price; }
    public int getAmount() { return amount; }
    public long getStoredMoney() { return storedMoney; }
    public long getSoldTotal() { return soldTotal; }
    public long getEarnedTotal() { return earnedTotal; }
    public boolean isAdminShop() { return adminShop; }

    public boolean isHarvested() { return harvested; }

    public void setHarvested(boolean harvested) {
        this.harvested = harvested;
    }

    public void setOwner(@Nullable UUID owner, String ownerName) {
        this.owner = owner;
        this.ownerName = ownerName == null ? "" : ownerName;
        markDirtyAndSync();
    }

    public void setAdminShop(boolean adminShop) {
        this.adminShop = adminShop;
        markDirtyAndSync();
    }

    public void configure(long price, int amount) {
        // Clamping, for example: a price of -5 becomes 0, and a price above vendingMaxPrice
        // becomes that maximum. An amount of 0 becomes 1 and 1000 becomes 512. A price of 0 leaves
        // buy() reporting NOT_CONFIGURED.
        this.price = Math.max(0, Math.min(price, EcoConfig.vendingMaxPrice));
        this.amount = Math.max(1, Math.min(amount, 512));
        markDirtyAndSync();
    }

    public boolean isOwner(EntityPlayer player) {
        // With owner null no player counts as owner.
        return player != null && owner != null && owner.equals(player.func_110124_au());
    }

    public boolean canAccess(EntityPlayer player) {
        if (player == null) return false;
        if (isOwner(player)) return true;
        // Admins reach a private machine only while EcoConfig.adminsOpenPrivate is set.
        return EcoConfig.adminsOpenPrivate && Perms.isAdmin(player);
    }

    public boolean canBreak(EntityPlayer player) {
        if (player == null) return false;
        // Any player may break an unowned machine; for an owned one the rule matches canAccess.
        return owner == null || isOwner(player) || EcoConfig.adminsOpenPrivate && Perms.isAdmin(player);
    }

    /** Задняя сторона — противоположная фасаду блока; через неё загружают запас. */
    public EnumFacing backSide() {
        // With no field_145850_b, or with something other than BlockVending at field_174879_c,
        // SOUTH is assumed.
        if (field_145850_b == null) return EnumFacing.SOUTH;
        IBlockState state = field_145850_b.func_180495_p(field_174879_c);
        if (state.func_177230_c() instanceof BlockVending) {
            return state.func_177229_b(BlockVending.FACING).func_176734_d();
        }
        return EnumFacing.SOUTH;
    }

    public int countStock() {
        ItemStack sample = getSample();
        if (sample.func_190926_b()) return 0;
        int total = 0;
        for (int i = STOCK_START; i < SIZE; i++) {
            ItemStack stack = inventory.getStackInSlot(i);
            // Only stacks matching the sample count toward stock. Other items in stock slots are
            // neither counted nor sold.
            if (matches(sample, stack)) total += stack.func_190916_E();
        }
        return total;
    }

    private static boolean matches(ItemStack sample, ItemStack stack) {
        if (sample.func_190926_b() || stack.func_190926_b()) return false;
        if (sample.func_77973_b() != stack.func_77973_b()) return false;
        if (sample.func_77952_i() != stack.func_77952_i()) return false;
        // String.valueOf даёт "null" для стаков без NBT, так что такие стаки тоже считаются равными.
        return String.valueOf(sample.func_77978_p()).equals(String.valueOf(stack.func_77978_p()));
    }

    /** Покупка одной порции на фиксированное количество. */
    public BuyResult buy(EntityPlayerMP buyer) {
        BuyResult result = new BuyResult();
        if (!EcoConfig.vendingEnabled) {
            result.status = BuyStatus.DISABLED;
            return result;
        }
        ItemStack sample = getSample();
        // amount is clamped by configure but read from NBT unclamped, so the amount check still
        // guards against loaded values.
        if (sample.func_190926_b() || price <= 0 || amount <= 0) {
            result.status = BuyStatus.NOT_CONFIGURED;
            return result;
        }
        result.price = price;
        result.amount = amount;
        result.itemName = sample.func_82833_r();

        // An admin shop skips the stock check entirely and never draws from its slots.
        if (!adminShop && countStock() < amount) {
            result.status = BuyStatus.OUT_OF_STOCK;
            return result;
        }
        // Money is taken only after stock is confirmed, so the stock loop below has at least
        // amount matching items to cover the sale.
        if (!EconomyManager.take(buyer.func_110124_au(), price)) {
            result.status = BuyStatus.NO_MONEY;
            result.balance = EconomyManager.get(buyer.func_110124_au());
            return result;
        }

        // Выдаём товар: админ-магазин копирует образец, обычный берёт из запаса.
        int left = amount;
        if (adminShop) {
            // Output is split by max stack size: for amount 100 and a max of 64, the loop gives 64
            // and then 36.
            while (left > 0) {
                ItemStack give = sample.func_77946_l();
                give.func_190920_e(Math.min(left, sample.func_77976_d()));
                PlayerUtil.giveOrDrop(buyer, give);
                left -= give.func_190916_E();
            }
        } else {
            for (int i = STOCK_START; i < SIZE && left > 0; i++) {
                ItemStack stack = inventory.getStackInSlot(i);
                if (!matches(sample, stack)) continue;
                // For example, with left at 10 and a slot holding 6, the buyer gets 6, the slot is
                // emptied, and 4 are taken from the next matching slot.
                int take = Math.min(left, stack.func_190916_E());
                ItemStack give = stack.func_77946_l();
                give.func_190920_e(take);
                PlayerUtil.giveOrDrop(buyer, give);
                ItemStack rest = stack.func_77946_l();
                rest.func_190920_e(stack.func_190916_E() - take);
                // The remainder is built from a copy and written back through setStackInSlot, so
                // onContentsChanged runs. A zero count stores the empty constant instead.
                inventory.setStackInSlot(i, rest.func_190916_E() <= 0 ? ItemStack.field_190927_a : rest);
                left -= take;
            }
        }

        // With price 250 and a tax of 5.0, floor(12.5) gives a tax of 12 and a payout of 238. A
        // negative percent counts as 0. Above 100 percent the tax exceeds the price and the payout
        // clamps to 0.
        long tax = (long) Math.floor(price * Math.max(0.0, EcoConfig.vendingTaxPercent) / 100.0);
        long payout = Math.max(0, price - tax);
        if (!adminShop) {
            storedMoney += payout;
            earnedTotal += payout;
        }
        // soldTotal counts items, not sales, and grows for admin shops too.
        soldTotal += amount;
        markDirtyAndSync();

        PlayerStats buyerStats = StatsStore.get(buyer.func_110124_au());
        buyerStats.totalSpent += price;
        StatsStore.markDirty();

        result.balance = EconomyManager.get(buyer.func_110124_au());
        log(buyer, result);
        notifyOwner(buyer, payout);
        return result;
    }

    private void notifyOwner(EntityPlayerMP buyer, long payout) {
        // Returning here also skips the big-sale broadcast, so admin shops and unowned machines
        // never announce.
        if (adminShop || owner == null) return;
        EntityPlayerMP ownerPlayer = PlayerUtil.online(owner);
        // An owner buying from their own machine gets no message.
        if (ownerPlayer != null && !ownerPlayer.func_110124_au().equals(buyer.func_110124_au())) {
            ChatUtil.send(ownerPlayer, "&a" + buyer.func_70005_c_() + " купил у тебя &f"
                    + getSample().func_82833_r() + " x" + amount
                    + " &7-> &e" + Fmt.money(payout) + " &7(в кассе: " + Fmt.money(storedMoney) + ")");
        }
        // The announcement threshold is compared with the gross price, not the payout.
        if (EcoConfig.vendingAnnounceBig && price >= EcoConfig.vendingAnnounceThreshold) {
            ChatUtil.broadcast("&e" + buyer.func_70005_c_() + " купил " + getSample().func_82833_r()
                    + " x" + amount + " за " + Fmt.money(price));
        }
    }

    private void log(EntityPlayerMP buyer, BuyResult result) {
        // Each sale opens sales.log in append mode and closes it again. Any exception is
        // swallowed, so a failed write never undoes a completed sale.
        if (!EcoConfig.vendingLogSales) return;
        Writer writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(DataStore.file("sales.log"), true), StandardCharsets.UTF_8);
            // Each line is UTF-8 with a CRLF ending, and the dimension shows "?" when
            // field_145850_b is null.
            writer.write("[" + Fmt.timestamp(System.currentTimeMillis()) + "] "
                    + buyer.func_70005_c_() + " -> " + (adminShop ? "ADMIN" : getOwnerName())
                    + " : " + result.itemName + " x" + result.amount + " за " + result.price
                    + " @ " + field_174879_c.func_177958_n() + "," + field_174879_c.func_177956_o() + ","
                    + field_174879_c.func_177952_p() + " dim "
                    + (field_145850_b == null ? "?" : field_145850_b.field_73011_w.getDimension()) + "\r\n");
        } catch (Exception ignored) {
        } finally {
            if (writer != null) try { writer.close(); } catch (Exception ignored) {}
        }
    }

    public long withdraw(EntityPlayerMP player) {
        // An empty till or a player without access gets 0 and nothing changes; otherwise the whole
        // till is paid out at once.
        if (storedMoney <= 0 || !canAccess(player)) return 0;
        long amountOut = storedMoney;
        // The till is zeroed before EconomyManager.give runs.
        storedMoney = 0;
        EconomyManager.give(player.func_110124_au(), amountOut);
        markDirtyAndSync();
        return amountOut;
    }

    public void markDirtyAndSync() {
        func_70296_d();
        // Only where field_72995_K is false is func_184138_a called, with identical old and new
        // state and flag 3. The packet from func_189518_D_ then carries the full tag.
        if (field_145850_b != null && !field_145850_b.field_72995_K) {
            IBlockState state = field_145850_b.func_180495_p(field_174879_c);
            field_145850_b.func_184138_a(field_174879_c, state, state, 3);
        }
    }

    @Override
    public NBTTagCompound func_189515_b(NBTTagCompound compound) {
        super.func_189515_b(compound);
        compound.func_74782_a("Inventory", inventory.serializeNBT());
        // Owner is written only when set; func_145839_a turns its absence back into null.
        if (owner != null) compound.func_186854_a("Owner", owner);
        compound.func_74778_a("OwnerName", ownerName == null ? "" : ownerName);
        compound.func_74772_a("Price", price);
        compound.func_74768_a("Amount", amount);
        compound.func_74772_a("Money", storedMoney);
        compound.func_74772_a("Sold", soldTotal);
        compound.func_74772_a("Earned", earnedTotal);
        compound.func_74757_a("AdminShop", adminShop);
        return compound;
    }

    @Override
    public void func_145839_a(NBTTagCompound compound) {
        super.func_145839_a(compound);
        if (compound.func_74764_b("Inventory")) inventory.deserializeNBT(compound.func_74775_l("Inventory"));
        owner = compound.func_186855_b("Owner") ? compound.func_186857_a("Owner") : null;
        ownerName = compound.func_74779_i("OwnerName");
        // Only Price and Amount are checked with func_74764_b, falling back to the EcoConfig
        // defaults; Money, Sold and Earned are read directly.
        price = compound.func_74764_b("Price") ? compound.func_74763_f("Price") : EcoConfig.vendingDefaultPrice;
        amount = compound.func_74764_b("Amount") ? compound.func_74762_e("Amount") : EcoConfig.vendingDefaultAmount;
        storedMoney = compound.func_74763_f("Money");
        soldTotal = compound.func_74763_f("Sold");
        earnedTotal = compound.func_74763_f("Earned");
        adminShop = compound.func_74767_n("AdminShop");
    }

    /** NBT для выпадающего при сломе предмета: всё состояние, но без координат. */
    public NBTTagCompound writeItemTag() {
        // Removing "x", "y" and "z" leaves inventory, owner, price and money in a tag that can be
        // applied at another position.
        NBTTagCompound tag = func_189515_b(new NBTTagCompound());
        tag.func_82580_o("x");
        tag.func_82580_o("y");
        tag.func_82580_o("z");
        return tag;
    }

    @Override
    public NBTTagCompound func_189517_E_() {
        // The update tag is the full save tag, including inventory and stored money.
        return func_189515_b(new NBTTagCompound());
    }

    @Nullable
    @Override
    public SPacketUpdateTileEntity func_189518_D_() {
        return new SPacketUpdateTileEntity(field_174879_c, 3, func_189517_E_());
    }

    @Override
    public void onDataPacket(NetworkManager net, SPacketUpdateTileEntity pkt) {
        // Clients rebuild all fields by re-running the same loader used for saves.
        func_145839_a(pkt.func_148857_g());
    }

    @Override
    public boolean shouldRefresh(World world, BlockPos pos, IBlockState oldState, IBlockState newState) {
        // A change of state alone, such as a new facing, keeps this tile and its inventory; only a
        // different block replaces it.
        return oldState.func_177230_c() != newState.func_177230_c();
    }

    @Override
    public boolean hasCapability(Capability<?> capability, @Nullable EnumFacing facing) {
        if (capability == CapabilityItemHandler.ITEM_HANDLER_CAPABILITY) {
            // A null facing and the back side report the capability; every other side reports
            // none.
            return facing == null || facing == backSide();
        }
        return super.hasCapability(capability, facing);
    }

    @Override
    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T getCapability(Capability<T> capability, @Nullable EnumFacing facing) {
        if (capability == CapabilityItemHandler.ITEM_HANDLER_CAPABILITY) {
            if (facing == null) return (T) CapabilityItemHandler.ITEM_HANDLER_CAPABILITY.cast(readOnly);
            if (facing == backSide()) return (T) CapabilityItemHandler.ITEM_HANDLER_CAPABILITY.cast(backInsert);
            return null;
        }
        return super.getCapability(capability, facing);
    }

    @Override
    public int[] func_180463_a(EnumFacing side) {
        // The back side gets slots 1 through 27, and sample slot 0 is never listed.
        if (side != backSide()) return new int[0];
        int[] slots = new int[STOCK_SIZE];
        for (int i = 0; i < STOCK_SIZE; i++) slots[i] = STOCK_START + i;
        return slots;
    }

    @Override
    public boolean func_180462_a(int index, ItemStack stack, EnumFacing direction) {
        return index >= STOCK_START && direction == backSide();
    }

    @Override
    public boolean func_180461_b(int index, ItemStack stack, EnumFacing direction) {
        // Автоматический вывод из автомата запрещён.
        return false;
    }

    @Override
    public int func_70302_i_() {
        return SIZE;
    }

    @Override
    public boolean func_191420_l() {
        for (int i = 0; i < SIZE; i++) {
            if (!inventory.getStackInSlot(i).func_190926_b()) return false;
        }
        return true;
    }

    @Override
    public ItemStack func_70301_a(int index) {
        // Out-of-range indices return the empty constant instead of throwing.
        return index < 0 || index >= SIZE ? ItemStack.field_190927_a : inventory.getStackInSlot(index);
    }

    @Override
    public ItemStack func_70298_a(int index, int count) {
        if (index < 0 || index >= SIZE) return ItemStack.field_190927_a;
        ItemStack stack = inventory.getStackInSlot(index);
        if (stack.func_190926_b()) return ItemStack.field_190927_a;
        ItemStack taken = stack.func_77979_a(count);
        // The stack is set back afterwards so the handler registers the change, with the empty
        // constant when it is used up.
        inventory.setStackInSlot(index, stack.func_190926_b() ? ItemStack.field_190927_a : stack);
        func_70296_d();
        return taken;
    }

    @Override
    public ItemStack func_70304_b(int index) {
        if (index < 0 || index >= SIZE) return ItemStack.field_190927_a;
        ItemStack stack = inventory.getStackInSlot(index);
        // func_70296_d is not called here, but setStackInSlot still reaches onContentsChanged,
        // which calls it.
        inventory.setStackInSlot(index, ItemStack.field_190927_a);
        return stack;
    }

    @Override
    public void func_70299_a(int index, ItemStack stack) {
        if (index < 0 || index >= SIZE) return;
        inventory.setStackInSlot(index, stack);
        func_70296_d();
    }

    @Override
    public int func_70297_j_() {
        return 64;
    }

    @Override
    public boolean func_70300_a(EntityPlayer player) {
        // Only players passing canAccess are allowed, and their func_174818_b value must not
        // exceed 64.
        return canAccess(player) && player.func_174818_b(field_174879_c) <= 64;
    }

    @Override
    public void func_174889_b(EntityPlayer player) {
    }

    @Override
    public void func_174886_c(EntityPlayer player) {
    }

    @Override
    public boolean func_94041_b(int index, ItemStack stack) {
        return true;
    }

    @Override
    public int func_174887_a_(int id) {
        return 0;
    }

    @Override
    public void func_174885_b(int id, int value) {
    }

    @Override
    public int func_174890_g() {
        return 0;
    }

    @Override
    public void func_174888_l() {
        // Each slot is cleared through the handler, so onContentsChanged fires once per slot
        // before the final call.
        for (int i = 0; i < SIZE; i++) inventory.setStackInSlot(i, ItemStack.field_190927_a);
        func_70296_d();
    }

    @Override
    public String func_70005_c_() {
        return "container.drararia.vending";
    }

    @Override
    public boolean func_145818_k_() {
        return false;
    }

    @Override
    public ITextComponent func_145748_c_() {
        return new TextComponentString(func_70005_c_());
    }
}
