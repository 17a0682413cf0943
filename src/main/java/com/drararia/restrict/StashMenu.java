/*
 * Shows a player's stash of stored item stacks as a six-row chest menu, 45 stacks per page, with a
 * control row along the bottom. buildButtons redraws from Stash.get(owner) whenever it is called,
 * including on every tenth func_75142_b call. Each stack is labelled by whether ItemRules lets the
 * viewer carry it in the current dimension. onButton handles paging for everyone, but only the
 * owner can move a stack into the inventory or hand a take-all to RestrictionService.
 */
package com.drararia.restrict;

import com.drararia.menu.ChestMenu;
import com.drararia.menu.Icons;
import com.drararia.util.ChatUtil;
import com.drararia.world.WorldNames;

import java.util.List;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.ClickType;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;
import net.minecraftforge.common.util.Constants;

/**
 * Буфер предметов, которые нельзя носить в текущем мире.
 * Владелец может забирать отсюда разрешённое в этом мире,
 * остальные видят окно только для просмотра.
 */
public class StashMenu extends ChestMenu {

    /**
     * Stash slots per page cover rows 0–4 of the 54-slot window; slots 45–53 form the control row,
     * so SLOT_PREV equals PAGE.
     */
    private static final int PAGE = 45;
    private static final int SLOT_PREV = 45;
    private static final int SLOT_TAKE_ALL = 47;
    private static final int SLOT_INFO = 49;
    private static final int SLOT_CLOSE = 51;
    private static final int SLOT_NEXT = 53;

    private final UUID owner;
    /**
     * Non-owners can page through the stash, but onButton ignores every other click from them.
     */
    private final boolean readOnly;

    private int page;
    /**
     * Counts func_75142_b calls so that the stash is redrawn on every tenth one.
     */
    private int ticks;

    public StashMenu(EntityPlayerMP viewer, UUID owner, String ownerName) {
        super(viewer, viewer.func_110124_au().equals(owner)
                ? "Буфер предметов" : "Буфер: " + ownerName, 6);
        this.owner = owner;
        this.readOnly = !viewer.func_110124_au().equals(owner);
    }

    /**
     * Read fresh on every call, so redraws and clicks see the current stash contents instead of a
     * list taken when the menu opened.
     */
    private List<ItemStack> items() {
        return Stash.get(owner);
    }

    @Override
    public void func_75142_b() {
        // раз в 10 тиков перерисовываем содержимое буфера
        if (++ticks % 10 == 0) buildButtons();
        super.func_75142_b();
    }

    @Override
    protected void buildButtons() {
        List<ItemStack> items = items();
        // Ceiling division with a floor of one page: 0 stacks give 1 page, 45 give 1, and 46 give
        // (46+44)/45 = 2.
        int pages = Math.max(1, (items.size() + PAGE - 1) / PAGE);
        // Pulls page back into range after the stash shrinks or SLOT_NEXT is clicked past the end;
        // on page 1 with only 45 stacks left, pages is 1 and page becomes 0.
        if (page >= pages) page = pages - 1;

        // Evaluated once per redraw; a bypassing viewer sees every stack as takeable.
        boolean bypass = ItemRules.bypass(player);

        for (int i = 0; i < PAGE; i++) {
            int index = page * PAGE + i;
            // Slots past the end of the list are cleared, so stacks from a fuller earlier redraw
            // do not linger.
            if (index >= items.size()) {
                setButton(i, ItemStack.field_190927_a);
                continue;
            }
            ItemStack stack = items.get(index);
            boolean allowed = bypass
                    || !ItemRules.denies(player.field_71093_bK, stack, RestrictAction.CARRY);
            // Read-only viewers get the neutral hint whatever the rules say; the hint goes through
            // withLore, not onto the stored stack.
            setButton(i, withLore(stack, readOnly ? "&7(просмотр)"
                    : allowed ? "&aКлик — забрать в инвентарь"
                    : "&cВ этом мире носить нельзя"));
        }

        // Fills the whole control row first, and the conditional buttons below then overwrite
        // their own slots.
        for (int i = PAGE; i < topSize; i++) setButton(i, Icons.filler());

        // An arrow appears only when a neighbouring page exists; otherwise that slot keeps the
        // filler.
        if (page > 0) setButton(SLOT_PREV, Icons.arrowLeft("&fНазад"));
        if (page < pages - 1) setButton(SLOT_NEXT, Icons.arrowRight("&fДальше"));

        if (!readOnly) {
            setButton(SLOT_TAKE_ALL, Icons.of(Item.func_150898_a(Blocks.field_150438_bZ),
                    "&aЗабрать всё, что можно",
                    new String[]{"&7Разрешённое в этом мире — сколько влезет"}));
        }

        // The count comes from Stash.count rather than items.size(), and the page number is shown
        // 1-based.
        setButton(SLOT_INFO, Icons.of(Items.field_151122_aG,
                "&6Буфер: " + Stash.count(owner) + " шт",
                new String[]{"&7Сюда уходят предметы, которые нельзя",
                "&7носить в текущем мире (" + WorldNames.nameOf(player.field_71093_bK) + ").",
                "&7Они возвращаются сами, когда ты в мире,",
                "&7где они разрешены и есть свободное место.",
                "&7Страница " + (page + 1) + "/" + pages}));
        setButton(SLOT_CLOSE, Icons.close());
    }

