/*
 * Shows one player's stash of items held back from the current world and lets the owner move them
 * back into the inventory, one stack per click or all at once through a restriction rescan. Any
 * other viewer gets a view-only screen and can open it only as an admin. The screen rebuilds every
 * second, so each build re-reads the stash list and the click targets.
 */
package com.drararia.restrict;

import com.drararia.ui.Ui;
import com.drararia.ui.UiError;
import com.drararia.ui.UiIcons;
import com.drararia.ui.UiScreen;
import com.drararia.util.Perms;
import com.drararia.world.WorldNames;

import java.util.List;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;

/** Буфер предметов, которые нельзя носить в текущем мире; владелец может их забрать.
 *  Админ может смотреть чужой буфер (только просмотр). */
public class StashScreen extends UiScreen {

    private final UUID owner;
    private final String ownerName;
    private final boolean readOnly;

    public StashScreen(EntityPlayerMP viewer, UUID owner, String ownerName) {
        super(viewer);
        this.owner = owner;
        this.ownerName = ownerName;
        // True whenever the viewer is not the owner, so an admin viewing their own stash keeps
        // full access.
        this.readOnly = !viewer.func_110124_au().equals(owner);
    }

    @Override protected boolean canView() { return !readOnly || Perms.isAdmin(player); }
    @Override protected int refreshSeconds() { return 1; }

    @Override
    protected void build(Ui ui) {
        ui.title(readOnly ? "Буфер: " + ownerName : "Буфер предметов").icon(UiIcons.backpack()).compact();

        List<ItemStack> items = Stash.get(owner);
        ui.note(1, "Сюда уходят предметы, которые нельзя носить в текущем мире ("
            + WorldNames.nameOf(player.field_71093_bK) + "). Они возвращаются сами, "
            + "когда ты в мире, где они разрешены, и есть свободное место.");
        ui.header("Предметы", Stash.count(owner) + " шт");

        if (items.isEmpty()) {
            ui.text("&8Буфер пуст.");
            return;
        }

        boolean bypass = ItemRules.bypass(player);
        Ui.Grid g = ui.grid();
        for (int i = 0; i < items.size(); i++) {
            ItemStack stack = items.get(i);
            // The label is only a hint; take checks the world rule again at click time.
            boolean allowed = bypass || !ItemRules.denies(player.field_71093_bK, stack, RestrictAction.CARRY);
            g.cell(stack, false,
                readOnly ? null : e -> take(stack),
                readOnly ? "&7(просмотр)" : (allowed ? "&aКлик — забрать" : "&cВ этом мире носить нельзя"));
        }
        if (!readOnly) ui.buttons().add("Забрать всё, что можно", 2, () -> {
            if (!RestrictionService.isAlive(player)) throw new UiError("Сначала возродись.");
            RestrictionService.scan(player, true);
        });
    }

    private void take(ItemStack stack) {
        if (!RestrictionService.isAlive(player)) throw new UiError("Сначала возродись.");
        List<ItemStack> items = Stash.get(owner);
        int idx = -1;
        // Matched by identity so equal stacks resolve to the one clicked; if it left the stash
        // since the last build, idx stays -1 and the click does nothing.
        for (int i = 0; i < items.size(); i++) if (items.get(i) == stack) idx = i;
        if (idx < 0 || stack.func_190926_b()) return;
        if (!ItemRules.bypass(player) && ItemRules.denies(player.field_71093_bK, stack, RestrictAction.CARRY))
            throw new UiError("Этот предмет нельзя носить в этом мире.");

        // Insert can move part of a stack and shrinks it in place: a 64-stack with room for 40
        // leaves 24 in the stash, and only an emptied stack is removed.
        int inserted = RestrictionService.insert(player.field_71071_by, stack);
        if (inserted <= 0) throw new UiError("Нет места в инвентаре.");
        if (stack.func_190926_b()) items.remove(idx);
        Stash.markDirty();
        player.field_71071_by.func_70296_d();
        player.field_71069_bz.func_75142_b();
    }
}
