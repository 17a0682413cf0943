package com.drararia.trade;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraftforge.items.ItemStackHandler;

/**
 * Состояние одной сделки между сторонами А и Б: предложенные вещи, деньги
 * и подтверждения каждой стороны.
 */
public class TradeSession {

    public static final int SLOTS = 12;

    /**
     * Sessions are told apart by this value alone; nothing here checks that it is unique.
     */
    public final int id;
    /**
     * Null only in the client dummy. isA and involves then match neither side.
     */
    @Nullable
    public final UUID uuidA;
    @Nullable
    public final UUID uuidB;
    public final String nameA;
    public final String nameB;

    /**
     * Each slot change in either offer clears both confirmations, because the constructor installs
     * a TrackingHandler here.
     */
    public final ItemStackHandler offerA;
    public final ItemStackHandler offerB;

    /**
     * Changing money does not reset confirmations by itself; whoever sets it must call
     * resetConfirm.
     */
    public long moneyA;
    public long moneyB;

    public boolean confirmA;
    public boolean confirmB;

    /** Момент последнего изменения. */
    public long lastChange = System.currentTimeMillis();

    public boolean finished;
    /** Момент открытия. */
    public long createdAt = System.currentTimeMillis();

    /** Конструктор сервера — UUID и имена берутся у игроков. */
    public TradeSession(int id, EntityPlayerMP a, EntityPlayerMP b) {
        this(id, a.func_110124_au(), a.func_70005_c_(),
                b.func_110124_au(), b.func_70005_c_());
    }

    /**
     * Being an inner class, it resets the confirmations of the session that owns it.
     */
    private class TrackingHandler extends ItemStackHandler {

        TrackingHandler() {
            super(SLOTS);
        }

        @Override
        protected void onContentsChanged(int slot) {
            // Runs on every slot change, including one that leaves the same stack in place, so any
            // edit forces both sides to confirm again.
            resetConfirm();
        }
    }

    public TradeSession(int id, @Nullable UUID uuidA, String nameA,
                        @Nullable UUID uuidB, String nameB) {
        this.id = id;
        this.uuidA = uuidA;
        this.uuidB = uuidB;
        this.nameA = nameA;
        this.nameB = nameB;
        // Любое изменение слота сразу сбрасывает подтверждения.
        this.offerA = new TrackingHandler();
        this.offerB = new TrackingHandler();
    }

    /**
     * Клиентская заглушка — UUID неизвестны, есть только имена сторон.
     * isA(null) всегда false, значит клиент считает себя стороной Б.
     */
    public static TradeSession clientDummy(int id, String nameA, String nameB) {
        return new TradeSession(id, null, nameA, null, nameB);
    }

    // --- представление с точки зрения конкретного игрока -------------------

    public boolean isA(@Nullable UUID uuid) {
        // A null or unknown UUID is never side A, so every view method below answers as side B for
        // it.
        return uuid != null && uuid.equals(uuidA);
    }

    public ItemStackHandler ownOffer(@Nullable UUID uuid) {
        return isA(uuid) ? offerA : offerB;
    }

    public ItemStackHandler otherOffer(@Nullable UUID uuid) {
        return isA(uuid) ? offerB : offerA;
    }

    public long ownMoney(@Nullable UUID uuid) {
        return isA(uuid) ? moneyA : moneyB;
    }

    public long otherMoney(@Nullable UUID uuid) {
        return isA(uuid) ? moneyB : moneyA;
    }

    public boolean ownConfirm(@Nullable UUID uuid) {
        return isA(uuid) ? confirmA : confirmB;
    }

    public boolean otherConfirm(@Nullable UUID uuid) {
        return isA(uuid) ? confirmB : confirmA;
    }

    public String otherName(@Nullable UUID uuid) {
        return isA(uuid) ? nameB : nameA;
    }

    /** Любое изменение предложения/денег: подтверждения слетают на обоих. */
    public void resetConfirm() {
        // Both flags are cleared together, so one side can never keep a confirmation the other has
        // lost.
        if (confirmA || confirmB) {
            confirmA = false;
            confirmB = false;
        }
        // Updated even when nothing was confirmed, so lastChange tracks every edit, not only lost
        // confirmations.
        lastChange = System.currentTimeMillis();
    }

    public boolean bothConfirmed() {
        return confirmA && confirmB;
    }

    // --- участие ------------------------------------------------------------

    /** UUID игрока; null, если игрока нет. */
    @Nullable
    public UUID uuidOf(EntityPlayer player) {
        return player == null ? null : player.func_110124_au();
    }

    /** Среди сторон сделки есть этот игрок? (null — нет). */
    public boolean involves(@Nullable UUID uuid) {
        // Unlike isA, a stranger's UUID gives false here rather than being treated as side B.
        return uuid != null && (uuid.equals(uuidA) || uuid.equals(uuidB));
    }
}
