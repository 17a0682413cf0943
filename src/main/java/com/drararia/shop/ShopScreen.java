/*
 * Builds a server shop screen with tabs for the auction, the player's profile, buy orders, money
 * history, online players, the buyer price list and admin tools. On each build call, build checks
 * the current tab against the player's rights, draws the shared tab bar, side buttons and balance
 * status, then hands off to exactly one tab builder. Buttons run their callbacks later and change
 * instance fields such as tab, filters and drafts, which the next build reads. A callback reports
 * failure by throwing UiError and success through toast. Before calling a manager, these callbacks
 * recheck the rights and settings that can change between build and click.
 */
package com.drararia.shop;

import com.drararia.auction.AuctionManager;
import com.drararia.auction.Listing;
import com.drararia.backup.BackupManager;
import com.drararia.config.EcoConfig;
import com.drararia.economy.EconomyManager;
import com.drararia.economy.MoneyRequestsScreen;
import com.drararia.economy.Orders;
import com.drararia.economy.PlayerStats;
import com.drararia.economy.StatsStore;
import com.drararia.extra.ExtraConfig;
import com.drararia.extra.ExtraStore;
import com.drararia.extra.Ranks;
import com.drararia.extra.Salary;
import com.drararia.minigame.RaceScreen;
import com.drararia.network.PacketHandler;
import com.drararia.role.Role;
import com.drararia.role.RoleManager;
import com.drararia.server.ItemBlacklist;
import com.drararia.server.LagReport;
import com.drararia.server.PlaytimeRewards;
import com.drararia.server.RestartScheduler;
import com.drararia.server.ServerServices;
import com.drararia.subworld.menu.WorldsScreen;
import com.drararia.trade.TradeManager;
import com.drararia.ui.Ui;
import com.drararia.ui.UiError;
import com.drararia.ui.UiIcons;
import com.drararia.ui.UiScreen;
import com.drararia.ui.UiUtil;
import com.drararia.util.ChatUtil;
import com.drararia.util.Fmt;
import com.drararia.util.ItemKey;
import com.drararia.util.Perms;
import com.drararia.util.PlayerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;

/**
 * Экран магазина сервера с вкладками: аукцион, профиль игрока, заказы,
 * история операций, игроки и, по праву, прайс-лист скупщика и инструменты админа
 * ({@link Ui}).
 */
public class ShopScreen extends UiScreen {

    /** Сколько строк списка максимум показываем за раз. */
    private static final int MAX_ROWS = 150;
    /** Покупки от этой суммы требуют подтверждения. */
    private static final long CONFIRM_FROM = 1000L;

    /**
     * The constant order here differs from the numeric ids that parseTab accepts, so ordinal()
     * cannot stand in for those ids.
     */
    public enum Tab { AUCTION, PROFILE, ORDERS, HISTORY, PLAYERS, PRICES, SERVER }

    /**
     * The tab currently shown. Tab buttons change it, and build may force it back to AUCTION when
     * the player lacks the right for PRICES or SERVER.
     */
    private Tab tab;

    /**
     * Auction filter. When true, buildAuction skips listings whose seller is not this player, and
     * the side button flips it.
     */
    private boolean onlyMine;

    /** Черновик нового заказа. */
    private int orderCount = 64;
    /**
     * Price per item for the order draft. The input clamps it to at least 0, and a successful
     * order resets it to 0 while orderCount is kept.
     */
    private long orderPrice;
    /** Вкладка «Заказы»: показывать только свои. */
    private boolean ordersMine;

    /** Отправляемая сумма перевода во вкладке «Игроки». */
    private long payAmount;
    /** Черновик объявления. */
    private String announce = "";

    /**
     * Черновик правки позиции прайса: редактируется копия, а не живой объект,
     * пока не нажато «Сохранить».
     */
    private ShopEntry draft;
    /**
     * True when the draft was created from the held item and has no matching entry in the shop
     * yet. It hides the Delete footer and changes the editor header.
     */
    private boolean draftNew;

    /**
     * A null tab falls back to AUCTION, so the tab field is never null and the switches in
     * refreshSeconds and build always find a value.
     */
    public ShopScreen(EntityPlayerMP player, Tab tab) {
        super(player);
        this.tab = tab == null ? Tab.AUCTION : tab;
    }

    /** Открыть магазин на нужной вкладке, предварительно отправив игроку прайс и его состояние. */
    public static void open(EntityPlayerMP player, Tab tab) {
        // The price list and player state go out before the screen opens, so the client already
        // holds that data when the first build is shown.
        PacketHandler.sendShopList(player);
        PacketHandler.sendPlayerState(player);
        new ShopScreen(player, tab).open();
    }

    /** Открыть по строковому имени вкладки или её числовому id. */
    public static void open(EntityPlayerMP player, String tabName) {
        // parseTab never returns null, so this always reaches the Tab overload with a real value.
        open(player, parseTab(tabName));
    }

