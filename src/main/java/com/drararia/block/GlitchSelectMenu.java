/*
 * Lets an admin choose which glitch-storage categories the glitch chest at pos shows, in a
 * three-row menu. buildButtons draws one icon per entry of GlitchStorage.CATEGORIES on every
 * second slot from 10 and adds a glint to those the chest has enabled. onButton maps a clicked
 * slot back to the same category index and toggles that category on the tile.
 */
package com.drararia.block;

import com.drararia.menu.ChestMenu;
import com.drararia.menu.Icons;
import com.drararia.subworld.GlitchStorage;
import com.drararia.tile.TileGlitchChest;
import com.drararia.util.Perms;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.ClickType;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;

/**
 * Настройка глитч-сундука: какие категории в нём показываются.
 */
public class GlitchSelectMenu extends ChestMenu {

    private final BlockPos pos;

    public GlitchSelectMenu(EntityPlayerMP player, BlockPos pos) {
        super(player, "GLITCH SELECT", 3);
        this.pos = pos;
    }

    private TileGlitchChest chest() {
        TileEntity te = player.field_70170_p.func_175625_s(pos);
        return te instanceof TileGlitchChest ? (TileGlitchChest) te : null;
    }

    /**
     * Any key other than edit, void or death gets the default icon, the same fallback hint uses
     * for admin-given items.
     */
    private static ItemStack icon(String category) {
        switch (category) {
            case "edit":  return new ItemStack(Blocks.field_150335_W);
            case "void":  return new ItemStack(Items.field_151079_bi);
            case "death": return new ItemStack(Items.field_151144_bL, 1, 0);
            default:      return new ItemStack(Items.field_151156_bN);
        }
    }

    private static String hint(String category) {
        switch (category) {
            case "edit":
                return "&7Блоки игроков, снесённые публикацией шаблона";
            case "void":
                return "&7Предметы, упавшие в бездну в подмирах";
            case "death":
                return "&7Выпавшее при смерти в мире с пометкой GLITCH";
            default:
                return "&7Выданное админом: /subworld glitch give";
        }
    }

    @Override
    protected void buildButtons() {
        for (int i = 0; i < topSize; i++) setButton(i, ItemStack.field_190927_a);
        fillRow(2, Icons.filler());

        TileGlitchChest chest = chest();

        setButton(4, Icons.of(Items.field_151061_bv, "&5Что попадает в этот сундук",
            new String[]{"&7Каждый игрок видит в нём свои вещи.",
            "&8ЛКМ по виду — вкл/выкл"}));

        // Category k sits at slot 10+2k, so icons land on 10, 12, 14 and so on, with a gap between
        // each.
        int slot = 10;
        for (String c : GlitchStorage.CATEGORIES) {
            // With no tile at pos, every category is drawn as off.
            boolean on = chest != null && chest.categories().contains(c);
            ItemStack icon = Icons.of(icon(c),
                (on ? "&a✔ " : "&7") + GlitchStorage.title(c),
                hint(c),
                on ? "&aпопадает" : "&8не показывается");
            setButton(slot, on ? Icons.glint(icon) : icon);
            slot += 2;
        }

        setButton(22, Icons.close());
    }

    @Override
    protected void onButton(int slot, ClickType type, int dragType) {
        // A non-admin's click only closes the menu, before any slot is looked at.
        if (!Perms.isAdmin(player)) { player.func_71053_j(); return; }
        if (slot == 22) { player.func_71053_j(); return; }

        // Inverse of the layout, so slot 14 gives index 2. The slot >= 10 check matters because
        // integer division truncates toward zero, and slot 9 would otherwise also give index 0.
        // Odd offsets such as slot 11 fall between icons and are ignored.
        int index = (slot - 10) / 2;
        TileGlitchChest chest = chest();
        if (chest != null && slot >= 10 && (slot - 10) % 2 == 0
            && index < GlitchStorage.CATEGORIES.size()) {
            chest.toggle(GlitchStorage.CATEGORIES.get(index));
        }
    }
}
