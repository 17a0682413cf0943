package com.drararia.electric;

import com.drararia.DraraRia;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.block.BlockDoor;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.SoundEvents;
import net.minecraft.util.EnumParticleTypes;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;

/**
 * ТИК ВСЕЙ СЕТИ. Раз в STEP тиков (=0.2с) идём по всем загруженным
 * {@link TileElectric} и разносим энергию строго по проводам.
 *
 * <p>Решение про каждый выход делается, когда его достигает очередь
 * (топологическая сортировка по числу входов) — поэтому цепь доходит
 * до конца в один проход.
 */
public final class ElectricGrid {

    /** Раз в сколько тиков считаем сеть. */
    private static final int STEP = 4;
    private static int tick;

    private ElectricGrid() {}

    public static void tick() {
        // With STEP 4 the grid runs on every 4th call, i.e. 5 times a second at 20 ticks/s.
        if ((++tick % STEP) != 0) return;
        if (TileElectric.LOADED.isEmpty()) return;

        // группируем по миру
        Map<World, List<TileElectric>> byWorld = new HashMap<>();
        // Iterates over a copy because invalid or client-side tiles are removed from LOADED while
        // looping.
        for (TileElectric t : new ArrayList<>(TileElectric.LOADED)) {
            if (t.func_145837_r() || t.func_145831_w() == null || t.func_145831_w().field_72995_K) {
                TileElectric.LOADED.remove(t);
                continue;
            }
            byWorld.computeIfAbsent(t.func_145831_w(), k -> new ArrayList<>()).add(t);
        }
        for (Map.Entry<World, List<TileElectric>> e : byWorld.entrySet()) {
            try {
                // Each world is run separately and guarded, so an error in one world's grid
                // doesn't stop the others.
                run((WorldServer) e.getKey(), e.getValue());
            } catch (Throwable t) {
                // не роняем сервер из-за ошибки в сети
                DraraRia.LOG.warn("Электросеть: {}", t.toString());
            }
        }
    }

    /* ---- разрешение: «пропускает ли тип ток» ---- */

    private static boolean passes(WorldServer w, TileElectric t) {
        switch (t.type()) {
            case 3:  return t.on;                           // выключатель
            // Inputs and poweredInputs come from the previous pass, so logic gates react one step
            // late.
            case 5:  return t.inputs > 0 && t.poweredInputs == t.inputs; // И
            case 6:  return t.poweredInputs > 0;            // ИЛИ
            case 7:  return t.poweredInputs == 1;           // ровно один запитанный вход
            // The clock flips every interval seconds, e.g. interval 3 is on for 60 ticks and then
            // off for 60; intervals below 1 count as 1.
            case 8:  return (w.func_82737_E() / (Math.max(1, t.interval) * 20L)) % 2 == 0; // часы
            case 9: {                                       // игрок рядом
                BlockPos p = t.func_174877_v();
                EntityPlayer pl = w.func_184137_a(
                        p.func_177958_n() + 0.5, p.func_177956_o() + 0.5, p.func_177952_p() + 0.5, t.range, false);
                return pl != null && !pl.func_175149_v();
            }
            case 10: return w.func_175640_z(t.func_174877_v()); // редстоун-сигнал
            default: return true;
        }
    }

    private static int maxSupply(WorldServer w, TileElectric t) {
        switch (t.type()) {
            case 0: {                                       // солнце
                if (!w.func_175678_i(t.func_174877_v().func_177984_a())) return 0;
                // Solar output is zero from 12500 to 23500 in the day cycle or with no sky above;
                // rain lowers it from 20 to 8.
                long time = w.func_72820_D() % 24000L;
                if (time > 12500 && time < 23500) return 0;
                return w.func_72896_J() ? 8 : 20;
            }
            case 1: return t.fuel > 0 ? 50 : 0;            // дизель
            // Energy is stored at 4 units per unit of flow, e.g. 100 stored energy allows at most
            // 25 flow, capped by rate.
            case 2: return (int) Math.min(t.rate, t.energy / 4); // аккумулятор отдаёт сколько в нём
            default: return 0;
        }
    }

    /* ---- сам проход ---- */

