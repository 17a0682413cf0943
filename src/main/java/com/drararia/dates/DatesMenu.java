/*
 * Builds a six-row chest menu for administrators with three screens: the list of special dates,
 * the editor for one date, and the birthday settings. Clicks on its slots become edits.
 * buildButtons draws the current screen. onButton checks admin rights again, handles close and
 * back, then passes the click to clickList, clickDate or clickBirthday. Each instance keeps one
 * view and one dateId, so every screen change builds a new DatesMenu through reopen. Date edits
 * change the SpecialDate held by DatesManager and then call DatesManager.changed(), while flags
 * and birthday values go through EcoConfig.setChecked and report, and answers typed in chat come
 * back through ChatPrompt callbacks that reopen the right view.
 */
package com.drararia.dates;

import com.drararia.config.ConfigHooks;
import com.drararia.config.EcoConfig;
import com.drararia.menu.ChatPrompt;
import com.drararia.menu.ChestMenu;
import com.drararia.menu.Icons;
import com.drararia.util.ChatUtil;
import com.drararia.util.Fmt;
import com.drararia.util.ItemCodec;
import com.drararia.util.Perms;
import com.drararia.util.PlayerUtil;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.inventory.ClickType;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

/**
 * Admin menu for birthdays and special dates: enable flags, gift money/items,
 * message, broadcast, date list.
 */
public class DatesMenu extends ChestMenu {

    /**
     * The screen this instance draws, fixed at construction.
     */
    private enum View {LIST, DATE, BIRTHDAY}

    private final View view;
    /**
     * Id of the date shown in the DATE view, and null for LIST and BIRTHDAY. The date is looked up
     * again on each use, so a date deleted elsewhere shows up as null from date().
     */
    @Nullable private final String dateId;

    /**
     * Bottom-row slots 45..53. Row 5 is filled before these are set, so these buttons overwrite
     * the filler.
     */
    private static final int SLOT_BACK = 45, SLOT_CREATE = 47, SLOT_HELP = 49,
            SLOT_DELETE = 51, SLOT_CLOSE = 53;

    private DatesMenu(EntityPlayerMP player, View view, @Nullable String dateId) {
        // The title follows the view: birthdays, a single date, or the date list as the fallback.
        super(player, view == View.BIRTHDAY ? "Дни рождения"
                : view == View.DATE ? "Дата" : "Значимые даты", 6);
        this.view = view;
        this.dateId = dateId;
    }

    public static void open(EntityPlayerMP player) {
        // Does nothing for non-admins. Only the list view can be opened from outside this class.
        if (!Perms.isAdmin(player)) return;
        new DatesMenu(player, View.LIST, null).open();
    }

    private static void reopen(EntityPlayerMP player, View view, @Nullable String id) {
        new DatesMenu(player, view, id).open();
    }

    @Nullable private SpecialDate date() {
        // Null when no id is set or when DatesManager no longer has that id, for example after the
        // date was removed.
        return dateId == null ? null : DatesManager.get(dateId);
    }

    @Override
    protected void buildButtons() {
        // Clears every top slot first, so buttons from another layout cannot remain in the new
        // one.
        for (int i = 0; i < topSize; i++) setButton(i, ItemStack.field_190927_a);
        fillRow(5, Icons.filler());
        // The default branch covers LIST.
        switch (view) {
            case DATE: buildDate(); break;
            case BIRTHDAY: buildBirthday(); break;
            default: buildList(); break;
        }
        // Set last, so the close button replaces the filler in slot 53.
        setButton(SLOT_CLOSE, Icons.close());
    }

