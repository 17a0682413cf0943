/*
 * Renders the race minigame menu and rebuilds it from RaceManager's live lobby state each time
 * build runs. build first makes the tab agree with whether the player is in a lobby and what state
 * that lobby is in. It then draws the tabs, side buttons and balance, and hands off to
 * buildBrowse, buildLobby, buildGame or buildRules. Most button actions call RaceManager inside
 * run, so an IllegalStateException reaches the player as a UiError. The tab, the browse filters
 * and a pending password join live in fields, so they survive rebuilds of the same screen
 * instance.
 */
package com.drararia.minigame;

import com.drararia.economy.EconomyManager;
import com.drararia.extra.ExtraConfig;
import com.drararia.shop.ShopScreen;
import com.drararia.subworld.Subworld;
import com.drararia.subworld.menu.WorldsScreen;
import com.drararia.ui.Ui;
import com.drararia.ui.UiError;
import com.drararia.ui.UiIcons;
import com.drararia.ui.UiScreen;
import com.drararia.ui.UiUtil;
import com.drararia.util.Fmt;
import com.drararia.util.Perms;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;

/** Race lobbies, one view at a time — "Найти лобби" for discovery, "Моё лобби" for the
 *  lobby the player is in (players, stakes, ready, task, host settings),
 *  a game tab while a game runs, and rules with payouts. */
public class RaceScreen extends UiScreen {

    /**
     * GAME stands for every lobby state other than WAITING, so it covers both a running and a
     * finished game.
     */
    private enum Tab { LOBBIES, MINE, GAME, RULES }

    /**
     * Set in the constructor and corrected again at the start of every build, so a choice left
     * over from an earlier refresh can be replaced.
     */
    private Tab tab;

    // Browse filters
    private String fMode = "";     // "" = any
    /**
     * Compared against effectiveDifficulty. It is set through parseInt, so an option value that
     * isn't a number falls back to 0, which applies no difficulty filter.
     */
    private int fDiff;             // 0 = any
    /**
     * Only "open" and "locked" are checked; any other value, including the empty default, shows
     * lobbies both with and without a password.
     */
    private String fPass = "";     // "", "open", "locked"
    /**
     * On by default. It hides full lobbies and also every lobby that is not WAITING, so games in
     * progress are hidden until this is switched off.
     */
    private boolean fFree = true;
    private boolean fAfford;

    /**
     * While nonzero, buildBrowse shows only the password prompt for this lobby. It goes back to 0
     * after a successful join, on cancel, or when the lobby can no longer be found.
     */
    private int joining;           // lobby id awaiting a password
    private String password = "";

    /**
     * Picks the first view from the player's current lobby: no lobby gives LOBBIES, a waiting
     * lobby gives MINE, any other state gives GAME.
     */
    public RaceScreen(EntityPlayerMP p) {
        super(p);
        Lobby l = RaceManager.of(p.func_110124_au());
        tab = l == null ? Tab.LOBBIES
                : (l.state == Lobby.State.WAITING ? Tab.MINE : Tab.GAME);
    }

    public static void open(EntityPlayerMP player) { new RaceScreen(player).open(); }

    /**
     * The rules tab shows only static text and returns 0; every other tab asks for 2, so lobby and
     * game data on screen keeps up with RaceManager.
     */
    @Override
    protected int refreshSeconds() { return tab == Tab.RULES ? 0 : 2; }

    /**
     * Only IllegalStateException is converted, keeping its message; other exceptions pass through
     * unchanged. Because the UiError is thrown, any code after run inside the same lambda is
     * skipped when the call fails.
     */
    private static void run(Runnable r) {
        try { r.run(); } catch (IllegalStateException e) { throw new UiError(e.getMessage()); }
    }

