/*
 * Runs a corridor race in which a wall of dark blocks creeps along Z behind the players, who must
 * reach the finish strip at Z = length. build lays out the corridor, places randomly spaced
 * obstacles and records each one's block positions. tick then advances the dark edge, cycles every
 * obstacle by its period and phase, and checks each running player for finishing, being caught,
 * falling, or touching an active crusher or laser. The fields wallZ, filledZ and obstacles are
 * shared between tick, tickObstacle, stun and status. build must run before tick, because finishZ
 * and the obstacle list come from it.
 */
package com.drararia.games;

import com.drararia.init.ModSounds;
import com.drararia.util.ChatUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.block.BlockColored;
import net.minecraft.block.BlockStainedGlassPane;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.MobEffects;
import net.minecraft.item.EnumDyeColor;
import net.minecraft.potion.PotionEffect;
import net.minecraft.util.EnumParticleTypes;
import net.minecraft.util.math.BlockPos;

/**
 * «Погоня» — за тобой ползёт тьма. Надо бежать к золотому полу: по пути ворота,
 * прессы, лазеры, двери с плитой и разрывы в полу. Тьма со временем ускоряется;
 * ловушка отбрасывает назад, а кого догнала тьма — тот выбыл.
 */
public class ChaseGame extends ArenaGame {

    /**
     * Registers the game id, its display data and two tunable parameters; defaults() caps presets
     * at 10 players.
     */
    public static final class Kind extends GameKind {
        public Kind() {
            super("chase", "&8Погоня",
                    "За тобой ползёт тьма. Впереди ворота, прессы, лазеры и двери с плитой — "
                            + "лови момент, иначе отбросит назад.", "minecraft:obsidian", true);
            // Default 3, range 1..5; it sets the dark's speed, the gate open window, the trap
            // periods and the gap length.
            param("difficulty", "Сложность", "Скорость тьмы и время открытых ворот", 3, 1, 5);
            // Default 120, range 60..400; it becomes finishZ and limits where obstacles spawn.
            param("length", "Длина коридора", "блоков", 120, 60, 400);
        }
        @Override public Game create(GameManager.Session s) { return new ChaseGame(s); }
        @Override public GamePreset defaults() { GamePreset p = super.defaults(); p.maxPlayers = 10; return p; }
    }

    private enum Type { GATE, CRUSHER, LASER, PLATE, GAP }

    /**
     * One trap row; blocks holds absolute positions that tickObstacle rewrites, floor is used only
     * by LASER, and plate is used only by PLATE.
     */
    private static final class Obstacle {
        Type type;
        int z;                                    // ряд препятствия
        int x;                                    // для ворот: левый край проёма
        /**
         * The cycle position is (ticks + phase) % period; PLATE and GAP never set either value.
         */
        int period;
        int phase;
        boolean state;                            // ворота закрыты / пресс внизу / лазер включён / дверь открыта
        int openUntil;                            // для плиты: до какого тика открыто
        final List<BlockPos> blocks = new ArrayList<>();
        final List<BlockPos> floor = new ArrayList<>();
        BlockPos plate;
    }

    /**
     * WALL and FLOOR are the same state, and the laser restores its floor row to FLOOR.
     */
    private static final IBlockState WALL = Blocks.field_150417_aV.func_176223_P();
    private static final IBlockState FLOOR = Blocks.field_150417_aV.func_176223_P();
    private static final IBlockState DARK = Blocks.field_192443_dR.func_176223_P()
            .func_177226_a(BlockColored.field_176581_a, EnumDyeColor.BLACK);

    private final List<Obstacle> obstacles = new ArrayList<>();
    private final Random rnd = new Random();

    private int difficulty;
    private int length;
    private int finishZ;
    /**
     * wallZ starts at -10 and filledZ one lower, so the first move fills row -10, two rows ahead
     * of the dark wall built at z0 = -12.
     */
    private double wallZ = -10;                   // край тьмы (по Z, ряды 0..)
    private int filledZ = -11;
    private double speed;                         // блок/сек

    public ChaseGame(GameManager.Session s) {
        super(s);
        this.difficulty = param("difficulty", 3);
        this.length = param("length", 120);
        // Blocks per second: difficulty 1 gives 1.95, 3 gives 2.65, and 5 gives 3.35.
        this.speed = 1.6 + difficulty * 0.35;
    }