    /** Добавляет к копии строку подсказки в описание. */
    private static ItemStack withLore(ItemStack original, String line) {
        ItemStack copy = original.func_77946_l();
        // Reuses the stack's existing tag when func_77942_o() is true, otherwise starts an empty
        // one.
        NBTTagCompound tag = copy.func_77942_o()
                ? copy.func_77978_p() : new NBTTagCompound();
        NBTTagCompound display = tag.func_74775_l("display");
        // Existing lore is kept only if it is stored as a list; the hint is appended after its
        // entries, so earlier lore lines stay above it.
        NBTTagList lore = display.func_150297_b("Lore", Constants.NBT.TAG_LIST)
                ? display.func_150295_c("Lore", Constants.NBT.TAG_STRING)
                : new NBTTagList();
        lore.func_74742_a(new NBTTagString(ChatUtil.color(line)));
        // Both compounds are put back explicitly, so the result does not depend on whether the
        // getters returned stored or fresh compounds.
        display.func_74782_a("Lore", lore);
        tag.func_74782_a("display", display);
        copy.func_77982_d(tag);
        return copy;
    }

    @Override
    protected void onButton(int slot, ClickType type, int dragType) {
        if (slot == SLOT_CLOSE) {
            player.func_71053_j();
            return;
        }
        // Navigation runs before the read-only check so that non-owners can browse; SLOT_NEXT has
        // no bound here because buildButtons clamps page.
        if (slot == SLOT_PREV && page > 0) {
            page--;
            return;
        }
        if (slot == SLOT_NEXT) {
            page++;
            return;
        }
        // Every click from here on changes the stash, so it needs the owner and
        // RestrictionService.isAlive(player).
        if (readOnly || !RestrictionService.isAlive(player)) return;

        if (slot == SLOT_TAKE_ALL) {
            RestrictionService.scan(player, true);
            return;
        }

        // Only the 45 stash slots remain; control-row or outside slots are ignored.
        if (slot < 0 || slot >= PAGE) return;

        List<ItemStack> items = items();
        int index = page * PAGE + slot;
        // The list may have shrunk since the slot was drawn, so the index is checked against the
        // current size.
        if (index >= items.size()) return;

        ItemStack stack = items.get(index);
        // Repeats the carry check at click time, because the rules or the viewer's dimension may
        // have changed since the last redraw.
        if (!ItemRules.bypass(player) && ItemRules.denies(player.field_71093_bK, stack, RestrictAction.CARRY)) {
            ChatUtil.actionBar(player, "&cЭтот предмет нельзя носить в этом мире");
            return;
        }

        // insert reports how many items went in; zero or less means there was no room, and nothing
        // else changes.
        int inserted = RestrictionService.insert(player.field_71071_by, stack);
        if (inserted <= 0) {
            ChatUtil.actionBar(player, "&eНет места в инвентаре");
            return;
        }
        // The entry is removed only when the stack reports func_190926_b() after insertion; a
        // partial insert leaves it at its index.
        if (stack.func_190926_b()) items.remove(index);
        // Saving and the inventory refresh run for both full and partial inserts.
        Stash.markDirty();
        player.field_71071_by.func_70296_d();
        player.field_71069_bz.func_75142_b();
    }
}
