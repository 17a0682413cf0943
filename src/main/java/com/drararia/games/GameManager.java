/*
 * Runs the minigame lifecycle over shared static state: registered game kinds, presets by id, live
 * sessions by numeric id, and arena bounds awaiting cleanup, with presets and those bounds written
 * to games.json by save. A session goes from LOBBY to COUNTDOWN through start, then to RUNNING
 * when tick calls launch, and ends through finish or abort. Both of those end in close, which
 * removes the session, cleans up its game, sends online players out of the arena and frees the
 * slot. Stakes taken in join build up in pot and paid, and leave, refund or payout later empty
 * them. onServerStart must run first to fill PRESETS, and tick must be called repeatedly.
 */
package com.drararia.games;

import com.drararia.DraraRia;
import com.drararia.extra.ExtraConfig;
import com.drararia.init.ModSounds;
import com.drararia.util.ChatUtil;
import com.drararia.util.DataStore;
import com.drararia.util.Fmt;
import com.drararia.util.JsonUtil;
import com.drararia.util.Perms;
import com.drararia.util.PlayerUtil;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Оркестратор мини-игр: пресеты, лобби, ставка, запуск, тикинг сессий,
 * призовой фонд, выдача наград, выход из арены и зачистка мира.
 *
 * Пресеты и зоны арен, ожидающие уборки, хранятся в games.json.
 * На старте сервера отложенные зоны чистятся; сессии (лобби/идущие игры)
 * не переживают остановку сервера — они прерываются с возвратом ставок.
 */
public final class GameManager {
    private GameManager() {}

    /** Состояние сессии. */
    public enum State { LOBBY, COUNTDOWN, RUNNING }

    /** Сессия лобби/игры. */
    public static final class Session {
        public final int id;
        public final GamePreset preset;
        public final java.util.UUID host;
        public final List<java.util.UUID> players = new ArrayList<>();
        public final java.util.Set<java.util.UUID> ready = new HashSet<>();
        /**
         * Holds only players whose positive stake was actually taken. payout uses its size to
         * count payers.
         */
        public final Map<java.util.UUID, Long> paid = new HashMap<>();
        public State state = State.LOBBY;
        public long startAt;
        /**
         * While in lobby this equals the sum of paid. refund and a successful payout set it back
         * to zero.
         */
        public long pot;
        /**
         * Stays 0 until launch takes a slot, and close frees it only when it is positive.
         */
        public int slot;
        @Nullable
        public Game game;
        /**
         * tick measures the lobby timeout from this moment.
         */
        public final long created = System.currentTimeMillis();

        Session(int id, GamePreset preset, java.util.UUID host) {
            this.id = id;
            this.preset = preset;
            this.host = host;
        }

        /**
         * Returns null if the preset's kind is not registered, which start checks before counting
         * down.
         */
        public GameKind kind() {
            return KINDS.get(preset.kind);
        }
    }

    /** Состояние на диске. */
    private static final class Data {
        List<GamePreset> presets = new ArrayList<>();
        List<int[]> cleanup = new ArrayList<>();
    }

    /**
     * The anonymous TypeToken subclass captures the Data type so the JSON reader can build it.
     */
    private static final Type DATA = new TypeToken<Data>() {}.getType();

    /**
     * Filled by the static block in registration order. onServerStart walks this order when it
     * adds default presets.
     */
    public static final Map<String, GameKind> KINDS = new LinkedHashMap<>();
    private static final Map<String, GamePreset> PRESETS = new LinkedHashMap<>();
    /**
     * LinkedHashMap keeps creation order, so tick and sessionOf visit sessions oldest first.
     */
    private static final Map<Integer, Session> SESSIONS = new LinkedHashMap<>();
    /**
     * Each entry holds six ints passed in order to GameArena.clear.
     */
    private static final List<int[]> PENDING = new ArrayList<>();
    /**
     * onServerStart does not reset this, so session ids keep growing for as long as the class
     * stays loaded.
     */
    private static int nextId = 1;