    @Override
    protected void build() {
        // The side walls sit at x = ±3, leaving inner columns -2..2, which every obstacle spans.
        int w = 3, pre = 12;                      // полуширина коридора + отрезок до старта
        int z0 = -pre, z1 = length + 12;
        fill(-w, 0, z0, w, 0, z1, FLOOR);
        fill(-w, 1, z0, -w, 4, z1, WALL);         // боковые стены
        fill(w, 1, z0, w, 4, z1, WALL);
        fill(-w, 5, z0, w, 5, z1, Blocks.field_150359_w.func_176223_P()); // стекло-крыша
        // тёмная стена в начале коридора
        fill(-w + 1, 1, z0, w - 1, 4, z0, DARK);
        // светильники каждые 6 блоков
        for (int z = z0; z <= z1; z += 6) {
            set(-w, 3, z, Blocks.field_180398_cJ.func_176223_P());
            set(w, 3, z, Blocks.field_180398_cJ.func_176223_P());
        }
        Type[] mix = Type.values();
        // Rows start at 14 and step 9..13 blocks, stopping before length - 6; with length 120 the
        // last possible row is 113.
        for (int z = 14; z < length - 6; z += 9 + rnd.nextInt(5)) {
            Obstacle o = new Obstacle();
            o.type = mix[rnd.nextInt(mix.length)];
            o.z = z;
            makeObstacle(o);
            obstacles.add(o);
        }
        // финиш
        fill(-w + 1, 0, length, w - 1, 0, length + 6, Blocks.field_150340_R.func_176223_P());
        // tick finishes a player once their relative Z reaches this value.
        finishZ = length;
        // lodge puts players at height 10 over the origin, standing on this layer at height 9.
        fill(-w + 1, 9, -4, w - 1, 9, 4, Blocks.field_150359_w.func_176223_P());
        // The absolute box spans x ±6, height -2..+11, and Z from two blocks before the corridor
        // to four past its end.
        bounds = new int[]{origin.func_177958_n() - 6, origin.func_177956_o() - 2, origin.func_177952_p() + z0 - 2,
                origin.func_177958_n() + 6, origin.func_177956_o() + 11, origin.func_177952_p() + z1 + 4};
    }

    private void makeObstacle(Obstacle o) {
        int d = difficulty;
        switch (o.type) {
            case GATE -> {
                fill(-2, 1, o.z, 2, 4, o.z, WALL);
                // o.x is in -2..1, so the two-wide opening o.x..o.x+1 always stays inside the
                // wall.
                o.x = -2 + rnd.nextInt(4);        // проём 2 шириной
                for (int x = o.x; x <= o.x + 1; x++) for (int y = 1; y <= 2; y++) {
                    o.blocks.add(rel(x, y, o.z)); set(x, y, o.z, air());
                }
                // At difficulty 3 this gives max(30, 56) = 56 ticks, of which tickObstacle keeps
                // the gate open for 25.
                o.period = Math.max(30, 80 - d * 8);
                o.phase = rnd.nextInt(o.period);
            }
            case CRUSHER -> {
                // Covers 5 × 2 × 4 = 40 positions over rows z and z+1; nothing is placed here,
                // because the press appears only when tickObstacle lowers it.
                for (int x = -2; x <= 2; x++) for (int z = 0; z < 2; z++) for (int y = 1; y <= 4; y++)
                    o.blocks.add(rel(x, y, o.z + z));
                // At difficulty 3 the period is 42 ticks, and the press is down for the first 12
                // of them.
                o.period = Math.max(26, 60 - d * 6);
                o.phase = rnd.nextInt(o.period);
            }
            case LASER -> {
                for (int x = -2; x <= 2; x++) {
                    o.floor.add(rel(x, 0, o.z));
                    for (int y = 1; y <= 3; y++) o.blocks.add(rel(x, y, o.z));
                }
                // At difficulty 3 the period is 38, with the beam on for the first 19 ticks.
                o.period = Math.max(24, 56 - d * 6);
                o.phase = rnd.nextInt(o.period);
            }
            case PLATE -> {
                fill(-2, 1, o.z, 2, 4, o.z, WALL);
                // The door occupies x -1..0 at heights 1..2 and starts closed; the plate sits
                // three rows earlier against one side wall, at x = ±2.
                for (int x = -1; x <= 0; x++) for (int y = 1; y <= 2; y++) {
                    o.blocks.add(rel(x, y, o.z)); set(x, y, o.z, Blocks.field_150339_S.func_176223_P());
                }
                int side = rnd.nextBoolean() ? 2 : -2;
                o.plate = rel(side, 1, o.z - 3);
                set(side, 0, o.z - 3, Blocks.field_150451_bX.func_176223_P());
                setAbs(o.plate, Blocks.field_150456_au.func_176223_P());
                o.state = false;
            }
            case GAP -> {                         // разрыв в полу — надо перепрыгнуть
                // The gap is 3 rows at difficulty 3 or more, otherwise 2. Only the floor across
                // the full inner width is removed, and a player who falls in is caught by the
                // height check in tick.
                int len = 2 + (d >= 3 ? 1 : 0);
                for (int z = 0; z < len; z++) fill(-2, 0, o.z + z, 2, 0, o.z + z, air());
            }
        }
    }

