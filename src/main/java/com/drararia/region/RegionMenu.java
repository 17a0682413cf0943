/*
 * Admin chest menu for browsing and editing regions, which are portals and trigger zones, in one
 * of three views: a paged and filterable list, the settings of one region, or a picker for a
 * portal's destination world. Each instance fixes its view, kind, region name and filter when
 * built, and only `page` changes afterwards. `buildButtons` draws the current view and `onButton`
 * sends clicks to the matching click handler. Every edit to a region's fields is followed by
 * `RegionManager.changed()`. Text input goes through `ChatPrompt` callbacks that look the region
 * up again by name and then reopen its settings view.
 */
package com.drararia.region;

import com.drararia.dates.AgeFilter;
import com.drararia.menu.ChatPrompt;
import com.drararia.menu.ChestMenu;
import com.drararia.menu.Icons;
import com.drararia.role.RoleManager;
import com.drararia.script.ScriptManager;
import com.drararia.util.ChatUtil;
import com.drararia.util.Perms;
import com.drararia.util.Selection;
import com.drararia.world.WorldNames;
import com.drararia.world.WorldTeleport;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.ClickType;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

/** Настройка порталов (куда ведёт) и зон-триггеров (что случается). */
public class RegionMenu extends ChestMenu {

    /**
     * LIST shows the regions of one kind, EDIT shows one region's settings, and WORLDS picks where
     * a portal leads.
     */
    private enum View { LIST, EDIT, WORLDS }
    private final View view;
    /**
     * Set only for LIST; `title` tests it against "portal" and "trigger" and falls back to a
     * generic heading for anything else, including null.
     */
    @Nullable private final String kind;
    /**
     * Region key used by EDIT and WORLDS; the region itself is fetched again through `region()` on
     * every build and click.
     */
    @Nullable private final String name;
    /**
     * Never null after construction; an empty filter lists every region of the kind.
     */
    private final String filter;
    /**
     * Zero-based and may point past the last page; `buildList` and `buildWorlds` clamp it before
     * drawing.
     */
    private int page;

    /**
     * Opens the settings view with no admin check of its own; `onButton` checks admin rights on
     * every click.
     */
    public RegionMenu(EntityPlayerMP player, String name) {
        this(player, View.EDIT, null, name, "", 0);
    }

    private RegionMenu(EntityPlayerMP player, View view, @Nullable String kind,
                       @Nullable String name, String filter, int page) {
        // Six rows give 54 slots: slots 0 to 44 hold content (`PER_PAGE`) and the bottom row, 45
        // to 53, holds the controls.
        super(player, title(view, kind, name), 6);
        this.view = view;
        this.kind = kind;
        this.name = name;
        this.filter = filter == null ? "" : filter;
        this.page = page;
    }

    /**
     * Non-admins get nothing, with no message.
     */
    public static void openList(EntityPlayerMP player, @Nullable String kind) {
        if (!Perms.isAdmin(player)) return;
        new RegionMenu(player, View.LIST, kind, null, "", 0).open();
    }

    /**
     * Settings titles are cut to fit: any name longer than 26 characters becomes its first 25 plus
     * an ellipsis, so a 30-character name shows as 26 characters.
     */
    private static String title(View view, @Nullable String kind, @Nullable String name) {
        if (view == View.LIST) {
            return "portal".equals(kind) ? "Настроить порталы"
                : "trigger".equals(kind) ? "Зоны-триггеры" : "Области";
        }
        if (view == View.WORLDS) return "Куда ведёт портал";
        String t = name == null ? "?" : name;
        return t.length() > 26 ? t.substring(0, 25) + "…" : t;
    }

    /**
     * Returns null when there is no name or when the region was deleted or renamed after this menu
     * was built.
     */
    @Nullable private Region region() { return name == null ? null : RegionManager.get(name); }