    /**
     * Countdown length in seconds. It also sets the pitch steps of the countdown sound in tick.
     */
    private static final int COUNTDOWN = 5;

    static {
        kind(new DeathrunGame.Kind());
        kind(new ChaseGame.Kind());
        kind(new PressureGame.Kind());
        kind(new SpleefGame.Kind());
        kind(new ColorRunGame.Kind());
        kind(new MazeGame.Kind());
        kind(new TntTagGame.Kind());
        kind(new KingGame.Kind());
        kind(new MemoryGame.Kind());
        kind(new CustomMapGame.Kind());
    }

    /**
     * Registering a second kind with the same id replaces the first.
     */
    private static void kind(GameKind k) {
        KINDS.put(k.id, k);
    }

    /**
     * Presets with a null or empty id, or whose kind is not registered, are dropped on load. Each
     * preset is normalized before it is stored. Stored arena bounds of exactly six values are
     * cleared right away.
     */
    public static void onServerStart() {
        PRESETS.clear();
        SESSIONS.clear();
        PENDING.clear();
        // Passes a fresh Data as the fallback, but the null checks below still guard against a
        // null result.
        Data d = JsonUtil.readType(DataStore.file("games.json"), DATA, new Data());
        if (d != null && d.presets != null) {
            for (GamePreset p : d.presets) {
                if (p == null || p.id == null || p.id.isEmpty() || !KINDS.containsKey(p.kind)) continue;
                p.normalize();
                PRESETS.put(p.id, p);
            }
        }
        // дефолтный пресет для каждого вида, если его ещё нет
        for (GameKind k : KINDS.values()) {
            if (!PRESETS.containsKey(k.id)) {
                GamePreset p = k.defaults();
                p.normalize();
                PRESETS.put(p.id, p);
            }
        }
        if (d != null && d.cleanup != null) {
            for (int[] b : d.cleanup) {
                if (b != null && b.length == 6) GameArena.clear(b[0], b[1], b[2], b[3], b[4], b[5]);
            }
        }
        // PENDING was cleared above, so this save writes an empty cleanup list and each stored
        // zone is cleared only once.
        save();
    }

    public static void save() {
        Data d = new Data();
        d.presets.addAll(PRESETS.values());
        d.cleanup.addAll(PENDING);
        JsonUtil.write(DataStore.file("games.json"), d);
    }

    public static void onServerStop() {
        // Iterates over a copy because abort reaches close, which removes entries from SESSIONS.
        for (Session s : new ArrayList<>(SESSIONS.values())) {
            abort(s, "&eСервер останавливается — игра прервана, ставки вернулись.");
        }
    }

    // ---- пресеты ----

    public static List<GamePreset> presets() {
        // Returns a new list, though the preset objects in it are the live ones.
        return new ArrayList<>(PRESETS.values());
    }

    @Nullable
    public static GamePreset preset(String id) {
        return PRESETS.get(id);
    }

    /** Можно ли играть в пресет (конфиг + блок-лист). */
    public static boolean playable(GamePreset p) {
        // All four checks must pass: the global switch, the preset's own flag, and no block-list
        // entry for either the preset id or its kind id.
        return ExtraConfig.gamesEnabled
            && p.enabled
            && !ExtraConfig.gameDisabled(p.id)
            && !ExtraConfig.gameDisabled(p.kind);
    }

