/*
 * Runs a memory game in which every player repeats the same colour sequence at once. Each round,
 * nextRound appends one random button index and clears per-round progress. tick then plays the
 * sequence back on every panel while showing() is true. After that, press checks each click
 * against the position kept in entered and marks doneRound once the whole sequence is typed. tick
 * ends the round when every remaining player is done, and declares a sole survivor, a full-rounds
 * win or the next round.
 */
package com.drararia.games;

import com.drararia.init.ModSounds;
import com.drararia.ui.Ui;
import com.drararia.ui.UiManager;
import com.drararia.ui.UiScreen;
import com.drararia.util.ChatUtil;
import com.drararia.util.PlayerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;

/**
 * «Память»: пульт показывает последовательность цветов, все игроки повторяют её
 * одновременно. Каждый раунд последовательность длиннее на один цвет. Ошибся — выбыл.
 * Если начинали несколько игроков, побеждает последний оставшийся; прошедшие все
 * раунды побеждают вместе.
 */
public class MemoryGame extends Game {

    public static final class Kind extends GameKind {
        public Kind() {
            super("memory", "&eПамять",
                    "Запомни последовательность цветов и повтори. Каждый раунд длиннее.",
                    "minecraft:redstone_lamp", false);
            param("buttons", "Цветов на пульте", "", 4, 3, 9);
            param("speed", "Показ одного цвета (тиков)", "Меньше — быстрее", 16, 6, 40);
            param("rounds", "Раундов до победы", "", 15, 5, 40);
        }
        public Game create(GameManager.Session session) { return new MemoryGame(session); }
        /**
         * Keeps the base defaults but allows up to 12 players.
         */
        public GamePreset defaults() { GamePreset p = super.defaults(); p.maxPlayers = 12; return p; }
    }

    private final Random rnd = new Random();
    private final int buttons, speed, rounds;
    private final List<Integer> sequence = new ArrayList<>();
    private final Map<UUID, Integer> entered = new HashMap<>();  // сколько нажал в текущем раунде
    private final Map<UUID, Boolean> doneRound = new HashMap<>(); // прошёл раунд целиком
    /**
     * Tick at which playback of the current sequence begins; every timing check in showing() and
     * lit() is relative to it.
     */
    private int showStart;
    /**
     * Size of results at begin; a sole-survivor win is only declared when more than one entry
     * started, so a solo player plays up to the round limit.
     */
    private int startPlayers;
    /**
     * Last value of lit() seen by tick; -2 is never returned by lit(), so the first tick always
     * refreshes the panels.
     */
    private int lastLit = -2;

    public MemoryGame(GameManager.Session session) {
        super(session);
        // buttons bounds both the random index in nextRound and the number of grid cells.
        this.buttons = param("buttons", 4);
        this.speed = param("speed", 16);
        this.rounds = param("rounds", 15);
    }

    @Override public boolean prepare() { return true; }

    @Override
    public void begin() {
        startPlayers = results.size();
        nextRound();
        for (EntityPlayerMP p : online()) new Panel(p).open();
    }

    private void nextRound() {
        sequence.add(rnd.nextInt(buttons));
        entered.clear();
        doneRound.clear();
        // The 20-tick delay leaves a pause before playback starts.
        showStart = ticks + 20;
    }

    /**
     * True from the start of the round, including the lead-in, until 10 ticks after the last
     * colour; e.g. with 3 colours and speed 16, presses are accepted from showStart + 58 on.
     */
    private boolean showing() { return ticks < showStart + sequence.size() * speed + 10; }

    private int lit() {
        int t = ticks - showStart;
        if (t < 0) return -1;
        int i = t / speed;
        // Each colour gets a slot of speed ticks and stays lit for the first three quarters; with
        // speed 16, t = 0..12 lights sequence[0] and t = 13..15 is dark, so the same colour twice
        // in a row blinks apart.
        return i < sequence.size() && t % speed <= speed * 3 / 4 ? sequence.get(i) : -1;
    }

    @Override
    public void tick() {
        ticks++;
        int l = lit();
        // Panels are rebuilt only when the lit button changes, not on every tick.
        if (l != lastLit) { lastLit = l; com.drararia.ui.UiManager.refreshAll(Panel.class); }
        // звук загоревшегося цвета для всех одновременно
        if (l >= 0 && (ticks - showStart) % speed == 0) {
            for (EntityPlayerMP p : online()) {
                // Pitch rises 0.15 per button index, from 0.6 for button 0, the same formula press
                // uses, so each colour keeps its own tone.
                ModSounds.play(p, ModSounds.UI_CLICK, 0.8f, 0.6f + l * 0.15f);
            }
        }

        List<UUID> alive = new ArrayList<>();
        for (Result r : results.values()) {
            // Players who are placed, eliminated or offline do not count towards finishing a
            // round.
            if (r.place == 0 && !r.out && PlayerUtil.online(r.id) != null) alive.add(r.id);
        }
        if (alive.isEmpty()) { end(); return; }

        // sequence.size() > 1 means the first round is already over before a lone remaining player
        // is declared the winner.
        if (startPlayers > 1 && alive.size() == 1 && sequence.size() > 1) {
            finish(alive.get(0), "раунд " + sequence.size());
            return;
        }
        // раунд пройден, когда показ закончен и все живые повторили последовательность
        boolean all = !showing();
        // Boolean.TRUE.equals treats a player with no doneRound entry as not done.
        for (UUID id : alive) if (!Boolean.TRUE.equals(doneRound.get(id))) all = false;
        if (all) {
            if (sequence.size() >= rounds) {
                // Everyone still in after the last round finishes together, in the iteration order
                // of alive.
                for (UUID id : alive) finish(id, "все " + rounds + " раундов");
                end();
                return;
            }
            for (UUID id : alive) {
                EntityPlayerMP p = PlayerUtil.online(id);
                if (p != null) ModSounds.play(p, ModSounds.GAME_CHECKPOINT, 0.8f, 1f);
            }
            nextRound();
        }
        if (ticks % 40 == 0) {
            for (EntityPlayerMP p : online()) {
                // Every 40 ticks, reopens the panel for players still in play who have closed it.
                Result r = results.get(p.func_110124_au());
                if (r != null && r.place == 0 && !r.out
                        && !com.drararia.ui.UiManager.isOpen(p, Panel.class)) new Panel(p).open();
            }
        }
    }