    @Override
    protected void build(Ui ui) {
        // Looked up again on every build, because between refreshes the player may have been
        // kicked, may have left, or the game may have started or ended.
        Lobby mine = RaceManager.of(player.func_110124_au());
        // Example: the player is on MINE and gets kicked, so mine becomes null and the view falls
        // back to LOBBIES. After these three checks, MINE and GAME are only ever drawn with a
        // non-null mine.
        if (mine == null && (tab == Tab.MINE || tab == Tab.GAME)) tab = Tab.LOBBIES;
        // These two lines move between MINE and GAME when the lobby leaves or returns to WAITING
        // during a refresh.
        if (mine != null && tab == Tab.MINE && mine.state != Lobby.State.WAITING) tab = Tab.GAME;
        if (mine != null && tab == Tab.GAME && mine.state == Lobby.State.WAITING) tab = Tab.MINE;

        ui.title("Квестовая гонка").icon(UiIcons.race());
        ui.tab("Найти лобби", UiIcons.players(), tab == Tab.LOBBIES, () -> tab = Tab.LOBBIES);
        // Only the tab that matches the lobby's state is offered, so clicking it never picks a
        // view that the checks above would undo.
        if (mine != null) {
            if (mine.state == Lobby.State.WAITING) {
                ui.tab("Моё лобби &7(" + mine.members.size() + ")", UiIcons.team(),
                        tab == Tab.MINE, () -> tab = Tab.MINE);
            } else {
                ui.tab("&6Игра идёт", UiIcons.hourglass(), tab == Tab.GAME,
                        () -> tab = Tab.GAME);
            }
        }
        ui.tab("Правила и выплаты", UiIcons.book(), tab == Tab.RULES,
                () -> tab = Tab.RULES);

        ui.sideLabel("&8Ещё");
        ui.sideButton("Магазин", UiIcons.auction(), 0,
                () -> ShopScreen.open(player,
                        ShopScreen.Tab.AUCTION));
        ui.sideButton("Миры", UiIcons.planet(), 0,
                () -> WorldsScreen.open(player));
        ui.status("&7Баланс: &6" + Fmt.money(EconomyManager.get(player.func_110124_au())));

        // When the minigame is disabled, only the tabs, side buttons and balance are drawn; the
        // return comes before any tab body, so no lobby actions can be reached.
        if (!ExtraConfig.minigameEnabled) {
            ui.note(3, "Мини-игра отключена на сервере.");
            return;
        }
        // LOBBIES falls to the default branch; mine can be null there and on RULES.
        switch (tab) {
            case MINE:
                ui.subtitle("игроки, ставки и настройки");
                buildLobby(ui, mine); break;
            case GAME:
                ui.subtitle("кто быстрее пройдёт цепочку");
                buildGame(ui, mine); break;
            case RULES:
                ui.subtitle("как играть и сколько можно выиграть");
                buildRules(ui); break;
            default:
                ui.subtitle("найди игру или создай свою");
                buildBrowse(ui, mine); break;
        }
    }

