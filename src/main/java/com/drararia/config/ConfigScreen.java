/*
 * Builds an admin-only settings screen on top of the mod's Forge Configuration: each section of
 * the file becomes a tab, and each visible property of the selected section becomes a control
 * chosen by its kind (list, boolean, enumerated value or free text). Known sections are shown in
 * the order of the static tables; any other section follows them in alphabetical order. Every
 * write goes through EcoConfig, then ConfigHooks.apply for that section, then a toast that reads
 * back the stored value, and a rejected value throws UiError instead. The instance fields category
 * and listKey decide what build draws on each redraw: a section view or the line-by-line editor of
 * one list property.
 */
package com.drararia.config;

import com.drararia.subworld.menu.WorldsScreen;
import com.drararia.ui.Ui;
import com.drararia.ui.UiError;
import com.drararia.ui.UiIcons;
import com.drararia.ui.UiScreen;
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
import net.minecraft.item.ItemStack;
import net.minecraftforge.common.config.ConfigCategory;
import net.minecraftforge.common.config.Configuration;
import net.minecraftforge.common.config.Property;

/**
 * Экран настроек мода: разделы = секции drararia.cfg, каждый параметр — строка
 * с тумблером/полем под конкретный тип; после записи значения сразу перезапускается
 * подсистема раздела (см. {@link ConfigHooks}).
 */
public class ConfigScreen extends UiScreen {

    /** Известные разделы → понятный заголовок и иконка. Любая НЕизвестная секция всё равно попадёт в GUI. */
    private static final Map<String, String> TITLES = new LinkedHashMap<String, String>();
    /**
     * ICONS has the same keys as TITLES, because add is the only writer of both; LinkedHashMap
     * keeps insertion order, and categories() uses that order for the tabs.
     */
    private static final Map<String, ItemStack> ICONS = new LinkedHashMap<String, ItemStack>();

    /** Выбранный раздел. */
    private @Nullable String category;

    static {
        // The order of these calls is the tab order; a section named here still gets no tab if the
        // file lacks it or none of its properties are visible.
        add("general", "Основное", UiIcons.gear());
        add("economy", "Экономика", UiIcons.money());
        add("market", "Торговый терминал", UiIcons.market());
        add("vending", "Склад продавца", UiIcons.vending());
        add("auction", "Аукцион", UiIcons.auction());
        add("trade", "Обмен между игроками", UiIcons.trade());
        add("rewards", "Награды за игру", UiIcons.hourglass());
        add("roles", "Роли", UiIcons.role());
        add("worlds", "Миры и /world", UiIcons.compass());
        add("subworlds", "Подмиры", UiIcons.planet());
        add("inventories", "Раздельные инвентари", UiIcons.backpack());
        add("restrictions", "Частичные запреты", UiIcons.ban());
        add("blacklist", "Чёрный список", UiIcons.bomb());
        add("zones", "Зоны BLOCK DESTROY", UiIcons.pickaxe());
        add("activators", "Палка активации", UiIcons.wand());
        add("content", "Блоки для контента", UiIcons.cube());
        add("dates", "Даты и дни рождения", UiIcons.cake());
        add("glitch", "GLITCH", UiIcons.glitch());
        add("tools", "Инструменты", UiIcons.anvil());
        add("backup", "Бэкапы", UiIcons.disk());
        add("restart", "Автоперезапуск", UiIcons.power());
        add("announcer", "Объявления", UiIcons.megaphone());
        add("integration", "Интеграции (FTB)", UiIcons.questBook());
        add("rcon", "RCON и команды", UiIcons.terminal());
        add("portals", "Порталы: защита после телепорта", UiIcons.portal());
        add("money", "Деньги: история и заказы", UiIcons.orders());
        add("minigame", "Мини-игра: квестовая гонка", UiIcons.race());
        add("computercraft", "ComputerCraft", UiIcons.terminal());
        add("warps", "Варпы", UiIcons.compass());
        add("claims", "Приваты территории", UiIcons.map());
        add("player_worlds", "Свои миры игроков", UiIcons.planet());
        add("games", "Мини-игры", UiIcons.race());
    }

    /**
     * Calling add again with the same key would replace the title and icon but keep the key at its
     * first position, because LinkedHashMap.put does not reorder existing keys.
     */
    private static void add(String key, String title, ItemStack icon) {
        TITLES.put(key, title);
        ICONS.put(key, icon);
    }

    public ConfigScreen(EntityPlayerMP player) {
        super(player);
    }

    public static void open(EntityPlayerMP player) {
        // A non-admin gets a chat message and no screen; canView repeats the same check for the
        // screen itself.
        if (!Perms.isAdmin(player)) {
            ChatUtil.send(player, "&cНастройки мода может менять только админ.");
            return;
        }
        new ConfigScreen(player).open();
    }

    /** Человеческий заголовок раздела; для неизвестного — сам ключ. */
    public static String titleOf(String category) {
        // A key missing from TITLES, such as a section added only in the file, is shown under its
        // raw name.
        String t = TITLES.get(category);
        return t == null ? category : t;
    }

    @Override
    protected boolean canView() {
        return Perms.isAdmin(player);
    }

