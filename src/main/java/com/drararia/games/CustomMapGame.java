/*
 * Runs a minigame on a map pasted from a saved build structure, or on a built-in obstacle course
 * when no structure is found, with marker blocks in the structure turned into spawn, finish,
 * checkpoint, kill-zone and item points instead of being placed. build() fills the marker lists;
 * start() hands out spawns; begin() gives survival lives and announces the rules. tick() then
 * checks falls, kill zones, checkpoints and the mode's goal for each unfinished player, and
 * afterwards handles item return, particles, king scoring, the survival end, the time limit and
 * the action bar. Scores live in a map and are copied into Result.score so endByScore() can rank
 * players.
 */
package com.drararia.games;

import com.drararia.build.BuildManager;
import com.drararia.build.Structure;
import com.drararia.dev.BlockMarker;
import com.drararia.init.ModSounds;
import com.drararia.ui.Ui;
import com.drararia.ui.UiUtil;
import com.drararia.util.ChatUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumParticleTypes;
import net.minecraft.util.math.BlockPos;

/**
 * Игра на карте из стройки. Правила зависят от пресета:
 *  race     — доберись первым до финиша; чекпоинты, падение = респаун
 *  survival — ограниченные жизни, последний живой побеждает
 *  collect  — собирай точки за время с маркеров «Место предмета»
 *  king     — стой один у маркеров «Финиш» и копи очки
 */
public class CustomMapGame extends ArenaGame implements HitGame {

    /**
     * Each row holds the mode id, display name, rule text and icon item id; the editor lists them
     * in this order and begin() matches the id to announce the rules.
     */
    public static final String[][] MODES = {
        {"race",     "Гонка",        "Кто первым дойдёт до финиша (маркер «Финиш»). Чекпоинты сохраняют, зоны смерти — назад.", "minecraft:golden_boots"},
        {"survival", "Выживание",    "Упал или коснулся зоны смерти — минус жизнь. Последний живой побеждает. Удар толкает.", "minecraft:skull"},
        {"collect",  "Сбор",         "Собирай точки на маркерах «Место предмета». Кто первым наберёт очки или больше всех к концу.", "minecraft:gold_nugget"},
        {"king",     "Царь горы",    "Стой у маркера «Финиш» один и копи очки. Удар толкает.", "minecraft:gold_block"},
    };

    /**
     * Compared by equals() throughout tick(); a value not in MODES gets only the shared rules
     * (falls, kill zones, checkpoints) and the time limit.
     */
    private final String mode;
    /**
     * Game length in ticks at 20 per second: the default 300 seconds gives 6000 ticks.
     */
    private final int limit;
    private final int lives;
    private final int goal;
    private final boolean pushOn;

    public static final class Kind extends GameKind {
        public Kind() {
            super("custom", "&bСвоя карта",
                    "Игра на карте из стройки: правила задают маркеры на карте.",
                    "minecraft:structure_block", true);
            param("time", "Время (сек)", "", 300, 30, 1800);
            param("lives", "Жизней", "Для выживания", 3, 1, 20);
            param("goal", "Очков до победы", "Для сбора и царя горы", 20, 1, 500);
            flag("push", "Удар толкает", "", true);
        }
        @Override
        public Game create(GameManager.Session session) { return new CustomMapGame(session); }

        @Override
        public GamePreset defaults() {
            GamePreset p = super.defaults();
            // One minimum player lets a single person try out a map.
            p.text.put("mode", "race");
            p.minPlayers = 1;
            p.maxPlayers = 16;
            return p;
        }

        @Override
        public void editor(Ui ui, GamePreset p, EntityPlayerMP viewer) {
            ui.header("Карта и правила");
            Ui.Select map = ui.select("Карта", "Структура из библиотеки стройки (/build → Структуры)",
                    p.text("map", ""), v -> { p.text.put("map", v); GameManager.save(); });
            map.option("", "Пример (полоса препятствий)", "Встроенная карта для проверки",
                    UiUtil.icon("minecraft:grass"));
            // The option value is the structure name that build() later looks up; the hint shows
            // its size, e.g. 10×5×20.
            for (Structure s : BuildManager.library())
                map.option(s.name, s.name, s.sx + "×" + s.sy + "×" + s.sz, UiUtil.icon("minecraft:bookshelf"));

            Ui.Select mode = ui.select("Режим", "", p.text("mode", "race"),
                    v -> { p.text.put("mode", v); GameManager.save(); });
            for (String[] m : MODES) mode.option(m[0], m[1], m[2], UiUtil.icon(m[3]));
            ui.note(1, "Как сделать карту: построй, поставь маркеры (/dev → «Маркеры-помощники»): "
                    + "«Точка появления», «Финиш», «Чекпоинт», «Зона смерти», «Место предмета». "
                    + "Выдели топором стройки и сохрани как структуру.");
        }
    }

