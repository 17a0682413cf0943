/*
 * Holds a 27-slot vendor stock together with its owner, unit price and running sale and earning
 * totals, and decides who may open or break the block. Every stock change goes through the inner
 * ItemStackHandler, whose change hook calls func_70296_d, so the ISidedInventory methods and the
 * capability wrappers share one backing store. Automation reaches the stock only through the face
 * returned by backSide: the capability path gives that face an insert wrapper and the null side a
 * read-only wrapper, while the sided-inventory path lists slots only for that face and refuses
 * extraction. One NBT writer and reader pair serves saving as well as the client update tag and
 * packet.
 */
package com.drararia.tile;

import com.drararia.block.BlockVendor;
import com.drararia.config.EcoConfig;
import com.drararia.util.Perms;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.ISidedInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.play.server.SPacketUpdateTileEntity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ITickable;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentString;
import net.minecraft.world.World;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.items.CapabilityItemHandler;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

/** Торговый блок на 27 ячеек. */
public class TileVendor extends TileEntity implements ISidedInventory, ITickable {

    public static final int SIZE = 27;

    /**
     * ItemStackHandler calls onContentsChanged from its own mutators such as setStackInSlot, so
     * code below that writes through it gets func_70296_d without calling it.
     */
    private final ItemStackHandler inventory = new ItemStackHandler(SIZE) {
        @Override
        protected void onContentsChanged(int slot) {
            TileVendor.this.func_70296_d();
        }
    };

    /**
     * Both wrappers view this same inventory; backInsert is what the back face receives, readOnly
     * what a null facing receives.
     */
    private final IItemHandler backInsert = new InsertOnlyHandler(inventory, false);
    private final IItemHandler readOnly = new ReadOnlyHandler(inventory);

    /**
     * Null means unowned, which lets canBreak pass for any non-null player.
     */
    @Nullable private UUID owner;
    private String ownerName = "";
    private double price = 1.0D;
    private long soldTotal;
    private long earnedTotal;

    private int syncTick;

    // --- данные ---
    public ItemStackHandler getInventory() { return inventory; }
    @Nullable public UUID getOwner() { return owner; }
    public String getOwnerName() { return ownerName == null ? "" : ownerName; }
    public double getPrice() { return price; }
    /**
     * Negative prices are clamped, so setPrice(-3.5) stores 0.0; unlike setOwner this only calls
     * func_70296_d and sends no block update.
     */
    public void setPrice(double price) { this.price = Math.max(0, price); func_70296_d(); }
    public long getSoldTotal() { return soldTotal; }
    public long getEarnedTotal() { return earnedTotal; }

    public void addSale(int n, long money) {
        soldTotal += n;
        earnedTotal += money;
        func_70296_d();
    }

    /**
     * A null name is stored as an empty string, and markDirtyAndSync pushes the change so clients
     * see the new owner.
     */
    public void setOwner(@Nullable UUID uuid, String name) {
        this.owner = uuid;
        this.ownerName = name == null ? "" : name;
        markDirtyAndSync();
    }

    public boolean isOwner(EntityPlayer player) {
        return player != null && owner != null && owner.equals(player.func_110124_au());
    }

    public boolean canAccess(EntityPlayer player) {
        if (player == null) return false;
        if (isOwner(player)) return true;
        // Admin access needs both the EcoConfig.adminsOpenPrivate switch and Perms.isAdmin; with
        // the switch off only the owner gets in.
        return EcoConfig.adminsOpenPrivate && Perms.isAdmin(player);
    }

    public boolean canBreak(EntityPlayer player) {
        if (player == null) return false;
        // Same rule as canAccess, except that any player may break an unowned vendor.
        return owner == null || isOwner(player)
                || (EcoConfig.adminsOpenPrivate && Perms.isAdmin(player));
    }

