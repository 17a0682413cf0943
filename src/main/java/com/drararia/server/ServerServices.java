/*
 * Holds the running server and a tick counter in static fields shared by every call here.
 * onServerStarting records the server, resets the counter and loads each store in a fixed order.
 * onServerTick runs per-tick work, then once-per-second jobs every 20 ticks and a non-forced save
 * every 600 ticks. reloadAll re-reads configs and pushes the shop list to all clients.
 * onServerStopping stops managers, forces a full save and clears the server, after which ticks do
 * nothing until the next start.
 */
package com.drararia.server;

import com.drararia.DraraRia;
import com.drararia.auction.AuctionManager;
import com.drararia.backup.BackupManager;
import com.drararia.config.EcoConfig;
import com.drararia.content.FillJobs;
import com.drararia.economy.EconomyManager;
import com.drararia.economy.StatsStore;
import com.drararia.integration.FTBQuestsBridge;
import com.drararia.integration.Integrations;
import com.drararia.network.PacketHandler;
import com.drararia.shop.SalesTracker;
import com.drararia.shop.ShopList;
import com.drararia.trade.TradeMailbox;
import com.drararia.trade.TradeManager;
import com.drararia.util.DataStore;
import com.drararia.world.WorldNames;

import net.minecraft.server.MinecraftServer;

/**
 * Server-lifecycle glue: wires together every subsystem on server start/stop
 * and runs the periodic tick.
 */
public final class ServerServices {

    /**
     * Null before onServerStarting and after onServerStopping, so server() returns null in those
     * windows.
     */
    private static MinecraftServer server;
    /**
     * Reset to 0 on each start, so the 20- and 600-tick intervals count from that start.
     */
    private static int tick;

    private ServerServices() {}

    public static MinecraftServer server() {
        return server;
    }

    public static void onServerStarting(MinecraftServer mcServer) {
        server = mcServer;
        tick = 0;

        // Data directory + stores.
        DataStore.init(mcServer);
        // Loads run in this order after DataStore.init.
        ShopList.get().load();
        ItemBlacklist.load();
        WorldNames.reload();
        com.drararia.restrict.ItemRules.load();
        com.drararia.restrict.Stash.load();
        com.drararia.zone.ZoneManager.load();
        com.drararia.activator.ActivatorManager.load();
        com.drararia.role.RoleManager.load();
        RewardItems.load();
        com.drararia.dates.DatesManager.load();
        com.drararia.region.RegionManager.load();
        com.drararia.region.HoleParams.load();
        com.drararia.lang.ServerLang.load();
        com.drararia.warp.WarpManager.load();
        com.drararia.claim.ClaimManager.load();
        com.drararia.games.GameManager.onServerStart();
        com.drararia.script.ScriptManager.load();
        com.drararia.content.Checkpoints.load();
        com.drararia.content.LootStore.unloadAll();
        // The task list is static, so clearing it here keeps tasks scheduled in an earlier server
        // session from running in this one.
        com.drararia.server.ServerTasks.clear();
        com.drararia.subworld.SubworldRegistry.load();
        com.drararia.subworld.WorldCrews.load();
        com.drararia.economy.MoneyRequests.reset();
        com.drararia.world.WorldSettings.load();
        // WorldBorders.onLoad is applied to every world already loaded at this point.
        for (net.minecraft.world.WorldServer w : net.minecraftforge.common.DimensionManager.getWorlds())
            com.drararia.world.WorldBorders.onLoad(w);
        com.drararia.subworld.GlitchStorage.reset();
        com.drararia.subworld.SubworldManager.reset();
        com.drararia.subworld.SubworldManager.cleanupOnStart();
        com.drararia.subworld.SubworldDims.registerAll();
        com.drararia.subworld.SubworldShops.install();
        // selectEconomy runs before EconomyManager.init. The log line at the end reads provider()
        // only after both have run.
        Integrations.selectEconomy();
        EconomyManager.init();
        StatsStore.load();
        SalesTracker.load();
        TradeMailbox.load();
        AuctionManager.load();
        BackupManager.onServerStart(mcServer);
        RestartScheduler.onServerStart();
        Announcer.onServerStart();
        FTBQuestsBridge.refresh();
        com.drararia.extra.ExtraStore.load();
        com.drararia.extra.ExtraConfig.refresh();
        com.drararia.economy.Orders.load();
        com.drararia.minigame.RaceManager.onServerStart();
        com.drararia.v2.Features.onServerStart(mcServer);

        DraraRia.LOG.info("DraraRia запущен. Экономика: {}, позиций в прайсе: {}",
                EconomyManager.provider().getName(), ShopList.get().size());
    }