    /**
     * The filter is lowercased and matched as a substring of `r.name`; for example, "Gate" becomes
     * "gate" and keeps every name containing "gate".
     */
    private List<Region> listed() {
        List<Region> out = new ArrayList<>();
        String f = filter.toLowerCase(Locale.ROOT);
        for (Region r : RegionManager.all(kind)) {
            if (!f.isEmpty() && !r.name.contains(f)) continue;
            out.add(r);
        }
        return out;
    }

    /**
     * Ceiling division with a floor of one page: 0 items give 1 page, 45 give 1, and 46 give 2.
     */
    private int pages(int count) { return Math.max(1, (count + PER_PAGE - 1) / PER_PAGE); }

    @Override
    protected void buildButtons() {
        // Every top slot is emptied first, so buttons set only conditionally, such as the page
        // arrows, do not stay behind from an earlier build.
        for (int i = 0; i < topSize; i++) setButton(i, ItemStack.field_190927_a);
        fillRow(5, Icons.filler());
        switch (view) {
            case EDIT:   buildEdit(); break;
            case WORLDS: buildWorlds(); break;
            default:     buildList(); break;
        }
        // Drawn last so it replaces the filler; `onButton` handles slot 53 before looking at the
        // view.
        setButton(53, Icons.close());
    }

    private void buildList() {
        List<Region> list = listed();
        // For example, with 50 regions there are 2 pages, so a stale page 3 becomes page 1; an
        // empty list clamps to page 0.
        page = Math.min(page, pages(list.size()) - 1);
        // Page 1 of 50 regions shows indexes 45 to 49 in slots 0 to 4 and leaves the other slots
        // empty.
        for (int i = 0; i < PER_PAGE && page * PER_PAGE + i < list.size(); i++) {
            Region r = list.get(page * PER_PAGE + i);
            // The lore line for the disabled state is empty while the region is enabled; for
            // triggers it gains a feminine ending.
            ItemStack icon = Icons.of(r.isPortal() ? Items.field_151061_bv : Items.field_151148_bJ,
                (r.enabled ? "&e" : "&7") + r.name,
                "&7" + (r.isPortal()
                    ? "портал → &f" + (r.target.isEmpty() ? "&cне настроен" : r.target)
                    : "зона-триггер"),
                "&7мир: &f" + WorldNames.displayName(r.dim),
                "&7" + r.describeArea(),
                r.enabled ? "" : "&cвыключен" + (r.isPortal() ? "" : "а"),
                "&8ЛКМ — настроить");
            // Slot `i` maps back to list index `page * PER_PAGE + i` in `clickList`, which
            // rebuilds the same filtered list.
            setButton(i, icon);
        }
        // Plain click asks for a filter in chat, and shift-click clears it.
        setButton(46, Icons.of(Items.field_151111_aL, "&eПоиск по названию" + (filter.isEmpty() ? "" : ": &f" + filter),
            "&8ЛКМ — ввести часть названия", "&8Shift+ЛКМ — сбросить поиск"));
        // Each arrow appears only when there is a page in that direction; `clickList` checks the
        // same bounds before moving.
        if (page > 0) setButton(48, Icons.arrowLeft("&eНазад"));
        if (page < pages(list.size()) - 1) setButton(50, Icons.arrowRight("&eДальше"));
        // The total counts regions after the filter, not all regions of the kind.
        setButton(49, Icons.of(Items.field_151122_aG, "&6Как создать",
            "portal".equals(kind) ? "&7Палочка порталов: ПКМ — точка 1," : "&7Палочка триггера: ПКМ — точка 1,",
            "&7ПКМ — точка 2, затем название в чат.", "&7Всего: &f" + list.size()));
    }