    /**
     * Maps a name to a tab. Empty, null and unknown names give AUCTION. The numeric ids are not
     * enum ordinals: "2" gives PLAYERS, whose ordinal is 4. Any other text is upper-cased, so
     * "orders" gives ORDERS, and "xyz" makes valueOf throw, which also ends in AUCTION.
     */
    public static Tab parseTab(String name) {
        if (name == null || name.isEmpty()) return Tab.AUCTION;
        switch (name) {
            case "0": return Tab.AUCTION;
            case "1": return Tab.PROFILE;
            case "2": return Tab.PLAYERS;
            case "3": return Tab.PRICES;
            case "4": return Tab.SERVER;
            default:
                try {
                    // Locale.ROOT keeps upper-casing independent of the server's default locale,
                    // so names with "i" map the same way on every machine.
                    return Tab.valueOf(name.toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException ignored) {
                    return Tab.AUCTION;
                }
        }
    }

    /**
     * Evaluated again on every call instead of cached, so a change in rights shows up on the next
     * build or click.
     */
    private boolean admin() {
        return Perms.isAdmin(player);
    }

    /** Имеет ли игрок право трогать прайс-лист скупщика. */
    private boolean canEditPrices() {
        return admin() || Perms.has(player, "drararia.shop.edit");
    }

    /**
     * The UUID used as the key for every per-player lookup on this screen: balance, stats, orders,
     * roles and history.
     */
    private UUID me() {
        return player.func_110124_au();
    }

    /**
     * Returns an interval for whichever tab is current when it is called. AUCTION, PLAYERS and
     * ORDERS share 5, SERVER gets 10, and PROFILE, HISTORY and PRICES fall through to 0.
     */
    @Override
    protected int refreshSeconds() {
        switch (tab) {
            case AUCTION:
            case PLAYERS:
            case ORDERS:
                return 5;
            case SERVER:
                return 10;
            default:
                return 0;
        }
    }

    /**
     * The rights check runs before the tab bar is drawn. A player who opened PRICES or SERVER
     * through parseTab without the right, or who lost it while the screen was open, therefore
     * lands on the auction. ORDERS is not reset when orders are disabled; buildOrders shows a
     * notice instead.
     */
    @Override
    protected void build(Ui ui) {
        // Вкладки PRICES/SERVER для игрока без прав недоступны.
        if ((tab == Tab.PRICES && !canEditPrices()) || (tab == Tab.SERVER && !admin())) {
            tab = Tab.AUCTION;
        }
        // Черновик правки живёт только на вкладке цен.
        if (tab != Tab.PRICES) {
            // Leaving the prices tab throws away an unsaved draft, so coming back shows the list
            // and not a stale editor.
            draft = null;
        }

        ui.title("Магазин").icon(UiIcons.auction());
        // Each tab callback only assigns the field. The switch at the end of the next build picks
        // the matching builder.
        ui.tab("Аукцион", UiIcons.auction(), tab == Tab.AUCTION, () -> tab = Tab.AUCTION);
        ui.tab("Профиль", UiIcons.profile(), tab == Tab.PROFILE, () -> tab = Tab.PROFILE);
        if (ExtraConfig.ordersEnabled)
            ui.tab("Заказы", UiIcons.orders(), tab == Tab.ORDERS, () -> tab = Tab.ORDERS);
        ui.tab("История", UiIcons.history(), tab == Tab.HISTORY, () -> tab = Tab.HISTORY);
        ui.tab("Игроки", UiIcons.players(), tab == Tab.PLAYERS, () -> tab = Tab.PLAYERS);
        if (canEditPrices())
            ui.tab("Цены скупщика", UiIcons.prices(), tab == Tab.PRICES, () -> tab = Tab.PRICES);
        if (admin())
            ui.tab("Сервер", UiIcons.server(), tab == Tab.SERVER, () -> tab = Tab.SERVER);

        ui.sideLabel("&8Ещё");
        ui.sideButton("Просьбы о деньгах", UiIcons.money(), 0,
                () -> new MoneyRequestsScreen(player).open());
        ui.sideButton("Миры", UiIcons.planet(), 0, () -> WorldsScreen.open(player));
        ui.sideButton("Квестовая гонка", UiIcons.race(), 4, () -> RaceScreen.open(player));

        // The balance is read fresh on every build, so the status line follows transfers and
        // purchases made in callbacks.
        long balance = EconomyManager.get(me());
        String status = "&7Баланс: &6" + Fmt.money(balance);
        // The open-order count is appended only when positive, so players with no orders see just
        // the balance.
        int myOrders = Orders.openCount(me());
        if (myOrders > 0) status += " &8· &7заказов: &f" + myOrders;
        ui.status(status);

        // Any tab not named here, which means AUCTION, falls to the default branch.
        switch (tab) {
            case PROFILE:
                ui.subtitle("твоя статистика и награды");
                buildProfile(ui);
                break;
            case PLAYERS:
                ui.subtitle("обмен и переводы");
                buildPlayers(ui);
                break;
            case HISTORY:
                ui.subtitle("последние операции с деньгами");
                buildHistory(ui);
                break;
            case ORDERS:
                ui.subtitle("купить вещи у игроков или сдать свои");
                buildOrders(ui);
                break;
            case PRICES:
                ui.subtitle("что принимает скупщик и почём");
                buildPrices(ui);
                break;
            case SERVER:
                ui.subtitle("инструменты админа");
                buildServer(ui);
                break;
            default:
                ui.subtitle("лоты игроков");
                buildAuction(ui);
                break;
        }
    }

    // ----------------------------------------------------------------- Аукцион

    private void buildAuction(Ui ui) {
        // With the auction disabled, only the notice is drawn: no side filter, search or rows.
        if (!EcoConfig.auctionEnabled) {
            ui.note(3, "Аукцион отключён на сервере.");
            return;
        }

        String own = me().toString();
        // Copying into a new list lets the own-lot count and the row loop below walk the same set
        // of listings.
        List<Listing> all = new ArrayList<>(AuctionManager.all());
        int mine = 0;
        // Sellers are compared as UUID strings, so the count covers only lots whose seller field
        // equals this player's UUID text.
        for (Listing l : all) if (own.equals(l.seller)) mine++;

        ui.sideLabel("&8Аукцион");
        // The label shows the count of own lots only while the full list is shown. Once filtered,
        // the button offers the way back.
        ui.sideButton(onlyMine ? "Все лоты" : "Мои лоты (" + mine + ")", UiIcons.hourglass(),
                onlyMine ? 1 : 0, () -> onlyMine = !onlyMine);

        ui.search("поиск по предмету или продавцу");
        ui.header(onlyMine ? "Мои лоты" : "Лоты", Integer.toString(onlyMine ? mine : all.size()));

        ui.text("&8Выставить лот — через склад-продавец (блок). "
                + "Купленное сразу попадает в инвентарь"
                + (EcoConfig.auctionTaxPercent > 0.0
                        ? ", с продавца берётся комиссия " + Fmt.price(EcoConfig.auctionTaxPercent) + "%." : "."));

        // shown counts rows as they are added. The 151st matching lot triggers the notice and
        // stops the loop, so at most MAX_ROWS rows appear.
        int shown = 0;
        boolean isAdmin = admin();
        long balance = EconomyManager.get(me());
        for (Listing l : all) {
            boolean ownLot = own.equals(l.seller);
            if (onlyMine && !ownLot) continue;
            // The post-increment means rows 1 to 150 pass this check and the next lot makes it
            // true.
            if (shown++ >= MAX_ROWS) {
                ui.note(4, "Показаны первые " + MAX_ROWS + " лотов — уточни поиском.");
                break;
            }

            ItemStack icon = l.stack();
            Ui.Row row = ui.row(icon, "&f" + l.displayName())
                    .line("&7x" + l.count + " &8· &7продаёт &e" + l.sellerName)
                    .chip(Fmt.price(l.pricePerItem) + "/шт", 2)
                    .highlight(ownLot);

            // Sellers and admins can withdraw a lot. The callback asks admin() again at click
            // time, not the isAdmin snapshot.
            if (ownLot || isAdmin) {
                row.button("Снять", 3, () -> {
                    // A false result covers both a lot that is already gone and one this player
                    // may not cancel. Both give the same error.
                    if (!AuctionManager.cancel(player, l.id, admin()))
                        throw new UiError("Лот не найден или он не твой.");
                    toast("Лот снят, товар вернулся на склад или в почту.");
                }).confirm("Снять лот &f" + l.displayName() + " x" + l.count + "&f?");
            }
            // No buy buttons on one's own lots, which matches the OWN_LISTING status that buy also
            // handles.
            if (!ownLot) {
                addBuy(row, l, 1, balance);
                if (l.count >= 16) addBuy(row, l, 16, balance);
                // Полный стак — иногда не 1 и не 16, а именно макс. размер.
                int stack = Math.min(l.count, Math.max(1, icon.func_77976_d()));
                // Example: count 10 with icon.func_77976_d() at 64 gives stack 10 and adds "x10".
                // Count 40 with 16 gives stack 16, which is skipped because "x16" was already
                // added. Count 1 gives 1 and nothing extra.
                if (stack > 1 && stack != 16) addBuy(row, l, stack, balance);
            }
        }

        // Uses the counter instead of all.isEmpty(), so the filtered view also reports an empty
        // result.
        if (shown == 0) ui.text(onlyMine ? "&8У тебя нет лотов." : "&8Лотов пока нет.");
    }

    /** Кнопка покупки «x N» с итоговой ценой. */
    private void addBuy(Ui.Row row, Listing l, int n, long balance) {
        // The style compares this total with the balance read once at build time, so it can lag
        // until the next rebuild. The purchase itself is checked by AuctionManager.buy.
        long total = l.totalPrice(n);
        Ui.Button b = row.button("x" + n, total <= balance ? 2 : 0, () -> buy(l.id, n))
                .tip("&7Купить &f" + n + " шт", "&7Итого: &6" + Fmt.money(total));
        // Single-item buys under CONFIRM_FROM skip the prompt. A total of 999 for x1 buys on
        // click, 1000 asks first, and every multi-item buy asks.
        if (total >= CONFIRM_FROM || n > 1) {
            b.confirm("Купить &f" + l.displayName() + " x" + n + " &fза &6" + Fmt.money(total) + "&f?");
        }
    }

    /** Реализация покупки с проверкой результата. */
    private void buy(long id, int n) {
        // Only the listing id and count travel into the manager, so price and availability are
        // judged at click time, not from the row drawn earlier.
        AuctionManager.Result r = AuctionManager.buy(player, id, n);
        // State is pushed before the outcome is inspected, so the client balance is refreshed even
        // when a case below throws.
        PacketHandler.sendPlayerState(player);
        switch (r.status) {
            case OK:
                toast("Куплено: " + r.itemName + " x" + r.count + " за " + Fmt.money(r.price));
                break;
            case NO_MONEY:
                throw new UiError("Не хватает денег: нужно " + Fmt.money(r.price) + ".");
            case OWN_LISTING:
                throw new UiError("Это твой собственный лот.");
            case DISABLED:
                throw new UiError("Аукцион отключён.");
            // Every status not listed above, including any added later to Result, is reported as
            // the lot being gone.
            default:
                throw new UiError("Лот уже разобрали.");
        }
    }

    // ----------------------------------------------------------------- Профиль

    private void buildProfile(Ui ui) {
        UUID id = me();
        PlayerStats stats = StatsStore.get(id);
        long now = System.currentTimeMillis();
        // Compares whole days since the epoch in UTC. At now = 172,800,000 ms the day number is 2,
        // so a stored lastDailyDay of 2 means already claimed and 1 means ready.
        boolean dailyReady = stats.lastDailyDay != (now / 86_400_000L);

        ui.header("Деньги");
        ui.row(UiIcons.money(), "&fБаланс: &6" + Fmt.money(EconomyManager.get(id)))
                .line("&7Заработано всего: &a" + Fmt.money(stats.totalEarned))
                .line("&7Потрачено всего: &c" + Fmt.money(stats.totalSpent));

        // The pending row and its button appear only when there is something to collect.
        long pending = EconomyManager.pendingOf(id);
        if (pending > 0) {
            ui.row(new ItemStack(Items.field_151121_aF), "&fОжидает зачисления: &6" + Fmt.money(pending))
                    .line("&7Деньги, пришедшие, пока ты был не в сети")
                    .button("Забрать", 2, () -> {
                        // Pending money is credited first, then the client state is resent so the
                        // shown balance includes it.
                        EconomyManager.flushPending(player);
                        PacketHandler.sendPlayerState(player);
                        toast("Зачислено.");
                    });
        }

        ui.header("Время и награды");
        ui.row(UiIcons.hourglass(), "&fВ игре: &e" + Fmt.duration(stats.playtimeMillis))
                .line("&7Серия ежедневных наград: &f" + stats.dailyStreak)
                .chip(dailyReady ? "награда ждёт" : "получена", dailyReady ? 2 : 0);

        String next = Ranks.describeNext(id);
        if (next != null) ui.row(UiIcons.role(), "&fСледующее звание: &e" + next);

        // salary[0] is the amount and salary[1] the period passed to Fmt.minutes after a cast to
        // int. A null array hides the whole row.
        long[] salary = Salary.best(id);
        if (salary != null) {
            // untilNext is clamped at 0, so an overdue payment shows a zero duration instead of a
            // negative one.
            ui.row(UiIcons.money(), "&fЗарплата: &6" + Fmt.money(salary[0])
                            + " &7каждые " + Fmt.minutes((int) salary[1]))
                    .line("&7За роль &f" + Salary.bestRole(id) + "&7, до выплаты &f"
                            + Fmt.duration(Math.max(0, Salary.untilNext(id))))
                    .line("&8Выплачивается на баланс");
        }

        List<Role> roles = RoleManager.rolesOf(id);
        ui.header("Роли", Integer.toString(roles.size()));
        if (roles.isEmpty()) ui.text("&8Ролей нет.");
        for (Role r : roles) ui.row(UiIcons.role(), r.title());

        ui.header("Подсказки");
        ui.text("&7Продать вещи — терминал-скупщик. Выставить на аукцион — склад-продавец. "
                + "Обмен с игроком — вкладка «Игроки».");

        // Ежедневная награда — кнопка в подвале.
        ui.footer(dailyReady ? "Забрать ежедневную награду" : "Награда уже получена",
                dailyReady ? 2 : 0, () -> {
                    // The claim result is a code: -2 means rewards are off, -1 means already
                    // claimed today, 0 shows a plain success message and a positive value is the
                    // money paid out. The footer is also disabled when not ready, but the callback
                    // still handles -1.
                    long got = PlaytimeRewards.claimDaily(player);
                    if (got == -2) throw new UiError("Ежедневные награды отключены.");
                    if (got == -1) throw new UiError("Сегодня награда уже получена.");
                    toast(got > 0 ? "Ежедневная награда: " + Fmt.money(got) : "Награда получена.");
                })
                .disabled(!dailyReady);
    }

    // ----------------------------------------------------------------- Заказы

    private void buildOrders(Ui ui) {
        if (!ExtraConfig.ordersEnabled) {
            ui.note(3, "Заказы отключены на сервере.");
            return;
        }
        UUID id = me();
        // Own orders are fetched before the filter is applied, so the side button can show their
        // count in both views.
        List<Orders.Order> mine = Orders.of(id);

        ui.sideLabel("&8Заказы");
        ui.sideButton(ordersMine ? "Все заказы" : "Мои заказы (" + mine.size() + ")",
                UiIcons.history(), ordersMine ? 1 : 0, () -> ordersMine = !ordersMine);

        ui.search("поиск по предмету или заказчику");

        // The form for a new order is drawn only in the full view. In "mine" view the screen lists
        // just the player's own orders.
        if (!ordersMine) {
            ui.header("Новый заказ");
            ItemStack held = player.func_184614_ca();
            ui.text(held.func_190926_b()
                    ? "&7Возьми в руку предмет, который хочешь купить, — он станет образцом."
                    : "&7Образец: &f" + held.func_82833_r()
                    + (held.func_77958_k() > 0 ? " &8(износ не важен)" : ""));
            // Orders accept 1 to 2304 items. The setter casts the entered long to int, and the
            // range given to ui.number bounds the value.
            ui.number("Сколько штук", "От 1 до 2304",
                    orderCount, 1, 2304, v -> orderCount = (int) v);
            ui.money("Цена за штуку",
                    "Деньги за весь заказ спишутся сразу и будут лежать в заказе",
                    orderPrice, v -> orderPrice = Math.max(0, v));

            // The total shown on the button and in the prompt, such as price 10 × 64 = 640. max(1,
            // …) keeps it from being zero or negative if orderCount ever drops below 1.
            long total = orderPrice * Math.max(1, orderCount);
            ui.buttons().add(orderPrice > 0 ? "Заказать за " + Fmt.money(total) : "Заказать", 2, () -> {
                // The held item is read again at click time, so the sample is whatever is in hand
                // when the button is pressed.
                String err = Orders.create(player, player.func_184614_ca(), orderCount, orderPrice);
                if (err != null) throw new UiError(err);
                // Clearing the price makes the next order start from an unpriced draft, which
                // keeps the button disabled until a new price is entered.
                orderPrice = 0;
                toast("Заказ создан. Деньги лежат в заказе, несданное вернётся через "
                        + ExtraConfig.ordersDays + " дн.");
            }).disabled(held.func_190926_b() || orderPrice <= 0)
                    .confirm("Заказать &f" + orderCount + "× " + (held.func_190926_b() ? "?" : held.func_82833_r())
                            + " &fпо &6" + Fmt.money(orderPrice)
                            + " &f(всего &6" + Fmt.money(total) + "&f)?");
        }

        // Свои заказы: тут забирают сданное и закрывают заказ.
        if (!mine.isEmpty()) {
            ui.header("Мои заказы", Integer.toString(mine.size()));
            for (Orders.Order o : mine) {
                // The number of delivered items waiting for the owner. A positive value adds the
                // chip, the Collect button and the highlight.
                int ready = o.readyCount();
                Ui.Row row = ui.row(o.icon(), "&f" + o.itemName + " &7× " + o.want)
                        .line("&7Сдано: &f" + o.filled + "/" + o.want
                                + " &8· &7по &6" + Fmt.money(o.price)
                                + " &8· &7в заказе &6" + Fmt.money(o.escrow))
                        .line(o.closed ? "&8закрыт"
                                : "&8закроется через " + Fmt.duration(Math.max(0, o.expires - System.currentTimeMillis())))
                        .highlight(ready > 0);
                if (ready > 0) {
                    row.chip("забрать " + ready, 2);
                    row.button("Забрать", 2, () -> {
                        int n = Orders.collect(player, o.id);
                        toast("Получено: " + n + "× " + o.itemName);
                    });
                }
                // Closed orders stay listed, so items delivered earlier can still be collected,
                // but they lose the Close button.
                if (!o.closed) {
                    row.button("Закрыть", 3, () -> {
                        try {
                            // The false flag marks a close by the owner. The admin path below
                            // passes true. IllegalStateException messages are shown to the player
                            // unchanged.
                            Orders.cancel(player, o.id, false);
                        } catch (IllegalStateException ex) {
                            throw new UiError(ex.getMessage());
                        }
                        PacketHandler.sendPlayerState(player);
                        toast("Заказ закрыт, залог вернулся.");
                    }).confirm("Закрыть заказ? Несданное — &6" + Fmt.money(o.escrow) + " &fвернётся на баланс.");
                }
            }
        }

        // Everything after this is the shared list of other players' orders, which the "mine" view
        // hides.
        if (ordersMine) return;

        // Все открытые заказы — можно сразу сдать, если чего-то хватает в инвентаре.
        List<Orders.Order> all = Orders.open();
        ui.header("Заказы игроков", Integer.toString(all.size()));
        ui.text("&8Сдай вещи из инвентаря — деньги придут сразу. "
                + "Новых денег заказы не создают: платит заказчик.");

        int shown = 0;
        boolean admin = admin();
        for (Orders.Order o : all) {
            // Own orders are skipped by string comparison of UUIDs, and skipped orders do not
            // count towards MAX_ROWS.
            if (o.owner.equals(id.toString())) continue;
            if (shown++ >= MAX_ROWS) {
                ui.note(4, "Показаны первые " + MAX_ROWS + " заказов — уточни поиском.");
                break;
            }
            // Counted per row at build time. The row shows what could be handed in now, while
            // fulfil counts again at click time.
            int have = Orders.countIn(player, o);
            // Example: 30 still needed and 50 held gives can = 30 and a button reading "Сдать 30
            // за" price × 30. Holding none disables the button.
            int can = Math.min(have, o.left());
            Ui.Row row = ui.row(o.icon(), "&f" + o.itemName + " &7— нужно ещё &f" + o.left())
                    .line("&7Заказчик: &e" + o.ownerName + " &8· &7у тебя: &f" + have)
                    .chip(Fmt.money(o.price) + "/шт", 2)
                    .highlight(can > 0);
            row.button(can > 0 ? "Сдать " + can + " за " + Fmt.money(o.price * can) : "Сдать",
                    can > 0 ? 2 : 0, () -> {
                        try {
                            // Integer.MAX_VALUE passes no cap of its own, so Orders decides how
                            // many to take from stock and need. r[0] is the count taken and r[1]
                            // the money paid.
                            long[] r = Orders.fulfil(player, o.id, Integer.MAX_VALUE);
                            toast("Сдано " + r[0] + "× " + o.itemName + ", получено " + Fmt.money(r[1]));
                        } catch (IllegalStateException ex) {
                            throw new UiError(ex.getMessage());
                        }
                    }).disabled(can <= 0);
            if (admin) {
                row.button("Снять", 3, () -> {
                    try {
                        // The true flag closes someone else's order. The prompt says the escrow
                        // goes back to its owner.
                        Orders.cancel(player, o.id, true);
                    } catch (IllegalStateException ex) {
                        throw new UiError(ex.getMessage());
                    }
                    toast("Заказ закрыт, залог вернулся заказчику.");
                }).confirm("Закрыть чужой заказ (залог вернётся заказчику)?");
            }
        }
        if (shown == 0) ui.text("&8Чужих заказов пока нет.");
    }

    // ------------------------------------------------------------ История

    private void buildHistory(Ui ui) {
        // peek can return null for a player with no stored data, and the list then stays empty.
        ExtraStore.Data d = ExtraStore.peek(me());
        List<ExtraStore.Tx> list = new ArrayList<>();
        // The history is copied while holding the lock on the data object, and the rows are built
        // from the copy after the lock is released.
        if (d != null) synchronized (d) {
            list.addAll(d.history);
        }

        ui.search("поиск по подписи");
        ui.header("Операции", Integer.toString(list.size()));
        if (list.isEmpty()) {
            ui.text("&8Операций пока нет.");
            return;
        }

        // Positive amounts add to incoming and negative ones are subtracted into outgoing. +500,
        // -200 and +100 give in 600 and out 200. A zero amount adds nothing to either.
        long inTotal = 0, outTotal = 0;
        for (ExtraStore.Tx t : list) {
            if (t.amount > 0) inTotal += t.amount;
            else outTotal -= t.amount;
        }
        ui.text("&7Пришло: &a+" + Fmt.money(inTotal) + " &8· &7ушло: &c-" + Fmt.money(outTotal));

        // Свежие сверху, как в любой ленте.
        for (int i = list.size() - 1; i >= 0; i--) {
            ExtraStore.Tx t = list.get(i);
            boolean plus = t.amount > 0;
            // The sign picks both the icon and the prefix, and Math.abs keeps Fmt.money away from
            // negative numbers.
            ui.row(new ItemStack(plus ? Items.field_151074_bl : Items.field_151137_ax),
                            (plus ? "&a+" : "&c-") + Fmt.money(Math.abs(t.amount)))
                    .line("&f" + (t.note == null || t.note.isEmpty() ? "без подписи" : t.note))
                    .line("&8" + Fmt.timestamp(t.time));
        }
    }

    // ------------------------------------------------------- Игроки и обмен

    private void buildPlayers(Ui ui) {
        List<EntityPlayerMP> online = PlayerUtil.allOnline();
        // Trading needs both the server switch and the player's permission. Either one missing
        // hides every Обмен button.
        boolean canTrade = EcoConfig.tradeEnabled && Perms.has(player, "drararia.trade");

        ui.search("поиск по нику");

        // The amount field and the per-row Перевести buttons share this switch, and pay checks it
        // again when clicked.
        if (EcoConfig.allowPayCommand) {
            ui.money("Сумма перевода", "Минимум " + Fmt.money(EcoConfig.payMinAmount)
                            + (EcoConfig.payTaxPercent > 0.0 ? ", комиссия " + Fmt.price(EcoConfig.payTaxPercent) + "%" : ""),
                    payAmount, v -> payAmount = Math.max(0, v));
        }

        // The header excludes the viewer. max(0, …) keeps it at 0 if the online list is ever
        // empty.
        ui.header("В сети", Integer.toString(Math.max(0, online.size() - 1)));
        int shown = 0;
        for (EntityPlayerMP p : online) {
            // The viewer is skipped by reference identity with this screen's player object.
            if (p == player) continue;
            shown++;
            String name = p.func_70005_c_();
            UUID uuid = p.func_110124_au();

            List<Role> roles = RoleManager.rolesOf(uuid);
            StringBuilder rs = new StringBuilder();
            for (Role r : roles) {
                if (rs.length() > 0) rs.append("&7, ");
                rs.append(r.title());
            }

            Ui.Row row = ui.row(new ItemStack(Items.field_151144_bL, 1, 3), "&f" + name)
                    .line(rs.length() > 0 ? "&7" + rs : "&8без ролей");

            if (canTrade) {
                row.button("Обмен", 1, () -> {
                    // The target is looked up again by UUID at click time, because the player
                    // shown may have logged off since the build.
                    EntityPlayerMP target = PlayerUtil.online(uuid);
                    if (target == null) throw new UiError(name + " уже не в сети.");
                    TradeManager.sendRequest(player, target);
                    toast("Запрос на обмен отправлен (если игрок рядом) — смотри чат.");
                });
            }
            if (EcoConfig.allowPayCommand) {
                // The amount shown in the prompt is the one at build time. pay reads payAmount
                // again when it runs.
                row.button("Перевести", 2, () -> pay(uuid, name))
                        .disabled(payAmount <= 0)
                        .confirm("Перевести &e" + name + " &6" + Fmt.money(payAmount) + "&f?");
            }
        }
        if (shown == 0) ui.text("&8Кроме тебя никого нет.");

        // Up to five balances. Only first place gets a different icon, and the viewer's own entry
        // is highlighted.
        List<Map.Entry<UUID, Long>> top = EconomyManager.top(5);
        if (!top.isEmpty()) {
            ui.header("Самые богатые");
            int place = 1;
            for (Map.Entry<UUID, Long> e : top) {
                // place++ inside the text numbers the rows 1 to 5 and also decides the icon of the
                // first row.
                ui.row(new ItemStack(place == 1 ? Items.field_151043_k : Items.field_151074_bl),
                                "&e" + (place++) + ". &f" + PlayerUtil.nameOf(e.getKey()))
                        .chip(Fmt.money(e.getValue()), 4)
                        .highlight(e.getKey().equals(me()));
            }
        }
    }

    /** Перевод с проверкой баланса и уведомлением адресата. */
    private void pay(UUID to, String name) {
        // Rechecked because the setting can change between drawing the button and clicking it.
        if (!EcoConfig.allowPayCommand) throw new UiError("Переводы отключены на сервере.");
        // The field is read once into a local, so every check and the transfer use the same value.
        long amount = payAmount;
        if (amount <= 0) throw new UiError("Впиши сумму перевода.");
        if (amount < EcoConfig.payMinAmount) {
            throw new UiError("Минимальная сумма перевода: " + Fmt.money(EcoConfig.payMinAmount));
        }

        // A negative result means the transfer failed for lack of funds. Otherwise the result is
        // what the recipient got after any fee.
        long received = EconomyManager.transfer(me(), to, amount);
        // The error names the gross amount asked for, not the net sum.
        if (received < 0) throw new UiError("Не хватает денег: нужно " + Fmt.money(amount));

        // Offline recipients get no chat message or state update here. The profile's pending-money
        // row covers money that arrives while the player is away.
        EntityPlayerMP target = PlayerUtil.online(to);
        if (target != null) {
            ChatUtil.send(target, "&aПолучено от &f" + player.func_70005_c_()
                    + "&a: &e" + Fmt.money(received));
            PacketHandler.sendPlayerState(target);
        }
        PacketHandler.sendPlayerState(player);
        // Reset only after a successful transfer, so a failed attempt keeps the entered amount for
        // another try.
        payAmount = 0;
        // The fee is derived from the difference: 1000 sent with 950 received shows a commission
        // of 50. With no difference, nothing extra is added.
        toast("Переведено " + name + ": " + Fmt.money(received)
                + (received < amount ? " (комиссия " + Fmt.money(amount - received) + ")" : ""));
    }

    // ----------------------------------------------------------------- Цены

    private void buildPrices(Ui ui) {
        // The list depends on the player, and isGlobal and scopeName below tell whether it is the
        // global one or a per-world scope.
        ShopList shop = ShopList.forPlayer(player);

        // While a draft exists, the editor replaces the whole list view, including search and
        // buttons.
        if (draft != null) {
            buildPriceEdit(ui, shop);
            return;
        }

        ui.search("поиск по предмету или категории");
        if (!shop.isGlobal()) ui.note(5, "Прайс этого подмира: " + shop.scopeName());

        Ui.Buttons b = ui.buttons();
        // Opens the editor only. Nothing is written until Сохранить is pressed in the editor.
        b.add("Добавить из руки", 2, () -> {
            ItemStack held = player.func_184614_ca();
            if (held.func_190926_b()) throw new UiError("Возьми предмет в руку.");
            // The key is built from the held stack. The blacklist button in buildServer builds
            // keys the same way.
            String key = ItemKey.of(held, false, true).serialize();
            ShopEntry existing = shop.byKey(key);
            // An item already listed opens a copy of its entry, so editing never touches the live
            // object before saving.
            if (existing != null) {
                draft = existing.copy();
                draftNew = false;
            } else {
                // Новая позиция: по умолчанию партия — полный стак, цена не задана.
                draft = ShopEntry.batch(key, Math.max(1, held.func_77976_d()), 0.0);
                draftNew = true;
            }
        }).tip("&7Предмет в главной руке — в прайс", "&8Если он уже есть, откроется его правка");
        b.add("Сортировать", 0, () -> {
            // Rights are checked before sorting because sortByName changes the shared list in
            // place. saveShop checks them again.
            if (!canEditPrices()) throw new UiError("Нет прав на редактирование магазина.");
            shop.sortByName();
            saveShop(shop);
            toast("Прайс-лист отсортирован.");
        });

        List<ShopEntry> list = shop.entries();
        ui.header("Позиции", Integer.toString(list.size()));
        if (list.isEmpty()) ui.text("&8Прайс пуст.");

        int shown = 0;
        // Same cap as the auction: the 151st entry shows the notice and stops the loop.
        for (ShopEntry e : list) {
            if (shown++ >= MAX_ROWS) {
                ui.note(4, "Показаны первые " + MAX_ROWS + " позиций — уточни поиском.");
                break;
            }
            // Disabled entries are dimmed but still listed, so they can be opened and turned back
            // on.
            Ui.Row row = ui.row(e.displayStack(), "&f" + e.displayName())
                    .line(e.category == null || e.category.isEmpty() ? "" : "&8" + e.category)
                    .line(e.canSell()
                            ? "&7Сдают &f" + e.batchSize() + " шт &7→ &6" + Fmt.price(e.getEffectiveSellPrice())
                            : "&cне принимается")
                    .dim(!e.enabled)
                    .onClick(() -> {
                        // Clicking the row and the Изменить button do the same thing: both start
                        // editing a copy of this entry.
                        draft = e.copy();
                        draftNew = false;
                    });
            row.button("Изменить", 1, () -> {
                draft = e.copy();
                draftNew = false;
            });
        }
    }

    private void buildPriceEdit(Ui ui, ShopList shop) {
        // d is the draft copy. Every field callback below writes into it, and the shop sees
        // nothing until the Save footer runs.
        ShopEntry d = draft;
        // Going back just drops the draft, which throws away unsaved edits.
        ui.back(() -> draft = null);
        ui.header(draftNew ? "Новая позиция" : "Правка позиции");

        ui.row(d.displayStack(), "&f" + d.displayName()).line("&8" + d.key);

        // Limits the batch to the range 1 to 1152. Save clamps it again in case the field value
        // ended up outside that range.
        final int maxBatch = 1152;
        ui.number("Приём, шт", "Сколько штук сдают за раз (1…" + maxBatch + ")",
                d.batch, 1, maxBatch, v -> d.batch = (int) v);
        // parsePrice throws UiError on bad input, so an invalid entry reaches the player as an
        // error and is not written into the draft.
        ui.field("Цена за приём", "Сколько платит скупщик за всю партию; 0 — не принимается",
                Fmt.price(d.sellPrice), v -> d.sellPrice = parsePrice(v)).placeholder("0");
        ui.toggle("Принимается", "Выключенная позиция остаётся в прайсе, но скупщик её не берёт",
                d.enabled, v -> d.enabled = v);
        ui.field("Категория", "Группа в прайсе, необязательно", d.category == null ? "" : d.category,
                v -> d.category = v.trim()).max(32);

        // The hint appears only for a positive price, which matches the rule that 0 means the item
        // is not accepted.
        if (d.sellPrice > 0) {
            // Example: price 100 for a batch of 64 gives 1.5625, then ×100 = 156.25, rounded to
            // 156, then /100 = 1.56 per item. sellPrice is a double, so the division keeps
            // fractions.
            ui.text("&7Сдают &f" + Math.max(1, d.batch) + " шт &7→ получают &6"
                    + Fmt.price(d.sellPrice) + " &8(≈" + Fmt.price(Math.round(d.sellPrice / Math.max(1, d.batch) * 100.0) / 100.0)
                    + " за штуку; меньше партии не продаётся)");
        }

        ui.footer("Сохранить", 2, () -> {
            // The draft is normalised before the rights check and validation: batch into 1 to
            // 1152, non-finite or negative prices to 0, and null strings to empty.
            d.batch = Math.max(1, Math.min(maxBatch, d.batch));
            if (Double.isNaN(d.sellPrice) || Double.isInfinite(d.sellPrice) || d.sellPrice < 0) d.sellPrice = 0;
            if (d.category == null) d.category = "";
            if (d.requiredQuest == null) d.requiredQuest = "";
            // An invalid key stops the save before the shop is touched.
            if (d.itemKey().isValid() == false) throw new UiError("Некорректный предмет.");

            // Rights are checked at click time, immediately before the shop is changed.
            if (!canEditPrices()) throw new UiError("Нет прав на редактирование магазина.");
            shop.addOrReplace(d);
            saveShop(shop);
            draft = null;
            toast("Сохранено: " + UiUtil.plain(d.displayName()));
        });
        // Only entries that already exist in the list can be deleted, so new drafts show just Save
        // and Cancel.
        if (!draftNew) {
            ui.footer("Удалить", 3, () -> {
                if (!canEditPrices()) throw new UiError("Нет прав на редактирование магазина.");
                // A false from remove means the key is no longer in the list, and the user is told
                // instead of the save going ahead.
                if (!shop.remove(d.key)) throw new UiError("Позиция уже удалена.");
                saveShop(shop);
                draft = null;
                toast("Позиция удалена.");
            }).confirm("Удалить &f" + d.displayName() + " &fиз прайса?");
        }
        ui.footer("Отмена", 0, () -> draft = null);
    }

    /** Цена из поля ввода: принимает денежную запись (как в суммах) и дробные числа; пробелы убираются, запятая — как точка. */
    private static double parsePrice(String v) {
        // Spaces are removed and a comma becomes a dot, so "1 500,5" turns into "1500.5". Money
        // notation (a suffix such as 1.5k) gives whole units; a plain number is rounded to two decimals.
        String s = v == null ? "" : v.trim().replace(" ", "").replace(',', '.');
        // An empty or null field gives 0, which the editor treats as not accepted.
        if (s.isEmpty()) return 0;
        // Money notation is tried only when the text does not end in a digit. A plain "64" goes
        // straight to Double.parseDouble.
        Long m = Character.isDigit(s.charAt(s.length() - 1)) ? null : Ui.parseMoney(s);
        try {
            // When parseMoney yields null for text such as "abc", parseDouble then throws
            // NumberFormatException and the catch turns it into the example message.
            double d = m != null ? m : Double.parseDouble(s);
            if (d < 0 || Double.isNaN(d) || Double.isInfinite(d)) {
                throw new UiError("Цена не может быть отрицательной.");
            }
            // Rounds to two decimals: 1.005 becomes 100.49999…, which rounds to 100 and then
            // becomes 1.0, while 2.345 becomes 2.35.
            return Math.round(d * 100.0) / 100.0;
        } catch (NumberFormatException e) {
            throw new UiError("«" + v + "»: нужна цена, например 64 или 1.5k.");
        }
    }

    /**
     * Shared by sorting, saving and deleting, so every write to the price list checks rights and
     * reaches other viewers the same way.
     */
    private void saveShop(ShopList shop) {
        // Checked here as well as in the callers, so no path can call save without the right.
        if (!canEditPrices()) throw new UiError("Нет прав на редактирование магазина.");
        // The list is saved before it is sent out, so clients never get a price list that has not
        // been stored.
        shop.save();
        // Разослать обновлённый прайс всем, кто его видит.
        PacketHandler.sendShopListToScope(shop);
    }

    // ----------------------------------------------------------------- Сервер

    private void buildServer(Ui ui) {
        ui.header("Состояние");
        // Colour thresholds: 18 or more is the first band, 12 up to 18 the second, anything lower
        // the third. For example, 15.0 falls in the middle band.
        double tps = LagReport.tps();
        // Locale.ROOT keeps the decimal point as "." whatever the server locale is.
        ui.row(new ItemStack(Items.field_151113_aN), "&fTPS: " + (tps >= 18 ? "&a" : (tps >= 12 ? "&e" : "&c"))
                        + String.format(Locale.ROOT, "%.1f", tps))
                .line("&7Тик: &f" + String.format(Locale.ROOT, "%.1f", LagReport.meanTickMillis()) + " мс")
                .line("&7Игроков в сети: &f" + PlayerUtil.allOnline().size());

        long now = System.currentTimeMillis();
        // A next backup time that is not in the future is shown as auto-backup being off. A
        // running backup takes priority over both messages.
        long nextBackup = BackupManager.nextBackupTime();
        // The error line stays empty when lastError is null or empty, so the row keeps the same
        // layout.
        ui.row(new ItemStack(Blocks.field_150486_ae), "&fБэкапы: &e"
                        + BackupManager.listBackups().size() + " &7(" + Fmt.bytes(BackupManager.totalSize()) + ")")
                .line(BackupManager.isRunning() ? "&eИдёт бэкап…"
                        : (nextBackup > now
                                ? "&7Следующий через &f" + Fmt.duration(nextBackup - now)
                                : "&8Авто-бэкап выключен"))
                .line(BackupManager.lastError() == null || BackupManager.lastError().isEmpty()
                        ? "" : "&cОшибка: " + BackupManager.lastError());

        // Handled like the backup time: a time not in the future is shown as no restart scheduled.
        long nextRestart = RestartScheduler.nextRestart();
        ui.row(new ItemStack(Items.field_151132_bS), "&fРестарт")
                .line(nextRestart > now ? "&7Через &f" + Fmt.duration(nextRestart - now)
                        : "&8Не запланирован");

        ui.header("Действия");
        Ui.Buttons b1 = ui.buttons();
        // Disabled while a backup is running. The state is read at build time and the view
        // refreshes every 10 seconds on this tab.
        b1.add("Бэкап сейчас", 2, () -> {
            BackupManager.scheduleWithWarning(player);
            toast("Бэкап запланирован.");
        }).disabled(BackupManager.isRunning());
        // prune returns how many backups it deleted, and the toast shows that number.
        b1.add("Удалить старые", 0, () -> toast("Удалено бэкапов: " + BackupManager.prune()))
                .confirm("Удалить старые бэкапы по правилам хранения?");

        Ui.Buttons b2 = ui.buttons();
        // The 5 and 15 minute buttons differ only in the minutes passed to the countdown. Both ask
        // for confirmation and the cancel button does not.
        b2.add("Рестарт 5 мин", 4, () -> {
            RestartScheduler.startManualCountdown(5, player);
            toast("Рестарт через 5 минут.");
        }).confirm("Перезапустить сервер через 5 минут?");
        b2.add("15 мин", 4, () -> {
            RestartScheduler.startManualCountdown(15, player);
            toast("Рестарт через 15 минут.");
        }).confirm("Перезапустить сервер через 15 минут?");
        b2.add("Отменить", 0, () -> {
            RestartScheduler.cancelCountdown(player);
            toast("Отсчёт отменён.");
        });

        Ui.Buttons b3 = ui.buttons();
        // reloadAll is one call that the toast describes as reloading config, prices, blacklist
        // and bans.
        b3.add("Перезагрузить конфиг", 1, () -> {
            ServerServices.reloadAll();
            toast("Конфиг, прайс, чёрный список и запреты перезагружены.");
        });
        b3.add("Сохранить данные", 1, () -> {
            // The true argument is passed straight to ServerServices.saveAll.
            ServerServices.saveAll(true);
            toast("Данные сохранены.");
        });

        Ui.Buttons b4 = ui.buttons();
        b4.add("Отчёт о лагах (в чат)", 0, () -> {
            // Each line LagReport builds is sent raw to the clicking admin's chat, not broadcast.
            for (String line : LagReport.build(10)) ChatUtil.sendRaw(player, line);
            toast("Отчёт отправлен в чат.");
        });
        b4.add("В чёрный список из руки", 3, () -> {
            ItemStack held = player.func_184614_ca();
            if (held.func_190926_b()) throw new UiError("Возьми предмет в руку.");
            // The key shape matches the one "Добавить из руки" uses, so a blacklisted item and its
            // price entry share one key.
            String key = ItemKey.of(held, false, true).serialize();
            ItemBlacklist.add(key);
            toast("В чёрном списке: " + UiUtil.plain(held.func_82833_r()));
        }).confirm("Запретить предмет в руке на рынке и в магазине?");

        ui.header("Настройки рынка");
        // Reads the live config value. A new value goes through parsePercent, then EcoConfig.set,
        // which reports failure by returning false.
        ui.field("Налог сервера с продажи, %", "Сколько процентов скупщик удерживает (сток денег)",
                Fmt.price(EcoConfig.marketTaxPercent), v -> {
                    double p = parsePercent(v);
                    if (!EcoConfig.set("market", "tax_percent", String.valueOf(p))) {
                        throw new UiError("Не удалось применить значение.");
                    }
                    // Every online player gets fresh state after the tax changes, not just the
                    // admin.
                    PacketHandler.sendPlayerStateToAll();
                    toast("Налог: " + Fmt.price(p) + "%");
                });

        ui.header("Объявление");
        // The text is limited to 200 characters and kept between builds until it is sent.
        ui.field("Текст", "Уйдёт в чат всем игрокам; цвета через &", announce, v -> announce = v).max(200);
        ui.buttons().add("Отправить всем", 5, () -> {
            // Blank or whitespace-only text is rejected. The draft is cleared only after a
            // successful broadcast.
            if (announce.trim().isEmpty()) throw new UiError("Впиши текст объявления.");
            ChatUtil.broadcast(announce);
            announce = "";
            toast("Объявление отправлено.");
        });
    }

    /**
     * Accepts a comma or dot as the decimal mark and an optional % sign, so "2,5%" gives 2.5.
     */
    private static double parsePercent(String v) {
        try {
            double d = Double.parseDouble(v.trim().replace(',', '.').replace("%", ""));
            // The range is 0 to 100 inclusive. Infinity fails the upper bound and NaN is rejected
            // explicitly, so "101" or "NaN" both give the range error.
            if (d < 0 || d > 100 || Double.isNaN(d)) throw new UiError("Процент — от 0 до 100.");
            return d;
        } catch (NumberFormatException e) {
            throw new UiError("«" + v + "»: нужно число, например 5 или 2.5.");
        }
    }
}
