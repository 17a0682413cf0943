/*
 * Holds tunable settings as mutable static fields that other code reads directly, covering
 * portals, arrival protection, money history and orders, warps, chunk claims, player subworlds,
 * minigames, ComputerCraft peripherals, and role salaries and ranks. tick() is meant to be called
 * repeatedly and runs refresh() at most once per 5 seconds, but only after the first successful
 * load. refresh() reads each value from the shared Forge Configuration returned by
 * EcoConfig.raw(), creating any missing key along with its comment. It then rebuilds the salary
 * and rank tables and saves the file only if something changed. Helper parsers turn free-form text
 * into sorted minute lists and clamped doubles, and claimBlocked, gameDisabled and playerWorldType
 * look values up in comma-separated lists.
 */
package com.drararia.extra;

import com.drararia.DraraRia;
import com.drararia.config.EcoConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraftforge.common.config.Configuration;

/**
 * Дополнительные настройки модулей поверх экономики. Перечитываются из конфига не чаще раза в 5 с.
 */
public final class ExtraConfig {
    /**
     * Section names in the config file. Several sections reuse the same key, such as "enabled", so
     * the category is the only thing that separates the warps, claims, player worlds, games,
     * minigame and ComputerCraft switches.
     */
    public static final String CAT_PORTALS = "portals";
    public static final String CAT_MONEY = "money";
    public static final String CAT_MINIGAME = "minigame";
    public static final String CAT_CC = "computercraft";
    public static final String CAT_ROLES = "roles";

    /**
     * Защита после прибытия.
     */
    public static final String CAT_WORLDS = "worlds";
    /**
     * Варпы.
     */
    public static final String CAT_WARPS = "warps";
    /**
     * Чанк-приваты.
     */
    public static final String CAT_CLAIMS = "claims";
    /**
     * Пользовательские подмиры.
     */
    public static final String CAT_PLAYER_WORLDS = "player_worlds";
    /**
     * Мини-игры.
     */
    public static final String CAT_GAMES = "games";

    // варпы
    /**
     * Включены ли варпы.
     */
    public static boolean warpsEnabled = true;
    /**
     * Свои варпы на игрока.
     */
    public static int warpsPerPlayer = 3;
    /**
     * Стоимость постановки своего варпа.
     */
    public static long warpSetPrice = 0;
    /**
     * Кулдаун телепорта на варпы (с).
     */
    public static int warpCooldownSeconds = 5;
    /**
     * Задержка на месте перед варпом (с).
     */
    public static int warpDelaySeconds = 3;
    // приваты
    /**
     * Включены ли чанк-приваты.
     */
    public static boolean claimsEnabled = true;
    /**
     * Лимит чанков на игрока.
     */
    public static int claimsMaxChunks = 16;
    /**
     * Цена чанка. Возврат — половина.
     */
    public static long claimChunkPrice = 0;
    /**
     * Взрывы ломают блоки в приватах.
     */
    public static boolean claimsExplosions = false;
    /**
     * Показывать владельца территории при входе.
     */
    public static boolean claimsShowEnter = true;
    /**
     * Измерения, где приваты запрещены (через запятую).
     */
    public static String claimsBlockedDims = "";
    // подмиры игроков
    /**
     * Включены ли подмиры игроков.
     */
    public static boolean playerWorlds = false;
    /**
     * Лимит подмиров на игрока.
     */
    public static int playerWorldsMax = 1;
    /**
     * Цена подмира.
     */
    public static long playerWorldPrice = 0;
    /**
     * Размер границы, 0 — без границы.
     */
    public static int playerWorldBorder = 512;
    /**
     * Разрешённые типы.
     */
    public static String playerWorldTypes = "normal,flat,void";
    /**
     * Лимит приглашённых в одном мире.
     */
    public static int playerWorldMembers = 10;
    // мини-игры
    /**
     * Включены ли мини-игры (/games).
     */
    public static boolean gamesEnabled = true;
    /**
     * Выключенные мини-игры по id.
     */
    public static String gamesDisabled = "";
    /**
     * Автоматически создавать пустой мир для арен.
     */
    public static boolean gamesAutoWorld = true;
    /**
     * Лимит игроков в одной мини-игре.
     */
    public static int gamesMaxPlayers = 16;
    /**
     * Максимальная ставка.
     */
    public static long gamesStakeMax = 10000;
    /**
     * Сколько секунд после телепорта порталы не срабатывают (0 — выкл).
     */
    public static int portalGraceSeconds = 15;
    /**
     * Не активировать портал по игроку, который только что появился прямо в нём, пока он из него не выйдет.
     */
    public static boolean portalArrivalLock = true;
    /**
     * Показывать над хотбаром, через сколько секунд портал снова сработает.
     */
    public static boolean portalGraceNotice = true;