    private final List<BlockPos> spawns = new ArrayList<>();
    private final List<BlockPos> finishes = new ArrayList<>();
    private final List<BlockPos> checkpoints = new ArrayList<>();
    private final List<BlockPos> kills = new ArrayList<>();
    private final List<BlockPos> items = new ArrayList<>();
    /**
     * A point present here is taken; its value is the tick at which it becomes collectable again.
     */
    private final Map<BlockPos, Integer> itemBack = new HashMap<>(); // точка → когда вернётся
    /**
     * Points per player in collect and king; the same number is written into Result.score.
     */
    private final Map<UUID, Integer> score = new HashMap<>();
    /**
     * Filled in begin() and decremented by lose() in survival.
     */
    private final Map<UUID, Integer> livesLeft = new HashMap<>();
    /**
     * Tick of each attacker's last push, used for an 8-tick cooldown in onHit().
     */
    private final Map<UUID, Integer> lastHit = new HashMap<>();
    /**
     * Y of the map origin; a player more than 6 blocks below it counts as fallen.
     */
    private int floorY;

    public CustomMapGame(GameManager.Session session) {
        super(session);
        mode = preset.text("mode", "race");
        limit = param("time", 300) * 20;
        lives = param("lives", 3);
        goal = param("goal", 20);
        pushOn = param("push", 1) != 0;
    }

    @Override
    protected void build() {
        Structure s = BuildManager.structure(preset.text("map", ""));
        if (s == null) { buildExample(); return; }

        // Blocks whose palette index is out of range are skipped, so nothing is written at that
        // spot.
        for (int y = 0; y < s.sy; y++) for (int z = 0; z < s.sz; z++) for (int x = 0; x < s.sx; x++) {
            int i = s.index(x, y, z);
            int pi = s.blocks[i];
            if (pi < 0 || pi >= s.palette.size()) continue;
            IBlockState st = s.palette.get(pi);
            BlockPos at = rel(x, y, z);
            if (st.func_177230_c() instanceof BlockMarker) {
                // The marker's block metadata selects what kind of point it is.
                int type = st.func_177230_c().func_176201_c(st);
                // Marker types that marker() rejects fall through and are placed like normal
                // blocks.
                if (marker(type, at)) continue; // поймали маркер-метку — в мир он не идёт
            }
            setAbs(at, st);
            // Saved tile data gets x/y/z overwritten with the placed position so the tile entity
            // loads where it now stands.
            NBTTagCompound t = s.tiles.get(i);
            if (t != null) {
                TileEntity te = world.func_175625_s(at);
                if (te != null) {
                    NBTTagCompound c = t.func_74737_b();
                    c.func_74768_a("x", at.func_177958_n()); c.func_74768_a("y", at.func_177956_o()); c.func_74768_a("z", at.func_177952_p());
                    te.func_145839_a(c);
                }
            }
        }
        floorY = origin.func_177956_o();
        // Play area: 2 blocks of margin on each side, 8 below and 4 above; a 10×5×20 structure at
        // (0,64,0) gives x -2..12, y 56..73, z -2..22.
        bounds = new int[] { origin.func_177958_n() - 2, origin.func_177956_o() - 8, origin.func_177952_p() - 2,
                origin.func_177958_n() + s.sx + 2, origin.func_177956_o() + s.sy + 4, origin.func_177952_p() + s.sz + 2 };
        // Without spawn markers one spawn is put on top of the centre, e.g. rel(5,5,10) for a
        // 10×5×20 structure, so start() always has a list to index.
        if (spawns.isEmpty()) spawns.add(rel(s.sx / 2, s.sy, s.sz / 2));
    }

    /** Перехват маркера при постройке. true — не ставить в мир. */
    private boolean marker(int type, BlockPos at) {
        switch (type) {
            case 0: case 1: case 2: spawns.add(at); return true;
            case 3: checkpoints.add(at); return true;
            case 4: finishes.add(at); return true;
            case 5: kills.add(at); return true;
            case 6: items.add(at); return true;
            // Types 12, 13 and 14 return false and end up built into the world; any other unlisted
            // type is dropped.
            default: return type != 12 && type != 14 && type != 13;
        }
    }

