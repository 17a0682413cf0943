/*
 * Provides a six-row chest menu through which an admin browses and edits the loaded mod
 * configuration on three kinds of screen: categories, the properties of one category, and the
 * entries of one string-list property. Each screen is a new instance made by open or reopen,
 * carrying the mode, category, list key and page. buildButtons re-reads the live Configuration
 * through EcoConfig on every build, so nothing is kept between screens. Clicks arrive in onButton,
 * which handles the bottom-row controls first and then turns the slot plus page offset into an
 * entry. Edits either write at once or go through a ChatPrompt callback, which re-checks admin
 * rights, writes through EcoConfig, reports, and reopens the screen at the saved page.
 */
package com.drararia.config;

import com.drararia.menu.ChatPrompt;
import com.drararia.menu.ChestMenu;
import com.drararia.menu.Icons;
import com.drararia.util.ChatUtil;
import com.drararia.util.Perms;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.inventory.ClickType;
import net.minecraft.item.ItemStack;
import net.minecraftforge.common.config.ConfigCategory;
import net.minecraftforge.common.config.Configuration;
import net.minecraftforge.common.config.Property;

/**
 * In-game editor for {@code config/drararia/drararia.cfg}.
 *
 * <p>Navigation is three screens:</p>
 * <ul>
 *   <li>{@code CATEGORIES} — one icon per category that has VISIBLE entries,
 *       in the order of {@link #TITLES}, then any category without a title
 *       (sorted). Categories without visible entries are not shown.</li>
 *   <li>{@code PROPERTIES} — the visible entries of the chosen category as
 *       icons: booleans toggle in place, scalars open a chat prompt, string
 *       lists open the list screen. Lore carries the comment, the current
 *       value, the default, and the allowed range.</li>
 *   <li>{@code LIST} — numbered items of one string list; left click opens the
 *       chat prompt to replace an entry, shift+left click removes it, the slot
 *       at 47 appends a new entry.</li>
 * </ul>
 *
 * <p>Edits go through {@link EcoConfig#setChecked} or {@link EcoConfig#setList},
 * the menus are refreshed from the live config every time they open, and after
 * a successful write {@link ConfigHooks#apply} runs for the category.</p>
 */
public class ConfigEditorMenu extends ChestMenu {

    /**
     * Slots 0..44 (five rows) hold entries and the sixth row holds controls, so an entry's index
     * is page * 45 + slot; for example page 2, slot 3 is entry 93.
     */
    private static final int PER_PAGE = 45;

    /** Bottom-row control slots of every subscreen. */
    private static final int SLOT_BACK     = 45;
    /**
     * Acts only in LIST mode; onButton checks the mode before calling askListValue(-1).
     */
    private static final int SLOT_ADD      = 47;
    /**
     * Drawn only when an earlier page exists; onButton re-checks the bound before moving.
     */
    private static final int SLOT_PREV     = 48;
    /**
     * Has no click handler; a click here reaches the slot >= PER_PAGE return and does nothing.
     */
    private static final int SLOT_INFO     = 49;
    /**
     * Drawn only when a later page exists; onButton re-checks the bound against pages().
     */
    private static final int SLOT_NEXT     = 50;
    /** Shift+LMB here returns a list property to its defaults. */
    private static final int SLOT_DEFAULT  = 51;
    /**
     * Closes the window; the same close call is used when admin rights are gone.
     */
    private static final int SLOT_CLOSE    = 53;

    /**
     * The mode picks the title, the entry count, the icons and what a click on an entry slot
     * means.
     */
    private enum Mode { CATEGORIES, PROPERTIES, LIST }

    /** Russian titles for known config categories. */
    private static final Map<String, String> TITLES = new LinkedHashMap<>();

