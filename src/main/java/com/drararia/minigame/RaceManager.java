/*
 * Runs lobby-based item races with optional money stakes, from lobby setup through payout and
 * reset. Players create or join lobbies kept in LOBBIES, with PLAYER_LOBBY mapping each member
 * back to one lobby; the host changes settings while members vote, set stakes and mark ready.
 * start charges the stakes, creates an arena copy and teleports everyone, then submit moves
 * players through the task steps, and checkEnd calls finish, which pays out through RacePayout.
 * tick drives the countdown, time limits, progress bars, idle closing and the close step that
 * returns a lobby to WAITING. All shared state is static and guarded by the class lock, and stakes
 * already paid in running lobbies go to a file so that onServerStart can return them after a
 * restart.
 */
package com.drararia.minigame;

import com.drararia.DraraRia;
import com.drararia.economy.EconomyManager;
import com.drararia.extra.ExtraConfig;
import com.drararia.extra.MoneyNote;
import com.drararia.inventory.InventoryGroups;
import com.drararia.network.PacketHandler;
import com.drararia.subworld.Subworld;
import com.drararia.subworld.SubworldDim;
import com.drararia.subworld.SubworldRegistry;
import com.drararia.subworld.SubworldTeleport;
import com.drararia.util.ChatUtil;
import com.drararia.util.DataStore;
import com.drararia.util.Fmt;
import com.drararia.util.JsonUtil;
import com.drararia.util.PlayerUtil;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.network.play.server.SPacketTitle;
import net.minecraft.util.text.TextComponentString;

/**
 * Менеджер квестовых гонок: лобби, ставки, запуск, таймеры, завершение.
 *
 * Все мутации синхронизированы — секундный {@link #tick()} идёт с серверного потока,
 * а действия игроков и выход с сервера — с других потоков.
 *
 * Переживание рестарта: ставки идущих гонок {@link #saveIfDirty()} пишет в файл,
 * а на старте {@link #onServerStart()} возвращает их (через {@link MoneyNote})
 * и удаляет оставшиеся копии арен.
 */
public final class RaceManager {

    /**
     * The class only holds static state and methods, so it is never instantiated.
     */
    private RaceManager() {
    }

    /**
     * All lobbies by id, in insertion order, so lobbies() lists them in creation order. An entry
     * goes away when a waiting lobby empties, idles out, or is closed with no online members left.
     */
    private static final Map<Integer, Lobby> LOBBIES = new LinkedHashMap<Integer, Lobby>();
    /**
     * Reverse index from member id to lobby id. addMember adds every entry, and each path that
     * drops a member from a lobby also removes it here, so of() finds at most one lobby per
     * player.
     */
    private static final Map<UUID, Integer> PLAYER_LOBBY = new HashMap<UUID, Integer>();
    /**
     * One random source, used both for preview tasks and for the task generated at start.
     */
    private static final Random RND = new Random();

    /**
     * Only ever incremented, so lobby ids are not reused while the class lives.
     */
    private static int nextId = 1;
    /**
     * Call counter for tick(); only every 20th call does any work.
     */
    private static int tick;
    /**
     * Set when running-lobby stakes may have changed; saveIfDirty clears it before writing the
     * file.
     */
    private static boolean dirty;

    /** Обратный отсчёт перед стартом, в секундах. */
    private static final int COUNTDOWN = 5;
    /** Сколько секунд показываются итоги перед закрытием гонки. */
    private static final int RESULTS_SECONDS = 15;

    public static synchronized List<Lobby> lobbies() {
        // Returns a copy of the collection so callers can iterate outside the lock; the Lobby
        // objects inside are the live, shared ones.
        return new ArrayList<Lobby>(LOBBIES.values());
    }

    @Nullable
    public static synchronized Lobby of(UUID player) {
        // Goes through PLAYER_LOBBY; null when the player is in no lobby.
        Integer id = PLAYER_LOBBY.get(player);
        return id == null ? null : LOBBIES.get(id);
    }

    @Nullable
    public static synchronized Lobby byId(int id) {
        // Plain map lookup; null for an unknown id.
        return LOBBIES.get(id);
    }

    // ------------------------------------------------------------------
    // Лобби
    // ------------------------------------------------------------------

    public static synchronized Lobby create(EntityPlayerMP host) {
        // Creating needs the minigame enabled and the host in no lobby; failures are
        // IllegalStateExceptions whose message is meant for the player.
        check();
        if (of(host.func_110124_au()) != null) {
            throw new IllegalStateException("Ты уже в лобби — сначала выйди из него.");
        }
        Lobby l = new Lobby(nextId++);
        l.name = "Гонка " + host.func_70005_c_();
        l.host = host.func_110124_au();
        l.minStake = ExtraConfig.stakeMin;
        // Max stake is min(stakeMax, max(minStake, stakeMin*10)), never below minStake. Example:
        // stakeMin 100, stakeMax 500 gives min(500, 1000) = 500. With stakeMax 50 the inner result
        // is 50, and the outer max lifts it to 100, so the range collapses to one value.
        l.maxStake = Math.max(l.minStake, Math.min(ExtraConfig.stakeMax,
                Math.max(l.minStake, ExtraConfig.stakeMin * 10L)));
        // Capped at 10 players whatever the config says.
        l.maxPlayers = Math.min(10, ExtraConfig.minigameMaxPlayers);
        LOBBIES.put(l.id, l);
        // The host joins like any member, at the minimum stake; the preview task is then picked
        // for the starting difficulty.
        addMember(l, host);
        refreshPreview(l);
        return l;
    }

