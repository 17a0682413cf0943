/*
 * Keeps every setting of the mod in public static fields that the rest of the code reads directly,
 * backed by one Forge Configuration over drararia.cfg. init(dir) opens the file and calls load(),
 * which first runs migrate() and then reads each key into its field, passing the field's current
 * value as the default so that missing keys are created and saved back. Long amounts go through
 * getLong as text so that digit groups with underscores are accepted. The editing methods set,
 * setChecked, setList, reset and setBoolean change a Property, save the file and then reload, so
 * the fields always match what is on disk. The tab-position savers update a field and the file
 * without reloading. Before init has set cfg, nothing can read or write the file.
 */
package com.drararia.config;

import com.drararia.DraraRia;

import java.io.File;

import net.minecraftforge.common.config.Configuration;
import net.minecraftforge.common.config.Property;

/**
 * Обёртка над Configuration. Все значения читаются в статические поля при init()/reload().
 * Файл создаётся с понятными русскими комментариями.
 */
public final class EcoConfig {

    /**
     * Category names passed to every lookup; each one becomes its own section in the file. Short
     * keys such as enabled, tax_percent or message appear in several categories without clashing
     * because keys are resolved per category. Renaming a constant moves all its keys to a new
     * section, so existing files would fall back to defaults.
     */
    public static final String CAT_GENERAL = "general";
    public static final String CAT_ECONOMY = "economy";
    public static final String CAT_MARKET = "market";
    public static final String CAT_BACKUP = "backup";
    public static final String CAT_TRADE = "trade";
    public static final String CAT_RESTART = "restart";
    public static final String CAT_ANNOUNCER = "announcer";
    public static final String CAT_REWARDS = "rewards";
    public static final String CAT_BLACKLIST = "blacklist";
    public static final String CAT_AUCTION = "auction";
    public static final String CAT_VENDING = "vending";
    public static final String CAT_INTEGRATION = "integration";
    public static final String CAT_WORLDS = "worlds";
    public static final String CAT_RESTRICT = "restrictions";
    public static final String CAT_ZONES = "zones";
    public static final String CAT_ACTIVATORS = "activators";
    public static final String CAT_ROLES = "roles";
    public static final String CAT_RCON = "rcon";
    public static final String CAT_SUBWORLDS = "subworlds";
    public static final String CAT_TOOLS = "tools";
    public static final String CAT_DATES = "dates";
    public static final String CAT_INVENTORIES = "inventories";

    /**
     * The class is final and has only static members, so the private constructor keeps anyone from
     * creating instances.
     */
    private EcoConfig() {}

    /**
     * Null until init runs. Each public method that touches it checks for null or goes through
     * property(), so an early call does nothing, returns false, or reports the key as missing
     * instead of throwing. load() relies on its own catch for this.
     */
    private static Configuration cfg;
    /**
     * The directory passed to init, returned unchanged by getConfigDir; null before init.
     */
    private static File configDir;

    // === GENERAL ===
    public static String  currencyName = "монет";
    public static String  currencySymbol = "$";
    public static String  chatPrefix = "&6[DraraRia]&r ";
    public static boolean showInventoryTab = true;
    /**
     * Read as free text by load with no list of allowed values, so a value other than these two
     * words is stored as it stands.
     */
    public static String  tabMode = "screen";             // screen | inventory
    /**
     * Read in the range 0–4000, listed in HIDDEN_KEYS so the settings panel does not offer it, and
     * written by saveTabPosition.
     */
    public static int     tabX = 4, tabY = 4;            // позиция кнопки в режиме screen
    public static boolean showTradeButton = true;         // отдельная кнопка-обмен рядом с магазином
    public static boolean priceTooltip = true;            // цены в тултипах
    /**
     * Same range and hiding as tabX/tabY; written by saveTradeTabPosition.
     */
    public static int     tradeTabX = 4, tradeTabY = 30; // позиция кнопки обмена
    public static boolean showWorldsButton = true;          // кнопка-планета в инвентаре -> меню миров
    /**
     * Same range and hiding as the other tab positions; written by saveWorldsTabPosition.
     */
    public static int     worldsTabX = 4, worldsTabY = 56;  // позиция под кнопкой обмена
    public static boolean requireClientMod = true;        // не пускать без мода или с другой его версией
    public static boolean adminsOpenPrivate = false;      // могут ли админы открывать чужие приватные блоки
    public static String  welcomeMessage = "&aДобро пожаловать! Магазин и обмен - кнопки слева сверху в инвентаре.";
    /**
     * Read in the range -200 to 200; unlike the screen positions, these offsets may be negative.
     * Both keys are hidden from the settings panel.
     */
    public static int     inventoryTabOffsetX = 0, inventoryTabOffsetY = 0;

    // === ECONOMY ===
    public static long    startingBalance = 0;
    /**
     * Long fields such as this one are read through getLong, which applies no range. The file may
     * contain the number with or without underscores.
     */
    public static long    maxBalance = 1_000_000_000_000L;  // 1 триллион
    public static boolean allowPayCommand = true;
    public static double  payTaxPercent = 0.0;
    public static long    payMinAmount = 1;
    /**
     * Read in the range 3–50; a value outside it in the file comes back clamped to the nearest
     * bound.
     */
    public static int     topListSize = 10;
    public static double  priceMultiplier = 1.0;       // глобальный множитель цен скупщика
    public static double  deathLossPercent = 0.0;      // 0 = ничего не теряют
    public static long    deathLossMax = 0;            // 0 = без потолка

    // === MARKET ===
    public static int     marketSellIntervalTicks = 20;
    public static boolean marketInstantSell = true;
    public static double  marketTaxPercent = 5.0;
    public static boolean marketRequireOwner = true;
    /**
     * Besides its normal read, migrate() forces this key to true in any file whose config_version
     * is below 4.
     */
    public static boolean marketOwnerOnlyAccess = true; // открывать терминал может только владелец
    public static boolean marketAllowHopperInput = true;
    public static boolean marketVoidUnsellable = false;
    public static boolean marketNotifyOwner = true;

    // === DYNAMIC PRICING ===
    // Чем больше продано предмета, тем дешевле он становится, пока не достигнет нижней границы.
    // Цена со временем медленно восстанавливается до базовой.
    public static boolean dynamicPricingEnabled = false;
    public static double  dynamicPriceMinFactor = 0.25;       // мин. 25% от базовой цены
    public static double  dynamicPriceDecayPerItem = 0.001;   // -0.1% за каждый проданный предмет
    public static double  dynamicPriceRecoveryPerHour = 0.2;  // +20% базы в час (восстановление)

    // === GUI ===
    public static boolean allowBuyFromGui = false;  // покупка предметов из GUI магазина

    // === VENDING (блок продажи) ===
    public static boolean vendingEnabled = true;
    public static double  vendingTaxPercent = 0.0;
    public static boolean vendingProtectFromOthers = true;   // чужой игрок не может сломать чужой блок
    public static boolean vendingAllowAdminShops = true;
    public static boolean vendingLogSales = true;
    /**
     * Read through getLong as text; no lower or upper bound is enforced on it, including against
     * vendingMaxPrice.
     */
    public static long    vendingDefaultPrice = 100;
    /**
     * Read in the range 1–512.
     */
    public static int     vendingDefaultAmount = 1;
    public static long    vendingMaxPrice = 1_000_000_000L;
    public static boolean vendingAnnounceBig = false;
    public static long    vendingAnnounceThreshold = 100_000L;

    // === AUCTION (аукцион игроков) ===
    public static boolean auctionEnabled = true;
    public static double  auctionTaxPercent = 2.0;       // комиссия сервера с продажи
    /**
     * Read in the range 1–1000.
     */
    public static int     auctionMaxListingsPerPlayer = 20; // сколько лотов один игрок может держать одновременно
    public static long    auctionMinPrice = 1;
    public static long    auctionMaxPrice = 1_000_000_000L;
    /**
     * Read in the range 0–365, with 0 meaning no expiry as the field comment says.
     */
    public static int     auctionListingDays = 0;        // 0 = лот висит бессрочно
    public static boolean auctionAnnounceNew = false;

