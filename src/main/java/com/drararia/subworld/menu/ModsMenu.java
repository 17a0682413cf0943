/*
 * Lists the active mods, minus the wrapper ids in SKIP and narrowed by an optional search text. It
 * toggles whether each mod is disabled in this subworld by editing the item rule stored under
 * ItemRules.modKey for that mod. disabledIn reads the rule's deny flags and its worlds and except
 * lists to decide the shown state, and onButton edits those lists so that the next disabledIn
 * result flips. A left click toggles only this subworld, and a Shift-click opens the full rule
 * editor. The search button reopens the menu with a new filter, which reopen also carries over.
 */
package com.drararia.subworld.menu;

import com.drararia.menu.ChatPrompt;
import com.drararia.menu.ChestMenu;
import com.drararia.menu.Icons;
import com.drararia.restrict.ItemRule;
import com.drararia.restrict.ItemRules;
import com.drararia.restrict.RestrictAction;
import com.drararia.restrict.RuleEditorMenu;
import com.drararia.subworld.Subworld;
import com.drararia.subworld.SubworldRegistry;
import com.drararia.util.Perms;
import com.drararia.world.WorldNames;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.ClickType;
import net.minecraft.item.ItemStack;
import net.minecraftforge.fml.common.Loader;
import net.minecraftforge.fml.common.ModContainer;

/**
 * Отключение модов в подмире.
 *
 * <p>Построено на правилах ограничений предметов с ключом мода ({@link ItemRules#modKey}):
 * <ul>
 *   <li>правило без списка <code>worlds</code> действует везде, кроме миров из <code>except</code>;</li>
 *   <li>правило со списком <code>worlds</code> действует только в перечисленных мирах.</li>
 * </ul>
 */
public class ModsMenu extends SubMenu {

    /** Служебные «моды-обёртки», которые не управляются по миру. */
    private static final List<String> SKIP = Arrays.asList("minecraft", "mcp", "fml", "forge",
            "drararia");

    private final String id;
    /**
     * The search text is never null; an empty string lists every mod not in SKIP.
     */
    private final String filter;
    private int page;

    public ModsMenu(EntityPlayerMP player, String id, int page) {
        this(player, id, page, "");
    }

    private ModsMenu(EntityPlayerMP player, String id, int page, String filter) {
        super(player, "Моды в " + id, 6);
        this.id = id;
        this.page = page;
        this.filter = filter == null ? "" : filter;
    }

    @Override protected ChestMenu reopen(EntityPlayerMP who) {
        return new ModsMenu(who, id, page, filter);
    }

    // ---- моды -----------------------------------------------------------------------------------

    private List<ModContainer> mods() {
        List<ModContainer> out = new ArrayList<ModContainer>();
        // Matching is case-insensitive against both the mod id and the display name, using the
        // root locale so the server locale does not change it; for example, filter "Ore" matches
        // the id "exampleores".
        String f = filter.toLowerCase(Locale.ROOT);
        for (ModContainer mod : Loader.instance().getActiveModList()) {
            String modId = mod.getModId().toLowerCase(Locale.ROOT);
            if (SKIP.contains(modId)) continue;
            if (!f.isEmpty() && !modId.contains(f)
                    && !mod.getName().toLowerCase(Locale.ROOT).contains(f)) continue;
            out.add(mod);
        }
        // Sorting by display name, ignoring case, gives buildButtons and onButton the same order
        // to map slots against.
        out.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        return out;
    }

    /** Отключает ли правило модового ключа этот подмир. */
    static boolean disabledIn(ItemRule rule, String subworld) {
        // A missing rule, or one with no deny flag, disables nothing, whatever its world lists
        // say.
        if (rule == null || !rule.hasAnyDeny()) return false;
        // For example, worlds empty and except ["a"] means disabled in "b" but enabled in "a";
        // worlds ["x"] means disabled only in "x".
        if (rule.worlds.isEmpty()) return !containsName(rule.except, subworld);
        return containsName(rule.worlds, subworld);
    }

    private static boolean containsName(List<String> names, String name) {
        // Both names pass through WorldNames.normalize, so entries that differ only in what
        // normalize changes still match.
        for (String n : names) if (WorldNames.normalize(n).equals(WorldNames.normalize(name))) return true;
        return false;
    }

    private static void removeName(List<String> names, String name) {
        // Removes every entry that matches after normalization, not just the first one.
        names.removeIf(n -> WorldNames.normalize(n).equals(WorldNames.normalize(name)));
    }

    // ---- GUI ------------------------------------------------------------------------------------