    private void buildEdit() {
        Region r = region();
        // The region was removed after this menu was made; only a notice and the back button are
        // shown.
        if (r == null) {
            setButton(22, Icons.red("&cОбласть удалена"));
            setButton(45, Icons.back());
            return;
        }
        setButton(4, Icons.of(r.isPortal() ? Items.field_151061_bv : Items.field_151148_bJ, "&e" + r.name,
            "&7" + (r.isPortal() ? "портал" : "зона-триггер") + " в мире &f" + WorldNames.displayName(r.dim),
            "&7" + r.describeArea(), "&7создал: &f" + r.creator));

        // --- входящее: сообщение / заголовок / звук / команды / сценарий / активация / вкл ---
        setButton(10, Icons.of(Items.field_151099_bA, "&fСообщение в чат", line(r.message),
            "&8ЛКМ — изменить, Shift+ЛКМ — убрать"));
        // The lore shows the title|subtitle form that the stored value is expected to follow.
        setButton(11, Icons.of(Items.field_151121_aF, "&fЗаголовок на экране", line(r.title),
            "&7Формат: заголовок|подзаголовок",
            "&8ЛКМ — изменить, Shift+ЛКМ — убрать"));
        setButton(12, Icons.of(Item.func_150898_a(Blocks.field_150323_B), "&fЗвук", line(r.sound),
            "&7Например minecraft:entity.player.levelup",
            "&8ЛКМ — изменить, Shift+ЛКМ — убрать"));
        // At most the first five commands are listed, while the button title counts them all;
        // seven commands show five lines and "(7)".
        List<String> cmdLore = new ArrayList<>();
        for (int i = 0; i < r.commands.size() && i < 5; i++) cmdLore.add("&f/" + r.commands.get(i));
        if (cmdLore.isEmpty()) cmdLore.add("&8нет");
        cmdLore.add("&7%player% — ник игрока");
        cmdLore.add("&8ЛКМ — добавить, Shift+ЛКМ — удалить все");
        setButton(13, Icons.of(Item.func_150898_a(Blocks.field_150483_bI),
            "&fКоманды (" + r.commands.size() + ")", cmdLore.toArray(new String[0])));
        setButton(14, Icons.of(Items.field_151122_aG, "&fСценарий", line(r.script),
            "&7/script — список сценариев", "&8ЛКМ — выбрать, Shift+ЛКМ — убрать"));
        setButton(15, toggle(r.activation, "«Активация» для квестов",
            "&7Засчитывает условие «Активация» с названием &f" + r.name));
        // The label gets a feminine ending for trigger zones.
        setButton(16, toggle(r.enabled, "Включен" + (r.isPortal() ? "" : "а"), ""));

        // --- когда срабатывает ---
        setButton(19, Icons.of(Items.field_151113_aN, "&fКогда срабатывает: &e" + r.modeTitle(),
            "&8ЛКМ — сменить: каждый вход → один раз → с паузой"));
        setButton(20, Icons.of(Items.field_151113_aN, "&fПауза: &e" + r.cooldownSeconds + " с",
            "&7Для режима «с паузой»", "&8ЛКМ — изменить"));

        // --- кому можно ---
        setButton(21, Icons.of(Items.field_151057_cb, "&fНужна роль",
            r.roles.isEmpty() ? "&8любой игрок" : "&f" + String.join(", ", r.roles),
            "&7Есть роли: &f" + String.join(", ", RoleManager.ids()),
            "&8ЛКМ — ввести роли через запятую, Shift+ЛКМ — убрать"));
        // A stored age that does not parse is shown as no check at all.
        AgeFilter age = AgeFilter.parse(r.age);
        setButton(22, Icons.of(Item.func_150898_a(Blocks.field_150414_aQ), "&fПроверка возраста",
            age == null ? "&8нет" : "&f" + age.describe(),
            "&7Фильтр: 18, >=16, <=12, 14-17 (/birthday)",
            "&8ЛКМ — изменить, Shift+ЛКМ — убрать"));
        setButton(23, Icons.of(Item.func_150898_a(Blocks.field_180401_cv), "&fСообщение, если нельзя",
            line(r.denyMessage), "&8ЛКМ — изменить, Shift+ЛКМ — молчать"));
        // `clickEdit` acts on this slot only with shift, which guards a reset that affects every
        // player.
        setButton(24, Icons.of(Items.field_151117_aB, "&fСбросить «уже срабатывало»",
            "&7Для режимов «один раз» и «с паузой»", "&8Shift+ЛКМ — сбросить у всех"));

        // --- отладка ---
        setButton(25, Icons.of(Items.field_151065_br, "&fПроверить на себе",
            "&8ЛКМ — сработать сейчас"));

        // --- только порталы ---
        if (r.isPortal()) {
            // Slots 28 to 30 exist only for portals, and `clickEdit` checks `isPortal` again, so
            // clicks on those empty slots do nothing for triggers.
            setButton(28, Icons.of(Items.field_151111_aL, "&dКуда ведёт: &f"
                    + (r.target.isEmpty() ? "&cне выбрано" : r.target),
                "&8ЛКМ — выбрать мир или подмир"));
            // Any value other than "point" or "last" is shown as spawn; the cycle in `clickEdit`
            // also sends any unknown value to spawn.
            String mode = "point".equals(r.targetMode) ? "в точку"
                : "last".equals(r.targetMode) ? "где игрок был" : "на спавн мира";
            // Coordinates are cast to int, which truncates toward zero: 12.7 shows as 12 and -3.5
            // as -3.
            setButton(29, Icons.of(Items.field_151148_bJ, "&dКуда именно: &f" + mode,
                "point".equals(r.targetMode)
                    ? "&7" + (int) r.tx + " " + (int) r.ty + " " + (int) r.tz : "",
                "&8ЛКМ — сменить: спавн → где был → точка"));
            setButton(30, Icons.of(Items.field_151079_bi, "&dТочка = где я стою",
                "&7Для режима «в точку»; мир точки станет целью",
                "&8ЛКМ — запомнить"));
        }

        // --- геометрия ---
        setButton(31, Icons.of(Items.field_151079_bi, "&fТелепорт к области", "&8ЛКМ"));
        // Uses the wand selection stored under "region_" plus the region kind; see case 32 in
        // `clickEdit`.
        setButton(32, Icons.of(Items.field_151055_y, "&fПеределать границы",
            "&7Берёт текущее выделение палочкой",
            "&7(" + (r.isPortal() ? "порталов" : "триггера") + ")",
            "&8ЛКМ"));
        setButton(33, Icons.of(Items.field_151057_cb, "&fПереименовать", "&8ЛКМ"));

        setButton(45, Icons.back());
        // Deletion needs shift-click, checked in `clickEdit`.
        setButton(49, Icons.of(Item.func_150898_a(Blocks.field_150335_W), "&cУдалить", "&7Shift+ЛКМ"));
    }