    /**
     * Прыжок дальше этого числа блоков за 5 тиков считается телепортом.
     */
    public static int teleportDetectBlocks = 32;

    /**
     * Неуязвимость после телепорта, входа в мир и возрождения, сек (0 — выкл).
     */
    public static int arrivalProtectSeconds = 5;
    /**
     * Та же защита после падения в бездну.
     */
    public static boolean arrivalProtectAbyss = true;

    /**
     * Сколько последних операций с деньгами хранить у игрока.
     */
    public static int historySize = 50;

    // заказы
    /**
     * Включены ли заказы.
     */
    public static boolean ordersEnabled = true;
    /**
     * Лимит открытых заказов на игрока.
     */
    public static int ordersPerPlayer = 5;
    /**
     * Через сколько дней заказ закрывается сам.
     */
    public static int ordersDays = 7;
    /**
     * Самый дорогой заказ (цена × количество), 0 — без ограничения.
     */
    public static long ordersMaxTotal = 0;

    // мини-игра «Квестовая гонка»
    /**
     * Включить мини-игру.
     */
    public static boolean minigameEnabled = true;
    /**
     * Минимальная ставка.
     */
    public static long stakeMin = 10;
    /**
     * Максимальная ставка.
     */
    public static long stakeMax = 100000;
    /**
     * Игроков в лобби не больше.
     */
    public static int minigameMaxPlayers = 20;
    /**
     * Игроков для старта.
     */
    public static int minigameMinPlayers = 2;
    /**
     * Предел длительности обычного режима, минуты.
     */
    public static int minigameMaxMinutes = 120;
    /**
     * Лобби, которое не начали, закрывается через это число минут.
     */
    public static int lobbyIdleMinutes = 30;
    /**
     * Комиссия сервера с банка (%).
     */
    public static double minigameCutPercent = 0.0;
    /**
     * id подмира-арены, или пусто — любой подмир с пометкой «Мини-игра».
     */
    public static String minigameArena = "";

    /**
     * Варианты «на время», минуты.
     */
    public static int[] timeOptions = {10, 15, 20, 30, 45, 60};

    // ComputerCraft
    /**
     * Периферия ComputerCraft у блоков мода (терминал, склад, торговец).
     */
    public static boolean ccEnabled = true;
    /**
     * Разрешить компьютерам писать игроку в чат.
     */
    public static boolean ccAllowMessages = false;
    /**
     * Принять покупку/оплату можно только рядом с блоком мода.
     */
    public static int ccDistance = 16;
    /**
     * Максимум на один pay() (0 — отключить).
     */
    public static long ccPayMax = 100000;
    /**
     * Таймаут покупки/оплаты, сек.
     */
    public static int ccRequestSeconds = 60;

    // зарплата ролей
    /**
     * Роль → {сумма, минуты}. Зарплата выдаётся за самую выгодную роль игрока.
     */
    public static final Map<String, long[]> SALARIES = new LinkedHashMap<>();
    /**
     * Порог наигранного времени для звания, мс.
     */
    public static final List<long[]> RANK_HOURS = new ArrayList<>();
    /**
     * Роли званий, по индексу соответствуют RANK_HOURS.
     */
    public static final List<String> RANK_ROLES = new ArrayList<>();
    /**
     * Объявлять в чат о новом звании.
     */
    public static boolean ranksAnnounce = true;