    /** Сторона приёма предметов (противоположная лицевой стороне блока). */
    public EnumFacing backSide() {
        // Without a world, and below when the block here is not a BlockVendor, SOUTH is the
        // fallback face.
        if (field_145850_b == null) return EnumFacing.SOUTH;
        IBlockState st = field_145850_b.func_180495_p(this.field_174879_c);
        if (st.func_177230_c() instanceof BlockVendor) {
            // Passes the block's FACING value through func_176734_d; per the doc comment this is
            // the side opposite the front, so a vendor facing NORTH takes items from SOUTH.
            return st.func_177229_b(BlockVendor.FACING).func_176734_d();
        }
        return EnumFacing.SOUTH;
    }

    @Override
    public void func_73660_a() {
        if (field_145850_b == null || field_145850_b.field_72995_K) return;
        if (++syncTick >= 100) {
            syncTick = 0;
        }
    }

    public boolean isEmptyInventory() {
        for (int i = 0; i < inventory.getSlots(); i++) {
            if (!inventory.getStackInSlot(i).func_190926_b()) return false;
        }
        return true;
    }

    public void markDirtyAndSync() {
        func_70296_d();
        // The block update is sent only from a world whose field_72995_K is false, with the
        // current state as both old and new state and flag 3.
        if (field_145850_b != null && !field_145850_b.field_72995_K) {
            IBlockState st = field_145850_b.func_180495_p(field_174879_c);
            field_145850_b.func_184138_a(field_174879_c, st, st, 3);
        }
    }

    // --- NBT ---
    @Override
    public NBTTagCompound func_189515_b(NBTTagCompound compound) {
        super.func_189515_b(compound);
        compound.func_74782_a("Inventory", inventory.serializeNBT());
        // Owner is written only when set, and the reader turns a missing key back into null, so an
        // unowned vendor stays unowned after reload.
        if (owner != null) compound.func_186854_a("Owner", owner);
        compound.func_74778_a("OwnerName", ownerName == null ? "" : ownerName);
        compound.func_74780_a("Price", price);
        compound.func_74772_a("Sold", soldTotal);
        compound.func_74772_a("Earned", earnedTotal);
        return compound;
    }

    @Override
    public void func_145839_a(NBTTagCompound compound) {
        super.func_145839_a(compound);
        // Without an Inventory key the current slot contents are kept, not cleared.
        if (compound.func_74764_b("Inventory")) {
            inventory.deserializeNBT(compound.func_74775_l("Inventory"));
        }
        owner = compound.func_186855_b("Owner") ? compound.func_186857_a("Owner") : null;
        ownerName = compound.func_74779_i("OwnerName");
        // A missing Price falls back to 1.0, the field's starting value.
        price = compound.func_74764_b("Price") ? compound.func_74769_h("Price") : 1.0D;
        soldTotal = compound.func_74763_f("Sold");
        earnedTotal = compound.func_74763_f("Earned");
    }

    @Override
    public NBTTagCompound func_189517_E_() {
        return func_189515_b(new NBTTagCompound());
    }

    @Override
    @Nullable
    public SPacketUpdateTileEntity func_189518_D_() {
        // The packet carries the full saved tag with type 2, and onDataPacket feeds it through the
        // same reader used for saves, so clients get stock, owner, price and totals.
        return new SPacketUpdateTileEntity(this.field_174879_c, 2, func_189517_E_());
    }

    @Override
    public void onDataPacket(NetworkManager net, SPacketUpdateTileEntity pkt) {
        func_145839_a(pkt.func_148857_g());
    }

    @Override
    public boolean shouldRefresh(World world, BlockPos pos, IBlockState oldState, IBlockState newState) {
        // Returning false while the block type stays the same keeps this tile, and its stock, when
        // only the state changes, such as a new FACING.
        return oldState.func_177230_c() != newState.func_177230_c();
    }

    // --- Capabilities: вставка предметов только с задней стороны ---
    @Override
    public boolean hasCapability(Capability<?> capability, @Nullable EnumFacing facing) {
        if (capability == CapabilityItemHandler.ITEM_HANDLER_CAPABILITY) {
            return facing == null || facing == backSide();
        }
        return super.hasCapability(capability, facing);
    }