    private static void run(WorldServer w, List<TileElectric> list) {
        Map<BlockPos, TileElectric> at = new HashMap<>();
        for (TileElectric t : list) at.put(t.func_174877_v(), t);

        // кэш «пропускает» (не зависит от потока)
        Map<TileElectric, Boolean> pass = new HashMap<>();
        Map<TileElectric, Integer> indeg = new HashMap<>();
        for (TileElectric t : list) {
            pass.put(t, passes(w, t));
            indeg.put(t, 0);
        }
        for (TileElectric t : list) {
            for (BlockPos o : t.outputs) {
                TileElectric to = at.get(o);
                // Counts incoming wires from loaded devices only; self-wires and wires to unloaded
                // positions are ignored.
                if (to != null && to != t) indeg.merge(to, 1, Integer::sum);
            }
        }

        // запрос снизу: рекурсивно для каждого устройства
        Map<TileElectric, Integer> demand = new HashMap<>();
        Set<TileElectric> visiting = new HashSet<>();
        for (TileElectric t : list) demand(t, at, pass, demand, visiting);

        // раздача-сверху: кто не зависит от входящих — стартует сразу
        Map<TileElectric, Integer> recv = new HashMap<>();
        Map<TileElectric, Integer> poweredIn = new HashMap<>();
        Deque<TileElectric> queue = new ArrayDeque<>();
        // Only devices with no loaded inputs start the queue; anything fed from a loop never
        // reaches zero.
        for (TileElectric t : list) if (indeg.get(t) == 0) queue.add(t);

        Set<TileElectric> done = new HashSet<>();
        while (!queue.isEmpty()) {
            TileElectric t = queue.poll();
            // A device can be queued more than once; it is processed only the first time.
            if (!done.add(t)) continue;

            int type = t.type();
            int in = recv.containsKey(t) ? recv.get(t) : 0;
            int use = ElectricTypes.USE[type];
            int avail;
            boolean powered;

            if (ElectricTypes.source(type)) {
                // аккумулятор копит полученное
                if (type == 2 && in > 0) t.energy = Math.min(t.capacity, t.energy + in * 4L);
                // выдаём в пределах спроса подключённых приёмников
                int outDemand = 0;
                for (BlockPos o : t.outputs) {
                    TileElectric to = at.get(o);
                    if (to != null && to != t) outDemand += demand.get(to);
                }
                // Sources never push more than their receivers ask for, so unused supply doesn't
                // burn fuel.
                avail = Math.min(maxSupply(w, t), outDemand);
                powered = avail > 0;
            } else {
                // A consumer with USE 0 only counts as powered if it gets some flow.
                powered = in >= use && (use > 0 || in > 0);
                avail = powered && pass.get(t) ? (in - use) : 0;
            }

            int given = 0;
            if (avail > 0) {
                // раздаём по выходам пропорционально запросу, но не больше запроса
                int sum = 0;
                List<TileElectric> targets = new ArrayList<>();
                for (BlockPos o : t.outputs) {
                    TileElectric to = at.get(o);
                    if (to != null && to != t) { targets.add(to); sum += demand.get(to); }
                }
                for (TileElectric to : targets) {
                    int d = demand.get(to);
                    // Share is proportional to demand, e.g. avail 10 with demands 3 and 7 gives 3
                    // and 7; integer division can leave a remainder undelivered.
                    int g = sum <= 0 ? avail / Math.max(1, targets.size()) : (int) ((long) avail * d / sum);
                    g = Math.min(g, sum <= 0 ? g : d);
                    if (g > 0) {
                        recv.merge(to, g, Integer::sum);
                        poweredIn.merge(to, 1, Integer::sum);
                        given += g;
                    }
                }
            }

            // уменьшаем счётчики входов у приёмников; готовые — в очередь
            for (BlockPos o : t.outputs) {
                TileElectric to = at.get(o);
                if (to == null || to == t) continue;
                int left = indeg.merge(to, -1, Integer::sum);
                if (left <= 0) queue.add(to);
            }

            // дизель тратит топливо, пока отдаёт энергию
            if (type == 1 && given > 0) t.fuel = Math.max(0, t.fuel - 4);
            if (type == 2 && given > 0) t.energy = Math.max(0, t.energy - given * 4L);

            apply(w, t, in, given, demand.get(t), powered);
        }

        // циклы: узлы, которые так и не запустились (петля), обнуляем
        for (TileElectric t : list) {
            // Devices in a loop or fed by one are reset to unpowered, with no flow in or out.
            if (!done.contains(t)) apply(w, t, 0, 0, 0, false);
        }
        // запоминаем число входов и запитанных входов для логики следующего прохода
        for (TileElectric t : list) {
            int c = 0;
            // Input count is recomputed by scanning all devices, quadratic in the number of
            // devices in the world.
            for (TileElectric s : list) if (s != t && s.outputs.contains(t.func_174877_v())) c++;
            t.inputs = c;
            Integer p = poweredIn.get(t);
            t.poweredInputs = p == null ? 0 : p;
        }
    }

