/*
 * Builds the admin screen for item restriction rules: controls that open a RuleScreen for the held
 * item, a picked item id or a whole mod, then a title-sorted list of existing rules that can each
 * be edited or deleted. build fills the Ui with those widgets and their callbacks, and a UiError
 * thrown in a callback carries the message shown to the player. Both open and canView require
 * admin permission. ruleKey builds the key used to look up a rule for a held stack.
 */
package com.drararia.restrict;

import com.drararia.subworld.menu.WorldsScreen;
import com.drararia.ui.Ui;
import com.drararia.ui.UiError;
import com.drararia.ui.UiIcons;
import com.drararia.ui.UiScreen;
import com.drararia.ui.UiUtil;
import com.drararia.util.ItemKey;
import com.drararia.util.Perms;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;

public class RuleListScreen extends UiScreen {

    /** Ключ правила для предмета в руке; для пустого стека — пустая строка. */
    static String ruleKey(ItemStack held) {
        // A null or empty stack gives an empty key.
        if (held == null || held.func_190926_b()) return "";
        // The third flag is true only for stacks that are not damageable.
        return ItemKey.of(held, false, !held.func_77984_f()).serialize();
    }


    public RuleListScreen(EntityPlayerMP player) {
        super(player);
    }

    public static void open(EntityPlayerMP player) {
        // For non-admins nothing opens and nothing is reported.
        if (Perms.isAdmin(player)) new RuleListScreen(player).open();
    }

    @Override
    protected boolean canView() {
        return Perms.isAdmin(player);
    }

    @Override
    protected void build(Ui ui) {
        ui.title("Запреты предметов").subtitle("по мирам").icon(UiIcons.ban());
        // Back returns to the admin tab of the worlds screen.
        ui.back(() -> WorldsScreen.open(player, WorldsScreen.Tab.ADMIN));
        ui.search("поиск запрета");

        ui.note(1, "Запрет — что нельзя делать с предметом (крафт, использование, установка, носить с собой) и в каких мирах. " +
                "Целый мод можно выключить в выбранных мирах. Предметы, которые нельзя носить, уходят в буфер /stash и возвращаются сами там, где разрешены.");

        ui.header("Новый запрет");
        ui.buttons().add("Предмет из руки", 1, () -> {
            ItemStack held = player.func_184614_ca();
            // An empty main hand aborts with a message instead of opening the editor.
            if (held.func_190926_b()) throw new UiError("Возьми предмет в руку.");
            ItemRule existing = ItemRules.findFor(held, ruleKey(held));
            // If a rule already matches the held stack, its stored key is reused so that rule is
            // edited instead of a new key built from the stack.
            new RuleScreen(player, existing == null ? ruleKey(held) : existing.item, held).open();
        });
        ui.field("Предмет из списка", "Кнопка … — выбрать из всех предметов игры и модов", "",
                        v -> {
                            // parseItemId returns null for unknown input, which becomes an error
                            // shown to the player.
                            String itemId = UiUtil.parseItemId(v);
                            if (itemId == null) throw new UiError("Такого предмета нет: " + v);
                            ItemKey k = ItemKey.parse(itemId);
                            new RuleScreen(player, k.serialize(), k.toStack(1)).open();
                        })
                .picker("item").placeholder("modid:item@meta");

        // --- целый мод ---
        Ui.Select mod = ui.select("Выключить мод", "Запретить всё из мода — потом выбрать миры", "",
                v -> {
                    // The placeholder option has an empty value and does nothing.
                    if (v.isEmpty()) return;
                    String key = ItemRules.modKey(v);
                    // A new mod rule starts with every action denied and changed is called; an
                    // existing one opens as is, keeping its settings.
                    if (ItemRules.exact(key) == null) {
                        ItemRule rule = ItemRules.getOrCreate(key);
                        for (RestrictAction a : RestrictAction.values()) rule.setDenied(a, true);
                        ItemRules.changed();
                    }
                    // A mod rule has no single item, so the editor gets an empty stack.
                    new RuleScreen(player, key, ItemStack.field_190927_a).open();
                });
        mod.option("", "— выбрать мод —");
        java.util.List<net.minecraftforge.fml.common.ModContainer> mods =
                new java.util.ArrayList<net.minecraftforge.fml.common.ModContainer>(
                        net.minecraftforge.fml.common.Loader.instance().getActiveModList());
        // Mods are listed by display name, ignoring case.
        java.util.Collections.sort(mods,
                (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        for (net.minecraftforge.fml.common.ModContainer m : mods) {
            String id = m.getModId().toLowerCase(java.util.Locale.ROOT);
            // These five ids are left out; the check uses the lowercased id, but the option keeps
            // the id as reported.
            if (id.equals("minecraft") || id.equals("mcp") || id.equals("fml")
                    || id.equals("forge") || id.equals("drararia")) continue;
            mod.option(m.getModId(), m.getName(), m.getModId());
        }

        // Rules are copied into a new list and sorted by title after UiUtil.plain, ignoring case.
        java.util.List<ItemRule> rules = new java.util.ArrayList<ItemRule>(ItemRules.all());
        java.util.Collections.sort(rules,
                (a, b) -> UiUtil.plain(a.title()).compareToIgnoreCase(UiUtil.plain(b.title())));

        ui.header("Запреты", Integer.toString(rules.size()));
        if (rules.isEmpty()) ui.text("&8Запретов пока нет.");

        for (ItemRule r : rules) {
            // Mod rules get a fixed item icon; an item rule whose key yields an empty stack falls
            // back to another fixed item.
            ItemStack icon = r.isModRule() ? new ItemStack(Items.field_151122_aG) : r.key().toStack(1);
            if (icon.func_190926_b()) icon = new ItemStack(Items.field_151121_aF);
            // A final copy is needed for the lambdas below.
            final ItemStack shown = icon;
            Ui.Row row = ui.row(icon, "&f" + r.title())
                    .line("&7нельзя: " + r.describeDeny())
                    .line("&8" + r.describeWorlds() + (r.note.isEmpty() ? "" : " · " + r.note));
            if (r.isModRule()) row.chip("мод", 5);
            // Clicking the row and the Изменить button open the same editor.
            row.onClick(() -> new RuleScreen(player, r.item, shown).open());
            row.button("Изменить", 1,
                    () -> new RuleScreen(player, r.item, shown).open());
            // Removal runs only after the confirmation prompt; the toast shows the plain title.
            row.button("✕", 3, () -> {
                ItemRules.remove(r.item);
                toast("Запрет удалён: " + UiUtil.plain(r.title()));
            }).confirm("Удалить запрет для «" + r.title() + "»?");
        }
    }
}