    private void buildList() {
        setButton(0, Icons.of(Item.func_150898_a(Blocks.field_150414_aQ), "&dДни рождения",
                "&7Ввод дня рождения: " + (EcoConfig.birthdaysEnabled ? "&aвключён" : "&cвыключен"),
                "&7Подарок: &e" + Fmt.money(EcoConfig.birthdayMoney) + " &7+ предметов: &f"
                        + DatesManager.birthdayItems().size(),
                "&7Проверка возраста — в подмирах и квестах",
                "", "&8ЛКМ — настроить"));
        setButton(1, Icons.of(Items.field_151113_aN, "&6Значимые даты: "
                        + (EcoConfig.datesEnabled ? "&aвключены" : "&cвыключены"),
                "&7В этот день каждый игрок один раз",
                "&7за год получает подарок.", "", "&8ЛКМ — включить/выключить"));

        List<SpecialDate> dates = DatesManager.dates();
        // At most 36 dates are shown, in slots 9..44. A 37th date (index 36) would land on slot
        // 45, the back button, so the loop stops at i < 36.
        for (int i = 0; i < dates.size() && i < 36; i++) {
            SpecialDate d = dates.get(i);
            ItemStack icon = Icons.of(d.enabled ? Items.field_151121_aF : Items.field_151148_bJ,
                    (d.enabled ? "&e" : "&7") + d.name,
                    "&7Дата: &f" + d.dateText() + (d.days > 1 ? " &7(" + d.days + " дн.)" : ""),
                    "&7Монет: &e" + Fmt.money(d.money) + " &7| предметов: &f" + d.items.size(),
                    d.enabled ? "&aвключена" : "&cвыключена", "", "&8ЛКМ — изменить");
            setButton(9 + i, icon);
        }

        setButton(SLOT_CREATE, Icons.green("&aНовая дата", "&7Введёшь в чат: «дд.мм Название»"));
        setButton(SLOT_HELP, Icons.of(Items.field_151122_aG, "&6Подсказка",
                "&7Подарок выдаётся при входе в игру",
                "&7(или сразу, если игрок в сети).",
                "&7Даты: config/drararia/dates.json",
                "&7Из консоли: /ecoadmin dates ..."));
    }

    private void buildDate() {
        SpecialDate d = date();
        // If the date was deleted while the editor was open, only a notice and the back button are
        // drawn, and clickDate ignores further clicks.
        if (d == null) {
            setButton(22, Icons.red("&cДата удалена"));
            setButton(SLOT_BACK, Icons.back());
            return;
        }
        setButton(4, Icons.of(Items.field_151121_aF, "&e" + d.name,
                "&7id: &f" + d.id,
                "&7" + d.dateText() + (d.days > 1 ? ", " + d.days + " дн." : "")));

        setButton(10, Icons.of(Items.field_151057_cb, "&fНазвание: &e" + d.name, "&8ЛКМ — изменить"));
        setButton(12, Icons.of(Items.field_151113_aN, "&fДата: &e" + d.dateText(), "&8ЛКМ — изменить (дд.мм)"));
        setButton(14, Icons.of(Items.field_151148_bJ, "&fДлится дней: &e" + d.days,
                "&7Подарок можно получить в любой из этих дней",
                "&8ЛКМ — изменить"));
        // The number passed after the item follows the state, 10 when on and 8 when off. Every
        // toggle button in this class uses this pair.
        setButton(16, Icons.of(Items.field_151100_aR, d.enabled ? 10 : 8,
                d.enabled ? "&aВключена" : "&cВыключена", "&8ЛКМ — переключить"));

        setButton(28, Icons.of(Items.field_151043_k, "&fМонет: &e" + Fmt.money(d.money),
                "&8ЛКМ — изменить"));
        // d.items holds encoded entries. They are decoded here only to build the tooltip text.
        setButton(30, Icons.of(Item.func_150898_a(Blocks.field_150486_ae), "&fПредметы: &e" + d.items.size(),
                "&7" + ItemCodec.describe(ItemCodec.decodeAll(d.items), 4),
                "", "&8ЛКМ — добавить предмет из руки",
                "&8Shift+ЛКМ — очистить"));
        setButton(32, Icons.of(Items.field_151099_bA, "&fСообщение игроку",
                "&7" + (d.message.isEmpty() ? "(стандартное)"
                        : d.message.length() > 40 ? d.message.substring(0, 39) + "…" : d.message),
                "&7%player% — ник, %reward% — подарок",
                "&8ЛКМ — изменить, Shift+ЛКМ — стандартное"));
        setButton(34, Icons.of(Items.field_151100_aR, d.broadcast ? 10 : 8,
                "&fОбъявлять в чат: " + (d.broadcast ? "&aда" : "&cнет"),
                "&8ЛКМ — переключить"));

        setButton(SLOT_BACK, Icons.back());
        setButton(SLOT_DELETE, Icons.of(Item.func_150898_a(Blocks.field_150335_W), "&cУдалить дату",
                "&7Shift+ЛКМ"));
    }