    /** Панель-пульт: кнопки цветов в сетке и список игроков. */
    final class Panel extends UiScreen {
        Panel(EntityPlayerMP player) { super(player); }
        /**
         * Rebuilds at least once a second, besides the refreshAll calls from tick.
         */
        protected int refreshSeconds() { return 1; }
        protected boolean canView() {
            // Hides the panel once the game is over and from anyone with no result entry.
            return !over && results.containsKey(player.func_110124_au());
        }

        protected void build(Ui ui) {
            Result me = results.get(player.func_110124_au());
            boolean show = showing();
            ui.title("Память")
                    .subtitle("раунд " + sequence.size() + " из " + rounds)
                    .icon(new ItemStack(Blocks.field_150379_bu))
                    .compact();
            ui.sideButton("Выйти из игры", new ItemStack(Blocks.field_180401_cv), 3, () -> {
                close(); GameManager.leave(player);
            }).confirm("Выйти из игры?");

            // Note priority: eliminated, then watching playback, then round done, then progress so
            // far.
            if (me == null || me.out) {
                ui.note(3, "Ты выбыл" + (me == null ? "" : ": " + me.note)
                        + ". Смотри, как играют остальные.");
            } else if (show) {
                ui.note(4, "Запоминай! Пульт показывает " + sequence.size() + " цвет(а).");
            } else if (Boolean.TRUE.equals(doneRound.get(player.func_110124_au()))) {
                ui.note(2, "Верно! Ждём остальных…");
            } else {
                int i = entered.containsKey(player.func_110124_au()) ? entered.get(player.func_110124_au()) : 0;
                ui.note(1, "Повтори: нажато " + i + " из " + sequence.size());
            }

            int lit = show ? lit() : -1;
            ui.header("Пульт");
            // Caps the grid at 5 columns, so 9 buttons wrap into rows of 5 and 4.
            Ui.Grid g = ui.grid().columns(Math.min(buttons, 5));
            for (int b = 0; b < buttons; b++) {
                final int idx = b;
                boolean on = lit == b;
                ItemStack icon = on ? GameColors.concreteStack(b)
                        : new ItemStack(Blocks.field_150325_L, 1, GameColors.META[b]);
                if (on) icon.func_151001_c("§l" + ChatUtil.color(GameColors.title(b)));
                // The captured idx is the button index passed to press on click.
                g.cell(icon, on, e -> press(player, idx), GameColors.title(b));
            }

            ui.header("Игроки");
            for (Result r : results.values()) {
                ui.row(new ItemStack(Items.field_151144_bL, 1, 3),
                                (r.out ? "&8" : r.place > 0 ? "&a" : "&f") + r.name)
                        .line(r.out ? "&c" + r.note
                                : r.place > 0 ? "&a" + r.place + " место" : "&7раунд " + (int) r.score);
            }
        }
    }

    private void press(EntityPlayerMP p, int b) {
        // Presses during playback or after finishing the round are ignored.
        if (showing() || Boolean.TRUE.equals(doneRound.get(p.func_110124_au()))) return;
        int i = entered.containsKey(p.func_110124_au()) ? entered.get(p.func_110124_au()) : 0;
        // i is how many entries this player has matched so far. E.g. sequence [2,0,3]: pressing 2
        // then 1 compares 1 against sequence[1] = 0 and eliminates the player with score 2.
        if (sequence.get(i) != b) {
            Result r = results.get(p.func_110124_au());
            // Score becomes the number of fully completed rounds.
            if (r != null) r.score = sequence.size() - 1;
            out(p.func_110124_au(), "ошибся в раунде " + sequence.size());
            return;
        }
        ModSounds.play(p, ModSounds.UI_CLICK, 1f, 0.6f + b * 0.15f);
        i++;
        entered.put(p.func_110124_au(), i);
        if (i >= sequence.size()) {
            doneRound.put(p.func_110124_au(), true);
            Result r = results.get(p.func_110124_au());
            // Finishing the sequence sets the score to the current round number.
            if (r != null) r.score = sequence.size();
        }
    }

    @Override
    public void cleanup() {
        // Closes only panels of this type that are still open.
        for (EntityPlayerMP p : online())
            if (com.drararia.ui.UiManager.isOpen(p, Panel.class)) com.drararia.ui.UiManager.close(p);
    }

    @Override
    public String status() {
        return "раунд " + sequence.size() + " · играют " + active().size();
    }

    @Override
    public com.drararia.ui.UiScreen screen(EntityPlayerMP player) { return new Panel(player); }
}
