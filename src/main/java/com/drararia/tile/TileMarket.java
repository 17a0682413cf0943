/*
 * Runs a market terminal block on the server. Changes to its 18-slot inventory flag a pending
 * sale, and the tick loop sells either soon after a change or on a configured interval. Each sale
 * goes through ShopService with the owner as payee, updates running totals, and either reports to
 * a player or adds to a batched notice for the owner. The owner and config flags gate access,
 * breaking and hopper input. The saved data also serves as the client sync payload, so every saved
 * field reaches clients.
 */
package com.drararia.tile;

import com.drararia.config.EcoConfig;
import com.drararia.shop.SaleResult;
import com.drararia.shop.ShopList;
import com.drararia.shop.ShopService;
import com.drararia.util.ChatUtil;
import com.drararia.util.Fmt;
import com.drararia.util.Perms;
import com.drararia.util.PlayerUtil;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.play.server.SPacketUpdateTileEntity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ITickable;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.items.CapabilityItemHandler;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

/**
 * The terminal. Items placed inside are sold per a price list and the money goes
 * to the terminal's owner. 18 slots, auto-sell periodically.
 */
public class TileMarket extends TileEntity implements ITickable {
    public static final int SIZE = 18;

    private final ItemStackHandler inventory = new ItemStackHandler(SIZE) {
        @Override
        protected void onContentsChanged(int slot) {
            // Any content change marks the block as unsaved and requests a sale; the tick loop
            // acts on that request only when instant selling is on.
            TileMarket.this.func_70296_d();
            TileMarket.this.pendingSale = true;
        }
    };

    /** Open view for hoppers/pipes: insert-only (with sellable filter), no extract. */
    private final IItemHandler automationView =
            new InsertOnlyHandler(inventory, true, 0, this::shop);
    /** Read-only view returned for side-less access. */
    private final IItemHandler readOnly = new ReadOnlyHandler(inventory);

    /**
     * Null means unowned. Automatic sales are then skipped when marketRequireOwner is set, and a
     * manual attempt that earns nothing reports the missing owner.
     */
    @Nullable
    private UUID owner;
    private String ownerName = "";
    private boolean autoSell = true;

    /**
     * earnedTotal and itemsSoldTotal grow, and lastSaleAmount and lastSaleTime are replaced, only
     * on a sale whose net is above zero.
     */
    private long earnedTotal;
    private long itemsSoldTotal;
    private long lastSaleAmount;
    private long lastSaleTime;

    /**
     * Tick counter and sale throttle state. They are not saved, so they restart from zero after a
     * reload.
     */
    private int tick;
    private int lastSellTick;
    private boolean pendingSale;

    // owner notification batching for automatic sales
    private long notifyAccumulated;
    /**
     * Time of the last owner notice in milliseconds. It starts at 0, so the first flush is not
     * held back. Neither this value nor the accumulated sum is saved.
     */
    private long lastNotify;

    public ItemStackHandler getInventory() { return inventory; }

    @Nullable
    public UUID getOwner() { return owner; }

    public String getOwnerName() { return ownerName == null ? "" : ownerName; }

    public boolean isAutoSell() { return autoSell; }

    public long getEarnedTotal() { return earnedTotal; }
    public long getItemsSoldTotal() { return itemsSoldTotal; }
    public long getLastSaleAmount() { return lastSaleAmount; }

    public void setAutoSell(boolean autoSell) {
        this.autoSell = autoSell;
        markDirtyAndSync();
    }

    public void setOwner(@Nullable UUID uuid, String name) {
        this.owner = uuid;
        this.ownerName = name == null ? "" : name;
        markDirtyAndSync();
    }

    public boolean isOwner(EntityPlayer player) {
        return player != null && owner != null && owner.equals(player.func_110124_au());
    }

    /** Private-terminal gate. Admins can be allowed in via config. */
    public boolean canAccess(EntityPlayer player) {
        // Checked in order: the owner always gets in; if owner-only access is off, everyone does;
        // otherwise only admins get in, and only when adminsOpenPrivate is set. With owner-only
        // access on, an unowned terminal therefore admits only such admins.
        if (player == null) return false;
        if (isOwner(player)) return true;
        if (!EcoConfig.marketOwnerOnlyAccess) return true;
        return EcoConfig.adminsOpenPrivate && Perms.isAdmin(player);
    }