    static {
        // LinkedHashMap keeps insertion order, and that order is the order of the category screen,
        // so a category added here is listed before all untitled ones.
        TITLES.put("general",      "Основное");
        TITLES.put("economy",      "Экономика");
        TITLES.put("market",       "Торговый терминал");
        TITLES.put("vending",      "Склад продавца");
        TITLES.put("auction",      "Аукцион");
        TITLES.put("trade",        "Обмен между игроками");
        TITLES.put("rewards",      "Награды за игру и ежедневки");
        TITLES.put("roles",        "Роли");
        TITLES.put("worlds",       "Миры и /world");
        TITLES.put("subworlds",    "Подмиры");
        TITLES.put("inventories",  "Раздельные инвентари");
        TITLES.put("restrictions", "Частичные запреты");
        TITLES.put("blacklist",    "Чёрный список");
        TITLES.put("zones",        "Зоны BLOCK DESTROY");
        TITLES.put("activators",   "Палка активации");
        TITLES.put("content",      "Блоки для контента");
        TITLES.put("dates",        "Даты и дни рождения");
        TITLES.put("glitch",       "GLITCH");
        TITLES.put("tools",        "Инструменты");
        TITLES.put("backup",       "Бэкапы");
        TITLES.put("restart",      "Автоперезапуск");
        TITLES.put("announcer",    "Объявления");
        TITLES.put("integration",  "Интеграции (FTB)");
        TITLES.put("rcon",         "RCON и команды");
    }

    /**
     * Fixed per instance; moving to another screen builds a new menu instead of changing this
     * field.
     */
    private final Mode mode;
    /** Config category being viewed (PROPERTIES / LIST). */
    @Nullable private final String category;
    /** List property being edited (LIST only). */
    @Nullable private final String listKey;
    /**
     * The only mutable state: prev/next change it in place, and it is clamped here and again in
     * buildButtons.
     */
    private int page;

    /**
     * Private, so screens are created only through open and reopen.
     */
    private ConfigEditorMenu(EntityPlayerMP player, Mode mode, @Nullable String category,
                             @Nullable String listKey, int page) {
        // The title has to be worked out from the parameters because the super call runs before
        // any field is set.
        super(player, title(mode, category, listKey), 6);
        this.mode = mode;
        this.category = category;
        this.listKey = listKey;
        // Only the lower bound is clamped here; the upper bound depends on the live entry count
        // and is applied in buildButtons.
        this.page = Math.max(0, page);
    }

    /** Opens the editor at the category overview (admins only). */
    public static void open(EntityPlayerMP player) {
        // Rights are checked at the entry point, and onButton and each prompt callback check them
        // again.
        if (!Perms.isAdmin(player)) {
            ChatUtil.send(player, "&cНастройки мода может менять только админ.");
            return;
        }
        new ConfigEditorMenu(player, Mode.CATEGORIES, null, null, 0).open();
    }

    /** Opens a new menu screen for the given mode, category, list and page. */
    private static void reopen(EntityPlayerMP player, Mode mode, @Nullable String category,
                               @Nullable String listKey, int page) {
        // Every screen change and every answered prompt goes through a fresh instance, so the next
        // screen is built from the current config.
        new ConfigEditorMenu(player, mode, category, listKey, page).open();
    }

    /** Russian title of a config category (raw name when it has no title). */
    public static String titleOf(String category) {
        String t = TITLES.get(category);
        // Categories missing from TITLES are shown under their raw config name.
        return t == null ? category : t;
    }

    private static String title(Mode mode, @Nullable String category, @Nullable String listKey) {
        switch (mode) {
            case PROPERTIES: return cut("Настройки: " + titleOf(category));
            case LIST:       return cut("Список: " + listKey);
            default:         return "Настройки мода";
        }
    }

    /** Shortens a window title to at most 32 characters. */
    private static String cut(String s) {
        // A 40-character title becomes its first 31 characters plus the ellipsis, 32 characters in
        // all; a title of exactly 32 is kept.
        return s.length() > 32 ? s.substring(0, 31) + "…" : s;
    }

    // --- data sources (always live from the loaded configuration) ---------

    @Nullable
    private static Configuration cfg() {
        // May be null when no configuration is loaded; each data source then returns an empty
        // list, so the screens come up empty.
        return EcoConfig.raw();
    }