    private void buildBrowse(Ui ui, Lobby mine) {
        // Only a warning: the filters and the lobby list are still drawn below it.
        if (RaceArena.arenas().isEmpty()) {
            ui.note(4, "На сервере нет арены. Админ: создай подмир со «Своим миром у каждой команды», "
                    + "построй арену в шаблоне, опубликуй, включи подмир и поставь пометку «МИНИ-ИГРА».");
        }

        // An open prompt replaces the whole browse view. If byId returns null because the lobby is
        // gone, joining is reset and the normal list is drawn in the same build.
        if (joining != 0) {
            Lobby l = RaceManager.byId(joining);
            if (l != null) {
                ui.header("Вход в «" + l.name + "»", "&eпароль");
                // Enter in the field and the Войти button both join the same lobby object l,
                // captured when the prompt was built.
                ui.field("Пароль", "Его знает создатель лобби", password, v -> password = v)
                        .max(32).onEnter(() -> join(l));
                Ui.Buttons b = ui.buttons();
                b.add("Войти", 2, () -> join(l));
                b.add("Отмена", 0, () -> joining = 0);
                return;
            }
            joining = 0;
        }

        // Offered only to players who are not in a lobby. tab moves to MINE only if create did not
        // throw, because run skips the assignment on failure.
        if (mine == null) {
            ui.buttons().add("Создать лобби", 2, () -> run(() -> {
                RaceManager.create(player); tab = Tab.MINE;
            }));
        }

        // Filters.
        ui.header("Фильтры");
        ui.select("Режим", "", fMode, v -> fMode = v)
                .option("", "Любой", "", new ItemStack(Items.field_151148_bJ))
                .option("NORMAL", "Обычный", "кто первый — тот и победил", UiIcons.race())
                .option("TIMED", "На время", "таймер; не успел — места по прогрессу", UiIcons.hourglass());
        ui.select("Сложность", "", Integer.toString(fDiff), v -> fDiff = parseInt(v))
                .option("0", "Любая", "")
                .option("1", "★ 1", "один шаг")
                .option("2", "★★ 2", "")
                .option("3", "★★★ 3", "")
                .option("4", "★★★★ 4", "")
                .option("5", "★★★★★ 5", "длинная цепочка");
        ui.select("Пароль", "", fPass, v -> fPass = v)
                .option("", "Все лобби", "")
                .option("open", "Только открытые", "без пароля")
                .option("locked", "Только с паролем", "");
        ui.toggle("Только где есть места", "", fFree, on -> fFree = on);
        ui.toggle("Только по карману", "Минимальная ставка не больше моего баланса", fAfford,
                on -> fAfford = on);
        ui.search("поиск по названию или создателю");

        // The header shows the total number of lobbies before filtering; shown counts only the
        // rows that pass every filter and decides whether the empty hint appears.
        List<Lobby> all = RaceManager.lobbies();
        // The balance is read once per build and used for the fAfford comparison against each
        // lobby's minStake.
        long balance = EconomyManager.get(player.func_110124_au());
        int shown = 0;
        ui.header("Лобби", Integer.toString(all.size()));
        for (Lobby l : all) {
            // Example: a TIMED lobby with difficulty 0 whose effective difficulty is 3 is skipped
            // when fMode is "NORMAL". With fMode empty and fDiff 3 it passes, because the filter
            // uses the effective value and not the vote setting.
            if (!fMode.isEmpty() && !l.mode.name().equals(fMode)) continue;
            if (fDiff > 0 && l.effectiveDifficulty() != fDiff) continue;
            if ("open".equals(fPass) && l.hasPassword()) continue;
            if ("locked".equals(fPass) && !l.hasPassword()) continue;
            if (fFree && (l.full() || l.state != Lobby.State.WAITING)) continue;
            // Example: with a balance of 500, a lobby whose minimum stake is 1000 is hidden while
            // the toggle is on.
            if (fAfford && l.minStake > balance) continue;
            shown++;

            // Shows "?" when the lobby has no members, and nameOf also returns "?" when the host
            // id is not found among the members.
            String hostName = l.members.isEmpty() ? "?" : nameOf(l, l.host);
            Ui.Row row = ui.row(l.hasPassword() ? UiIcons.key() : UiIcons.race(),
                            "&f" + l.name)
                    .line("&7Создатель: &e" + hostName + " &8· &7" + l.mode.title
                            + (l.mode == Lobby.Mode.TIMED
                            ? (l.timeVote ? " (время — голосованием)" : " (время — авто)") : ""))
                    .line("&7Сложность: &f" + stars(l.effectiveDifficulty())
                            + (l.difficulty == 0 ? " &8(голосование)" : "")
                            + " &8· &7ставка &6" + Fmt.money(l.minStake) + "–" + Fmt.money(l.maxStake))
                    .chip(l.members.size() + "/" + l.maxPlayers, l.full() ? 3 : 1)
                    .highlight(mine == l);
            if (l.hasPassword()) row.chip("пароль", 4);
            // A running lobby gets a chip instead of a button. Players already in a lobby get no
            // join button, and a full lobby's button is disabled.
            if (l.state != Lobby.State.WAITING) {
                row.chip("идёт игра", 5);
            } else if (mine == null) {
                row.button("Войти", 2, () -> {
                    // A lobby with a password opens the prompt instead of joining; the password
                    // field is cleared so earlier input is not reused for a different lobby.
                    if (l.hasPassword()) { joining = l.id; password = ""; }
                    else join(l);
                }).disabled(l.full());
            }
        }
        if (shown == 0) ui.text("&8Подходящих лобби нет — создай своё.");
    }

    /**
     * If RaceManager.join throws, run turns it into a UiError and the resets below never run: the
     * prompt stays open with the typed password and the tab is unchanged.
     */
    private void join(Lobby l) {
        run(() -> RaceManager.join(player, l.id, password));
        joining = 0;
        password = "";
        tab = Tab.MINE;
        toast("Ты в лобби «" + UiUtil.plain(l.name) + "».");
    }

    /**
     * Trims before parsing; anything that is not an integer becomes 0.
     */
    private static int parseInt(String v) {
        try { return Integer.parseInt(v.trim()); } catch (NumberFormatException e) { return 0; }
    }

