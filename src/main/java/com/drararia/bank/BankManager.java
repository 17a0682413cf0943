/*
 * Keeps the server's banking state in static maps: currencies, per-player wallets for currencies
 * other than "money", banks, accounts and loans. The "money" currency itself lives in
 * EconomyManager. load() must run first: it rebuilds every map from its JSON file, always adds the
 * "money" currency and the Central bank, and writes everything back. Player actions check rights
 * and limits, throw UiError or return an error string, and usually call saveAll() right away.
 * Wallet changes and daily processing only set the dirty flag. The server's periodic calls to
 * tick(), once every 600 calls, record who is online and run payInterest() then collectLoans();
 * tick() and onStop() write out dirty state.
 */
package com.drararia.bank;

import com.drararia.DraraRia;
import com.drararia.economy.EconomyManager;
import com.drararia.ui.UiError;
import com.drararia.util.ChatUtil;
import com.drararia.util.DataStore;
import com.drararia.util.Fmt;
import com.drararia.util.JsonUtil;
import com.drararia.util.Perms;
import com.drararia.util.PlayerUtil;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;

/**
 * Банки и счета.
 *
 * Валюты, кошельки, банки, счета, кредиты, настройки и отметки онлайна
 * хранятся каждый в своём json.
 */
public final class BankManager {

    private BankManager() { }

    // ═════ константы и типы ═════

    public static final Pattern ID = Pattern.compile("^[a-z0-9_]{1,24}$");

    /** id Центрального (дефолтного) банка — он всегда существует. */
    public static final String SERVER_BANK = "server";

    /**
     * Alphabet for six-character account codes. It leaves out I, O, 0 and 1.
     */
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    /**
     * Gson TypeTokens carry the generic element types, which erasure would otherwise lose when the
     * JSON files are read back.
     */
    private static final Type CURRENCIES = new TypeToken<ArrayList<Currency>>() { }.getType();
    private static final Type WALLETS = new TypeToken<LinkedHashMap<String, LinkedHashMap<String, Long>>>() { }.getType();
    private static final Type ACCOUNTS = new TypeToken<ArrayList<BankAccount>>() { }.getType();
    private static final Type BANKS = new TypeToken<ArrayList<Bank>>() { }.getType();
    private static final Type LOANS = new TypeToken<ArrayList<Loan>>() { }.getType();
    private static final Type SEEN = new TypeToken<HashMap<String, Long>>() { }.getType();

    // ═════ состояние ═════

    private static final Map<String, Currency> CUR = new LinkedHashMap<>();
    /** uuid игрока → (currency id → баланс). Только для не-монетных валют. */
    private static Map<String, LinkedHashMap<String, Long>> wallets = new LinkedHashMap<>();
    /**
     * Account code (upper case) → account; account() upper-cases its lookup key to match.
     */
    private static final Map<String, BankAccount> ACC = new LinkedHashMap<>();
    /**
     * Bank id → bank. SERVER_BANK is re-added by load() and serverBank() whenever it is missing.
     */
    private static final Map<String, Bank> BANK = new LinkedHashMap<>();
    /**
     * Loan id → loan. An entry is removed as soon as its remaining debt reaches zero or its bank
     * is closed.
     */
    private static final Map<String, Loan> LOAN = new LinkedHashMap<>();
    /** Когда игрок был онлайн: uuid → day. Нужно, чтобы не начислять офлайн. */
    private static Map<String, Long> seen = new HashMap<>();

    /**
     * Replaced whole by load(); settings() hands out this live instance, so callers that change it
     * must save it themselves.
     */
    private static BankSettings settings = new BankSettings();
    /**
     * Set by changes that do not save right away. tick() and onStop() write everything when it is
     * set; saveAll() clears it.
     */
    private static boolean dirty;
    /**
     * Counts tick() calls. Only its remainder modulo 600 matters.
     */
    private static int tick;
    /**
     * Shared by newCode() for account codes and by borrow() for the random suffix of loan ids.
     */
    private static final Random RANDOM = new Random();

