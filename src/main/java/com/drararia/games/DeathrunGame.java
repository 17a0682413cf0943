/*
 * Builds a random obstacle course running along +z from the arena origin, then drives it every
 * tick. Trap segments animate on their own timers, while each runner's furthest z is kept as their
 * score. Falling off, magma, a lowered press or a dropped tile sends a runner back to their last
 * checkpoint. A runner finishes on reaching finishZ at or above floor level; the game ends when
 * the time limit passes or, with a trapper, when no runner is left on the course. tick, segmentAt
 * and trigger all read the segments list and finishZ that build() fills in.
 */
package com.drararia.games;

import com.drararia.init.ModSounds;
import com.drararia.util.ChatUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.block.Block;
import net.minecraft.block.BlockColored;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.EnumDyeColor;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumParticleTypes;
import net.minecraft.util.math.BlockPos;

/**
 * Режим «Дезран»: каждый раз случайная трасса из участков с ловушками,
 * побеждает первый дошедший до финиша. Ловушечник (по желанию) запускает
 * ловушки с пульта на участке, где сейчас лидер.
 */
public class DeathrunGame extends ArenaGame
{
    /**
     * limitTicks is in ticks at 20 per second, so the default 8 minutes gives 8 × 60 × 20 = 9600;
     * the segment count is read later, in build().
     */
    public DeathrunGame(GameManager.Session session)
    {
        super(session);
        difficulty = param("difficulty", 3);
        limitTicks = param("minutes", 8) * 60 * 20;
    }

    /* ---------------------------- регистрация ---------------------------- */

    public static final class Kind extends GameKind
    {
        public Kind()
        {
            // The declared ranges keep difficulty at 1 to 5, which the period formulas in
            // buildSegment assume; COLLAPSE's 14 - 2d, for example, stays positive only while d
            // stays below 7.
            super("deathrun", "&cДезран",
                "Каждый раз новая трасса с ловушками: прыжки, "
              + "осыпающийся пол, магма волной, прессы, ветер. "
              + "Кто первый до финиша.",
                "minecraft:magma", true);
            param("difficulty", "Сложность", "1 — прогулка, 5 — ад", 3, 1, 5);
            param("segments", "Участков", "Длина трассы", 8, 3, 24);
            param("minutes", "Время, минут", "Потом места — по пройденному", 8, 2, 60);
            flag("trapper", "Ловушечник",
                "Один игрок (при 2+) запускает ловушки с пульта", false);
        }
        @Override public Game create(GameManager.Session session) { return new DeathrunGame(session); }
        /**
         * start() spreads runners over a 5 × 3 grid, so these 12 players fit without sharing a
         * spot; an index of 15 or more would wrap back onto earlier cells.
         */
        @Override public GamePreset defaults() { GamePreset p = super.defaults(); p.maxPlayers = 12; return p; }
    }

    /* ------------------------------ ловушки ------------------------------ */

    private enum Type { GAPS, COLLAPSE, PULSE, BEAM, PILLARS, CRUSHER, STAIRS }

    /**
     * Holds one stretch of track covering z1..z2 inclusive. groups, phase and on are parallel and
     * indexed together; falling and back map absolute tile positions to the tick at which they
     * drop or return; forcedUntil is the tick up to which the trapper's override holds.
     */
    private static final class Segment
    {
        Type type;
        int z1, z2;
        final List<BlockPos> tiles = new ArrayList<>();                 // плитки схлопа
        final Map<BlockPos, Integer> falling = new HashMap<>();         // идут вниз → когда
        final Map<BlockPos, Integer> back = new HashMap<>();            // вернутся → когда
        final List<List<BlockPos>> groups = new ArrayList<>();          // полосы пульса / прессы
        final List<Integer> phase = new ArrayList<>();                  // сдвиг фазы
        int period = 60;
        int forcedUntil;
        boolean[] on = new boolean[0];
    }