    /**
     * Wall-clock time in milliseconds of the last refresh started by tick(), compared against a
     * 5000 ms window.
     */
    private static long lastRefresh;
    /**
     * Set only at the end of a refresh that got through every read without throwing. Until then,
     * tick() calls refresh() on every invocation.
     */
    private static boolean loadedOnce;

    /**
     * All members are static, and the private constructor stops the class from being instantiated.
     */
    private ExtraConfig() {
    }

    /**
     * Периодически освежает настройки (раз в ~5 с).
     */
    public static void tick() {
        long now = System.currentTimeMillis();
        // Example: with lastRefresh 10000 and now 14000 the difference is 4000, so nothing is
        // reloaded; at now 15001 the difference exceeds 5000 and the file is read again. Before
        // the first successful load the time check is skipped entirely.
        if (!loadedOnce || now - lastRefresh > 5000L) {
            // The time is stamped before refresh(), so once loadedOnce is true a failed refresh
            // still waits out the window instead of retrying on each call.
            lastRefresh = now;
            // refresh() is public and can also be called directly, which leaves lastRefresh
            // untouched.
            refresh();
        }
    }

    /**
     * Перечитывает настройки из конфиг-файла, создавая нужные секции и подписи. Безопасно звать
     * многократно.
     */
    public static void refresh() {
        // EcoConfig.raw() supplies the shared Configuration object. A null result means nothing is
        // available yet, so the fields keep their current values and loadedOnce stays false.
        Configuration cfg = EcoConfig.raw();
        if (cfg == null) return;
        try {
            // Each read passes the field's current value as the default, so a key missing from the
            // file is written back with whatever value is in memory (the static initializer value
            // on first run). The min and max arguments bound the value that Forge's getInt
            // returns.
            portalGraceSeconds = cfg.getInt("grace_seconds", CAT_PORTALS, portalGraceSeconds, 0, 600,
                    "Сколько секунд после любого телепорта порталы не срабатывают (защита от"
                            + " застревания и перебрасывания туда-обратно). 0 — выключить");
            portalArrivalLock = cfg.getBoolean("arrival_lock", CAT_PORTALS, portalArrivalLock,
                    "Если игрок появился прямо в портале — этот портал не сработает, пока"
                            + " игрок из него не выйдет");
            portalGraceNotice = cfg.getBoolean("grace_notice", CAT_PORTALS, portalGraceNotice,
                    "Показывать над хотбаром, через сколько секунд портал снова заработает");
            teleportDetectBlocks = cfg.getInt("teleport_detect_blocks", CAT_PORTALS, teleportDetectBlocks, 8, 4096,
                    "Прыжок дальше этого числа блоков за 5 тиков считается телепортом"
                            + " (команды, другие моды, жемчуг)");

            arrivalProtectSeconds = cfg.getInt("arrival_protect_seconds", CAT_WORLDS, arrivalProtectSeconds, 0, 120,
                    "Неуязвимость после телепорта, входа в мир и возрождения (сек). 0 — выключить");
            arrivalProtectAbyss = cfg.getBoolean("arrival_protect_abyss", CAT_WORLDS, arrivalProtectAbyss,
                    "Давать ту же защиту после падения в ГЛИТЧ-бездну");

            // удаляем устаревший раздел «bank»
            if (cfg.hasCategory("bank")) {
                // The legacy section is removed on every refresh. Once it is gone, hasCategory is
                // false and nothing more happens; the hasChanged() check below is what persists
                // the removal.
                cfg.removeCategory(cfg.getCategory("bank"));
            }
            // удаляем устаревший параметр salary_to_bank
            if (cfg.hasCategory(CAT_ROLES)) {
                // Removes only this one legacy property; the rest of the roles section stays in
                // place.
                cfg.getCategory(CAT_ROLES).remove("salary_to_bank");
            }
            historySize = cfg.getInt("history_size", CAT_MONEY, historySize, 5, 500,
                    "Сколько последних операций с деньгами хранить у игрока");
            ordersEnabled = cfg.getBoolean("orders_enabled", CAT_MONEY, ordersEnabled,
                    "Заказы: игрок заранее платит за вещи («куплю 64 железа по 5»), другие сдают их и"
                            + " сразу получают деньги");
            ordersPerPlayer = cfg.getInt("orders_per_player", CAT_MONEY, ordersPerPlayer, 1, 100,
                    "Сколько открытых заказов может быть у игрока");
            ordersDays = cfg.getInt("orders_days", CAT_MONEY, ordersDays, 1, 90,
                    "Через сколько дней заказ закрывается сам (несданное — деньги возвращаются заказчику)");
            // Long settings go through the int-based getInt, so the default is capped at
            // Integer.MAX_VALUE before the cast. The configured value can therefore never exceed
            // that limit.
            ordersMaxTotal = cfg.getInt("orders_max_total", CAT_MONEY, (int) Math.min(Integer.MAX_VALUE, ordersMaxTotal),
                    0, Integer.MAX_VALUE, "Самый дорогой заказ (цена × количество), 0 — без ограничения");

            warpsEnabled = cfg.getBoolean("enabled", CAT_WARPS, warpsEnabled, "Варпы: /warp, меню варпов");
            warpsPerPlayer = cfg.getInt("per_player", CAT_WARPS, warpsPerPlayer, 0, 100,
                    "Сколько своих варпов может поставить игрок (0 — только админы ставят варпы)");
            warpSetPrice = cfg.getInt("set_price", CAT_WARPS, (int) Math.min(Integer.MAX_VALUE, warpSetPrice), 0,
                    Integer.MAX_VALUE, "Сколько стоит поставить свой варп");
            warpCooldownSeconds = cfg.getInt("cooldown_seconds", CAT_WARPS, warpCooldownSeconds, 0, 3600,
                    "Пауза между телепортами на варпы");
            warpDelaySeconds = cfg.getInt("delay_seconds", CAT_WARPS, warpDelaySeconds, 0, 30,
                    "Сколько секунд стоять на месте перед телепортом (0 — сразу; у админов всегда сразу)");

            claimsEnabled = cfg.getBoolean("enabled", CAT_CLAIMS, claimsEnabled, "Приваты территории по чанкам: /claim, меню-карта");
            claimsMaxChunks = cfg.getInt("max_chunks", CAT_CLAIMS, claimsMaxChunks, 0, 10000,
                    "Сколько чанков может занять игрок (команда — сумма участников, но не больше чем x4)");
            claimChunkPrice = cfg.getInt("chunk_price", CAT_CLAIMS, (int) Math.min(Integer.MAX_VALUE, claimChunkPrice),
                    0, Integer.MAX_VALUE, "Цена одного чанка (возвращается половина при снятии привата)");
            claimsExplosions = cfg.getBoolean("explosions", CAT_CLAIMS, claimsExplosions, "Взрывы ломают блоки в приватах");
            claimsShowEnter = cfg.getBoolean("show_enter", CAT_CLAIMS, claimsShowEnter, "Показывать над хотбаром, чья территория, при входе");
            // Stored as raw trimmed text. claimBlocked() splits it again on every call rather than
            // using a cached parsed set.
            claimsBlockedDims = cfg.getString("blocked_dims", CAT_CLAIMS, claimsBlockedDims,
                    "Номера измерений через запятую, где приватить нельзя (например спавн-мир)").trim();

            playerWorlds = cfg.getBoolean("enabled", CAT_PLAYER_WORLDS, playerWorlds,
                    "Игроки могут создавать свои подмиры (вкладка «Мои миры» в меню миров появляется только когда включено)");
            playerWorldsMax = cfg.getInt("max_per_player", CAT_PLAYER_WORLDS, playerWorldsMax, 1, 20,
                    "Сколько своих миров может быть у игрока");
            playerWorldPrice = cfg.getInt("price", CAT_PLAYER_WORLDS, (int) Math.min(Integer.MAX_VALUE, playerWorldPrice), 0,
                    Integer.MAX_VALUE, "Цена создания своего мира");
            playerWorldBorder = cfg.getInt("border", CAT_PLAYER_WORLDS, playerWorldBorder, 0, 100000,
                    "Размер барьера своего мира в блоках (0 — без барьера)");
            // Type names are not checked against the listed set here. playerWorldType() only tests
            // membership in whatever text was configured.
            playerWorldTypes = cfg.getString("types", CAT_PLAYER_WORLDS, playerWorldTypes,
                    "Какие типы миров можно создавать: normal, flat, void, nether, end (через запятую)").trim();
            playerWorldMembers = cfg.getInt("max_members", CAT_PLAYER_WORLDS, playerWorldMembers, 0, 200,
                    "Сколько игроков можно пригласить в свой мир");

            gamesEnabled = cfg.getBoolean("enabled", CAT_GAMES, gamesEnabled,
                    "Мини-игры 1.9.0: дезран, давление, погоня и другие (/games)");
            gamesDisabled = cfg.getString("disabled", CAT_GAMES, gamesDisabled,
                    "id выключенных мини-игр через запятую (их можно выключать и в меню /games)").trim();
            gamesAutoWorld = cfg.getBoolean("auto_world", CAT_GAMES, gamesAutoWorld,
                    "Если игре нужна арена, а подмира-арены нет — создать пустой мир для арен автоматически");
            gamesMaxPlayers = cfg.getInt("max_players", CAT_GAMES, gamesMaxPlayers, 1, 100,
                    "Больше игроков в одной игре нельзя");
            gamesStakeMax = cfg.getInt("stake_max", CAT_GAMES, (int) Math.min(Integer.MAX_VALUE, gamesStakeMax), 0,
                    Integer.MAX_VALUE, "Самая большая ставка в мини-играх (0 — без ставок)");

            minigameEnabled = cfg.getBoolean("enabled", CAT_MINIGAME, minigameEnabled,
                    "Мини-игра «Квестовая гонка»: /race, кнопка в меню миров");
            stakeMin = cfg.getInt("stake_min", CAT_MINIGAME, (int) stakeMin, 0, Integer.MAX_VALUE,
                    "Самая маленькая ставка, которую можно поставить в лобби (создатель лобби может поднять)");
            stakeMax = cfg.getInt("stake_max", CAT_MINIGAME, (int) Math.min(Integer.MAX_VALUE, stakeMax), 1,
                    Integer.MAX_VALUE, "Самая большая ставка (создатель лобби может опустить)");
            // Keeps the stake range non-empty: with stake_min 500 and stake_max 100, the effective
            // maximum becomes 500. Only the field changes; the file still holds 100.
            if (stakeMax < stakeMin) stakeMax = stakeMin;
            minigameMaxPlayers = cfg.getInt("max_players", CAT_MINIGAME, minigameMaxPlayers, 2, 100,
                    "Больше игроков в одном лобби нельзя");
            minigameMinPlayers = cfg.getInt("min_players", CAT_MINIGAME, minigameMinPlayers, 1, 100,
                    "Меньше игроков начать нельзя (1 — для проверки в одиночку: тогда ставки не берутся)");
            minigameMaxMinutes = cfg.getInt("max_minutes", CAT_MINIGAME, minigameMaxMinutes, 5, 1440,
                    "Обычный режим (без таймера) всё равно заканчивается через столько минут");
            lobbyIdleMinutes = cfg.getInt("lobby_idle_minutes", CAT_MINIGAME, lobbyIdleMinutes, 2, 1440,
                    "Лобби, которое так и не начало игру, закрывается");
            // Read as a string so that fractional and comma-decimal values work. The fixed default
            // "0" is used here instead of the current field value.
            minigameCutPercent = parseDouble(cfg.getString("server_cut_percent", CAT_MINIGAME, "0",
                    "Комиссия сервера с банка игры, % (0 — всё уходит победителям)"), 0);
            // Together with parseDouble's lower bound, this keeps the percent within 0..50: "12,5"
            // gives 12.5, "80" gives 50, and "-3" or "abc" gives 0.
            minigameCutPercent = Math.min(50, minigameCutPercent);
            minigameArena = cfg.getString("arena", CAT_MINIGAME, minigameArena,
                    "id подмира-арены. Пусто — любой подмир с пометкой «Мини-игра» (у каждой игры своя копия мира)").trim();
            // The current array is passed as the fallback, so unusable input keeps the options
            // already in use rather than resetting to the literal default.
            timeOptions = parseInts(cfg.getString("time_options", CAT_MINIGAME, "10,15,20,30,45,60",
                            "Варианты времени (минуты) для голосования в режиме «На время»"), timeOptions);

            ccEnabled = cfg.getBoolean("enabled", CAT_CC, ccEnabled,
                    "Периферия ComputerCraft у блоков мода (терминал, склад, торговец): баланс, цены, аукцион, онлайн, мини-игры");
            ccAllowMessages = cfg.getBoolean("allow_messages", CAT_CC, ccAllowMessages,
                    "Разрешить компьютерам писать игрокам в чат (sendMessage). Выключено, чтобы компьютеры не спамили");
            ccDistance = cfg.getInt("request_distance", CAT_CC, ccDistance, 1, 256,
                    "Покупку/оплату с компьютера можно предложить только игроку не дальше стольких блоков от блока мода");
            ccPayMax = cfg.getInt("pay_max", CAT_CC, (int) Math.min(Integer.MAX_VALUE, ccPayMax), 0, Integer.MAX_VALUE,
                    "Сколько максимум компьютер владельца может выплатить игроку за один вызов pay() (0 — pay() выключен)");
            ccRequestSeconds = cfg.getInt("request_seconds", CAT_CC, ccRequestSeconds, 10, 600,
                    "Сколько секунд игрок может подтвердить покупку/оплату, предложенную компьютером");

            // Both lists are read into locals first. The shared tables are rebuilt only after
            // every other setting has been read, by parseSalary and parseRanks, which clear and
            // refill the collections.
            String[] salary = cfg.getStringList("salary", CAT_ROLES, new String[]{"vip=50/30"},
                    "Зарплата ролей: роль=сумма/минуты (vip=50/30 — 50 монет каждые 30 минут в сети). "
                            + "Выдаётся за самую выгодную роль игрока");
            String[] ranks = cfg.getStringList("playtime_ranks", CAT_ROLES, new String[0],
                    "Звания за наигранное время: часы=роль (10=regular). Роль выдаётся навсегда, когда игрок "
                            + "наиграет нужное время");
            ranksAnnounce = cfg.getBoolean("playtime_ranks_announce", CAT_ROLES, ranksAnnounce,
                    "Объявлять в чат о новом звании");
            parseSalary(salary);
            parseRanks(ranks);

            // Reached only when every read and parse succeeded. This is what switches tick() from
            // reloading on each call to 5-second polling.
            loadedOnce = true;
            // Saving only when the Configuration reports a change avoids rewriting the file on
            // every 5-second poll. A save happens after new keys were created or legacy entries
            // removed.
            if (cfg.hasChanged()) cfg.save();
        } catch (Throwable t) {
            // Any failure is logged and swallowed. Fields assigned before the failure keep their
            // new values, and the rest keep their previous ones.
            DraraRia.LOG.warn("Новые настройки DraraRia не прочитаны: {}", t.toString());
        }
    }

