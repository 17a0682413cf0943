/*
 * Runs a floor game on a square of CELL×CELL concrete tiles centred on origin and walled in by
 * glass. Each tick counts up, and when it reaches phaseEnd, nextPhase moves the cycle 2 → 0 → 1 →
 * 2: phase 0 picks a colour, repaints the grid and shows it, phase 1 clears every tile of another
 * colour, and phase 2 is a short pause. Between phases, tick drops any player who fell below the
 * floor and moves them to a viewing platform. It also ends the game when one of several starters
 * is left or the last round passes. The grid array is shared by paint and nextPhase, so the
 * cleared floor matches the colour shown.
 */
package com.drararia.games;

import com.drararia.init.ModSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.inventory.EntityEquipmentSlot;
import net.minecraft.item.ItemStack;
import net.minecraft.util.math.BlockPos;

/**
 * «Цветной пол»: называется цвет, игроки бегут на плитки этого цвета,
 * остальные плитки 3×3 исчезают. С каждым раундом цветов больше, а времени меньше.
 */
public class ColorRunGame extends ArenaGame {

    private static final int CELL = 3;

    /**
     * Describes the game to the manager: id, name, description and icon, its three settings, a
     * factory per session, and preset defaults with room for 16 players, which fills the 4×4
     * layout in start.
     */
    public static final class Kind extends GameKind {
        public Kind() {
            super("colors", "&dЦветной пол",
                    "Называется цвет — беги на него, остальной пол исчезнет."
                            + " Раунды всё быстрее.",
                    "minecraft:wool@10", true);
            // The constructor reads these keys back with the same fallbacks 15, 8 and 5.
            param("rounds", "Раундов", "Сколько раундов (выжившие после последнего — победители)", 15, 3, 50);
            param("cells", "Квадратов в ряд", "Размер поля в квадратах 3×3", 8, 4, 14);
            param("start", "Время в 1 раунде (сек)", "Потом уменьшается", 5, 2, 10);
        }

        @Override
        public Game create(GameManager.Session session) {
            return new ColorRunGame(session);
        }

        @Override
        public GamePreset defaults() {
            GamePreset p = super.defaults();
            p.maxPlayers = 16;
            return p;
        }
    }

    private final Random rnd = new Random();
    private final int rounds;
    private final int cells;
    private final int startTicks;

    private int[][] grid;               // индекс цвета из GameColors.META
    private int round;
    private int phase = 2;              // 0 — цвет показан, 1 — лишний пол убран, 2 — пауза между раундами
    /**
     * The game opens in the pause phase, so round 1 begins once ticks reaches 60, three seconds at
     * 20 ticks a second.
     */
    private int phaseEnd = 60;
    private int color;
    private int colorsInPlay = 3;
    private int startPlayers;

    public ColorRunGame(GameManager.Session session) {
        super(session);
        rounds = param("rounds", 15);
        cells = param("cells", 8);
        // Seconds become ticks here: the default 5 gives 100.
        startTicks = param("start", 5) * 20;
    }

    /**
     * Half the field width in blocks, rounded down: 8 cells give 24 / 2 = 12, so tiles run from x
     * −12 to 11; 5 cells give 7, with tiles from −7 to 7.
     */
    private int half() {
        return cells * CELL / 2;
    }

    @Override
    protected void build() {
        grid = new int[cells][cells];
        // Uses the field defaults, three colours and colour 0, so a floor exists before round 1
        // repaints it.
        paint(false);
        int h = half();
        // first block past the last tile on the positive side
        int e = cells * CELL - h;
        Block glass = Blocks.field_150359_w;
        IBlockState pane = glass.func_176223_P();
        // стеклянные стены вокруг поля
        fill(-h - 1, -1, -h - 1, e, 5, -h - 1, pane);
        fill(-h - 1, -1, e, e, 5, e, pane);
        fill(-h - 1, -1, -h - 1, -h - 1, 5, e, pane);
        fill(e, -1, -h - 1, e, 5, e, pane);
        // площадка над полем для выбывших
        fill(-3, 12, -3, 3, 12, 3, pane);
        // Bounds reach three blocks past the tiles sideways and from 8 below to 14 above origin,
        // enclosing the walls and the platform.
        bounds = new int[] {origin.func_177958_n() - h - 3, origin.func_177956_o() - 8, origin.func_177952_p() - h - 3,
                origin.func_177958_n() + h + 3, origin.func_177956_o() + 14, origin.func_177952_p() + h + 3};
    }