    /**
     * Always produces five symbols. Example: d = 3 gives "&6★★★&8☆&8☆". Any d of 0 or less gives
     * five empty stars, and any d of 5 or more gives five filled ones.
     */
    static String stars(int d) {
        StringBuilder sb = new StringBuilder("&6");
        for (int i = 1; i <= 5; i++) sb.append(i <= d ? "★" : "&8☆");
        return sb.toString();
    }

    /**
     * Returns "?" when the id is not a current member of the lobby.
     */
    private static String nameOf(Lobby l, UUID id) {
        Lobby.Member m = l.member(id);
        return m == null ? "?" : m.name;
    }

    // ---- the lobby the player is in ---------------------------------

    private void buildLobby(Ui ui, Lobby l) {
        // The host flag decides whether the reroll button, the kick buttons and the settings are
        // shown, and whether the footer offers Играть or Готов.
        boolean host = l.isHost(player.func_110124_au());
        Lobby.Member me = l.member(player.func_110124_au());
        // If the player is not found among the members, nothing is drawn below the tabs.
        if (me == null) return;

        // The pot shown here is computed from current member stakes by pot, not taken from l.pot,
        // which buildGame shows once a game is under way.
        ui.row(l.hasPassword() ? UiIcons.key() : UiIcons.race(), "&6" + l.name)
                .line("&7" + l.mode.title + " · сложность " + stars(l.effectiveDifficulty())
                        + (l.difficulty == 0 ? " &8(по голосам)" : ""))
                .line("&7Ставка: &6" + Fmt.money(l.minStake) + "–" + Fmt.money(l.maxStake)
                        + " &8· &7банк сейчас: &6" + Fmt.money(pot(l)))
                .chip(l.members.size() + "/" + l.maxPlayers, 1)
                .highlight(true);

        // ---- The task, or the reason there is none ----
        RaceTask t = l.task;
        // The header stars use taskDifficulty, which is stored apart from effectiveDifficulty and
        // can differ from it.
        ui.header("Задание", t == null ? "" : stars(l.taskDifficulty));
        if (t == null) {
            ui.note(4, "Задание не подобрано — попробуй другую сложность.");
        } else {
            // A source equal to "quest" is labelled as a quest chain, and any other source as a
            // crafting chain.
            ui.row(new ItemStack(Items.field_151099_bA),
                            "&f" + (t.source.equals("quest")
                                    ? "Цепочка квестов" : "Цепочка крафта") + " &7— "
                                    + t.steps.size() + " шаг.")
                    .line("&7Сырьё: &f" + t.estimate.rawTotal() + " шт &8(" + t.estimate.rawSummary(4) + ")")
                    .line("&7Плавок: &f" + t.estimate.smelts + " &8· &7крафтов: &f" + t.estimate.crafts
                            + " &8· &7оценка: &f" + t.estimate.timeText()
                            + (t.estimate.partial ? " &8(примерно)" : ""))
                    .tip("&7Что именно делать — откроется на старте.",
                            "&7Оценка — по рецептам: добыча, плавка (2 печи) и крафт.");
            // Only the host can reroll the previewed task; it stays at the same difficulty, as the
            // tip says.
            if (host) {
                ui.buttons().add("Другое задание", 0, () -> {
                    RaceManager.refreshPreview(l);
                    toast("Подобрано другое задание.");
                }).tip("&7Перебросить задание той же сложности");
            }
        }

        // ---- Your contribution ----
        ui.header("Твоя ставка и голос");
        // The bounds appear only in the hint text; checking them and storing the stake is left to
        // RaceManager.setStake, and its errors reach the player through run.
        ui.money("Ставка", "От " + Fmt.money(l.minStake) + " до " + Fmt.money(l.maxStake)
                + ". Списывается на старте; призовые места делят банк",
                me.stake, v -> run(() -> RaceManager.setStake(player, v)));
        // A difficulty vote is offered only when the host has set difficulty to 0, the vote option
        // in buildSettings.
        if (l.difficulty == 0) {
            ui.select("Сложность (голос)", "Чем выше — тем длиннее цепочка квестов/крафта",
                            Integer.toString(me.diffVote),
                            v -> run(() -> RaceManager.voteDifficulty(player, parseInt(v))))
                    .option("1", "★ 1", "").option("2", "★★ 2", "")
                    .option("3", "★★★ 3", "").option("4", "★★★★ 4", "")
                    .option("5", "★★★★★ 5", "");
        }
        // Option 0 means automatic and shows RaceManager.autoMinutes for this lobby. Each entry of
        // ExtraConfig.timeOptions becomes one more option, with its minutes as the value.
        if (l.mode == Lobby.Mode.TIMED && l.timeVote) {
            Ui.Select sel = ui.select("Время (голос)", "Итог — медиана голосов",
                            Integer.toString(me.timeVote),
                            v -> run(() -> RaceManager.voteTime(player, parseInt(v))))
                    .option("0", "Авто", "по оценке: " + RaceManager.autoMinutes(l) + " мин");
            for (int m : ExtraConfig.timeOptions) sel.option(Integer.toString(m), m + " мин", "");
        }
        if (l.mode == Lobby.Mode.TIMED) {
            // Shown for every TIMED lobby, whether the timer comes from votes or from the
            // automatic estimate.
            ui.text("&7Таймер: &f" + l.effectiveMinutes(RaceManager.autoMinutes(l)) + " мин"
                    + (l.timeVote ? " &8(по голосам)" : " &8(авто по оценке)"));
        }

        // ---- Players ----
        ui.header("Игроки", l.members.size() + "/" + l.maxPlayers);
        for (Lobby.Member m : l.members) {
            boolean isHost = l.isHost(m.id);
            Ui.Row memberRow = ui.row(new ItemStack(Items.field_151144_bL, 1, 3),
                            (isHost ? "&6♛ " : "&f") + m.name)
                    .line("&7Ставка: &6" + Fmt.money(m.stake)
                            + (l.difficulty == 0 ? " &8· &7сложность " + m.diffVote : "")
                            + (l.mode == Lobby.Mode.TIMED && l.timeVote
                            ? " &8· &7время " + (m.timeVote == 0 ? "авто" : m.timeVote + " мин") : ""))
                    .highlight(m.id.equals(player.func_110124_au()));
            // The host gets a creator chip and never a ready chip, which matches the footer: the
            // host starts the game instead of marking ready.
            if (isHost) {
                memberRow.chip("создатель", 4);
            } else {
                memberRow.chip(m.ready ? "готов" : "не готов", m.ready ? 2 : 0);
            }
            // The host can kick everyone except themselves, and only after a confirmation.
            if (host && !isHost) {
                memberRow.button("Выгнать", 3, () -> run(() -> RaceManager.kick(player, m.id)))
                        .confirm("Выгнать &f" + m.name + "&f из лобби?");
            }
        }

        // ---- Host settings ----
        if (host) buildSettings(ui, l);

        // The confirmation warns about passing the lobby on only when the host leaves with other
        // members still present.
        ui.footer("Выйти", 3, () -> {
            RaceManager.leave(player);
            tab = Tab.LOBBIES;
            toast("Ты вышел из лобби.");
        }).confirm(host && l.members.size() > 1
                        ? "Выйти? Лобби перейдёт к другому игроку." : "Выйти из лобби?");

        // whyNotStart returns null when the game can start; otherwise its text disables the Играть
        // button and is shown as the tip, and the confirmation is attached only when starting is
        // allowed.
        if (host) {
            String why = RaceManager.whyNotStart(l);
            Ui.Button play = ui.footer("Играть", 2, () -> run(() -> {
                RaceManager.start(player);
                tab = Tab.GAME;
            })).disabled(why != null);
            if (why != null) play.tip("&e" + why);
            else play.confirm("Начать гонку? Ставки спишутся, все перенесутся на арену "
                    + "с пустым инвентарём.");
        } else {
            // The action sends the negation of me.ready as it was when this build ran, and the
            // label and color follow that same value.
            ui.footer(me.ready ? "Не готов" : "Готов", me.ready ? 0 : 2,
                    () -> run(() -> RaceManager.setReady(player, !me.ready)));
        }
    }

