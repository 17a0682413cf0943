/*
 * Admin screen for editing significant dates and birthday settings. Each build call renders
 * according to the view field, and tab and row clicks only change view before the next build. Date
 * edits change the SpecialDate object from DatesManager directly, then call
 * DatesManager.changed(). Birthday settings go through cfg into the "dates" config section
 * instead. Bad input is reported by throwing UiError from the callback.
 */
package com.drararia.dates;

import com.drararia.config.ConfigHooks;
import com.drararia.config.EcoConfig;
import com.drararia.subworld.menu.WorldsScreen;
import com.drararia.ui.Ui;
import com.drararia.ui.UiError;
import com.drararia.ui.UiIcons;
import com.drararia.ui.UiScreen;
import com.drararia.util.Fmt;
import com.drararia.util.ItemCodec;
import com.drararia.util.Perms;
import com.drararia.util.PlayerUtil;

import java.util.List;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;

/** Экран «Даты и дни рождения»: значимые даты и настройки дней рождения. */
public class DatesScreen extends UiScreen {
    /** Открытый вид: пусто — список, {@code #birthday} — дни рождения, иначе id даты. */
    private String view = "";

    public DatesScreen(EntityPlayerMP player) { super(player); }

    /**
     * The admin check happens here before the screen is created, and canView repeats it for the
     * screen once it is open.
     */
    public static void open(EntityPlayerMP p) { if (Perms.isAdmin(p)) new DatesScreen(p).open(); }

    @Override protected boolean canView() { return Perms.isAdmin(player); }

    @Override
    protected void build(Ui ui) {
        ui.title("Даты и дни рождения").icon(UiIcons.cake());
        ui.back(() -> WorldsScreen.open(player, WorldsScreen.Tab.ADMIN));
        ui.tab("Значимые даты", UiIcons.hourglass(), view.isEmpty(), () -> view = "");
        ui.tab("Дни рождения", UiIcons.cake(), "#birthday".equals(view), () -> view = "#birthday");
        // One extra tab per date. Enabled and disabled dates differ in text colour (&f or &7) and
        // in tab icon.
        for (SpecialDate d : DatesManager.dates())
            ui.tab((d.enabled ? "&f" : "&7") + d.name,
                    new ItemStack(d.enabled ? Items.field_151121_aF : Items.field_151148_bJ),
                    d.id.equals(view), () -> view = d.id);
        // Где лежат даты и как открыть экран из консоли.
        ui.status("&7Даты: config/drararia/dates.json · из консоли: /ecoadmin dates");
        if ("#birthday".equals(view)) { buildBirthday(ui); return; }
        // If view holds an id that DatesManager.get cannot find, such as a date that was just
        // deleted, view is reset and the list is shown.
        SpecialDate d = view.isEmpty() ? null : DatesManager.get(view);
        if (d != null) buildDate(ui, d);
        else { view = ""; buildList(ui); }
    }

    // ---------------------------------------------------------------- список

    private void buildList(Ui ui) {
        // Writes the "enabled" key of the "dates" config section as the text "true" or "false".
        ui.toggle("Значимые даты включены",
                "В такой день каждый игрок один раз за год получает подарок "
                        + "(при входе или сразу, если он в сети)",
                EcoConfig.datesEnabled, on -> cfg("enabled", on ? "true" : "false"));

        List<SpecialDate> dates = DatesManager.dates();
        ui.header("Даты", Integer.toString(dates.size()));
        for (SpecialDate d : dates) {
            ui.row(new ItemStack(d.enabled ? Items.field_151121_aF : Items.field_151148_bJ),
                            (d.enabled ? "&e" : "&7") + d.name)
                    .line("&7" + d.dateText()
                            + (d.days > 1 ? " (" + d.days + " дн.)" : "")
                            + " · монет: &6" + Fmt.money(d.money)
                            + "&7 · предметов: " + d.items.size())
                    .chip(d.enabled ? "включена" : "выключена", d.enabled ? 2 : 0)
                    .onClick(() -> view = d.id)
                    .button("Настроить", 1, () -> view = d.id);
        }

        ui.field("Новая дата",
                "«дд.мм Название», например «09.05 День Победы»", "",
                v -> {
                    String t = v.trim();
                    if (t.isEmpty()) return;
                    // Splits at the first space: "09.05 День Победы" gives date "09.05" and name
                    // "День Победы". Input with no space gives an empty name.
                    int space = t.indexOf(' ');
                    String dm = space > 0 ? t.substring(0, space) : t;
                    String name = space > 0 ? t.substring(space + 1) : "";
                    SpecialDate d = DatesManager.create(dm, name);
                    // A null result from DatesManager.create means the date text was not
                    // understood. On success, view switches to the new date's settings.
                    if (d == null) throw new UiError("Не понял дату «" + dm + "». Формат: дд.мм");
                    view = d.id;
                    toast("Дата создана: " + d.name + " (" + d.dateText() + ")");
                }).placeholder("31.12 Новый год").max(64);
    }