    /**
     * Clearing the final maps first makes a repeated load() replace the state instead of merging
     * into it. The non-final wallets, seen and settings are replaced by reassignment further down.
     */
    public static void load() {
        CUR.clear();
        ACC.clear();
        BANK.clear();
        LOAN.clear();

        // Свои валюты; если файла нет — примеры по умолчанию.
        List<Currency> list = JsonUtil.readType(DataStore.file("currencies.json"), CURRENCIES, null);
        // A missing or unreadable currencies.json gives null, and the two example currencies are
        // used instead. An empty list stays empty.
        if (list == null) list = defaults();
        // Основная валюта «money» есть всегда, её id зарезервирован.
        Currency main = new Currency();
        // "money" is built in code and put into CUR first, so it always comes first in the
        // LinkedHashMap and in currencies().
        main.id = "money";
        main.name = "Монеты";
        main.symbol = "";
        main.color = "&6";
        main.icon = "minecraft:gold_nugget";
        main.rate = 1.0;
        main.description = "Основной баланс сервера";
        CUR.put(main.id, main);
        for (Currency c : list) {
            if (c == null || c.id == null) continue;
            // Ids are trimmed and lower-cased before any check, so " Gems " from the file ends up
            // stored as "gems".
            c.id = c.id.trim().toLowerCase(Locale.ROOT);
            c.normalize();
            // A file entry recognised by main() may only rename "money" or change its icon and
            // description. Its rate, colour and symbol stay fixed, so the rate of "money" is
            // always 1.0.
            if (c.main()) {
                // «money» из файла: берём только название, иконку и описание.
                main.name = c.name;
                main.icon = c.icon;
                main.description = c.description;
                continue;
            }
            // Entries whose id fails ID are dropped silently. They then also disappear from
            // currencies.json at the saveAll() at the end.
            if (ID.matcher(c.id).matches()) CUR.put(c.id, c);
        }

        Map<String, LinkedHashMap<String, Long>> w = JsonUtil.readType(DataStore.file("wallets.json"), WALLETS, null);
        // Wallets are taken as stored, with no cleanup; the entries of a currency missing from CUR
        // stay in place.
        wallets = w != null ? w : new LinkedHashMap<>();

        BankSettings s = JsonUtil.read(DataStore.file("bank_settings.json"), BankSettings.class, null);
        settings = s != null ? s : new BankSettings();

        List<Bank> banks = JsonUtil.readType(DataStore.file("banks.json"), BANKS, null);
        if (banks != null) {
            for (Bank b : banks) {
                // Banks without an id are dropped. If two share an id, the later one replaces the
                // earlier.
                if (b == null || b.id == null || b.id.isEmpty()) continue;
                b.normalize();
                BANK.put(b.id, b);
            }
        }
        // Центральный банк есть всегда. Его параметры переносим из старых полей
        // настроек, если они заданы.
        if (!BANK.containsKey(SERVER_BANK)) {
            // The Central bank is created only when banks.json lacks it. The old fields in the
            // settings are read before they are cleared below, so they carry over exactly once.
            Bank c = new Bank();
            c.id = SERVER_BANK;
            c.name = "&6Центральный банк";
            c.description = "Банк сервера: вклады под процент, кредиты";
            c.icon = "minecraft:gold_block";
            c.loans = true;
            if (settings.interestPercent != null) c.interestPercent = settings.interestPercent;
            if (settings.interestCap != null) c.interestCap = settings.interestCap;
            if (settings.interestOnlyOnline != null) c.interestOnlyOnline = settings.interestOnlyOnline;
            if (settings.transferFee != null) c.transferFee = settings.transferFee;
            if (settings.maxAccounts != null) c.maxAccounts = settings.maxAccounts;
            if (settings.accountPrice != null) c.accountPrice = settings.accountPrice;
            if (settings.maxMembers != null) c.maxMembers = settings.maxMembers;
            c.created = System.currentTimeMillis();
            c.normalize();
            BANK.put(c.id, c);
        }
        // Старые поля в настройках больше не нужны — обнуляем.
        settings.interestPercent = null;
        settings.interestCap = null;
        settings.interestOnlyOnline = null;
        settings.transferFee = null;
        settings.maxAccounts = null;
        settings.accountPrice = null;
        settings.maxMembers = null;

        List<BankAccount> accounts = JsonUtil.readType(DataStore.file("bank_accounts.json"), ACCOUNTS, null);
        if (accounts != null) for (BankAccount a : accounts) {
            // Accounts are keyed by code as stored. Codes are not upper-cased here, while
            // account() looks them up in upper case.
            if (a == null || a.code == null || a.code.isEmpty()) continue;
            a.normalize();
            // Счёт в несуществующем банке не теряем — относим к Центральному.
            if (!BANK.containsKey(a.bank)) a.bank = SERVER_BANK;
            ACC.put(a.code, a);
        }
        List<Loan> loans = JsonUtil.readType(DataStore.file("loans.json"), LOANS, null);
        // Loans are not checked against BANK. A loan whose bank is gone stays, and applyPayment()
        // then puts no money into any reserve.
        if (loans != null) for (Loan l : loans) {
            if (l == null || l.id == null || l.id.isEmpty()) continue;
            LOAN.put(l.id, l);
        }
        Map<String, Long> sn = JsonUtil.readType(DataStore.file("bank_seen.json"), SEEN, null);
        seen = sn != null ? sn : new HashMap<>();
        dirty = false;
        // Writing straight back saves the normalised records, the added "money" currency and
        // Central bank, the moved accounts and the cleared old settings fields.
        saveAll();
    }

    /**
     * Example currencies used only when currencies.json is missing. "tokens" has rate 0 and
     * exchangeable=false, so quote() refuses it in both directions.
     */
    private static List<Currency> defaults() {
        List<Currency> out = new ArrayList<>();
        Currency gems = new Currency();
        gems.id = "gems";
        gems.name = "Кристаллы";
        gems.symbol = "♦";
        gems.color = "&b";
        gems.icon = "minecraft:diamond";
        gems.rate = 100;
        gems.description = "Пример второй валюты: 1 кристалл = 100 монет";
        out.add(gems);

        Currency tokens = new Currency();
        tokens.id = "tokens";
        tokens.name = "Жетоны";
        tokens.symbol = "т";
        tokens.color = "&d";
        tokens.icon = "minecraft:prismarine_crystals";
        tokens.rate = 0;
        tokens.exchangeable = false;
        tokens.description = "Пример ивент-валюты: не меняется на монеты, выдаётся за мини-игры и квесты";
        out.add(tokens);
        return out;
    }

    /**
     * Writes all seven files from the current maps, each as a whole, and clears dirty. It is
     * called after most player actions as well as from tick() and onStop().
     */
    public static void saveAll() {
        JsonUtil.write(DataStore.file("currencies.json"), new ArrayList<>(CUR.values()));
        JsonUtil.write(DataStore.file("wallets.json"), wallets);
        JsonUtil.write(DataStore.file("banks.json"), new ArrayList<>(BANK.values()));
        JsonUtil.write(DataStore.file("bank_accounts.json"), new ArrayList<>(ACC.values()));
        JsonUtil.write(DataStore.file("loans.json"), new ArrayList<>(LOAN.values()));
        JsonUtil.write(DataStore.file("bank_settings.json"), settings);
        JsonUtil.write(DataStore.file("bank_seen.json"), seen);
        dirty = false;
    }

    /**
     * Lets outside code that changed a live object, such as one from settings() or bank(), get
     * that change written out by the next tick() save.
     */
    public static void markDirty() {
        dirty = true;
    }

    /** Раз в 600 вызовов отмечает онлайн, начисляет проценты и списывает кредиты. */
    public static void tick() {
        // Daily work runs when tick hits a multiple of 600, and the deferred save runs at the
        // remainder 300. The two never fall on the same call.
        tick++;
        if (tick % 600 == 0) {
            long day = today();
            for (EntityPlayerMP p : PlayerUtil.allOnline()) {
                // Map.put returns the previous day. The flag is set only when a player is new to
                // seen or was last recorded on another day, so repeated checks within one day do
                // not force saves.
                Long was = seen.put(p.func_110124_au().toString(), day);
                // Compares a Long with a long, which unboxes "was"; the null test before it keeps
                // that from failing.
                if (was == null || was != day) dirty = true;
            }
            // Both steps do their own once-a-day check by epoch day, so running them every 600
            // ticks pays interest and collects loans at most once per calendar day.
            payInterest();
            collectLoans();
        }
        if (dirty && tick % 600 == 300) saveAll();
    }

    /**
     * Saves only when something is still pending.
     */
    public static void onStop() {
        if (dirty) saveAll();
    }

    // ═════ настройки ═════

    public static BankSettings settings() {
        return settings;
    }

    // ═════ валюты ═════

