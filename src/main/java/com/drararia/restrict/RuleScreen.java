/*
 * Shows one item restriction rule in a single admin-only window, where the denied actions and the
 * worlds it covers are edited together. The constructor resolves the rule through `getOrCreate`,
 * so opening the screen creates the rule if it is missing, and it keeps the rule's item key plus
 * an icon stack. Each `build` fetches the rule again by exact key, and every toggle or selector
 * writes straight into that rule and then calls `ItemRules.changed()`. When the window closes, a
 * rule that denies nothing is removed, unless the delete button already removed it.
 */
package com.drararia.restrict;

import com.drararia.ui.Ui;
import com.drararia.ui.UiScreen;
import com.drararia.ui.UiUtil;
import com.drararia.util.ChatUtil;
import com.drararia.util.Perms;
import com.drararia.world.WorldNames;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;

/**
 * Все настройки одного запрета — в одном окне.
 */
public class RuleScreen extends UiScreen {
    private final String key;
    private final ItemStack display;
    /**
     * Set only by the delete button, so that `onClosed` neither removes the rule a second time nor
     * sends its chat message.
     */
    private boolean deleted;

    public RuleScreen(EntityPlayerMP player, String key, ItemStack display) {
        super(player);
        ItemRule rule = ItemRules.getOrCreate(key);
        this.key = rule.item;
        // Mod-wide rules always get a fixed icon. Otherwise the given stack is copied, and if it
        // is empty the icon is built from the rule's own key.
        this.display = rule.isModRule() ? new ItemStack(Items.field_151122_aG)
            : display.func_190926_b() ? rule.key().toStack(1) : display.func_77946_l();
    }

    @Override protected boolean canView() { return Perms.isAdmin(player); }

    /** Один и тот же мир в разном написании (id / имя измерения). */
    private static boolean sameWorld(String a, String b) {
        if (WorldNames.normalize(a).equals(WorldNames.normalize(b))) return true;
        Integer da = WorldNames.resolve(a);
        Integer db = WorldNames.resolve(b);
        return da != null && da.equals(db);
    }

    private static boolean contains(List<String> list, String world) {
        for (String w : list) if (sameWorld(w, world)) return true;
        return false;
    }