    // === BACKUP ===
    public static boolean backupEnabled = true;
    /**
     * Read in the range 5–10080 minutes; the upper bound is one week (7 × 24 × 60).
     */
    public static int     backupIntervalMinutes = 60;
    /**
     * Read in the range 1–10000.
     */
    public static int     backupKeepCount = 24;
    public static int     backupMaxAgeDays = 7;           // бэкапы старше этого удаляются, 0 = не удалять никогда
    /**
     * Read in the range 0–10,000,000 MB.
     */
    public static int     backupMaxTotalSizeMb = 20_000;  // лимит размера папки backups, 0 = без лимита
    public static String  backupDir = "backups";          // относительно папки сервера, либо абсолютный путь
    public static boolean backupSkipIfNoPlayers = true;
    public static boolean backupAnnounce = true;
    public static boolean backupAnnounceOnlyAdmins = false;
    /**
     * Read in the range 0–9. The same bounds are stored on the property, so setChecked rejects
     * "12" with the message for the maximum of 9.
     */
    public static int     backupCompressionLevel = 4;     // 0-9
    public static boolean backupIncludeConfig = true;
    public static boolean backupIncludeModList = true;    // кладёт список модов в modlist.txt
    public static boolean backupOnServerStop = false;     // делать бэкап при остановке сервера
    /**
     * Read in the range 0–300 seconds.
     */
    public static int     backupWarnSeconds = 10;         // за сколько секунд предупреждать игроков
    /**
     * Read with getStringList. In the settings panel it is shown and edited as entries joined by
     * "; ".
     */
    public static String[] backupExclude = {
            "session.lock",
            "drararia/trades.log"
    };

    // === TRADE ===
    public static boolean tradeEnabled = true;
    /**
     * Read in the range 5–600 seconds.
     */
    public static int     tradeRequestTimeoutSeconds = 60;
    public static double  tradeMaxDistance = 0.0;
    public static boolean tradeSameDimension = true;
    public static boolean tradeAllowMoney = true;
    public static boolean tradeLog = true;
    /**
     * Read in the range 0–10000 milliseconds.
     */
    public static int     tradeConfirmDelayMillis = 750;  // задержка подтверждения после изменения предложения (антискам)

    // === RESTART ===
    public static boolean restartEnabled = false;
    /**
     * Each entry is expected as HH:mm per its config comment; load keeps the strings without
     * checking their format.
     */
    public static String[] restartTimes = {"04:00"};
    /**
     * Read through getIntList. If the result is null or empty, load replaces it with {5, 1}, so
     * code reading it always gets at least one entry.
     */
    public static int[]    restartWarnMinutes = {15, 10, 5, 3, 1};
    public static boolean restartBackupBefore = true;
    public static String  restartMessage = "&cПерезапуск сервера через %s. Сохранитесь!";

    // === ANNOUNCER ===
    public static boolean announcerEnabled = false;
    /**
     * Read in the range 1–1440 minutes, so at most one day apart.
     */
    public static int     announcerIntervalMinutes = 15;
    public static boolean announcerRandom = false;
    public static String[] announcerMessages = {
            "&eНе забудь поставить блок-скупщик, чтобы продавать ресурсы даже офлайн!",
            "&eОбмен с другими игроками: &f/trade <ник>",
            "&eБаланс и магазин: вкладка слева сверху в инвентаре."
    };

    // === REWARDS ===
    public static boolean playtimeRewardEnabled = true;
    /**
     * Read in the range 1–1440 minutes.
     */
    public static int     playtimeRewardMinutes = 15;
    public static long    playtimeRewardAmount = 50;
    /**
     * Read in the range 0–120 minutes.
     */
    public static int     afkMinutes = 10;              // 0 = не проверять AFK
    public static boolean dailyEnabled = true;
    public static long    dailyAmount = 250;
    public static long    dailyStreakBonus = 50;
    /**
     * Read in the range 1–365.
     */
    public static int     dailyStreakMax = 7;

    // === BLACKLIST ===
    public static boolean blacklistEnabled = false;
    public static boolean blacklistBlockPlace = true;
    public static boolean blacklistBlockUse = true;
    public static boolean blacklistBlockCraft = true;
    public static boolean blacklistAdminsBypass = true;
    public static String  blacklistMessage = "&cЭтот предмет запрещён на сервере.";

    // === WORLDS (/world телепорт) ===
    public static boolean worldsEnabled = true;
    /**
     * Each entry has the form name=dimension number, such as "nether=-1"; load stores the strings
     * without splitting them.
     */
    public static String[] worldAliases = {"overworld=0", "nether=-1", "end=1"};
    public static String[] worldPlayerWorlds = {"overworld", "nether", "end"};
    /**
     * Read in the range 0–3600 seconds.
     */
    public static int     worldCooldownSeconds = 5;
    public static boolean worldReturnToLast = true;
    /**
     * Read in the range 0–64 blocks.
     */
    public static int     worldSearchRadius = 16;
    public static boolean worldsSeparateBorders = true;

    // === RESTRICTIONS ===
    public static boolean restrictionsEnabled = true;
    public static boolean restrictionsAdminsBypass = true;
    public static boolean restrictionsCreativeBypass = false;
    public static String  restrictMessageCraft = "&cЭтот предмет нельзя крафтить в этом мире.";
    public static String  restrictMessageUse   = "&cЭтот предмет нельзя использовать в этом мире.";
    public static String  restrictMessagePlace = "&cЭтот блок нельзя ставить в этом мире.";
    public static String  restrictMessageCarry = "&cЭтот предмет нельзя носить в этом мире.";

    // === ZONES (зоны BLOCK DESTROY) ===
    public static boolean zonesEnabled = true;
    public static boolean zonesProtectExplosions = true;
    public static boolean zonesParticles = true;
    /**
     * Read in the range 0–32 blocks.
     */
    public static int     zonesMargin = 6;
    public static String  zonesDangerMessage = "&c⚠ Здесь ломать и ставить блоки нельзя!";

    // === ACTIVATORS (кнопки-активаторы с именами для FTB Quests) ===
    public static boolean activatorsEnabled = true;
    public static boolean activatorsNotify = true;
    public static String  activatorsMessage = "&a✔ Активировано: &f%name%";

    // === ROLES (префикс в чате, телепорты Xaero) ===
    public static boolean rolesChatPrefix = true;
    /**
     * Read in the range 0–3600 seconds.
     */
    public static int     rolesXaeroCooldownSeconds = 3;

    // === RCON (обёртка команд сервера) ===
    public static boolean wrapCommands = true;
    public static boolean rconMainThread = true;
    /**
     * Read in the range 1–600 seconds.
     */
    public static int     rconTimeoutSeconds = 30;

    // === SEPARATE INVENTORIES (разделённые инвентари по мирам) ===
    public static boolean   invEnabled = false;
    /**
     * Empty by default. Each line has the form "group: world1, world2", as the config comment for
     * the groups key describes.
     */
    public static String[]  invGroups = new String[0];      // "creative: creative_world"
    public static boolean   invSeparateXp = true;
    public static boolean   invSeparateEnderChest = true;
    public static boolean   invSeparateHealth = false;
    public static boolean   invSeparateEffects = false;
    /**
     * Empty by default; each line has the form "group=mode".
     */
    public static String[]  invGamemodes = new String[0];   // "creative=creative"
    public static boolean   invAdminsKeepGamemode = true;
    public static boolean   invNotify = true;

    // === DATES (значимые даты) ===
    public static boolean datesEnabled = true;
    public static boolean birthdaysEnabled = false;        // ввод дня рождения (/birthday)
    /**
     * Read through getLong as text, like the other money amounts.
     */
    public static long    birthdayMoney = 1000;
    public static boolean birthdayBroadcast = true;
    public static String  birthdayMessage = "&d🎂 С днём рождения, %player%! &7Подарок: %reward%";
    public static boolean birthdayPlayersCanChange = false;
    /**
     * Empty text is kept as is, and per the config comment it stands for the server's own time
     * zone.
     */
    public static String  datesTimezone = "";          // "" = пояс сервера

    // === WORLD TOOLS (паяльная лампа и прочее) ===
    public static int     fillMaxVolume = 4096;        // паяльная лампа, выделение 16x16x16
    /**
     * Read in the range 1–4096 blocks per tick.
     */
    public static int     fillBlocksPerTick = 64;

    // === SUBWORLDS (подмиры из шаблонов) ===
    public static boolean subworldsEnabled = true;
    /**
     * Read in the range 2–1,000,000.
     */
    public static int     subworldsDimStart = 1000;
    /**
     * Read in the range 3–30000.
     */
    public static int     subworldsDimTypeId = 5873;
    /**
     * Read in the range 1–100000.
     */
    public static int     subworldsMaxInstances = 1000;
    public static String  subworldsUploadsFolder = "drararia_uploads";
    /**
     * Read in the range 1–8192 MB.
     */
    public static int     subworldsMaxUploadMb = 2048;
    public static boolean subworldsClientUpload = true;
    public static boolean subworldsWelcomeTitle = true;
    /**
     * Read in the range 1–100000 MB.
     */
    public static int     subworldsPublishSyncMb = 256;     // до скольки МБ изменений копировать при публикации разом
    /**
     * Read in the range 10–86400 seconds; the upper bound is one day.
     */
    public static int     subworldsUnloadEmptySeconds = 60; // выгружать пустые подмиры из памяти