    /**
     * Only create, join and start call this guard; leaving, settings and in-game actions still
     * work when the minigame is disabled.
     */
    private static void check() {
        if (!ExtraConfig.minigameEnabled) {
            throw new IllegalStateException("Мини-игра отключена на сервере.");
        }
    }

    /**
     * A new member's stake starts at the lobby minimum and is registered in PLAYER_LOBBY right
     * away, so later calls to of() see the player.
     */
    private static void addMember(Lobby l, EntityPlayerMP p) {
        Lobby.Member m = new Lobby.Member();
        m.id = p.func_110124_au();
        m.name = p.func_70005_c_();
        m.stake = l.minStake;
        l.members.add(m);
        PLAYER_LOBBY.put(m.id, l.id);
        l.touch();
    }

    public static synchronized void join(EntityPlayerMP p, int id, String password) {
        check();
        Lobby l = LOBBIES.get(id);
        if (l == null) {
            throw new IllegalStateException("Лобби уже нет.");
        }
        Lobby cur = of(p.func_110124_au());
        // Joining the lobby you are already in does nothing.
        if (cur == l) {
            return;
        }
        if (cur != null) {
            throw new IllegalStateException("Ты уже в другом лобби — сначала выйди из него.");
        }
        if (l.state != Lobby.State.WAITING) {
            throw new IllegalStateException("Игра в этом лобби уже идёт.");
        }
        if (l.full()) {
            throw new IllegalStateException("Лобби заполнено.");
        }
        // Only checked when the lobby has a password; the given text is trimmed and null counts as
        // empty.
        if (l.hasPassword() && !l.password.equals(password == null ? "" : password.trim())) {
            throw new IllegalStateException("Неверный пароль.");
        }
        // Only the minimum stake is checked here, and only when the config needs more than one
        // player; the chosen stake is checked again by setReady and charged by start.
        if (EconomyManager.get(p.func_110124_au()) < l.minStake && ExtraConfig.minigameMinPlayers > 1) {
            throw new IllegalStateException("Минимальная ставка здесь " + Fmt.money(l.minStake)
                    + " — у тебя столько нет.");
        }
        addMember(l, p);
        tell(l, "&a" + p.func_70005_c_() + " &7зашёл в лобби.");
    }

    public static synchronized void leave(EntityPlayerMP p) {
        Lobby l = of(p.func_110124_au());
        if (l == null) {
            return;
        }
        Lobby.Member m = l.member(p.func_110124_au());
        // Выход из идущей гонки считается сдачей.
        if (l.state == Lobby.State.RUNNING && m != null) {
            giveUp(l, m);
            return;
        }
        // Outside RUNNING, including FINISHED, the member is really removed.
        remove(l, p.func_110124_au(), "&7" + p.func_70005_c_() + " вышел из лобби.");
    }

    private static void remove(Lobby l, UUID id, String message) {
        // Does nothing for a non-member. The member is dropped from the list before tell, so the
        // message reaches only those who remain.
        Lobby.Member m = l.member(id);
        if (m == null) {
            return;
        }
        l.members.remove(m);
        PLAYER_LOBBY.remove(id);

        if (l.state == Lobby.State.WAITING) {
            // An emptied waiting lobby is deleted silently because nobody is left to tell. In
            // other states the lobby stays, and close reassigns the host later.
            if (l.members.isEmpty()) {
                LOBBIES.remove(l.id);
                return;
            }
            if (l.isHost(id)) {
                // The host passes to the first remaining member. Their ready flag is cleared,
                // which matters because the host is the one who presses start.
                l.host = l.members.get(0).id;
                l.members.get(0).ready = false;
                tell(l, "&eТеперь лобби ведёт &f" + l.members.get(0).name + "&e.");
            }
        }
        tell(l, message);
        l.touch();
    }

    // ------------------------------------------------------------------
    // Настройки (только до старта)
    // ------------------------------------------------------------------

    public static synchronized void kick(EntityPlayerMP host, UUID target) {
        // hostLobby throws unless the caller hosts a waiting lobby; kicking yourself is ignored.
        Lobby l = hostLobby(host);
        if (target.equals(host.func_110124_au())) {
            return;
        }
        Lobby.Member m = l.member(target);
        if (m == null) {
            return;
        }
        remove(l, target, "&c" + m.name + " исключён из лобби.");
        // The kicked player is told separately, since remove's message only reaches members still
        // in the list.
        EntityPlayerMP p = PlayerUtil.online(target);
        if (p != null) {
            ChatUtil.send(p, "&cТебя исключили из лобби «" + l.name + "&c».");
        }
    }

    /**
     * Shared guard for host-only actions: the caller must host the lobby and the lobby must still
     * be waiting.
     */
    static Lobby hostLobby(EntityPlayerMP host) {
        Lobby l = of(host.func_110124_au());
        if (l == null || !l.isHost(host.func_110124_au())) {
            throw new IllegalStateException("Это может только создатель лобби.");
        }
        if (l.state != Lobby.State.WAITING) {
            throw new IllegalStateException("Игра уже идёт.");
        }
        return l;
    }

