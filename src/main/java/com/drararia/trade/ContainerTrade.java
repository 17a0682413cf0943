/*
 * Builds the trade window for one player of a TradeSession: slots 0-11 edit that player's own
 * offer, slots 12-23 show the partner's offer and refuse both placing and taking, and slots 24-59
 * map the player's main inventory and hotbar. Where the player's world has field_72995_K false,
 * each func_75142_b asks TradeManager to sync when session.lastChange moves, and closing before
 * the session is finished aborts the trade. Shift-clicks move stacks only between the own offer
 * and the player's inventory.
 */
package com.drararia.trade;

import javax.annotation.Nonnull;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.Slot;
import net.minecraft.item.ItemStack;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.SlotItemHandler;

/** Контейнер обмена: свои слоты (12) + чужие (12, только просмотр) + инвентарь игрока. */
public class ContainerTrade extends Container {

    public static final int OFFER_SLOTS = 12;

    /**
     * Index bounds for func_82846_b; they hold only while the constructor adds slots in this
     * order: 12 own, 12 partner, 27 main, 9 hotbar.
     */
    private static final int OWN_START = 0;
    private static final int OTHER_START = 12;
    private static final int PLAYER_START = 24;

    private final TradeSession session;
    private final EntityPlayer player;
    /**
     * Starts at -1 so the first func_75142_b call syncs unless lastChange is itself -1.
     */
    private long lastSyncedChange = -1;

    public ContainerTrade(EntityPlayer player, TradeSession session) {
        this.player = player;
        this.session = session;

        // Both handlers are picked by this player's UUID, so each side's window shows its own
        // offer on the left and the partner's on the right.
        IItemHandler own = session.ownOffer(player.func_110124_au());
        IItemHandler other = session.otherOffer(player.func_110124_au());

        // свои предметы — левая колонка
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 4; col++) {
                func_75146_a(new SlotItemHandler(own, row * 4 + col, 8 + col * 18, 22 + row * 18));
            }
        }
        // предметы партнёра — правая колонка, только просмотр
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 4; col++) {
                func_75146_a(new ReadOnlySlot(other, row * 4 + col, 98 + col * 18, 22 + row * 18));
            }
        }
        // инвентарь игрока
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory indices 9..35 fill the three main rows, for example row 1, col 2 is
                // index 20; the hotbar row below uses 0..8.
                func_75146_a(new Slot(player.field_71071_by, col + row * 9 + 9, 8 + col * 18, 140 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            func_75146_a(new Slot(player.field_71071_by, col, 8 + col * 18, 198));
        }
    }

    public TradeSession getSession() { return session; }

    /** Слот только для просмотра (чужая сторона). */
    private static class ReadOnlySlot extends SlotItemHandler {
        ReadOnlySlot(IItemHandler handler, int index, int x, int y) { super(handler, index, x, y); }

        /**
         * Refusing both placement and pickup keeps the partner's offer view-only from this window.
         */
        @Override
        public boolean func_75214_a(@Nonnull ItemStack stack) { return false; }

        @Override
        public boolean func_82869_a(EntityPlayer player) { return false; }
    }

    @Override
    public boolean func_75145_c(EntityPlayer playerIn) {
        // The window stays usable only until the session is marked finished.
        return session != null && !session.finished;
    }

    @Override
    public void func_75142_b() {
        super.func_75142_b();
        // Sync is sent only when session.lastChange differs from the value last sent, so an
        // unchanged session sends nothing.
        if (this.player.field_70170_p != null && !this.player.field_70170_p.field_72995_K
                && session.lastChange != lastSyncedChange) {
            lastSyncedChange = session.lastChange;
            TradeManager.syncState(session);
        }
    }

    @Override
    public void func_75134_a(EntityPlayer playerIn) {
        super.func_75134_a(playerIn);
        // An unfinished session is aborted with a message naming the player; once finished,
        // closing does nothing extra.
        if (playerIn.field_70170_p != null && !playerIn.field_70170_p.field_72995_K && !session.finished) {
            TradeManager.abort(session, playerIn.func_70005_c_() + " закрыл окно");
        }
    }

    @Override
    public ItemStack func_82846_b(EntityPlayer playerIn, int index) {
        ItemStack result = ItemStack.field_190927_a;
        Slot slot = this.field_75151_b.get(index);
        if (slot != null && slot.func_75216_d()) {
            ItemStack stack = slot.func_75211_c();
            // A copy of the stack is returned when something moves; field_190927_a means nothing
            // moved.
            result = stack.func_77946_l();

            if (index < OTHER_START) { // свои слоты -> инвентарь
                // Own offer goes to slots PLAYER_START onward with func_75135_a's last argument
                // true, while the move into the offer below passes false.
                if (!this.func_75135_a(stack, PLAYER_START, this.field_75151_b.size(), true)) {
                    return ItemStack.field_190927_a;
                }
            } else if (index < PLAYER_START) { // чужие слоты -> нельзя
                return ItemStack.field_190927_a;
            } else { // инвентарь -> свои слоты
                if (!this.func_75135_a(stack, OWN_START, OTHER_START, false)) {
                    return ItemStack.field_190927_a;
                }
            }

            // If merging left the stack at func_190926_b the slot is set to field_190927_a,
            // otherwise func_75218_e is called on it.
            if (stack.func_190926_b()) {
                slot.func_75215_d(ItemStack.field_190927_a);
            } else {
                slot.func_75218_e();
            }
        }
        return result;
    }
}