    /** Создаёт пользовательский пресет вида {@code kind} с дефолтами. */
    public static GamePreset newPreset(String kind, String title, net.minecraft.entity.player.EntityPlayerMP by) {
        GameKind k = KINDS.get(kind);
        GamePreset p = k.defaults();
        p.builtin = false;
        // Letters outside a-z, digits, Cyrillic and underscore become underscores. For example,
        // "My Map!" gives "custom_my_map_", and if that is taken the loop tries
        // "custom_my_map__2", then "_3".
        String base = "custom_" + title.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9а-яё_]", "_");
        String id = base;
        int n = 2;
        while (PRESETS.containsKey(id)) id = base + "_" + (n++);
        p.id = id;
        p.title = title;
        p.creator = by.func_70005_c_();
        p.normalize();
        PRESETS.put(id, p);
        save();
        return p;
    }

    public static void removePreset(GamePreset p) {
        // Built-in presets are never removed.
        if (p.builtin) return;
        PRESETS.remove(p.id);
        save();
    }

    // ---- сессии ----

    public static List<Session> sessions() {
        return new ArrayList<>(SESSIONS.values());
    }

    @Nullable
    public static Session session(int id) {
        return SESSIONS.get(id);
    }

    @Nullable
    public static Session sessionOf(java.util.UUID player) {
        // Returns the first session that lists the player. create and join keep each player in at
        // most one session.
        for (Session s : SESSIONS.values()) {
            if (s.players.contains(player)) return s;
        }
        return null;
    }

    /** Создаёт лобби и сразу вступает в него. */
    @Nullable
    public static String create(net.minecraft.entity.player.EntityPlayerMP p, GamePreset preset) {
        // Admins may open lobbies for presets that are switched off.
        if (!playable(preset) && !Perms.isAdmin(p)) return "&cЭта мини-игра выключена.";
        if (sessionOf(p.func_110124_au()) != null) return "&eТы уже в игре или лобби — выйди из него.";
        if (com.drararia.minigame.RaceManager.of(p.func_110124_au()) != null) {
            return "&eТы в лобби квестовой гонки — выйди из него.";
        }
        // The id is used up even if the join below fails.
        Session s = new Session(nextId++, preset, p.func_110124_au());
        SESSIONS.put(s.id, s);
        String err = join(p, s);
        // When the creator cannot join, for example because they cannot afford the stake, the
        // empty session is dropped so no empty lobby remains.
        if (err != null) SESSIONS.remove(s.id);
        return err;
    }

    @Nullable
    public static String join(net.minecraft.entity.player.EntityPlayerMP p, Session s) {
        if (s.state != State.LOBBY) return "&eИгра уже началась.";
        // A player who is already a member counts as success and is not charged again.
        if (s.players.contains(p.func_110124_au())) return null;
        if (sessionOf(p.func_110124_au()) != null) return "&eТы уже в другом лобби.";
        // Capacity is the smaller of the preset limit and the config limit.
        int max = Math.min(s.preset.maxPlayers, ExtraConfig.gamesMaxPlayers);
        if (s.players.size() >= max) return "&cМест нет (" + max + ").";
        // The stake is capped by the config maximum, and a maximum of zero or less makes every
        // game free. For example, a preset stake of 500 with a maximum of 200 gives 200, and with
        // a maximum of 0 it gives 0.
        long stake = Math.min(s.preset.stake, ExtraConfig.gamesStakeMax <= 0 ? 0 : ExtraConfig.gamesStakeMax);
        if (stake > 0) {
            // The note labels the withdrawal, and the finally block clears it even if take throws.
            com.drararia.extra.MoneyNote.set("Мини-игра «" + ChatUtil.strip(ChatUtil.color(s.preset.title)) + "»: ставка");
            boolean ok;
            try {
                ok = com.drararia.economy.EconomyManager.take(p.func_110124_au(), stake);
            } finally {
                com.drararia.extra.MoneyNote.clear();
            }
            if (!ok) return "&cСтавка &6" + Fmt.money(stake) + "&c — не хватает денег.";
            // The stake is recorded only after the withdrawal succeeds, so paid and pot match the
            // money actually taken.
            s.paid.put(p.func_110124_au(), stake);
            s.pot += stake;
        }
        s.players.add(p.func_110124_au());
        tell(s, "&a" + p.func_70005_c_() + " &7в лобби «" + s.preset.title + "&7» ("
            + s.players.size() + ")");
        return null;
    }

    /** Выход из лобби (с возвратом ставки) или из текущей игры. */
    public static void leave(net.minecraft.entity.player.EntityPlayerMP p) {
        leave(p.func_110124_au());
    }

    public static void leave(java.util.UUID id) {
        Session s = sessionOf(id);
        if (s == null) return;
        // Before the game runs, the stake is returned and taken out of the pot. An empty lobby is
        // removed directly, since it has no game or slot yet to release.
        if (s.state == State.LOBBY || s.state == State.COUNTDOWN) {
            s.players.remove(id);
            s.ready.remove(id);
            Long paid = s.paid.remove(id);
            if (paid != null && paid > 0) {
                s.pot -= paid;
                com.drararia.economy.EconomyManager.give(id, paid);
            }
            if (s.state == State.COUNTDOWN) {
                // Leaving during the countdown cancels it, so the host has to call start again.
                s.state = State.LOBBY;
                tell(s, "&eОтсчёт остановлен: игрок вышел.");
            }
            if (s.players.isEmpty()) SESSIONS.remove(s.id);
        } else {
            if (s.game != null) s.game.leave(id);
            s.players.remove(id);
            net.minecraft.entity.player.EntityPlayerMP p = PlayerUtil.online(id);
            if (p != null) exitArena(p);
        }
    }

    /** Запускает обратный отсчёт (только хост/админ). */
    @Nullable
    public static String start(net.minecraft.entity.player.EntityPlayerMP host, Session s) {
        // Only the host or an admin can start. The lobby must have at least minPlayers, and arena
        // kinds need an arena world to exist.
        if (!s.host.equals(host.func_110124_au()) && !Perms.isAdmin(host)) return "&cЗапускает тот, кто создал лобби.";
        if (s.state != State.LOBBY) return "&eУже запущено.";
        if (s.players.size() < s.preset.minPlayers) return "&cНужно игроков: " + s.preset.minPlayers;
        GameKind k = s.kind();
        if (k == null) return "&cВид игры не найден.";
        if (k.arena && GameArena.dim(true) == null) return "&cНет мира арен (включи games.auto_world "
            + "или создай подмир «drararia_games»).";
        s.state = State.COUNTDOWN;
        s.startAt = System.currentTimeMillis() + COUNTDOWN * 1000L;
        return null;
    }

    /** Тикинг: отсчёт, запуск, тик игры, завершение, таймаут лобби, отлов ошибок. */
    public static void tick() {
        // The arena runs its own tick even when there are no sessions.
        GameArena.tick();
        if (SESSIONS.isEmpty()) return;
        long now = System.currentTimeMillis();
        for (Session s : new ArrayList<>(SESSIONS.values())) {
            try {
                if (s.state == State.LOBBY) {
                    // Lobbies older than 30 minutes are aborted with refunds. Sessions in
                    // countdown do not time out.
                    if (now - s.created > 30 * 60 * 1000L) {
                        abort(s, "&7Лобби закрыто: игра так и не началась.");
                    }
                    continue;
                }
                if (s.state == State.COUNTDOWN) {
                    // Rounds the remaining time up to whole seconds. For example, 4200 ms gives 5,
                    // 1 ms gives 1, and 0 or less launches the game.
                    long left = (s.startAt - now + 999) / 1000;
                    if (left > 0) {
                        // The remainder is above 950 only in the first 49 ms after each
                        // whole-second mark, so the title and sound fire about once per second.
                        // Pitch rises from 1.0 at 5 left to 1.4 at 1 left.
                        if ((s.startAt - now) % 1000 > 950) { // один раз за секунду
                            for (net.minecraft.entity.player.EntityPlayerMP p : players(s)) {
                                Game.title(p, "&e" + left, "&7" + s.preset.title);
                                ModSounds.play(p, ModSounds.GAME_COUNTDOWN, 1f, 1f + (COUNTDOWN - left) * 0.1f);
                            }
                        }
                    } else launch(s);
                    continue;
                }
                Game g = s.game;
                // A running session with no game object is treated as broken and aborted.
                if (g == null) {
                    abort(s, "&cИгра сломалась.");
                    continue;
                }
                g.tick();
                if (g.isOver()) finish(s);
            } catch (Throwable t) {
                // одна упавшая сессия не должна подвешивать все остальные —
                // глушим её, ставки возвращаются, сервер идёт дальше
                DraraRia.LOG.error("Мини-игра #{} ({}) упала", s.id, s.preset.id, t);
                abort(s, "&cОшибка в игре — она остановлена, ставки вернулись.");
            }
        }
    }

    /** Переход отсчёт → игра. */
    private static void launch(Session s) {
        GameKind k = s.kind();
        // The slot is taken before the game is created so the game can read s.slot. If prepare
        // fails, abort goes through close, which frees the slot again.
        s.slot = GameArena.takeSlot();
        Game g = k.create(s);
        s.game = g;
        if (!g.prepare()) {
            abort(s, "&cНе удалось подготовить игру.");
            return;
        }
        s.state = State.RUNNING;
        for (net.minecraft.entity.player.EntityPlayerMP p : players(s)) {
            p.func_71053_j();
            // For arena kinds, each player's "minigame" inventory group is dropped at the start.
            if (k.arena) com.drararia.inventory.InventoryGroups.dropGroup(p.func_110124_au(), "minigame");
            ModSounds.play(p, ModSounds.GAME_START, 1f, 1f);
        }
        g.begin();
        // The play counter is persisted right away by the save below.
        s.preset.played++;
        save();
        tell(s, "&6Игра «" + s.preset.title + "&6» началась!");
    }

    /** Завершение: итоги, выплаты, выход с арены. */
    private static void finish(Session s) {
        Game g = s.game;
        // Without a game the result list is empty, so payout refunds any pot.
        List<Game.Result> res = g == null ? new ArrayList<>() : g.results();
        // Entries with a place come first, ordered by place ascending, and the rest follow by
        // score descending. For example, places 2 and 1 plus unplaced scores 3 and 7 sort as 1, 2,
        // 7, 3.
        res.sort((a, b) -> {
            if ((a.place > 0) != (b.place > 0)) return a.place > 0 ? -1 : 1;
            if (a.place > 0) return Integer.compare(a.place, b.place);
            return Double.compare(b.score, a.score);
        });
        StringBuilder sb = new StringBuilder("&6Итоги «" + s.preset.title + "&6»:");
        int i = 1;
        for (Game.Result r : res) {
            sb.append("\n&e").append(i++).append(". &f").append(r.name)
                .append(r.place > 0 ? " &a✔" : r.out ? " &c✘" : "")
                .append(r.note.isEmpty() ? "" : " &7" + r.note);
        }
        tell(s, sb.toString());
        payout(s, res);
        for (Game.Result r : res) {
            net.minecraft.entity.player.EntityPlayerMP p = PlayerUtil.online(r.id);
            if (p == null) continue;
            if (r.place == 1) {
                // победа засчитывается в квесты и dev-события
                com.drararia.quest.QuestManager.event(p, "game", s.preset.kind, 1);
                // When the preset id differs from its kind, quests get a second event for the
                // exact preset.
                if (!s.preset.id.equals(s.preset.kind)) {
                    com.drararia.quest.QuestManager.event(p, "game", s.preset.id, 1);
                }
                com.drararia.dev.DevEvents.fire("game_win", p, s.preset.id);
            }
        }
        close(s);
    }

    /**
     * More than one first place means co-op, where every first-place entry wins. Otherwise the
     * first three placed entries in sorted order win.
     */
    private static void payout(Session s, List<Game.Result> res) {
        // призёры: до трёх мест, в коопе — все первые места
        List<Game.Result> placed = new ArrayList<>();
        // кооп: все победители делят призовой фонд
        int firsts = 0;
        for (Game.Result r : res) if (r.place == 1) firsts++;
        boolean coop = firsts > 1;
        for (Game.Result r : res) {
            if (r.place > 0 && (coop ? r.place == 1 : placed.size() < 3)) placed.add(r);
        }
        if (s.pot > 0) {
            // With no winners, or with one payer or fewer, every stake is returned instead of paid
            // out.
            if (placed.isEmpty() || s.paid.size() <= 1) {
                refund(s, "Мини-игра: возврат ставки");
            } else {
                double[] share = coop ? new double[placed.size()] : new double[]{0.6, 0.3, 0.1};
                if (coop) java.util.Arrays.fill(share, 1.0);
                double sum = 0;
                for (int i = 0; i < placed.size(); i++) sum += share[i];
                long left = s.pot;
                for (int i = 0; i < placed.size(); i++) {
                    // Shares are scaled by the sum of the shares in use, and the last winner gets
                    // the remainder. For example, a pot of 1000 with two winners gives
                    // floor(1000*0.6/0.9)=666 and then 334, and a co-op pot of 100 with three
                    // winners gives 33, 33 and 34.
                    long win = i == placed.size() - 1 ? left : (long) Math.floor(s.pot * share[i] / sum);
                    left -= win;
                    give(placed.get(i).id, win, "Мини-игра «" + ChatUtil.strip(ChatUtil.color(s.preset.title)) + "»: выигрыш");
                }
                s.pot = 0;
            }
        }
        if (s.preset.reward > 0 && !placed.isEmpty()) {
            // The fixed reward goes to every co-op winner, or otherwise only to the top placed
            // entry, whatever the size of the pot.
            for (Game.Result r : coop ? placed : placed.subList(0, 1)) {
                give(r.id, s.preset.reward,
                    "Мини-игра «" + ChatUtil.strip(ChatUtil.color(s.preset.title)) + "»: награда");
            }
        }
    }

    private static void give(java.util.UUID id, long amount, String note) {
        // Zero or negative amounts are skipped, so empty shares send no money, message or sound.
        if (amount <= 0) return;
        com.drararia.extra.MoneyNote.set(note);
        try {
            com.drararia.economy.EconomyManager.give(id, amount);
        } finally {
            com.drararia.extra.MoneyNote.clear();
        }
        net.minecraft.entity.player.EntityPlayerMP p = PlayerUtil.online(id);
        if (p != null) {
            ChatUtil.send(p, "&a+" + Fmt.money(amount) + " &7(" + note + ")");
            ModSounds.play(p, ModSounds.COIN, 1f, 1f);
        }
    }

    private static void refund(Session s, String note) {
        // Goes through paid rather than players, so people who left a running game also get their
        // stake back.
        for (Map.Entry<java.util.UUID, Long> e : s.paid.entrySet()) {
            give(e.getKey(), e.getValue(), note);
        }
        s.paid.clear();
        s.pot = 0;
    }

    /** Прервать сессию с возвратом ставок. */
    public static void abort(Session s, String message) {
        // The message goes out before close, while the players are still listed.
        tell(s, message);
        refund(s, "Мини-игра: возврат ставки");
        close(s);
    }

    private static void close(Session s) {
        // The session is removed first. Cleanup errors are only logged, so players still leave the
        // arena and the slot is still freed.
        SESSIONS.remove(s.id);
        if (s.game != null) {
            try {
                s.game.cleanup();
            } catch (Throwable t) {
                DraraRia.LOG.warn("Уборка мини-игры #{}: {}", s.id, t.toString());
            }
        }
        for (net.minecraft.entity.player.EntityPlayerMP p : players(s)) exitArena(p);
        if (s.slot > 0) GameArena.freeSlot(s.slot);
    }

    // ---- вход/выход арен ----

    /** Перевод в adventure с запоминанием режима. */
    public static void enterMode(net.minecraft.entity.player.EntityPlayerMP p) {
        net.minecraft.nbt.NBTTagCompound tag = persisted(p);
        // The previous mode is stored only if none is stored yet, so a second call does not
        // overwrite the real mode with adventure.
        if (!tag.func_74764_b("ecoGamePrevMode")) {
            tag.func_74768_a("ecoGamePrevMode", p.field_71134_c.func_73081_b().func_77148_a());
        }
        p.func_71033_a(net.minecraft.world.GameType.ADVENTURE);
        p.field_71075_bZ.field_75101_c = false;
        p.field_71075_bZ.field_75100_b = false;
        p.func_71016_p();
    }

    /** Возврат режима игры. */
    public static void restoreMode(net.minecraft.entity.player.EntityPlayerMP p) {
        net.minecraft.nbt.NBTTagCompound tag = persisted(p);
        // Does nothing unless a mode was stored. The key is removed after use, and NOT_SET falls
        // back to SURVIVAL.
        if (tag.func_74764_b("ecoGamePrevMode")) {
            net.minecraft.world.GameType t = net.minecraft.world.GameType.func_77146_a(
                tag.func_74762_e("ecoGamePrevMode"));
            tag.func_82580_o("ecoGamePrevMode");
            p.func_71033_a(t == net.minecraft.world.GameType.NOT_SET ? net.minecraft.world.GameType.SURVIVAL : t);
            p.func_71016_p();
        }
    }

    private static net.minecraft.nbt.NBTTagCompound persisted(net.minecraft.entity.player.EntityPlayerMP p) {
        net.minecraft.nbt.NBTTagCompound data = p.getEntityData();
        // Creates the PlayerPersisted compound on first use, and the mode key is kept there.
        if (!data.func_74764_b("PlayerPersisted")) data.func_74782_a("PlayerPersisted", new net.minecraft.nbt.NBTTagCompound());
        return data.func_74775_l("PlayerPersisted");
    }

    /** Выход с арены: закрыть окно, покинуть мир арен, вернуть режим, потушить и вылечить. */
    public static void exitArena(net.minecraft.entity.player.EntityPlayerMP p) {
        p.func_71053_j();
        // Teleports out only when the player is in the arena dimension. The mode is restored
        // either way.
        if (GameArena.isArenaDim(p.field_71093_bK)) {
            com.drararia.subworld.SubworldTeleport.leave(p);
        }
        restoreMode(p);
        p.func_70066_B();
        p.func_70606_j(p.func_110138_aP());
    }

    /** Зарегистрировать границы арены для отложенной уборки. */
    public static void track(int[] bounds) {
        // Saved at once so the zone is still cleared on the next server start if it is never
        // untracked.
        PENDING.add(bounds);
        save();
    }

    public static void untrack(int[] bounds) {
        // List removal uses equals, which for int arrays means the same instance, so the array
        // given to track must be passed here. Needs at least six values.
        PENDING.remove(bounds);
        GameArena.clear(bounds[0], bounds[1], bounds[2], bounds[3], bounds[4], bounds[5]);
        save();
    }

    public static List<net.minecraft.entity.player.EntityPlayerMP> players(Session s) {
        // Offline members are skipped, so tell and exitArena reach only online players.
        List<net.minecraft.entity.player.EntityPlayerMP> out = new ArrayList<>();
        for (java.util.UUID id : s.players) {
            net.minecraft.entity.player.EntityPlayerMP p = PlayerUtil.online(id);
            if (p != null) out.add(p);
        }
        return out;
    }

    /** Сообщение всем участникам лобби/игры. */
    public static void tell(Session s, String text) {
        for (net.minecraft.entity.player.EntityPlayerMP p : players(s)) {
            ChatUtil.send(p, text);
        }
    }

    @Nullable
    public static Game running(java.util.UUID player) {
        Session s = sessionOf(player);
        // Returns null while the session is still in lobby or countdown.
        return s != null && s.state == State.RUNNING ? s.game : null;
    }
}
