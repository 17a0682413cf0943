/*
 * Runs one king-of-the-hill round. build() raises a five-tier stepped pyramid over a water floor
 * with a glass platform above it. start() places players on a ring. onHit() pushes the player who
 * was struck away from the attacker. Each tick, tick() respawns players who drop too low and
 * counts who stands on the top-tier block. When exactly one player is up there, that player gains
 * a point every 20 ticks. The round ends when someone reaches the points goal or the time limit
 * runs out; per-player scores are shared through the points map and the inherited results.
 */
package com.drararia.games;

import com.drararia.init.ModSounds;
import com.drararia.util.ChatUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.util.EnumParticleTypes;
import net.minecraft.util.math.BlockPos;

/**
 * Царь горы: ступенчатая пирамида с золотой вершиной посреди воды. Кто стоит
 * на вершине один, получает очко в секунду; если там несколько — очки никому.
 * Удар отталкивает соперника.
 */
public class KingGame extends ArenaGame implements HitGame {

    /**
     * Registers the game under the key "king" with three integer parameters; create() builds a
     * fresh KingGame for each session.
     */
    public static final class Kind extends GameKind {
        public Kind() {
            super("king", "&6Царь горы",
                "Стой на золотой вершине один и копи очки. Удар отталкивает соперников.",
                "minecraft:gold_block", true);
            param("points", "Очков до победы", "Секунд на вершине", 60, 15, 300);
            param("time", "Время (сек)", "", 300, 60, 1200);
            param("push", "Сила толчка", "%", 100, 30, 300);
        }
        public Game create(GameManager.Session s) { return new KingGame(s); }
        @Override public GamePreset defaults() {
            GamePreset p = super.defaults();
            // Only the player-count limits are changed from the inherited defaults: at least 2
            // players, at most 12.
            p.minPlayers = 2; p.maxPlayers = 12;
            return p;
        }
    }

    private final Random rnd = new Random();
    private final int goal, limit;
    private final double push;
    /**
     * Points earned on the peak, keyed by player UUID; a player with no entry has earned nothing
     * yet.
     */
    private final Map<UUID, Integer> points = new HashMap<UUID, Integer>();
    /**
     * Tick of each attacker's last accepted push, used to throttle onHit.
     */
    private final Map<UUID, Integer> lastHit = new HashMap<UUID, Integer>();

    public KingGame(GameManager.Session s) {
        super(s);
        goal = param("points", 60);
        // Seconds are converted to ticks at 20 per second, so the default 300 gives 6000.
        limit = param("time", 300) * 20;
        // Percent is turned into a multiplier: 150 becomes 1.5.
        push = param("push", 100) / 100.0;
    }

    @Override protected void build() {
        int r = 14;
        for (int y = 0; y <= 4; y++) {
            // Each tier is 3 blocks narrower per side: half-widths 14, 11, 8, 5, 2. The top tier
            // (y = 4) is therefore 5×5, and its block type is the one tick() tests for "on top".
            int s = r - y * 3;
            fill(-s, y, -s, s, y, s,
                y == 4 ? Blocks.field_150340_R.func_176223_P()
                    : y % 2 == 0 ? Blocks.field_150371_ca.func_176223_P()
                                  : Blocks.field_150322_A.func_176223_P());
        }
        // несколько случайных блоков на нижнем ярусе
        for (int i = 0; i < 8; i++)
            set(rnd.nextInt(r * 2) - r, 1, rnd.nextInt(r * 2) - r,
                Blocks.field_180399_cE.func_176223_P());

        // The water layer sits one below the pyramid and reaches 4 blocks past its base (−18..18).
        fill(-r - 4, -1, -r - 4, r + 4, -1, r + 4, Blocks.field_150355_j.func_176223_P());
        fill(-3, 16, -3, 3, 16, 3, Blocks.field_150359_w.func_176223_P());
        // bounds is absolute: 6 blocks of margin around the base horizontally, and from 4 below to
        // 18 above the origin vertically.
        bounds = new int[] { origin.func_177958_n() - r - 6, origin.func_177956_o() - 4, origin.func_177952_p() - r - 6,
                             origin.func_177958_n() + r + 6, origin.func_177956_o() + 18, origin.func_177952_p() + r + 6 };
    }

    @Override protected BlockPos start(UUID id, int i) {
        // Eight spots, 45° apart, on a radius-12 ring at tier 1. i = 0 gives (12, 1, 0) and i = 2
        // gives (0, 1, 12); index 8 and above repeat the spot of i − 8.
        double a = i * Math.PI * 2.0 / 8.0;
        return rel((int) Math.round(Math.cos(a) * 12), 1, (int) Math.round(Math.sin(a) * 12));
    }