    private void buildBirthday() {
        setButton(4, Icons.of(Item.func_150898_a(Blocks.field_150414_aQ), "&dДни рождения",
                "&7Игрок вводит: &f/birthday дд.мм.гггг",
                "&7Админ: &f/birthday set|clear|info|check|list"));
        setButton(11, Icons.of(Items.field_151100_aR, EcoConfig.birthdaysEnabled ? 10 : 8,
                "&fВвод дня рождения: " + (EcoConfig.birthdaysEnabled ? "&aвключён" : "&cвыключен"),
                "&7Когда включён: подарок в день рождения",
                "&7и проверка возраста.", "&8ЛКМ — переключить"));
        setButton(13, Icons.of(Items.field_151043_k, "&fМонет в подарок: &e"
                + Fmt.money(EcoConfig.birthdayMoney), "&8ЛКМ — изменить"));

        // Birthday gifts come back as ItemStacks, unlike the encoded strings kept in a
        // SpecialDate.
        List<ItemStack> items = DatesManager.birthdayItems();
        setButton(15, Icons.of(Item.func_150898_a(Blocks.field_150486_ae), "&fПредметы в подарок: &e"
                + items.size(), "&7" + ItemCodec.describe(items, 4), "",
                "&8ЛКМ — добавить предмет из руки", "&8Shift+ЛКМ — очистить"));

        setButton(29, Icons.of(Items.field_151100_aR, EcoConfig.birthdayBroadcast ? 10 : 8,
                "&fОбъявлять в чат: " + (EcoConfig.birthdayBroadcast ? "&aда" : "&cнет"),
                "&7«Сегодня день рождения у …» (без возраста)",
                "&8ЛКМ — переключить"));
        setButton(31, Icons.of(Items.field_151099_bA, "&fПоздравление",
                "&7" + EcoConfig.birthdayMessage, "&8ЛКМ — изменить"));

        setButton(33, Icons.of(Items.field_151111_aL, "&fПроверка возраста",
                "&7Фильтр: число лет и сравнение:",
                "&f18&7 — ровно, &f>=16&7, &f<=12&7, &f14-17",
                "&7Используется: доступ к подмирам,",
                "&7условие «Возраст» в квестах.", "",
                "&8ЛКМ — проверить игрока"));
        setButton(35, Icons.of(Items.field_151100_aR, EcoConfig.birthdayPlayersCanChange ? 10 : 8,
                "&fИгрок может сам изменить дату: " + (EcoConfig.birthdayPlayersCanChange ? "&aда" : "&cнет"),
                "&8ЛКМ — переключить"));

        setButton(SLOT_BACK, Icons.back());
    }

    @Override
    protected void onButton(int slot, ClickType type, int dragType) {
        // Rights are checked on every click, so an admin who loses rights while the menu is open
        // gets it closed on the next click.
        if (!Perms.isAdmin(player)) { player.func_71053_j(); return; }
        // Shift-clicks arrive as QUICK_MOVE. They select the clear, reset and delete actions.
        boolean shift = type == ClickType.QUICK_MOVE;
        if (slot == SLOT_CLOSE) { player.func_71053_j(); return; }
        // In the LIST view the back slot falls through to clickList, where slot 45 matches no date
        // because the index would be 36.
        if (slot == SLOT_BACK && view != View.LIST) { reopen(player, View.LIST, null); return; }

        switch (view) {
            case DATE: clickDate(slot, shift); break;
            case BIRTHDAY: clickBirthday(slot, shift); break;
            default: clickList(slot); break;
        }
    }

    private void clickList(int slot) {
        if (slot == 0) { reopen(player, View.BIRTHDAY, null); return; }
        // Flips the global dates flag by writing its opposite value as text through setCfg.
        if (slot == 1) { setCfg("enabled", EcoConfig.datesEnabled ? "false" : "true"); return; }
        if (slot == SLOT_CREATE) {
            ChatPrompt.ask(player, "&eНовая дата: &fдд.мм Название &7(например «09.05 День Победы»)",
                    new ChatPrompt.Callback() {
                        @Override
                        public void accept(EntityPlayerMP who, String text) {
                            String t = text.trim();
                            // The input is trimmed, so a space index above 0 means there is a
                            // space. "09.05 Victory Day" gives dm "09.05" and name "Victory Day".
                            // Input without a space gives the whole text as dm and an empty name.
                            int space = t.indexOf(' ');
                            String dm = space > 0 ? t.substring(0, space) : t;
                            String name = space > 0 ? t.substring(space + 1) : "";
                            // A null result means DatesManager rejected the day and month. The
                            // list is reopened so the admin can try again.
                            SpecialDate d = DatesManager.create(dm, name);
                            if (d == null) {
                                ChatUtil.send(who, "&cНе понял дату &f" + dm + "&c. Формат: дд.мм");
                                reopen(who, View.LIST, null);
                                return;
                            }
                            ChatUtil.send(who, "&aДата создана: &f" + d.name + " (" + d.dateText() + ")");
                            // A newly created date opens straight in its editor.
                            reopen(who, View.DATE, d.id);
                        }
                    });
            return;
        }
        List<SpecialDate> dates = DatesManager.dates();
        // Maps slots 9..44 back to list positions, as buildList does. The list is fetched again,
        // so if it changed since drawing, the click opens whichever date now has that index.
        int index = slot - 9;
        if (index >= 0 && index < dates.size() && index < 36)
            reopen(player, View.DATE, dates.get(index).id);
    }