    // === INTEGRATION (FTB и внешняя экономика) ===
    public static String  economyProvider = "auto";   // auto | internal | ftbmoney | custom
    public static boolean ftbMoneyBridge = true;
    public static boolean ftbQuestsBridge = true;
    public static boolean questCheckFailOpen = true;  // true: если квест не проверить, пропускаем игрока

    // Мост к чужой экономике через рефлексию (economyProvider = custom)
    public static String  customEconomyClass = "";
    public static String  customGetMethod = "getMoney";
    public static String  customAddMethod = "addMoney";
    public static String  customSetMethod = "setMoney";

    /**
     * migrate() compares the stored config_version with this value and writes it back. Raising it
     * without a matching branch in migrate only rewrites the stored number.
     */
    private static final int CONFIG_VERSION = 4;

    /**
     * Keeps the directory and builds the Configuration over drararia.cfg inside it. cfg.load()
     * reads the file, then load() fills the fields and saves if anything was added, so on the
     * first run the file is written with every default. Calling init again replaces cfg and
     * re-reads the file from scratch.
     */
    public static void init(File dir) {
        configDir = dir;
        cfg = new Configuration(new File(dir, "drararia.cfg"));
        cfg.load();
        load();
    }

    public static File getConfigDir() { return configDir; }

    /** Сырой Configuration. */
    public static Configuration raw() { return cfg; }

    /**
     * Returns at once if init has not run. Otherwise cfg.load() re-reads the file from disk,
     * replacing any in-memory property changes that were not saved, and load() then copies the
     * values into the fields again.
     */
    public static void reload() {
        if (cfg == null) return;
        cfg.load();
        load();
    }

    /**
     * Runs at the start of each load(), before any field is read, so that values it forces are
     * what the field reads see.
     */
    private static void migrate() {
        // A file without this key reads as version 0. That covers both a brand-new file and one
        // written before versioning, and both are treated as the oldest format.
        Property v = cfg.get(CAT_GENERAL, "config_version", 0,
                "Служебное: версия формата конфига, не менять вручную");
        int current = v.getInt(0);
        // For example, a file at version 3 that holds owner_only_access=false gets it set to true
        // and a log line. The version is then written as 4, so this branch runs only once per
        // file. On a fresh file, forcing true matches the default anyway.
        if (current < 4) {
            cfg.get(CAT_MARKET, "owner_only_access", true).set(true);
            DraraRia.LOG.info("Конфиг DraraRia обновлён: market.owner_only_access=true (терминал теперь приватный)");
        }
        // The number is written only on a mismatch, so a file that is already current is not
        // changed by each load.
        if (current != CONFIG_VERSION) v.set(CONFIG_VERSION);
    }

