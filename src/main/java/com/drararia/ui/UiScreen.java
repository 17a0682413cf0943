package com.drararia.ui;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;

/**
 * Окно, открываемое игроку: строит GUI-модель и обрабатывает клики.
 *
 * <p>{@link #build(Ui)} вызывается при каждой отправке окна. Клики клиент шлёт
 * с номером ревизии, по которой рисовалась кнопка.
 */
public abstract class UiScreen {

    /** Сколько последних ревизий помнить. */
    private static final int KEEP_REVISIONS = 4;

    /** Игрок, которому открыто окно. */
    protected final EntityPlayerMP player;

    /** Номер последней отправленной ревизии. */
    int revision;

    /** Id этого окна и windowId родителя, если оно открыто из другого окна
     *  (иначе -1). */
    int windowId;
    /**
     * -1 means the window was not opened from another UI window.
     */
    int from = -1;

    /** Последняя отправленная модель без ревизии — для пропуска повторных отправок. */
    NBTTagCompound lastSent;

    /** Обработчики кликов последних ревизий. */
    final Map<Integer, List<Ui.ClickEx>> recent = new LinkedHashMap
            <Integer, List<Ui.ClickEx>>() {
        private static final long serialVersionUID = 1L;
        // Insertion-ordered map capped at KEEP_REVISIONS entries; adding a fifth revision drops
        // the oldest, so revisions 1 to 4 become 2 to 5.
        @Override protected boolean removeEldestEntry(
                Map.Entry<Integer, List<Ui.ClickEx>> eldest) {
            return size() > KEEP_REVISIONS;
        }
    };

    private String toast;
    private boolean toastError;

    /**
     * A screen is bound to one player object for its whole life; UiManager closes it if clicks
     * arrive from a different player object.
     */
    protected UiScreen(EntityPlayerMP player) {
        this.player = player;
    }

    /** Строит модель окна. */
    protected abstract void build(Ui ui);

    /** Можно ли ещё показывать окно этому игроку (по умолчанию — всегда). */
    protected boolean canView() {
        return true;
    }

    /** Автообновление окна раз в столько секунд (0 — выключено). */
    protected int refreshSeconds() {
        return 0;
    }

    /** Вызывается при закрытии окна — для снятия подписок/временного состояния. */
    protected void onClosed() {
        // По умолчанию ничего не делаем.
    }

    public EntityPlayerMP player() {
        return player;
    }

    /** Открывает это окно игроку. */
    public final void open() {
        UiManager.open(player, this);
    }

    /** Перестраивает текущее окно, если оно всё ещё открыто. */
    public final void refresh() {
        UiManager.refresh(this);
    }

    /** Закрывает окно. */
    public final void close() {
        UiManager.close(player);
    }

    /** {@link #toast(String)} с возвратом, для цепочки вызовов. */
    public final UiScreen withToast(String message) {
        toast(message);
        return this;
    }

    // --- Однократные уведомления (тосты) ----------------------------------------
    // Хранятся у окна до следующей отправки (UiManager.send).

    /** Тост «всё прошло удачно». */
    protected final void toast(String message) {
        this.toast = message;
        this.toastError = false;
    }

    /** Тост-ошибка. */
    protected final void error(String message) {
        this.toast = message;
        this.toastError = true;
    }

    /** Забирает накопленный тост — менеджер вызывает при каждой отправке. */
    @Nullable
    final String takeToast() {
        String t = toast;
        toast = null;
        return t;
    }

    final boolean toastIsError() {
        return toastError;
    }

    /** Ставит тост — для {@link UiManager}. */
    final void setToast(String message, boolean error) {
        this.toast = message;
        this.toastError = error;
    }
}
