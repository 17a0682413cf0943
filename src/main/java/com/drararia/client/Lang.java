/*
 * Supplies the client's display text for the mod's GUIs, blocks, items, key bindings, quest
 * editors and world-upload screen. A static initializer fills two parallel tables under the same
 * translation keys, one Russian and one English, through a helper that writes both at once. A
 * lookup first asks the game's I18n translation system. Only when that gives nothing usable does
 * it pick a table from the client's language setting, then fall back to English, and finally to
 * the key itself. The tables are written only during class initialization and only read
 * afterwards.
 */
package com.drararia.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Client-side string helper with Russian/English auto-localization.
 *
 * This helper resolves strings with this priority:
 *   1. a real Minecraft translation for the key, whenever one exists;
 *   2. the built-in RU/EN tables here, picked by the client's language setting.
 *
 * English is the fallback, and the key itself is returned when nothing matches.
 */
@SideOnly(Side.CLIENT)
public final class Lang {

    /**
     * Russian text by translation key. Only put writes it, so it holds the same key set as EN.
     * Class initialization completes before any other thread can use the class, so later reads
     * from any thread see the fully filled map even though HashMap is unsynchronized.
     */
    private static final Map<String, String> RU = new HashMap<String, String>();
    /**
     * English text by translation key. It is the table for every non-Russian client and the second
     * lookup in get when the chosen table has no entry.
     */
    private static final Map<String, String> EN = new HashMap<String, String>();

    /**
     * Writing both maps in one call keeps the two tables in step. Calling it again with a key
     * already present replaces both earlier texts, because HashMap.put overwrites.
     */
    private static void put(String key, String ru, String en) {
        RU.put(key, ru);
        EN.put(key, en);
    }

