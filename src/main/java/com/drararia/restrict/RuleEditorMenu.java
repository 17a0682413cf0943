/*
 * A six-row chest menu that edits one ItemRules rule, keyed either by an item or by a mod key
 * beginning with "@". buildButtons draws the rule's deny toggles, a world-mode button and up to 17
 * world buttons, using the fields mode, selected and worldButtons. onButton updates the rule or
 * those fields and calls ItemRules.changed after each edit. The menu keeps its own copy of the
 * world mode and selection and rebuilds the rule's worlds and except lists from them in
 * applyWorlds. On close, a rule left with no denies is removed unless it was already deleted.
 */
package com.drararia.restrict;

import com.drararia.menu.ChestMenu;
import com.drararia.menu.Icons;
import com.drararia.util.ChatUtil;
import com.drararia.world.WorldNames;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Enchantments;
import net.minecraft.init.Items;
import net.minecraft.inventory.ClickType;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

/**
 * Редактор одного правила запрета (для предмета или целого мода):
 * какие действия запрещены и в каких мирах действует правило.
 */
public class RuleEditorMenu extends ChestMenu {

    private static final int SLOT_ITEM = 4;
    /**
     * Each action has its main button here and a red/green twin directly below at slot+9 (19..25).
     * A click on either slot toggles the same action.
     */
    private static final int[] ACTION_SLOTS = {10, 12, 14, 16};

    private static final int SLOT_MODE = 27;
    /**
     * Slots 28..44 give 17 world buttons; button i sits in slot WORLD_FIRST + i.
     */
    private static final int WORLD_FIRST = 28;
    private static final int WORLD_LAST = 44;
    private static final int SLOT_DELETE = 45;
    private static final int SLOT_CLOSE = 49;
    private static final int SLOT_HELP = 53;

    private final ItemRule rule;
    private final ItemStack display;
    private final List<String> worldButtons = new ArrayList<String>();

    // 0 — во всех мирах, 1 — только в выбранных, 2 — везде кроме выбранных
    private int mode;
    /**
     * Working selection in normalized names; applyWorlds copies it into rule.worlds or rule.except
     * depending on mode.
     */
    private final List<String> selected = new ArrayList<String>();

    /**
     * Set by the delete button so that onClosed skips its save or remove messages.
     */
    private boolean deleted;

    public RuleEditorMenu(EntityPlayerMP player, String key, ItemStack display) {
        super(player, "Запрет: " + shortName(key, display), 6);
        // The rule may be created here. If it ends with no denies, onClosed removes it again.
        this.rule = ItemRules.getOrCreate(key);
        if (rule.isModRule()) {
            // Mod rules get a fixed icon titled with the rule. Item rules use a copy of the given
            // stack, or fall back to rule.key().toStack(1).
            this.display = Icons.of(Items.field_151122_aG, "&e" + rule.title());
        } else {
            this.display = display.func_190926_b() ? rule.key().toStack(1) : display.func_77946_l();
        }

        this.mode = rule.worldMode();
        selected.addAll(rule.selectedWorlds());

        List<String> choices = WorldNames.worldChoices();
        // The bound i <= 16 takes at most 17 choices, one per world slot.
        for (int i = 0; i < choices.size() && i <= (WORLD_LAST - WORLD_FIRST); i++) {
            worldButtons.add(choices.get(i));
        }
        // Selected worlds missing from the choices are appended so they can still be toggled off.
        // The size check stops once 17 buttons exist.
        for (String id : selected) {
            if (worldButtons.size() > (WORLD_LAST - WORLD_FIRST)) break;
            if (!containsWorld(worldButtons, id)) {
                worldButtons.add(WorldNames.normalize(id));
            }
        }
    }

    private static String shortName(String key, ItemStack display) {
        String name = key != null && key.startsWith("@")
            ? "мод " + key.substring(1)
            : display.func_190926_b() ? "?" : display.func_82833_r();
        // Names over 22 characters are cut to 21 plus an ellipsis, so a 30-character name becomes
        // 22.
        return name.length() > 22 ? name.substring(0, 21) + "…" : name;
    }

    /**
     * Ids match if their normalized forms are equal, or if both resolve to the same dimension
     * number. Ids that resolve to null can only match by name.
     */
    private static boolean sameWorld(String a, String b) {
        if (WorldNames.normalize(a).equals(WorldNames.normalize(b))) return true;
        Integer ia = WorldNames.resolve(a);
        Integer ib = WorldNames.resolve(b);
        return ia != null && ia.equals(ib);
    }

