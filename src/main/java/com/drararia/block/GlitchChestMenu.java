/*
 * Shows a player, in a six-row chest menu, the glitch-storage entries they may see in the
 * categories enabled on the chest at pos, 45 per page, and hands entries back on click.
 * buildButtons reloads the owner/entry pairs into shown and lays out the current page. onButton
 * reads that same list, so a click resolves against whatever buildButtons last loaded. take checks
 * inventory room before asking GlitchStorage to release an entry, so a full inventory leaves
 * storage untouched.
 */
package com.drararia.block;

import com.drararia.menu.ChestMenu;
import com.drararia.menu.Icons;
import com.drararia.subworld.GlitchStorage;
import com.drararia.tile.TileGlitchChest;
import com.drararia.util.ChatUtil;
import com.drararia.util.Fmt;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.inventory.ClickType;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;

/**
 * Страница глитч-сундука: игрок видит только свои вещи из категорий,
 * включённых в этом сундуке.
 */
public class GlitchChestMenu extends ChestMenu {

    /**
     * Item slots per page, which fill rows 0 to 4. Row 5 holds the filler and the navigation and
     * info buttons at 45, 49 and 53.
     */
    private static final int PER_PAGE = 45;

    private final BlockPos pos;
    /**
     * Zero-based current page. The next button can push it past the end, and the clamp in
     * buildButtons pulls it back.
     */
    private int page;

    /** Пары (владелец, запись), доступные игроку во всех категориях сундука. */
    private final List<Object[]> shown = new ArrayList<Object[]>();

    public GlitchChestMenu(EntityPlayerMP player, BlockPos pos, int page) {
        super(player, "ГЛИТЧ-сундук", 6);
        this.pos = pos;
        this.page = page;
    }

    /**
     * Returns null when no glitch chest tile stands at pos, for example after it was broken.
     * buildButtons then lists no entries and no categories.
     */
    private Set<String> categories() {
        TileEntity te = player.field_70170_p.func_175625_s(pos);
        return te instanceof TileGlitchChest ? ((TileGlitchChest) te).categories() : null;
    }

    @Override
    protected void buildButtons() {
        for (int i = 0; i < topSize; i++) setButton(i, ItemStack.field_190927_a);
        fillRow(5, Icons.filler());

        Set<String> cats = categories();
        shown.clear();
        if (cats != null) shown.addAll(GlitchStorage.view(player, cats));

        // Ceiling division with a floor of one page: 0 entries give 1 page, 45 give 1, and 46 give
        // 2.
        int pages = Math.max(1, (shown.size() + PER_PAGE - 1) / PER_PAGE);
        // Pulls an overshooting page back to the last one, so page 3 with 2 pages becomes 1.
        page = Math.min(page, pages - 1);

        // Slot i shows entry page*45+i. The second bound stops early on a last, partial page.
        for (int i = 0; i < PER_PAGE && page * PER_PAGE + i < shown.size(); i++) {
            GlitchStorage.Entry e = (GlitchStorage.Entry) shown.get(page * PER_PAGE + i)[1];
            // A copy is decorated, so the stored stack itself gets no lore.
            ItemStack icon = e.stack.func_77946_l();
            java.util.List<String> lore = new java.util.ArrayList<String>();
            lore.add("&d" + GlitchStorage.title(e.category)
                + (e.note.isEmpty() ? "" : " &7(" + e.note + "&7)"));
            lore.add("&7" + Fmt.timestamp(e.time));
            lore.add("&8ЛКМ — забрать");
            setButton(i, Icons.build(icon, null, lore.toArray(new String[0])));
        }

        java.util.List<String> info = new java.util.ArrayList<String>();
        info.add("&7Здесь твои пропавшие предметы:");
        if (cats != null) {
            for (String c : cats) info.add(" &d" + GlitchStorage.title(c));
        }
        info.add("&7Всего: &f" + shown.size());
        info.add("&8Shift+ЛКМ — забрать всё на странице");
        setButton(49, Icons.of(Items.field_151061_bv, "&5ГЛИТЧ-сундук",
            info.toArray(new String[0])));

        if (page > 0) setButton(45, Icons.arrowLeft("&eНазад"));
        if (page < pages - 1) setButton(53, Icons.arrowRight("&eДальше"));
    }

    @Override
    protected void onButton(int slot, ClickType type, int dragType) {
        if (slot == 45 && page > 0) { page--; return; }
        // Next is not bounded here. If there is no further page, buildButtons clamps page back.
        if (slot == 53) { page++; return; }

        // Shift+ЛКМ по сундуку — разом заграбастать всё с текущей страницы
        if (slot == 49 && type == ClickType.QUICK_MOVE) {
            int taken = 0;
            // Takes entries in page order and stops at the first one that does not fit or is
            // refused, so the count covers a leading run of the page.
            for (int i = 0; i < PER_PAGE && page * PER_PAGE + i < shown.size(); i++) {
                if (!take(shown.get(page * PER_PAGE + i))) break;
                taken++;
            }
            if (taken > 0) {
                ChatUtil.actionBar(player, "&aЗабрано: &f" + taken);
            }
            return;
        }

        int index = page * PER_PAGE + slot;
        // Slots 45 and up form the control row, which includes plain clicks on 49. A click past
        // the last entry of a partial page does nothing.
        if (slot >= PER_PAGE || index >= shown.size()) return;

        take(shown.get(index));
    }

    /**
     * Попробовать забрать запись себе в инвентарь. Не лезет — оставляем всё
     * на своём месте.
     */
    private boolean take(Object[] pair) {
        String owner = (String) pair[0];
        GlitchStorage.Entry e = (GlitchStorage.Entry) pair[1];
        ItemStack stack = e.stack.func_77946_l();

        // Room is checked before GlitchStorage.take, so a full inventory leaves the entry in
        // storage.
        if (!fits(stack)) {
            ChatUtil.actionBar(player,
                "&cИнвентарь полон.");
            return false;
        }

        // If storage refuses to release the entry, the player is given nothing.
        if (!GlitchStorage.take(owner, e)) return false;

        // The stack shrinks by what the inventory absorbs. Any remainder is dropped at the player,
        // and then the player's container is synced.
        player.field_71071_by.func_70441_a(stack);
        if (!stack.func_190926_b()) player.func_71019_a(stack, false);
        player.field_71069_bz.func_75142_b();
        return true;
    }

    /** Вместится ли стак целиком (объединение со своими + свободные слоты). */
    private boolean fits(ItemStack stack) {
        int room = 0;
        // One empty slot means the whole stack fits at once. Otherwise free space on stacks with
        // the same item and tag is summed. Example: 20 items against matching stacks of 50 and 60
        // with a limit of 64 give room 14+4=18, so the result is false.
        for (int i = 0; i < player.field_71071_by.field_70462_a.size(); i++) {
            ItemStack s = player.field_71071_by.field_70462_a.get(i);
            if (s.func_190926_b()) return true; // пустой слот — влезет точно
            if (ItemStack.func_179545_c(s, stack)
                && ItemStack.func_77970_a(s, stack)) {
                room += s.func_77976_d() - s.func_190916_E();
            }
        }
        return room >= stack.func_190916_E();
    }
}