    /** После смены настроек — заново проверить ставки и все на «не готов». */
    public static synchronized void settingsChanged(Lobby l, boolean taskChanged) {
        // Any settings change clears every ready flag and re-clamps stakes; the preview is rebuilt
        // only when the task inputs changed. No state check is made here, so callers must check
        // first.
        l.unready();
        l.clampStakes();
        if (taskChanged) {
            refreshPreview(l);
        }
        l.touch();
    }

    /** Перегенерировать задание на превью по текущей сложности. */
    public static synchronized void refreshPreview(Lobby l) {
        int d = l.effectiveDifficulty();
        // A generator failure is logged and leaves task null, which whyNotStart then reports;
        // taskDifficulty still records the difficulty that was tried.
        try {
            l.task = RaceTasks.generate(d, l.useQuests, RND);
        } catch (Throwable t) {
            DraraRia.LOG.warn("Квестовая гонка: не удалось подобрать задание: {}", t.toString());
            l.task = null;
        }
        l.taskDifficulty = d;
    }

    /** Отметить готовность; при ставках проверяет, хватает ли денег на ставку. */
    public static synchronized void setReady(EntityPlayerMP p, boolean ready) {
        Lobby l = of(p.func_110124_au());
        Lobby.Member m = l == null ? null : l.member(p.func_110124_au());
        if (m == null || l.state != Lobby.State.WAITING) {
            return;
        }
        // Funds are checked only when turning ready on, and only when stakes apply; un-readying is
        // always allowed.
        if (ready && EconomyManager.get(p.func_110124_au()) < m.stake && needsStakes(l)) {
            throw new IllegalStateException("Не хватает денег на ставку " + Fmt.money(m.stake) + ".");
        }
        m.ready = ready;
        l.touch();
    }

    public static synchronized void setStake(EntityPlayerMP p, long stake) {
        Lobby l = of(p.func_110124_au());
        Lobby.Member m = l == null ? null : l.member(p.func_110124_au());
        if (m == null || l.state != Lobby.State.WAITING) {
            return;
        }
        // The bounds are inclusive. With min 100 and max 500, a stake of 500 is accepted and 501
        // is rejected. A change clears this member's ready flag.
        if (stake < l.minStake || stake > l.maxStake) {
            throw new IllegalStateException("Ставка здесь — от " + Fmt.money(l.minStake)
                    + " до " + Fmt.money(l.maxStake) + ".");
        }
        m.stake = stake;
        m.ready = false;
        l.touch();
    }

    public static synchronized void voteDifficulty(EntityPlayerMP p, int d) {
        Lobby l = of(p.func_110124_au());
        Lobby.Member m = l == null ? null : l.member(p.func_110124_au());
        if (m == null || l.state != Lobby.State.WAITING) {
            return;
        }
        int before = l.effectiveDifficulty();
        // Votes are clamped to 1..5, so 9 becomes 5 and 0 becomes 1.
        m.diffVote = Math.max(1, Math.min(5, d));
        // The combined difficulty is compared before and after, so a vote that leaves it unchanged
        // keeps the preview task and everyone's readiness.
        if (l.effectiveDifficulty() != before) {
            // Сменилась общая сложность — перевыбрать задание и сбросить готовность.
            refreshPreview(l);
            l.unready();
        }
        l.touch();
    }

    public static synchronized void voteTime(EntityPlayerMP p, int minutes) {
        Lobby l = of(p.func_110124_au());
        Lobby.Member m = l == null ? null : l.member(p.func_110124_au());
        if (m == null || l.state != Lobby.State.WAITING) {
            return;
        }
        // Голос за время готовность не сбрасывает.
        m.timeVote = Math.max(0, Math.min(ExtraConfig.minigameMaxMinutes, minutes));
        l.touch();
    }

    // ------------------------------------------------------------------
    // Старт
    // ------------------------------------------------------------------

    /** Соло-гонка идёт без ставок. */
    static boolean needsStakes(Lobby l) {
        // Based on the current member count, so a lobby that drops to one member stops requiring
        // stakes at once.
        return l.members.size() > 1;
    }

    /** Авто-время по оценке задания; без задания — 30 минут. */
    public static int autoMinutes(Lobby l) {
        // The estimate's own method receives the configured cap.
        return l.task == null ? 30 : l.task.estimate.autoMinutes(ExtraConfig.minigameMaxMinutes);
    }

    /** Почему прямо сейчас нельзя начать, или null — можно. */
    @Nullable
    public static synchronized String whyNotStart(Lobby l) {
        // Math.max keeps the floor at one member even if the config is 0 or negative; the message
        // prints the raw config value.
        if (l.members.size() < Math.max(1, ExtraConfig.minigameMinPlayers)) {
            return "Нужно хотя бы " + ExtraConfig.minigameMinPlayers + " игрока.";
        }
        if (!l.allReady()) {
            return "Ещё не все нажали «Готов».";
        }
        // Only checks that an arena is free; start picks again, since the answer can change.
        if (RaceArena.pick() == null) {
            return "Нет свободной арены: админ должен включить подмир с пометкой «Мини-игра».";
        }
        if (l.task == null) {
            return "Не удалось подобрать задание — попробуй другую сложность.";
        }
        return null;
    }

