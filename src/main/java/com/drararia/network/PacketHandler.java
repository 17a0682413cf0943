/*
 * Sets up one Forge network channel named "drararia", registers every message type on it, and
 * pushes server data to clients. Discriminators come from a counter, so they depend purely on the
 * order of registerMessage calls. Inserting or moving a line shifts every later id on both client
 * and server. The shop list and auction data are turned into JSON, gzipped and cut into numbered
 * chunks of up to 28000 bytes. The player state goes out as a single packet assembled from stats,
 * balance and config values. The ToAll and ToScope helpers loop over online players and call the
 * per-player senders.
 */
package com.drararia.network;

import com.drararia.auction.AuctionManager;
import com.drararia.config.EcoConfig;
import com.drararia.economy.EconomyManager;
import com.drararia.economy.PlayerStats;
import com.drararia.economy.StatsStore;
import com.drararia.network.packet.PacketAdminAction;
import com.drararia.network.packet.PacketAuctionAction;
import com.drararia.network.packet.PacketAuctionSync;
import com.drararia.network.packet.PacketBlackHole;
import com.drararia.network.packet.PacketBuy;
import com.drararia.network.packet.PacketClientPrefs;
import com.drararia.network.packet.PacketGlitchFx;
import com.drararia.network.packet.PacketMarketAction;
import com.drararia.network.packet.PacketOpenShop;
import com.drararia.network.packet.PacketPlayerAction;
import com.drararia.network.packet.PacketPlayerState;
import com.drararia.network.packet.PacketRequestSync;
import com.drararia.network.packet.PacketRoles;
import com.drararia.network.packet.PacketShopEdit;
import com.drararia.network.packet.PacketShopSync;
import com.drararia.network.packet.PacketSubworldAction;
import com.drararia.network.packet.PacketSubworldClient;
import com.drararia.network.packet.PacketSubworldSync;
import com.drararia.network.packet.PacketTradeAction;
import com.drararia.network.packet.PacketTradeState;
import com.drararia.network.packet.PacketUi;
import com.drararia.network.packet.PacketUiAction;
import com.drararia.network.packet.PacketUpload;
import com.drararia.network.packet.PacketUploadReply;
import com.drararia.network.packet.PacketV2;
import com.drararia.network.packet.PacketV2Action;
import com.drararia.network.packet.PacketVendingAction;
import com.drararia.shop.ShopList;
import com.drararia.subworld.SubworldShops;
import com.drararia.util.Perms;
import com.drararia.util.PlayerUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.List;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.PacketBuffer;
import net.minecraftforge.fml.common.network.NetworkRegistry;
import net.minecraftforge.fml.common.network.internal.FMLProxyPacket;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.SimpleNetworkWrapper;
import net.minecraftforge.fml.relauncher.Side;

public final class PacketHandler {
    /**
     * The same channel name is reused by raw, so hand-built packets arrive on this channel.
     */
    public static final SimpleNetworkWrapper NET = NetworkRegistry.INSTANCE.newSimpleChannel("drararia");
    /**
     * Starts at 0, and each registerMessage call in init takes the current value and advances it
     * by one.
     */
    private static int nextId = 0;

    /**
     * These stay 0 until init runs, which stores the discriminator here just before the matching
     * registration.
     */
    public static int ID_SUBWORLD_SYNC;
    public static int ID_UPLOAD;
    public static int ID_UPLOAD_REPLY;

    private PacketHandler() {
    }