    /**
     * tick detects checkpoints and magma by comparing against the same Blocks fields as CHECK and
     * MAGMA, so changing a constant here alone does not change what counts as that block.
     */
    private static final IBlockState FLOOR   = Blocks.field_150417_aV.func_176223_P();
    private static final IBlockState SAFE    = Blocks.field_150348_b.func_176223_P();
    private static final IBlockState MAGMA   = Blocks.field_189877_df.func_176223_P();
    private static final IBlockState CRUSH   = Blocks.field_150343_Z.func_176223_P();
    private static final IBlockState CHECK   = Blocks.field_150475_bE.func_176223_P();
    private static final IBlockState FINISH  = Blocks.field_150340_R.func_176223_P();

    private int difficulty;
    private final List<Segment> segments = new ArrayList<>();
    private final Random rnd = new Random();
    private int finishZ;
    private int limitTicks;

    /* ---------------------------- состояние ------------------------------ */

    private UUID trapper;
    /**
     * Decremented once per tick in tick(); trigger() does nothing while it is above zero.
     */
    private int trapCooldown;
    /**
     * Best relative z per runner, never lowered, and copied into the result score.
     */
    private final Map<UUID, Integer> progress = new HashMap<>();

    /* ---------------------------- подготовка ----------------------------- */

    private static IBlockState wool(EnumDyeColor c)
    {
        // Collapse tiles use orange in their normal state and red while counting down to fall.
        return Blocks.field_192443_dR.func_176223_P()
            .func_177226_a(BlockColored.field_176581_a, c);
    }

    @Override protected void build()
    {
        fill(-3, 0, -6, 3, 0, 6, FLOOR);
        fill(-3, 1, -6, 3, 3, -6, Blocks.field_150359_w.func_176223_P()); // стенка за стартом

        // The course begins right after the start pad, which spans z -6..6.
        int z = 7;
        int n = param("segments", 8);
        Type[] all = Type.values();
        Type last = null;
        for (int i = 0; i < n; i++)
        {
            Type t;
            // Rerolls so that two neighbouring segments never share a type; the length check
            // avoids an endless loop if only one type existed.
            do { t = all[rnd.nextInt(all.length)]; }
            while (t == last && all.length > 1);
            last = t;

            Segment s = new Segment();
            s.type = t;
            s.z1 = z;
            z = buildSegment(s, z);
            // buildSegment returns the first free row, so z2 is one less and inclusive.
            s.z2 = z - 1;
            // Sized only after groups are filled; types without groups get an empty array.
            s.on = new boolean[s.groups.size()];
            segments.add(s);

            // чекпоинт между участками
            fill(-3, 0, z, 3, 0, z + 2, CHECK);
            // Each segment is followed by a three-row checkpoint strip, so the course grows by the
            // segment length plus 3.
            z += 3;
        }
        // финиш
        fill(-3, 0, z, 3, 0, z + 6, FINISH);
        set(0, 1, z + 3, Blocks.field_150461_bJ.func_176223_P());          // маяк
        fill(-1, -1, z + 2, 1, -1, z + 4, Blocks.field_150339_S.func_176223_P());
        // finishZ is the first row of the seven-row finish pad, which is what tick compares
        // relative z against.
        finishZ = z;

        // площадка ловушечника
        fill(-2, 12, -2, 2, 12, 2, Blocks.field_150359_w.func_176223_P());

        // The z range reaches 10 past the finish pad's start, which covers its seven rows, and the
        // y range up to +14 covers the trapper platform at 12.
        bounds = new int[] { origin.func_177958_n() - 10, origin.func_177956_o() - 3,
            origin.func_177952_p() - 8, origin.func_177958_n() + 10,
            origin.func_177956_o() + 14, origin.func_177952_p() + z + 10 };
    }

