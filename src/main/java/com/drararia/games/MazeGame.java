/*
 * Generates and runs a timed maze race. build() carves a fresh random maze on a grid, lays it out
 * in blocks with a glass roof, marks the far-corner exit tile, and picks random passage cells as
 * gates. tick() opens and closes every gate together on a 7-second cycle and scores each player by
 * distance to the exit. A player who reaches the exit is finished and moved to a viewing box. A
 * player caught in a closed gate is sent back to their last recorded safe point. When the time
 * limit is hit, every player still running is marked out.
 */
package com.drararia.games;

import com.drararia.init.ModSounds;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.block.BlockLeaves;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.MobEffects;
import net.minecraft.potion.PotionEffect;
import net.minecraft.util.math.BlockPos;

/**
 * Лабиринт: каждую игру строится заново из ячеек 2×2 блока. Цель — найти
 * золотой выход в дальнем углу. Ворота в проходах периодически закрываются.
 * Кто не вышел до конца времени, выбывает.
 */
public class MazeGame extends ArenaGame {

    /**
     * Blocks per grid cell along each horizontal axis.
     */
    private static final int TILE = 2;
    /**
     * Wall height in blocks; the roof is laid at this height.
     */
    private static final int HEIGHT = 3;

    public static final class Kind extends GameKind {
        public Kind() {
            super("maze", "&2Лабиринт",
                "Новый лабиринт каждую игру. Найди золотой выход раньше всех — ворота в проходах открываются ненадолго.",
                "minecraft:leaves", true);
            param("size", "Размер", "Комнат по стороне", 12, 6, 30);
            param("time", "Время (сек)", "Не нашёл выход — проиграл", 300, 60, 1200);
            param("gates", "Ворот", "Сколько ворот на таймере", 6, 0, 40);
            flag("dark", "Темнота", "Видно только рядом (слепота)", false);
        }
        public Game create(GameManager.Session s) { return new MazeGame(s); }
        @Override public GamePreset defaults() {
            // Only the maximum player count (12) is changed from the inherited defaults.
            GamePreset p = super.defaults(); p.maxPlayers = 12; return p;
        }
    }

    private final Random rnd = new Random();
    private final int size, limit, gateCount;
    private final boolean dark;

    /**
     * Indexed [x][z] over the tiles×tiles grid. Cells with both indices odd are rooms, cells with
     * mixed parity are the links between rooms, and even-even cells are never opened.
     */
    private boolean[][] open;       // открытые ячейки лабиринта
    private int tiles;              // ячеек по стороне
    /**
     * Grid coordinates {tx, tz} of the cells that toggle between bars and air.
     */
    private final List<int[]> gates = new ArrayList<int[]>();
    private boolean gatesClosed;
    private BlockPos exit;
    /**
     * Last safe position per player as {x, y, z}, refreshed in tick() and used when a gate traps
     * the player.
     */
    private final Map<UUID, double[]> safe = new HashMap<UUID, double[]>();   // последняя безопасная точка

    public MazeGame(GameManager.Session s) {
        super(s);
        size = param("size", 12);
        limit = param("time", 300) * 20;
        gateCount = param("gates", 6);
        dark = param("dark", 0) != 0;
    }