    @Override
    protected BlockPos start(UUID id, int i) {
        // Five players per row at x -2..2, with rows cycling through z 0..2; for example, i = 7
        // gives x 0, z 1. From the sixteenth player on, positions repeat.
        return rel(i % 5 - 2, 1, (i / 5) % 3);
    }

    @Override
    public void begin() {
        super.begin();
        tell("&8Тьма проснулась… &7Беги к золотому полу!");
    }

    @Override
    public void tick() {
        ticks++;
        // For the first 60 ticks the dark holds still, though traps already cycle.
        if (ticks > 60) {                         // первые 3 сек — фора
            // This adds 0.018 blocks per second for every 20 ticks.
            speed += 0.0009;                      // ускорение со временем
            wallZ += speed / 20.0;
            // The loop fills every whole row the edge has passed, possibly several in one tick,
            // and never goes beyond length + 10.
            while (filledZ < (int) Math.floor(wallZ) && filledZ < length + 10) {
                filledZ++;
                fill(-2, 1, filledZ, 2, 4, filledZ, DARK);
                BlockPos c = rel(0, 2, filledZ);
                world.func_175739_a(EnumParticleTypes.SMOKE_LARGE,
                        c.func_177958_n() + 0.5, c.func_177956_o(), c.func_177952_p() + 0.5,
                        10, 1.5, 1.0, 0.2, 0.01);
            }
        }
        // ловушки
        for (Obstacle o : obstacles) tickObstacle(o);
        // игроки
        for (Result res : results.values()) {
            // Players who have already finished or are out are skipped.
            if (res.place != 0 || res.out) continue;
            EntityPlayerMP p = here(res.id);
            if (p == null) continue;
            keepAlive(p);
            // Distance along the corridor from the origin; it doubles as the player's score.
            double z = p.field_70161_v - origin.func_177952_p();
            res.score = z;
            if (z >= finishZ) { finish(res.id, time(ticks)); lodge(p); continue; }
            // догнала тьма
            if (z < wallZ + 0.8) {
                // Reports progress as a percentage; for example, z 60 of finishZ 120 gives 50%.
                // Negative progress is clamped to 0.
                out(res.id, "догнала тьма на " + Math.max(0, (int) (z * 100.0 / Math.max(1, finishZ))) + "%");
                lodge(p);
                continue;
            }
            // близость — сердцебиение и вой
            double gap = z - wallZ;
            // The heartbeat interval is 8, 14 or 22 ticks depending on distance. The volume is
            // min(1, 1.6 - gap/10), so a gap of 10 gives 0.6.
            int beat = gap < 4 ? 8 : gap < 8 ? 14 : gap < 14 ? 22 : 0;
            if (beat > 0 && ticks % beat == 0)
                ModSounds.play(p, ModSounds.HEARTBEAT, (float) Math.min(1f, 1.6 - gap / 10), 1f);
            if (gap < 6 && ticks % 40 == 0)
                ModSounds.play(p, ModSounds.CHASER, 0.7f, 0.8f + rnd.nextFloat() * 0.3f);
            // подсечки: провалился в дырку / попал в активную ловушку
            if (p.field_70163_u < origin.func_177956_o() - 3) {
                stun(p, "Провалился");
                continue;
            }
            BlockPos feet = new BlockPos(p.field_70165_t, p.field_70163_u, p.field_70161_v);
            for (Obstacle o : obstacles) {
                // Checks the feet block and the one above against active crushers and lasers; at
                // most one stun happens per player per tick.
                if ((o.type == Type.CRUSHER || o.type == Type.LASER) && o.state
                        && (o.blocks.contains(feet) || o.blocks.contains(feet.func_177984_a()))) {
                    stun(p, o.type == Type.CRUSHER ? "Пресс!" : "Лазер!");
                    break;
                }
            }
        }
        // Every 10 ticks this shows the distance to the dark (red under 6, light red under 12) and
        // to the finish.
        if (ticks % 10 == 0) for (EntityPlayerMP p : active()) {
            double gap = p.field_70161_v - origin.func_177952_p() - wallZ;
            ChatUtil.actionBar(p, (gap < 6 ? "&4" : gap < 12 ? "&c" : "&7") + "Тьма в " + (int) Math.max(0, gap)
                    + " бл. &8· &7до финиша " + (int) Math.max(0, finishZ - (p.field_70161_v - origin.func_177952_p())));
        }
    }