    /** Если структура не найдена — встроенная полоса препятствий. */
    private void buildExample() {
        int len = 40;
        // старт
        fill(-4, 0, 0, 4, 0, 3, Blocks.field_150371_ca.func_176223_P());
        // полоса препятствий
        for (int z = 5; z < len; z += 3) {
            // x cycles 0, 1, -1 as z steps by 3 (z=5→0, z=8→1, z=11→-1) and height is z/6%3
            // (z=5→0, z=14→2); each obstacle is two blocks wide at x*2 and x*2+1.
            int x = (z / 3 % 3) - 1;
            set(x * 2, z / 6 % 3, z, Blocks.field_150406_ce.func_176203_a(z % 16));
            set(x * 2 + 1, z / 6 % 3, z, Blocks.field_150406_ce.func_176203_a(z % 16));
        }
        // финиш
        fill(-4, 0, len, 4, 0, len + 4, Blocks.field_150340_R.func_176223_P());
        // слой под трассой
        fill(-12, -3, -4, 12, -3, len + 8, Blocks.field_150353_l.func_176223_P());

        // Three spawns at x -2, 0, 2 on the start platform.
        for (int x = -2; x <= 2; x += 2) spawns.add(rel(x, 1, 1));
        for (int x = -3; x <= 3; x++) finishes.add(rel(x, 1, len + 2));
        checkpoints.add(rel(0, 1, len / 2));
        // Six item points zig-zag along the course: i=0 gives x -2, z 8; i=5 gives x 2, z 33.
        for (int i = 0; i < 6; i++) items.add(rel(((i % 3) - 1) * 2, 2, 8 + i * 5));

        floorY = origin.func_177956_o();
        bounds = new int[] { origin.func_177958_n() - 14, origin.func_177956_o() - 6, origin.func_177952_p() - 6,
                origin.func_177958_n() + 14, origin.func_177956_o() + 12, origin.func_177952_p() + len + 10 };
    }

    @Override
    protected BlockPos start(UUID player, int index) {
        // Spawns are reused round-robin: with 3 spawns, index 4 gets spawns[1].
        return spawns.get(index % spawns.size());
    }

    @Override
    public void begin() {
        super.begin();
        // Every player in results starts with the configured lives.
        for (UUID id : results.keySet()) livesLeft.put(id, lives);
        for (String[] m : MODES) if (m[0].equals(mode)) tell("&b" + m[1] + ": &7" + m[2]);
    }

    @Override
    public void onHit(EntityPlayerMP attacker, EntityPlayerMP victim) {
        // Race never pushes; otherwise each attacker may push once per 8 ticks.
        if (!pushOn || "race".equals(mode)) return;
        Integer last = lastHit.get(attacker.func_110124_au());
        if (last != null && ticks - last < 8) return;
        lastHit.put(attacker.func_110124_au(), ticks);
        double dx = victim.field_70165_t - attacker.field_70165_t, dz = victim.field_70161_v - attacker.field_70161_v;
        // The horizontal direction is normalised; the 0.1 floor avoids dividing by zero when
        // players stand on each other. With dx=3, dz=4, l=5 and the push adds 0.54 and 0.72.
        double l = Math.max(0.1, Math.sqrt(dx * dx + dz * dz));
        victim.field_70159_w += (dx / l) * 0.9;
        victim.field_70179_y += (dz / l) * 0.9;
        victim.field_70181_x = 0.4;
        victim.field_70133_I = true;
    }

    private static boolean near(EntityPlayerMP p, BlockPos b, double r) {
        // Compares squared distance to the block centre against r², so no square root is needed.
        return p.func_70092_e(b.func_177958_n() + 0.5, b.func_177956_o() + 0.5, b.func_177952_p() + 0.5) <= r * r;
    }

    private void lose(EntityPlayerMP p, String why) {
        if ("survival".equals(mode)) {
            // merge stores -1 for a player missing from the map, which puts them out at once.
            int left = livesLeft.merge(p.func_110124_au(), -1, Integer::sum);
            if (left <= 0) {
                out(p.func_110124_au(), why);
                // An eliminated player is moved 6 blocks above the first spawn rather than
                // respawned.
                p.field_71135_a.func_147364_a(spawns.get(0).func_177958_n() + 0.5, spawns.get(0).func_177956_o() + 6,
                        spawns.get(0).func_177952_p() + 0.5, 0.0F, 0.0F);
            } else respawn(p, why + " (жизней: " + left + ")");
        } else {
            respawn(p, why);
        }
    }