    public static List<Currency> currencies() {
        // A copy in insertion order, "money" first. Changing the list does not touch CUR, but the
        // Currency objects in it are the live ones.
        return new ArrayList<>(CUR.values());
    }

    /** Включённые валюты и основная «money». */
    public static List<Currency> enabledCurrencies() {
        List<Currency> out = new ArrayList<>();
        for (Currency c : CUR.values()) {
            // "money" is listed even when its enabled flag is false.
            if (c.enabled || c.main()) out.add(c);
        }
        return out;
    }

    @Nullable
    public static Currency currency(String id) {
        // Lookup is trimmed and case-insensitive, so " GEMS" finds "gems". null gives null.
        return id == null ? null : CUR.get(id.trim().toLowerCase(Locale.ROOT));
    }

    public static Currency main() {
        return CUR.get("money");
    }

    /** Создать валюту. Возвращает null, если id занят или некорректен. */
    @Nullable
    public static Currency createCurrency(String id, String name) {
        // A null id becomes "", which fails ID, so the method returns null.
        String k = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        // "money" is always in CUR after load(), so it can never be created a second time.
        if (!ID.matcher(k).matches() || CUR.containsKey(k)) return null;
        Currency c = new Currency();
        c.id = k;
        // A blank name falls back to the id.
        c.name = name == null || name.trim().isEmpty() ? k : name.trim();
        c.normalize();
        CUR.put(k, c);
        saveAll();
        return c;
    }

    /**
     * "money" cannot be deleted. For any other currency, every wallet and every account balance in
     * it is dropped, with no refund.
     */
    public static boolean deleteCurrency(String id) {
        Currency c = currency(id);
        if (c == null || c.main()) return false;
        CUR.remove(c.id);
        // Wallets may hold keys for currencies not in CUR. Only the deleted id is removed here.
        for (Map<String, Long> w : wallets.values()) w.remove(c.id);
        for (BankAccount a : ACC.values()) a.balances.remove(c.id);
        saveAll();
        return true;
    }

    // ═════ кошельки ═════

    public static long balance(UUID player, String currency) {
        // "money" is read from EconomyManager. Other currencies come from the wallet map, and a
        // missing wallet or entry counts as 0.
        if ("money".equals(currency)) return EconomyManager.get(player);
        Map<String, Long> w = wallets.get(player.toString());
        if (w == null) return 0;
        Long v = w.get(currency);
        return v == null ? 0 : v;
    }

    public static void give(UUID player, String currency, long amount) {
        // Zero or negative amounts are ignored, so give() can never lower a balance.
        if (amount <= 0) return;
        if ("money".equals(currency)) {
            EconomyManager.give(player, amount);
            return;
        }
        LinkedHashMap<String, Long> w = wallets.get(player.toString());
        if (w == null) {
            w = new LinkedHashMap<>();
            wallets.put(player.toString(), w);
        }
        // A stored negative value is counted as 0 before adding. Example: an entry of -5 plus 10
        // gives 10.
        long now = Math.max(0, w.containsKey(currency) ? w.get(currency) : 0) + amount;
        w.put(currency, now);
        dirty = true;
    }

    public static boolean take(UUID player, String currency, long amount) {
        // A non-positive amount succeeds without changing anything, so callers must reject it
        // themselves if it is an error.
        if (amount <= 0) return true;
        if ("money".equals(currency)) return EconomyManager.take(player, amount);
        LinkedHashMap<String, Long> w = wallets.get(player.toString());
        long have = w != null && w.containsKey(currency) ? w.get(currency) : 0;
        if (have < amount) return false;
        // A balance that reaches exactly zero is removed, which keeps wallets free of zero
        // entries. When have ≥ amount > 0, w is always non-null.
        if (have == amount) w.remove(currency); else w.put(currency, have - amount);
        dirty = true;
        return true;
    }

    /**
     * Sets a balance outright. "money" is clamped at 0. For other currencies, 0 or less removes
     * the entry.
     */
    public static void set(UUID player, String currency, long amount) {
        if ("money".equals(currency)) {
            EconomyManager.set(player, Math.max(0, amount));
            return;
        }
        LinkedHashMap<String, Long> w = wallets.get(player.toString());
        if (w == null) {
            w = new LinkedHashMap<>();
            wallets.put(player.toString(), w);
        }
        if (amount <= 0) w.remove(currency); else w.put(currency, amount);
        dirty = true;
    }

    // ═════ переводы и обмен ═════

    /**
     * Перевод без банка — сразу на кошелёк. @return сообщение об ошибке или null.
     * Перевод на оффлайн-игрока разрешён: деньги зачислятся в его кошелёк.
     */
    @Nullable
    public static String pay(EntityPlayerMP from, UUID to, String currency, long amount) {
        // Checks run from cheapest to costliest, and nothing moves unless every check passes.
        // "money" passes even when disabled or not transferable.
        Currency c = currency(currency);
        if (c == null || (!c.enabled && !c.main())) return "&cНет такой валюты.";
        if (!c.transferable && !c.main()) return "&cЭту валюту нельзя переводить.";
        if (amount <= 0) return "&cСумма должна быть больше нуля.";
        if (to.equals(from.func_110124_au())) return "&cСебе переводить незачем.";
        // take() checks the sender's balance and debits it. The recipient is credited only after
        // it succeeds, so a failed take leaves both sides untouched.
        if (!take(from.func_110124_au(), c.id, amount)) {
            return "&cНе хватает: у тебя " + c.format(balance(from.func_110124_au(), c.id));
        }
        // The recipient may be offline; give() credits the wallet or EconomyManager either way.
        // Only the chat notice needs them online.
        give(to, c.id, amount);
        EntityPlayerMP target = PlayerUtil.online(to);
        if (target != null) ChatUtil.send(target, "&a" + from.func_70005_c_() + " перевёл тебе " + c.format(amount));
        return null;
    }