    /** Разделы = секции файла: известные в ПОРЯДКЕ TITLES, остальные — по алфавиту в конце. */
    private static List<String> categories() {
        Configuration cfg = EcoConfig.raw();
        List<String> out = new ArrayList<String>();
        // No loaded configuration gives no tabs, and build then shows its note.
        if (cfg == null) return out;
        List<String> rest = new ArrayList<String>();
        for (String name : cfg.getCategoryNames()) {
            // Sections with no visible properties are dropped, known or not. Example: sections
            // "zzz", "abc" and "backup" give "backup" first, in TITLES order, then "abc", then
            // "zzz".
            if (visible(name).isEmpty() || TITLES.containsKey(name)) continue;
            rest.add(name);
        }
        for (String known : TITLES.keySet()) {
            if (cfg.hasCategory(known) && !visible(known).isEmpty()) out.add(known);
        }
        Collections.sort(rest);
        out.addAll(rest);
        return out;
    }

    private static List<Property> visible(@Nullable String category) {
        Configuration cfg = EcoConfig.raw();
        List<Property> out = new ArrayList<Property>();
        // A null or missing section gives an empty list, which categories() treats as "no tab".
        if (cfg == null || category == null || !cfg.hasCategory(category)) return out;
        ConfigCategory cat = cfg.getCategory(category);
        for (Property p : cat.getOrderedValues()) {
            // Hidden and client-only properties are left out, so a section made only of them has
            // no tab.
            if (EcoConfig.isHidden(category, p.getName())) continue;
            if (EcoConfig.isClientOnly(category, p.getName())) continue;
            out.add(p);
        }
        return out;
    }

    /** Подсказка о допустимых значениях или диапазоне параметра. */
    private static String range(Property p) {
        String[] valid = p.getValidValues();
        // Enumerated values take priority over any numeric range.
        if (valid != null && valid.length > 0) return String.join(", ", valid);
        if (p.getType() == Property.Type.INTEGER || p.getType() == Property.Type.DOUBLE) {
            String min = p.getMinValue();
            String max = p.getMaxValue();
            // Bounds are compared as text with String.valueOf of the extreme values, so an extreme
            // counts as "no bound". Example: min 0 and max 100 give "0 … 100", while min
            // Integer.MIN_VALUE and max 100 give "до 100".
            boolean hasMin = min != null && !min.isEmpty() && !min.equals(String.valueOf(Integer.MIN_VALUE)) && !min.equals(String.valueOf(-Double.MAX_VALUE));
            boolean hasMax = max != null && !max.isEmpty() && !max.equals(String.valueOf(Integer.MAX_VALUE)) && !max.equals(String.valueOf(Double.MAX_VALUE));
            if (hasMin && hasMax) return min + " … " + max;
            if (hasMin) return "от " + min;
            if (hasMax) return "до " + max;
        }
        return "";
    }

    @Override
    protected void build(Ui ui) {
        List<String> cats = categories();
        // On first build, or when the selected section has disappeared, the first tab is chosen
        // and the list editor is closed, because listKey belonged to the old section.
        if (category == null || !cats.contains(category)) {
            category = cats.isEmpty() ? null : cats.get(0);
            listKey = null;
        }
        ui.title("Настройки мода").subtitle("config/drararia/drararia.cfg").icon(UiIcons.gear());
        ui.back(() -> WorldsScreen.open(player, WorldsScreen.Tab.ADMIN));

        for (String c : cats) {
            // Sections without an entry in ICONS get one fixed vanilla item as their icon.
            ItemStack icon = ICONS.containsKey(c) ? ICONS.get(c) : new ItemStack(Items.field_151122_aG);
            // Switching tabs also clears listKey, so a list editor left open in one section does
            // not carry over to another.
            ui.tab(titleOf(c), icon, c.equals(category), () -> {
                category = c;
                listKey = null;
            });
        }
        ui.status("&7Применяется сразу · из консоли: /ecoadmin config set <раздел> <ключ> <значение>");

        // category is null only when cats is empty: either the file is not loaded or no section
        // has a visible property.
        if (category == null) {
            ui.note(3, "Файл настроек не загружен.");
            return;
        }
        if (listKey != null) {
            buildList(ui, category, listKey);
            return;
        }
        ui.header(titleOf(category), "&8[" + category + "]");
        ui.search("поиск параметра");
        for (Property p : visible(category)) property(ui, category, p);
    }