    private void tickObstacle(Obstacle o) {
        switch (o.type) {
            case GATE -> {
                // The gate is open at the start of each cycle; state true means closed, and blocks
                // are rewritten only when the state flips.
                int t = (ticks + o.phase) % o.period;
                boolean open = t < Math.max(14, 40 - difficulty * 5);
                boolean want = !open;
                if (want != o.state) {
                    o.state = want;
                    for (BlockPos b : o.blocks) setAbs(b, want ? Blocks.field_150339_S.func_176223_P() : air());
                }
            }
            case CRUSHER -> {
                int t = (ticks + o.phase) % o.period;
                boolean down = t < 12;
                if (down != o.state) {
                    o.state = down;
                    for (BlockPos b : o.blocks) setAbs(b, down ? Blocks.field_150343_Z.func_176223_P() : air());
                    if (down) {
                        BlockPos b = o.blocks.get(0);
                        ModSounds.playAt(world, b.func_177958_n(), b.func_177956_o(), b.func_177952_p(),
                                ModSounds.TRAP, 0.5f, 0.6f);
                    }
                }
            }
            case LASER -> {
                int t = (ticks + o.phase) % o.period;
                // The beam is on for the first half of the cycle, and the floor row is swapped
                // along with it.
                boolean on = t < o.period / 2;
                if (on != o.state) {
                    o.state = on;
                    IBlockState glass = Blocks.field_150397_co.func_176223_P()
                            .func_177226_a(BlockStainedGlassPane.field_176245_a, EnumDyeColor.RED);
                    for (BlockPos b : o.blocks) setAbs(b, on ? glass : air());
                    for (BlockPos b : o.floor) setAbs(b, on ? Blocks.field_189877_df.func_176223_P() : FLOOR);
                }
            }
            case PLATE -> {
                boolean press = false;
                // Any active player whose block position equals the plate keeps pushing openUntil
                // to 60 ticks ahead, so the door stays open 3 seconds after the last step off.
                for (EntityPlayerMP p : active())
                    if (new BlockPos(p.field_70165_t, p.field_70163_u, p.field_70161_v).equals(o.plate))
                        press = true;
                if (press) o.openUntil = ticks + 60;
                boolean open = ticks < o.openUntil;
                if (open != o.state) {
                    o.state = open;
                    for (BlockPos b : o.blocks) setAbs(b, open ? air() : Blocks.field_150339_S.func_176223_P());
                    BlockPos b = o.blocks.get(0);
                    ModSounds.playAt(world, b.func_177958_n(), b.func_177956_o(), b.func_177952_p(),
                            ModSounds.VALVE, 0.7f, open ? 1.2f : 0.8f);
                }
            }
            // GAP has no timed behaviour.
            default -> {}
        }
    }

    private void stun(EntityPlayerMP p, String why) {
        // The player is sent 4 blocks back but kept at least 2 ahead of the dark; for example, z
        // 50 with wallZ 47.5 gives max(49.5, 46) = 49.5, on the corridor centre line.
        double z = Math.max(wallZ + 2, p.field_70161_v - origin.func_177952_p() - 4);
        p.field_71135_a.func_147364_a(origin.func_177958_n() + 0.5, origin.func_177956_o() + 1,
                origin.func_177952_p() + z, 0, 0);
        // Clears all three motion fields so that no momentum carries over.
        p.field_70159_w = 0; p.field_70181_x = 0; p.field_70179_y = 0;
        p.func_70690_d(new PotionEffect(MobEffects.field_76421_d, 30, 1, true, false));
        ChatUtil.actionBar(p, "&c" + why + " &7— отбросило назад");
        ModSounds.play(p, ModSounds.TRAP, 0.9f, 0.7f);
        // Counts one fall per stun under the player's UUID.
        falls.merge(p.func_110124_au(), 1, Integer::sum);
    }

    /**
     * Places the player on the layer above the start, out of the corridor.
     */
    private void lodge(EntityPlayerMP p) {
        p.field_71135_a.func_147364_a(origin.func_177958_n() + 0.5, origin.func_177956_o() + 10,
                origin.func_177952_p() + 0.5, 0, 30);
    }

    @Override
    public String status() {
        // Shows how far the dark edge is along the corridor as a percentage; Math.max(1, finishZ)
        // avoids dividing by zero before build sets finishZ.
        return "идёт " + time(ticks) + " · тьма на "
                + Math.max(0, (int) (wallZ * 100 / Math.max(1, finishZ))) + "% коридора";
    }
}