    @Override
    protected void buildButtons() {
        for (int i = 0; i < topSize; i++) setButton(i, ItemStack.field_190927_a);
        fillRow(0, filler());
        fillRow(5, filler());
        Subworld sw = SubworldRegistry.get(id);

        setButton(4, Icons.of(new ItemStack(Blocks.field_180401_cv), "&6Отключённые моды: "
                + (sw == null ? id : sw.name),
                "&7Отключённый мод: его предметы не переносятся",
                "&7в подмир (ждут в буфере /stash),",
                "&7не ставятся и не крафтятся здесь.",
                "&8ЛКМ по моду — вкл/выкл, Shift+ЛКМ — точная настройка"));

        List<ModContainer> mods = mods();
        // Keeps the page in range after a filter shrinks the list.
        page = Math.min(page, pages(mods.size(), 36) - 1);

        for (int i = 0; i < 36 && page * 36 + i < mods.size(); i++) {
            ModContainer mod = mods.get(page * 36 + i);
            // A null result means this mod has no rule yet, so it shows as working.
            ItemRule rule = ItemRules.exact(ItemRules.modKey(mod.getModId()));
            boolean off = disabledIn(rule, id);

            ItemStack icon = Icons.of(off ? new ItemStack(Blocks.field_180401_cv) : new ItemStack(Items.field_151122_aG),
                    (off ? "&c\u2716 " : "&a") + mod.getName(),
                    "&7id: &f" + mod.getModId(),
                    off ? "&cотключён в этом подмире" : "&aработает",
                    rule != null ? "&7Правило: " + rule.describeWorlds() : "",
                    "&8ЛКМ — " + (off ? "включить" : "отключить") + ", Shift+ЛКМ — настроить");
            setButton(9 + i, icon);
        }

        setButton(46, Icons.of(Items.field_151111_aL, "&eПоиск" + (filter.isEmpty() ? "" : ": &f" + filter),
                new String[]{"&8ЛКМ — ввести, Shift+ЛКМ — сбросить"}));

        if (page > 0) setButton(48, Icons.arrowLeft("&eНазад"));
        if (page < pages(mods.size(), 36) - 1) setButton(50, Icons.arrowRight("&eДальше"));
        setButton(45, Icons.back());
        setButton(53, Icons.close());
    }

    @Override
    protected void onButton(int slot, ClickType type, int dragType) {
        if (!Perms.isAdmin(player)) { player.func_71053_j(); return; }
        boolean shift = type == ClickType.QUICK_MOVE;

        switch (slot) {
            case 45: new SubworldEditMenu(player, id, SubworldEditMenu.Page.MAIN).open(); return;
            case 46:
                if (shift) {
                    // Shift-click clears the filter and goes back to page 0.
                    new ModsMenu(player, id, 0, "").open();
                } else {
                    // A copy of id is captured by the prompt callback, which reopens the menu on
                    // page 0 for whoever answers, with the trimmed text as the filter.
                    String sid = id;
                    ChatPrompt.ask(player, "&eЧасть названия или id мода:", (who, text) ->
                            new ModsMenu(who, sid, 0, text.trim()).open());
                }
                return;
            case 48: if (page > 0) page--; return;
            case 50: page++; return;
            case 53: player.func_71053_j(); return;
        }

        List<ModContainer> mods = mods();
        int index = page * 36 + slot - 9;
        if (slot < 9 || slot >= 45 || index < 0 || index >= mods.size()) return;
        String key = ItemRules.modKey(mods.get(index).getModId());
        ItemRule rule = ItemRules.exact(key);

        if (shift) {
            // Полный редактор правила мода.
            if (rule == null) rule = create(key);
            // The editor is opened by key after a rule has been ensured, so it edits the same rule
            // this menu reads.
            new RuleEditorMenu(player, key, ItemStack.field_190927_a).open();
            return;
        }

        // ЛКМ — включить/отключить только этот подмир.
        if (disabledIn(rule, id)) {
            if (rule.worlds.isEmpty()) rule.except.add(id);     // был «везде» — переключаем в «кроме»
            else {
                // For a rule with a worlds list, dropping this subworld enables it here; an
                // emptied list is deleted rather than kept, because an empty worlds list would
                // mean "everywhere".
                removeName(rule.worlds, id);
                if (rule.worlds.isEmpty()) { ItemRules.remove(key); return; }   // больше ничего не осталось
            }
        } else {
            if (rule == null) { create(key); return; }          // create() уже выставил «только здесь»
            // An everywhere rule that is not disabled here either names this subworld in except or
            // has no denies; removing the name covers the first case.
            if (rule.worlds.isEmpty()) removeName(rule.except, id);
            else rule.worlds.add(id);
            // A rule reachable here but lacking denies would still show as enabled, so an
            // everywhere rule is limited to this subworld and all actions are denied to make the
            // toggle take effect.
            if (!rule.hasAnyDeny()) {
                if (rule.worlds.isEmpty()) rule.worlds.add(id);
                // Правило без запретов ничего не отключает — включаем все запреты.
                allDenied(rule);
            }
        }
        // Reached by every toggle except deleting a rule and creating a new one, which return
        // earlier; this reports the edited lists to ItemRules.
        ItemRules.changed();
    }

    /** Новое правило «мод отключён здесь». */
    private ItemRule create(String key) {
        // getOrCreate may return an existing rule, so its worlds list is replaced with this
        // subworld alone, while its except list is left as it is.
        ItemRule rule = ItemRules.getOrCreate(key);
        allDenied(rule);
        rule.worlds.clear();
        rule.worlds.add(id);
        rule.note = "отключён в подмире " + id;
        ItemRules.changed();
        return rule;
    }

    private static void allDenied(ItemRule rule) {
        // Denying every RestrictAction makes hasAnyDeny pass, so disabledIn treats the rule as
        // disabling.
        for (RestrictAction a : RestrictAction.values()) rule.setDenied(a, true);
    }
}