    /** Строит участок, возвращает z следующего свободного. */
    private int buildSegment(Segment s, int z)
    {
        int d = difficulty;
        switch (s.type)
        {
            case GAPS:
            {
                // платформы с промежутками для прыжков
                int end = z + 14, x = 0;
                // Lays 2–3-row platforms and gaps until end is passed, so the final z can
                // overshoot end by the last gap.
                while (z < end)
                {
                    int len = 2 + rnd.nextInt(2);
                    fill(x - 1, 0, z, x + 1, 0, z + len - 1, FLOOR);
                    z += len;
                    // Gap is 1 + nextInt(min(3, 1 + d/2)): at d=1 always 1, at d=3 one or two, at
                    // d=5 one to three rows.
                    int gap = 1 + rnd.nextInt(Math.min(3, 1 + d / 2));
                    z += gap;
                    // на сложности 3+ платформы иногда смещаются вбок
                    if (d >= 3 && rnd.nextInt(3) == 0)
                        x = Math.max(-2, Math.min(2, x + (rnd.nextBoolean() ? 2 : -2)));
                }
                fill(-1, 0, z, 1, 0, z, FLOOR); // площадка перед чекпоинтом
                return z + 1;
            }

            case COLLAPSE:
            {
                // Every tile is stored as a rel() position so tick can match the block under a
                // player against the list.
                int len = 8 + d;
                for (int dz = 0; dz < len; dz++)
                    for (int dx = -3; dx <= 3; dx++)
                    {
                        set(dx, 0, z + dz, wool(EnumDyeColor.ORANGE));
                        s.tiles.add(rel(dx, 0, z + dz));
                    }
                // This is the delay between stepping on a tile and it dropping.
                s.period = 14 - d * 2; // 12…4 тика
                return z + len;
            }

            case PULSE:
            {
                int stripes = 5 + d;
                // Period is 70 - 9d, floored at 24: d=1 gives 61, d=5 gives 25.
                s.period = Math.max(24, 70 - d * 9);
                for (int i = 0; i < stripes; i++)
                {
                    List<BlockPos> g = new ArrayList<>();
                    for (int dz = 0; dz < 2; dz++)
                        for (int dx = -3; dx <= 3; dx++)
                        {
                            set(dx, 0, z + i * 2 + dz, SAFE);
                            g.add(rel(dx, 0, z + i * 2 + dz));
                        }
                    s.groups.add(g);
                    // Phases stagger the stripes into a wave: at d=3 (8 stripes, period 43) they
                    // run 0, 4, 9, 14, and so on.
                    s.phase.add(i * s.period / (stripes + 1)); // волной
                }
                return z + stripes * 2;
            }

            case BEAM:
            {
                int len = 10 + d * 2;
                fill(0, 0, z, 0, 0, z + len - 1, Blocks.field_150371_ca.func_176223_P());
                // BEAM has no groups; tickSegment pushes players instead of swapping blocks.
                s.period = Math.max(30, 80 - d * 10);
                return z + len;
            }

            case PILLARS:
            {
                // столбы разной высоты
                int count = 5 + d;
                int x = 0, h = 0;
                for (int i = 0; i < count; i++)
                {
                    // Each pillar drifts at most one column sideways and stays within -2..2; h
                    // wanders between 0 and 1.
                    x = Math.max(-2, Math.min(2, x + rnd.nextInt(3) - 1));
                    h = Math.max(0, Math.min(1, h + rnd.nextInt(3) - 1));
                    fill(x, -2, z, x, h, z, Blocks.field_180397_cI.func_176223_P());
                    // Pillars are two rows apart, or two to three from difficulty 4 up.
                    z += 2 + (d >= 4 ? rnd.nextInt(2) : 0);
                }
                fill(-1, 0, z, 1, 0, z, FLOOR);
                return z + 1;
            }

            case CRUSHER:
            {
                // Press count 2 + d/2 gives 2 at d=1 and 4 at d=5; the floor runs rows*4 + 1 rows.
                int rows = 2 + d / 2;
                fill(-3, 0, z, 3, 0, z + rows * 4, FLOOR);
                s.period = Math.max(30, 70 - d * 8);
                for (int r = 0; r < rows; r++)
                {
                    // Each press spans two rows at cz and cz+1. Blocks at y 4 are placed right
                    // away, while the group records the y 1..3 cells that fill in when the press
                    // is down.
                    int cz = z + 2 + r * 4;
                    List<BlockPos> g = new ArrayList<>();
                    for (int dx = -3; dx <= 3; dx++)
                        for (int dz = 0; dz < 2; dz++)
                        {
                            set(dx, 4, cz + dz, Blocks.field_192443_dR.func_176223_P());
                            for (int y = 1; y <= 3; y++) g.add(rel(dx, y, cz + dz));
                        }
                    s.groups.add(g);
                    // At d=3 (3 presses, period 46) the phases are 0, 15 and 30.
                    s.phase.add(r * s.period / rows);
                }
                return z + rows * 4 + 1;
            }

            case STAIRS:
            default:
            {
                // лестница вверх-вниз, на сложности 2+ по бокам магма
                int h = 0;
                for (int i = 0; i < 6; i++)
                {
                    // Step heights run 1, 2, 3, 2, 1, 0 over six two-row steps, so the segment is
                    // always 12 rows long.
                    h += (i < 3) ? 1 : -1;
                    fill(-1, 0, z, 1, h, z + 1, FLOOR);
                    // Magma flanks the path on steps 1, 3 and 5 only.
                    if (d >= 2 && i % 2 == 1)
                    {
                        fill(-3, 0, z, -2, 0, z + 1, MAGMA);
                        fill(2, 0, z, 3, 0, z + 1, MAGMA);
                    }
                    z += 2;
                }
                return z;
            }
        }
    }

