package com.drararia.ui;

import com.drararia.DraraRia;
import com.drararia.lang.ServerLang;
import com.drararia.network.PacketHandler;
import com.drararia.network.packet.PacketUi;
import com.drararia.util.ChatUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.PlayerEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.common.network.handshake.NetworkDispatcher;

/**
 * Открывает {@link UiScreen} игрокам по GUI-пакетам и обрабатывает клики.
 *
 * <p>Один игрок — одно окно. Обработчики кликов хранятся для нескольких последних
 * ревизий окна, чтобы клик по чуть устаревшей отрисовке не терялся.
 */
public final class UiManager {

    /**
     * One open window per player UUID. The map is a plain HashMap touched from ticks, logouts and
     * click handlers, so all of these are expected to run on the same server thread.
     */
    private static final Map<UUID, UiScreen> OPEN = new HashMap<>();

    /**
     * Window ids grow across all players and are never reused, so a click or close for an old
     * window cannot be mistaken for the current one.
     */
    private static int nextWindow = 1;
    private static int tick;

    private UiManager() {
    }

    /** Есть ли мод на клиенте; если список модов недоступен — считаем, что есть. */
    public static boolean clientHasMod(EntityPlayerMP player) {
        try {
            // A missing dispatcher, a missing mod list or any exception all count as "has the
            // mod", so the window is only refused when the mod list is known and lacks the entry.
            NetworkDispatcher d = NetworkDispatcher.get(player.field_71135_a.func_147362_b());
            return d == null
                    || d.getModList() == null
                    || d.getModList().containsKey("drararia");
        } catch (Throwable error) {
            return true;
        }
    }

    public static void open(EntityPlayerMP player, UiScreen screen) {
        if (player.field_71135_a == null) {
            return;
        }
        if (!clientHasMod(player)) {
            ChatUtil.send(player, "&cЭто окно открывается только с модом DraraRia на клиенте.");
            return;
        }
        UiScreen old = OPEN.get(player.func_110124_au());
        // The old screen is told it closed only if it is a different object; reopening the same
        // screen keeps its state and skips onClosed.
        if (old != null && old != screen) {
            safeClosed(old);
        }
        // The player counts as being in a container when the open container differs from the
        // inventory container.
        boolean container = player.field_71070_bA != player.field_71069_bz;
        if (container) {
            // Закрываем открытый серверный контейнер перед показом окна.
            player.func_71053_j();
        }
        // The parent id is only passed on when the new window replaces another UI window directly;
        // after a server container or with nothing open, from is -1.
        screen.from = old == null || container ? -1 : old.windowId;
        screen.windowId = nextWindow++;
        // Revision and stored handlers restart for the new window id, so clicks recorded against
        // any earlier show of this screen no longer match.
        screen.revision = 0;
        screen.recent.clear();
        OPEN.put(player.func_110124_au(), screen);
        send(screen);
    }

    /** Обновляет страницу, если игрок всё ещё на ней. */
    public static void refresh(UiScreen screen) {
        // Identity comparison: a screen the player has since left, or one built for another open,
        // is not resent.
        if (OPEN.get(screen.player.func_110124_au()) == screen) {
            send(screen);
        }
    }

    public static void close(EntityPlayerMP player) {
        UiScreen old = OPEN.remove(player.func_110124_au());
        if (old != null) {
            safeClosed(old);
            PacketHandler.sendTo(PacketUi.close(old.windowId), player);
        }
    }

    public static boolean isCurrent(UiScreen screen) {
        return OPEN.get(screen.player.func_110124_au()) == screen;
    }

    /** Открыто ли у игрока окно данного типа. */
    public static boolean isOpen(EntityPlayerMP player, Class<? extends UiScreen> type) {
        UiScreen s = OPEN.get(player.func_110124_au());
        return s != null && type.isInstance(s);
    }

    /** Перестраивает все открытые окна данного типа. */
    public static void refreshAll(Class<? extends UiScreen> type) {
        // Iterates a copy because send may run build code that opens or closes windows and changes
        // the map.
        for (UiScreen s : new ArrayList<>(OPEN.values())) {
            if (type.isInstance(s)) {
                send(s);
            }
        }
    }

    private static void send(UiScreen screen) {
        send(screen, true);
    }

