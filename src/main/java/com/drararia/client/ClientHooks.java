/*
 * Applies server packets on the client: almost every handler wraps its work in a Runnable, which
 * the class notes says is moved to the client main thread, where it writes into ClientCache,
 * RoleManager, SubworldDims or the current screen. Shop and auction chunks are dropped when client
 * and server share data in single player. Window packets are checked against the shown GuiWindow
 * and against closedWindow, so a window the player closed is not reopened by a late packet.
 * onUploadReply is not wrapped, and sendPrefs goes the other way, packing ClientSettings fields
 * into PacketClientPrefs.
 */
package com.drararia.client;

import com.drararia.client.ui.GuiWindow;
import com.drararia.network.PacketHandler;
import com.drararia.network.packet.PacketAuctionSync;
import com.drararia.network.packet.PacketBlackHole;
import com.drararia.network.packet.PacketClientPrefs;
import com.drararia.network.packet.PacketGlitchFx;
import com.drararia.network.packet.PacketOpenShop;
import com.drararia.network.packet.PacketPlayerState;
import com.drararia.network.packet.PacketRoles;
import com.drararia.network.packet.PacketShopSync;
import com.drararia.network.packet.PacketSubworldClient;
import com.drararia.network.packet.PacketSubworldSync;
import com.drararia.network.packet.PacketTradeState;
import com.drararia.network.packet.PacketUi;
import com.drararia.network.packet.PacketUploadReply;
import com.drararia.role.RoleManager;
import com.drararia.subworld.SubworldDims;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Клиентская обработка входящих пакетов. Работа с данными переносится в главный поток клиента.
 */
@SideOnly(Side.CLIENT)
public final class ClientHooks {

    private ClientHooks() {
    }

    /**
     * В одиночной игре клиент и сервер делят одни данные — синхронизация по сети не нужна.
     */
    private static boolean sharesServerData() {
        return Minecraft.func_71410_x().func_71387_A();
    }

    // ---- каталог магазина -----------------------------------------------------------------

    public static void onShopSync(final PacketShopSync message) {
        // The message is captured as final and read later on the main thread; the network handler
        // itself returns right away.
        Minecraft.func_71410_x().func_152344_a(new Runnable() {
            public void run() {
                // part, total and data are passed on unchanged; in single player nothing is
                // stored, because the client reads the server's own catalogue.
                if (!sharesServerData()) ClientCache.acceptChunk(message.part, message.total, message.data);
            }
        });
    }

    // ---- аукцион --------------------------------------------------------------------------

    public static void onAuctionSync(final PacketAuctionSync message) {
        Minecraft.func_71410_x().func_152344_a(new Runnable() {
            public void run() {
                // Same rule as the shop catalogue: in single player the chunk is ignored.
                if (!sharesServerData()) ClientCache.acceptAuctionChunk(message.part, message.total, message.data);
            }
        });
    }

    // ---- состояние игрока -----------------------------------------------------------------

    public static void onPlayerState(final PacketPlayerState message) {
        Minecraft.func_71410_x().func_152344_a(new Runnable() {
            public void run() {
                // Every field is overwritten in one task, with no single-player check, so a partly
                // updated state is never seen by other main-thread code.
                ClientCache.balance = message.balance;
                ClientCache.admin = message.admin;
                // The admin flag is kept in two places, ClientCache and RoleManager, and both must
                // be written together.
                RoleManager.clientAdmin = message.admin;
                ClientCache.dailyAvailable = message.dailyAvailable;
                ClientCache.streak = message.streak;
                ClientCache.playtimeMinutes = message.playtimeMinutes;
                ClientCache.pending = message.pending;
                ClientCache.totalEarned = message.totalEarned;
                ClientCache.totalSpent = message.totalSpent;
                ClientCache.serverTaxPercent = message.taxPercent;
                ClientCache.serverSellInterval = message.sellIntervalTicks;
            }
        });
    }

    /** Сервер просит открыть магазин на заданной вкладке. */
    public static void onOpenShop(final PacketOpenShop message) {
        Minecraft.func_71410_x().func_152344_a(new Runnable() {
            public void run() {
                // The tab number is turned into its decimal string, e.g. 3 becomes "3", because
                // openShopTab takes a string.
                InventoryTabHandler.openShopTab(Integer.toString(message.tab));
            }
        });
    }

    // ---- обмен ----------------------------------------------------------------------------

    public static void onTradeState(final PacketTradeState message) {
        Minecraft.func_71410_x().func_152344_a(new Runnable() {
            public void run() {
                // The tradeState object is kept and only its fields are replaced.
                ClientCache.tradeState.sessionId = message.sessionId;
                ClientCache.tradeState.ownMoney = message.ownMoney;
                ClientCache.tradeState.otherMoney = message.otherMoney;
                ClientCache.tradeState.ownConfirm = message.ownConfirm;
                ClientCache.tradeState.otherConfirm = message.otherConfirm;
                ClientCache.tradeState.otherName = message.otherName;
            }
        });
    }

    // ---- измерения сабворлдов -------------------------------------------------------------

    public static void onSubworldSync(final PacketSubworldSync message) {
        Minecraft.func_71410_x().func_152344_a(new Runnable() {
            public void run() {
                SubworldDims.applyOnClient(message.full, message.views);
            }
        });
    }

    // ---- роли -----------------------------------------------------------------------------