    public static synchronized void start(EntityPlayerMP host) {
        check();
        Lobby l = hostLobby(host);
        String why = whyNotStart(l);
        if (why != null) {
            throw new IllegalStateException(why);
        }

        // Все участники должны быть в сети и не на другой арене.
        List<EntityPlayerMP> players = new ArrayList<EntityPlayerMP>();
        // Every member must be online and outside any arena. All these checks finish before any
        // money moves, so a failure here changes nothing.
        for (Lobby.Member m : l.members) {
            EntityPlayerMP p = PlayerUtil.online(m.id);
            if (p == null) {
                throw new IllegalStateException(m.name + " не в сети.");
            }
            if (RaceArena.isArena(p.field_71093_bK)) {
                throw new IllegalStateException(m.name + " ещё на другой арене.");
            }
            players.add(p);
        }

        int d = l.effectiveDifficulty();
        // A fresh task is generated at the lobby's difficulty, so the race task can differ from
        // the preview the players saw.
        RaceTask task = RaceTasks.generate(d, l.useQuests, RND);
        if (task == null) {
            throw new IllegalStateException("Не удалось подобрать задание — попробуй другую сложность.");
        }

        Subworld sw = RaceArena.pick();
        if (sw == null) {
            throw new IllegalStateException("Нет свободной арены.");
        }

        // Ставки списываются до создания арены; при сбое они возвращаются.
        boolean stakes = needsStakes(l);
        // Holds the members charged so far, so a failure partway through refunds exactly those
        // members.
        List<Lobby.Member> paid = new ArrayList<Lobby.Member>();
        if (stakes) {
            for (Lobby.Member m : l.members) {
                // The note is set right around the economy call and cleared in finally, so it does
                // not stay set for later calls even if take throws.
                MoneyNote.set("Квестовая гонка: ставка");
                boolean ok;
                try {
                    ok = EconomyManager.take(m.id, m.stake);
                } finally {
                    MoneyNote.clear();
                }
                // If take fails for one member, the earlier payers are refunded and this member is
                // un-readied. Example: with members A, B and C, if C cannot pay, A and B get their
                // stakes back and their paid resets to 0.
                if (!ok) {
                    refund(paid, "Квестовая гонка: игра не началась");
                    m.ready = false;
                    throw new IllegalStateException("У " + m.name + " не хватает денег на ставку "
                            + Fmt.money(m.stake) + ".");
                }
                // paid records what was actually charged. The pot, the escrow file and refunds all
                // use paid rather than stake.
                m.paid = m.stake;
                paid.add(m);
            }
        }

        SubworldDim arena = RaceArena.create(l, sw);
        // The arena is created only after charging, so if it fails, everyone charged is refunded.
        if (arena == null) {
            refund(paid, "Квестовая гонка: арена не создалась");
            throw new IllegalStateException("Не удалось создать копию арены (слишком много миров?) — сообщи админу.");
        }

        l.task = task;
        l.taskDifficulty = d;
        l.arenaDim = arena.dim;
        l.arenaSubworld = sw.id;
        l.pot = 0;
        // The pot is the sum of paid, which is 0 in a solo race. Progress fields left over from a
        // previous race in this lobby are reset.
        for (Lobby.Member m : l.members) {
            l.pot += m.paid;
            m.step = 0;
            m.lastStepAt = 0;
            m.finishedAt = 0;
            m.gaveUp = false;
            m.place = 0;
            m.won = 0;
        }
        long now = System.currentTimeMillis();
        l.minutes = l.effectiveMinutes(task.estimate.autoMinutes(ExtraConfig.minigameMaxMinutes));
        // The countdown delays the start by 5 s. In TIMED mode, endAt is startAt + minutes*60000,
        // so 20 minutes gives 1,200,000 ms; other modes end at the configured maximum minutes.
        l.startAt = now + COUNTDOWN * 1000L;
        l.endAt = l.mode == Lobby.Mode.TIMED
                ? l.startAt + l.minutes * 60000L
                : l.startAt + ExtraConfig.minigameMaxMinutes * 60000L;
        l.state = Lobby.State.RUNNING;
        // The escrow is written before any teleport, so a crash after this point still leaves the
        // stakes on disk for a refund.
        dirty = true;
        saveIfDirty();

        // Телепорты — последними.
        for (EntityPlayerMP p : players) {
            // Teleports come last, after the state is committed. A failed teleport does not cancel
            // the race; the player is told to use backToArena.
            InventoryGroups.dropGroup(p.func_110124_au(), "minigame");
            p.func_71053_j(); // закрыть открытый интерфейс
            if (!SubworldTeleport.teleportTo(p, arena, true, null)) {
                ChatUtil.send(p, "&cНе удалось перенести на арену — нажми «Вернуться на арену» в /race.");
            }
            PacketHandler.sendPlayerState(p);
        }

        tell(l, "&6Квестовая гонка началась! &7Задание: &f" + task.title
                + " &7(" + task.steps.size() + " шаг.)"
                + (l.pot > 0 ? " &7Банк: &6" + Fmt.money(l.pot) : ""));
        DraraRia.LOG.info("Квестовая гонка #{}: {} игроков, задание «{}», сложность {}, банк {}",
                l.id, l.members.size(), task.title, d, l.pot);
    }