    @Override protected void build() {
        // Size rooms per side need 2·size+1 cells to leave a wall between each pair and around the
        // edge. Size 12 gives 25 cells, which is 50 blocks.
        tiles = size * 2 + 1;
        open = new boolean[tiles][tiles];
        carve();

        IBlockState wall = Blocks.field_150417_aV.func_176223_P();
        IBlockState floor = Blocks.field_150349_c.func_176223_P();
        IBlockState hedge = Blocks.field_150362_t.func_176223_P()
            .func_177226_a(BlockLeaves.field_176237_a, Boolean.valueOf(false));
        int span = tiles * TILE;

        fill(0, -1, 0, span - 1, -1, span - 1, floor);
        for (int tx = 0; tx < tiles; tx++)
            for (int tz = 0; tz < tiles; tz++) {
                if (open[tx][tz]) continue;
                // Every cell where (tx + tz) is a multiple of 5 uses the leaf block instead of the
                // wall block, scattering hedge patches.
                IBlockState st = ((tx + tz) % 5 == 0) ? hedge : wall;
                fill(tx * TILE, 0, tz * TILE,
                     tx * TILE + TILE - 1, HEIGHT - 1, tz * TILE + TILE - 1, st);
            }
        // стеклянная крыша
        fill(0, HEIGHT, 0, span - 1, HEIGHT, span - 1, Blocks.field_150359_w.func_176223_P());

        // выход — дальний угол
        int ex = (tiles - 2) * TILE;
        fill(ex, -1, ex, ex + TILE - 1, -1, ex + TILE - 1, Blocks.field_150340_R.func_176223_P());
        // exit holds the corner of the exit tile; tick() treats [exit, exit+TILE) on both
        // horizontal axes as the finish area.
        exit = rel(ex, 0, ex);

        // ворота — в клетках-перемычках
        List<int[]> passages = new ArrayList<int[]>();
        for (int tx = 1; tx < tiles - 1; tx++)
            for (int tz = 1; tz < tiles - 1; tz++)
                if (open[tx][tz] && ((tx % 2 == 0) != (tz % 2 == 0)) && tx + tz > 4)
                    passages.add(new int[] { tx, tz });
        Collections.shuffle(passages, rnd);
        // With gates = 0 or no candidates, the list stays empty and the gate cycle changes
        // nothing.
        for (int i = 0; i < Math.min(gateCount, passages.size()); i++)
            gates.add(passages.get(i));

        // стеклянная ложа над лабиринтом
        fill(span / 2 - 3, HEIGHT + 8, span / 2 - 3,
             span / 2 + 3, HEIGHT + 8, span / 2 + 3, Blocks.field_150359_w.func_176223_P());
        // bounds extends 2 blocks past the grid on each side, and vertically from 3 below the
        // origin to above the viewing box.
        bounds = new int[] { origin.func_177958_n() - 2, origin.func_177956_o() - 3, origin.func_177952_p() - 2,
                             origin.func_177958_n() + span + 2, origin.func_177956_o() + HEIGHT + 10, origin.func_177952_p() + span + 2 };
    }

    /** Прорубаем лабиринт обходом в глубину. */
    private void carve() {
        Deque<int[]> stack = new ArrayDeque<int[]>();
        // Carving starts in room (1,1), the cell that holds all the start spots.
        open[1][1] = true; stack.push(new int[] { 1, 1 });
        int[][] dirs = { { 2, 0 }, { -2, 0 }, { 0, 2 }, { 0, -2 } };
        while (!stack.isEmpty()) {
            int[] c = stack.peek();
            List<int[]> next = new ArrayList<int[]>();
            for (int[] d : dirs) {
                int nx = c[0] + d[0], nz = c[1] + d[1];
                // Neighbours are two cells away, and only unopened rooms strictly inside the
                // border are eligible, so the outer ring stays solid.
                if (nx > 0 && nz > 0 && nx < tiles - 1 && nz < tiles - 1 && !open[nx][nz])
                    next.add(new int[] { nx, nz, d[0] / 2, d[1] / 2 });
            }
            // A dead end backtracks by popping; the loop ends once every room has been reached.
            if (next.isEmpty()) { stack.pop(); continue; }
            int[] n = next.get(rnd.nextInt(next.size()));
            // n[2] and n[3] are half the step, so this opens the link cell between the current
            // room and the new one.
            open[c[0] + n[2]][c[1] + n[3]] = true;
            open[n[0]][n[1]] = true;
            stack.push(new int[] { n[0], n[1] });
        }
        // несколько лишних перемычек
        for (int i = 0; i < size; i++) {
            // Size random tries, each at a cell inside the border. Only mixed-parity (link) cells
            // are opened, which adds loops. A try may land on an already open cell and add
            // nothing.
            int x = 1 + rnd.nextInt(tiles - 2), z = 1 + rnd.nextInt(tiles - 2);
            if ((x % 2 == 0) != (z % 2 == 0)) open[x][z] = true;
        }
    }

    @Override protected BlockPos start(UUID id, int i) {
        // Four spots in the 2×2 block of room (1,1): i = 0..3 gives (2,2), (3,2), (2,3), (3,3),
        // then the pattern repeats.
        return rel(2 + i % 2, 0, 2 + (i / 2) % 2);
    }

    @Override public void begin() {
        super.begin();
        tell("&2Найди золотой выход в дальнем углу! &7Время: " + time(limit));
    }