    @Override
    public void tick() {
        ticks++;
        UUID king = null;
        int onTop = 0;
        for (Result r : results.values()) {
            // Finished or eliminated players get no checks.
            if (r.place != 0 || r.out) continue;
            EntityPlayerMP p = here(r.id);
            if (p == null) continue;
            keepAlive(p);

            if (p.field_70163_u < floorY - 6 || p.func_180799_ab()) {
                lose(p, "Упал");
                continue;
            }
            boolean dead = false;
            for (BlockPos k : kills) if (near(p, k, 1.2)) { dead = true; break; }
            if (dead) { lose(p, "Зона смерти"); continue; }

            for (BlockPos c : checkpoints) {
                // The checkpoint is only announced and stored when it differs from the saved one,
                // so standing on it doesn't repeat the sound.
                if (near(p, c, 1.6) && !c.equals(checkpoint.get(p.func_110124_au()))) {
                    checkpoint.put(p.func_110124_au(), c);
                    ChatUtil.actionBar(p, "&aЧекпоинт!");
                    ModSounds.play(p, ModSounds.COIN, 0.6f, 1.4f);
                }
            }

            if ("race".equals(mode)) {
                // break makes a player finish once even when several finish points are in range.
                for (BlockPos f : finishes) if (near(p, f, 1.6)) { finish(p.func_110124_au(), time(ticks)); break; }
            } else if ("collect".equals(mode)) {
                for (BlockPos it : items) {
                    if (itemBack.containsKey(it)) continue;
                    if (near(p, it, 1.3)) {
                        // 200 ticks, i.e. the point returns after 10 seconds.
                        itemBack.put(it, ticks + 20 * 10); // вернётся через 10 сек
                        int sc = score.merge(p.func_110124_au(), 1, Integer::sum);
                        r.score = sc;
                        // Pitch rises with progress: 10 of 20 points gives 1.5.
                        ModSounds.play(p, ModSounds.COIN, 0.6f, 1.0f + (float) sc / goal);
                        // Reaching the goal ends the game at once; the return skips the other
                        // players and the rest of this tick.
                        if (sc >= goal) { finish(p.func_110124_au(), sc + " очков"); endByScore(); return; }
                    }
                }
            } else if ("king".equals(mode)) {
                for (BlockPos f : finishes) {
                    // Each player counts at most once, however many finish markers are near.
                    if (near(p, f, 2.2)) { onTop++; king = r.id; break; }
                }
            }
        }

        // вернуть предметы
        if ("collect".equals(mode) && ticks % 5 == 0) {
            for (BlockPos it : items) {
                Integer back = itemBack.get(it);
                if (back != null && ticks >= back) itemBack.remove(it);
                if (!itemBack.containsKey(it))
                    world.func_175739_a(EnumParticleTypes.VILLAGER_HAPPY,
                            it.func_177958_n() + 0.5, it.func_177956_o() + 0.5, it.func_177952_p() + 0.5, 3, 0.2, 0.2, 0.2, 0);
            }
        }
        // подсветка финиша
        if (ticks % 10 == 0)
            for (BlockPos f : finishes)
                world.func_175739_a(EnumParticleTypes.END_ROD,
                        f.func_177958_n() + 0.5, f.func_177956_o() + 0.3, f.func_177952_p() + 0.5, 1, 0.3, 0.3, 0.3, 0);

        // царь горы — один на маркере набирает очки
        if ("king".equals(mode) && onTop == 1 && ticks % 20 == 0) {
            int sc = score.merge(king, 1, Integer::sum);
            results.get(king).score = sc;
            if (sc >= goal) { finish(king, sc + " очков"); endByScore(); return; }
        }

        // выживание — последний
        if ("survival".equals(mode) && active().size() <= 1 && results.size() > 1) {
            for (EntityPlayerMP p : active()) finish(p.func_110124_au(), "последний живой");
            end();
            return;
        }

        if (ticks >= limit) { endByScore(); return; }

        // The survival bar shows lives, collect and king show score/goal, race shows only the
        // remaining time.
        if (ticks % 10 == 0)
            for (EntityPlayerMP p : active()) {
                String extra = "";
                if ("survival".equals(mode)) extra = "&c❤ " + livesLeft.get(p.func_110124_au());
                else if (!"race".equals(mode)) {
                    Integer sc = score.get(p.func_110124_au());
                    extra = "&e" + (sc == null ? 0 : sc) + "&7/" + goal;
                }
                ChatUtil.actionBar(p, extra + " &8· &7" + time(Math.max(0, limit - ticks)));
            }
    }

    private void endByScore() {
        List<Result> left = new ArrayList<>();
        for (Result r : results.values()) if (r.place == 0 && !r.out) left.add(r);
        // Highest score first, so finish() is called in descending score order.
        left.sort((a, b) -> Double.compare(b.score, a.score));
        for (Result r : left) {
            // In race nobody left is ranked by score; every unfinished player is marked out with a
            // note, as are zero-score players in other modes.
            if (r.score > 0 && !"race".equals(mode)) finish(r.id, (int) r.score + " очков");
            else { r.out = true; r.note = "время вышло"; }
        }
        end();
    }

    @Override
    public String status() {
        // Reports elapsed game time.
        return "идёт " + time(ticks);
    }
}