    /**
     * Сколько получится при обмене с учётом комиссии. -1 — обмен невозможен.
     */
    public static long quote(String from, String to, long amount) {
        // Works out the value in "money" as amount × rate, takes off the exchange fee, then
        // divides by the target rate and rounds down.
        Currency a = currency(from);
        Currency b = currency(to);
        if (a == null || b == null || a == b || amount <= 0) return -1;
        // Any non-main side must be enabled, exchangeable and have a positive rate. "money" skips
        // these checks.
        if (!a.main() && (!a.exchangeable || a.rate <= 0 || !a.enabled)) return -1;
        if (!b.main() && (!b.exchangeable || b.rate <= 0 || !b.enabled)) return -1;
        //两边都用「一单位币值 = rate」；main.rate 永远 1
        double value = amount * (a.main() ? 1.0 : a.rate);
        // exchangeFee is clamped to 0–100 percent. Example: 5 "gems" at rate 100 are worth 500; a
        // 2% fee leaves 490; into "money" that is 490.
        value *= 1 - Math.max(0, Math.min(100, settings.exchangeFee)) / 100.0;
        double out = value / (b.main() ? 1.0 : b.rate);
        // NaN and results above a quarter of Long.MAX_VALUE are refused, so the cast to long below
        // cannot overflow. Example the other way: 490 money into gems at rate 100 gives 4.9, and
        // the floor makes it 4.
        if (Double.isNaN(out) || out > (double) Long.MAX_VALUE / 4) return -1;
        return (long) Math.floor(out);
    }

    @Nullable
    public static String exchange(EntityPlayerMP p, String from, String to, long amount) {
        // quote() has already checked both currencies, so a and b below are non-null.
        long got = quote(from, to, amount);
        if (got < 0) return "&cЭти валюты не меняются друг на друга.";
        // A quote that rounds down to 0 would take money for nothing, so it is refused before
        // take().
        if (got == 0) return "&cСлишком мало для обмена.";
        Currency a = currency(from);
        Currency b = currency(to);
        // The full amount leaves the source before the rounded result is credited. The part lost
        // to rounding is not refunded.
        if (!take(p.func_110124_au(), a.id, amount)) {
            return "&cНе хватает: у тебя " + a.format(balance(p.func_110124_au(), a.id));
        }
        give(p.func_110124_au(), b.id, got);
        return null;
    }

    // ═════ банки ═════

    public static List<Bank> banks() {
        // Returns a sorted copy: banks for which server() is true come first, then the rest by
        // name, ignoring colour codes and case.
        List<Bank> out = new ArrayList<>(BANK.values());
        out.sort((a, b) -> {
            if (a.server() != b.server()) return a.server() ? -1 : 1;
            return ChatUtil.strip(ChatUtil.color(a.name))
                    .compareToIgnoreCase(ChatUtil.strip(ChatUtil.color(b.name)));
        });
        return out;
    }

    @Nullable
    public static Bank bank(String id) {
        // Exact, case-sensitive lookup by id. Unlike currency(), the id is not trimmed.
        return id == null ? null : BANK.get(id);
    }

    /**
     * If the Central bank entry is missing, a bare one is rebuilt and put into BANK. It is saved
     * only by the next saveAll().
     */
    public static Bank serverBank() {
        Bank b = BANK.get(SERVER_BANK);
        if (b == null) {
            b = new Bank();
            b.id = SERVER_BANK;
            b.name = "&6Центральный банк";
            b.normalize();
            BANK.put(b.id, b);
        }
        return b;
    }

    /** Банки, которыми владеет игрок. */
    public static List<Bank> ownedBanks(UUID player) {
        List<Bank> out = new ArrayList<>();
        // Compares the bank's owner string with the player's UUID as a string. Banks with no owner
        // never match.
        for (Bank b : BANK.values()) if (player.toString().equals(b.owner)) out.add(b);
        return out;
    }

    /** Управлять банком может владелец и админ. У Центрального владельца нет — только админ. */
    public static boolean canManage(EntityPlayerMP p, Bank b) {
        // Read as isAdmin OR (not server AND owner matches), so admins can manage server banks but
        // nobody else can.
        return Perms.isAdmin(p) || !b.server() && p.func_110124_au().toString().equals(b.owner);
    }

    /**
     * Почему банком сейчас пользоваться нельзя; null — можно.
     */
    @Nullable
    public static String bankBlocked(Bank b) {
        // Reasons are checked in a fixed order and only the first is returned. A bank with
        // server() true is exempt from the reserve minimum.
        if (!settings.enabled) return "банки выключены на сервере";
        if (b.frozen) return "банк заморожен администрацией";
        if (!b.approved) return "банк ждёт одобрения администрации";
        if (!b.server() && b.reserve < settings.minReserve) {
            return "у банка мало резерва (нужно " + Fmt.money(settings.minReserve) + ")";
        }
        return null;
    }