    @Override
    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T getCapability(Capability<T> capability, @Nullable EnumFacing facing) {
        if (capability == CapabilityItemHandler.ITEM_HANDLER_CAPABILITY) {
            if (facing == null) {
                // A null side gets the read-only view and the back face the insert wrapper; any
                // other face gets null, matching hasCapability.
                return (T) CapabilityItemHandler.ITEM_HANDLER_CAPABILITY.cast(readOnly);
            }
            if (facing == backSide()) {
                return (T) CapabilityItemHandler.ITEM_HANDLER_CAPABILITY.cast(backInsert);
            }
            return null;
        }
        return super.getCapability(capability, facing);
    }

    // --- ISidedInventory ---
    @Override
    public int[] func_180463_a(EnumFacing side) {
        // Faces other than the back see no slots; the back face sees every index 0..26.
        if (side != backSide()) return new int[0];
        int[] slots = new int[SIZE];
        for (int i = 0; i < SIZE; i++) slots[i] = i;
        return slots;
    }

    @Override
    public boolean func_180462_a(int index, ItemStack stack, EnumFacing direction) {
        return direction == backSide();
    }

    @Override
    public boolean func_180461_b(int index, ItemStack stack, EnumFacing direction) {
        // Extraction is refused on every face, so automation can add stock but not remove it.
        return false;
    }

    @Override public int func_70302_i_() { return SIZE; }
    @Override public boolean func_191420_l() { return isEmptyInventory(); }
    @Override public ItemStack func_70301_a(int index) { return index >= 0 && index < SIZE ? inventory.getStackInSlot(index) : ItemStack.field_190927_a; }

    @Override
    public ItemStack func_70298_a(int index, int count) {
        if (index < 0 || index >= SIZE) return ItemStack.field_190927_a;
        ItemStack stack = inventory.getStackInSlot(index);
        if (stack.func_190926_b()) return ItemStack.field_190927_a;
        // func_77979_a takes up to count items off the stored stack itself; the remainder is
        // written back, or field_190927_a when nothing is left, and the taken part is returned.
        ItemStack taken = stack.func_77979_a(count);
        inventory.setStackInSlot(index, stack.func_190926_b() ? ItemStack.field_190927_a : stack);
        func_70296_d();
        return taken;
    }

    @Override
    public ItemStack func_70304_b(int index) {
        if (index < 0 || index >= SIZE) return ItemStack.field_190927_a;
        ItemStack stack = inventory.getStackInSlot(index);
        // func_70296_d still runs here because setStackInSlot fires onContentsChanged.
        inventory.setStackInSlot(index, ItemStack.field_190927_a);
        return stack;
    }

    @Override
    public void func_70299_a(int index, ItemStack stack) {
        if (index < 0 || index >= SIZE) return;
        inventory.setStackInSlot(index, stack);
        func_70296_d();
    }

    @Override public int func_70297_j_() { return 64; }

    @Override
    public boolean func_70300_a(EntityPlayer player) {
        // Requires canAccess and also a func_174818_b value to this position of at most 64.0.
        return canAccess(player) && player.func_174818_b(this.field_174879_c) <= 64.0D;
    }

    @Override public void func_174889_b(EntityPlayer player) { }
    @Override public void func_174886_c(EntityPlayer player) { }
    @Override public boolean func_94041_b(int index, ItemStack stack) { return true; }
    @Override public int func_174887_a_(int id) { return 0; }
    @Override public void func_174885_b(int id, int value) { }
    @Override public int func_174890_g() { return 0; }

    @Override
    public void func_174888_l() {
        for (int i = 0; i < SIZE; i++) inventory.setStackInSlot(i, ItemStack.field_190927_a);
        func_70296_d();
    }

    @Override public String func_70005_c_() { return "container.drararia.vendor"; }
    @Override public boolean func_145818_k_() { return false; }
    @Override public ITextComponent func_145748_c_() { return new TextComponentString(func_70005_c_()); }
}