    /**
     * Categories with at least one visible entry: the {@link #TITLES} order
     * first, then untitled categories sorted.
     */
    private static List<String> categories() {
        Configuration cfg = cfg();
        List<String> out = new ArrayList<>();
        // With no configuration there are no categories, and the screen shows only the controls.
        if (cfg == null) return out;
        List<String> rest = new ArrayList<>();
        // This first pass collects only untitled categories with visible entries; titled ones are
        // added by the second pass.
        for (String name : cfg.getCategoryNames()) {
            if (visibleProperties(name).isEmpty()) continue;
            if (!TITLES.containsKey(name)) rest.add(name);
        }
        // Titled categories are added in TITLES order, and only if they exist and have visible
        // entries; with "zzz", "economy" and "abc" all visible, the result is economy, abc, zzz.
        for (String known : TITLES.keySet()) {
            if (cfg.hasCategory(known) && !visibleProperties(known).isEmpty()) out.add(known);
        }
        Collections.sort(rest);
        out.addAll(rest);
        return out;
    }

    /** Visible entries of a category in declaration order. */
    private static List<Property> visibleProperties(@Nullable String category) {
        Configuration cfg = cfg();
        List<Property> out = new ArrayList<>();
        if (cfg == null || category == null || !cfg.hasCategory(category)) return out;
        ConfigCategory cat = cfg.getCategory(category);
        for (Property p : cat.getOrderedValues()) {
            // Hidden and client-only entries are dropped; the same filter drives the counts on
            // category icons, so a category holding only such entries disappears from the
            // overview.
            if (!EcoConfig.isHidden(category, p.getName())
                    && !EcoConfig.isClientOnly(category, p.getName())) {
                out.add(p);
            }
        }
        return out;
    }