    static {
        // Shop, market, trade and vendor GUI.
        put("itemGroup.drararia", "DraraRia", "DraraRia");
        // These keys mix game-style prefixes (tile., item., container., key., itemGroup.) with
        // drararia.* keys. All of them pass through the same lookup, so a loaded lang file that
        // defines any of them overrides the text here.
        put("tile.drararia.market.name", "Торговый терминал", "Market Terminal");
        put("drararia.gui.title", "Магазин сервера", "Server Shop");
        put("drararia.gui.balance", "Баланс", "Balance");
        put("drararia.gui.ok", "ОК", "OK");
        put("drararia.gui.refresh", "Обновить", "Refresh");
        put("drararia.gui.search", "Поиск...", "Search...");
        put("drararia.gui.no_items", "Ничего не найдено", "Nothing found");
        // sell_short, buy_short, sell_price, buy_price, batch and batch_price repeat the same
        // wording under different keys. Editing one entry leaves the others unchanged.
        put("drararia.gui.sell_short", "Приём", "Batch");
        put("drararia.gui.buy_short", "Цена", "Price");
        put("drararia.gui.sell_price", "Приём, шт", "Batch, pcs");
        put("drararia.gui.buy_price", "Цена за приём", "Price per batch");
        put("drararia.gui.category", "Категория", "Category");
        put("drararia.gui.batch", "Приём, шт", "Batch, pcs");
        put("drararia.gui.batch_price", "Цена за приём", "Batch price");
        // give, get and unit hold short phrases rather than full sentences, as the lower-case
        // "получают"/"gets" shows. Keep the wording of these three consistent with one another.
        put("drararia.gui.price_hint_give", "Сдают", "Gives");
        put("drararia.gui.price_hint_get", "получают", "gets");
        put("drararia.gui.price_hint_unit", "за 1 шт", "per 1 pc");
        put("drararia.gui.price_hint_rule", "меньше приёма не продаётся", "less than a batch is not sold");
        put("drararia.gui.price_hint_explain", "Приём = штук за раз, цена = за один приём", "Batch = items per sale, price = per batch");
        put("drararia.gui.price_hint_select", "Выбери строку или нажми «Из руки»", "Pick a row or press \"From hand\"");
        put("drararia.gui.price_hint_enter", "Введи цену за приём и нажми Enter", "Enter the batch price and press Enter");
        put("drararia.gui.price_new", "Новая", "New");
        // This text ties a price of 0 to "not accepted", so any change to the wording should keep
        // that meaning.
        put("drararia.gui.price_off", "не принимается (цена 0)", "not accepted (price 0)");
        put("drararia.gui.until_batch", "До приёма", "Until batch");
        put("drararia.gui.waiting_short", "ждут", "waiting");
        put("drararia.gui.market_wait_hint", "Меньше приёма не продаётся — ждёт в блоке", "Less than a batch is not sold - it waits in the block");
        put("drararia.unit.pcs", "шт", "pcs");
        put("drararia.tooltip.buyer", "Скупка", "Buyer");
        put("drararia.gui.enabled", "Включено", "Enabled");
        put("drararia.gui.disabled", "Выключено", "Disabled");
        put("drararia.gui.close", "Закрыть", "Close");
        put("drararia.gui.tab.shop", "Магазин", "Shop");
        put("drararia.gui.tab.profile", "Профиль", "Profile");
        put("drararia.gui.tab.players", "Игроки", "Players");
        put("drararia.gui.tab.prices", "Цены", "Prices");
        put("drararia.gui.tab.server", "Сервер", "Server");
        put("drararia.gui.buy1", "Купить 1", "Buy 1");
        put("drararia.gui.buy16", "Купить 16", "Buy 16");
        put("drararia.gui.buy_stack", "Купить стак", "Buy stack");
        put("drararia.gui.save", "Сохранить", "Save");
        put("drararia.gui.delete", "Удалить", "Delete");
        put("drararia.gui.from_hand", "Из руки", "From hand");
        put("drararia.gui.sort", "Сорт.", "Sort");
        put("drararia.gui.daily", "Ежедневная награда", "Daily reward");
        put("drararia.gui.daily_ready", "Ежедневная награда доступна!", "Daily reward available!");
        put("drararia.gui.daily_done", "Награда сегодня уже получена", "Daily reward already claimed");
        put("drararia.gui.pending", "Ожидает выдачи", "Pending payout");
        put("drararia.gui.playtime", "Наиграно", "Playtime");
        put("drararia.gui.streak", "Серия входов", "Login streak");
        put("drararia.gui.total_earned", "Всего заработано", "Total earned");
        put("drararia.gui.total_spent", "Всего потрачено", "Total spent");
        // The "<ник>"/"<name>" placeholder is literal text for the player to read. It is not a
        // format specifier, and get returns it exactly as written.
        put("drararia.gui.hint_trade", "Обмен с игроком: вкладка «Игроки» или /trade <ник>", "Trade: the Players tab or /trade <name>");
        put("drararia.gui.hint_market", "Терминал платит даже когда ты офлайн", "The terminal pays you even while offline");
        put("drararia.gui.server_hint", "Действия применяются сразу на сервере", "Actions apply on the server immediately");
        put("drararia.gui.players.trade", "Обмен", "Trade");
        put("drararia.gui.players.pay", "Перевести", "Send money");
        put("drararia.gui.players.amount", "Сумма", "Amount");
        put("drararia.gui.players.none", "Никого больше нет онлайн", "Nobody else is online");
        put("drararia.gui.players.select", "Сначала выбери игрока в списке", "Select a player first");
        put("drararia.gui.players.hint", "Выбери игрока: «Обмен» - окно обмена, сумма + «Перевести» - деньги", "Pick a player: Trade opens the window, amount + Send moves money");
        put("drararia.gui.players.online", "Онлайн", "Online");
        put("drararia.gui.backup_now", "Бэкап сейчас", "Backup now");
        put("drararia.gui.backup_prune", "Чистка старых", "Prune old");
        put("drararia.gui.restart5", "Рестарт 5 мин", "Restart in 5m");
        put("drararia.gui.restart15", "Рестарт 15 мин", "Restart in 15m");
        put("drararia.gui.restart_cancel", "Отменить рестарт", "Cancel restart");
        put("drararia.gui.reload", "Перечитать конфиг", "Reload config");
        put("drararia.gui.lag_report", "Отчёт по лагам", "Lag report");
        put("drararia.gui.save_data", "Сохранить данные", "Save data");
        put("drararia.gui.blacklist_add", "В чёрный список", "Blacklist held");
        put("drararia.gui.announce", "Объявить", "Announce");
        put("drararia.gui.set_tax", "Задать налог", "Set tax");
        put("drararia.gui.tax", "Налог с продаж, %", "Sales tax, %");
        put("drararia.gui.sell_speed", "Скорость автопродажи, тиков", "Auto-sell interval, ticks");
        put("drararia.gui.sell_now", "Продать сейчас", "Sell now");
        put("drararia.gui.auto_on", "Авто: вкл", "Auto: on");
        put("drararia.gui.auto_off", "Авто: выкл", "Auto: off");
        put("drararia.gui.owner_me", "Платить мне", "Pay me");
        put("drararia.gui.owner", "Владелец", "Owner");
        put("drararia.gui.no_owner", "не задан", "not set");
        put("drararia.gui.earned", "Заработано", "Earned");
        put("drararia.gui.contents_value", "Выручка", "Payout");
        put("drararia.gui.pick", "Список", "List");
        put("drararia.gui.pick_title", "Игроки онлайн", "Players online");
        put("drararia.gui.trade.title", "Обмен", "Trade");
        put("drararia.gui.trade.you", "Твоё", "Yours");
        put("drararia.gui.trade.partner", "Партнёр", "Partner");
        put("drararia.gui.trade.money", "Деньги в сделке", "Money in trade");
        put("drararia.gui.trade.confirm", "Подтвердить", "Confirm");
        put("drararia.gui.trade.unconfirm", "Отозвать", "Withdraw");
        put("drararia.gui.trade.cancel", "Отменить", "Cancel");
        put("drararia.gui.trade.both_ready", "Оба подтвердили, меняемся!", "Both confirmed, trading!");
        put("drararia.gui.trade.waiting_you", "Партнёр ждёт твоего подтверждения", "Partner waits for your confirmation");
        put("drararia.gui.trade.waiting_other", "Ждём подтверждения партнёра", "Waiting for the partner");
        put("drararia.gui.trade.hint", "Любое изменение сбрасывает подтверждения", "Any change resets confirmations");
        put("key.categories.drararia", "DraraRia", "DraraRia");
        put("key.drararia.shop", "Открыть магазин", "Open shop");
        put("drararia.gui.drag_hint", "Shift+тащи, чтобы подвинуть", "Shift+drag to move");
        put("tile.drararia.vendor.name", "Склад продавца", "Vendor Warehouse");
        put("container.drararia.vendor", "Склад продавца", "Vendor Warehouse");
        put("drararia.gui.tab.auction", "Аукцион", "Auction");
        put("drararia.gui.auction.title", "Аукцион игроков", "Player auction");
        put("drararia.gui.auction.seller", "Продавец", "Seller");
        put("drararia.gui.auction.price", "Цена/шт", "Price/ea");
        put("drararia.gui.auction.empty", "Лотов пока нет. Поставь склад продавца и выстави товар!", "No lots yet. Place a vendor warehouse and list your goods!");
        put("drararia.gui.auction.select", "Выбери лот в списке", "Select a lot from the list");
        // This entry is a single word, "за"/"for", with nothing else in it.
        put("drararia.gui.auction.total", "за", "for");
        put("drararia.gui.auction.mine", "Мои лоты", "My lots");
        put("drararia.gui.auction.all", "Все лоты", "All lots");
        put("drararia.gui.auction.cancel", "Снять лот", "Cancel lot");
        put("drararia.gui.vendor.list", "Выставить на аукцион", "List on auction");
        put("drararia.gui.vendor.unlist", "Снять всё", "Unlist all");
        put("drararia.gui.vendor.listed", "Лотов", "Lots");
        put("drararia.gui.vendor.price", "Слева - цена за одну штуку", "Left field - price per single item");
        put("drararia.gui.vendor.back_hint", "Автоматика подаёт товар только в заднюю грань", "Automation may only insert into the back face");
        put("tile.drararia.vending.name", "Блок продажи", "Vending Block");
        put("container.drararia.vending", "Блок продажи", "Vending Block");
        put("key.drararia.trade", "Открыть обмен", "Open trade");
        put("drararia.gui.vending.sample", "Витрина: что продаём", "Showcase: what is sold");
        put("drararia.gui.vending.fields", "цена | штук", "price | count");
        put("drararia.gui.vending.stock", "Остаток", "In stock");
        put("drararia.gui.vending.cash", "В кассе", "Cash box");
        put("drararia.gui.vending.sold", "Продано", "Sold");
        put("drararia.gui.vending.withdraw", "Забрать кассу", "Take cash");
        put("drararia.gui.vending.admin", "Админский автомат: товар бесконечный", "Admin machine: infinite stock");

        // Wand item names.
        put("item.drararia.zone_wand_danger.name", "BLOCK DESTROY DANGER", "BLOCK DESTROY DANGER");
        // Both wand names are the same in both languages, so the language setting does not change
        // what is shown.
        put("item.drararia.zone_wand.name", "BLOCK DESTROY", "BLOCK DESTROY");
        put("item.drararia.activator_wand.name", "Палка активации", "Activation Wand");

        // FTB Quests: activation task (press a chosen button or lever).
        put("ftbquests.task.drararia.activation", "Активация", "Activation");
        put("drararia.quest.activation.name", "Название кнопки или рычага", "Button or lever name");
        // get returns "%s" unformatted, so the caller must substitute the name. For example,
        // String.format(Lang.get(key), "Door") on an English client gives Press the button or
        // lever "Door".
        put("drararia.quest.activation.hint", "Нажми кнопку или рычаг «%s»", "Press the button or lever \"%s\"");
        put("item.drararia.trigger_wand.name", "Палочка триггера", "Trigger Wand");
        put("item.drararia.portal_wand.name", "Палочка порталов", "Portal Wand");
        put("item.drararia.fill_wand.name", "Палочка заполнения", "Fill Wand");

        // World tools.
        put("tile.drararia.role_barrier.name", "Барьер ролей", "Role Barrier");
        put("tile.drararia.checkpoint.name", "Чекпоинт", "Checkpoint");
        put("tile.drararia.loot_chest.name", "Сундук добычи", "Loot Chest");
        put("tile.drararia.player_sensor.name", "Датчик игрока", "Player Sensor");

        // FTB Quests: our task, reward and matching editors.
        put("ftbquests.task.drararia.hidden", "Скрытое достижение", "Hidden Achievement");
        put("ftbquests.task.drararia.age", "Возраст", "Age");
        put("ftbquests.reward.drararia.role", "Роль", "Role");
        put("drararia.quest.hidden.trigger", "Как выполняется", "Trigger");
        put("drararia.quest.hidden.trigger.activation", "Активация (кнопка, зона, сценарий, команда)", "Activation (button, zone, script, command)");
        put("drararia.quest.hidden.trigger.dimension", "Вход в мир", "Entering a world");
        put("drararia.quest.hidden.trigger.advancement", "Достижение Minecraft", "Minecraft advancement");
        put("drararia.quest.hidden.trigger.item", "Предмет в инвентаре", "Item in inventory");
        put("drararia.quest.hidden.value", "Значение: название активации, мир, id достижения или предмета", "Value: activation name, world, advancement or item id");
        put("drararia.quest.hidden.revealed", "Название после открытия", "Title after unlocking");
        put("drararia.quest.hidden.hint", "Подсказка, пока скрыто", "Hint while hidden");
        put("drararia.quest.hidden.done", "Секрет открыт", "Secret unlocked");
        put("drararia.quest.hidden.secret", "Скрытое достижение", "Hidden achievement");
        // The listed forms (18, >=16, <=12, 14-17) are display text only. Nothing in this class
        // parses them.
        put("drararia.quest.age.filter", "Фильтр возраста (18, >=16, <=12, 14-17)",
                                          "Age filter (18, >=16, <=12, 14-17)");
        put("drararia.quest.age.hint", "Укажи день рождения: /birthday", "Set your birthday: /birthday");
        put("drararia.quest.role.role", "Роль (id)", "Role id");
        // The Russian text uses a dash and the English text uses "=", both to say that 0 means
        // forever.
        put("drararia.quest.role.days", "Дней (0 — навсегда)", "Days (0 = forever)");

        // Worlds, sub-worlds and world expansion.
        put("drararia.gui.tab.worlds", "Миры и подмиры", "Worlds and sub-worlds");
        put("key.drararia.worlds", "Меню миров", "Worlds menu");
        put("tile.drararia.glitch_chest.name", "ГЛИТЧ-сундук", "GLITCH Chest");
        put("item.drararia.glitch_select.name", "Палка GLITCH SELECT", "GLITCH SELECT Stick");
        put("ftbquests.reward.drararia.subworld_access", "Доступ к подмиру", "Sub-world access");
        put("ftbquests.reward.drararia.subworld_expand", "Расширение мира", "World expansion");
        put("drararia.quest.subworld.name", "Подмир", "Sub-world");
        put("drararia.quest.subworld.amount", "На сколько блоков (0 — шаг из настроек подмира)", "Blocks to add (0 = sub-world step)");

        // World upload: a single-player save carried onto the server.
        put("drararia.upload.title", "Загрузить свой мир на сервер", "Upload your world to the server");
        // This text ends with "до"/"up to" and holds no number, so whatever shows it has to add
        // the limit after it.
        put("drararia.upload.hint", "Одиночные сохранения из 1.12.2 и старше, до", "Single-player saves from 1.12.2 or older, up to");
        put("drararia.upload.start", "Загрузить", "Upload");
        put("drararia.upload.cancel", "Отменить", "Cancel");
        put("drararia.upload.done", "Готово:", "Done:");
        put("drararia.upload.empty", "нет файлов регионов", "no region files");
        put("drararia.upload.connecting", "Соединение с сервером...", "Contacting the server...");
        put("drararia.upload.no_connection", "Нет соединения с сервером", "No connection to the server");
        put("drararia.upload.no_answer", "Сервер не отвечает", "The server does not answer");
        put("drararia.upload.sending", "Отправка...", "Sending...");
        put("drararia.upload.finishing", "Сервер сохраняет мир...",
                                          "The server is saving the world...");
        put("drararia.upload.cancelled", "Загрузка отменена", "Upload cancelled");
        put("drararia.upload.too_new", "мир новее 1.12.2", "world is newer than 1.12.2");
        put("drararia.upload.broken", "level.dat повреждён", "level.dat is broken");
        // "больше"/"bigger than" is also a fragment and holds no size value.
        put("drararia.upload.too_big", "больше", "bigger than");
        put("drararia.upload.no_worlds", "В папке saves нет миров", "No worlds in the saves folder");
    }