    /**
     * Side.CLIENT registrations are messages the client handles (sent by the server), and
     * Side.SERVER ones are handled on the server. With the order below, ShopSync gets 0,
     * SubworldSync 6, UploadReply 7, RequestSync 9, Upload 18 and V2Action 27.
     */
    public static void init() {
        NET.registerMessage(PacketShopSync.Handler.class, PacketShopSync.class, nextId++, Side.CLIENT);
        NET.registerMessage(PacketPlayerState.Handler.class, PacketPlayerState.class, nextId++, Side.CLIENT);
        NET.registerMessage(PacketOpenShop.Handler.class, PacketOpenShop.class, nextId++, Side.CLIENT);
        NET.registerMessage(PacketTradeState.Handler.class, PacketTradeState.class, nextId++, Side.CLIENT);
        NET.registerMessage(PacketAuctionSync.Handler.class, PacketAuctionSync.class, nextId++, Side.CLIENT);
        NET.registerMessage(PacketRoles.Handler.class, PacketRoles.class, nextId++, Side.CLIENT);
        // The value is read before the registration below increments the counter, so it matches
        // PacketSubworldSync's id, 6.
        ID_SUBWORLD_SYNC = nextId;
        NET.registerMessage(PacketSubworldSync.Handler.class, PacketSubworldSync.class, nextId++, Side.CLIENT);
        ID_UPLOAD_REPLY = nextId;
        NET.registerMessage(PacketUploadReply.Handler.class, PacketUploadReply.class, nextId++, Side.CLIENT);
        NET.registerMessage(PacketSubworldClient.Handler.class, PacketSubworldClient.class, nextId++, Side.CLIENT);
        NET.registerMessage(PacketRequestSync.Handler.class, PacketRequestSync.class, nextId++, Side.SERVER);
        NET.registerMessage(PacketShopEdit.Handler.class, PacketShopEdit.class, nextId++, Side.SERVER);
        NET.registerMessage(PacketBuy.Handler.class, PacketBuy.class, nextId++, Side.SERVER);
        NET.registerMessage(PacketMarketAction.Handler.class, PacketMarketAction.class, nextId++, Side.SERVER);
        NET.registerMessage(PacketTradeAction.Handler.class, PacketTradeAction.class, nextId++, Side.SERVER);
        NET.registerMessage(PacketAdminAction.Handler.class, PacketAdminAction.class, nextId++, Side.SERVER);
        NET.registerMessage(PacketPlayerAction.Handler.class, PacketPlayerAction.class, nextId++, Side.SERVER);
        NET.registerMessage(PacketAuctionAction.Handler.class, PacketAuctionAction.class, nextId++, Side.SERVER);
        NET.registerMessage(PacketVendingAction.Handler.class, PacketVendingAction.class, nextId++, Side.SERVER);
        // This captures 18, the id PacketUpload is registered under on the next line.
        ID_UPLOAD = nextId;
        NET.registerMessage(PacketUpload.Handler.class, PacketUpload.class, nextId++, Side.SERVER);
        NET.registerMessage(PacketSubworldAction.Handler.class, PacketSubworldAction.class, nextId++, Side.SERVER);
        NET.registerMessage(PacketUi.Handler.class, PacketUi.class, nextId++, Side.CLIENT);
        NET.registerMessage(PacketUiAction.Handler.class, PacketUiAction.class, nextId++, Side.SERVER);
        NET.registerMessage(PacketGlitchFx.Handler.class, PacketGlitchFx.class, nextId++, Side.CLIENT);
        NET.registerMessage(PacketBlackHole.Handler.class, PacketBlackHole.class, nextId++, Side.CLIENT);
        NET.registerMessage(PacketClientPrefs.Handler.class, PacketClientPrefs.class, nextId++, Side.SERVER);
        NET.registerMessage(PacketV2.Handler.class, PacketV2.class, nextId++, Side.CLIENT);
        NET.registerMessage(PacketV2Action.Handler.class, PacketV2Action.class, nextId++, Side.SERVER);
    }

    /** Raw-пакет: [1 байт id][payload]. */
    public static FMLProxyPacket raw(net.minecraftforge.fml.common.network.simpleimpl.IMessage message, int id) {
        // The leading byte stands in for the discriminator init assigns, such as ID_UPLOAD, and is
        // masked to one byte, so only ids 0–255 are represented. The message's own toBytes output
        // follows it.
        io.netty.buffer.ByteBuf buf = Unpooled.buffer();
        buf.writeByte(id & 0xFF);
        message.toBytes(buf);
        return new FMLProxyPacket(new PacketBuffer(buf), "drararia");
    }

    public static void sendTo(IMessage message, EntityPlayerMP player) {
        // A null player is silently skipped, so callers may pass lookups that found nobody.
        if (player != null) NET.sendTo(message, player);
    }