    /**
     * Example: stakes of 100 and 250 give a pot of 350, but a lone member staking 100 gives 0,
     * because the total is shown only when there are at least two members.
     */
    private static long pot(Lobby l) {
        long p = 0;
        for (Lobby.Member m : l.members) p += m.stake;
        return l.members.size() > 1 ? p : 0;
    }

    /**
     * Each handler writes the Lobby fields directly and then calls settingsChanged. true is passed
     * only for the difficulty and the quests toggle; every other setting passes false.
     */
    private void buildSettings(Ui ui, Lobby l) {
        ui.header("Настройки лобби", "&8только у создателя");
        ui.field("Название", "", l.name, v -> {
            // A blank name is rejected before anything is changed, so the old name stays.
            if (v.trim().isEmpty()) throw new UiError("Название не может быть пустым.");
            l.name = v.trim();
            RaceManager.settingsChanged(l, false);
        }).max(32);
        ui.field("Пароль", "Пусто — лобби открыто всем", l.password, v -> {
            // Stored trimmed; per the hint, an empty value leaves the lobby open to everyone.
            l.password = v.trim();
            RaceManager.settingsChanged(l, false);
        }).placeholder("без пароля").clearable().max(32);
        ui.select("Режим", "", l.mode.name(), v -> {
            // Any value other than "TIMED" sets NORMAL.
            l.mode = "TIMED".equals(v) ? Lobby.Mode.TIMED : Lobby.Mode.NORMAL;
            RaceManager.settingsChanged(l, false);
        }).option("NORMAL", "Обычный",
                        "игра идёт, пока не займут все призовые места (не дольше "
                                + ExtraConfig.minigameMaxMinutes + " мин)", UiIcons.race())
                .option("TIMED", "На время",
                        "таймер; кто не успел — места по пройденным шагам", UiIcons.hourglass());
        if (l.mode == Lobby.Mode.TIMED) {
            ui.select("Время", "", l.timeVote ? "vote" : "auto", v -> {
                l.timeVote = "vote".equals(v);
                RaceManager.settingsChanged(l, false);
            }).option("auto", "Авто", "по оценке задания × 1.5")
                    .option("vote", "Выбирают игроки", "медиана голосов");
        }
        ui.select("Сложность", "", Integer.toString(l.difficulty), v -> {
            // Clamped to 0..5. Example: "7" becomes 5, and text that is not a number becomes 0,
            // which is the voting mode.
            l.difficulty = Math.max(0, Math.min(5, parseInt(v)));
            RaceManager.settingsChanged(l, true);
        }).option("0", "Голосование", "каждый голосует, берётся среднее")
                .option("1", "★ 1", "").option("2", "★★ 2", "")
                .option("3", "★★★ 3", "").option("4", "★★★★ 4", "")
                .option("5", "★★★★★ 5", "");
        // The toggle is offered only when RaceTasks reports quests as available; otherwise
        // useQuests cannot be changed here.
        if (RaceTasks.questsAvailable()) {
            ui.toggle("Задания из FTB Quests",
                    "Случайный квест и все его зависимости. Выключено — цепочки крафта",
                    l.useQuests, on -> {
                l.useQuests = on;
                RaceManager.settingsChanged(l, true);
            });
        }
        ui.money("Минимальная ставка", "Не меньше " + Fmt.money(ExtraConfig.stakeMin),
                l.minStake, v -> {
                    // The minimum must be within the configured stake range. The maximum is then
                    // raised to match if needed: with max 300 and a new min 500, max becomes 500,
                    // so min never exceeds max.
                    if (v < ExtraConfig.stakeMin || v > ExtraConfig.stakeMax)
                        throw new UiError("От " + Fmt.money(ExtraConfig.stakeMin) + " до "
                                + Fmt.money(ExtraConfig.stakeMax) + ".");
                    l.minStake = v;
                    l.maxStake = Math.max(l.maxStake, v);
                    RaceManager.settingsChanged(l, false);
                });
        ui.money("Максимальная ставка", "Не больше " + Fmt.money(ExtraConfig.stakeMax)
                        + ". Мин = макс — у всех одна ставка",
                l.maxStake, v -> {
                    // The lower bound is the lobby's current minStake, so both handlers keep
                    // minStake ≤ maxStake.
                    if (v < l.minStake || v > ExtraConfig.stakeMax)
                        throw new UiError("От " + Fmt.money(l.minStake) + " до "
                                + Fmt.money(ExtraConfig.stakeMax) + ".");
                    l.maxStake = v;
                    RaceManager.settingsChanged(l, false);
                });
        // The lower limit is the larger of 2 and the current member count, so the cap cannot drop
        // below the number of players already in the lobby.
        ui.number("Игроков максимум", "", l.maxPlayers, Math.max(2, l.members.size()),
                ExtraConfig.minigameMaxPlayers, v -> {
                    l.maxPlayers = (int) v;
                    RaceManager.settingsChanged(l, false);
                });
    }