    /**
     * Parses lines of the form role=amount/minutes into SALARIES. Example: "VIP = 50/30" yields
     * key "vip" with {50, 30}, and "vip=50" defaults the period to 60 minutes. "vip=0/30", "vip"
     * and "vip=x/30" are dropped.
     */
    private static void parseSalary(String[] lines) {
        // Cleared first so that roles deleted from the config stop paying. A null array leaves the
        // map empty.
        SALARIES.clear();
        if (lines == null) return;
        for (String line : lines) {
            if (line == null) continue;
            // The limit of 2 means only the first '=' separates role from amount. In "a=b=c" the
            // value is "b=c", which then fails to parse and the line is skipped.
            String[] kv = line.split("=", 2);
            if (kv.length != 2) continue;
            // Likewise, "50/30/5" leaves "30/5" as the minutes, which is not a number, so the
            // whole line is dropped.
            String[] am = kv[1].split("/", 2);
            try {
                long amount = Long.parseLong(am[0].trim());
                long minutes = am.length > 1 ? Long.parseLong(am[1].trim()) : 60L;
                // A duplicate role overwrites the earlier pair, while the LinkedHashMap keeps the
                // role's first position. Zero or negative amounts and periods are discarded.
                if (amount > 0 && minutes > 0) SALARIES.put(kv[0].trim().toLowerCase(Locale.ROOT), new long[]{amount, minutes});
            } catch (NumberFormatException ignored) {
            }
        }
    }

