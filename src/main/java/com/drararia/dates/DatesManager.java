package com.drararia.dates;

import com.drararia.DraraRia;
import com.drararia.config.EcoConfig;
import com.drararia.economy.EconomyManager;
import com.drararia.network.PacketHandler;
import com.drararia.util.ChatUtil;
import com.drararia.util.DataStore;
import com.drararia.util.Fmt;
import com.drararia.util.ItemCodec;
import com.drararia.util.JsonUtil;
import com.drararia.util.PlayerUtil;

import java.io.File;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.MonthDay;
import java.time.Period;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;

/**
 * Значимые даты и дни рождения: подарки (раз в год на дату) и возраст игрока.
 *
 * <p>Даты и предметы подарка на день рождения — в {@code config/drararia/dates.json}, их
 * настраивает админ. Дни рождения игроков и отметки о выданных подарках — в
 * {@code <мир>/drararia/player_dates.json}.
 */
public final class DatesManager {

    /** Содержимое dates.json. */
    public static class Data {
        public List<SpecialDate> dates = new ArrayList<>();
        /** Предметы подарка на день рождения (ItemCodec). */
        public List<String> birthdayItems = new ArrayList<>();
    }

    /** День рождения игрока. */
    public static class Birthday {
        /** ISO-дата, например 2008-03-15. */
        public String date = "";
        /** Кто записал: сам игрок или админ. */
        public String by = "";
        /**
         * Milliseconds since the epoch when the birthday was recorded, taken from
         * System.currentTimeMillis in setBirthday.
         */
        public long at;
    }

    /** Содержимое player_dates.json. */
    public static class Players {
        /** UUID → день рождения. */
        public Map<String, Birthday> birthdays = new HashMap<>();
        /** UUID → (id даты или {@code #birthday} → год, за который подарок уже выдан). */
        public Map<String, Map<String, Integer>> given = new HashMap<>();
    }

    /** Ключ дня рождения в отметках о подарках; id дат такого вида не бывает. */
    private static final String BIRTHDAY = "#birthday";

    private static Data data = new Data();
    private static Players players = new Players();
    /** players differs from player_dates.json. */
    private static boolean dirty;
    /**
     * Counts tick() calls. Only its value modulo 60 matters.
     */
    private static int tick;

    private DatesManager() {}

    private static File configFile() { return new File(EcoConfig.getConfigDir(), "dates.json"); }
    private static File playersFile() { return DataStore.file("player_dates.json"); }

    // ── загрузка / сохранение ───────────────────────────────────────────────

    public static void load() {
        Data loaded = JsonUtil.read(configFile(), Data.class, null);
        // A null read means there is no usable dates.json. The defaults then apply, and the file
        // is written below.
        data = loaded == null ? new Data() : loaded;
        // A key set to null in the JSON leaves its list null. Empty lists keep the later loops and
        // add calls working.
        if (data.dates == null) data.dates = new ArrayList<>();
        if (data.birthdayItems == null) data.birthdayItems = new ArrayList<>();
        // Entries without an id cannot be found, edited or removed, so they are dropped.
        data.dates.removeIf(d -> d == null || d.id == null || d.id.isEmpty());
        for (SpecialDate d : data.dates) d.normalize();
        // The file is written on first start so the admin sees where the dates live.
        if (loaded == null) saveConfig();

        Players p = JsonUtil.read(playersFile(), Players.class, null);
        // Unlike dates.json, player_dates.json is not written on first start. It appears with the
        // first change that saveIfDirty writes.
        players = p == null ? new Players() : p;
        if (players.birthdays == null) players.birthdays = new HashMap<>();
        if (players.given == null) players.given = new HashMap<>();
        // The freshly loaded state matches the file, so nothing is pending.
        dirty = false;
        DraraRia.LOG.info("Даты: {} значимых, дней рождения: {}", data.dates.size(), players.birthdays.size());
    }

    private static void saveConfig() {
        JsonUtil.write(configFile(), data);
    }

    public static void saveIfDirty() {
        // A failed write returns false and leaves dirty set, so the next call tries again.
        if (dirty && JsonUtil.write(playersFile(), players)) dirty = false;
    }

    /** Админ изменил дату — сразу в файл. */
    public static void changed() {
        // Writes dates.json only. Gift marks and birthdays are written by saveIfDirty.
        saveConfig();
    }

    // ── значимые даты ───────────────────────────────────────────────────────

    /** Копия списка; сами даты — живые объекты, их правят и затем зовут {@link #changed()}. */
    public static List<SpecialDate> dates() {
        return new ArrayList<>(data.dates);
    }

    @Nullable
    public static SpecialDate get(String id) {
        // Ids are never null here: load drops entries without one, and create always assigns one.
        for (SpecialDate d : data.dates) if (d.id.equals(id)) return d;
        return null;
    }

