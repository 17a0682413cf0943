/*
 * Reacts to Forge server events for the economy mod. It forwards the END phase of each server tick
 * to ServerServices. On login it refreshes a player's stats, pending money, mail and client views,
 * and on logout it releases the player's per-UUID state. It takes a share of the balance on death
 * and stops others from breaking vending, vendor and market blocks. It removes owned mod blocks
 * from explosion lists and enforces the item blacklist on use, placement and crafting. The
 * HIGH-priority handlers run before default-priority listeners.
 */
package com.drararia.server;

import com.drararia.backup.BackupManager;
import com.drararia.config.EcoConfig;
import com.drararia.economy.EconomyManager;
import com.drararia.economy.MoneyRequests;
import com.drararia.economy.PlayerStats;
import com.drararia.economy.StatsStore;
import com.drararia.network.PacketHandler;
import com.drararia.tile.TileMarket;
import com.drararia.tile.TileVending;
import com.drararia.tile.TileVendor;
import com.drararia.trade.TradeMailbox;
import com.drararia.trade.TradeManager;
import com.drararia.util.ChatUtil;
import com.drararia.util.Fmt;
import com.drararia.util.Perms;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.event.world.ExplosionEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/** Server-side events: ticking, join/leave, death penalty, vending protection. */
public class ServerEventHandler {

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Tick events fire at both START and END. Forwarding only END makes ServerServices count
        // exactly one tick per server tick.
        if (event.phase != TickEvent.Phase.END) return;
        ServerServices.onServerTick();
    }

    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.player instanceof EntityPlayerMP)) return;
        EntityPlayerMP player = (EntityPlayerMP) event.player;
        BackupManager.markPlayersSeen();

        PlayerStats stats = StatsStore.get(player.func_110124_au());
        // lastSeen is stamped both here and on logout. markDirty leaves the write to the next save
        // pass.
        stats.lastSeen = System.currentTimeMillis();
        StatsStore.markDirty();

        // Deliver pending balance changes, mail and playtime state.
        EconomyManager.flushPending(player);
        TradeMailbox.deliver(player);
        PlaytimeRewards.onLogin(player);

        // Sync shop and auction state to the client.
        PacketHandler.sendShopList(player);
        PacketHandler.sendAuction(player);
        PacketHandler.sendPlayerState(player);

        // First-join hello, once per player.
        if (!stats.shopHintShown) {
            // The flag is set and marked dirty before the messages go out, so the next save
            // persists it and later logins skip this block.
            stats.shopHintShown = true;
            StatsStore.markDirty();
            // A null or blank welcome message is skipped, while the shop-button hint on the next
            // line is sent on every first join.
            if (EcoConfig.welcomeMessage != null && !EcoConfig.welcomeMessage.trim().isEmpty()) {
                ChatUtil.send(player, EcoConfig.welcomeMessage);
            }
            ChatUtil.send(player, "&aМагазин и баланс — кнопка &e[$] &aслева сверху в инвентаре. Обмен: &e/trade <ник>");
        }
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.player instanceof EntityPlayerMP)) return;
        EntityPlayerMP player = (EntityPlayerMP) event.player;
        // Each manager is told by player UUID that the player has left. Stats are then stamped the
        // same way as on login.
        TradeManager.onLogout(player.func_110124_au());
        MoneyRequests.forget(player.func_110124_au());
        com.drararia.warp.WarpManager.forget(player.func_110124_au());
        com.drararia.zone.PermitEvents.forget(player.func_110124_au());
        PlaytimeRewards.onLogout(player);
        PlayerStats stats = StatsStore.get(player.func_110124_au());
        stats.lastSeen = System.currentTimeMillis();
        StatsStore.markDirty();
    }

    @SubscribeEvent
    public void onDeath(LivingDeathEvent event) {
        // A zero or negative percent turns the penalty off before any balance lookup.
        if (EcoConfig.deathLossPercent <= 0) return;
        if (!(event.getEntityLiving() instanceof EntityPlayerMP)) return;
        EntityPlayerMP player = (EntityPlayerMP) event.getEntityLiving();
        long balance = EconomyManager.get(player.func_110124_au());
        // Example: a balance of 1250 at 10 percent gives 125.0, floored to 125. A balance of 9 at
        // 10 percent gives 0.9, floored to 0, and the method returns below without a message.
        long loss = (long) Math.floor(balance * EcoConfig.deathLossPercent / 100D);
        // The cap applies only when deathLossMax is positive. With a max of 100, the 125 from the
        // example becomes 100.
        if (EcoConfig.deathLossMax > 0) loss = Math.min(loss, EcoConfig.deathLossMax);
        if (loss <= 0) return;
        // The chat notice and state sync happen only when take reports success.
        if (EconomyManager.take(player.func_110124_au(), loss)) {
            ChatUtil.send(player, "&cПри смерти потеряно: &f" + Fmt.money(loss));
            PacketHandler.sendPlayerState(player);
        }
    }

    /** Owned mod blocks that explosions must not destroy. */
    public static boolean isOwnedModBlock(@Nullable net.minecraft.tileentity.TileEntity te) {
        // A null tile entity fails every instanceof check, so the result is false. Only these five
        // tile types count as owned.
        return te instanceof TileVending
                || te instanceof TileVendor
                || te instanceof TileMarket
                || te instanceof com.drararia.tile.TilePlayerSensor
                || te instanceof com.drararia.bank.TileBank;
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onBlockBreak(BlockEvent.BreakEvent event) {
        // Client worlds and breaks with no player are ignored.
        if (event.getWorld().field_72995_K || event.getPlayer() == null) return;
        if (!EcoConfig.vendingProtectFromOthers) return;
        net.minecraft.tileentity.TileEntity te = event.getWorld().func_175625_s(event.getPos());
        boolean allowed = true;
        // Only vending, vendor and market tiles are checked here. For any other tile, allowed
        // stays true and owner stays empty, so the block breaks normally.
        String owner = "";
        if (te instanceof TileVending) {
            allowed = ((TileVending) te).canBreak(event.getPlayer());
            owner = ((TileVending) te).getOwnerName();
        } else if (te instanceof TileVendor) {
            allowed = ((TileVendor) te).canBreak(event.getPlayer());
            owner = ((TileVendor) te).getOwnerName();
        } else if (te instanceof TileMarket) {
            allowed = ((TileMarket) te).canBreak(event.getPlayer());
            owner = ((TileMarket) te).getOwnerName();
        }
        if (!allowed) {
            // Cancelling keeps the block in place. The message names the owner that the tile
            // reports.
            event.setCanceled(true);
            ChatUtil.send(event.getPlayer(), "&cЭтот блок принадлежит игроку &f" + owner);
        }
    }

    /** Explosions must not destroy owned mod blocks. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onDetonate(ExplosionEvent.Detonate event) {
        if (event.getWorld().field_72995_K) return;
        // Removing through the iterator edits the explosion's affected list in place, so protected
        // blocks survive while the rest still break.
        java.util.Iterator<net.minecraft.util.math.BlockPos> it = event.getAffectedBlocks().iterator();
        while (it.hasNext()) {
            if (isOwnedModBlock(event.getWorld().func_175625_s(it.next()))) it.remove();
        }
    }

    /* ---------- Item blacklist ---------- */

    private boolean blocked(net.minecraft.entity.player.EntityPlayer player, net.minecraft.item.ItemStack stack) {
        // Returns false when the blacklist is off or the stack is null or empty, so such stacks
        // are never blocked.
        if (!EcoConfig.blacklistEnabled || stack == null || stack.func_190926_b()) return false;
        // Admins pass only when the bypass option is on.
        if (EcoConfig.blacklistAdminsBypass && Perms.isAdmin(player)) return false;
        return ItemBlacklist.isBlocked(stack);
    }

    private void warn(net.minecraft.entity.player.EntityPlayer player) {
        // Messages are sent only from the server side, and a null player gets nothing.
        if (player == null || player.field_70170_p.field_72995_K) return;
        ChatUtil.send(player, EcoConfig.blacklistMessage);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        // Use is blocked only when both the use option and the blacklist check agree. The block
        // right-click handler below repeats this for held items.
        if (EcoConfig.blacklistBlockUse && blocked(event.getEntityPlayer(), event.getItemStack())) {
            event.setCanceled(true);
            warn(event.getEntityPlayer());
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (EcoConfig.blacklistBlockUse && blocked(event.getEntityPlayer(), event.getItemStack())) {
            event.setCanceled(true);
            warn(event.getEntityPlayer());
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onBlockPlace(BlockEvent.PlaceEvent event) {
        if (EcoConfig.blacklistBlockPlace && blocked(event.getPlayer(), event.getItemInHand())) {
            event.setCanceled(true);
            warn(event.getPlayer());
        }
    }

    @SubscribeEvent
    public void onCrafted(PlayerEvent.ItemCraftedEvent event) {
        // Crafting is checked only on the server, only with a player present, and only when the
        // craft option is on.
        if (!EcoConfig.blacklistBlockCraft || event.player == null || event.player.field_70170_p.field_72995_K) return;
        if (blocked(event.player, event.crafting)) {
            // Sets the crafted stack's count to 0, leaving it empty instead of cancelling the
            // event.
            event.crafting.func_190920_e(0);
            warn(event.player);
        }
    }
}
