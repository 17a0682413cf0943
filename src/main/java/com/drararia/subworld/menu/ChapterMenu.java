/*
 * Shows the quest chapters from SubworldQuests.chapters() in pages of 36 and lets an admin toggle
 * whether each chapter id is in the subworld's questChapters set. Each chapter entry is a string
 * array with the id at index 0 and the title at index 1. buildButtons draws the page from the
 * registry's current state, and onButton maps a clicked slot back to the same chapter index. A
 * toggle saves the registry and syncs the subworld's dimensions. The page field is shared by both
 * methods and clamped on every build.
 */
package com.drararia.subworld.menu;

import com.drararia.menu.ChestMenu;
import com.drararia.menu.Icons;
import com.drararia.subworld.Subworld;
import com.drararia.subworld.SubworldDims;
import com.drararia.subworld.SubworldQuests;
import com.drararia.subworld.SubworldRegistry;
import com.drararia.util.Perms;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.inventory.ClickType;
import net.minecraft.item.ItemStack;

/** Управление «какие главы квестов принадлежат этому подмиру». */
public class ChapterMenu extends SubMenu {

    private final String id;
    /**
     * Zero-based page number; it can exceed the last page after chapters disappear, so
     * buildButtons clamps it.
     */
    private int page;

    public ChapterMenu(EntityPlayerMP player, String id, int page) {
        super(player, "Главы: " + id, 6);
        this.id = id;
        this.page = page;
    }

    @Override protected ChestMenu reopen(EntityPlayerMP who) { return new ChapterMenu(who, id, page); }

    @Override
    protected void buildButtons() {
        // Every top slot is blanked first, so buttons from a previous page, such as an arrow or an
        // entry past the new list end, do not stay visible.
        for (int i = 0; i < topSize; i++) setButton(i, ItemStack.field_190927_a);
        fillRow(0, filler());
        fillRow(5, filler());
        Subworld sw = SubworldRegistry.get(id);

        setButton(4, Icons.of(Items.field_151134_bR, "&6Главы квестов подмира", new String[]{
                "&7Отмеченные главы видны только в этом подмире,",
                "&7в остальных мирах — скрыты.",
                "&7В режиме редактирования FTB Quests видно всё.",
                "&7Новые главы создавай в книге как обычно."}));

        List<String[]> chapters = SubworldQuests.chapters();
        page = Math.min(page, pages(chapters.size(), 36) - 1);
        for (int i = 0; i < 36 && page * 36 + i < chapters.size(); i++) {
            String[] ch = chapters.get(page * 36 + i);
            // sw is null when the id is no longer registered; then no chapter is shown as owned.
            boolean mine = sw != null && sw.questChapters.contains(ch[0]);
            List<String> others = new ArrayList<String>();
            // Collects the other subworlds that also claim this chapter; the reference comparison
            // skips the current one.
            for (Subworld o : SubworldRegistry.all())
                if (o != sw && o.questChapters.contains(ch[0])) others.add(o.name);
            ItemStack icon = Icons.of(mine ? Items.field_151134_bR : Items.field_151122_aG,
                    (mine ? "&a\u2714 " : "&f") + ch[1], new String[]{
                    "&7id: &f" + ch[0],
                    others.isEmpty() ? "" : "&7Ещё в: &f" + String.join(", ", others),
                    "&8ЛКМ — " + (mine ? "убрать из подмира" : "отдать подмиру")});
            setButton(9 + i, mine ? Icons.glint(icon) : icon);
        }
        if (chapters.isEmpty()) {
            setButton(22, Icons.of(Items.field_151122_aG, "&7В FTB Quests пока нет глав"));
        }
        if (page > 0) setButton(48, Icons.arrowLeft("&eНазад"));
        if (page < pages(chapters.size(), 36) - 1) setButton(50, Icons.arrowRight("&eДальше"));
        setButton(45, Icons.back());
        setButton(53, Icons.close());
    }

    @Override
    protected void onButton(int slot, ClickType type, int dragType) {
        if (!Perms.isAdmin(player)) { player.func_71053_j(); return; }
        switch (slot) {
            case 45: new SubworldEditMenu(player, id, SubworldEditMenu.Page.MAIN).open(); return;
            case 48: if (page > 0) page--; return;
            case 50: page++; return;
            case 53: player.func_71053_j(); return;
        }
        Subworld sw = SubworldRegistry.get(id);
        List<String[]> chapters = SubworldQuests.chapters();
        // Grid slots start at 9, so on page 1 slot 20 maps to chapter 36 + 11 = 47.
        int index = page * 36 + slot - 9;
        if (sw == null || slot < 9 || slot >= 45 || index < 0 || index >= chapters.size()) return;

        String chapter = chapters.get(index)[0];
        // remove returns false when the id was absent, and only then is it added, which makes one
        // click a toggle.
        if (!sw.questChapters.remove(chapter)) sw.questChapters.add(chapter);
        SubworldRegistry.save();
        SubworldDims.sync(sw);
    }
}