    /**
     * Builds the two parallel lists from hours=role lines in file order, without sorting, so
     * RANK_HOURS.get(i) is always the threshold for RANK_ROLES.get(i).
     */
    private static void parseRanks(String[] lines) {
        RANK_HOURS.clear();
        RANK_ROLES.clear();
        if (lines == null) return;
        for (String line : lines) {
            if (line == null) continue;
            String[] kv = line.split("=", 2);
            if (kv.length != 2) continue;
            try {
                // Accepts a comma as the decimal separator: "1,5=Pro" gives 1.5 hours and role
                // "pro".
                double hours = Double.parseDouble(kv[0].trim().replace(',', '.'));
                String role = kv[1].trim().toLowerCase(Locale.ROOT);
                // Negative hours, NaN (which fails the >= 0 test) and blank roles add nothing to
                // either list, which keeps the indexes aligned.
                if (hours >= 0 && !role.isEmpty()) {
                    // Hours are converted to milliseconds: 10 hours becomes 36,000,000 and 1.5
                    // hours becomes 5,400,000. Each threshold is wrapped in a one-element array.
                    RANK_HOURS.add(new long[]{(long) (hours * 3_600_000L)});
                    RANK_ROLES.add(role);
                }
            } catch (NumberFormatException ignored) {
            }
        }
    }