    /**
     * Only members with paid > 0 are paid back, and paid is then zeroed, so a second call for the
     * same members gives nothing more.
     */
    private static void refund(List<Lobby.Member> paid, String note) {
        for (Lobby.Member m : paid) {
            if (m.paid > 0) {
                MoneyNote.set(note);
                try {
                    EconomyManager.give(m.id, m.paid);
                } finally {
                    MoneyNote.clear();
                }
                m.paid = 0;
            }
        }
    }

    /** Закончился ли обратный отсчёт. До старта шаги не принимаются. */
    public static boolean started(Lobby l) {
        // Stays false during the countdown even though the state is already RUNNING.
        return l.state == Lobby.State.RUNNING && System.currentTimeMillis() >= l.startAt;
    }

    // ------------------------------------------------------------------
    // Ход игры
    // ------------------------------------------------------------------

    /** Сколько подходящих предметов лежит в инвентаре игрока. */
    public static int have(EntityPlayerMP p, RaceTask.Need need) {
        // Adds up the stack counts of every matching slot across the whole inventory, so needs
        // split over several stacks still count.
        int n = 0;
        for (int i = 0; i < p.field_71071_by.func_70302_i_(); i++) {
            ItemStack s = p.field_71071_by.func_70301_a(i);
            if (RaceTasks.matches(need, s)) {
                n += s.func_190916_E();
            }
        }
        return n;
    }

    /** Нажали «Сдать»: забрать нужное и перейти на следующий шаг. */
    public static synchronized void submit(EntityPlayerMP p) {
        Lobby l = of(p.func_110124_au());
        Lobby.Member m = l == null ? null : l.member(p.func_110124_au());
        // In order: the player must be in a running lobby, the countdown must be over, they must
        // still be racing, and they must stand in this lobby's own arena dimension.
        if (m == null || l.state != Lobby.State.RUNNING || l.task == null) {
            throw new IllegalStateException("Ты сейчас не в игре.");
        }
        if (!started(l)) {
            throw new IllegalStateException("Игра ещё не началась.");
        }
        if (m.finished() || m.gaveUp) {
            throw new IllegalStateException("Ты уже закончил.");
        }
        // Сдавать можно лишь стоя на арене своей гонки.
        if (!RaceArena.isArena(p.field_71093_bK) || p.field_71093_bK != l.arenaDim) {
            throw new IllegalStateException("Сдавать можно только на арене.");
        }

        RaceTask.Step step = l.task.steps.get(m.step);
        // Every need is checked before anything is taken, so a shortfall on one need takes no
        // items at all.
        for (RaceTask.Need need : step.needs) {
            int have = have(p, need);
            if (have < need.count) {
                throw new IllegalStateException("Не хватает: " + need.name
                        + " (" + have + "/" + need.count + ").");
            }
        }
        // Забираем ровно нужное количество.
        for (RaceTask.Need need : step.needs) {
            // Items are taken slot by slot until the count is met. Example: a need of 10 with
            // stacks of 6 and 8 takes 6 from the first slot, leaving 4, then 4 from the second
            // slot, and stops at 0.
            int left = need.count;
            for (int i = 0; i < p.field_71071_by.func_70302_i_() && left > 0; i++) {
                ItemStack s = p.field_71071_by.func_70301_a(i);
                if (!RaceTasks.matches(need, s)) {
                    continue;
                }
                left -= p.field_71071_by.func_70298_a(i, Math.min(left, s.func_190916_E())).func_190916_E();
            }
        }
        p.field_71069_bz.func_75142_b();

        m.step++;
        // lastStepAt breaks ties in ranking between members on the same step.
        m.lastStepAt = System.currentTimeMillis();
        if (m.step >= l.task.steps.size()) {
            m.finishedAt = m.lastStepAt;
            // Place is 1 plus the number of other members already finished. Example: if two
            // finished earlier, this member is 3rd.
            int place = 1;
            for (Lobby.Member o : l.members) {
                if (o != m && o.finished()) {
                    place++;
                }
            }
            m.place = place;
            tell(l, "&6" + m.name + " &aвыполнил задание! &7Место: &f" + place
                    + " &8(" + Fmt.duration(m.finishedAt - l.startAt) + ")");
            title(p, "&6" + place + " место!", "&7задание выполнено");
            // This finish may end the race, depending on checkEnd.
            checkEnd(l);
        } else {
            tell(l, "&e" + m.name + " &7— шаг &f" + m.step + "/" + l.task.steps.size());
        }
        l.touch();
    }

    /** Сдаться: выйти с арены, остаться ни с чем. */
    public static synchronized void giveUp(Lobby l, Lobby.Member m) {
        // Does nothing if called twice or after finishing. The member is only evicted when
        // standing in an arena dimension.
        if (m.gaveUp || m.finished()) {
            return;
        }
        m.gaveUp = true;
        tell(l, "&7" + m.name + " сдался.");
        EntityPlayerMP p = PlayerUtil.online(m.id);
        if (p != null && RaceArena.isArena(p.field_71093_bK)) {
            SubworldTeleport.evict(p, "&7Ты покинул гонку.");
        }
        checkEnd(l);
    }

    /** Вернуть игрока на арену идущей гонки. */
    public static synchronized void backToArena(EntityPlayerMP p) {
        Lobby l = of(p.func_110124_au());
        Lobby.Member m = l == null ? null : l.member(p.func_110124_au());
        // Finished members may still return; only members who gave up are refused. The teleport
        // result is ignored.
        if (m == null || l.state != Lobby.State.RUNNING || m.gaveUp) {
            throw new IllegalStateException("Ты сейчас не в игре.");
        }
        SubworldDim d = SubworldRegistry.dim(l.arenaDim);
        if (d == null) {
            throw new IllegalStateException("Арены уже нет.");
        }
        SubworldTeleport.teleportTo(p, d, false, null);
    }