    @Override protected BlockPos start(UUID player, int index)
    {
        // One block above the glass platform built at y 12.
        if (player.equals(trapper)) return rel(0, 13, 0); // на площадке над стартом
        // Grid of 5 columns (x -2..2) by 3 rows (z -1..1) on the start pad.
        return rel((index % 5) - 2, 1, ((index / 5) % 3) - 1);
    }

    @Override public void begin()
    {
        List<EntityPlayerMP> on = online();
        // The trapper is chosen only when the flag is on and at least two players are online, and
        // it is set before super.begin() runs.
        if (preset.param("trapper", 0) == 1 && on.size() >= 2)
            trapper = on.get(rnd.nextInt(on.size())).func_110124_au();
        super.begin();
        if (trapper != null)
        {
            EntityPlayerMP t = here(trapper);
            if (t != null)
            {
                t.field_71075_bZ.field_75101_c = true; // ловушечнику можно летать
                t.func_71016_p();
                ItemStack remote = new ItemStack(Items.field_151072_bj);
                remote.func_151001_c("\u00a7cПульт ловушек \u00a77(ПКМ)");
                NBTTagCompound tag =
                    remote.func_77978_p() == null ? new NBTTagCompound()
                    : remote.func_77978_p();
                // The stack is tagged ecoTrapRemote = true and replaces whatever was in slot 0.
                tag.func_74757_a("ecoTrapRemote", true);
                remote.func_77982_d(tag);
                t.field_71071_by.func_70299_a(0, remote);
                t.field_71069_bz.func_75142_b();
                title(t, "&cТы — ловушечник", "&7ПКМ пультом — ловушки там, где лидер");
                Game.Result r = results.get(trapper);
                // Only labels the result here; whether the trapper wins is decided in
                // endWithTrapper.
                if (r != null) r.note = "ловушечник";
            }
        }
    }

    /* ------------------------------- тик --------------------------------- */