    /** Перерисовать пол: only=true — оставить только плитки нужного цвета, иначе раскрасить поле заново. */
    private void paint(boolean only) {
        int h = half();
        if (!only) {
            for (int cx = 0; cx < cells; cx++) {
                for (int cz = 0; cz < cells; cz++) {
                    grid[cx][cz] = rnd.nextInt(colorsInPlay);
                }
            }
            // в каждом раунде хоть сколько-то целевого цвета
            int need = Math.max(1, cells * cells / 8);
            for (int i = 0; i < need; i++) {
                // Picks can land on the same cell, so fewer than need tiles may change, but at
                // least one always holds the colour.
                grid[rnd.nextInt(cells)][rnd.nextInt(cells)] = color;
            }
        }
        for (int cx = 0; cx < cells; cx++) {
            for (int cz = 0; cz < cells; cz++) {
                // In clear mode the grid is left as it is: matching tiles are redrawn in the same
                // concrete and all others become air.
                boolean keep = !only || grid[cx][cz] == color;
                int x0 = -h + cx * CELL;
                int z0 = -h + cz * CELL;
                fill(x0, 0, z0, x0 + CELL - 1, 0, z0 + CELL - 1,
                        keep ? GameColors.concrete(grid[cx][cz]) : air());
            }
        }
    }

    @Override
    protected BlockPos start(UUID player, int index) {
        // Spreads players on a 4×4 grid two blocks apart: index 5 gives x = 1·2 − 3 = −1 and z =
        // 1·2 − 3 = −1.
        return rel(index % 4 * 2 - 3, 1, index / 4 * 2 - 3);
    }

    @Override
    public void begin() {
        super.begin();
        // Kept from the start so that a one-player game is never ended by the last-survivor check.
        startPlayers = active().size();
        tell("&dСмотри на цвет и беги на него!");
    }

    @Override
    public void tick() {
        ticks++;
        if (ticks >= phaseEnd) {
            nextPhase();
        }
        List<Result> alive = new ArrayList<>();
        for (Result r : results.values()) {
            // Players already placed or out no longer count.
            if (r.place != 0 || r.out) {
                continue;
            }
            EntityPlayerMP p = here(r.id);
            // A player who is not present is skipped and not counted as alive this tick.
            if (p == null) {
                continue;
            }
            keepAlive(p);
            // Score is the round reached, refreshed each tick while the player survives.
            r.score = round;
            // Five blocks under the floor counts as a fall, and the player is moved above the
            // platform.
            if (p.field_70163_u < origin.func_177956_o() - 5) {
                out(r.id, "раунд " + round);
                p.field_71135_a.func_147364_a(origin.func_177958_n() + 0.5, origin.func_177956_o()
                        + 13.0, origin.func_177952_p() + 0.5, 0f, 60f);
                continue;
            }
            alive.add(r);
        }
        // Ends as soon as a single survivor remains among several starters.
        if (startPlayers > 1 && alive.size() == 1) {
            finish(alive.get(0).id, "раунд " + round);
        }
        if (phase == 0 && ticks % 5 == 0) {
            // Shown every 5 ticks, with seconds rounded up: 45 ticks left shows 45 / 20 + 1 = 3.
            int left = Math.max(0, phaseEnd - ticks);
            bar(GameColors.title(color) + " &f— на этот цвет! &7" + (left / 20 + 1) + " с");
        }
    }

    private void nextPhase() {
        if (phase == 2) {
            // показать новый цвет
            round++;
            // After the last round every remaining player is finished before the game ends.
            if (round > rounds) {
                for (Result r : results.values()) {
                    if (r.place == 0 && !r.out) {
                        finish(r.id, "прошёл все раунды");
                    }
                }
                end();
                return;
            }
            // One colour is added every two rounds: round 1 uses 3, round 4 uses 5, capped at the
            // size of META.
            colorsInPlay = Math.min(GameColors.META.length, 3 + round / 2);
            color = rnd.nextInt(colorsInPlay);
            paint(false);
            phase = 0;
            // Each round shortens the showing by 6 ticks, down to 30: start 5 gives 100, round 5
            // gives 76, and round 13 gives 30 instead of 28.
            int t = Math.max(30, startTicks - (round - 1) * 6);
            phaseEnd = ticks + t;
            for (EntityPlayerMP p : active()) {
                title(p, GameColors.title(color), "&7раунд " + round + " из " + rounds);
                // Gives each player a stack whose damage value is the target colour's META entry;
                // cleanup empties that hand.
                p.func_184201_a(EntityEquipmentSlot.MAINHAND, new ItemStack(
                        Blocks.field_150325_L, 1, GameColors.META[color]));
                ModSounds.play(p, ModSounds.GAME_COUNTDOWN, 0.8f, 1f + round * 0.03f);
            }
        } else if (phase == 0) {
            // убираем плитки не того цвета
            paint(true);
            phase = 1;
            // The floor stays cleared for 50 ticks, so players on removed tiles drop below the
            // fall line.
            phaseEnd = ticks + 50;
            for (EntityPlayerMP p : active()) {
                ModSounds.play(p, ModSounds.TRAP, 0.7f, 1.3f);
            }
        } else {
            phase = 2;
            phaseEnd = ticks + 30;                   // короткая пауза перед следующим раундом
        }
    }

    @Override
    public void cleanup() {
        // Empties the main hand of everyone still online before the base cleanup runs.
        for (EntityPlayerMP p : online()) {
            p.func_184201_a(EntityEquipmentSlot.MAINHAND, ItemStack.field_190927_a);
        }
        super.cleanup();
    }

    @Override
    public String status() {
        return "раунд " + round + " из " + rounds + " · на поле " + active().size();
    }
}