    /** Сколько энергии хочет «вытянуть» устройство — мемоизированный обход по выходам. */
    private static int demand(TileElectric t, Map<BlockPos, TileElectric> at,
                              Map<TileElectric, Boolean> pass, Map<TileElectric, Integer> memo,
                              Set<TileElectric> visiting) {
        Integer m = memo.get(t);
        if (m != null) return m;
        // A device already on the current recursion path counts as 0, which breaks cycles.
        if (!visiting.add(t)) return 0; // цикл — 0, чтобы не рекурсировать бесконечно

        int type = t.type();
        int d;
        if (type == 2) {
            // аккумулятор хочет зарядиться до полного (не больше rate)
            d = (int) Math.max(0, Math.min(t.rate, (t.capacity - t.energy) / 4));
        } else if (ElectricTypes.source(type)) {
            d = 0; // генераторы не хотят энергию
        } else {
            d = ElectricTypes.USE[type];
            // A device that doesn't pass current asks only for its own USE, not its receivers'
            // demand.
            if (pass.get(t)) {
                for (BlockPos o : t.outputs) {
                    TileElectric to = at.get(o);
                    if (to != null && to != t) d += demand(to, at, pass, memo, visiting);
                }
            }
        }
        visiting.remove(t);
        memo.put(t, d);
        return d;
    }

    /** Применить итог тика к устройству: вкл/выкл, состояние, обновить мир. */
    private static void apply(WorldServer w, TileElectric t, int in, int out, int demand, boolean powered) {
        int type = t.type();
        boolean lit;
        if (ElectricTypes.source(type)) {
            // источник горит, если отдаёт энергию; аккумулятор — и когда заряжается
            lit = out > 0 || (type == 2 && in > 0);
        } else {
            lit = powered;
        }
        // Flow changes are only synced when the lit state stays the same; if it changed, setLit is
        // left to handle it.
        boolean changed = (t.in != in || t.out != out);
        t.in = in;
        t.out = out;
        t.demand = demand;
        boolean was = t.lit;
        t.setLit(lit);
        // Ordinary devices sync flow only during the first 4 ticks of each second to limit
        // updates; types 2 and 15 sync every time.
        if (changed && was == lit
                && (type == 15 || type == 2 || (w.func_82737_E() % 20) < 4))
            t.changed();

        // двери: при смене состояния открываем/закрываем в радиусе
        if (type == 13 && was != lit) {
            // The door radius is clamped to 1–6 and doors only change on a lit transition.
            doors(w, t.func_174877_v(), Math.max(1, Math.min(6, t.range)), lit);
        }

        // сирена: звук и искры раз в секунду
        if (type == 14 && lit && ((w.func_82737_E() % 20L) < 4)) {
            BlockPos p = t.func_174877_v();
            w.func_184133_a(null, p, SoundEvents.field_189107_dL, SoundCategory.BLOCKS,
                    1.5F, ((w.func_82737_E() / 20L) % 2 == 0) ? 1.4F : 1.0F);
            w.func_175739_a(EnumParticleTypes.REDSTONE, p.func_177958_n() + 0.5, p.func_177956_o() + 1.1, p.func_177952_p() + 0.5,
                    6, 0.3, 0.1, 0.3, 0, new int[0]);
        }
    }

    /** Открыть/закрыть все двери в радиусе r. */
    private static void doors(World w, BlockPos c, int r, boolean open) {
        for (BlockPos p : BlockPos.func_177980_a(c.func_177982_a(-r, -r, -r), c.func_177982_a(r, r, r))) {
            IBlockState st = w.func_180495_p(p);
            Block b = st.func_177230_c();
            if (!(b instanceof BlockDoor)) continue;
            // Only the lower half is toggled; the door handles its upper half itself.
            if (st.func_177229_b(BlockDoor.field_176523_O)
                    != BlockDoor.EnumDoorHalf.LOWER) continue;
            ((BlockDoor) b).func_176512_a(w, p, open);
        }
    }

}