    @Override public void tick()
    {
        // forcedUntil and the falling/back deadlines are all measured against this counter.
        ticks++;
        if (trapCooldown > 0) trapCooldown--;
        // Traps are updated before players are checked, so a press lowered this tick already
        // counts in crushed().
        for (Segment s : segments) tickSegment(s);

        // прогресс и падения
        for (Game.Result r : results.values())
        {
            // Finished, eliminated and trapper entries are never moved, scored or respawned.
            if (r.place != 0 || r.out || r.id.equals(trapper)) continue;
            EntityPlayerMP p = here(r.id);
            if (p == null) continue;
            keepAlive(p);

            int z = relZ(p);
            // merge with max means falling back never lowers a runner's score.
            progress.merge(r.id, z, Math::max);
            r.score = progress.get(r.id);

            // relY ≥ 0 requires the runner to be on or above floor level, not falling beneath the
            // finish rows.
            if (z >= finishZ && relY(p) >= 0)
            {
                finish(r.id, time(ticks) + ", падений: "
                    + falls.getOrDefault(r.id, 0));
                continue;
            }

            // чекпоинт
            if (under(p).func_177230_c() == Blocks.field_150475_bE)
            {
                // Stores the arena centre x, one block above the floor, at the player's z. Later
                // checkpoints replace it only when more than one row further: with 19 stored, z=20
                // is ignored but z=21 replaces it.
                BlockPos c = new BlockPos(origin.func_177958_n(),
                    origin.func_177956_o() + 1, (int) Math.floor(p.field_70161_v));
                BlockPos old = checkpoint.get(r.id);
                if (old == null || old.func_177952_p() < c.func_177952_p() - 1)
                {
                    checkpoint.put(r.id, c);
                    ChatUtil.actionBar(p, "&aТочка сохранения");
                    ModSounds.play(p, ModSounds.GAME_CHECKPOINT, 0.8f, 1.2f);
                }
            }

            // упал с трассы — к последнему чекпоинту
            if (p.field_70163_u < origin.func_177956_o() - 4)
            {
                respawn(p, "Упал");
                continue;
            }

            // магма
            IBlockState below = under(p);
            if (below.func_177230_c() == Blocks.field_189877_df)
            {
                respawn(p, "Обжёгся о магму");
                continue;
            }

            // пресс и осыпающийся пол
            Segment s = segmentAt(z);
            if (s != null)
            {
                if (s.type == Type.CRUSHER && crushed(s, p))
                {
                    respawn(p, "Раздавлен прессом");
                    continue;
                }
                if (s.type == Type.COLLAPSE)
                {
                    // Samples 0.2 below the feet to find the tile underfoot. A tile already
                    // counting down or waiting to return is skipped, so each one drops once per
                    // cycle.
                    BlockPos tile = new BlockPos(p.field_70165_t,
                        p.field_70163_u - 0.2, p.field_70161_v);
                    if (s.tiles.contains(tile) && !s.falling.containsKey(tile)
                        && !s.back.containsKey(tile))
                    {
                        // tickSegment removes the tile at this deadline and restores it 80 ticks
                        // after that.
                        s.falling.put(tile, ticks + s.period);
                        setAbs(tile, wool(EnumDyeColor.RED)); // предупреждение
                    }
                }
            }
        }

        // пульт ловушечника
        if (trapper != null && ticks % 20 == 0)
        {
            EntityPlayerMP t = here(trapper);
            if (t != null)
                ChatUtil.actionBar(t, trapCooldown > 0
                    ? "&7Пульт перезаряжается…" : "&cПульт готов &7— ПКМ");
        }

        // таймер и прогресс для бегунов
        if (ticks % 20 == 0)
        {
            int left = limitTicks - ticks;
            for (EntityPlayerMP p : active())
            {
                if (p.func_110124_au().equals(trapper)) continue;
                // Integer percent of finishZ, clamped to 0..100: a progress of 55 with finishZ 110
                // shows 50%.
                int prog = Math.max(0, Math.min(100, progress.getOrDefault(
                    p.func_110124_au(), 0) * 100 / Math.max(1, finishZ)));
                ChatUtil.actionBar(p, "&e" + time(left)
                    + " &7· пройдено &f" + prog + "%");
            }
        }

        // The limit is checked before the runner count; return keeps end() from being reached
        // twice in one tick.
        if (ticks >= limitTicks)
        {
            tell("&eВремя вышло!");
            for (Game.Result r : results.values())
                if (r.place == 0 && !r.out && !r.id.equals(trapper))
                    r.note = "прошёл " + Math.max(0, Math.min(100,
                        (int) (r.score * 100.0 / Math.max(1, finishZ)))) + "%";
            endWithTrapper();
            return;
        }

        // бегунов на трассе не осталось — конец игры
        if (trapper != null)
        {
            boolean anyRunner = false;
            for (Game.Result r : results.values())
                if (!r.id.equals(trapper) && r.place == 0 && !r.out) anyRunner = true;
            if (!anyRunner) endWithTrapper();
        }
    }