    // ---------------------------------------------------------------- дата

    private void buildDate(Ui ui, SpecialDate d) {
        ui.sideLabel("&8Дата");
        // Deleting asks for confirmation, then returns to the list by clearing view.
        ui.sideButton("Удалить дату", new ItemStack(Blocks.field_150335_W), 3, () -> {
            DatesManager.remove(d.id);
            view = "";
            toast("Дата удалена.");
        }).confirm("Удалить дату «" + d.name + "»?");

        ui.toggle("Включена", "", d.enabled, on -> { d.enabled = on; DatesManager.changed(); });

        ui.field("Название", "", d.name, v -> {
            // Blank names are rejected, and the stored name is trimmed.
            if (v.trim().isEmpty()) throw new UiError("Название не может быть пустым.");
            d.name = v.trim();
            DatesManager.changed();
        }).max(64);

        ui.field("Дата", "дд.мм", d.dateText(), v -> {
            // A null from parseDayMonth leaves day and month unchanged. Otherwise element 0 is the
            // day and element 1 is the month.
            int[] dm = DatesManager.parseDayMonth(v);
            if (dm == null) throw new UiError("Не понял дату, формат дд.мм");
            d.day = dm[0];
            d.month = dm[1];
            DatesManager.changed();
        }).max(10);

        ui.number("Длится дней", "Подарок можно получить в любой из этих дней",
                d.days, 1L, 366L, v -> { d.days = (int) v; DatesManager.changed(); });

        ui.money("Монет в подарок", "", d.money,
                v -> { d.money = v; DatesManager.changed(); });

        // Предметы подарка.
        ui.header("Предметы в подарок", Integer.toString(d.items.size()));
        List<ItemStack> items = ItemCodec.decodeAll(d.items);
        if (!items.isEmpty()) {
            Ui.Grid g = ui.grid();
            for (int i = 0; i < items.size(); i++) {
                final int index = i;
                // A right-click removes that index from the encoded d.items list. The bounds check
                // stops a stale cell from removing past the end after the list has shrunk.
                g.cell(items.get(i), false, e -> {
                    if (e.right() && index < d.items.size()) {
                        d.items.remove(index);
                        DatesManager.changed();
                    }
                }, "&8ПКМ — убрать");
            }
        }
        Ui.Buttons b = ui.buttons();
        b.add("Добавить из руки", 1, () -> {
            ItemStack held = player.func_184614_ca();
            // The button only works if func_190926_b reports false. The stack returned by
            // func_77946_l is encoded and appended.
            if (held.func_190926_b()) throw new UiError("Возьми предмет в руку (количество тоже учитывается).");
            d.items.add(ItemCodec.encode(held.func_77946_l()));
            DatesManager.changed();
            toast("Добавлено: " + held.func_82833_r() + " x" + held.func_190916_E());
        });
        b.add("Очистить", 0, () -> { d.items.clear(); DatesManager.changed(); })
                .disabled(d.items.isEmpty());

        ui.field("Сообщение игроку",
                "%player% — ник, %reward% — подарок, & — цвета. Пусто — стандартное",
                d.message, v -> { d.message = v; DatesManager.changed(); })
                .placeholder("стандартное").clearable().max(256);

        ui.toggle("Объявлять в чат", "Всем — что игрок получил подарок",
                d.broadcast, on -> { d.broadcast = on; DatesManager.changed(); });
    }