    private static boolean containsWorld(List<String> list, String id) {
        for (String s : list) {
            if (sameWorld(s, id)) return true;
        }
        return false;
    }

    @Override
    protected void buildButtons() {
        // Every top slot gets filler first, so slots without a button still show something.
        for (int i = 0; i < topSize; i++) {
            setButton(i, Icons.filler());
        }

        ItemStack head = display.func_190926_b() ? new ItemStack(Items.field_151121_aF) : display.func_77946_l();
        head.func_190920_e(1);
        setButton(SLOT_ITEM, Icons.build(head, "&e" + rule.title(),
            "&7Ключ: &f" + rule.item,
            "&7Запрещено: &f" + rule.describeDeny(),
            "&7Где: &f" + rule.describeWorlds()));

        RestrictAction[] actions = RestrictAction.values();
        // Actions are paired with slots in enum order, and only the first four get buttons.
        // onButton indexes RestrictAction.values() the same way, so slot i always maps to action
        // i.
        for (int i = 0; i < actions.length && i < ACTION_SLOTS.length; i++) {
            RestrictAction action = actions[i];
            boolean denied = rule.denies(action);
            String state = denied ? "&cзапрещено" : "&aразрешено";
            setButton(ACTION_SLOTS[i], Icons.of(actionIcon(action), "&f" + action.title + ": " + state,
                new String[] {actionHint(action), "", "&eКлик — переключить"}));
            setButton(ACTION_SLOTS[i] + 9, denied
                ? Icons.red("&c" + action.title + ": запрещено", "&eКлик — разрешить")
                : Icons.green("&a" + action.title + ": разрешено", "&eКлик — запретить"));
        }

        String modeText = mode == 1
            ? "&eтолько в выбранных мирах"
            : mode == 2
            ? "&eвезде, кроме выбранных"
            : "&aво всех мирах";
        setButton(SLOT_MODE, Icons.of(Items.field_151111_aL, "&fГде действует: " + modeText,
            new String[] {"&7Клик — сменить режим:",
            "&f во всех мирах → только в выбранных → везде кроме выбранных",
            mode == 1 && selected.isEmpty()
                ? "&cНи один мир не выбран — правило пока действует везде" : ""}));

        for (int i = 0; i < worldButtons.size(); i++) {
            String id = worldButtons.get(i);
            // The check goes through sameWorld, so a selection stored under another name for the
            // same dimension still shows as on.
            boolean on = containsWorld(selected, id);
            Integer dim = WorldNames.resolve(id);
            ItemStack stack = Icons.of(worldIcon(id), (on ? "&a✔ " : "&7") + id,
                new String[] {dim != null ? "&7измерение " + dim : (WorldNames.isGroup(id)
                    ? "&7подмир (все его миры)" : "&8сейчас не загружен"),
                mode == 0
                    ? "&8Сначала выбери режим «только в» или «кроме»"
                    : on ? "&eКлик — убрать" : "&eКлик — выбрать"});
            // Selected worlds get an enchantment plus HideFlags 1, so they glint without listing
            // the enchantment.
            if (on) glint(stack);
            setButton(WORLD_FIRST + i, stack);
        }

        setButton(SLOT_DELETE, Icons.of(Item.func_150898_a(Blocks.field_150335_W), "&cУдалить правило",
            new String[] {"&7Предмет снова будет разрешён везде"}));
        setButton(SLOT_CLOSE, Icons.of(Item.func_150898_a(Blocks.field_180401_cv), "&fГотово",
            new String[] {"&7Все изменения уже сохранены"}));
        setButton(SLOT_HELP, Icons.of(Items.field_151122_aG, "&6Как это работает",
            new String[] {"&fКрафт&7 — результат не появляется в верстаке",
            "&fИспользование&7 — ПКМ, удар, копание этим предметом",
            "&fУстановка&7 — нельзя поставить блок",
            "&fНосить с собой&7 — в этом мире предмет уходит в буфер",
            "&7  и возвращается сам там, где разрешён (/stash)",
            rule.isModRule() ? "&6Правило на весь мод: использование" : "",
            rule.isModRule() ? "&6запрещает и открывать его блоки" : ""}));
    }

    private void toggleWorld(String id) {
        boolean removed = false;
        // Walks backwards so that removing by index skips nothing. Every entry matching id is
        // removed, and the id is added only if none matched.
        for (int i = selected.size() - 1; i >= 0; i--) {
            if (sameWorld(selected.get(i), id)) {
                selected.remove(i);
                removed = true;
            }
        }
        if (!removed) {
            selected.add(WorldNames.normalize(id));
        }
    }