    private void buildWorlds() {
        // Each destination in `WorldNames.worldChoices()` gets a slot, paged like the region list.
        List<String> choices = WorldNames.worldChoices();
        page = Math.min(page, pages(choices.size()) - 1);
        Region r = region();
        for (int i = 0; i < PER_PAGE && page * PER_PAGE + i < choices.size(); i++) {
            String w = choices.get(page * PER_PAGE + i);
            // Names are compared after normalizing both sides; with no region, nothing is marked.
            boolean selected = r != null && WorldNames.normalize(r.target).equals(WorldNames.normalize(w));
            // A choice that resolves to a dimension number shows it, and any other choice is
            // labelled a sub-world.
            Integer dim = WorldNames.resolve(w);
            ItemStack icon = Icons.of(WorldNames.isGroup(w) ? Items.field_151061_bv : Items.field_151079_bi,
                (selected ? "&a✔ " : "&f") + w,
                dim != null ? "&7измерение " + dim : "&7подмир",
                "&8ЛКМ — выбрать");
            // The current destination is marked with both a check mark and an enchantment glint.
            if (selected) Icons.glint(icon);
            setButton(i, icon);
        }
        if (page > 0) setButton(48, Icons.arrowLeft("&eНазад"));
        if (page < pages(choices.size()) - 1) setButton(50, Icons.arrowRight("&eДальше"));
        setButton(45, Icons.back());
    }