    private static String newBankId(String name) {
        // Colour codes are stripped, the name lower-cased, and every run of other characters
        // turned into one underscore. Example: "My Bank!" → "my_bank_".
        String base = ChatUtil.strip(ChatUtil.color(name)).toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9а-яё]+", "_");
        // A name made only of symbols becomes "", so "bank" is used instead.
        if (base.isEmpty()) base = "bank";
        // Numbering starts at 2. If "my_bank_" is taken, the next tries are "my_bank__2", then
        // "my_bank__3".
        String id = base;
        int n = 2;
        while (BANK.containsKey(id)) id = base + "_" + n++;
        return id;
    }

    /** Создать банк сервера (админ). */
    public static Bank createServerBank(String name) {
        // Admin path with no rights checks or charges. The name is only trimmed, not cut to 32
        // like player banks.
        Bank b = new Bank();
        b.id = newBankId(name);
        b.name = name.trim();
        b.created = System.currentTimeMillis();
        b.normalize();
        BANK.put(b.id, b);
        saveAll();
        return b;
    }

    /**
     * Завести свой банк. @throws UiError с понятным текстом.
     */
    public static Bank createPlayerBank(EntityPlayerMP p, String name) {
        // Admins skip the permission, count and licence checks, and their banks skip approval.
        boolean admin = Perms.isAdmin(p);
        if (!settings.playerBanks && !admin) throw new UiError("Свои банки на сервере запрещены.");
        if (name == null || name.trim().length() < 3) throw new UiError("Название — хотя бы 3 символа.");
        // The licence is charged after the other checks, so a refused request costs nothing. A
        // missing payment throws before any bank is made.
        if (ownedBanks(p.func_110124_au()).size() >= settings.maxBanksPerPlayer && !admin) {
            throw new UiError("Банков у одного игрока: не больше " + settings.maxBanksPerPlayer + ".");
        }
        // лицензию платит только не-админ
        if (settings.bankLicense > 0 && !admin && !EconomyManager.take(p.func_110124_au(), settings.bankLicense)) {
            throw new UiError("Лицензия банка стоит " + Fmt.money(settings.bankLicense) + ".");
        }

        Bank b = new Bank();
        b.id = newBankId(name);
        // The stored name is cut to 32 characters, while the admin notice below shows the name as
        // typed.
        b.name = UiCut.cut(name.trim(), 32);
        b.owner = p.func_110124_au().toString();
        b.ownerName = p.func_70005_c_();
        b.icon = "minecraft:emerald_block";
        b.interestPercent = 0.3;
        // needApproval leaves a player's bank unapproved, and bankBlocked() then keeps it from
        // opening accounts or giving loans.
        b.approved = !settings.needApproval || admin;
        b.created = System.currentTimeMillis();
        b.normalize();
        BANK.put(b.id, b);
        saveAll();
        if (!b.approved) {
            // Only unapproved banks trigger the admin broadcast.
            ChatUtil.broadcastAdmins("&eНовый банк игрока " + p.func_70005_c_() + " «" + name + "» ждёт одобрения: /bank → Админ.");
        }
        return b;
    }

    /** Пополнить резерв банка из своего кошелька. */
    public static void addReserve(EntityPlayerMP p, Bank b, long amount) {
        // Admins pass canManage() but are still refused here for server banks, whose reserve is
        // never used.
        if (!canManage(p, b) || b.server()) throw new UiError("Это не твой банк.");
        // Both a non-positive amount and a failed debit end up as the same "not enough money"
        // error.
        if (amount <= 0 || !EconomyManager.take(p.func_110124_au(), amount)) throw new UiError("Не хватает денег.");
        b.reserve += amount;
        saveAll();
    }

    /** Забрать из резерва банка к себе в кошелёк. */
    public static void takeReserve(EntityPlayerMP p, Bank b, long amount) {
        // The same ownership rule as addReserve().
        if (!canManage(p, b) || b.server()) throw new UiError("Это не твой банк.");
        // Only the reserve caps the withdrawal. Client deposits recorded on accounts do not limit
        // it.
        if (amount <= 0 || amount > b.reserve) throw new UiError("В резерве столько нет.");
        b.reserve -= amount;
        EconomyManager.give(p.func_110124_au(), amount);
        saveAll();
    }

    /**
     * Закрыть банк: остатки счетов вернуть их владельцам, кредиты списать,
     * резерв отдать владельцу банка, и только потом убрать.
     */
    public static void closeBank(EntityPlayerMP p, Bank b) {
        // Rights come first, then the Central bank check by id. Other banks with server() true may
        // be closed.
        if (!canManage(p, b)) throw new UiError("Нет прав.");
        if (SERVER_BANK.equals(b.id)) throw new UiError("Центральный банк закрыть нельзя.");
        // Iterates a copy because entries are removed from ACC inside the loop. Each account is
        // paid out to its owner before it is dropped.
        for (BankAccount a : new ArrayList<>(ACC.values())) if (a.bank.equals(b.id)) {
            payOut(a);
            ACC.remove(a.code);
        }
        // Open loans of the bank are dropped without any collection.
        LOAN.values().removeIf(l -> l.bank.equals(b.id));
        // The reserve goes only to banks with server() false. An owner string that is not a UUID
        // makes the reserve vanish without an error; a null owner is not caught here.
        if (!b.server() && b.reserve > 0) {
            // остаток резерва — владельцу банка
            try { EconomyManager.give(UUID.fromString(b.owner), b.reserve); } catch (IllegalArgumentException ignore) { }
        }
        // The bank is removed only after its accounts, loans and reserve have been settled.
        BANK.remove(b.id);
        saveAll();
    }

    /** Вернуть счёт хозяину: монета — на основной, остальное — на его wallet. */
    private static void payOut(BankAccount a) {
        // Each positive balance goes through give(): "money" to EconomyManager, the rest to the
        // owner's wallet, even for currencies no longer in CUR. If the owner is not a UUID,
        // nothing is paid and only a warning is logged; closeBank() and close() still remove the
        // account.
        try {
            UUID owner = UUID.fromString(a.owner);
            for (Map.Entry<String, Long> e : a.balances.entrySet()) {
                if (e.getValue() > 0) give(owner, e.getKey(), e.getValue());
            }
        } catch (IllegalArgumentException ex) {
            DraraRia.LOG.warn("Счёт {}: владелец {} не распознан", a.code, a.owner);
        }
    }

    /**
     * Scans every account each call; the result is ordered as ACC is.
     */
    public static List<BankAccount> accountsIn(Bank b) {
        List<BankAccount> out = new ArrayList<>();
        for (BankAccount a : ACC.values()) if (a.bank.equals(b.id)) out.add(a);
        return out;
    }

    /** Сколько клиентских денег банк держит на счетах в основной валюте. */
    public static long deposits(Bank b) {
        long n = 0;
        // Adds up only "money" balances; other currencies are left out.
        for (BankAccount a : ACC.values()) if (a.bank.equals(b.id)) n += a.balance("money");
        return n;
    }

    // ═════ счета ═════

    public static List<BankAccount> accountsOf(UUID player) {
        String me = player.toString();
        List<BankAccount> out = new ArrayList<>();
        // Includes every account on which the player has any right greater than 0, whether as
        // owner or as member.
        for (BankAccount a : ACC.values()) if (a.level(me) > 0) out.add(a);
        return out;
    }

    /**
     * A new list, but the accounts in it are live objects.
     */
    public static List<BankAccount> allAccounts() {
        return new ArrayList<>(ACC.values());
    }

    /** Сколько счетов этот игрок уже открыл в конкретном банке. */
    public static int ownedIn(UUID player, Bank b) {
        // Counts only accounts the player owns in this bank, not those where they are a member.
        // open() checks this count against the bank's maxAccounts.
        int n = 0;
        for (BankAccount a : ACC.values()) {
            if (player.toString().equals(a.owner) && a.bank.equals(b.id)) n++;
        }
        return n;
    }

    @Nullable
    public static BankAccount account(String code) {
        // Trimmed and upper-cased, so a code typed in lower case is still found.
        return code == null ? null : ACC.get(code.trim().toUpperCase(Locale.ROOT));
    }

    private static String newCode() {
        // Draws random six-character codes until one is free, up to 1000 tries.
        for (int tries = 0; tries < 1000; tries++) {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                b.append(CODE_CHARS.charAt(RANDOM.nextInt(CODE_CHARS.length())));
            }
            if (!ACC.containsKey(b.toString())) return b.toString();
        }
        // After 1000 taken codes the current nanoTime in base 36, upper-cased, is used. This code
        // is longer and is not checked against ACC.
        return Long.toString(System.nanoTime(), 36).toUpperCase(Locale.ROOT);
    }

    /**
     * Открыть счёт в банке. @throws UiError с понятной причиной.
     * Админ обходит все ограничения, владелец банка — только закрытый приём клиентов.
     */
    public static BankAccount open(EntityPlayerMP p, Bank bank, String name, boolean shared) {
        // An admin skips every check and charge below. A bank's owner skips only the
        // closed-to-new-clients check.
        boolean admin = Perms.isAdmin(p);
        String blocked = bankBlocked(bank);
        if (blocked != null && !admin) throw new UiError("Нельзя: " + blocked + ".");
        // bank.open set to false rejects everyone except an admin or the bank's owner.
        if (!bank.open && !admin && !p.func_110124_au().toString().equals(bank.owner)) {
            throw new UiError("Банк не принимает новых клиентов.");
        }
        // Only accounts the player owns count toward maxAccounts; admins have no limit.
        int have = ownedIn(p.func_110124_au(), bank);
        if (!admin && have >= bank.maxAccounts) {
            throw new UiError("В этом банке больше " + bank.maxAccounts + " счетов открыть нельзя.");
        }
        // The opening price is taken from the player's "money" before the account exists. fee()
        // then adds it to a private bank's reserve and income.
        if (!admin && bank.accountPrice > 0) {
            if (!EconomyManager.take(p.func_110124_au(), bank.accountPrice)) {
                throw new UiError("Открытие счёта стоит " + Fmt.money(bank.accountPrice));
            }
            fee(bank, bank.accountPrice);
        }

        BankAccount a = new BankAccount();
        a.code = newCode();
        a.bank = bank.id;
        a.name = name == null || name.trim().isEmpty()
                ? (shared ? "Общий счёт" : "Мой счёт") : UiCut.cut(name.trim(), 32);
        a.owner = p.func_110124_au().toString();
        a.ownerName = p.func_70005_c_();
        a.shared = shared;
        a.created = System.currentTimeMillis();
        // Setting interestDay to today makes the first interest come no earlier than the next
        // day's run.
        a.interestDay = today();
        a.normalize();
        // The first log entry is recorded before the account goes into ACC.
        a.log(p.func_70005_c_(), "open", "money", 0, "счёт открыт");
        ACC.put(a.code, a);
        saveAll();
        return a;
    }

    /** Комиссия уходит в резерв и доход банка; у Центрального — никуда. */
    private static void fee(Bank b, long amount) {
        // Fees are credited only to banks with server() false. For the Central bank the money
        // leaves circulation.
        if (amount > 0 && !b.server()) {
            b.reserve += amount;
            b.earned += amount;
        }
    }

    /** Проверка прав на счёт. Админ проходит всегда. */
    private static void need(BankAccount a, EntityPlayerMP p, int level, String what) {
        // Admins skip both the rights check and the frozen checks.
        if (Perms.isAdmin(p)) return;
        if (a.level(p.func_110124_au().toString()) < level) {
            throw new UiError("Нет права: " + what + ".");
        }
        // Frozen checks come after the rights check, so a player without rights gets the rights
        // error first.
        if (a.frozen) throw new UiError("Счёт заморожен администрацией.");
        Bank b = bank(a.bank);
        if (b != null && b.frozen) throw new UiError("Банк заморожен администрацией.");
    }

    private static Currency bankable(String id) {
        Currency c = currency(id);
        // "money" is always allowed. Any other currency must be enabled and marked bankable.
        if (c == null || (!c.main() && (!c.enabled || !c.bankable))) {
            throw new UiError("Эту валюту нельзя держать в банке.");
        }
        return c;
    }

    public static void deposit(EntityPlayerMP p, BankAccount a, String currency, long amount) {
        // Depositing needs level 2; withdrawals and transfers need 3; managing members needs 4.
        need(a, p, 2, "класть на счёт");
        Currency c = bankable(currency);
        if (amount <= 0) throw new UiError("Сумма должна быть больше нуля.");
        // take() reports failure, so a short wallet throws before the account changes.
        if (!take(p.func_110124_au(), c.id, amount)) throw new UiError("Не хватает в кошельке.");
        a.add(c.id, amount);
        a.log(p.func_70005_c_(), "deposit", c.id, amount, "");
        saveAll();
    }

    public static void withdraw(EntityPlayerMP p, BankAccount a, String currency, long amount) {
        need(a, p, 3, "снимать со счёта");
        Currency c = bankable(currency);
        if (amount <= 0) throw new UiError("Сумма должна быть больше нуля.");
        // Balance is checked before any change, so a refusal leaves the account untouched.
        if (a.balance(c.id) < amount) throw new UiError("На счёте столько нет.");
        Bank b = bank(a.bank);
        // комиссия только в основной валюте
        long fee = b == null || !c.main() ? 0 : (long) Math.floor(amount * Math.max(0, b.withdrawFee) / 100.0);
        // The account is debited the full amount and the player receives amount − fee. Example:
        // 1000 at 1.5% gives fee 15; the player gets 985 and a private bank's reserve gains 15.
        a.add(c.id, -amount);
        give(p.func_110124_au(), c.id, amount - fee);
        if (b != null) fee(b, fee);
        a.log(p.func_70005_c_(), "withdraw", c.id, amount, fee > 0 ? "комиссия " + fee : "");
        saveAll();
    }

    public static void transfer(EntityPlayerMP p, BankAccount a, String toCode, String currency, long amount) {
        // The recipient's rights and bank state are not checked, only its own frozen flag.
        need(a, p, 3, "переводить со счёта");
        Currency c = bankable(currency);
        BankAccount to = account(toCode);
        if (to == null) throw new UiError("Нет счёта с кодом " + toCode + ".");
        if (to == a) throw new UiError("Это тот же счёт.");
        if (to.frozen) throw new UiError("Счёт получателя заморожен.");
        // A currency that is not transferable may still move between two accounts with the same
        // owner. String.valueOf keeps a null owner from throwing.
        if (!c.transferable && !c.main() && !String.valueOf(a.owner).equals(to.owner)) {
            throw new UiError("Эту валюту нельзя переводить.");
        }
        // Zero or negative amounts get the same error as a short balance.
        if (amount <= 0 || a.balance(c.id) < amount) throw new UiError("На счёте столько нет.");
        Bank b = bank(a.bank);
        // The fee is taken for every currency, as a percent of the amount rounded down. Example:
        // 250 at 2% gives 5.
        long fee = b == null ? 0 : (long) Math.floor(amount * Math.max(0, b.transferFee) / 100.0);
        a.add(c.id, -amount);
        to.add(c.id, amount - fee);
        // Only "money" fees go to the bank. For other currencies the recipient still gets amount −
        // fee, and the fee is added nowhere.
        if (b != null && c.main()) fee(b, fee);
        a.log(p.func_70005_c_(), "out", c.id, amount, "→ " + to.code + (fee > 0 ? ", комиссия " + fee : ""));
        to.log(p.func_70005_c_(), "in", c.id, amount - fee, "← " + a.code);
        saveAll();
    }

    /** Добавить/сменить/убрать участника. right = null — убрать. */
    public static void setMember(EntityPlayerMP p, BankAccount a, UUID who, String name, @Nullable String right) {
        // The owner can never be added, changed or removed as a member; that check comes after the
        // rights check.
        need(a, p, 4, "управлять участниками");
        if (who.toString().equals(a.owner)) throw new UiError("Это владелец счёта.");
        Bank b = bank(a.bank);
        // If the account's bank no longer exists, the limit is 10.
        int max = b == null ? 10 : b.maxMembers;
        // A null right or one that levelOf() maps to 0 removes the member and their stored name.
        if (right == null || BankAccount.levelOf(right) == 0) {
            a.members.remove(who.toString());
            a.memberNames.remove(who.toString());
        } else {
            // The limit counts only new members, so an existing member's right can be changed at
            // the limit. Admins may go past it.
            if (!a.members.containsKey(who.toString()) && a.members.size() >= max && !Perms.isAdmin(p)) {
                throw new UiError("Больше " + max + " участников нельзя.");
            }
            a.members.put(who.toString(), right);
            a.memberNames.put(who.toString(), name);
            // Adding any member marks the account as shared; removing members never clears the
            // flag.
            a.shared = true;
        }
        saveAll();
    }

    public static void close(EntityPlayerMP p, BankAccount a) {
        // Only the owner or an admin may close; members cannot, whatever their right.
        if (!Perms.isAdmin(p) && !p.func_110124_au().toString().equals(a.owner)) {
            throw new UiError("Закрыть счёт может только владелец.");
        }
        Bank b = bank(a.bank);
        // Frozen account or frozen bank blocks everyone but admins.
        if (!Perms.isAdmin(p) && (a.frozen || b != null && b.frozen)) {
            throw new UiError("Счёт заморожен администрацией.");
        }
        // The balances are paid out before the account is removed from ACC.
        payOut(a);
        ACC.remove(a.code);
        saveAll();
    }

    // ═════ кредиты ═════

    public static List<Loan> loansOf(UUID player) {
        // Matches the borrower by UUID string, across all banks.
        List<Loan> out = new ArrayList<>();
        for (Loan l : LOAN.values()) if (l.borrower.equals(player.toString())) out.add(l);
        return out;
    }

    public static List<Loan> loansOf(Bank b) {
        List<Loan> out = new ArrayList<>();
        for (Loan l : LOAN.values()) if (l.bank.equals(b.id)) out.add(l);
        return out;
    }

    /** Есть ли у игрока просроченный кредит — на него и действует запрет на новый. */
    public static boolean isDebtor(UUID player) {
        // Only loans marked defaulted count. Missed payments before the due day do not make a
        // debtor.
        for (Loan l : LOAN.values()) {
            if (l.borrower.equals(player.toString()) && l.defaulted) return true;
        }
        return false;
    }

    /** Взять кредит. @throws UiError понятной причиной. @return сам кредит. */
    public static Loan borrow(EntityPlayerMP p, Bank b, long amount, int days) {
        // Loans are refused even for admins when the bank is blocked, unlike open().
        if (!b.loans) throw new UiError("Этот банк не даёт кредиты.");
        String blocked = bankBlocked(b);
        if (blocked != null) throw new UiError("Нельзя: " + blocked + ".");
        if (amount <= 0 || amount > b.loanMax) throw new UiError("Сумма — от 1 до " + Fmt.money(b.loanMax) + ".");
        if (days < 1 || days > b.loanDays) throw new UiError("Срок — от 1 до " + b.loanDays + " дн.");
        // The block on debtors applies only when blockDebtors is enabled.
        if (settings.blockDebtors && isDebtor(p.func_110124_au())) {
            throw new UiError("У тебя просроченный кредит — сначала верни его.");
        }
        // One open loan per borrower per bank. Loans at other banks do not count.
        for (Loan l : loansOf(p.func_110124_au())) if (l.bank.equals(b.id)) {
            throw new UiError("В этом банке уже есть кредит — сначала верни его.");
        }
        // частный банк выдаёт кредит из своего резерва
        if (!b.server()) {
            // A private bank lends from its reserve. The Central bank adds new money with no
            // reserve check.
            if (b.reserve < amount) throw new UiError("У банка нет столько денег в резерве.");
            b.reserve -= amount;
        }
        Loan l = new Loan();
        // The id is the current time in base 36 plus a random number from 0 to 999.
        l.id = Long.toString(System.currentTimeMillis(), 36) + RANDOM.nextInt(1000);
        l.bank = b.id;
        l.borrower = p.func_110124_au().toString();
        l.borrowerName = p.func_70005_c_();
        l.amount = amount;
        l.remaining = amount;
        l.rate = b.loanRate;
        l.created = System.currentTimeMillis();
        l.lastDay = today();
        // dueDay counts in epoch days. Example: borrowing on day D for 7 days gives dueDay D+7.
        l.dueDay = today() + days;
        LOAN.put(l.id, l);
        // деньги — сразу на основной баланс игрока
        EconomyManager.give(p.func_110124_au(), amount);
        // The loan is recorded and the money paid before anything is saved.
        saveAll();
        return l;
    }

    public static void repay(EntityPlayerMP p, Loan l, long amount) {
        // Overpayment is capped at the remaining debt. Example: remaining 300, amount 500 → 300 is
        // charged.
        long pay = Math.min(amount, l.remaining);
        // Zero or negative amounts, or a loan already at zero, end here before any money moves.
        if (pay <= 0) throw new UiError("Нечего возвращать.");
        // The borrower's "money" is debited first; applyPayment() runs only if the debit
        // succeeded.
        if (!EconomyManager.take(p.func_110124_au(), pay)) throw new UiError("Не хватает денег.");
        applyPayment(l, pay);
        saveAll();
    }

    /** Зачесть платёж: уменьшить долг и положить деньги в резерв банка. */
    private static void applyPayment(Loan l, long pay) {
        // Interest makes remaining grow above amount, and paid tracks everything repaid so far.
        l.remaining -= pay;
        l.paid += pay;
        Bank b = bank(l.bank);
        if (b != null && !b.server()) {
            b.reserve += pay;
            // Only the part of paid above the principal is booked as income. Example: amount 1000,
            // paid 950, then a payment of 100 → paid 1050, earned += min(100, 50) = 50.
            if (l.paid > l.amount) b.earned += Math.min(pay, l.paid - l.amount);
        }
        // A fully repaid loan is removed at once. collectLoans() checks for this with
        // LOAN.containsKey after calling this method.
        if (l.remaining <= 0) {
            LOAN.remove(l.id);
            EntityPlayerMP online = PlayerUtil.online(UUID.fromString(l.borrower));
            if (online != null) ChatUtil.send(online, "&aКредит полностью погашен.");
        }
    }

    /**
     * Раз в день: начислить проценты по кредитам и списать очередной платёж с баланса.
     * Долг растёт процентом от остатка, а гасится равными частями до срока.
     */
    private static void collectLoans() {
        // Iterates a copy because applyPayment() may remove loans during the loop.
        long day = today();
        for (Loan l : new ArrayList<>(LOAN.values())) {
            // Loans already handled today are skipped, which keeps a day from being charged twice.
            if (l.lastDay >= day) continue;
            // Catch-up for missed days: lastDay moves to today, and interest is added once for
            // each day that passed.
            long days = day - l.lastDay;
            l.lastDay = day;
            // сложный процент за каждый прошедший день
            for (int i = 0; i < days; i++) {
                // Each day adds rate percent of the current remainder, rounded up. Example: 1000
                // at 2% → 1020 after one day, 1041 after two.
                l.remaining += (long) Math.ceil(l.remaining * l.rate / 100.0);
            }
            // At least 1, so on or after the due day the whole remainder is due at once.
            long left = Math.max(1, l.dueDay - day);
            // A ceiling division spreads the debt evenly over the days left. Example: 1020 with 3
            // days left → 340; 1000 with 3 days left → 334.
            long part = l.remaining / left + (l.remaining % left > 0 ? 1 : 0);
            UUID who;
            // A borrower that is not a UUID is skipped. lastDay and the interest have already been
            // updated.
            try {
                who = UUID.fromString(l.borrower);
            } catch (IllegalArgumentException ignore) {
                continue;
            }
            // Takes whatever the borrower has, up to the day's part. A partial payment is applied,
            // and the day still counts as missed.
            long can = Math.min(part, EconomyManager.get(who));
            if (can > 0 && EconomyManager.take(who, can)) applyPayment(l, can);
            // Checking containsKey first means a loan repaid in full by this payment is not marked
            // as missed.
            if (LOAN.containsKey(l.id) && can < part) {
                l.missed++;
                // A missed payment marks the loan defaulted only on or after its due day. The flag
                // is never cleared here.
                if (day >= l.dueDay) l.defaulted = true;
                EntityPlayerMP p = PlayerUtil.online(who);
                if (p != null) ChatUtil.send(p, "&cНе хватило денег на платёж по кредиту. Долг: "
                        + Fmt.money(l.remaining) + (l.defaulted ? " &4(просрочен)" : ""));
            }
            // Set for every loan processed, since lastDay and remaining changed even when nothing
            // was paid.
            dirty = true;
        }
    }

    // ═════ проценты ═════

    public static long today() {
        // Day number from the server's local date, shared by interest, loans and the online
        // records.
        return LocalDate.now().toEpochDay();
    }

    /**
     * Раз в день — проценты по счетам с настройками их банка. Частный банк
     * платит из своего резерва и не больше, чем в нём есть.
     */
    private static void payInterest() {
        // With banks switched off, interestDay is not advanced, so accounts are not marked as paid
        // for that day.
        if (!settings.enabled) return;
        long day = today();
        boolean any = false;
        for (BankAccount a : ACC.values()) {
            if (a.interestDay >= day) continue; // уже платили сегодня
            // Advanced before the other checks, so skipped accounts are not tried again the same
            // day. Missed days are not caught up; one run pays one day's interest.
            a.interestDay = day;
            any = true;
            Bank b = bank(a.bank);
            // Frozen accounts or banks, missing banks and banks with no interest get nothing for
            // the day.
            if (a.frozen || b == null || b.frozen || b.interestPercent <= 0) continue;
            if (b.interestOnlyOnline) {
                // Uses the owner's last day in seen. Being online yesterday or today counts; an
                // owner never recorded gets nothing.
                Long last = seen.get(a.owner);
                if (last == null || last < day - 1) continue; // не был онлайн ни вчера, ни сегодня — не начисляем
            }
            // Interest is paid only on "money" balances.
            long base = a.balance("money");
            // Example: balance 5000, interestCap 2000, 0.3% → floor(6.0) = 6. A cap of 0 means no
            // cap.
            if (b.interestCap > 0) base = Math.min(base, b.interestCap);
            long pay = (long) Math.floor(base * b.interestPercent / 100.0);
            if (!b.server()) {
                // A private bank pays no more than its reserve, and with a reserve of 0 nothing is
                // paid. The Central bank creates the interest.
                pay = Math.min(pay, b.reserve); // банк не выдаст больше, чем у него есть
                b.reserve -= pay;
                b.paidInterest += pay;
            }
            // Amounts that round down to 0 are not credited or logged.
            if (pay <= 0) continue;
            a.add("money", pay);
            a.interestTotal += pay;
            a.log("банк", "interest", "money", pay, b.interestPercent + "%");
        }
        if (any) dirty = true;
    }

    public static String kindTitle(String kind) {
        // A null kind is switched on as "", so it falls to the default branch.
        switch (kind == null ? "" : kind) {
            case "deposit": return "&aвнесено";
            case "withdraw": return "&eснято";
            case "in": return "&aперевод";
            case "out": return "&cперевод";
            case "interest": return "&bпроценты";
            case "open": return "&7открыт";
            // Unknown kinds are shown in grey with the raw text.
            default: return "&7" + kind;
        }
    }

    // Обрезка строки до n символов.
    static final class UiCut {
        /**
         * Cuts by UTF-16 code units, so a surrogate pair can be split at the boundary. A null
         * string throws.
         */
        static String cut(String s, int n) {
            return s.length() > n ? s.substring(0, n) : s;
        }
    }
}