    public static void sendToServer(IMessage message) {
        NET.sendToServer(message);
    }

    public static void sendToAll(IMessage message) {
        NET.sendToAll(message);
    }

    // ---------- рассылка ----------

    public static void sendShopList(EntityPlayerMP player) {
        if (player == null) return;
        ShopList sl = ShopList.forPlayer(player);
        // The list is recorded as sent to this player before any chunk goes out.
        com.drararia.subworld.SubworldShops.markSent(player, sl);
        byte[] gz = NetUtil.gzip(sl.toJson());
        // This is ceiling division. A 60000-byte payload gives (60000+27999)/28000 = 3 chunks:
        // bytes 0–27999, 28000–55999 and 56000–59999. An empty payload still yields total 1 with
        // an empty chunk, so the client always gets at least one packet.
        int total = Math.max(1, (gz.length + 28000 - 1) / 28000);
        for (int i = 0; i < total; i++) {
            int from = i * 28000;
            int to = Math.min(gz.length, from + 28000);
            byte[] chunk = new byte[to - from];
            System.arraycopy(gz, from, chunk, 0, chunk.length);
            // Each packet carries its index and the total count, so the receiver can tell when all
            // parts have arrived.
            sendTo(new PacketShopSync(i, total, chunk), player);
        }
    }

    /** Разослать список магазина только тем игрокам, кому он соответствует. */
    public static void sendShopListToScope(com.drararia.shop.ShopList sl) {
        java.util.List<EntityPlayerMP> all = PlayerUtil.allOnline();
        for (int i = 0; i < all.size(); i++) {
            // The comparison uses reference equality, so only players whose forPlayer returns this
            // exact instance are sent the list. sendShopList then resolves forPlayer again for
            // each of them.
            if (ShopList.forPlayer(all.get(i)) == sl) sendShopList(all.get(i));
        }
    }

    public static void sendShopListToAll() {
        java.util.List<EntityPlayerMP> all = PlayerUtil.allOnline();
        for (int i = 0; i < all.size(); i++) sendShopList(all.get(i));
    }

    public static void sendAuction(EntityPlayerMP player) {
        if (player == null) return;
        // The auction JSON is the same for every player and uses the same 28000-byte chunking as
        // the shop list.
        byte[] gz = NetUtil.gzip(AuctionManager.toJson());
        int total = Math.max(1, (gz.length + 28000 - 1) / 28000);
        for (int i = 0; i < total; i++) {
            int from = i * 28000;
            int to = Math.min(gz.length, from + 28000);
            byte[] chunk = new byte[to - from];
            System.arraycopy(gz, from, chunk, 0, chunk.length);
            sendTo(new PacketAuctionSync(i, total, chunk), player);
        }
    }

    public static void sendAuctionToAll() {
        java.util.List<EntityPlayerMP> all = PlayerUtil.allOnline();
        for (int i = 0; i < all.size(); i++) sendAuction(all.get(i));
    }

    public static void sendPlayerState(EntityPlayerMP player) {
        if (player == null) return;
        com.drararia.economy.PlayerStats st = com.drararia.economy.StatsStore.get(player.func_110124_au());
        long bal = EconomyManager.get(player.func_110124_au());
        // Dividing epoch milliseconds by 86400000 gives the UTC day number, so daily is true
        // whenever the stored day differs from today's.
        boolean daily = st.lastDailyDay != System.currentTimeMillis() / 86_400_000L;
        // Playtime is truncated to whole minutes, so 125000 ms becomes 2. The tax percent and sell
        // interval are read from the live config on each send.
        sendTo(new PacketPlayerState(bal, Perms.isAdmin(player), daily, st.dailyStreak,
                st.playtimeMillis / 60_000L, EconomyManager.pendingOf(player.func_110124_au()),
                st.totalEarned, st.totalSpent,
                com.drararia.config.EcoConfig.marketTaxPercent,
                com.drararia.config.EcoConfig.marketSellIntervalTicks), player);
    }

    public static void sendPlayerStateToAll() {
        java.util.List<EntityPlayerMP> all = PlayerUtil.allOnline();
        for (int i = 0; i < all.size(); i++) sendPlayerState(all.get(i));
    }
}
