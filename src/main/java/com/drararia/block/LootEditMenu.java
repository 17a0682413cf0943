/*
 * Opens a four-row chest window whose top 27 slots hold a loot chest's template inventory and
 * whose bottom row holds buttons. The template is looked up once, before the superclass is built.
 * If no TileLootChest stands at the position then, a separate empty 27-slot InventoryBasic is
 * shown instead. Each click re-checks that the chest still exists and that the player is an admin.
 * On close, func_70296_d is called on the chest if it is still there.
 */
package com.drararia.block;

import com.drararia.menu.ChestMenu;
import com.drararia.menu.Icons;
import com.drararia.tile.TileLootChest;
import com.drararia.util.Perms;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.inventory.ClickType;
import net.minecraft.inventory.IInventory;
import net.minecraft.inventory.InventoryBasic;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;

/**
 * Редактор образца добычи сундука. Образец редактируется прямо в ячейках
 * верхней части окна, кнопка внизу возвращает к настройкам.
 */
public class LootEditMenu extends ChestMenu {

    /**
     * Block position of the chest; tile() looks the chest up again from it, so a broken chest
     * yields null.
     */
    private final BlockPos pos;

    /**
     * templateOf is static because the inventory must be ready as an argument to super, before any
     * field is set.
     */
    public LootEditMenu(EntityPlayerMP player, BlockPos pos) {
        super(player, "Образец добычи", 4, content(templateOf(player, pos), 27));
        this.pos = pos.func_185334_h();
    }

    /**
     * Falls back to a fresh 27-slot inventory, so the menu always receives 27 slots, even with no
     * chest.
     */
    private static IInventory templateOf(EntityPlayerMP player, BlockPos pos) {
        TileEntity te = player.field_70170_p.func_175625_s(pos);
        return te instanceof TileLootChest
                ? ((TileLootChest) te).getTemplate()
                : new InventoryBasic("empty", false, 27);
    }

    private TileLootChest tile() {
        TileEntity te = player.field_70170_p.func_175625_s(pos);
        return te instanceof TileLootChest ? (TileLootChest) te : null;
    }

    @Override
    protected void buildButtons() {
        // Fills the whole bottom row (slots 27 to 35) first; slot 31 is then overwritten, which
        // puts the button in the middle (27 + 4).
        for (int i = 27; i < 36; i++) setButton(i, Icons.filler());
        setButton(31, Icons.of(Items.field_151122_aG, "&6Образец добычи", new String[]{
                "&7Положи сюда предметы — это образец.",
                "&7Каждый игрок получает свою копию.",
                "&8Клик — назад к настройкам сундука"}));
    }

    @Override
    protected void onButton(int slot, ClickType type, int dragType) {
        // A missing chest or a player who is no longer an admin closes the window instead of
        // acting on the click.
        if (tile() == null || !Perms.isAdmin(player)) {
            player.func_71053_j();
            return;
        }
        if (slot == 31) new LootChestScreen(player, pos).open();
    }

    @Override
    protected void onClosed() {
        // Skipped when the chest is gone, so closing after the block breaks does nothing.
        TileLootChest chest = tile();
        if (chest != null) chest.func_70296_d();
    }
}