    private static void checkEnd(Lobby l) {
        // Active means neither finished nor given up.
        int active = 0;
        int finished = 0;
        for (Lobby.Member m : l.members) {
            if (m.finished()) {
                finished++;
            } else if (!m.gaveUp) {
                active++;
            }
        }
        // Гонка завершается, когда активных не осталось, либо в обычном режиме
        // заняты все призовые места.
        int places = Math.min(RacePayout.places(l.members.size()), l.members.size());
        if (active == 0 || (l.mode == Lobby.Mode.NORMAL && finished >= places && l.members.size() > 1)) {
            finish(l, "");
        }
    }

    /** Подвести итог и разложить банк по местам. Идемпотентно — второй вызов ничего не делает. */
    private static void finish(Lobby l, String reason) {
        // Guards against paying twice, because both tick and checkEnd can reach this method.
        if (l.state != Lobby.State.RUNNING) {
            return;
        }
        // The places from ranking replace those set in submit.
        List<Lobby.Member> order = ranking(l);
        long[] stakes = new long[order.size()];
        boolean[] eligible = new boolean[order.size()];
        for (int i = 0; i < order.size(); i++) {
            Lobby.Member m = order.get(i);
            m.place = i + 1;
            stakes[i] = m.paid;
            // В выплате участвуют не сдавшиеся, сделавшие хотя бы один шаг.
            eligible[i] = !m.gaveUp && (m.finished() || m.step > 0);
        }
        // Returns one payout per ranked member, after the configured cut percent.
        long[] pay = RacePayout.split(stakes, eligible, ExtraConfig.minigameCutPercent);

        StringBuilder sb = new StringBuilder("&6Итоги гонки «" + l.task.title + "&6»"
                + (reason.isEmpty() ? "" : " &7(" + reason + ")") + ":");
        for (int i = 0; i < order.size(); i++) {
            Lobby.Member m = order.get(i);
            m.won = pay[i];
            // Only positive payouts are paid; won is recorded for every member and used for the
            // titles below.
            if (pay[i] > 0) {
                MoneyNote.set("Квестовая гонка: " + m.place + " место");
                try {
                    EconomyManager.give(m.id, pay[i]);
                } finally {
                    MoneyNote.clear();
                }
            }
            // Each line shows the finish time, "gave up" or step progress, then the payout, or the
            // lost stake if nothing was won.
            sb.append("\n&f").append(m.place).append(". &e").append(m.name).append(" &7— ")
                    .append(m.finished() ? "выполнил за " + Fmt.duration(m.finishedAt - l.startAt)
                            : m.gaveUp ? "сдался" : "шагов " + m.step + "/" + l.task.steps.size())
                    .append(pay[i] > 0 ? " &a+" + Fmt.money(pay[i])
                            : m.paid > 0 ? " &c-" + Fmt.money(m.paid) : "");
        }
        tell(l, sb.toString());
        for (Lobby.Member m : order) {
            EntityPlayerMP p = PlayerUtil.online(m.id);
            if (p != null) {
                // The title is green only when the winnings exceed the member's own stake.
                title(p, m.won > m.paid ? "&a" + m.place + " место!" : "&7" + m.place + " место",
                        m.won > 0 ? "&a+" + Fmt.money(m.won) : m.paid > 0 ? "&c-" + Fmt.money(m.paid) : "");
                PacketHandler.sendPlayerState(p);
            }
        }
        // Once FINISHED, the next save drops this lobby from the escrow file, after the payouts
        // above, so a restart will not refund these stakes again.
        l.state = Lobby.State.FINISHED;
        l.finishedAt = System.currentTimeMillis();
        l.cleanupAt = l.finishedAt + RESULTS_SECONDS * 1000L;
        dirty = true;
        saveIfDirty();
    }

    /** Порядок итогов: финишировавшие по времени впереди, остальные — по шагу, сдавшиеся в конце. */
    public static List<Lobby.Member> ranking(Lobby l) {
        // Members who gave up go last. Finished members come before unfinished ones, ordered by
        // earliest finishedAt; the rest are ordered by higher step, then earlier lastStepAt. A
        // lastStepAt of 0 (no step yet) sorts last. Example: two members on step 2 with times 1000
        // and 900 rank the 900 one first.
        List<Lobby.Member> order = new ArrayList<Lobby.Member>(l.members);
        Collections.sort(order, (a, b) -> {
            if (a.gaveUp != b.gaveUp) {
                return a.gaveUp ? 1 : -1;
            }
            if (a.finished() != b.finished()) {
                return a.finished() ? -1 : 1;
            }
            if (a.finished()) {
                return Long.compare(a.finishedAt, b.finishedAt);
            }
            if (a.step != b.step) {
                return Integer.compare(b.step, a.step);
            }
            return Long.compare(a.lastStepAt == 0 ? Long.MAX_VALUE : a.lastStepAt,
                    b.lastStepAt == 0 ? Long.MAX_VALUE : b.lastStepAt);
        });
        return order;
    }