    /** Конец игры; ловушечнику — отдельный итог: дошёл ли кто-нибудь из бегунов. */
    private void endWithTrapper()
    {
        // The trapper is finished with a place only when no runner holds place > 0; otherwise they
        // are marked out. end() runs in either case.
        if (trapper != null)
        {
            Game.Result t = results.get(trapper);
            boolean someoneFinished = false;
            for (Game.Result r : results.values())
                if (!r.id.equals(trapper) && r.place > 0) someoneFinished = true;
            if (t != null && t.place == 0)
            {
                if (someoneFinished)
                {
                    t.out = true;
                    t.note = "ловушечник — бегуны дошли";
                }
                else finish(trapper, "ловушечник: никто не дошёл");
            }
        }
        end();
    }

    /**
     * A linear scan over the inclusive spans; any z outside every segment gives null.
     */
    private Segment segmentAt(int z)
    {
        for (Segment s : segments)
            if (z >= s.z1 && z <= s.z2) return s;
        return null;
    }

    /* --------------------------- логика ловушек --------------------------- */

    private void tickSegment(Segment s)
    {
        // forcedUntil starts at 0, so a segment is forced only after trigger() sets it.
        boolean forced = ticks < s.forcedUntil;
        switch (s.type)
        {
            case COLLAPSE:
            {
                // Iterates over a copy because entries are removed inside the loop, which on the
                // live HashMap would throw ConcurrentModificationException.
                for (Object oe : new ArrayList<>(s.falling.entrySet()))
                {
                    Map.Entry<BlockPos, Integer> e = (Map.Entry<BlockPos, Integer>) oe;
                    if (ticks >= e.getValue())
                    {
                        setAbs(e.getKey(), air());
                        world.func_175739_a(EnumParticleTypes.BLOCK_DUST,
                            e.getKey().func_177958_n() + 0.5, e.getKey().func_177956_o() + 0.5,
                            e.getKey().func_177952_p() + 0.5, 4, 0.3, 0.1, 0.3, 0,
                            new int[]{ Block.func_176210_f(wool(EnumDyeColor.ORANGE)) });
                        s.falling.remove(e.getKey());
                        // While listed in back, the hole cannot be re-armed by tick or trigger.
                        s.back.put(e.getKey(), ticks + 80);
                    }
                }
                for (Object oe : new ArrayList<>(s.back.entrySet()))
                {
                    Map.Entry<BlockPos, Integer> e = (Map.Entry<BlockPos, Integer>) oe;
                    if (ticks >= e.getValue()) { setAbs(e.getKey(), wool(EnumDyeColor.ORANGE)); s.back.remove(e.getKey()); }
                }
                break;
            }

            case PULSE:
            {
                for (int i = 0; i < s.groups.size(); i++)
                {
                    // A stripe is magma for the first half of its shifted period; with period 43
                    // and phase 4, tick 0 gives 4 < 21, which is magma, and tick 18 gives 22,
                    // which is safe. Forcing turns every stripe to magma.
                    boolean danger = forced
                        || (ticks + s.phase.get(i)) % s.period < s.period / 2;
                    // on[] remembers each stripe's last state, so blocks are rewritten only when
                    // it flips.
                    if (danger != s.on[i])
                    {
                        s.on[i] = danger;
                        for (BlockPos b : s.groups.get(i))
                            setAbs(b, danger ? MAGMA : SAFE);
                    }
                }
                break;
            }

            case BEAM:
            {
                int t = ticks % s.period;
                if (forced || t == 0)
                {
                    // направление порыва чередуется каждый период
                    double push = ((ticks / s.period) % 2 == 0) ? 0.55 : -0.55;
                    push *= 0.7 + difficulty * 0.12;
                    for (EntityPlayerMP p : active())
                    {
                        int z = relZ(p);
                        if (z >= s.z1 && z <= s.z2 && !p.func_110124_au().equals(trapper))
                        {
                            p.field_70159_w += push;
                            p.field_70133_I = true;
                            world.func_175739_a(EnumParticleTypes.CLOUD,
                                p.field_70165_t, p.field_70163_u + 1, p.field_70161_v,
                                8, 0.4, 0.4, 0.4, 0.05);
                        }
                    }
                    // trigger sets forcedUntil to ticks + 2; the next tick is forced, fires one
                    // gust and clears it, so the remote yields exactly one gust.
                    if (forced) s.forcedUntil = 0; // одиночный выстрел пульта
                }
                break;
            }

            case CRUSHER:
            {
                for (int i = 0; i < s.groups.size(); i++)
                {
                    int t = (ticks + s.phase.get(i)) % s.period;
                    // A press is down for the first 12 ticks of each shifted period, or for the
                    // whole forced window.
                    boolean down = forced || t < 12;
                    if (down != s.on[i])
                    {
                        s.on[i] = down;
                        for (BlockPos b : s.groups.get(i))
                            setAbs(b, down ? CRUSH : air());
                        if (down)
                        {
                            BlockPos b = s.groups.get(i).get(0);
                            ModSounds.playAt(world, b.func_177958_n(), b.func_177956_o(),
                                b.func_177952_p(), ModSounds.TRAP, 0.6f, 0.6f);
                        }
                    }
                }
                break;
            }

            default: break;
        }
    }