    /**
     * Null or empty becomes "none"; text longer than 40 characters is cut to 39 plus an ellipsis,
     * giving 40.
     */
    private static String line(String text) {
        if (text == null || text.isEmpty()) return "&8нет";
        return "&f" + (text.length() > 40 ? text.substring(0, 39) + "…" : text);
    }

    /**
     * The item damage value picks one of two dye variants for on and off.
     */
    private static ItemStack toggle(boolean on, String title, String hint) {
        return Icons.of(Items.field_151100_aR, on ? 10 : 8,
            (on ? "&a" : "&c") + title + ": " + (on ? "да" : "нет"), hint, "&8ЛКМ — переключить");
    }

    @Override
    protected void onButton(int slot, ClickType type, int dragType) {
        // Admin rights are checked on every click, so a player who loses them gets the menu
        // closed.
        if (!Perms.isAdmin(player)) { player.func_71053_j(); return; }
        // QUICK_MOVE is the click type sent for shift-click.
        boolean shift = type == ClickType.QUICK_MOVE;
        // Close is handled here for all three views.
        if (slot == 53) { player.func_71053_j(); return; }
        switch (view) {
            case EDIT:   clickEdit(slot, shift); break;
            case WORLDS: clickWorlds(slot); break;
            default:     clickList(slot, shift); break;
        }
    }

    /**
     * The filtered list is rebuilt here so click indexes match what `buildList` drew.
     */
    private void clickList(int slot, boolean shift) {
        List<Region> list = listed();
        if (slot == 48 && page > 0) { page--; return; }
        if (slot == 50 && page < pages(list.size()) - 1) { page++; return; }
        if (slot == 46) {
            // Reset reopens the list at page 0 with an empty filter.
            if (shift) { new RegionMenu(player, View.LIST, kind, null, "", 0).open(); return; }
            // The kind is copied because the callback runs later, when the player answers in chat.
            final String k = kind;
            ChatPrompt.ask(player, "&eЧасть названия для поиска:", new ChatPrompt.Callback() {
                public void accept(EntityPlayerMP who, String text) {
                    // The answer is trimmed; blank input leads to an empty filter and a full list.
                    new RegionMenu(who, View.LIST, k, null, text.trim(), 0).open();
                }
            });
            return;
        }
        // For example, slot 3 on page 2 selects index 93; slots 45 and up are controls and are
        // excluded by the check.
        int index = page * PER_PAGE + slot;
        if (slot < PER_PAGE && index < list.size()) new RegionMenu(player, list.get(index).name).open();
    }

    private void clickWorlds(int slot) {
        List<String> choices = WorldNames.worldChoices();
        // Back returns to the settings view of the same region.
        if (slot == 45) { new RegionMenu(player, name).open(); return; }
        if (slot == 48 && page > 0) { page--; return; }
        if (slot == 50 && page < pages(choices.size()) - 1) { page++; return; }
        Region r = region();
        int index = page * PER_PAGE + slot;
        // Clicks are ignored if the region is gone, the slot is a control, or the slot is past the
        // last choice.
        if (r == null || slot >= PER_PAGE || index >= choices.size()) return;
        // The choice is stored as shown, not in normalized form.
        r.target = choices.get(index);
        RegionManager.changed();
        ChatUtil.send(player, "&aПортал &f" + r.name + " &aведёт в &f" + r.target);
        new RegionMenu(player, r.name).open();
    }