    /** Одна строка параметра: своё управление под тип + подсказка + «сбросить». */
    private void property(Ui ui, String cat, Property p) {
        String key = p.getName();
        String comment = p.getComment() == null ? "" : p.getComment().replace("\n", " ");
        // The marker shows values that differ from their default.
        String label = key + (p.isDefault() ? "" : " &e•");
        String def = EcoConfig.displayDefault(p);

        // Lists are handled before type checks. The preview shows the line count and the first
        // line, e.g. ["a","b","c"] gives "строк: 3 · a, …"; clicking sets listKey, and the next
        // redraw opens the editor.
        if (p.isList()) {
            String[] values = p.getStringList();
            Ui.Row row = ui.row(new ItemStack(Items.field_151099_bA), "&f" + label)
                    .line("&7" + comment)
                    .line("&8строк: " + values.length + (values.length > 0 ? " · " + values[0] + (values.length > 1 ? ", …" : "") : ""));
            row.onClick(() -> listKey = key);
            row.button("Открыть список", 1, () -> listKey = key);
            return;
        }
        if (p.getType() == Property.Type.BOOLEAN) {
            // The toggle writes the strings "true" or "false" through set; the reset action is
            // offered only for non-default values.
            Ui.Prop t = ui.toggle(label, comment, p.getBoolean(), on -> set(cat, key, on ? "true" : "false"));
            if (!p.isDefault()) t.reset("по умолчанию: " + def, () -> reset(cat, key));
            return;
        }
        String[] valid = p.getValidValues();
        if (valid != null && valid.length > 0) {
            // Each valid value serves as both the option id and its label.
            Ui.Select sel = ui.select(label, comment, p.getString(), value -> set(cat, key, value));
            for (String v : valid) sel.option(v, v);
            if (!p.isDefault()) sel.reset("по умолчанию: " + def, () -> reset(cat, key));
            return;
        }
        String hint = range(p);
        // Everything else is a free text field with the range hint in parentheses and input
        // limited to 4096 characters.
        Ui.Field f = ui.field(label, comment + (hint.isEmpty() ? "" : " &8(" + hint + ")"), EcoConfig.display(p), value -> set(cat, key, value))
                .max(4096);
        f.placeholder("по умолчанию: " + def);
        if (!p.isDefault()) f.reset("по умолчанию: " + def, () -> reset(cat, key));
    }

    private void set(String cat, String key, String value) {
        // setChecked returns an error text or null. On error, UiError stops the call before hooks
        // run or a toast appears; on success, the toast shows the value as stored, read back
        // through display.
        String error = EcoConfig.setChecked(cat, key, value);
        if (error != null) throw new UiError("Не записано (" + key + "): " + error);
        ConfigHooks.apply(cat);
        toast(key + " = " + EcoConfig.display(EcoConfig.property(cat, key)));
    }

    private void reset(String cat, String key) {
        // Unlike set, reset checks for no error and always runs the section's hooks.
        EcoConfig.reset(cat, key);
        ConfigHooks.apply(cat);
        toast(key + " — по умолчанию: " + EcoConfig.display(EcoConfig.property(cat, key)));
    }

    /** Имя списка, открытого в подпросмотре, — переключается обратно в null для возврата к разделу. */
    private @Nullable String listKey;

    /** Подпросмотр списка: каждая строка своим полем — и можно править, и добавлять, и очищать. */
    private void buildList(Ui ui, String cat, String key) {
        Property p = EcoConfig.property(cat, key);
        // A missing property also clears listKey, so the next redraw returns to the section view.
        if (p == null) {
            listKey = null;
            ui.note(3, "Нет параметра " + key);
            return;
        }
        ui.header(key, "&8[" + cat + "]");
        if (p.getComment() != null) ui.text("&7" + p.getComment().replace("\n", " "));
        ui.buttons().add("← К разделу «" + titleOf(cat) + "»", 0, () -> listKey = null);

        // This copy is used only for drawing; each field keeps its own index.
        List<String> values = new ArrayList<String>(Arrays.asList(p.getStringList()));
        for (int i = 0; i < values.size(); i++) {
            int index = i;
            ui.field("№" + (i + 1), "", values.get(i), v -> {
                // The list is read again at edit time instead of reusing the drawn copy, and an
                // index that is now past the end is ignored. Example: with three lines, clearing
                // №2 removes index 1, and the old №3 becomes №2 after saving.
                List<String> list = current(cat, key);
                if (index >= list.size()) return;
                if (v.trim().isEmpty()) list.remove(index); else list.set(index, v);
                saveList(cat, key, list);
            }).clearable().max(4096);
        }
        ui.field("Добавить строку", "Enter — добавить в конец; очистить поле строки — удалить её", "", v -> {
            // Blank input is ignored; anything else is added at the end.
            if (v.trim().isEmpty()) return;
            List<String> list = current(cat, key);
            list.add(v);
            saveList(cat, key, list);
        }).placeholder("новая строка").max(4096);

        // Restoring defaults asks for confirmation first, then uses the same reset path as single
        // values.
        ui.buttons().add("Вернуть список по умолчанию", 3, () -> reset(cat, key))
                .confirm("Заменить весь список «" + key + "» значениями по умолчанию?");
    }

    private static List<String> current(String cat, String key) {
        Property p = EcoConfig.property(cat, key);
        // Returns a new mutable list each time; a missing property gives an empty list.
        return p == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(p.getStringList()));
    }

    private void saveList(String cat, String key, List<String> list) {
        // The count in the toast is the size of the list that was passed in, not a fresh read of
        // the file.
        String error = EcoConfig.setList(cat, key, list);
        if (error != null) throw new UiError("Не записано: " + error);
        ConfigHooks.apply(cat);
        toast("Список «" + key + "» сохранён (" + list.size() + " строк).");
    }
}