    /**
     * If build throws, an error window with a single close footer is sent instead, so the player
     * is never left with no window and no message.
     */
    private static void send(UiScreen screen, boolean force) {
        Ui ui = new Ui();
        try {
            screen.build(ui);
        } catch (Throwable error) {
            DraraRia.LOG.error("Ошибка при сборке окна {}", screen.getClass().getSimpleName(), error);
            ui = new Ui();
            ui.title("&cОшибка").text("&cОкно не собралось: " + error)
                    .footer("Закрыть", 0, screen::close);
        }
        String toast = screen.takeToast();
        boolean toastError = screen.toastIsError();
        // The model is stamped with revision + 1, while the counter itself is only raised after
        // the duplicate check, so a skipped send uses no revision number.
        NBTTagCompound model = ui.finish(
                screen.windowId, screen.revision + 1, toast, toastError);
        if (screen.from >= 0) {
            // Окно открыто из другого окна: передаём id родителя.
            model.func_74768_a("from", screen.from);
        }

        // Без принудительной отправки модель, не изменившаяся с прошлого раза
        // (без учёта ревизии), повторно не шлётся. Отправки с тостом идут всегда.
        NBTTagCompound same = model.func_74737_b();
        same.func_82580_o("rev");
        if (!force && toast == null && same.equals(screen.lastSent)) {
            return;
        }
        screen.lastSent = same;

        // The stored handler list is keyed by the same revision number the client will send back
        // with its clicks.
        screen.revision++;
        // Обработчики кликов запоминаются под номером этой ревизии.
        screen.recent.put(screen.revision, ui.handlers);
        // Переводим тексты модели на язык игрока.
        ServerLang.translate(model, ServerLang.dictFor(screen.player));
        PacketHandler.sendTo(PacketUi.show(model), screen.player);
    }

    private static void safeClosed(UiScreen screen) {
        try {
            screen.onClosed();
        } catch (Throwable error) {
            DraraRia.LOG.warn("Ошибка при закрытии окна: {}", error.toString());
        }
    }

    /**
     * Клик от клиента.
     *
     * @param revision ревизия, в которой рисовалась кнопка.
     * @param id       индекс обработчика, либо -1 — клиент закрыл окно.
     */
    public static void handle(EntityPlayerMP player, int windowId, int revision, int id, int button, boolean shift,
                              String value) {
        UiScreen screen = OPEN.get(player.func_110124_au());
        if (screen == null) {
            return;
        }
        // Клиент закрыл это окно или его родителя.
        if (id == -1
                && (screen.windowId == windowId || screen.from == windowId)) {
            OPEN.remove(player.func_110124_au());
            safeClosed(screen);
            return;
        }
        // Клик по другому (уже закрытому) окну игнорируем.
        if (screen.windowId != windowId) {
            return;
        }
        // When the stored screen belongs to another player object with the same UUID (for example
        // after a reconnect), it is dropped and the client is told to close it.
        if (screen.player != player) {
            OPEN.remove(player.func_110124_au());
            safeClosed(screen);
            PacketHandler.sendTo(PacketUi.close(screen.windowId), player);
            return;
        }
        if (!screen.canView()) {
            close(player);
            return;
        }
        List<Ui.ClickEx> handlers = screen.recent.get(revision);
        // Only the last few revisions are kept; a click against an older one, or a handler index
        // out of range, just triggers a full redraw.
        if (handlers == null || id < 0 || id >= handlers.size()) {
            // Устаревший или неизвестный клик — просто перерисовываем текущую страницу.
            send(screen);
            return;
        }
        try {
            handlers.get(id).run(new Ui.Event(button, shift, value));
        } catch (UiError error) {
            // Понятная игроку ошибка — тост на экране.
            screen.setToast(error.getMessage(), true);
        } catch (Throwable error) {
            DraraRia.LOG.error("Ошибка действия в окне {}", screen.getClass().getSimpleName(), error);
            screen.setToast("Ошибка: " + error, true);
        }
        // Перерисовываем окно, если обработчик не открыл вместо него другое.
        UiScreen now = OPEN.get(player.func_110124_au());
        if (now == screen) {
            send(screen);
        }
    }

    /** Периодическое автообновление + сброс окна при смерти/выходе/смене мира. */
    public static class Events {
        @SubscribeEvent
        public void onTick(TickEvent.ServerTickEvent event) {
            // Runs once every 20 server ticks, about one second at the normal tick rate, and only
            // on the END phase so each tick is counted once.
            if (event.phase != TickEvent.Phase.END || ++tick % 20 != 0 || OPEN.isEmpty()) {
                return;
            }
            int second = tick / 20;
            for (UiScreen s : new ArrayList<>(OPEN.values())) {
                int every = s.refreshSeconds();
                // A window whose refresh period is N seconds updates whenever the global second
                // counter is a multiple of N. For example, with N = 5 it updates at seconds 5, 10,
                // 15 and so on, no matter when it was opened.
                if (every > 0 && second % every == 0) {
                    // Без принудительной отправки: неизменившееся окно не шлётся.
                    send(s, false);
                }
            }
        }

        @SubscribeEvent
        public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
            UiScreen s = OPEN.remove(event.player.func_110124_au());
            if (s != null) {
                safeClosed(s);
            }
        }

        @SubscribeEvent
        public void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
            UiScreen s = OPEN.remove(event.player.func_110124_au());
            if (s != null) {
                safeClosed(s);
            }
        }

        @SubscribeEvent
        public void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
            // After a dimension change the window stays open and is resent in full.
            if (event.player instanceof EntityPlayerMP) {
                UiScreen s = OPEN.get(event.player.func_110124_au());
                if (s != null) {
                    send(s);
                }
            }
        }
    }

    public static void reset() {
        OPEN.clear();
    }

    /** Копия таблицы открытых окон. */
    static Map<UUID, UiScreen> openWindows() {
        // Callers get a snapshot, so changing it does not affect which windows are open.
        return new HashMap<>(OPEN);
    }
}