    private void applyWorlds() {
        // Both lists are rebuilt from scratch each time: mode 0 leaves both empty, mode 1 fills
        // worlds, and mode 2 fills except.
        rule.worlds.clear();
        rule.except.clear();
        if (mode == 1) {
            rule.worlds.addAll(selected);
        } else if (mode == 2) {
            rule.except.addAll(selected);
        }
        ItemRules.changed();
    }

    @Override
    protected void onButton(int slot, ClickType type, int button) {
        // Both the main and the twin slot of an action flip the same deny, then return before any
        // other slot check.
        for (int i = 0; i < ACTION_SLOTS.length; i++) {
            if (slot == ACTION_SLOTS[i] || slot == ACTION_SLOTS[i] + 9) {
                RestrictAction action = RestrictAction.values()[i];
                rule.setDenied(action, !rule.denies(action));
                ItemRules.changed();
                return;
            }
        }

        if (slot == SLOT_MODE) {
            // Cycles 0→1→2→0. Entering mode 0 clears the selection. Entering 1 or 2 with nothing
            // selected preselects the player's current world, so switching to "only in selected"
            // starts with that one world.
            mode = (mode + 1) % 3;
            if (mode == 0) {
                selected.clear();
            } else if (selected.isEmpty()) {
                selected.add(WorldNames.displayName(player.field_71093_bK));
            }
            applyWorlds();
            return;
        }

        if (slot >= WORLD_FIRST && slot <= WORLD_LAST) {
            int index = slot - WORLD_FIRST;
            // Clicks on empty world slots, or any world click in mode 0, change nothing but still
            // return.
            if (index < worldButtons.size() && mode != 0) {
                toggleWorld(worldButtons.get(index));
                applyWorlds();
            }
            return;
        }

        if (slot == SLOT_DELETE) {
            ItemRules.remove(rule.item);
            // Marked before closing so that onClosed does not act on a rule already removed.
            deleted = true;
            player.func_71053_j();
            ChatUtil.send(player, "&aПравило для &f" + rule.title() + " &aудалено.");
            return;
        }
        if (slot == SLOT_CLOSE) {
            player.func_71053_j();
        }
    }

    @Override
    protected void onClosed() {
        if (deleted) return;
        // правило без запретов не сохраняется
        if (!rule.hasAnyDeny()) {
            ItemRules.remove(rule.item);
            ChatUtil.send(player, "&7Ничего не запрещено — правило для &f"
                + rule.title() + " &7не сохранено.");
            return;
        }
        ChatUtil.send(player, "&aСохранено: &f" + rule.title() + " &7— запрещено: &f"
            + rule.describeDeny() + "&7, " + rule.describeWorlds());
    }

    private static Item actionIcon(RestrictAction action) {
        switch (action) {
            case CRAFT:
                return Item.func_150898_a(Blocks.field_150462_ai);
            case USE:
                return Items.field_151033_d;
            case PLACE:
                return Item.func_150898_a(Blocks.field_150349_c);
            default:
                return Item.func_150898_a(Blocks.field_150486_ae);
        }
    }

    private static String actionHint(RestrictAction action) {
        switch (action) {
            case CRAFT:
                return "&7Нельзя скрафтить этот предмет";
            case USE:
                return "&7Нельзя применять: ПКМ, удар, копание";
            case PLACE:
                return "&7Нельзя поставить как блок";
            default:
                return "&7Нельзя держать в инвентаре — уйдёт в буфер";
        }
    }

    /**
     * Unresolved ids get one icon for groups and another for the rest. Dimensions 0, -1 and 1 each
     * get their own block icon, and any other dimension shares one item.
     */
    private static Item worldIcon(String id) {
        Integer dim = WorldNames.resolve(id);
        if (dim == null) {
            return WorldNames.isGroup(id) ? Items.field_151061_bv : Items.field_151121_aF;
        }
        int d = dim;
        if (d == 0) return Item.func_150898_a(Blocks.field_150349_c);
        if (d == -1) return Item.func_150898_a(Blocks.field_150424_aL);
        if (d == 1) return Item.func_150898_a(Blocks.field_150377_bs);
        return Items.field_151079_bi;
    }

    private static void glint(ItemStack s) {
        s.func_77966_a(Enchantments.field_185312_x, 1);
        if (s.func_77978_p() != null) {
            s.func_77978_p().func_74768_a("HideFlags", 1);
        }
    }
}