    public static void onRoles(final PacketRoles message) {
        Minecraft.func_71410_x().func_152344_a(new Runnable() {
            public void run() {
                // Clearing before addAll replaces the whole set instead of merging; ids and titles
                // are replaced separately and their lengths are not compared.
                RoleManager.CLIENT_ROLES.clear();
                RoleManager.CLIENT_ROLES.addAll(message.ids);
                ClientCache.roleTitles.clear();
                ClientCache.roleTitles.addAll(message.titles);
            }
        });
    }

    // ---- команды сервера: окно загрузки мира, начало и конец бездны -----------------------

    public static void onSubworldClient(final PacketSubworldClient message) {
        Minecraft.func_71410_x().func_152344_a(new Runnable() {
            public void run() {
                // Action 0 opens the upload screen with the value stored under "max" in the data,
                // 1 starts the abyss with that data, 2 stops it; any other value does nothing.
                switch (message.action) {
                    case 0:
                        Minecraft.func_71410_x().func_147108_a(new GuiUploadWorld(message.data.func_74763_f("max")));
                        break;
                    case 1:
                        ClientAbyss.start(message.data);
                        break;
                    case 2:
                        ClientAbyss.stop();
                        break;
                }
            }
        });
    }

    // ---- ответ сервера на отправку мира ---------------------------------------------------

    public static void onUploadReply(PacketUploadReply message) {
        // Runs on whatever thread delivered the packet; nothing is scheduled here.
        UploadSender.onReply(message);
    }

    // ---- окна от сервера ------------------------------------------------------------------

    /** Наибольший номер окна, закрытого самим клиентом; -1 — ничего не закрыто. */
    private static int closedWindow = -1;

    /** Запоминает номер закрытого окна; отрицательный номер сбрасывает память. */
    public static void windowClosed(int windowId) {
        // Example: closing 3 then 5 leaves 5, closing 4 afterwards still leaves 5, and any
        // negative id such as -7 resets it to -1.
        closedWindow = windowId < 0 ? -1 : Math.max(closedWindow, windowId);
    }

    public static void onUi(final PacketUi message) {
        Minecraft.func_71410_x().func_152344_a(new Runnable() {
            public void run() {
                Minecraft mc = Minecraft.func_71410_x();
                // A close packet for another window id is ignored, and closedWindow is not changed
                // by it.
                if (message.close) {
                    // закрываем, только если на экране именно это окно
                    if (mc.field_71462_r instanceof GuiWindow) {
                        GuiWindow screen = (GuiWindow) mc.field_71462_r;
                        if (screen.windowId() == message.window) screen.closeByServer();
                    }
                    return;
                }
                // With a GuiWindow shown, e.g. id 7: message 7 updates the layout, 8 navigates, 6
                // is dropped as older; closedWindow is not consulted in this branch.
                if (mc.field_71462_r instanceof GuiWindow) {
                    GuiWindow screen = (GuiWindow) mc.field_71462_r;
                    // тот же номер — обновляем макет, более новый — переход внутри окна
                    if (screen.windowId() == message.window) screen.update(message.model);
                    else if (message.window > screen.windowId()) screen.navigate(message.model);
                } else if (message.window > closedWindow) {
                    // открываем, только если окно и его источник новее закрытого игроком
                    int origin = message.model.func_74764_b("from") ? message.model.func_74762_e("from") : -1;
                    // Example with closedWindow 5: window 9 with "from" 4 is not opened, with
                    // "from" 6 it opens, and with no "from" key origin is -1 and it opens.
                    if (origin < 0 || origin > closedWindow) mc.func_147108_a(new GuiWindow(message.model));
                }
            }
        });
    }

    // ---- чёрная дыра ----------------------------------------------------------------------

    public static void onBlackHole(final PacketBlackHole message) {
        Minecraft.func_71410_x().func_152344_a(new Runnable() {
            public void run() {
                // Only moved to the main thread; all handling is inside BlackHoleClient.
                BlackHoleClient.onPacket(message);
            }
        });
    }

    // ---- эффекты глитча -------------------------------------------------------------------

    public static void onGlitchFx(final PacketGlitchFx message) {
        Minecraft.func_71410_x().func_152344_a(new Runnable() {
            public void run() {
                // Only moved to the main thread; all handling is inside ClientGlitchFx.
                ClientGlitchFx.onPacket(message);
            }
        });
    }

    // ---- настройки для сервера ------------------------------------------------------------

    /** Отправляет серверу фильтры запросов, вспышки и язык. */
    public static void sendPrefs() {
        Minecraft mc = Minecraft.func_71410_x();
        // Without a connection or a player, e.g. in the main menu, nothing is sent;
        // ClientSettings.save calls this, so saving there just skips the send.
        if (mc.func_147114_u() == null || mc.field_71439_g == null) return;
        ClientSettings s = ClientSettings.get();
        PacketClientPrefs p = new PacketClientPrefs();
        // The three request filters are sent as the strings ClientSettings normalizes them to, one
        // of "all", "team" or "none".
        p.trade = s.tradeRequests;
        p.money = s.moneyRequests;
        p.invites = s.inviteRequests;
        p.computers = s.computerRequests;
        p.flashes = s.flashes;
        // язык интерфейса мода: свой, либо язык игры
        p.lang = s.modLanguage != null && !s.modLanguage.isEmpty() && !"auto".equals(s.modLanguage)
                ? s.modLanguage : mc.field_71474_y.field_74363_ab;
        // lang follows the same rule as ClientSettings.locale: "" or "auto" gives the game's
        // language, "en_us" is sent as is.
        PacketHandler.sendToServer(p);
    }
}