    /** Удалить копию арены и вернуть лобби в ожидание. */
    private static void close(Lobby l) {
        // An arenaDim of 0 means no arena copy exists.
        if (l.arenaDim != 0) {
            RaceArena.delete(l.arenaDim, "&7Гонка окончена — ты вернулся туда, откуда пришёл.");
        }
        for (Lobby.Member m : l.members) {
            InventoryGroups.dropGroup(m.id, "minigame");
        }
        // The lobby is reused for another round. Ready and paid are cleared, and offline members
        // are removed from the lobby and from PLAYER_LOBBY.
        l.state = Lobby.State.WAITING;
        l.arenaDim = 0;
        l.pot = 0;
        // Оффлайн-участники из лобби убираются.
        for (Lobby.Member m : new ArrayList<Lobby.Member>(l.members)) {
            m.ready = false;
            m.paid = 0;
            if (PlayerUtil.online(m.id) == null) {
                l.members.remove(m);
                PLAYER_LOBBY.remove(m.id);
            }
        }
        // A lobby with nobody left online is deleted instead of reset.
        if (l.members.isEmpty()) {
            LOBBIES.remove(l.id);
            dirty = true;
            saveIfDirty();
            return;
        }
        // The host is handed to the first remaining member if the old host was removed.
        if (l.member(l.host) == null) {
            l.host = l.members.get(0).id;
        }
        // A new preview is picked for the next round.
        refreshPreview(l);
        l.touch();
        dirty = true;
        saveIfDirty();
    }

    // ------------------------------------------------------------------
    // Тик — раз в секунду с серверного потока
    // ------------------------------------------------------------------

    public static synchronized void tick() {
        // Work happens only on every 20th call.
        if (++tick % 20 != 0) {
            return;
        }
        long now = System.currentTimeMillis();
        // Iterates over a copy because tickLobby can remove lobbies. An error in one lobby is
        // logged and the rest are still processed.
        for (Lobby l : new ArrayList<Lobby>(LOBBIES.values())) {
            try {
                tickLobby(l, now);
            } catch (Throwable t) {
                DraraRia.LOG.error("Квестовая гонка #" + l.id + ": ошибка", t);
            }
        }
    }

    private static void tickLobby(Lobby l, long now) {
        switch (l.state) {
            case WAITING:
                // Example: with lobbyIdleMinutes 10, a waiting lobby is closed after 600,000 ms
                // with no activity. Members are unindexed before the lobby is removed.
                if (now - l.lastActivity > ExtraConfig.lobbyIdleMinutes * 60000L) {
                    tell(l, "&7Лобби «" + l.name + "&7» закрыто: долго никто ничего не делал.");
                    for (Lobby.Member m : l.members) {
                        PLAYER_LOBBY.remove(m.id);
                    }
                    LOBBIES.remove(l.id);
                }
                break;
            case RUNNING:
                if (now < l.startAt) {
                    // Remaining seconds are rounded up, so 4200 ms shows as 5.
                    int left = (int) Math.ceil((l.startAt - now) / 1000.0);
                    for (Lobby.Member m : l.members) {
                        EntityPlayerMP p = PlayerUtil.online(m.id);
                        if (p != null) {
                            title(p, "&e" + left, "&7приготовься…");
                        }
                    }
                    return;
                }
                // Арену удалили — гонка завершается.
                if (SubworldRegistry.dim(l.arenaDim) == null) {
                    finish(l, "арену удалили");
                    return;
                }
                if (now >= l.endAt) {
                    finish(l, l.mode == Lobby.Mode.TIMED ? "время вышло" : "слишком долго");
                    return;
                }
                // Каждому активному игроку — прогресс его текущего шага.
                if (l.task != null) {
                    for (Lobby.Member m : l.members) {
                        EntityPlayerMP p = PlayerUtil.online(m.id);
                        if (p == null || m.gaveUp || m.finished()) {
                            continue;
                        }
                        // The index is clamped to the last step so a step past the end cannot
                        // throw.
                        RaceTask.Step step = l.task.steps.get(Math.min(m.step, l.task.steps.size() - 1));
                        StringBuilder sb = new StringBuilder("&6Шаг " + (m.step + 1) + "/"
                                + l.task.steps.size() + ": &f");
                        boolean all = true;
                        for (RaceTask.Need need : step.needs) {
                            // The shown count is capped at the needed count, so having 15 of 10
                            // shows 10/10.
                            int have = Math.min(need.count, have(p, need));
                            all &= have >= need.count;
                            sb.append(have >= need.count ? "&a" : "&f").append(need.name)
                                    .append(" ").append(have).append("/").append(need.count).append("  ");
                        }
                        if (l.mode == Lobby.Mode.TIMED) {
                            sb.append("&7⏱ ").append(Fmt.duration(Math.max(0, l.endAt - now)));
                        }
                        if (all) {
                            sb.append(" &a→ /race сдать");
                        }
                        ChatUtil.actionBar(p, sb.toString());
                    }
                }
                break;
            case FINISHED:
                // Results stay on screen until cleanupAt, and then close resets the lobby.
                if (now >= l.cleanupAt) {
                    close(l);
                }
                break;
            default:
                break;
        }
    }

    // ------------------------------------------------------------------
    // События
    // ------------------------------------------------------------------