    @Override
    protected void build(Ui ui) {
        ui.back(() -> new RuleListScreen(player).open());

        // The rule is looked up again on every render, so a rule deleted elsewhere shows a notice
        // instead of an editor for a detached rule object.
        ItemRule rule = ItemRules.exact(key);
        if (rule == null) {
            ui.title("Запрет удалён");
            ui.note(0, "Этого правила больше нет.");
            return;
        }

        ItemStack head = display.func_190926_b() ? new ItemStack(Items.field_151121_aF) : display.func_77946_l();
        // The icon copy is forced to a count of one, so the title icon shows no stack size.
        head.func_190920_e(1);
        ui.title("Запрет: " + UiUtil.plain(rule.title()))
            .subtitle(rule.item)
            .icon(head);

        ui.sideButton("Удалить запрет", new ItemStack(Blocks.field_150335_W), 3, () -> {
            ItemRules.remove(rule.item);
            deleted = true;
            new RuleListScreen(player)
                .withToast("Запрет для «" + UiUtil.plain(rule.title()) + "» удалён.")
                .open();
        }).confirm("Удалить запрет — предмет снова будет разрешён везде?");

        ui.row(head, "&e" + rule.title())
            .line("&7Запрещено: &f" + rule.describeDeny())
            .line("&7Где: &f" + rule.describeWorlds())
            .highlight(true);

        if (rule.isModRule()) {
            ui.note(1, "Правило на весь мод: «использование» запрещает и открывать его блоки.");
        }

        // что именно запрещено
        ui.header("Что нельзя");
        for (RestrictAction a : RestrictAction.values()) {
            ui.toggle(a.title, hint(a), rule.denies(a), v -> {
                rule.setDenied(a, v);
                ItemRules.changed();
            });
        }

        // где действует
        ui.header("Где действует");
        // Mode 0 means all worlds, 1 means only the selected worlds, and 2 means everywhere except
        // the selected worlds.
        int mode = rule.worldMode();
        ui.select("Режим", "", Integer.toString(mode), v -> {
            // Any value other than "1" or "2" falls back to mode 0.
            int m = "1".equals(v) ? 1 : "2".equals(v) ? 2 : 0;
            List<String> chosen = new ArrayList<>(rule.selectedWorlds());
            // если миры ещё не отмечены, сразу отмечаем текущий мир игрока
            if (m != 0 && chosen.isEmpty()) chosen.add(WorldNames.displayName(player.field_71093_bK));
            apply(rule, m, m == 0 ? new ArrayList<>() : chosen);
        })
            .option("0", "Во всех мирах", "", new ItemStack(Blocks.field_150349_c))
            .option("1", "Только в выбранных", "отметь миры ниже", new ItemStack(Items.field_151111_aL))
            .option("2", "Везде, кроме выбранных", "отметь миры ниже", new ItemStack(Blocks.field_180401_cv));

        if (mode != 0) {
            List<String> sel = new ArrayList<>(rule.selectedWorlds());
            // отмеченные миры, которых нет среди вариантов, тоже показываем
            List<String> choices = new ArrayList<>(WorldNames.worldChoices());
            for (String w : sel) {
                if (!contains(choices, w)) choices.add(WorldNames.normalize(w));
            }
            for (String world : choices) {
                Integer dim = WorldNames.resolve(world);
                boolean on = contains(sel, world);
                ui.toggle("Мир " + world,
                    dim != null ? "&8измерение " + dim
                        : WorldNames.isGroup(world) ? "&8подмир (все его миры)" : "&8сейчас не загружен",
                    on, v -> {
                        // The list is rebuilt from the rule's current selection, not from `sel` as
                        // captured at build time. Every spelling of this world is removed, and the
                        // normalized name is added back only when the toggle is on.
                        List<String> list = new ArrayList<>(rule.selectedWorlds());
                        list.removeIf(x -> sameWorld(x, world));
                        if (v) list.add(WorldNames.normalize(world));
                        apply(rule, mode, list);
                    });
            }
            // In mode 1, a rule with no world selected still applies everywhere, and this note
            // says so.
            if (mode == 1 && sel.isEmpty()) {
                ui.note(4, "Ни один мир не выбран — правило пока действует везде.");
            }
        }

        ui.header("Как это работает");
        ui.text("&fКрафт&7 — результат не появляется в верстаке. "
            + "&fИспользование&7 — ПКМ, удар, копание этим предметом. "
            + "&fУстановка&7 — нельзя поставить блок. "
            + "&fНосить&7 — в этом мире предмет уходит в буфер (/stash) и возвращается сам там, где разрешён.");
    }

    /**
     * Both lists are cleared first, so at most one of `worlds` and `except` holds entries; mode 0
     * leaves both empty.
     */
    private static void apply(ItemRule rule, int mode, List<String> selected) {
        rule.worlds.clear();
        rule.except.clear();
        if (mode == 1) rule.worlds.addAll(selected);
        else if (mode == 2) rule.except.addAll(selected);
        ItemRules.changed();
    }

    private static String hint(RestrictAction a) {
        switch (a) {
            case CRAFT: return "Нельзя скрафтить этот предмет";
            case USE: return "Нельзя применять: ПКМ, удар, копание";
            case PLACE: return "Нельзя поставить как блок";
            // Every action other than CRAFT, USE and PLACE gets the carry hint.
            default: return "Нельзя держать в инвентаре — уйдёт в буфер";
        }
    }

    @Override
    protected void onClosed() {
        if (deleted) return;
        ItemRule rule = ItemRules.exact(key);
        // A rule with no denied action is removed on close rather than kept as an empty entry.
        if (rule != null && !rule.hasAnyDeny()) {
            ItemRules.remove(rule.item);
            ChatUtil.send(player, "&7Ничего не запрещено — правило для &f" + rule.title() + " &7не сохранено.");
        }
    }
}