    /** Current string list of the edited property, in order (empty if missing). */
    private List<String> listValues() {
        Property p = EcoConfig.property(category, listKey);
        // Wrapping the array in a new ArrayList gives a resizable list, so onButton can remove an
        // entry and write the whole list back.
        return p == null ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(p.getStringList()));
    }

    /**
     * Re-queried on each call, so page math always follows the live config.
     */
    private int entryCount() {
        switch (mode) {
            case PROPERTIES: return visibleProperties(category).size();
            case LIST:       return listValues().size();
            default:         return categories().size();
        }
    }

    private int pages() {
        // Ceiling division with at least one page: 0 or 45 entries give 1 page, 46 give 2.
        return Math.max(1, (entryCount() + PER_PAGE - 1) / PER_PAGE);
    }

    @Override
    protected void buildButtons() {
        // Pulls the page back when entries shrank; with 46 entries on page 1, deleting one leaves
        // 45, pages() becomes 1, and the view moves to page 0.
        page = Math.min(page, pages() - 1);
        // All entry slots are cleared first so icons from a longer earlier build do not remain.
        for (int i = 0; i < PER_PAGE; i++) setButton(i, ItemStack.field_190927_a);
        // The filler covers the bottom row, and the control buttons set afterwards replace single
        // slots of it.
        fillRow(5, Icons.filler());

        int from = page * PER_PAGE;
        switch (mode) {
            case PROPERTIES: {
                List<Property> props = visibleProperties(category);
                for (int i = 0; i < PER_PAGE && from + i < props.size(); i++) {
                    setButton(i, propertyIcon(props.get(from + i)));
                }
                setButton(SLOT_BACK, Icons.back());
                break;
            }
            case LIST: {
                List<String> values = listValues();
                for (int i = 0; i < PER_PAGE && from + i < values.size(); i++) {
                    List<String> lore = new ArrayList<>(
                            Icons.wrap(values.get(from + i), 40, "&f"));
                    lore.add("");
                    lore.add("&8ЛКМ — изменить");
                    lore.add("&8Shift+ЛКМ — удалить");
                    // Numbers are 1-based absolute positions, so slot 0 on page 1 shows №46.
                    setButton(i, Icons.of(Items.field_151121_aF, "&e№" + (from + i + 1),
                            lore.toArray(new String[0])));
                }
                setButton(SLOT_BACK, Icons.back());
                setButton(SLOT_ADD, Icons.green("&aДобавить строку"));
                // Shown with its shift hint; onButton resets the list only on a shift click here.
                setButton(SLOT_DEFAULT,
                        Icons.red("&cВернуть список по умолчанию", "&7Shift+ЛКМ"));
                break;
            }
            default: {
                List<String> cats = categories();
                for (int i = 0; i < PER_PAGE && from + i < cats.size(); i++) {
                    String name = cats.get(from + i);
                    setButton(i, Icons.of(Items.field_151122_aG, "&e" + titleOf(name),
                            "&7Раздел: &f" + name,
                            "&7Параметров: &f" + visibleProperties(name).size(),
                            "",
                            "&8ЛКМ — открыть"));
                }
                break;
            }
        }
        // Labels are 1-based: on page index 1 of 3, prev reads 1/3 and next reads 3/3.
        if (page > 0) setButton(SLOT_PREV, Icons.arrowLeft(
                "&eНазад &7(" + page + "/" + pages() + ")"));
        if (page < pages() - 1) setButton(SLOT_NEXT, Icons.arrowRight(
                "&eДальше &7(" + (page + 2) + "/" + pages() + ")"));
        setButton(SLOT_INFO, Icons.of(Items.field_151099_bA, "&6Настройки DraraRia",
                "&7Файл: &fconfig/drararia/drararia.cfg",
                "&7Переключатели — клик,",
                "&7числа и текст — ввод в чат.",
                "&7Shift+клик — значение по умолчанию.",
                "&7Изменения применяются сразу.",
                "",
                "&8Из консоли/RCON: /ecoadmin config set <раздел> <ключ> <значение>"));
        setButton(SLOT_CLOSE, Icons.close());
    }

    /** Icon of one property: item type reflects its kind, lore its live state. */
    private ItemStack propertyIcon(Property p) {
        List<String> lore = new ArrayList<>();
        // A null comment is passed as an empty string, and the blank separator is added only when
        // wrapping gave lines.
        lore.addAll(Icons.wrap(p.getComment() == null ? "" : p.getComment(), 42, "&7"));
        if (!lore.isEmpty()) lore.add("");
        ItemStack icon;
        // Lists are checked first, so a list property always opens the list screen whatever its
        // element type.
        if (p.isList()) {
            icon = new ItemStack(Items.field_151099_bA);
            String[] values = p.getStringList();
            lore.add("&7Строк: &f" + values.length);
            // At most four entries are previewed, each cut to 38 characters, and an ellipsis line
            // shows that more follow.
            for (int i = 0; i < values.length && i < 4; i++)
                lore.add("&8• &f" + shorten(values[i], 38));
            if (values.length > 4) lore.add("&8…");
            lore.add("");
            lore.add("&8ЛКМ — открыть список");
        } else if (p.getType() == Property.Type.BOOLEAN) {
            boolean on = p.getBoolean();
            icon = new ItemStack(Items.field_151100_aR, 1, on ? 10 : 8); // lime / gray dyes
            lore.add("&7Сейчас: " + (on ? "&aвключено" : "&cвыключено"));
            lore.add("&7По умолчанию: &f" + EcoConfig.displayDefault(p));
            lore.add("");
            lore.add("&8ЛКМ — переключить");
        } else {
            // Integers, doubles and what EcoConfig.isLongString accepts share one icon item; other
            // scalar strings get the other.
            boolean number = p.getType() == Property.Type.INTEGER
                    || p.getType() == Property.Type.DOUBLE
                    || EcoConfig.isLongString(p);
            icon = new ItemStack(number ? Items.field_151121_aF : Items.field_151057_cb);
            lore.add("&7Сейчас: &f" + shorten(EcoConfig.display(p), 40));
            lore.add("&7По умолчанию: &f"
                    + shorten(EcoConfig.displayDefault(p), 40));
            String range = range(p);
            if (!range.isEmpty()) lore.add("&7Допустимо: &f" + range);
            lore.add("");
            lore.add("&8ЛКМ — ввести новое значение в чат");
        }
        lore.add("&8Shift+ЛКМ — по умолчанию");
        ItemStack stack = Icons.build(icon, "&f" + p.getName(), lore.toArray(new String[0]));
        // Changed entries are marked with glint, and their lore still shows the default for
        // comparison.
        if (!p.isDefault()) Icons.glint(stack); // marks "changed from default"
        return stack;
    }

    /** Human-readable constraint, or "" when unconstrained. */
    private static String range(Property p) {
        String[] valid = p.getValidValues();
        // A list of allowed values takes precedence over numeric bounds.
        if (valid != null && valid.length > 0) return String.join(", ", valid);
        if (p.getType() == Property.Type.INTEGER || p.getType() == Property.Type.DOUBLE) {
            String min = p.getMinValue();
            String max = p.getMaxValue();
            // A bound equal to the integer extreme or the double extreme counts as no bound; min
            // "0" with max "2147483647" shows as "от 0".
            boolean hasMin = min != null && !min.isEmpty() && !min.equals(String.valueOf(Integer.MIN_VALUE))
                    && !min.equals(String.valueOf(-Double.MAX_VALUE));
            boolean hasMax = max != null && !max.isEmpty() && !max.equals(String.valueOf(Integer.MAX_VALUE))
                    && !max.equals(String.valueOf(Double.MAX_VALUE));
            if (hasMin && hasMax) return min + " … " + max;
            if (hasMin) return "от " + min;
            if (hasMax) return "до " + max;
        }
        return "";
    }

    private static String shorten(String s, int max) {
        if (s == null) return "";
        // Unlike cut, the limit is a parameter and null gives ""; with max 40, a longer text keeps
        // 39 characters plus the ellipsis.
        return s.length() > max ? s.substring(0, max - 1) + "…" : s;
    }

    @Override
    protected void onButton(int slot, ClickType type, int dragType) {
        // Admin rights may be revoked while the window is open.
        if (!Perms.isAdmin(player)) { player.func_71053_j(); return; }
        // QUICK_MOVE is the click type of shift+left click, which reset and delete actions
        // require.
        boolean shift = type == ClickType.QUICK_MOVE;
        if (slot == SLOT_CLOSE) { player.func_71053_j(); return; }
        // Paging changes the field in place instead of opening a new instance.
        if (slot == SLOT_PREV && page > 0) { page--; return; }
        if (slot == SLOT_NEXT && page < pages() - 1) { page++; return; }
        // In CATEGORIES mode this slot holds filler and a click only returns.
        if (slot == SLOT_BACK) {
            if (mode == Mode.PROPERTIES) {
                reopen(player, Mode.CATEGORIES, null, null, 0);
            } else if (mode == Mode.LIST) {
                reopen(player, Mode.PROPERTIES, category, null, 0);
            }
            return;
        }
        if (mode == Mode.LIST && slot == SLOT_ADD) { askListValue(-1); return; }
        // A plain click here falls through to the bottom-row return and changes nothing.
        if (mode == Mode.LIST && slot == SLOT_DEFAULT && shift) {
            EcoConfig.reset(category, listKey);
            ConfigHooks.apply(category);
            ChatUtil.send(player, "&aСписок &f" + category + "." + listKey
                    + " &aвозвращён к значениям по умолчанию.");
            return;
        }
        if (slot >= PER_PAGE) return; // bottom row
        // Maps the visible slot to the absolute entry index with the same offset buildButtons
        // used.
        int index = page * PER_PAGE + slot;
        switch (mode) {
            case PROPERTIES: {
                List<Property> props = visibleProperties(category);
                if (index < props.size()) clickProperty(props.get(index), shift);
                break;
            }
            case LIST: {
                List<String> values = listValues();
                // Clicks on empty slots, or on entries removed meanwhile, are ignored.
                if (index >= values.size()) return;
                if (shift) {
                    // The entry is removed from the copy and the whole remaining list is written
                    // back.
                    values.remove(index);
                    finishList(values);
                } else {
                    askListValue(index);
                }
                break;
            }
            default: {
                List<String> cats = categories();
                if (index < cats.size()) reopen(player, Mode.PROPERTIES, cats.get(index), null, 0);
                break;
            }
        }
    }

    /** Click on a property: shift resets, lists open, booleans toggle, others ask in chat. */
    private void clickProperty(Property p, boolean shift) {
        // Copied into locals because the prompt callback runs later, when the player answers, and
        // reopens at returnPage.
        String cat = category;
        String key = p.getName();
        int returnPage = page;
        if (shift) {
            // Shift resets any kind of property, lists included, before the type checks below.
            EcoConfig.reset(cat, key);
            ConfigHooks.apply(cat);
            ChatUtil.send(player, "&a" + cat + "." + key + " = &f"
                    + EcoConfig.display(EcoConfig.property(cat, key)) + " &7(по умолчанию)");
            return;
        }
        if (p.isList()) {
            reopen(player, Mode.LIST, cat, key, 0);
            return;
        }
        if (p.getType() == Property.Type.BOOLEAN) {
            // The toggle is written as text through setChecked, so it is validated like typed
            // input.
            String error = EcoConfig.setChecked(cat, key, p.getBoolean() ? "false" : "true");
            report(cat, key, error);
            return;
        }
        String hint = range(p);
        ChatPrompt.ask(player,
                "&eНовое значение &f" + cat + "." + key
                        + "&e (сейчас: &f" + shorten(EcoConfig.display(p), 60) + "&e)"
                        + (hint.isEmpty() ? "" : "&7, допустимо: &f" + hint),
                new ChatPrompt.Callback() {
                    @Override
                    public void accept(EntityPlayerMP who, String text) {
                        // The answer can arrive long after the click, so rights are checked again
                        // at that point.
                        if (!Perms.isAdmin(who)) return;
                        String error = EcoConfig.setChecked(cat, key, text);
                        reportTo(who, cat, key, error);
                        // Reopens even when the write failed, so the player sees the unchanged
                        // value.
                        reopen(who, Mode.PROPERTIES, cat, null, returnPage);
                    }
                });
    }

    /**
     * Asks for one list entry in chat: index >= 0 replaces, {@code -1} appends.
     */
    private void askListValue(int index) {
        String cat = category;
        String key = listKey;
        int returnPage = page;
        List<String> values = listValues();
        // Null when appending; shorten turns null into "" for the prompt text.
        String current = index >= 0 && index < values.size() ? values.get(index) : null;
        ChatPrompt.ask(player,
                index < 0
                        ? "&eНовая строка для &f" + cat + "." + key + "&e:"
                        : "&eИзменить строку №" + (index + 1) + " (&f" + shorten(current, 60) + "&e):",
                new ChatPrompt.Callback() {
                    @Override
                    public void accept(EntityPlayerMP who, String text) {
                        if (!Perms.isAdmin(who)) return;
                        Property p = EcoConfig.property(cat, key);
                        if (p == null) return;
                        // The list is re-read when the answer arrives; if it has shrunk below
                        // index by then, the text is appended instead of replacing.
                        List<String> list = new ArrayList<>(Arrays.asList(p.getStringList()));
                        if (index >= 0 && index < list.size()) list.set(index, text);
                        else list.add(text);
                        String error = EcoConfig.setList(cat, key, list);
                        reportTo(who, cat, key, error);
                        reopen(who, Mode.LIST, cat, key, returnPage);
                    }
                });
    }

    /** Saves the list after an entry was removed with shift+click. */
    private void finishList(List<String> values) {
        // Hooks run only after a successful write; on failure the error text is sent as it is.
        String error = EcoConfig.setList(category, listKey, values);
        if (error == null) {
            ConfigHooks.apply(category);
            ChatUtil.send(player, "&aСтрока удалена.");
        } else {
            ChatUtil.send(player, "&c" + error);
        }
    }

    /**
     * Uses this menu's player, while reportTo takes the recipient so the static callbacks can pass
     * theirs.
     */
    private void report(String cat, String key, @Nullable String error) {
        reportTo(player, cat, key, error);
    }

    private static void reportTo(EntityPlayerMP who, String cat, String key,
                                 @Nullable String error) {
        // A null error means the write succeeded, and only then are ConfigHooks applied and the
        // new value echoed.
        if (error == null) {
            ConfigHooks.apply(cat);
            ChatUtil.send(who, "&aГотово: &f" + cat + "." + key + " = "
                    + EcoConfig.display(EcoConfig.property(cat, key)));
        } else {
            ChatUtil.send(who, "&cНе записано (" + cat + "." + key + "): " + error);
        }
    }
}