    /**
     * Wrapped in try/finally. An exception partway through leaves the fields read before it with
     * new values and the rest with what they held before. The file is saved in either case if
     * anything changed.
     */
    public static void load() {
        try {
            migrate();
            // Each line passes the field's own value as the default. The default therefore starts
            // as the initial value, but on a reload it is whatever was loaded last. A key missing
            // from the file is created with that value and written out by the save in finally.
            currencyName                   = cfg.getString("currency_name", CAT_GENERAL, currencyName, "Название валюты в родительном падеже: '100 монет'");
            currencySymbol                 = cfg.getString("currency_symbol", CAT_GENERAL, currencySymbol, "Символ валюты");
            chatPrefix                     = cfg.getString("chat_prefix", CAT_GENERAL, chatPrefix, "Префикс сообщений мода, & = цветовые коды");
            showInventoryTab               = cfg.getBoolean("show_inventory_tab", CAT_GENERAL, showInventoryTab, "Кнопка магазина при открытом инвентаре");
            tabMode                        = cfg.getString("tab_mode", CAT_GENERAL, tabMode, "screen - кнопка в углу экрана рядом с кнопками FTB; inventory - прикреплена к окну инвентаря");
            adminsOpenPrivate              = cfg.getBoolean("admins_open_private", CAT_GENERAL, adminsOpenPrivate, "Могут ли админы/операторы открывать чужие приватные блоки (по умолчанию нет, для управления есть /ecoadmin blockinfo и setowner)");
            requireClientMod               = cfg.getBoolean("require_client_mod", CAT_GENERAL, requireClientMod, "Не пускать на сервер игроков без этого мода (и с другой его версией)");
            showTradeButton                = cfg.getBoolean("show_trade_button", CAT_GENERAL, showTradeButton, "Отдельная кнопка обмена рядом с кнопкой магазина");
            priceTooltip                   = cfg.getBoolean("price_tooltip", CAT_GENERAL, priceTooltip, "Показывать в подсказке предмета, сколько за него даёт скупщик (клиентская настройка)");
            // getInt with bounds clamps the stored value to the range, so a trade_tab_x of 5000 in
            // the file comes back as 4000. The bounds are also kept on the property, where
            // outOfRange finds them for later edits.
            tradeTabX                      = cfg.getInt("trade_tab_x", CAT_GENERAL, tradeTabX, 0, 4000, "Позиция кнопки обмена по X");
            tradeTabY                      = cfg.getInt("trade_tab_y", CAT_GENERAL, tradeTabY, 0, 4000, "Позиция кнопки обмена по Y");
            showWorldsButton               = cfg.getBoolean("show_worlds_button", CAT_GENERAL, showWorldsButton, "Кнопка-планета в инвентаре: меню миров и подмиров");
            worldsTabX                     = cfg.getInt("worlds_tab_x", CAT_GENERAL, worldsTabX, 0, 4000, "Позиция кнопки-планеты по X");
            worldsTabY                     = cfg.getInt("worlds_tab_y", CAT_GENERAL, worldsTabY, 0, 4000, "Позиция кнопки-планеты по Y");
            welcomeMessage                 = cfg.getString("welcome_message", CAT_GENERAL, welcomeMessage, "Сообщение новичку при первом входе (пусто - выключить)");
            // tab_x and tab_y use the same bounded getInt as the other positions; only their
            // alignment differs.
            tabX = cfg.getInt("tab_x", CAT_GENERAL, tabX, 0, 4000, "Позиция кнопки по X в режиме screen (можно двигать Shift+перетаскиванием)");
            tabY = cfg.getInt("tab_y", CAT_GENERAL, tabY, 0, 4000, "Позиция кнопки по Y в режиме screen");
            inventoryTabOffsetX            = cfg.getInt("inventory_tab_offset_x", CAT_GENERAL, inventoryTabOffsetX, -200, 200, "Сдвиг кнопки по X в режиме inventory");
            inventoryTabOffsetY            = cfg.getInt("inventory_tab_offset_y", CAT_GENERAL, inventoryTabOffsetY, -200, 200, "Сдвиг кнопки по Y в режиме inventory");

            // Money amounts go through getLong rather than a Forge getter, so they are stored as
            // text and parsed here.
            startingBalance                = getLong("starting_balance", CAT_ECONOMY, startingBalance, "Стартовый баланс нового игрока");
            maxBalance                     = getLong("max_balance", CAT_ECONOMY, maxBalance, "Максимальный баланс");
            allowPayCommand                = cfg.getBoolean("allow_pay", CAT_ECONOMY, allowPayCommand, "Разрешить /eco pay");
            // Fractional settings are read through get(...).getDouble() instead of a bounded
            // getter, and the call is the same for every double field below.
            payTaxPercent                  = cfg.get(CAT_ECONOMY, "pay_tax_percent", payTaxPercent, "Комиссия при переводе, %").getDouble();
            payMinAmount                   = getLong("pay_min_amount", CAT_ECONOMY, payMinAmount, "Минимальная сумма перевода");
            topListSize                    = cfg.getInt("top_list_size", CAT_ECONOMY, topListSize, 3, 50, "Размер /eco top");
            priceMultiplier                = cfg.get(CAT_ECONOMY, "price_multiplier", priceMultiplier, "Глобальный множитель цен скупщика: 0.5 - всё вдвое дешевле, 2.0 - вдвое дороже").getDouble();
            deathLossPercent               = cfg.get(CAT_ECONOMY, "death_loss_percent", deathLossPercent, "Сколько процентов денег игрок теряет при смерти (0 = ничего)").getDouble();
            deathLossMax                   = getLong("death_loss_max", CAT_ECONOMY, deathLossMax, "Потолок потери при смерти (0 = без потолка)");

            // A stored value of 1 becomes 5 here, the smallest allowed interval; 20 ticks is one
            // second, as the key's comment says.
            marketSellIntervalTicks        = cfg.getInt("sell_interval_ticks", CAT_MARKET, marketSellIntervalTicks, 5, 12000, "Как часто блок-скупщик продаёт содержимое (20 тиков = 1 сек, минимум 5)");
            marketInstantSell              = cfg.getBoolean("instant_sell", CAT_MARKET, marketInstantSell, "Продавать сразу, как только предмет попал в терминал, не дожидаясь таймера");
            marketTaxPercent               = cfg.get(CAT_MARKET, "tax_percent", marketTaxPercent, "Налог сервера с продажи, % (сток денег из экономики)").getDouble();
            marketRequireOwner             = cfg.getBoolean("require_owner", CAT_MARKET, marketRequireOwner, "Без владельца блок не продаёт");
            marketOwnerOnlyAccess          = cfg.getBoolean("owner_only_access", CAT_MARKET, marketOwnerOnlyAccess, "Открывать терминал может только владелец (false - любой игрок)");
            marketAllowHopperInput         = cfg.getBoolean("allow_hopper_input", CAT_MARKET, marketAllowHopperInput, "Разрешить загрузку воронками/трубами");
            marketVoidUnsellable           = cfg.getBoolean("void_unsellable", CAT_MARKET, marketVoidUnsellable, "Удалять предметы, которых нет в прайсе (иначе они просто лежат)");
            marketNotifyOwner              = cfg.getBoolean("notify_owner", CAT_MARKET, marketNotifyOwner, "Писать владельцу в чат о продажах");
            dynamicPricingEnabled          = cfg.getBoolean("dynamic_pricing", CAT_MARKET, dynamicPricingEnabled, "Динамические цены: чем больше продано, тем дешевле принимают");
            dynamicPriceMinFactor          = cfg.get(CAT_MARKET, "dynamic_min_factor", dynamicPriceMinFactor, "Нижняя граница цены (доля от базовой)").getDouble();
            dynamicPriceDecayPerItem       = cfg.get(CAT_MARKET, "dynamic_decay_per_item", dynamicPriceDecayPerItem, "Насколько падает цена за каждый проданный предмет").getDouble();
            dynamicPriceRecoveryPerHour    = cfg.get(CAT_MARKET, "dynamic_recovery_per_hour", dynamicPriceRecoveryPerHour, "Восстановление цены в час (доля от базовой)").getDouble();
            allowBuyFromGui                = cfg.getBoolean("allow_buy_from_gui", CAT_MARKET, allowBuyFromGui, "Разрешить покупку предметов из GUI магазина");

            // Several categories reuse the key "enabled". Only the category constant tells them
            // apart, so the constant must match the field being assigned.
            vendingEnabled               = cfg.getBoolean("enabled", CAT_VENDING, vendingEnabled, "Блок продажи (торговый автомат)");
            vendingTaxPercent            = cfg.get(CAT_VENDING, "tax_percent", vendingTaxPercent, "Комиссия сервера с каждой покупки в блоке продажи, %").getDouble();
            vendingProtectFromOthers     = cfg.getBoolean("protect_from_others", CAT_VENDING, vendingProtectFromOthers, "Чужой игрок не может сломать блок продажи (иначе унесёт его вместе с товаром и деньгами)");
            vendingAllowAdminShops       = cfg.getBoolean("allow_admin_shops", CAT_VENDING, vendingAllowAdminShops, "Разрешить админские блоки с бесконечным товаром (/ecoadmin adminshop)");
            vendingLogSales              = cfg.getBoolean("log_sales", CAT_VENDING, vendingLogSales, "Писать каждую покупку в world/drararia/sales.log");
            vendingDefaultPrice = getLong("default_price", CAT_VENDING, vendingDefaultPrice, "Цена по умолчанию у нового блока");
            vendingDefaultAmount         = cfg.getInt("default_amount", CAT_VENDING, vendingDefaultAmount, 1, 512, "Сколько штук выдаётся за одну покупку по умолчанию");
            vendingMaxPrice = getLong("max_price", CAT_VENDING, vendingMaxPrice, "Максимальная цена покупки");
            vendingAnnounceBig           = cfg.getBoolean("announce_big", CAT_VENDING, vendingAnnounceBig, "Объявлять в чат крупные покупки");
            vendingAnnounceThreshold = getLong("announce_threshold", CAT_VENDING, vendingAnnounceThreshold, "С какой суммы покупка считается крупной");

            // Same key names (enabled, tax_percent, max_price) as the vending section, kept apart
            // by CAT_AUCTION.
            auctionEnabled               = cfg.getBoolean("enabled", CAT_AUCTION, auctionEnabled, "Аукцион игроков");
            auctionTaxPercent            = cfg.get(CAT_AUCTION, "tax_percent", auctionTaxPercent, "Комиссия сервера с каждой продажи на аукционе, %").getDouble();
            auctionMaxListingsPerPlayer  = cfg.getInt("max_listings_per_player", CAT_AUCTION, auctionMaxListingsPerPlayer, 1, 1000, "Сколько лотов может держать один игрок");
            auctionMinPrice = getLong("min_price", CAT_AUCTION, auctionMinPrice, "Минимальная цена за штуку");
            auctionMaxPrice = getLong("max_price", CAT_AUCTION, auctionMaxPrice, "Максимальная цена за штуку");
            auctionListingDays           = cfg.getInt("listing_days", CAT_AUCTION, auctionListingDays, 0, 365, "Через сколько дней лот снимается автоматически (0 = никогда)");
            auctionAnnounceNew           = cfg.getBoolean("announce_new", CAT_AUCTION, auctionAnnounceNew, "Писать в чат о новых лотах");

            backupEnabled                = cfg.getBoolean("enabled", CAT_BACKUP, backupEnabled, "Автоматические бэкапы");
            backupIntervalMinutes        = cfg.getInt("interval_minutes", CAT_BACKUP, backupIntervalMinutes, 5, 10080, "Интервал между бэкапами, минут");
            backupKeepCount              = cfg.getInt("keep_count", CAT_BACKUP, backupKeepCount, 1, 10000, "Сколько последних бэкапов хранить (0 = без лимита по количеству)");
            backupMaxAgeDays             = cfg.getInt("max_age_days", CAT_BACKUP, backupMaxAgeDays, 0, 3650, "Удалять бэкапы старше N дней (0 = не удалять по возрасту)");
            backupMaxTotalSizeMb         = cfg.getInt("max_total_size_mb", CAT_BACKUP, backupMaxTotalSizeMb, 0, 10_000_000, "Лимит общего размера папки бэкапов, МБ (0 = без лимита)");
            backupDir                    = cfg.getString("directory", CAT_BACKUP, backupDir, "Папка для бэкапов (относительно папки сервера или абсолютный путь)");
            backupSkipIfNoPlayers        = cfg.getBoolean("skip_if_no_players", CAT_BACKUP, backupSkipIfNoPlayers, "Пропускать бэкап, если с прошлого раза никто не заходил");
            backupAnnounce               = cfg.getBoolean("announce", CAT_BACKUP, backupAnnounce, "Сообщать в чат о начале/конце бэкапа");
            backupAnnounceOnlyAdmins     = cfg.getBoolean("announce_only_admins", CAT_BACKUP, backupAnnounceOnlyAdmins, "Сообщать только админам");
            backupCompressionLevel       = cfg.getInt("compression_level", CAT_BACKUP, backupCompressionLevel, 0, 9, "Уровень сжатия zip (0 - без сжатия и быстро, 9 - максимум)");
            backupIncludeConfig          = cfg.getBoolean("include_config", CAT_BACKUP, backupIncludeConfig, "Класть в архив папку config");
            backupIncludeModList         = cfg.getBoolean("include_mod_list", CAT_BACKUP, backupIncludeModList, "Класть в архив список модов (modlist.txt)");
            backupOnServerStop           = cfg.getBoolean("backup_on_stop", CAT_BACKUP, backupOnServerStop, "Делать бэкап при остановке сервера");
            backupWarnSeconds            = cfg.getInt("warn_seconds", CAT_BACKUP, backupWarnSeconds, 0, 300, "За сколько секунд предупреждать игроков");
            // getStringList returns the stored lines; an empty list in the file gives an empty
            // array.
            backupExclude                = cfg.getStringList("exclude", CAT_BACKUP, backupExclude, "Пути внутри мира, которые не попадут в архив");

            tradeEnabled                 = cfg.getBoolean("enabled", CAT_TRADE, tradeEnabled, "Торговля между игроками");
            tradeRequestTimeoutSeconds   = cfg.getInt("request_timeout_seconds", CAT_TRADE, tradeRequestTimeoutSeconds, 5, 600, "Время жизни запроса на обмен");
            tradeMaxDistance             = cfg.get(CAT_TRADE, "max_distance", tradeMaxDistance, "Максимальное расстояние между игроками (0 = без ограничения)").getDouble();
            tradeSameDimension           = cfg.getBoolean("same_dimension", CAT_TRADE, tradeSameDimension, "Требовать одно измерение");
            tradeAllowMoney              = cfg.getBoolean("allow_money", CAT_TRADE, tradeAllowMoney, "Разрешить добавлять деньги в сделку");
            tradeLog                     = cfg.getBoolean("log", CAT_TRADE, tradeLog, "Писать все сделки в world/drararia/trades.log");
            tradeConfirmDelayMillis      = cfg.getInt("confirm_delay_ms", CAT_TRADE, tradeConfirmDelayMillis, 0, 10000, "Задержка перед возможностью подтвердить после изменения предложения (антискам)");

            restartEnabled               = cfg.getBoolean("enabled", CAT_RESTART, restartEnabled, "Автоперезапуск по расписанию (нужен внешний скрипт-обёртка!)");
            restartTimes                 = cfg.getStringList("times", CAT_RESTART, restartTimes, "Время перезапуска по локальному времени сервера, формат HH:mm");
            // The int[] default selects an integer-list property, and getIntList converts its
            // entries into the array.
            restartWarnMinutes           = cfg.get(CAT_RESTART, "warn_minutes", restartWarnMinutes, "За сколько минут предупреждать").getIntList();
            restartBackupBefore          = cfg.getBoolean("backup_before", CAT_RESTART, restartBackupBefore, "Делать бэкап перед перезапуском");
            restartMessage               = cfg.getString("message", CAT_RESTART, restartMessage, "Сообщение предупреждения, %s = оставшееся время");

            announcerEnabled             = cfg.getBoolean("enabled", CAT_ANNOUNCER, announcerEnabled, "Периодические объявления в чат");
            announcerIntervalMinutes     = cfg.getInt("interval_minutes", CAT_ANNOUNCER, announcerIntervalMinutes, 1, 1440, "Интервал объявлений");
            announcerRandom              = cfg.getBoolean("random", CAT_ANNOUNCER, announcerRandom, "Случайный порядок вместо по кругу");
            announcerMessages            = cfg.getStringList("messages", CAT_ANNOUNCER, announcerMessages, "Сообщения, & = цветовые коды");

            playtimeRewardEnabled        = cfg.getBoolean("playtime_enabled", CAT_REWARDS, playtimeRewardEnabled, "Деньги за время на сервере");
            playtimeRewardMinutes        = cfg.getInt("playtime_minutes", CAT_REWARDS, playtimeRewardMinutes, 1, 1440, "Каждые N минут игры");
            playtimeRewardAmount = getLong("playtime_amount", CAT_REWARDS, playtimeRewardAmount, "Сколько выдавать");
            afkMinutes                   = cfg.getInt("afk_minutes", CAT_REWARDS, afkMinutes, 0, 120, "Через сколько минут без действий игрок считается АФК (0 = не проверять)");
            dailyEnabled                 = cfg.getBoolean("daily_enabled", CAT_REWARDS, dailyEnabled, "Ежедневная награда /eco daily");
            dailyAmount = getLong("daily_amount", CAT_REWARDS, dailyAmount, "Базовая ежедневная награда");
            dailyStreakBonus = getLong("daily_streak_bonus", CAT_REWARDS, dailyStreakBonus, "Бонус за каждый день серии");
            dailyStreakMax               = cfg.getInt("daily_streak_max", CAT_REWARDS, dailyStreakMax, 1, 365, "Максимальная длина серии");

            blacklistEnabled             = cfg.getBoolean("enabled", CAT_BLACKLIST, blacklistEnabled, "Чёрный список предметов (список редактируется в GUI или /ecoadmin blacklist)");
            blacklistBlockPlace          = cfg.getBoolean("block_place", CAT_BLACKLIST, blacklistBlockPlace, "Запрещать ставить блоки");
            blacklistBlockUse            = cfg.getBoolean("block_use", CAT_BLACKLIST, blacklistBlockUse, "Запрещать использовать предмет");
            blacklistBlockCraft          = cfg.getBoolean("block_craft", CAT_BLACKLIST, blacklistBlockCraft, "Запрещать крафт");
            blacklistAdminsBypass        = cfg.getBoolean("admins_bypass", CAT_BLACKLIST, blacklistAdminsBypass, "Админы игнорируют чёрный список");
            blacklistMessage             = cfg.getString("message", CAT_BLACKLIST, blacklistMessage, "Сообщение при блокировке");

            worldsEnabled                = cfg.getBoolean("enabled", CAT_WORLDS, worldsEnabled, "Команда /world <мир> — телепорт между мирами");
            // Aliases and player worlds are read as raw lines; pairing names with dimension
            // numbers is left to the code that uses them.
            worldAliases                 = cfg.getStringList("aliases", CAT_WORLDS, worldAliases, "Имена миров для /world в виде имя=номер_измерения. Узнать номера: /world list (админ видит все)");
            worldPlayerWorlds            = cfg.getStringList("player_worlds", CAT_WORLDS, worldPlayerWorlds, "Куда могут телепортироваться обычные игроки (имена из aliases или названия измерений, * = все). Админы могут в любой мир");
            worldCooldownSeconds         = cfg.getInt("cooldown_seconds", CAT_WORLDS, worldCooldownSeconds, 0, 3600, "Пауза между телепортами для игрока (админам не действует)");
            worldReturnToLast            = cfg.getBoolean("return_to_last_position", CAT_WORLDS, worldReturnToLast, "Возвращать туда, где игрок был в этом мире в прошлый раз (иначе — на спавн мира)");
            worldSearchRadius            = cfg.getInt("safe_search_radius", CAT_WORLDS, worldSearchRadius, 0, 64, "Радиус поиска безопасного места вокруг точки прибытия");
            worldsSeparateBorders        = cfg.getBoolean("separate_borders", CAT_WORLDS, worldsSeparateBorders, "У каждого мира свой барьер: /worldborder меняет барьер того мира, где стоит игрок («/worldborder in <мир> ...» — другого). Выключено — как в ванили, один барьер на всех");

            restrictionsEnabled          = cfg.getBoolean("enabled", CAT_RESTRICT, restrictionsEnabled, "Частичные запреты предметов по мирам (config/drararia/restrictions.json, редактор: /ecoadmin restrict)");
            restrictionsAdminsBypass     = cfg.getBoolean("admins_bypass", CAT_RESTRICT, restrictionsAdminsBypass, "Админы не подчиняются запретам");
            restrictionsCreativeBypass   = cfg.getBoolean("creative_bypass", CAT_RESTRICT, restrictionsCreativeBypass, "Игроки в креативе не подчиняются запретам");
            restrictMessageCraft         = cfg.getString("message_craft", CAT_RESTRICT, restrictMessageCraft, "Сообщение: крафт запрещён");
            restrictMessageUse           = cfg.getString("message_use", CAT_RESTRICT, restrictMessageUse, "Сообщение: использование запрещено");
            restrictMessagePlace         = cfg.getString("message_place", CAT_RESTRICT, restrictMessagePlace, "Сообщение: установка запрещена");
            restrictMessageCarry         = cfg.getString("message_carry", CAT_RESTRICT, restrictMessageCarry, "Сообщение: предмет нельзя носить (при попытке подобрать)");

            zonesEnabled                 = cfg.getBoolean("enabled", CAT_ZONES, zonesEnabled, "Зоны палочек BLOCK DESTROY: ломать и ставить можно только оператору в креативе");
            zonesProtectExplosions       = cfg.getBoolean("protect_from_explosions", CAT_ZONES, zonesProtectExplosions, "Взрывы не разрушают блоки внутри зон");
            zonesParticles               = cfg.getBoolean("show_particles", CAT_ZONES, zonesParticles, "Показывать границы зон частицами админу с палочкой в руке");
            zonesMargin                  = cfg.getInt("margin", CAT_ZONES, zonesMargin, 0, 32, "Запас вокруг зоны (в блоках), где нельзя лить лаву/воду, поджигать и ставить поршни — иначе они затекут или въедут в зону (0 — только внутри)");
            zonesDangerMessage           = cfg.getString("danger_message", CAT_ZONES, zonesDangerMessage, "Что пишется игроку в зоне BLOCK DESTROY DANGER (зона BLOCK DESTROY молчит)");

            activatorsEnabled            = cfg.getBoolean("enabled", CAT_ACTIVATORS, activatorsEnabled, "Кнопки и рычаги с названиями (палка активации) для условия «Активация» в FTB Quests");
            activatorsNotify             = cfg.getBoolean("notify", CAT_ACTIVATORS, activatorsNotify, "Писать игроку над хотбаром, что он активировал кнопку");
            activatorsMessage            = cfg.getString("message", CAT_ACTIVATORS, activatorsMessage, "Текст уведомления, %name% — название кнопки");

            rolesChatPrefix              = cfg.getBoolean("chat_prefix", CAT_ROLES, rolesChatPrefix, "Показывать тег роли перед сообщениями в чате (роли: config/drararia/roles.json, команда /role)");
            rolesXaeroCooldownSeconds    = cfg.getInt("xaero_cooldown_seconds", CAT_ROLES, rolesXaeroCooldownSeconds, 0, 3600, "Пауза между телепортами по карте Xaero для игроков с ролью (админам не действует)");

            wrapCommands                 = cfg.getBoolean("wrap_commands", CAT_RCON, wrapCommands, "Обёртка всех команд сервера: доступ к командам по ролям и выполнение команд RCON в главном потоке. Выключать только при конфликте с другим модом (нужен перезапуск)");
            rconMainThread               = cfg.getBoolean("main_thread", CAT_RCON, rconMainThread, "Команды из RCON выполнять в главном потоке сервера (в ванильном 1.12 они идут в чужом потоке и могут ломать моды). Ответ команды всё равно возвращается в RCON");
            rconTimeoutSeconds           = cfg.getInt("timeout_seconds", CAT_RCON, rconTimeoutSeconds, 1, 600, "Сколько ждать выполнения команды RCON в главном потоке");

            // The inventory settings come after the roles block so that all of their keys sit
            // together in CAT_INVENTORIES.
            invEnabled                   = cfg.getBoolean("enabled", CAT_INVENTORIES, invEnabled, "Раздельные инвентари: у каждой группы миров свой инвентарь (и по настройкам ниже — опыт, эндер-сундук...). Миры, не вошедшие ни в одну группу, делят общий инвентарь группы default");
            invGroups                    = cfg.getStringList("groups", CAT_INVENTORIES, invGroups, "Группы: одна строка — «имя: мир1, мир2». Миры — псевдонимы из worlds.aliases, номера измерений или имена подмиров. Пример: «creative: creative_world» или «sky: skyblock, sky2»");
            invSeparateXp                = cfg.getBoolean("separate_xp", CAT_INVENTORIES, invSeparateXp, "Свой опыт у каждой группы");
            invSeparateEnderChest        = cfg.getBoolean("separate_ender_chest", CAT_INVENTORIES, invSeparateEnderChest, "Свой эндер-сундук у каждой группы");
            invSeparateHealth            = cfg.getBoolean("separate_health", CAT_INVENTORIES, invSeparateHealth, "Своё здоровье и голод у каждой группы");
            invSeparateEffects           = cfg.getBoolean("separate_effects", CAT_INVENTORIES, invSeparateEffects, "Свои эффекты зелий у каждой группы");
            invGamemodes                 = cfg.getStringList("gamemodes", CAT_INVENTORIES, invGamemodes, "Режим игры при входе в группу: строки «группа=creative» (survival, creative, adventure, spectator). Без строки — возвращается режим, в котором игрок был в этой группе");
            invAdminsKeepGamemode        = cfg.getBoolean("admins_keep_gamemode", CAT_INVENTORIES, invAdminsKeepGamemode, "Админам режим игры при смене группы не менять");
            invNotify                    = cfg.getBoolean("notify", CAT_INVENTORIES, invNotify, "Писать игроку, что загружен инвентарь другой группы");

            datesEnabled                 = cfg.getBoolean("enabled", CAT_DATES, datesEnabled, "Значимые даты: в этот день каждый игрок один раз за год получает награду. Даты настраиваются в меню /ecoadmin dates (файл config/drararia/dates.json)");
            birthdaysEnabled             = cfg.getBoolean("birthdays_enabled", CAT_DATES, birthdaysEnabled, "Включить ввод дня рождения (/birthday дд.мм.гггг): награда в день рождения и проверка возраста (условие доступа к подмирам и условие «Возраст» в квестах)");
            birthdayMoney = getLong("birthday_money", CAT_DATES, birthdayMoney, "Монет в подарок на день рождения");
            birthdayBroadcast            = cfg.getBoolean("birthday_broadcast", CAT_DATES, birthdayBroadcast, "Объявлять в чат «сегодня день рождения у …» (возраст не показывается)");
            birthdayMessage              = cfg.getString("birthday_message", CAT_DATES, birthdayMessage, "Поздравление игроку. %player% — ник, %reward% — что подарено");
            birthdayPlayersCanChange     = cfg.getBoolean("players_can_change", CAT_DATES, birthdayPlayersCanChange, "Может ли игрок сам изменить уже введённый день рождения (иначе — только админ)");
            datesTimezone                = cfg.getString("timezone", CAT_DATES, datesTimezone, "Часовой пояс для дат, например Europe/Moscow (пусто — пояс сервера)");
            // The two torch settings are stored in CAT_TOOLS, although they are read here right
            // after the dates section.
            fillMaxVolume                = cfg.getInt("fill_max_volume", CAT_TOOLS, fillMaxVolume, 1, 1000000, "Паяльная лампа: самая большая область (в блоках) за один раз");
            fillBlocksPerTick            = cfg.getInt("fill_blocks_per_tick", CAT_TOOLS, fillBlocksPerTick, 1, 4096, "Паяльная лампа: сколько блоков ставить за тик (меньше — меньше нагрузка)");

            subworldsEnabled             = cfg.getBoolean("enabled", CAT_SUBWORLDS, subworldsEnabled, "Подмиры: отдельные миры со своими настройками, локальные миры команд, порталы (меню — кнопка с планетой в инвентаре)");
            subworldsDimStart            = cfg.getInt("dim_id_start", CAT_SUBWORLDS, subworldsDimStart, 2, 1000000, "С какого номера выдавать измерения подмирам (не должен пересекаться с измерениями других модов)");
            subworldsDimTypeId           = cfg.getInt("dimension_type_id", CAT_SUBWORLDS, subworldsDimTypeId, 3, 30000, "Служебный номер типа измерения подмиров (менять только при конфликте с другим модом)");
            subworldsMaxInstances        = cfg.getInt("max_instances", CAT_SUBWORLDS, subworldsMaxInstances, 1, 100000, "Сколько всего локальных миров может быть на сервере");
            subworldsUploadsFolder       = cfg.getString("uploads_folder", CAT_SUBWORLDS, subworldsUploadsFolder, "Папка (рядом с папкой мира сервера), куда кладутся свои миры для типа «загрузить свою»: папка мира целиком или .zip");
            subworldsMaxUploadMb         = cfg.getInt("max_upload_mb", CAT_SUBWORLDS, subworldsMaxUploadMb, 1, 8192, "Самый большой загружаемый мир, МБ");
            subworldsClientUpload        = cfg.getBoolean("client_upload", CAT_SUBWORLDS, subworldsClientUpload, "Разрешить админу загружать мир прямо из своей игры (из одиночных сохранений)");
            subworldsWelcomeTitle        = cfg.getBoolean("welcome_title", CAT_SUBWORLDS, subworldsWelcomeTitle, "Показывать название подмира на экране при входе");
            subworldsPublishSyncMb       = cfg.getInt("publish_sync_mb", CAT_SUBWORLDS, subworldsPublishSyncMb, 1, 100000, "Публикация шаблона: до скольких МБ изменений копировать сразу; больше — только когда шаблон выгружен (в нём никого нет), копирование идёт в фоне");
            subworldsUnloadEmptySeconds  = cfg.getInt("unload_empty_seconds", CAT_SUBWORLDS, subworldsUnloadEmptySeconds, 10, 86400, "Через сколько секунд выгружать пустые миры подмиров (экономит память)");

            // The integration keys come last, and the custom method names are only meaningful when
            // economy_provider is custom.
            economyProvider            = cfg.getString("economy_provider", CAT_INTEGRATION, economyProvider, "auto | internal | ftbmoney | custom — откуда брать баланс игрока");
            ftbMoneyBridge             = cfg.getBoolean("ftb_money", CAT_INTEGRATION, ftbMoneyBridge, "Пробовать подключиться к FTB Money");
            ftbQuestsBridge            = cfg.getBoolean("ftb_quests", CAT_INTEGRATION, ftbQuestsBridge, "Пробовать подключиться к FTB Quests (проверка выполненных квестов для товаров)");

            questCheckFailOpen         = cfg.getBoolean("quest_check_fail_open", CAT_INTEGRATION, questCheckFailOpen, "Если проверку квеста выполнить не удалось: true - пропускать игрока, false - блокировать");
            customEconomyClass         = cfg.getString("custom_class", CAT_INTEGRATION, customEconomyClass, "Полное имя класса чужой экономики для моста через рефлексию (economy_provider=custom)");
            customGetMethod            = cfg.getString("custom_get_method", CAT_INTEGRATION, customGetMethod, "Статический метод long get(EntityPlayer)");
            customAddMethod            = cfg.getString("custom_add_method", CAT_INTEGRATION, customAddMethod, "Статический метод void add(EntityPlayer, long)");
            customSetMethod            = cfg.getString("custom_set_method", CAT_INTEGRATION, customSetMethod, "Статический метод void set(EntityPlayer, long)");

            // Защита от кривого ввода
            if (restartWarnMinutes == null || restartWarnMinutes.length == 0) {
                // This runs after the list is read, so code using restartWarnMinutes always gets
                // at least one entry, even when the list in the file is emptied.
                restartWarnMinutes = new int[]{5, 1};
            }
        } catch (Exception e) {
            // The error is only logged. Fields not yet reached keep their earlier values, and init
            // or reload carry on normally.
            DraraRia.LOG.error("Ошибка чтения конфига", e);
        } finally {
            // Saves only when something changed, such as keys created with defaults or the version
            // written by migrate. Guarded for null because load can be reached before init.
            if (cfg != null && cfg.hasChanged()) cfg.save();
        }
    }