    private void clickDate(int slot, boolean shift) {
        SpecialDate d = date();
        // Clicks on a deleted date do nothing.
        if (d == null) return;
        String id = d.id;
        switch (slot) {
            case 10:
                askText("&eНовое название для &f" + d.name + "&e:", new Setter() {
                    @Override
                    public String set(SpecialDate date, String text) {
                        // The name is trimmed. An empty name is accepted as it is.
                        date.name = text.trim();
                        return null;
                    }
                });
                break;
            case 12:
                askText("&eНовая дата (дд.мм) для &f" + d.name + "&e:", new Setter() {
                    @Override
                    public String set(SpecialDate date, String text) {
                        // A null result leaves the date unchanged and sends the error text back to
                        // the admin. Otherwise index 0 is the day and index 1 is the month.
                        int[] dm = DatesManager.parseDayMonth(text);
                        if (dm == null) return "не понял дату, формат дд.мм";
                        date.day = dm[0];
                        date.month = dm[1];
                        return null;
                    }
                });
                break;
            case 14:
                askText("&eСколько дней длится &f" + d.name + "&e (1–366):", new Setter() {
                    @Override
                    public String set(SpecialDate date, String text) {
                        try {
                            // Clamps to 1..366, so "0" becomes 1 and "500" becomes 366. Text that
                            // is not a number goes to the catch.
                            date.days = Math.max(1, Math.min(366, Integer.parseInt(text.trim())));
                            return null;
                        } catch (NumberFormatException e) {
                            return "нужно число";
                        }
                    }
                });
                break;
            case 16:
                d.enabled = !d.enabled;
                // Toggles change the SpecialDate directly and then call changed(). The editor is
                // not reopened here.
                DatesManager.changed();
                break;
            case 28:
                askText("&eСколько монет дарить в «" + d.name + "»:", new Setter() {
                    @Override
                    public String set(SpecialDate date, String text) {
                        try {
                            // Spaces and underscores are removed first, so "1 000_000" parses as
                            // 1000000. Negative values clamp to 0, and numbers outside the long
                            // range throw and are reported as not a whole number.
                            date.money = Math.max(0L, Long.parseLong(text.trim().replace(" ", "").replace("_", "")));
                            return null;
                        } catch (NumberFormatException e) {
                            return "нужно целое число";
                        }
                    }
                });
                break;
            case 30:
                if (shift) d.items.clear();
                else {
                    ItemStack held = player.func_184614_ca();
                    // An empty hand leaves the switch before changed() is called, so nothing is
                    // marked as changed.
                    if (held.func_190926_b()) { ChatUtil.send(player, "&cВозьми предмет в руку (количество тоже учитывается)."); break; }
                    // The entry is stored in encoded form, matching how buildDate decodes d.items
                    // for its tooltip.
                    d.items.add(ItemCodec.encode(held.func_77946_l()));
                    ChatUtil.send(player, "&aДобавлено: &f" + held.func_82833_r() + " x" + held.func_190916_E());
                }
                DatesManager.changed();
                break;
            case 32:
                // Shift-click resets the message to empty, which buildDate shows as the default
                // message.
                if (shift) { d.message = ""; DatesManager.changed(); break; }
                askText("&eСообщение игроку (%player% — ник, %reward% — подарок, & — цвета):",
                        new Setter() {
                            @Override
                            public String set(SpecialDate date, String text) {
                                date.message = text;
                                return null;
                            }
                        });
                break;
            case 34:
                d.broadcast = !d.broadcast;
                DatesManager.changed();
                break;
            case SLOT_DELETE:
                // Deletion needs shift, so a plain click on slot 51 does nothing.
                if (shift) {
                    DatesManager.remove(id);
                    ChatUtil.send(player, "&aДата &f" + d.name + " &aудалена.");
                    reopen(player, View.LIST, null);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Applies one chat answer to a date. It returns text to show as an error, or null to keep the
     * change. askText calls changed() only when the result is null.
     */
    private interface Setter {
        /** @return error message, or null on success */
        @Nullable String set(SpecialDate date, String text);
    }

    private void askText(String question, final Setter setter) {
        // Captures the id, not the SpecialDate. The answer is then applied to whatever
        // DatesManager holds when it arrives, and it is dropped if the date was deleted in the
        // meantime.
        final String id = dateId;
        ChatPrompt.ask(player, question, new ChatPrompt.Callback() {
            @Override
            public void accept(EntityPlayerMP who, String text) {
                SpecialDate d = DatesManager.get(id);
                // Rights are checked again when the reply arrives. On this early return the menu
                // is not reopened.
                if (d == null || !Perms.isAdmin(who)) return;
                String error = setter.set(d, text);
                if (error != null) ChatUtil.send(who, "&c" + error);
                else {
                    DatesManager.changed();
                    ChatUtil.send(who, "&aСохранено.");
                }
                // The editor is reopened after both success and error, so the admin sees the
                // current state.
                reopen(who, View.DATE, id);
            }
        });
    }

    private void clickBirthday(int slot, boolean shift) {
        switch (slot) {
            case 11:
                setCfg("birthdays_enabled", EcoConfig.birthdaysEnabled ? "false" : "true");
                break;
            case 13:
                ChatPrompt.ask(player, "&eСколько монет дарить на день рождения:", new ChatPrompt.Callback() {
                    @Override
                    public void accept(EntityPlayerMP who, String text) {
                        // setChecked checks and writes the raw text. report applies the section on
                        // success or shows the error, and the birthday view is reopened in both
                        // cases.
                        report(who, EcoConfig.setChecked("dates", "birthday_money", text));
                        reopen(who, View.BIRTHDAY, null);
                    }
                });
                break;
            case 15:
                // Unlike the date editor, this branch calls no changed() after clearing or adding
                // items.
                if (shift) DatesManager.clearBirthdayItems();
                else {
                    ItemStack held = player.func_184614_ca();
                    if (held.func_190926_b()) { ChatUtil.send(player, "&cВозьми предмет в руку."); break; }
                    DatesManager.addBirthdayItem(held.func_77946_l());
                    ChatUtil.send(player, "&aДобавлено: &f" + held.func_82833_r() + " x" + held.func_190916_E());
                }
                break;
            case 29:
                setCfg("birthday_broadcast", EcoConfig.birthdayBroadcast ? "false" : "true");
                break;
            case 31:
                ChatPrompt.ask(player, "&eПоздравление (%player% — ник, %reward% — подарок, & — цвета):",
                        new ChatPrompt.Callback() {
                            @Override
                            public void accept(EntityPlayerMP who, String text) {
                                report(who, EcoConfig.setChecked("dates", "birthday_message", text));
                                reopen(who, View.BIRTHDAY, null);
                            }
                        });
                break;
            case 33:
                ChatPrompt.ask(player, "&eПроверка возраста: &fник фильтр &7(например «Steve >=16»)",
                        new ChatPrompt.Callback() {
                            @Override
                            public void accept(EntityPlayerMP who, String text) {
                                // Splits on runs of whitespace and uses only the first two words.
                                // "Steve >=16" gives the name Steve and the filter >=16, and any
                                // further words are ignored.
                                String[] parts = text.trim().split("\\s+");
                                if (parts.length < 2) {
                                    ChatUtil.send(who, "&cНужно: ник и фильтр.");
                                    return;
                                }
                                UUID id = PlayerUtil.uuidOf(parts[0]);
                                AgeFilter filter = AgeFilter.parse(parts[1]);
                                // When both lookups fail, the unknown player is the error
                                // reported.
                                if (id == null || filter == null) {
                                    ChatUtil.send(who, id == null ? "&cИгрок не найден." : "&cНе понял фильтр.");
                                    return;
                                }
                                // A negative age means no birthday is stored. It is reported as
                                // failing without the filter being tested.
                                int age = DatesManager.age(id);
                                ChatUtil.send(who, age < 0
                                        ? "&7У &f" + parts[0] + " &7день рождения не указан — &cне проходит."
                                        : "&7" + parts[0] + ": " + age + " лет, «" + filter.describe() + "» — "
                                        + (filter.matches(age) ? "&aпроходит" : "&cне проходит"));
                            }
                        });
                break;
            case 35:
                setCfg("players_can_change", EcoConfig.birthdayPlayersCanChange ? "false" : "true");
                break;
            default:
                break;
        }
    }

    /**
     * Every config write from this menu goes to the "dates" section.
     */
    private void setCfg(String key, String value) {
        report(player, EcoConfig.setChecked("dates", key, value));
    }

    /**
     * A null error means the write succeeded. Only then is the "dates" section re-applied through
     * ConfigHooks.
     */
    private static void report(EntityPlayerMP who, @Nullable String error) {
        if (error == null) ConfigHooks.apply("dates");
        else ChatUtil.send(who, "&cНе записано: " + error);
    }
}