    /** Новая дата из «дд.мм» и названия; null, если дату не понял. */
    @Nullable
    public static SpecialDate create(String dayMonth, String name) {
        // Parsing comes first, so bad input creates nothing and takes no id.
        int[] dm = parseDayMonth(dayMonth);
        if (dm == null) return null;
        SpecialDate d = new SpecialDate();
        d.id = freeId();
        d.name = name.trim();
        d.day = dm[0];
        d.month = dm[1];
        // An empty name becomes the id here.
        d.normalize();
        data.dates.add(d);
        changed();
        return d;
    }

    /** First free id of the form d1, d2, … */
    private static String freeId() {
        // Ids of removed dates are reused: with d1 and d3 left after removing d2, the next date
        // gets d2.
        int n = 1;
        while (get("d" + n) != null) n++;
        return "d" + n;
    }

    public static boolean remove(String id) {
        // When no date matches, this returns false and writes nothing.
        if (!data.dates.removeIf(d -> d.id.equals(id))) return false;
        changed();
        // Gift marks of the removed date go too, so a new date that gets the same id is not
        // counted as already given.
        for (Map<String, Integer> marks : players.given.values()) {
            // Marks live in player_dates.json, so here they are only flagged, and saveIfDirty
            // writes them.
            if (marks.remove(id) != null) dirty = true;
        }
        return true;
    }

    /** «дд.мм» → {день, месяц}; null, если такой даты нет. 29.02 допустимо. */
    @Nullable
    public static int[] parseDayMonth(String text) {
        // "15.03" gives {15, 3}, and "1.2.3" has three parts and is rejected. split drops trailing
        // empty strings, so "15.03." is read as "15.03".
        String[] parts = text.trim().split("\\.");
        if (parts.length != 2) return null;
        try {
            int day = Integer.parseInt(parts[0].trim());
            int month = Integer.parseInt(parts[1].trim());
            // Used only to validate: 31.04 and 30.02 throw DateTimeException, 29.02 does not.
            MonthDay.of(month, day);
            return new int[]{day, month};
        } catch (NumberFormatException | DateTimeException e) {
            return null;
        }
    }

    // ── подарок на день рождения ────────────────────────────────────────────

    public static List<ItemStack> birthdayItems() {
        return ItemCodec.decodeAll(data.birthdayItems);
    }

    public static void addBirthdayItem(ItemStack stack) {
        data.birthdayItems.add(ItemCodec.encode(stack));
        saveConfig();
    }

    public static void clearBirthdayItems() {
        data.birthdayItems.clear();
        saveConfig();
    }

    // ── дни рождения и возраст ──────────────────────────────────────────────

    /** Сегодняшняя дата в поясе из конфига (пусто или неверный пояс — пояс сервера). */
    public static LocalDate today() {
        String zone = EcoConfig.datesTimezone == null ? "" : EcoConfig.datesTimezone.trim();
        if (!zone.isEmpty()) {
            try {
                return LocalDate.now(ZoneId.of(zone));
            } catch (DateTimeException e) {
                // Unknown zone name: fall through to the server's own zone.
            }
        }
        // LocalDate.now() uses the JVM's default zone.
        return LocalDate.now();
    }