    /**
     * Long-поля хранятся как STRING: парсим сами, при мусоре возвращаем значение по умолчанию.
     */
    private static long getLong(String key, String category, long def, String comment) {
        // The default is written as decimal text, so the file stores a string. " (целое число)" is
        // added to the comment so the file tells the reader the value must be a whole number.
        String raw = cfg.getString(key, category, Long.toString(def),
                comment + " (целое число)");
        // Trims, then strips underscores: " 1_000_000_000 " parses as 1000000000. Text such as
        // "abc", or "99999999999999999999", which does not fit in a long, throws and is handled
        // below.
        try {
            // поддерживаем подчёркивания: "1_000_000_000" или "1000000000"
            return Long.parseLong(raw.trim().replace("_", ""));
        } catch (NumberFormatException e) {
            // The bad text stays in the file and only the field falls back. Because def is the
            // field's value from before this read, a typo made during a reload keeps the last good
            // number rather than the initial one.
            DraraRia.LOG.warn("Некорректное число в конфиге {}.{} = {}, использую {}",
                    category, key, raw, def);
            return def;
        }
    }

    // ===== Редактирование из GUI-настройки конфига =====

    /** Поставить значение по имени в категории (для панели настройки конфига). */
    public static boolean set(String category, String key, String value) {
        // Without a loaded file there is nothing to write, so the call reports failure.
        if (cfg == null) return false;
        // hasCategory is asked first so that an unknown category gives null here instead of going
        // through getCategory.
        net.minecraftforge.common.config.ConfigCategory cat =
                cfg.hasCategory(category) ? cfg.getCategory(category) : null;
        net.minecraftforge.common.config.Property prop =
                cat == null ? null : cat.get(key);
        // Unknown category or key: the text is stored as a new string property with no type or
        // range check, then saved and reloaded, and true is returned. For example, set("economy",
        // "new_key", "x") creates economy.new_key = "x".
        if (prop == null) {
            cfg.get(category, key, value).set(value);
            cfg.save();
            reload();
            return true;
        }
        // For a key that already exists, all checks happen in setChecked, and any returned error
        // message becomes false.
        return setChecked(category, key, value) == null;
    }