    /** Who may BREAK this block from the world: anyone if unowned, else the owner or an allowed admin. */
    public boolean canBreak(EntityPlayer player) {
        if (player == null) return false;
        // Any player can break an unowned terminal. An owned one can be broken by the owner, or by
        // an admin when adminsOpenPrivate is set.
        return owner == null || isOwner(player) || (EcoConfig.adminsOpenPrivate && Perms.isAdmin(player));
    }

    @Override
    public void func_73660_a() {
        if (field_145850_b == null || field_145850_b.field_72995_K) return;
        tick++;
        // Instant path: a flagged change sells at most once per 5 ticks since the last attempt,
        // and the return skips the interval check for that tick. For example, after an attempt at
        // tick 97, a change at tick 100 sells at tick 102.
        if (pendingSale && EcoConfig.marketInstantSell && tick - lastSellTick >= 5) {
            pendingSale = false;
            trySell();
            return;
        }
        // The configured interval has a floor of 5 ticks, so a setting of 0 or 2 still waits 5.
        // Owner notices are flushed only on this path.
        int interval = Math.max(5, EcoConfig.marketSellIntervalTicks);
        if (tick - lastSellTick >= interval) {
            flushNotify();
            trySell();
        }
    }

    private void trySell() {
        // The attempt time is recorded before the checks, so even a skipped or empty attempt
        // restarts both throttles.
        lastSellTick = tick;
        if (!autoSell || isEmpty()) return;
        if (owner == null && EcoConfig.marketRequireOwner) return; // no payee → hold items
        sell(null);
    }

    public boolean isEmpty() {
        for (int i = 0; i < inventory.getSlots(); i++) {
            if (!inventory.getStackInSlot(i).func_190926_b()) return false;
        }
        return true;
    }

    private ShopList shop() {
        return ShopList.forDim(field_145850_b == null ? 0 : field_145850_b.field_73011_w.getDimension());
    }

    /** Sell the whole inventory. trigger != null = manual (feedback to that player). */
    public SaleResult sell(@Nullable EntityPlayer trigger) {
        // Passes the inventory and owner to ShopService together with this dimension's price list
        // (dimension 0 when there is no world). The result's net, tax, sold count and waiting
        // items drive the stats and messages below.
        SaleResult r = ShopService.sell(inventory, owner, shop());
        if (r.net > 0) {
            earnedTotal += r.net;
            itemsSoldTotal += r.itemsSold;
            lastSaleAmount = r.net;
            lastSaleTime = System.currentTimeMillis();
            markDirtyAndSync();
            // A manual sale tells the triggering player what was sold, the money earned, any tax,
            // and which items are still waiting to reach the accepted amount. An automatic sale
            // only adds its net to the pending owner notice, and only when marketNotifyOwner is
            // on.
            if (trigger != null) {
                ChatUtil.send(trigger, "&aПродано: &f" + r.describe() + " &7-> &e+" + Fmt.money(r.net)
                        + (r.tax > 0 ? " &7(налог " + Fmt.money(r.tax) + ")" : ""));
                if (!r.waiting.isEmpty()) {
                    ChatUtil.send(trigger, "&7Ждут полного приёма: &f" + r.describeWaiting());
                }
            } else if (EcoConfig.marketNotifyOwner) {
                notifyAccumulated += r.net;
            }
        } else if (trigger != null) {
            if (r.limitReached) {
                ChatUtil.send(trigger, "&cДостигнут суточный лимит продажи для этих предметов.");
            } else if (r.questBlocked) {
                ChatUtil.send(trigger, "&cЧасть предметов заблокирована невыполненным квестом.");
            } else if (owner == null) {
                ChatUtil.send(trigger, "&cУ терминала не задан владелец — некому платить.");
            } else if (!r.waiting.isEmpty()) {
                ChatUtil.send(trigger, "&eНе хватает до приёма: &f" + r.describeWaiting()
                        + " &7(предметы полежат, пока не наберётся)");
            } else {
                ChatUtil.send(trigger, "&eНечего продавать: этих предметов нет в прайс-листе.");
            }
        }
        return r;
    }

    private void flushNotify() {
        if (notifyAccumulated <= 0 || owner == null) return;
        long now = System.currentTimeMillis();
        if (now - lastNotify < 30000) return; // don't spam
        // When the owner is offline the sum is still cleared below, so that income is never
        // reported later.
        EntityPlayerMP online = PlayerUtil.online(owner);
        if (online != null) {
            ChatUtil.send(online, "&aТерминал (" + field_174879_c.func_177958_n() + ", " + field_174879_c.func_177956_o() + ", "
                    + field_174879_c.func_177952_p() + ") заработал &e" + Fmt.money(notifyAccumulated));
        }
        notifyAccumulated = 0;
        lastNotify = now;
    }

