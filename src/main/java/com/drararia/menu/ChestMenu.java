package com.drararia.menu;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.inventory.ClickType;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.IInventory;
import net.minecraft.inventory.InventoryBasic;
import net.minecraft.inventory.Slot;
import net.minecraft.item.ItemStack;
import net.minecraft.network.play.server.SPacketOpenWindow;
import net.minecraft.network.play.server.SPacketSetSlot;
import net.minecraft.util.text.TextComponentString;

/** Меню-сундук:
 *  - информационная зона: реальные Slot-ы, принимающие предметы из инвентаря игрока;
 *  - панель кнопок (не более 54): ложные слоты, показывают ItemStack через
 *    собственный IInventory; клики обрабатываем в {@link #func_184996_a},
 *    предметы из кнопок взять нельзя;
 *  - двухфазное подтверждение (arm -> confirm) на критичных кнопках;
 *  - обновление кнопок через {@code func_75142_b()} (см. {@link #refresh});
 *  - обработка shift-click по info-зоне (quickMoveStack).
 *
 *  Подкласс обязан: переопределить {@link #buildButtons}, {@link #onButton}. */
public abstract class ChestMenu extends Container {

    public interface SlotProvider {
        /** index — индекс ячейки в верхней сетке меню. */
        @Nullable
        Slot create(int index, int x, int y);
    }

    /** Слот только для просмотра — не даёт взять/положить предметы. */
    public static class ViewSlot extends Slot {
        public ViewSlot(IInventory inventory, int index, int x, int y) {
            super(inventory, index, x, y);
        }

        @Override
        public boolean func_75214_a(ItemStack stack) {
            return false;
        }

        @Override
        public boolean func_82869_a(EntityPlayer player) {
            return false;
        }
    }

    /**
     * Every menu opens under this one fixed window id.
     */
    private static final int WINDOW_ID = 101;

    protected final EntityPlayerMP player;
    protected final int rows;
    protected final int topSize;
    protected final InventoryBasic buttons;
    protected final String title;
    private final int[] buttonIndex;
    private boolean closing;

    /** Длительность arm-фазы: в течение ARM_MS после arm() можно подтверждать. */
    protected static final long ARM_MS = 10_000L;
    /** Минимально допустимая задержка между arm() и подтверждением. */
    protected static final long CONFIRM_DELAY_MS = 300L;

    protected ChestMenu(EntityPlayerMP player, String title, int rows) {
        this(player, title, rows, null);
    }