    private boolean crushed(Segment s, EntityPlayerMP p)
    {
        // Feet and head block positions are matched against the y 1..3 cells of presses that are
        // currently down.
        BlockPos feet = new BlockPos(p.field_70165_t, p.field_70163_u, p.field_70161_v);
        BlockPos head = feet.func_177984_a();
        for (int i = 0; i < s.groups.size(); i++)
            if (s.on[i] && (s.groups.get(i).contains(feet) || s.groups.get(i).contains(head)))
                return true;
        return false;
    }

    /** Пульт ловушечника: срабатывает ловушка участка, на котором сейчас лидер. */
    public void trigger(EntityPlayerMP who)
    {
        // Calls from anyone but the trapper, or during cooldown, are ignored.
        if (!who.func_110124_au().equals(trapper) || trapCooldown > 0) return;
        int lead = Integer.MIN_VALUE;
        for (EntityPlayerMP p : active())
            if (!p.func_110124_au().equals(trapper)) lead = Math.max(lead, relZ(p));
        // With no runner active, lead stays MIN_VALUE and segmentAt returns null, so the call
        // leaves the cooldown unset.
        Segment s = segmentAt(lead);
        if (s == null)
        {
            ChatUtil.actionBar(who, "&7Лидер сейчас не на участке с ловушками");
            return;
        }
        // Cooldown is 80 + (5 - d) × 10 ticks: 120 at d=1 and 80 at d=5.
        trapCooldown = 80 + (5 - difficulty) * 10;
        switch (s.type)
        {
            case COLLAPSE:
                // Every idle tile is armed to drop after just 6 ticks, instead of the segment's
                // own period.
                for (BlockPos b : s.tiles)
                    if (!s.falling.containsKey(b) && !s.back.containsKey(b))
                    { s.falling.put(b, ticks + 6); setAbs(b, wool(EnumDyeColor.RED)); }
                break;
            case PULSE:
            case CRUSHER:
                // Forces 30 ticks of all stripes as magma, or all presses down.
                s.forcedUntil = ticks + 30;
                break;
            case BEAM:
                s.forcedUntil = ticks + 2;
                break;
            default:
                // прыжки/столбы/лестница — внезапный порыв сбоку
                for (EntityPlayerMP p : active())
                {
                    int z = relZ(p);
                    if (z >= s.z1 && z <= s.z2 && !p.func_110124_au().equals(trapper))
                    {
                        p.field_70159_w += rnd.nextBoolean() ? 0.6 : -0.6;
                        p.field_70181_x += 0.3;
                        p.field_70133_I = true;
                    }
                }
                break;
        }
        ChatUtil.actionBar(who, "&cЛовушка запущена!");
        ModSounds.play(who, ModSounds.TRAP, 1.0f, 1.3f);
    }

    @Override public String status()
    {
        int done = 0;
        // Counts every result with a place, which includes a trapper finished by endWithTrapper.
        for (Game.Result r : results.values()) if (r.place > 0) done++;
        return "идёт " + time(ticks) + " · финишировали " + done + " из " + results.size();
    }
}
