/*
 * Shows the viewing player the lost items stored for them under the categories that the chest at
 * this position accepts, and lets them claim items one by one or as many as fit. build reads the
 * chest's categories from the world and asks GlitchStorage for matching owner and entry pairs. It
 * wires each grid cell and the take-all button to take, which checks inventory room with fits
 * before removing the stored record.
 */
package com.drararia.block;

import com.drararia.subworld.GlitchStorage;
import com.drararia.tile.TileGlitchChest;
import com.drararia.ui.Ui;
import com.drararia.ui.UiError;
import com.drararia.ui.UiIcons;
import com.drararia.ui.UiScreen;
import com.drararia.util.Fmt;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;

/** Глитч-сундук: каждый игрок видит и забирает свои пропавшие предметы. */
public class GlitchChestScreen extends UiScreen {

    private final BlockPos pos;

    public GlitchChestScreen(EntityPlayerMP player, BlockPos pos) {
        super(player);
        // Stored as an immutable copy, so later changes to the caller's position object cannot
        // move the screen.
        this.pos = pos.func_185334_h();
    }

    private Set<String> categories() {
        // Returns null when the block is gone or replaced, and build then shows the "no chest"
        // note instead of items.
        TileEntity te = player.field_70170_p.func_175625_s(pos);
        return te instanceof TileGlitchChest ? ((TileGlitchChest) te).categories() : null;
    }

    @Override
    protected boolean canView() {
        // A squared distance below 64 keeps the player within 8 blocks, and the tile check closes
        // the screen once the chest is broken.
        return player.func_174818_b(pos) < 64.0
                && player.field_70170_p.func_175625_s(pos) instanceof TileGlitchChest;
    }

    @Override
    protected void build(Ui ui) {
        ui.title("ГЛИТЧ-сундук").icon(UiIcons.glitch())
                .compact();

        Set<String> cats = categories();
        if (cats == null) {
            ui.note(3, "Сундука здесь больше нет.");
            return;
        }

        StringBuilder sb = new StringBuilder();
        // The trailing ", " after the last title is cut off below, and with no categories the
        // colon part is skipped. Example: two categories give "A, B, ", and substring to length-2
        // yields "A, B".
        for (String c : cats) sb.append(GlitchStorage.title(c)).append(", ");
        ui.note(5, "Здесь твои пропавшие предметы"
                + (sb.length() > 2 ? ": " + sb.substring(0, sb.length() - 2) : "")
                + ". Каждый игрок видит в этом сундуке свои вещи.");

        // In each pair, index 0 is the owner name passed to GlitchStorage.take and index 1 is the
        // Entry. The list is captured once per build and reused by every click handler.
        List<Object[]> shown = new ArrayList<>(GlitchStorage.view(player, cats));

        ui.header("Предметы", Integer.toString(shown.size()));
        if (shown.isEmpty()) {
            ui.text("&8Пусто.");
            return;
        }

        Ui.Grid g = ui.grid();
        // A cell click throws UiError when take reports no room, so the player sees a message
        // instead of nothing happening.
        for (Object[] pair : shown)
            g.cell(((GlitchStorage.Entry) pair[1]).stack, false,
                    ev -> { if (!take(pair)) throw new UiError("Инвентарь полон."); },
                    "&d" + GlitchStorage.title(((GlitchStorage.Entry) pair[1]).category)
                            + (((GlitchStorage.Entry) pair[1]).note.isEmpty()
                            ? "" : " &7(" + ((GlitchStorage.Entry) pair[1]).note + "&7)"),
                    "&7" + Fmt.timestamp(((GlitchStorage.Entry) pair[1]).time),
                    "&8Клик — забрать");

        // Забирает по одной, пока влезает.
        ui.buttons().add("Забрать всё, что влезет", 2, () -> {
            int taken = 0;
            // Stops at the first item that does not fit, so later items are not tried even if they
            // are smaller.
            for (Object[] pair : shown) {
                if (!take(pair)) break;
                taken++;
            }
            toast(taken > 0 ? "Забрано: " + taken : "Инвентарь полон.");
        });
    }

    /** Отдаёт предмет и убирает запись. false — если не влез в инвентарь. */
    private boolean take(Object[] pair) {
        String owner = (String) pair[0];
        GlitchStorage.Entry e = (GlitchStorage.Entry) pair[1];
        // Works on a copy, so adding it to the inventory, which can shrink the stack, leaves the
        // stored entry's stack as it was.
        ItemStack stack = e.stack.func_77946_l();
        // Room is checked before the record is removed, so a full inventory never loses the stored
        // item.
        if (!fits(stack)) return false;
        // False means the record was removed already, so nothing is given twice, and true keeps
        // the take-all loop going.
        if (!GlitchStorage.take(owner, e)) return true; // запись уже забрана.
        player.field_71071_by.func_70441_a(stack);
        // Any part the inventory did not accept is dropped at the player instead of being lost.
        if (!stack.func_190926_b()) player.func_71019_a(stack, false);
        // Pushes the changed inventory to the client.
        player.field_71069_bz.func_75142_b();
        return true;
    }

    private boolean fits(ItemStack stack) {
        int room = 0;
        for (int i = 0; i < player.field_71071_by.field_70462_a.size(); i++) {
            ItemStack s = player.field_71071_by.field_70462_a.get(i);
            // An empty slot can hold the whole stack, so the scan ends early.
            if (s.func_190926_b()) return true;
            // Only slots with the same item and the same NBT add their free space. Example: for a
            // stack of 20 with slots holding 50/64 and 60/64 and no empty slot, room is 14+4=18,
            // so fits returns false.
            if (ItemStack.func_179545_c(s, stack) && ItemStack.func_77970_a(s, stack))
                room += s.func_77976_d() - s.func_190916_E();
        }
        return room >= stack.func_190916_E();
    }
}