    public void markDirtyAndSync() {
        func_70296_d();
        // Only the server sends the block update, which delivers the update packet built from the
        // update tag below to clients.
        if (field_145850_b != null && !field_145850_b.field_72995_K) {
            IBlockState state = field_145850_b.func_180495_p(field_174879_c);
            field_145850_b.func_184138_a(field_174879_c, state, state, 3);
        }
    }

    // ---- NBT & sync ---------------------------------------------------------

    @Override
    public NBTTagCompound func_189515_b(NBTTagCompound compound) {
        // Owner is written only when it is set. The tick, pending-sale and notice fields are not
        // written.
        super.func_189515_b(compound);
        compound.func_74782_a("Inventory", inventory.serializeNBT());
        if (owner != null) compound.func_186854_a("Owner", owner);
        compound.func_74778_a("OwnerName", ownerName == null ? "" : ownerName);
        compound.func_74757_a("AutoSell", autoSell);
        compound.func_74772_a("Earned", earnedTotal);
        compound.func_74772_a("ItemsSold", itemsSoldTotal);
        compound.func_74772_a("LastSale", lastSaleAmount);
        compound.func_74772_a("LastSaleTime", lastSaleTime);
        return compound;
    }

    @Override
    public void func_145839_a(NBTTagCompound compound) {
        super.func_145839_a(compound);
        if (compound.func_74764_b("Inventory")) inventory.deserializeNBT(compound.func_74775_l("Inventory"));
        // A missing owner resets to null, and AutoSell defaults to true when absent, matching the
        // field's default.
        owner = compound.func_186855_b("Owner") ? compound.func_186857_a("Owner") : null;
        ownerName = compound.func_74779_i("OwnerName");
        autoSell = !compound.func_74764_b("AutoSell") || compound.func_74767_n("AutoSell");
        earnedTotal = compound.func_74763_f("Earned");
        itemsSoldTotal = compound.func_74763_f("ItemsSold");
        lastSaleAmount = compound.func_74763_f("LastSale");
        lastSaleTime = compound.func_74763_f("LastSaleTime");
    }

    @Override
    public NBTTagCompound func_189517_E_() {
        // The update tag is the full saved data, so clients receive the inventory, owner and
        // totals.
        return func_189515_b(new NBTTagCompound());
    }

    @Nullable
    @Override
    public SPacketUpdateTileEntity func_189518_D_() {
        return new SPacketUpdateTileEntity(field_174879_c, 1, func_189517_E_());
    }

    @Override
    public void onDataPacket(NetworkManager net, SPacketUpdateTileEntity pkt) {
        func_145839_a(pkt.func_148857_g());
    }

    @Override
    public boolean shouldRefresh(World world, BlockPos pos, IBlockState oldState, IBlockState newState) {
        // The tile entity survives state changes within the same block and is replaced only when
        // the block itself changes.
        return oldState.func_177230_c() != newState.func_177230_c();
    }

    // ---- capability ---------------------------------------------------------

    @Override
    public boolean hasCapability(Capability<?> capability, @Nullable EnumFacing facing) {
        if (capability == CapabilityItemHandler.ITEM_HANDLER_CAPABILITY) {
            if (facing == null) return true;                        // internal/GUI access
            return EcoConfig.marketAllowHopperInput;                // hoppers only with opt-in
        }
        return super.hasCapability(capability, facing);
    }

    @SuppressWarnings("unchecked")
    @Nullable
    @Override
    public <T> T getCapability(Capability<T> capability, @Nullable EnumFacing facing) {
        // With no side (GUI or internal code), callers get the read-only view. A side gets the
        // insert-only view, filtered to sellable items, only when marketAllowHopperInput is on.
        // This matches hasCapability, so no side reports a handler it cannot obtain.
        if (capability == CapabilityItemHandler.ITEM_HANDLER_CAPABILITY) {
            if (facing == null) {
                return (T) CapabilityItemHandler.ITEM_HANDLER_CAPABILITY.cast(readOnly);
            }
            if (EcoConfig.marketAllowHopperInput) {
                return (T) CapabilityItemHandler.ITEM_HANDLER_CAPABILITY.cast(automationView);
            }
            return null;
        }
        return super.getCapability(capability, facing);
    }
}