    // ---- the running game -------------------------------------------

    private void buildGame(Ui ui, Lobby l) {
        // Nothing is drawn below the tabs when the player is not a member or the lobby has no
        // task.
        Lobby.Member me = l.member(player.func_110124_au());
        if (me == null || l.task == null) return;
        long now = System.currentTimeMillis();
        RaceTask t = l.task;

        // Example: 2500 ms left gives 2500/1000 + 1 = "3 с", and 1 ms left gives "1 с".
        if (l.state == Lobby.State.RUNNING && now < l.startAt) {
            ui.note(4, "Старт через " + ((l.startAt - now) / 1000 + 1) + " с…");
        }
        if (l.state == Lobby.State.FINISHED) {
            ui.note(1, "Игра окончена. Через несколько секунд всех вернёт обратно.");
        }

        ui.row(UiIcons.race(), "&6" + t.title)
                .line("&7" + (t.source.equals("quest") ? "Цепочка квестов" : "Цепочка крафта")
                        + " · " + stars(t.difficulty) + " · банк &6" + Fmt.money(l.pot))
                .line("&7Оценка: &f" + t.estimate.timeText() + " &8· &7сырьё: &f"
                        + t.estimate.rawSummary(5));

        // Time left is measured from the later of now and startAt, so during the countdown the bar
        // stays full. It is clamped at 0, and the total is at least 1. The color changes when less
        // than 60 000 ms remain.
        if (l.mode == Lobby.Mode.TIMED && l.state == Lobby.State.RUNNING) {
            long left = Math.max(0, l.endAt - Math.max(now, l.startAt));
            ui.bar("Осталось " + Fmt.duration(left), left, Math.max(1, l.endAt - l.startAt),
                    left < 60_000 ? 3 : 4);
        }

        // Compares the player's field_71093_bK with the lobby's arenaDim; the result controls the
        // return button and the Сдать button.
        boolean onArena = player.field_71093_bK == l.arenaDim;

        // The step list is shown only to players still racing in a running game; finished players
        // and those who gave up get a note instead.
        if (l.state == Lobby.State.RUNNING && !me.gaveUp && !me.finished()) {
            if (!onArena) {
                ui.note(4, "Ты не на арене.");
                ui.buttons().add("Вернуться на арену", 1, () -> run(() -> RaceManager.backToArena(player)));
            }
            ui.header("Шаги", me.step + "/" + t.steps.size());
            for (int i = 0; i < t.steps.size(); i++) {
                RaceTask.Step s = t.steps.get(i);
                // Steps before me.step are done, the step at me.step is current, and later steps
                // are hidden.
                boolean done = i < me.step, cur = i == me.step;
                if (i > me.step) {
                    ui.row(new ItemStack(Items.field_151121_aF), "&8" + (i + 1) + ". ???")
                            .line("&8откроется после шага " + (i + 1 - 1))
                            .dim(true);
                    continue;
                }
                RaceTask.Need first = s.needs.isEmpty() ? null : s.needs.get(0);
                Ui.Row stepRow = ui.row(first == null
                                ? new ItemStack(Items.field_151121_aF) : first.icon(),
                                (done ? "&a✔ " : "&e") + (i + 1) + ". " + s.title)
                        .highlight(cur)
                        .dim(done);
                boolean all = true;
                for (RaceTask.Need need : s.needs) {
                    // Done steps show full counts without checking the inventory. The current step
                    // asks RaceManager.have and caps the result at the needed count, so a surplus
                    // never shows as more than 3/3.
                    int have = done ? need.count
                            : Math.min(need.count, RaceManager.have(player, need));
                    // all starts true, so a step with no needs can be submitted as soon as the
                    // other conditions hold.
                    all &= have >= need.count;
                    stepRow.line((have >= need.count ? "&a" : "&7") + need.name
                            + " &f" + have + "/" + need.count);
                }
                if (cur) {
                    // Submitting needs every need to be met, the player to be on the arena, and
                    // RaceManager.started for the lobby.
                    stepRow.button("Сдать", all ? 2 : 0, () -> run(() -> {
                        RaceManager.submit(player);
                        toast("Шаг сдан!");
                    })).disabled(!all || !onArena || !RaceManager.started(l));
                }
            }
        } else if (me.finished()) {
            ui.note(2, "Ты выполнил задание! Место: " + me.place + ". Ждём остальных.");
        } else if (me.gaveUp) {
            ui.note(0, "Ты сдался — смотри, как играют остальные.");
        }

        // Standings.
        ui.header("Таблица");
        int place = 1;
        // Rows follow RaceManager.ranking order, and the number shown is the row position, not
        // m.place.
        for (Lobby.Member m : RaceManager.ranking(l)) {
            String state = m.finished()
                    ? "&aготово за " + Fmt.duration(m.finishedAt - l.startAt)
                    : m.gaveUp ? "&7сдался" : "&fшаг " + m.step + "/" + t.steps.size();
            Ui.Row standingRow = ui.row(new ItemStack(Items.field_151144_bL, 1, 3), "&e" + place + ". &f" + m.name)
                    .line(state)
                    .highlight(m.id.equals(player.func_110124_au()));
            if (l.state == Lobby.State.FINISHED) {
                // Example: paid 100 and won 80 shows "+80" in color 4. Won 150 against paid 100
                // shows color 2. Won 0 and paid 100 shows "-100" in color 0.
                standingRow.chip(m.won > 0 ? "+" + Fmt.money(m.won)
                            : (m.paid > 0 ? "-" + Fmt.money(m.paid) : "0"),
                        m.won > m.paid ? 2 : (m.won > 0 ? 4 : 0));
            }
            place++;
        }

        if (l.state == Lobby.State.RUNNING && !me.gaveUp && !me.finished()) {
            // Giving up calls RaceManager.leave without run, and is offered only to players still
            // racing in a running game.
            ui.footer("Сдаться", 3, () -> {
                RaceManager.leave(player);
                toast("Ты сдался.");
            }).confirm("Сдаться? Ставка не вернётся, вещи с арены не сохранятся.");
        }
    }