    private void clickEdit(int slot, boolean shift) {
        Region r = region();
        // Back still works after the region is deleted; with no region, the kind is null and the
        // generic list opens.
        if (slot == 45) { openList(player, r == null ? null : r.kind); return; }
        if (r == null) return;
        switch (slot) {
            // Through `text`, shift-click stores an empty string and a plain click asks in chat.
            case 10: text(r, shift, "&eСообщение в чат (& — цвета, %player% — ник):",
                new Field() { public void set(Region reg, String v) { reg.message = v; } }); break;
            case 11: text(r, shift, "&eЗаголовок: &fзаголовок|подзаголовок",
                new Field() { public void set(Region reg, String v) { reg.title = v; } }); break;
            case 12: text(r, shift, "&eid звука (например minecraft:block.note.pling):",
                new Field() { public void set(Region reg, String v) { reg.sound = v.trim(); } }); break;
            case 13:
                // Shift-click empties the whole command list.
                if (shift) { r.commands.clear(); RegionManager.changed(); return; }
                ask(r, "&eКоманда от сервера без «/» (%player% — ник):", new Field() { public void set(Region reg, String v) {
                    // Leading slashes are stripped, so "//say hi" is stored as "say hi"; input
                    // left empty adds nothing, and each prompt adds at most one command.
                    String c = v.trim();
                    while (c.startsWith("/")) c = c.substring(1);
                    if (!c.isEmpty()) reg.commands.add(c);
                } }); break;
            case 14: text(r, shift, "&eИмя сценария (&f" + String.join(", ", ScriptManager.names()) + "&e):",
                new Field() { public void set(Region reg, String v) { reg.script = ScriptManager.key(v); } }); break;
            // Toggles save at once without a prompt.
            case 15: r.activation = !r.activation; RegionManager.changed(); return;
            case 16: r.enabled = !r.enabled; RegionManager.changed(); return;
            case 19:
                // The cycle is enter, once, cooldown, then back to enter; any unknown mode becomes
                // enter.
                r.mode = "enter".equals(r.mode) ? "once" : "once".equals(r.mode) ? "cooldown" : "enter";
                RegionManager.changed(); return;
            case 20:
                ask(r, "&eПауза в секундах:", new Field() { public void set(Region reg, String v) {
                    // Negative numbers are clamped to 0 ("-5" stores 0); text that is not a number
                    // leaves the value unchanged, and `ask` still saves and reopens.
                    try { reg.cooldownSeconds = Math.max(0, Integer.parseInt(v.trim())); }
                    catch (NumberFormatException e) { ChatUtil.send(player, "&cНужно число."); }
                } }); break;
            case 21:
                if (shift) { r.roles.clear(); RegionManager.changed(); return; }
                ask(r, "&eРоли через запятую (&f" + String.join(", ", RoleManager.ids()) + "&e):",
                    new Field() { public void set(Region reg, String v) {
                        // The answer replaces the roles; " VIP, ,Mod " becomes vip and mod.
                        reg.roles.clear();
                        for (String part : v.split(",")) {
                            if (!part.trim().isEmpty()) reg.roles.add(part.trim().toLowerCase(Locale.ROOT));
                        }
                    } }); break;
            case 22:
                if (shift) { r.age = ""; RegionManager.changed(); return; }
                ask(r, "&eФильтр возраста: 18 (ровно), >=16, <=12, 14-17",
                    new Field() { public void set(Region reg, String v) {
                        // A filter that does not parse is reported and the old value is kept.
                        if (AgeFilter.parse(v) == null) { ChatUtil.send(player, "&cНе понял фильтр."); return; }
                        reg.age = v.trim();
                    } }); break;
            case 23: text(r, shift, "&eСообщение тем, кому нельзя:",
                new Field() { public void set(Region reg, String v) { reg.denyMessage = v; } }); break;
            case 24:
                if (shift) {
                    // The returned count is reported in chat as the number of players that were
                    // reset.
                    int n = RegionManager.resetState(r.name, null);
                    ChatUtil.send(player, "&aСброшено у игроков: &f" + n);
                }
                return;
            case 25:
                // The menu is closed, then the region is fired for this admin as a test.
                player.func_71053_j();
                RegionManager.fire(player, r, true);
                return;
            case 28:
                // The picker gets no kind; it needs only the region name.
                if (r.isPortal()) new RegionMenu(player, View.WORLDS, null, r.name, "", 0).open();
                return;
            case 29:
                if (r.isPortal()) {
                    r.targetMode = "spawn".equals(r.targetMode) ? "last"
                        : "last".equals(r.targetMode) ? "point" : "spawn";
                    RegionManager.changed();
                }
                return;
            case 30:
                if (r.isPortal()) {
                    // Sets the mode to point and makes the player's current dimension the target,
                    // with the player's position and facing copied into the stored point.
                    r.targetMode = "point";
                    r.target = WorldNames.displayName(player.field_71093_bK);
                    r.tx = player.field_70165_t; r.ty = player.field_70163_u; r.tz = player.field_70161_v;
                    r.tyaw = player.field_70177_z; r.tpitch = player.field_70125_A;
                    RegionManager.changed();
                    ChatUtil.send(player, "&aТочка портала: &f" + r.target
                        + " " + (int) r.tx + " " + (int) r.ty + " " + (int) r.tz);
                }
                return;
            case 31:
                player.func_71053_j();
                // The player is teleported near the center of the region, in the region's own
                // dimension.
                WorldTeleport.teleport(player, WorldTeleport.near(player, r.dim, r.center()));
                return;
            case 32: {
                // The wand key comes from the region kind, so a portal uses "region_portal".
                String tool = "region_" + r.kind;
                Selection.Sel sel = Selection.complete(player.func_110124_au(), tool, player.field_71093_bK);
                // A null result means there is no selection with both points under this wand in
                // the player's current dimension.
                if (sel == null) {
                    ChatUtil.send(player, "&cСначала выдели новую область палочкой (обе точки).");
                    return;
                }
                r.setArea(sel.dim, sel.min(), sel.max());
                // The selection is cleared after use, so the next redo needs a fresh selection.
                Selection.clear(player.func_110124_au(), tool);
                RegionManager.changed();
                ChatUtil.send(player, "&aНовые границы: &f" + r.describeArea());
                return;
            }
            case 33: {
                // The old name is kept so a failed rename can reopen that same region.
                final String old = r.name;
                ChatPrompt.ask(player, "&eНовое название для &f" + old + "&e:", new ChatPrompt.Callback() {
                    public void accept(EntityPlayerMP who, String text) {
                        if (RegionManager.rename(old, text)) {
                            ChatUtil.send(who, "&aПереименовано.");
                            // Reopens under `RegionManager.key(text)` because the stored key can
                            // differ from the text typed.
                            new RegionMenu(who, RegionManager.key(text)).open();
                        } else {
                            ChatUtil.send(who, "&cНазвание занято или некорректно.");
                            new RegionMenu(who, old).open();
                        }
                    }
                });
                return;
            }
            case 49:
                // After deletion, the list of the same kind opens.
                if (shift) { RegionManager.remove(r.name); ChatUtil.send(player, "&aУдалено: &f" + r.name); openList(player, r.kind); }
                return;
            default: return;
        }
    }

    /**
     * Setter applied to the region once the chat answer arrives.
     */
    private interface Field { void set(Region r, String value); }

    /**
     * Shift-click stores the empty string through the field and saves, with no prompt.
     */
    private void text(final Region r, boolean shift, String question, final Field field) {
        if (shift) { field.set(r, ""); RegionManager.changed(); return; }
        ask(r, question, field);
    }

    private void ask(final Region r, String question, final Field field) {
        // Only the name is captured; the region is looked up again when the answer arrives, so an
        // answer for a region that was deleted or renamed in the meantime is dropped.
        final String regionName = r.name;
        ChatPrompt.ask(player, question, new ChatPrompt.Callback() {
            public void accept(EntityPlayerMP who, String text) {
                Region current = RegionManager.get(regionName);
                // Admin rights are checked again because the answer can come long after the click.
                if (current == null || !Perms.isAdmin(who)) return;
                field.set(current, text);
                RegionManager.changed();
                new RegionMenu(who, regionName).open();
            }
        });
    }

    /**
     * Five rows of nine, slots 0 to 44; the sixth row is kept for controls.
     */
    private static final int PER_PAGE = 45;
}