    public static void onServerTick() {
        // Ticks arriving before start or after stop are ignored.
        if (server == null) return;
        tick++;

        // These calls run on every tick and sit outside the try below, so an exception from them
        // is not caught here.
        ServerTasks.tick();
        FillJobs.tick();
        com.drararia.extra.ExtraEvents.serverTick();
        com.drararia.minigame.RaceManager.tick();
        com.drararia.region.BlackHoles.tick();
        com.drararia.games.GameManager.tick();
        com.drararia.v2.Features.tick();

        // Example: ticks 20 and 40 go on to the jobs, while tick 21 returns here.
        if (tick % 20 != 0) return; // once per second

        // A Throwable from any job is logged and skips the remaining jobs for that second. The
        // 30-second save below still runs because it is outside the try.
        try {
            BackupManager.tick();
            TradeManager.tick();
            RestartScheduler.tick();
            Announcer.tick();
            PlaytimeRewards.tick();
            AuctionManager.tick();
            com.drararia.role.RoleManager.tick();
            com.drararia.dates.DatesManager.tick();
        } catch (Throwable t) {
            DraraRia.LOG.error("Ошибка в периодических задачах", t);
        }
        // The 600-tick check is only reached when the tick is a multiple of 20, which every
        // multiple of 600 is. At 20 ticks per second this is every 30 seconds.
        if (tick % 600 == 0) { // every 30 seconds — keep data fresh on disk
            saveAll(false);
        }
    }

    /** Flush all dirty stores to disk. */
    public static void saveAll(boolean force) {
        try {
            // Within this method, the shop list and its scopes are written only when force is
            // true. Stats and the stash are written unconditionally on the forced path and only if
            // dirty otherwise.
            if (force) {
                StatsStore.save();
                ShopList.get().save();
                ShopList.saveScopes();
            } else {
                StatsStore.saveIfDirty();
            }
            // EconomyManager.save and TradeMailbox.save run on both paths, with no dirty check in
            // this method.
            EconomyManager.save();
            com.drararia.extra.ExtraStore.saveIfDirty();
            com.drararia.economy.Orders.saveIfDirty();
            com.drararia.minigame.RaceManager.saveIfDirty();
            SalesTracker.saveIfDirty();
            AuctionManager.saveIfDirty();
            TradeMailbox.save();
            if (force) com.drararia.restrict.Stash.save();
            else com.drararia.restrict.Stash.saveIfDirty();
            com.drararia.zone.ZoneManager.saveIfDirty();
            com.drararia.claim.ClaimManager.saveIfDirty();
            com.drararia.activator.ActivatorManager.saveIfDirty();
            com.drararia.role.RoleManager.saveIfDirty();
            com.drararia.dates.DatesManager.saveIfDirty();
            com.drararia.region.RegionManager.saveIfDirty();
            com.drararia.content.Checkpoints.saveIfDirty();
            com.drararia.subworld.SubworldRegistry.saveIfDirty();
            com.drararia.subworld.GlitchStorage.saveIfDirty();
            com.drararia.world.WorldSettings.saveIfDirty();
        } catch (Throwable t) {
            DraraRia.LOG.error("Ошибка сохранения данных", t);
        }
    }

    /** Reload configs and re-send the shop list to all clients. */
    public static void reloadAll() {
        EcoConfig.reload();
        ShopList.get().load();
        ShopList.reloadScopes();
        ItemBlacklist.load();
        WorldNames.reload();
        com.drararia.restrict.ItemRules.load();
        // Roles and dates save their pending changes before load, so in-memory edits are written
        // out before being replaced from disk.
        com.drararia.role.RoleManager.saveIfDirty();
        com.drararia.role.RoleManager.load();
        com.drararia.role.RoleManager.syncAll();
        RewardItems.load();
        com.drararia.dates.DatesManager.saveIfDirty();
        com.drararia.dates.DatesManager.load();
        com.drararia.script.ScriptManager.load();
        Integrations.selectEconomy();
        FTBQuestsBridge.refresh();
        // Sent last, so clients receive the shop list as reloaded above.
        PacketHandler.sendShopListToAll();
    }

    public static void onServerStopping() {
        // Managers are stopped first, then saveAll(true) writes every store, then backups and
        // features stop. DataStore.shutdown runs after all of these.
        TradeManager.shutdown();
        com.drararia.subworld.UploadReceiver.shutdown();
        com.drararia.minigame.RaceManager.onServerStop();
        com.drararia.games.GameManager.onServerStop();
        saveAll(true);
        BackupManager.onServerStop();
        com.drararia.v2.Features.onServerStop();
        // Claims get a second dirty-checked save after Features.onServerStop, and it writes only
        // if they are dirty again.
        com.drararia.claim.ClaimManager.saveIfDirty();
        com.drararia.economy.Orders.unload();
        com.drararia.cc.CcKeys.unload();
        com.drararia.extra.ExtraStore.unload();
        DataStore.shutdown();
        // Clearing the server makes onServerTick return at once until the next start.
        server = null;
        DraraRia.LOG.info("DraraRia остановлен, данные сохранены.");
    }
}
