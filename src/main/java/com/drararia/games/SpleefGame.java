/*
 * Builds several concrete floors stacked GAP blocks apart, inside glass walls, with a glass
 * platform above for eliminated players. On each tick, every grounded player marks the floor
 * blocks under them in doomed with a removal tick delay ticks ahead. Blocks whose tick has come
 * are removed with a puff of cloud particles. Anyone below the lowest floor is eliminated and
 * moved to the platform. The last player on the floor wins if more than one started; when time
 * runs out, all remaining players finish together.
 */
package com.drararia.games;

import com.drararia.init.ModSounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.util.EnumParticleTypes;
import net.minecraft.util.math.BlockPos;

/**
 * «Осыпающийся пол»: несколько этажей бетона один под другим, блок под ногами
 * исчезает через заданную задержку. Упавший ниже нижнего этажа выбывает,
 * последний оставшийся побеждает.
 */
public class SpleefGame extends ArenaGame {

    public static final class Kind extends GameKind {
        public Kind() {
            super("spleef", "&bОсыпающийся пол",
                    "Пол исчезает под ногами — беги и не падай. Этажи один под другим, последний оставшийся побеждает.",
                    "minecraft:snow", true);
            param("layers", "Этажей", "Сколько уровней пола", 3, 1, 5);
            param("size", "Размер", "Сторона площадки, блоков", 24, 10, 48);
            param("delay", "Задержка (тики)", "Через сколько исчезает блок под ногами", 8, 3, 30);
            param("time", "Время (сек)", "Сколько длится игра", 180, 30, 900);
        }
        public Game create(GameManager.Session session) { return new SpleefGame(session); }
        public GamePreset defaults() { GamePreset p = super.defaults(); p.maxPlayers = 16; return p; }
    }

    /**
     * Vertical distance between floors: floor l sits at y = -l * GAP relative to the origin.
     */
    private static final int GAP = 7;

    private final int layers, size, delay, limit;
    private final Map<BlockPos, Integer> doomed = new HashMap<>(); // пол → момент пропажи
    private int startPlayers;

    public SpleefGame(GameManager.Session session) {
        super(session);
        this.layers = param("layers", 3);
        this.size = param("size", 24);
        this.delay = param("delay", 8);
        // Converts seconds to ticks at 20 per second.
        this.limit = param("time", 180) * 20;
    }

    @Override
    protected void build() {
        int h = size / 2;
        for (int l = 0; l < layers; l++) {
            // Gives each floor its own colour index, 4, 7, 10 and so on.
            IBlockState st = GameColors.concrete(l * 3 + 4);
            fill(-h, -l * GAP, -h, h, -l * GAP, h, st);
        }
        // Стеклянные стены вокруг всех этажей.
        IBlockState glass = Blocks.field_150359_w.func_176223_P();
        // y of the lowest floor; with 3 layers it is -14.
        int bottom = -(layers - 1) * GAP;
        // The four walls stand one block outside the floor edge and run from the lowest floor up
        // to y 4.
        fill(-h - 1, bottom, -h - 1, h + 1, 4, -h - 1, glass);
        fill(-h - 1, bottom, h + 1, h + 1, 4, h + 1, glass);
        fill(-h - 1, bottom, -h - 1, -h - 1, 4, h + 1, glass);
        fill(h + 1, bottom, -h - 1, h + 1, 4, h + 1, glass);
        // Стеклянная площадка над ареной для выбывших.
        fill(-3, 12, -3, 3, 12, 3, glass);
        // Box covering the walls, 4 blocks below the lowest floor and up to 14 above the origin,
        // so the platform at y 12 is included.
        bounds = new int[]{origin.func_177958_n() - h - 3, origin.func_177956_o() + bottom - 4,
                origin.func_177952_p() - h - 3, origin.func_177958_n() + h + 3, origin.func_177956_o() + 14,
                origin.func_177952_p() + h + 3};
    }

    @Override
    protected BlockPos start(UUID player, int index) {
        // Стартовые точки по спирали от центра, чтобы игроки не стояли вплотную.
        double a = index * 2.399963;
        // Each index turns by about the golden angle and moves 1.2 blocks further out, capped at
        // size / 2 - 2; index 1 gives angle 2.4 and radius 3.2, which rounds to (-2, 2).
        double r = Math.min(size / 2 - 2, 2 + index * 1.2);
        return rel((int) Math.round(Math.cos(a) * r), 1, (int) Math.round(Math.sin(a) * r));
    }

    @Override
    public void begin() {
        super.begin();
        startPlayers = active().size();
        tell("&bПол исчезает под ногами — не стой на месте!");
    }

    @Override
    public void tick() {
        ticks++;
        // Убрать блоки, у которых истекла задержка
        Iterator<Map.Entry<BlockPos, Integer>> it = doomed.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<BlockPos, Integer> e = it.next();
            if (ticks >= e.getValue()) {
                BlockPos b = e.getKey();
                setAbs(b, air());
                world.func_175739_a(EnumParticleTypes.CLOUD,
                        b.func_177958_n() + 0.5, b.func_177956_o() + 0.5, b.func_177952_p() + 0.5,
                        2, 0.2, 0.1, 0.2, 0.01, new int[0]);
                it.remove();
            }
        }
        // Elimination height, 3 blocks under the lowest floor.
        int bottomY = origin.func_177956_o() - (layers - 1) * GAP - 3;
        List<Result> alive = new ArrayList<>();
        for (Result r : results.values()) {
            if (r.place != 0 || r.out) continue;
            EntityPlayerMP p = here(r.id);
            if (p == null) continue;
            keepAlive(p);
            // Score counts ticks survived and stops updating once the player is out.
            r.score = ticks;
            if (p.field_70163_u < bottomY) {
                out(r.id, "упал на " + time(ticks));
                lodge(p);
                continue;
            }
            alive.add(r);
            // Отметить бетон под ногами, только когда игрок стоит на земле.
            if (ticks > 40 && p.field_70122_E) {
                for (double dx = -0.3; dx <= 0.3; dx += 0.6) {
                    for (double dz = -0.3; dz <= 0.3; dz += 0.6) {
                        BlockPos b = new BlockPos(p.field_70165_t + dx, p.field_70163_u - 0.5, p.field_70161_v + dz);
                        if (!doomed.containsKey(b)
                                && world.func_180495_p(b).func_177230_c() == Blocks.field_192443_dR) {
                            doomed.put(b, ticks + delay);
                        }
                    }
                }
            }
        }
        if (startPlayers > 1 && alive.size() == 1) {
            finish(alive.get(0).id, "последний на полу");
        } else if (ticks >= limit) {
            for (Result r : alive) finish(r.id, "продержался " + time(ticks));
            end();
        }
        if (ticks % 20 == 0) {
            // Updates the bar once a second; the remaining time is clamped at zero.
            bar("&bОсталось " + alive.size() + " &8· &7" + time(Math.max(0, limit - ticks)));
            // A quiet heartbeat every 5 seconds after the grace period.
            if (ticks % 100 == 0 && ticks > 40) {
                for (EntityPlayerMP p : active())
                    ModSounds.play(p, ModSounds.HEARTBEAT, 0.3f, 1.2f);
            }
        }
    }

    private void lodge(EntityPlayerMP p) {
        // Выбывшего — на площадку над ареной.
        p.field_71135_a.func_147364_a(origin.func_177958_n() + 0.5, origin.func_177956_o() + 13.0,
                origin.func_177952_p() + 0.5, 0.0F, 60.0F);
    }

    @Override
    public String status() {
        return "идёт " + time(ticks) + " · на полу " + active().size();
    }
}