    /**
     * «10,20,30» → массив, отсортированный по возрастанию, только 1..1440 и без повторов. Пусто/ошибка — {@code def}.
     */
    static int[] parseInts(String s, int[] def) {
        // Accepts commas, semicolons and spaces as separators. Example: "30, 10;10 2000 x" becomes
        // [10, 30], dropping the duplicate 10, the out-of-range 2000 and the non-number.
        List<Integer> out = new ArrayList<>();
        for (String p : (s == null ? "" : s).split("[,; ]+")) {
            try {
                int v = Integer.parseInt(p.trim());
                if (v > 0 && v <= 1440 && !out.contains(v)) out.add(v);
            } catch (NumberFormatException ignored) {
            }
        }
        // When no entry is usable, including null or blank input, the method returns def itself
        // rather than a copy.
        if (out.isEmpty()) return def;
        Collections.sort(out);
        int[] r = new int[out.size()];
        // Unboxes the sorted list into a new array.
        for (int i = 0; i < r.length; i++) r[i] = out.get(i);
        return r;
    }

    /**
     * Turns text into a finite, non-negative double: "2,5" gives 2.5 and "-1" gives 0. Null,
     * blank, NaN, infinite or unparsable input gives def; for null, the failure of trim() is
     * caught by the broad catch.
     */
    static double parseDouble(String s, double def) {
        try {
            double d = Double.parseDouble(s.trim().replace(',', '.'));
            return Double.isNaN(d) || Double.isInfinite(d) ? def : Math.max(0, d);
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Запрещено ли приватить в этом измерении.
     */
    public static boolean claimBlocked(int dim) {
        // Compares text, not numbers. "-1" matches dimension -1, but "01" or "+1" does not match
        // 1, because Integer.toString never produces those forms.
        for (String p : claimsBlockedDims.split("[,; ]+")) {
            if (p.trim().equals(Integer.toString(dim))) return true;
        }
        return false;
    }

    /**
     * Tests, ignoring case, whether an id appears in the comma, semicolon or space separated
     * gamesDisabled text, which is split again on every call.
     */
    public static boolean gameDisabled(String id) {
        for (String p : gamesDisabled.split("[,; ]+")) {
            if (p.trim().equalsIgnoreCase(id)) return true;
        }
        return false;
    }

    /**
     * Performs the same lookup against the allowed world types: "Flat" matches "flat" in the
     * default "normal,flat,void".
     */
    public static boolean playerWorldType(String type) {
        for (String p : playerWorldTypes.split("[,; ]+")) {
            if (p.trim().equalsIgnoreCase(type)) return true;
        }
        return false;
    }
}