    @Override public void tick() {
        ticks++;
        // ворота закрыты 4 секунды из каждых 7
        boolean closed = (ticks / 20) % 7 >= 3;
        // Blocks are rewritten only when the state flips, not on every tick.
        if (closed != gatesClosed) {
            gatesClosed = closed;
            IBlockState st = closed ? Blocks.field_150411_aY.func_176223_P() : air();
            for (int[] g : gates)
                fill(g[0] * TILE, 0, g[1] * TILE,
                     g[0] * TILE + TILE - 1, HEIGHT - 1, g[1] * TILE + TILE - 1, st);
        }

        for (Result r : results.values()) {
            if (r.place != 0 || r.out) continue;
            EntityPlayerMP p = here(r.id);
            if (p == null) continue;
            keepAlive(p);
            // Reapplied every 60 ticks with an 80-tick duration, so the effect does not lapse
            // between applications.
            if (dark && ticks % 60 == 1)
                p.func_70690_d(new PotionEffect(MobEffects.field_76440_q, 80, 0, true, false));

            // близость к выходу — расстояние со знаком минус
            double dx = p.field_70165_t - exit.func_177958_n() - 1, dz = p.field_70161_v - exit.func_177952_p() - 1;
            // Score is the negative distance to the exit tile's centre (exit + 1), so closer
            // players rank higher; 10 blocks away scores −10.
            r.score = -Math.sqrt(dx * dx + dz * dz);

            if (p.field_70165_t >= exit.func_177958_n() && p.field_70165_t < exit.func_177958_n() + TILE
             && p.field_70161_v >= exit.func_177952_p() && p.field_70161_v < exit.func_177952_p() + TILE) {
                finish(r.id, time(ticks));
                // The darkness effect is removed before the finished player is moved to the
                // viewing box.
                p.func_184589_d(MobEffects.field_76440_q);
                lodge(p);
                continue;
            }
            // уткнулся в ворота — назад
            boolean inBars = world.func_180495_p(new BlockPos(p.field_70165_t, p.field_70163_u + 0.5, p.field_70161_v))
                .func_177230_c() == Blocks.field_150411_aY;
            if (inBars) {
                double[] back = safe.get(r.id);
                // The player is teleported back to the stored point with their current rotation.
                // With no point recorded yet, respawn() is used instead.
                if (back != null) p.field_71135_a.func_147364_a(back[0], back[1], back[2],
                    p.field_70177_z, p.field_70125_A);
                else respawn(p, "Зажало воротами");
                ModSounds.play(p, ModSounds.TRAP, 0.6f, 1f);
                continue;
            }
            // A safe point is stored only every 10 ticks, only when the flag checked here is set,
            // and never inside a gate cell. This means a rewind cannot land the player back in the
            // bars.
            if (ticks % 10 == 0 && p.field_70122_E && !isGate(p))
                safe.put(r.id, new double[] { p.field_70165_t, p.field_70163_u, p.field_70161_v });
        }

        if (ticks >= limit) {
            for (Result r : results.values())
                if (r.place == 0 && !r.out) out(r.id, "время вышло");
            end();
        }
        if (ticks % 20 == 0)
            bar("&2Лабиринт &8· &7осталось " + time(Math.max(0, limit - ticks))
                + (gatesClosed ? " &8· &cворота закрыты" : " &8· &aворота открыты"));
    }

    private boolean isGate(EntityPlayerMP p) {
        int tx = (int) Math.floor((p.field_70165_t - origin.func_177958_n()) / TILE);
        int tz = (int) Math.floor((p.field_70161_v - origin.func_177952_p()) / TILE);
        // With <= 0 the check is an exact cell match.
        for (int[] g : gates) if (Math.abs(g[0] - tx) <= 0 && Math.abs(g[1] - tz) <= 0) return true;
        return false;
    }

    /** Финишировавшего переносим в стеклянную ложу над лабиринтом. */
    private void lodge(EntityPlayerMP p) {
        int span = tiles * TILE;
        // Puts the player at the centre of the span, one block above the viewing-box floor (HEIGHT
        // + 8), with fixed rotation arguments 0 and 70.
        p.field_71135_a.func_147364_a(origin.func_177958_n() + span / 2.0, origin.func_177956_o() + HEIGHT + 9.0,
            origin.func_177952_p() + span / 2.0, 0, 70);
    }

    @Override public String status() { return "идёт " + time(ticks) + " из " + time(limit); }
}
