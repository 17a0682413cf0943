package com.drararia.restrict;

import com.drararia.config.EcoConfig;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.ContainerPlayer;
import net.minecraft.inventory.ContainerWorkbench;
import net.minecraft.inventory.IInventory;
import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.inventory.Slot;
import net.minecraft.inventory.SlotCrafting;

/**
 * Выходной слот крафта с проверкой запрета: результат нельзя забрать, если
 * крафт предмета запрещён. Выходным слотом верстака ({@code slots[0]})
 * владеет сам контейнер, поэтому штатный {@code SlotCrafting} подменяется на свой.
 */
public class GuardedSlotCrafting extends SlotCrafting
{

    public GuardedSlotCrafting(final EntityPlayer player, final InventoryCrafting matrix,
                               final IInventory result, final int index, final int x, final int y)
    {
        super(player, matrix, result, index, x, y);
    }

    /** Игрок пытается *взять* результат крафта из выходного слота. */
    @Override
    public boolean func_82869_a(final EntityPlayer player)
    {
        // On the client side, or with no player, the check is skipped and vanilla behaviour
        // applies, so rules are only enforced on the server.
        if (player == null || player.field_70170_p.field_72995_K)
        {
            return super.func_82869_a(player);
        }
        // The item checked is the one currently in the output slot. A denied result stays in the
        // slot, and the take is simply refused.
        if (ItemRules.denies(player, this.func_75211_c(), RestrictAction.CRAFT))
        {
            RestrictionService.warn(player, EcoConfig.restrictMessageCraft);
            return false;
        }
        return super.func_82869_a(player);
    }

    /**
     * Находит у верстака или инвентаря игрока штатный SlotCrafting и заменяет его
     * на защищённый. Для других контейнеров и нестандартных вариантов ничего не
     * делает (проверки типов и числа слотов).
     */
    public static void guard(final Container container, final EntityPlayer player)
    {
        if (!(container instanceof ContainerWorkbench) && !(container instanceof ContainerPlayer))
        {
            return;
        }
        // At least two slots are needed, because slot 1 is read below as a cell of the crafting
        // grid.
        if (container.field_75151_b.size() < 2)
        {
            return;
        }
        final Slot old = container.field_75151_b.get(0);
        // An exact class match, not instanceof, so an already guarded slot or a subclass from
        // another mod is never replaced again. This makes the per-tick call idempotent.
        if (old.getClass() != SlotCrafting.class)
        {
            return; // уже заменён или нестандартный слот
        }
        // The matrix is taken from slot 1's inventory, because the output slot itself does not
        // expose it here.
        final IInventory grid = container.field_75151_b.get(1).field_75224_c;
        if (!(grid instanceof InventoryCrafting))
        {
            return;
        }

        final SlotCrafting replacement = new GuardedSlotCrafting(player, (InventoryCrafting) grid,
                old.field_75224_c, old.getSlotIndex(), old.field_75223_e, old.field_75221_f);
        // The slot number inside the container must be carried over, or slot-index lookups would
        // point at the wrong slot.
        replacement.field_75222_d = old.field_75222_d;
        // The replacement goes in at position 0, keeping the output slot where vanilla expects it.
        container.field_75151_b.set(0, replacement);
    }
}