    /** Служебные поля и позиции кнопок — скрыты от редактирования. */
    private static final java.util.Set<String> HIDDEN_KEYS = new java.util.HashSet<>(java.util.Arrays.asList(
            "general.config_version",
            "general.tab_x", "general.tab_y",
            "general.trade_tab_x", "general.trade_tab_y",
            "general.inventory_tab_offset_x", "general.inventory_tab_offset_y",
            "general.worlds_tab_x", "general.worlds_tab_y"));

    /** Параметры клиентского мода (показ кнопок) — настройка на стороне клиента. */
    private static final java.util.Set<String> CLIENT_KEYS = new java.util.HashSet<>(java.util.Arrays.asList(
            "general.show_inventory_tab", "general.tab_mode", "general.show_trade_button",
            "general.price_tooltip", "general.show_worlds_button"));

    /**
     * Joins the names as "category.key": ("general", "tab_x") gives "general.tab_x", which is in
     * the set. It is only a lookup for callers; set and setChecked do not consult it.
     */
    public static boolean isHidden(String category, String key) {
        return HIDDEN_KEYS.contains(category + "." + key);
    }

    /**
     * Same "category.key" lookup against CLIENT_KEYS, such as "general.price_tooltip"; it does not
     * stop a write either.
     */
    public static boolean isClientOnly(String category, String key) {
        return CLIENT_KEYS.contains(category + "." + key);
    }