    /** Информационные слоты создаёт provider по индексу ячейки; null — ячейка становится кнопкой. */
    protected ChestMenu(EntityPlayerMP player, String title, int rows,
                        @Nullable SlotProvider content) {
        this.player = player;
        this.title = title;
        // The row count is clamped to 1..6, so topSize is always between 9 and 54.
        this.rows = Math.max(1, Math.min(6, rows));
        this.topSize = this.rows * 9;
        // Maps a top-grid cell to its index in the buttons inventory, or to -1 for an info slot.
        this.buttonIndex = new int[topSize];
        Slot[] infoSlots = new Slot[topSize];
        // Button cells are numbered densely in grid order. For example, with info in cells 0..3,
        // cell 4 becomes button 0.
        int fakes = 0;
        for (int i = 0; i < topSize; i++) {
            // 18-pixel grid starting at (8,18). Cell 10 is column 1, row 1, giving (26,36).
            int x = 8 + i % 9 * 18;
            int y = 18 + i / 9 * 18;
            Slot info = content == null ? null : content.create(i, x, y);
            infoSlots[i] = info;
            if (info == null) {
                buttonIndex[i] = fakes++;
            } else {
                buttonIndex[i] = -1;
            }
        }
        // Kept at size 1 or more so the inventory stays valid even when every cell is an info
        // slot.
        this.buttons = new InventoryBasic("menu", false, Math.max(1, fakes));
        for (int i = 0; i < topSize; i++) {
            int x = 8 + i % 9 * 18;
            int y = 18 + i / 9 * 18;
            if (infoSlots[i] != null) {
                func_75146_a(infoSlots[i]);
            } else {
                func_75146_a(new ButtonSlot(buttons, buttonIndex[i], x, y));
            }
        }
        // The player's inventory starts below the top grid. The hotbar row is 58 px further down
        // (3×18 plus a 4 px gap).
        int invY = 32 + this.rows * 18;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory indices 9..35 are the main rows. The hotbar (0..8) is added last, so
                // slot ids run top grid, then main rows, then hotbar.
                func_75146_a(new Slot(player.field_71071_by, col + row * 9 + 9, 8 + col * 18, invY + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            func_75146_a(new Slot(player.field_71071_by, col, 8 + col * 18, invY + 58));
        }
    }

    /** Ложные кнопки: принимают клик-события, но закрыты для put/take предметов. */
    public static class ButtonSlot extends Slot {
        public ButtonSlot(IInventory inventory, int index, int x, int y) {
            super(inventory, index, x, y);
        }

        @Override
        public boolean func_75214_a(ItemStack stack) {
            return false;
        }

        @Override
        public boolean func_82869_a(EntityPlayer player) {
            return false;
        }
    }

    public static SlotProvider content(IInventory inventory, int count) {
        // Cells below count show the matching inventory index; every later cell becomes a button.
        return (index, x, y) -> index < count ? new Slot(inventory, index, x, y) : null;
    }

    /* ---------------------------------------------------------------- lifecycle */

    public void open() {
        player.func_71053_j();
        player.field_71135_a.func_147359_a(new SPacketOpenWindow(
                WINDOW_ID, "minecraft:container", new TextComponentString(title), topSize));
        this.field_75152_c = WINDOW_ID;
        player.field_71070_bA = this;
        func_75132_a(player);
        refresh();
    }

    /** Обновить кнопки: пересобрать ItemStack'и и один раз пройти через func_75142_b(). */
    public void refresh() {
        buildButtons();
        func_75142_b();
        // Сбрасываем предмет на курсоре клиента, чтобы после клика по кнопке в руке ничего не осталось.
        player.field_71135_a.func_147359_a(
                new SPacketSetSlot(-1, -1, net.minecraft.item.ItemStack.field_190927_a));
    }

    /** Положить предмет на ложную кнопку (напрямую в буфер {@link #buttons}). */
    protected void setButton(int topIndex, ItemStack stack) {
        if (topIndex < 0 || topIndex >= topSize) {
            return;
        }
        // An info cell maps to -1 here, so writes to it are ignored rather than touching the shown
        // inventory.
        int fake = buttonIndex[topIndex];
        if (fake >= 0 && fake < buttons.func_70302_i_()) {
            buttons.func_70299_a(fake, stack == null ? ItemStack.field_190927_a : stack);
        }
    }

    /** Утилита: залить целый ряд одной кнопкой (рамки/подложки). */
    protected void fillRow(int row, ItemStack stack) {
        for (int col = 0; col < 9; col++) {
            // Each cell gets its own copy, so the nine buttons never share one stack instance.
            setButton(row * 9 + col, stack.func_77946_l());
        }
    }

    protected boolean isButton(int slotId) {
        return slotId >= 0 && slotId < topSize && buttonIndex[slotId] >= 0;
    }

    protected abstract void buildButtons();

    /** @param slotId слот-кнопка (0..topSize-1). dragType: 0=ЛКМ, 1=ПКМ. */
    protected abstract void onButton(int slotId, ClickType clickType, int dragType);

    protected static long arm() {
        return System.currentTimeMillis() + ARM_MS;
    }

    protected static boolean armed(long until) {
        return System.currentTimeMillis() < until;
    }

    protected static boolean confirmed(long until) {
        long now = System.currentTimeMillis();
        // Confirmation is valid from 300 ms to 10 s after arm(). Armed at t, it accepts t+300 ≤
        // now < t+10000, which rejects a double click.
        return now < until && now >= until - ARM_MS + CONFIRM_DELAY_MS;
    }

    /* ------------------------------------------------------------- click proxies */

    @Override
    public ItemStack func_184996_a(int slotId, int dragType, ClickType clickType, EntityPlayer clicker) {
        // Info slots and the player's inventory keep the normal container behaviour.
        if (slotId < 0 || slotId >= topSize || !isButton(slotId)) {
            return super.func_184996_a(slotId, dragType, clickType, clicker);
        }
        // These click types would act on several slots or drop the item, so they never reach
        // onButton.
        if (clickType == ClickType.PICKUP_ALL || clickType == ClickType.QUICK_CRAFT
                || clickType == ClickType.THROW) {
            return ItemStack.field_190927_a; // такие клики кнопки игнорируют
        }
        onButton(slotId, clickType, dragType);
        // Перерисовываем кнопки после клика, если меню ещё открыто.
        if (player.field_71070_bA == this) {
            refresh();
        }
        return ItemStack.field_190927_a;
    }

    @Override
    public ItemStack func_82846_b(EntityPlayer clicker, int index) {
        Slot slot = field_75151_b.get(index);
        if (slot == null || !slot.func_75216_d()) {
            return ItemStack.field_190927_a;
        }
        // Shift-clicking a button moves nothing.
        if (index < topSize && isButton(index)) {
            return ItemStack.field_190927_a;
        }
        ItemStack stack = slot.func_75211_c();
        ItemStack result = stack.func_77946_l();
        // From the top grid, items go into the player's inventory, filling from the end. From the
        // player's inventory, they go into the top grid.
        if (index < topSize) {
            if (!this.func_75135_a(stack, topSize, field_75151_b.size(), true)) {
                return ItemStack.field_190927_a;
            }
        } else if (!mergeIntoTop(stack)) {
            return ItemStack.field_190927_a;
        }
        if (stack.func_190926_b()) {
            slot.func_75215_d(ItemStack.field_190927_a);
        } else {
            slot.func_75218_e();
        }
        return result;
    }

    /** Отправить предмет из инвентаря в информационные слоты, идущие до первой кнопки. */
    protected boolean mergeIntoTop(ItemStack stack) {
        // Only the run of info slots before the first button takes items. If cell 0 is a button,
        // nothing is accepted.
        int max = topSize;
        for (int i = 0; i < topSize; i++) {
            if (isButton(i)) {
                max = i;
                break;
            }
        }
        return max > 0 && this.func_75135_a(stack, 0, max, false);
    }

    @Override
    public boolean func_75145_c(EntityPlayer clicker) {
        // After a close starts, this container reports itself unusable to the player.
        return !closing;
    }

    /** Помечает меню закрытым и вызывает {@link #onClosed()}. */
    @Override
    public void func_75134_a(EntityPlayer clicker) {
        // Set before the superclass close so that closing is already true while onClosed runs.
        closing = true;
        super.func_75134_a(clicker);
        onClosed();
    }

    /** Вызывается после закрытия меню; подклассы могут переопределить. */
    protected void onClosed() {
    }

    public EntityPlayerMP getPlayer() {
        return player;
    }
}