    @Override public void begin() {
        super.begin();
        tell("&6Царь горы: &7стой на золоте один, толкай остальных!");
    }

    @Override public void onHit(EntityPlayerMP from, EntityPlayerMP to) {
        // The cooldown is per attacker, so several players can still push the same target within 8
        // ticks.
        Integer t = lastHit.get(from.func_110124_au());
        if (t != null && ticks - t < 8) return;                   // не чаще одного толчка за 8 тиков
        lastHit.put(from.func_110124_au(), ticks);

        double dx = to.field_70165_t - from.field_70165_t, dz = to.field_70161_v - from.field_70161_v;
        // The length is clamped to 0.1 so that two players in the same spot do not cause a
        // division by zero.
        double len = Math.max(0.1, Math.sqrt(dx * dx + dz * dz));
        to.field_70159_w += dx / len * 0.9 * push;
        to.field_70179_y += dz / len * 0.9 * push;
        to.field_70181_x = 0.4;
        to.field_70133_I = true;
        ModSounds.playAt(world, to.field_70165_t, to.field_70163_u, to.field_70161_v,
            ModSounds.UI_CLICK, 0.8f, 0.6f);
    }

    @Override public void tick() {
        ticks++;
        // king ends up as the last player found on top; it is only used when onTop is exactly 1.
        UUID king = null; int onTop = 0;

        for (Result r : results.values()) {
            if (r.place != 0 || r.out) continue;
            EntityPlayerMP p = here(r.id);
            if (p == null) continue;
            keepAlive(p);

            // && binds tighter than ||. The player is respawned either when the first check holds
            // while below origin height + 0.5, or whenever they are more than 6 below the origin.
            if (p.func_70090_H() && p.field_70163_u < origin.func_177956_o() + 0.5 ||
                p.field_70163_u < origin.func_177956_o() - 6) { respawn(p, "В воду!"); continue; }

            boolean atop = under(p).func_177230_c() == Blocks.field_150340_R;
            if (atop) { onTop++; king = r.id; }
        }

        // Awarding only on every 20th tick gives one point per second. A contested peak (onTop >
        // 1) awards nothing.
        if (onTop == 1 && ticks % 20 == 0) {
            int pts = points.merge(king, 1, Integer::sum);
            Result kr = results.get(king); kr.score = pts;
            EntityPlayerMP kp = here(king);
            if (kp != null) {
                world.func_175739_a(EnumParticleTypes.VILLAGER_HAPPY,
                    kp.field_70165_t, kp.field_70163_u + 2.2, kp.field_70161_v, 3, 0.3, 0.2, 0.3, 0);
                // Pitch rises with progress: 1 + pts/goal, reaching 2 at the goal.
                ModSounds.play(kp, ModSounds.COIN, 0.4f, 1f + (float) pts / goal);
            }
            // Everyone else still in play is marked out with their own point total as the note, so
            // that only the king is finished as winner.
            if (pts >= goal) {
                finish(king, pts + " очков");
                for (Result r : results.values())
                    if (r.place == 0 && !r.out) { r.out = true;
                        r.note = (points.containsKey(r.id) ? points.get(r.id) : 0) + " очков"; }
                end(); return;
            }
        }
        // Ties keep whichever entry the HashMap iterates first, because the comparison is strict.
        // If nobody scored, no one is finished before end().
        if (ticks >= limit) {                 // по времени — больше всех очков
            UUID best = null; int bp = -1;
            for (Map.Entry<UUID, Integer> e : points.entrySet())
                if (e.getValue() > bp) { bp = e.getValue(); best = e.getKey(); }
            if (best != null) finish(best, bp + " очков");
            end(); return;
        }

        // The action bar is refreshed every 10 ticks. Each active player sees the peak state,
        // their own points against the goal, and the remaining time.
        if (ticks % 10 == 0) {
            StringBuilder b = new StringBuilder("&6Вершина: ");
            EntityPlayerMP kp = king == null ? null : here(king);
            b.append(onTop == 1 && kp != null ? "&f" + kp.func_70005_c_()
                : onTop > 1 ? "&cспорная" : "&7пусто");
            for (EntityPlayerMP p : active()) {
                Integer my = points.get(p.func_110124_au());
                ChatUtil.actionBar(p, b + " &8· &7твои очки &e" + (my == null ? 0 : my) +
                    "&7/" + goal + " &8· " + time(Math.max(0, limit - ticks)));
            }
        }
    }

    @Override public String status() { return "идёт " + time(ticks); }
}