    // ---- rules and payouts ------------------------------------------

    private void buildRules(Ui ui) {
        ui.text("&7Найди или создай лобби, поставь монеты и нажми &a«Готов»&7. Когда все готовы, "
                + "создатель нажимает &a«Играть»&7: всех переносит на арену — отдельный мир "
                + "с пометкой «МИНИ-ИГРА», где у каждого &fсвой пустой инвентарь&7 (вещи с собой "
                + "не пронести и с арены не вынести, эндер-сундук закрыт).");
        ui.text("&7Задание — случайная цепочка: квест FTB Quests со всеми зависимостями или цепочка "
                + "крафта. Чем выше сложность, тем она длиннее. Шаги открываются по одному; вещи шага "
                + "сдаются кнопкой «Сдать» (или &f/race сдать&7) и забираются.");
        ui.text("&7&fОбычный&7 режим: игра идёт, пока не разберут призовые места. &fНа время&7: "
                + "таймер (авто по оценке или голосованием), кто не успел — места по пройденным шагам.");
        ui.text("&7Ставки защищают от «просто поиграть и бросить»: проигравшие теряют ставку. "
                + "Выигрыш одного игрока — не больше его ставки × число игроков.");
        // The commission note appears only when the configured cut is above zero.
        if (ExtraConfig.minigameCutPercent > 0) {
            ui.note(4, "Комиссия сервера: " + Fmt.price(ExtraConfig.minigameCutPercent) + "% банка.");
        }
        ui.header("Выплаты", "% от банка");
        // The sample sizes are fixed and any above the configured maximum are skipped. Example:
        // with a maximum of 10, rows appear for 2, 3, 4 and 10 players.
        for (int n : new int[] {2, 3, 4, 10, 12, 15, 20}) {
            if (n > ExtraConfig.minigameMaxPlayers) continue;
            // The array length is taken as the number of paid places; each percentage is printed
            // with no decimals using Locale.ROOT.
            double[] p = RacePayout.percents(n);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < p.length; i++) {
                if (i > 0) sb.append("&8 · ");
                sb.append(i == 0 ? "&6" : "&f").append(i + 1).append(": ")
                        .append(String.format(Locale.ROOT, "%.0f%%", p[i]));
            }
            ui.row(new ItemStack(Items.field_151074_bl), "&f" + n + " игроков &7— мест: " + p.length)
                    .line(sb.toString());
        }
        // Only admins see the settings hint and the list of arenas with their ids.
        if (Perms.isAdmin(player)) {
            ui.header("Для админа");
            ui.text("&7Настройки — раздел «minigame» в настройках мода: ставки, игроки, время, "
                    + "комиссия, арена.");
            for (Subworld sw : RaceArena.arenas()) {
                ui.row(UiUtil.icon(sw.icon), "&eАрена: " + sw.name).line("&8" + sw.id);
            }
        }
    }
}