    /**
     * The private constructor blocks instances. Every member is static.
     */
    private Lang() {}

    /** Resolve a key for the client's current language. */
    public static String get(String key) {
        // A real lang-file entry always wins.
        try {
            // The first I18n call acts as a gate. Only when it returns true is the second call
            // made and its result considered.
            if (net.minecraft.client.resources.I18n.func_188566_a(key)) {
                String s = net.minecraft.client.resources.I18n.func_135052_a(key);
                // A result that is null, empty or equal to the key itself counts as no
                // translation, and the built-in tables are used instead. For example, if the call
                // returns "drararia.gui.ok" unchanged, get goes on to return "OK" or "ОК".
                if (s != null && !s.equals(key) && !s.isEmpty()) return s;
            }
        } catch (Throwable ignored) {
        }
        // isRussian is evaluated on every call, so a language change in the client takes effect on
        // the next lookup without reloading anything.
        Map<String, String> table = isRussian() ? RU : EN;
        String s = table.get(key);
        // A key missing from the Russian table falls back to its English text.
        if (s == null) s = EN.get(key);
        // An unknown key comes back as itself, so get("drararia.gui.missing") returns
        // "drararia.gui.missing". A null key also comes back as null: HashMap accepts null keys
        // and finds no entry, and anything the I18n step throws is caught above.
        return s != null ? s : key;
    }

    /** True when the client game is set to a Russian locale. */
    public static boolean isRussian() {
        // The field chain is read on every call rather than cached, so it always reflects the
        // current client setting.
        try {
            // The chain yields a language code string from the client's options.
            String lang = Minecraft.func_71410_x().field_71474_y.field_74363_ab;
            // The test ignores case and checks only the prefix, so "ru_ru" and "RU_RU" both count
            // as Russian. "en_us", any other code and null give false.
            return lang != null && lang.toLowerCase().startsWith("ru");
        } catch (Throwable ignored) {
            // Any failure while reading the setting, such as a null link in the chain, gives
            // false, so lookups fall back to the English table.
            return false;
        }
    }
}