    /** «дд.мм.гггг» → дата; null, если не понял, дата в будущем или год раньше 1900. */
    @Nullable
    public static LocalDate parseBirthday(String text) {
        String[] parts = text.trim().split("\\.");
        if (parts.length != 3) return null;
        try {
            // Parts are day, month, year: "15.03.2008" becomes 2008-03-15. An impossible day such
            // as 29.02.2007 throws and gives null.
            LocalDate date = LocalDate.of(Integer.parseInt(parts[2].trim()),
                    Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[0].trim()));
            // Compared with today() in the configured zone, so a birthday of today is accepted.
            if (date.getYear() < 1900 || date.isAfter(today())) return null;
            return date;
        } catch (NumberFormatException | DateTimeException e) {
            return null;
        }
    }

    @Nullable
    public static LocalDate birthday(UUID id) {
        Birthday b = players.birthdays.get(id.toString());
        if (b == null) return null;
        try {
            // A stored date that does not parse counts as no birthday: hasBirthday is false and
            // age is -1.
            return LocalDate.parse(b.date);
        } catch (DateTimeException e) {
            return null;
        }
    }

    public static boolean hasBirthday(UUID id) {
        return birthday(id) != null;
    }

    public static void setBirthday(UUID id, LocalDate date, String by) {
        Birthday b = new Birthday();
        // toString gives the ISO form that birthday() reads back with LocalDate.parse.
        b.date = date.toString();
        b.by = by;
        b.at = System.currentTimeMillis();
        players.birthdays.put(id.toString(), b);
        dirty = true;
    }

    /** Стереть день рождения; false — его и не было. */
    public static boolean clearBirthday(UUID id) {
        if (players.birthdays.remove(id.toString()) == null) return false;
        dirty = true;
        return true;
    }

    /** Полных лет; -1 — день рождения не указан. */
    public static int age(UUID id) {
        LocalDate b = birthday(id);
        // Full years only: for someone born 2008-03-15 the age is 15 on 2024-03-14 and 16 on
        // 2024-03-15.
        return b == null ? -1 : Period.between(b, today()).getYears();
    }

    /** Проходит ли игрок фильтр возраста; без фильтра — всегда. */
    public static boolean checkAge(UUID id, @Nullable AgeFilter filter) {
        // A player without a birthday reaches the filter with age -1.
        return filter == null || filter.matches(age(id));
    }

    // ── подарки ─────────────────────────────────────────────────────────────

    /**
     * Called once per second; once a minute online players are checked, so a date that begins
     * while they play (midnight, a new date, an option switched on) reaches them without a relog.
     */
    public static void tick() {
        // The first check runs on the 60th call, not the first.
        if (++tick % 60 != 0) return;
        // Iterates over a copy, so players joining or leaving during a check do not disturb the
        // loop.
        for (EntityPlayerMP p : new ArrayList<>(PlayerUtil.allOnline())) check(p);
    }

    /** Выдать игроку подарки за идущие сегодня даты и за день рождения — каждый раз в год. */
    public static void check(EntityPlayerMP player) {
        LocalDate today = today();
        String uuid = player.func_110124_au().toString();
        String name = player.func_70005_c_();

        if (EcoConfig.datesEnabled) {
            for (SpecialDate d : data.dates) {
                if (!d.enabled) continue;
                // The year the date's window began, so a window running over New Year is given once.
                int year = d.activeYear(today);
                // A negative year means the date is not running today.
                if (year < 0 || given(uuid, d.id) == year) continue;
                // The mark is set before the reward, so a failure while giving does not lead to a
                // second gift on the next check.
                mark(uuid, d.id, year);
                String reward = give(player, d.money, ItemCodec.decodeAll(d.items));
                // A custom message may use %player% and %reward%.
                String message = d.message.isEmpty() ? "&6" + d.name + "! &7Подарок: %reward%" : d.message;
                ChatUtil.send(player, message.replace("%player%", name).replace("%reward%", reward));
                if (d.broadcast) ChatUtil.broadcast("&f" + name + " &7получает подарок: &6" + d.name);
            }
        }

        if (EcoConfig.birthdaysEnabled) {
            LocalDate born = birthday(player.func_110124_au());
            // MonthDay.atYear moves 29.02 to 28.02 in a non-leap year.
            if (born != null && MonthDay.from(born).atYear(today.getYear()).equals(today)
                    && given(uuid, BIRTHDAY) != today.getYear()) {
                mark(uuid, BIRTHDAY, today.getYear());
                String reward = give(player, EcoConfig.birthdayMoney, birthdayItems());
                ChatUtil.send(player, EcoConfig.birthdayMessage.replace("%player%", name)
                        .replace("%reward%", reward));
                if (EcoConfig.birthdayBroadcast) ChatUtil.broadcast("&dСегодня день рождения у &f" + name + "&d!");
            }
        }
    }

    /** Year the gift was last given for this key, or -1. */
    private static int given(String uuid, String key) {
        Map<String, Integer> marks = players.given.get(uuid);
        Integer year = marks == null ? null : marks.get(key);
        return year == null ? -1 : year;
    }

    private static void mark(String uuid, String key, int year) {
        players.given.computeIfAbsent(uuid, k -> new HashMap<>()).put(key, year);
        dirty = true;
    }

    /** Начислить монеты и выдать предметы; возвращает текст подарка для %reward%. */
    private static String give(EntityPlayerMP player, long money, List<ItemStack> items) {
        // Zero or negative money gives no coins and sends no state packet.
        if (money > 0) {
            EconomyManager.give(player.func_110124_au(), money);
            PacketHandler.sendPlayerState(player);
        }
        for (ItemStack stack : items) PlayerUtil.giveOrDrop(player, stack);
        String text = money > 0 ? Fmt.money(money) : "";
        // Coins and items are joined with " &7+ &f". Coins alone or items alone stand by
        // themselves.
        if (!items.isEmpty()) text += (text.isEmpty() ? "" : " &7+ &f") + ItemCodec.describe(items, 4);
        // A gift with nothing in it shows as "—".
        return text.isEmpty() ? "—" : text;
    }
}