    /** Свойство конфига по имени (null, если такого нет). */
    public static @javax.annotation.Nullable net.minecraftforge.common.config.Property property(String category, String key) {
        // Any null argument, an unloaded file or an unknown category yields null before any lookup
        // is made.
        if (cfg == null || category == null || key == null || !cfg.hasCategory(category)) return null;
        // A category that exists but lacks the key also gives null, which is the "no such
        // parameter" case in setChecked.
        return cfg.getCategory(category).get(key);
    }

    /** Свойство - длинное число, хранящееся строкой (см. getLong). Такие поля пишем целым числом. */
    public static boolean isLongString(net.minecraftforge.common.config.Property p) {
        // Matches non-list string properties whose default is whole-number text with an optional
        // minus sign. Because getLong writes its default with Long.toString, "1000000000000" and
        // "-5" match, while "$" or "" do not. Any plain string setting whose default happens to be
        // all digits would match as well.
        return p != null && !p.isList() && p.getType() == net.minecraftforge.common.config.Property.Type.STRING
                && p.getDefault() != null && p.getDefault().trim().matches("-?\\d+");
    }

    /** Понимает и true/false, и русское да/нет. null - не распознал. */
    public static @javax.annotation.Nullable Boolean parseBool(String text) {
        // Null becomes empty text, which matches no word, so the result is null. Lower-casing with
        // the root locale lets "TRUE", "Yes" and "Да" match the same as their lower-case forms.
        String s = text == null ? "" : text.trim().toLowerCase(java.util.Locale.ROOT);
        if (s.equals("true") || s.equals("on") || s.equals("yes") || s.equals("1")
                || s.equals("да") || s.equals("вкл") || s.equals("+")) return Boolean.TRUE;
        if (s.equals("false") || s.equals("off") || s.equals("no") || s.equals("0")
                || s.equals("нет") || s.equals("выкл") || s.equals("-")) return Boolean.FALSE;
        // An unrecognised word such as "maybe" gives null rather than false, so callers can tell
        // bad input from "no".
        return null;
    }