    // ---------------------------------------------------------------- дни рождения

    private void buildBirthday(Ui ui) {
        ui.note(1, "Игрок вводит свою дату: &f/birthday дд.мм.гггг&f. В этот день он получает "
                + "подарок, а по дате считается возраст для подмиров, порталов, зон и квестов. "
                + "Админ: /birthday set|clear|info|check|list.");

        ui.toggle("Ввод дня рождения", "Подарок в день рождения и проверка возраста",
                EcoConfig.birthdaysEnabled, on -> cfg("birthdays_enabled", on ? "true" : "false"));
        ui.toggle("Игрок может сам изменить дату", "",
                EcoConfig.birthdayPlayersCanChange,
                on -> cfg("players_can_change", on ? "true" : "false"));
        ui.money("Монет в подарок", "", EcoConfig.birthdayMoney,
                v -> cfg("birthday_money", Long.toString(v)));
        ui.toggle("Объявлять в чат", "«Сегодня день рождения у …» (без возраста)",
                EcoConfig.birthdayBroadcast,
                on -> cfg("birthday_broadcast", on ? "true" : "false"));
        ui.field("Поздравление",
                "%player% — ник, %reward% — подарок, & — цвета",
                EcoConfig.birthdayMessage, v -> cfg("birthday_message", v)).max(256);

        // Предметы.
        List<ItemStack> items = DatesManager.birthdayItems();
        ui.header("Предметы в подарок", Integer.toString(items.size()));
        if (!items.isEmpty()) {
            Ui.Grid g = ui.grid();
            // These cells have no click handler, so birthday items can only be removed all at once
            // with the clear button.
            for (ItemStack s : items) g.cell(s, false, null);
        }
        Ui.Buttons b = ui.buttons();
        b.add("Добавить из руки", 1, () -> {
            ItemStack held = player.func_184614_ca();
            if (held.func_190926_b()) throw new UiError("Возьми предмет в руку.");
            DatesManager.addBirthdayItem(held.func_77946_l());
            toast("Добавлено: " + held.func_82833_r() + " x" + held.func_190916_E());
        });
        b.add("Очистить", 0, DatesManager::clearBirthdayItems).disabled(items.isEmpty());

        // Проверка возраста игрока по фильтру.
        ui.header("Проверка возраста");
        ui.field("Проверить игрока", "«ник фильтр», например «Steve >=16» "
                        + "(18 — ровно, >=16, <=12, 14-17)", "",
                v -> {
                    // The input is split on whitespace, so "Steve >=16" gives name "Steve" and
                    // filter ">=16". Tokens after the second are ignored. Typing ">= 16" leaves
                    // ">=" as the filter, which parse rejects.
                    String[] parts = v.trim().split("\\s+");
                    if (parts.length < 2) throw new UiError("Нужно: ник и фильтр.");
                    UUID id = PlayerUtil.uuidOf(parts[0]);
                    AgeFilter filter = AgeFilter.parse(parts[1]);
                    // An unknown player is reported before an unreadable filter.
                    if (id == null) throw new UiError("Игрок не найден.");
                    if (filter == null) throw new UiError("Не понял фильтр.");
                    int age = DatesManager.age(id);
                    // A negative age means no birthday is set, and the message treats that as not
                    // passing, like matches does.
                    toast(age < 0
                            ? parts[0] + ": день рождения не указан — не проходит."
                            : parts[0] + ": " + age + " лет, «" + filter.describe() + "» — "
                            + (filter.matches(age) ? "проходит" : "не проходит"));
                }).placeholder("Steve >=16").max(48);
    }

    private void cfg(String key, String value) {
        // setChecked returns an error text or null. On error the write is reported and
        // ConfigHooks.apply is skipped.
        String error = EcoConfig.setChecked("dates", key, value);
        if (error != null) throw new UiError("Не записано: " + error);
        ConfigHooks.apply("dates");
    }
}