    public static synchronized void onLogout(EntityPlayerMP p) {
        Lobby l = of(p.func_110124_au());
        if (l == null) {
            return;
        }
        // Выход с сервера во время гонки сдачей не считается; из ожидающего лобби игрок убирается.
        if (l.state == Lobby.State.WAITING) {
            remove(l, p.func_110124_au(), "&7" + p.func_70005_c_() + " вышел с сервера.");
        }
    }

    // ------------------------------------------------------------------
    // Уведомления
    // ------------------------------------------------------------------

    private static void tell(Lobby l, String text) {
        // Only online members receive the message.
        for (Lobby.Member m : l.members) {
            EntityPlayerMP p = PlayerUtil.online(m.id);
            if (p != null) {
                ChatUtil.send(p, text);
            }
        }
    }

    private static void title(EntityPlayerMP p, String title, String sub) {
        // Failures are swallowed so that a title that cannot be sent never interrupts the caller,
        // such as finish during payouts. The subtitle is sent before the title.
        try {
            p.field_71135_a.func_147359_a(new SPacketTitle(0, 30, 10));
            p.field_71135_a.func_147359_a(new SPacketTitle(SPacketTitle.Type.SUBTITLE,
                    new TextComponentString(ChatUtil.color(sub))));
            p.field_71135_a.func_147359_a(new SPacketTitle(SPacketTitle.Type.TITLE,
                    new TextComponentString(ChatUtil.color(title))));
        } catch (Throwable ignored) {
        }
    }

    // ------------------------------------------------------------------
    // Сохранение
    // ------------------------------------------------------------------

    private static final Type ESCROW_TYPE = new TypeToken<HashMap<String, HashMap<String, Long>>>() {
    }.getType();

    private static File file() {
        // Escrow file in the mod's data store.
        return DataStore.file("minigame.json");
    }

    public static synchronized void saveIfDirty() {
        // The file holds lobby id to member id to paid amount, only for RUNNING lobbies and only
        // for members with paid > 0. A running solo lobby is written as an empty map. The file is
        // rewritten in full each time, so finished lobbies drop out.
        if (!dirty) {
            return;
        }
        dirty = false;
        // Сохраняются только ставки идущих гонок — чтобы вернуть их после рестарта.
        HashMap<String, HashMap<String, Long>> out = new HashMap<String, HashMap<String, Long>>();
        for (Lobby l : LOBBIES.values()) {
            if (l.state != Lobby.State.RUNNING) {
                continue;
            }
            HashMap<String, Long> stakes = new HashMap<String, Long>();
            for (Lobby.Member m : l.members) {
                if (m.paid > 0) {
                    stakes.put(m.id.toString(), m.paid);
                }
            }
            out.put(Integer.toString(l.id), stakes);
        }
        JsonUtil.write(file(), out);
    }

    /** Старт сервера: чистый лист, сброс книги рецептов, возврат ставок прерванных гонок. */
    public static synchronized void onServerStart() {
        // Starts from a clean slate: no lobby survives a restart in memory, and the recipe book is
        // reset.
        LOBBIES.clear();
        PLAYER_LOBBY.clear();
        RecipeBook.reset();

        try {
            // A missing file reads as an empty map.
            HashMap<String, HashMap<String, Long>> raw = JsonUtil.readType(file(), ESCROW_TYPE,
                    new HashMap<String, HashMap<String, Long>>());
            int n = 0;
            for (HashMap<String, Long> stakes : raw.values()) {
                for (Map.Entry<String, Long> e : stakes.entrySet()) {
                    // Each entry is handled separately, so one bad UUID is skipped while the rest
                    // are still refunded. Any other exception reaches the outer catch, which stops
                    // the remaining refunds and the arena cleanup.
                    try {
                        MoneyNote.set("Квестовая гонка: возврат ставки (сервер перезапустился)");
                        EconomyManager.give(UUID.fromString(e.getKey()), e.getValue());
                        n++;
                    } catch (IllegalArgumentException bad) {
                        // битый UUID в файле — пропускаем, остальные всё равно вернём
                    } finally {
                        MoneyNote.clear();
                    }
                }
            }
            if (n > 0) {
                DraraRia.LOG.info("Квестовая гонка: прерванные игры — возвращено ставок: {}", n);
            }
            // Leftover arena copies from earlier runs are removed after the stakes are returned.
            int arenas = RaceArena.cleanupStale();
            if (arenas > 0) {
                DraraRia.LOG.info("Квестовая гонка: удалено копий арен прошлых игр: {}", arenas);
            }
        } catch (Throwable t) {
            DraraRia.LOG.error("Квестовая гонка: не удалось вернуть ставки прерванных игр", t);
        }
        // The forced save writes an empty file, because LOBBIES is empty by now, so stakes
        // refunded above are not refunded again on the next start.
        dirty = true;
        saveIfDirty();
    }

    /** Останов сервера: возвращаем ставки идущих гонок. */
    public static synchronized void onServerStop() {
        // Stakes of running races are returned before shutdown. refund zeroes paid, and the save
        // after clearing writes an empty file, so the next start finds nothing more to refund.
        for (Lobby l : LOBBIES.values()) {
            if (l.state == Lobby.State.RUNNING) {
                refund(l.members, "Квестовая гонка: возврат ставки (сервер выключается)");
            }
        }
        LOBBIES.clear();
        PLAYER_LOBBY.clear();
        dirty = true;
        saveIfDirty();
    }
}