    /**
     * Проверяет и записывает значение из текста по типу поля: число в пределах диапазона, да/нет
     * парсится явно, список перечисления - только из допустимых. Возвращает null при успехе или
     * понятную причину отказа.
     */
    public static @javax.annotation.Nullable String setChecked(String category, String key, String value) {
        // The key has to exist already; unlike set, this method never creates one.
        net.minecraftforge.common.config.Property p = property(category, key);
        if (p == null) return "нет параметра " + category + "." + key;
        // Null input is treated as empty text, and surrounding spaces are dropped before any
        // parsing.
        String v = value == null ? "" : value.trim();

        // List fields are checked before the type switch, because a list property also carries an
        // element type.
        if (p.isList()) {
            java.util.List<String> items = new java.util.ArrayList<>();
            // Entries are split on ";", trimmed, and blank ones dropped: "a; ;b " gives [a, b],
            // and empty input gives an empty list.
            for (String part : v.split(";")) if (!part.trim().isEmpty()) items.add(part.trim());
            return setList(category, key, items);
        }

        switch (p.getType()) {
            case INTEGER: {
                int n;
                // Underscores and spaces are stripped, so "1 000" and "1_000" both give 1000. Text
                // that does not fit in an int, such as "3000000000", throws and becomes the
                // whole-number error.
                try { n = Integer.parseInt(v.replace("_", "").replace(" ", "")); }
                catch (NumberFormatException e) { return "нужно целое число"; }
                // The int is widened to double for the shared range check against the bounds
                // getInt stored on the property.
                String bad = outOfRange(p, n);
                if (bad != null) return bad;
                p.set(n);
                break;
            }
            case DOUBLE: {
                double d;
                // Commas are taken as the decimal point, so "2,5" becomes 2.5, and spaces are
                // removed first.
                try { d = Double.parseDouble(v.replace(',', '.').replace(" ", "")); }
                catch (NumberFormatException e) { return "нужно число (например 2.5)"; }
                // parseDouble accepts the words "NaN" and "Infinity", so these values get through
                // parsing and are turned away here.
                if (Double.isNaN(d) || Double.isInfinite(d)) return "нужно число";
                String bad = outOfRange(p, d);
                if (bad != null) return bad;
                p.set(d);
                break;
            }
            case BOOLEAN: {
                // Accepts the same words as parseBool in either language, so the да/нет text that
                // display() shows can be sent back unchanged.
                Boolean b = parseBool(v);
                if (b == null) return "нужно да/нет (true/false)";
                p.set(b);
                break;
            }
            // Covers strings, and so the long-as-text fields. Enumerations are limited to the
            // values Forge holds for the property.
            default: {
                // перечисление проверяем по списку допустимых значений Forge
                String[] valid = p.getValidValues();
                // The check runs only when the property carries allowed values; otherwise any text
                // is accepted.
                if (valid != null && valid.length > 0) {
                    boolean ok = false;
                    // Matching ignores case and replaces the input with the stored spelling: with
                    // valid values {auto, internal}, input "AUTO" is saved as "auto".
                    for (String x : valid) if (x.equalsIgnoreCase(v)) { v = x; ok = true; }
                    if (!ok) return "допустимо: " + String.join(", ", valid);
                }
                // Long fields must parse as a long after stripping underscores and spaces, and the
                // stripped digits are what get stored: "1 000 000" becomes "1000000". No range
                // applies to them.
                if (isLongString(p)) {
                    try { Long.parseLong(v.replace("_", "").replace(" ", "")); v = v.replace("_", "").replace(" ", ""); }
                    catch (NumberFormatException e) { return "нужно целое число"; }
                }
                p.set(v);
                break;
            }
        }
        // Saving comes before reload on purpose. reload re-reads the file from disk, so an unsaved
        // change would be lost, and the reload is what copies the new value into the static field.
        cfg.save();
        reload();
        return null;
    }

    /** Текстовое описание нарушения границ диапазона или null, если всё в норме. */
    private static @javax.annotation.Nullable String outOfRange(net.minecraftforge.common.config.Property p, double n) {
        // Bounds are held as text on the property and parsed as double, so one method serves both
        // int and double fields. For compression_level (0–9), n = 12 gives "не больше 9".
        try {
            String min = p.getMinValue();
            // The minimum is tested first, so a value below it reports the lower bound. A bound
            // that is empty or not a number is skipped, which leaves that side open.
            if (min != null && !min.isEmpty() && n < Double.parseDouble(min)) return "не меньше " + min;
        } catch (NumberFormatException ignored) {}
        try {
            String max = p.getMaxValue();
            if (max != null && !max.isEmpty() && n > Double.parseDouble(max)) return "не больше " + max;
        } catch (NumberFormatException ignored) {}
        return null;
    }

    /** Записать список-поле. Возвращает null при успехе или ошибку. */
    public static @javax.annotation.Nullable String setList(String category, String key, java.util.List<String> values) {
        // Returns the "not a list" message both for a missing key and for a scalar key.
        net.minecraftforge.common.config.Property p = property(category, key);
        if (p == null || !p.isList()) return "это не список";
        // The entries are stored as given, with no check of their format; an empty list is allowed
        // and clears the field.
        p.set(values.toArray(new String[0]));
        // Save before reload, for the same reason as in setChecked: reload reads from disk.
        cfg.save();
        reload();
        return null;
    }

    /** Сбросить параметр к значению по умолчанию. */
    public static boolean reset(String category, String key) {
        // An unknown category or key returns false, and nothing is written.
        net.minecraftforge.common.config.Property p = property(category, key);
        if (p == null) return false;
        // Restores the default held on the property, then saves and reloads so the field follows.
        p.setToDefault();
        cfg.save();
        reload();
        return true;
    }

    /** Текущее значение как строка (списки - через ; без скобок, чтобы можно было сохранить обратно). */
    public static String display(net.minecraftforge.common.config.Property p) {
        // A missing property shows as empty text rather than "null".
        if (p == null) return "";
        // Entries are joined with "; " so the text can go straight back through setChecked, which
        // splits on ";" and trims each part.
        if (p.isList()) return String.join("; ", p.getStringList());
        // Booleans are shown as да/нет, which parseBool reads back as true and false.
        if (p.getType() == net.minecraftforge.common.config.Property.Type.BOOLEAN)
            return p.getBoolean() ? "да" : "нет";
        // Other types show their stored text; long fields therefore show their plain digits.
        return p.getString();
    }

    /** Значение по умолчанию как строка (то же правило, что в display). */
    public static String displayDefault(net.minecraftforge.common.config.Property p) {
        // Mirrors display so the current value and the default can be compared as the same kind of
        // text.
        if (p == null) return "";
        if (p.isList()) return String.join("; ", p.getDefaults());
        if (p.getType() == net.minecraftforge.common.config.Property.Type.BOOLEAN)
            return Boolean.parseBoolean(p.getDefault()) ? "да" : "нет";
        return p.getDefault();
    }

    /** Записать boolean в ключ и перечитать. */
    public static void setBoolean(String category, String key, boolean value) {
        // Without a loaded file nothing is written, and the field keeps its current value.
        if (cfg == null) return;
        // get creates the key if it is missing, with the given value as its default, and set then
        // writes the value in either case.
        cfg.get(category, key, value).set(value);
        cfg.save();
        // The reload copies the new value into the matching static field, as long as load() reads
        // this category and key.
        reload();
    }

    /** Сохранить позицию кнопки меню миров. */
    public static void saveWorldsTabPosition(int x, int y) {
        // The fields are updated before the null check, so the new position takes effect in this
        // session even with no file loaded.
        worldsTabX = x; worldsTabY = y;
        if (cfg == null) return;
        // get creates the key if it is missing, and set writes the position. No range is checked
        // here; a stored value outside 0–4000 is clamped on the next load, for example 5000 comes
        // back as 4000.
        cfg.get(CAT_GENERAL, "worlds_tab_x", x).set(x);
        cfg.get(CAT_GENERAL, "worlds_tab_y", y).set(y);
        // No reload follows, because the fields already hold the new position and re-reading the
        // file would only repeat it.
        cfg.save();
    }

    /** Сохранить позицию кнопки обмена. */
    public static void saveTradeTabPosition(int x, int y) {
        // Same order as the worlds button: fields first, then the file if it is loaded.
        tradeTabX = x; tradeTabY = y;
        if (cfg == null) return;
        cfg.get(CAT_GENERAL, "trade_tab_x", x).set(x);
        cfg.get(CAT_GENERAL, "trade_tab_y", y).set(y);
        // Saved without a reload; the fields were set above.
        cfg.save();
    }

    /** Сохранить позицию кнопки магазина (после перетаскивания по экрану). */
    public static void saveTabPosition(int x, int y) {
        // Updates tabX/tabY first so the new position applies even without a file, then writes
        // both keys and saves without reloading.
        tabX = x; tabY = y;
        if (cfg == null) return;
        cfg.get(CAT_GENERAL, "tab_x", x).set(x);
        cfg.get(CAT_GENERAL, "tab_y", y).set(y);
        cfg.save();
    }
}
