/*
 * Keeps one shared void subworld for minigame arenas, creating it on demand, and hands out
 * numbered X slots so that each live arena is built at its own origin. takeSlot and freeSlot guard
 * the shared slot set under the class lock, and origin turns a slot number into a base position.
 * clear only queues a box for wiping. tick must be called every server tick to erase queued boxes
 * column by column within a block budget; it drops the whole queue if the arena world is absent.
 */
package com.drararia.games;

import com.drararia.DraraRia;
import com.drararia.extra.ExtraConfig;
import com.drararia.subworld.Subworld;
import com.drararia.subworld.SubworldDim;
import com.drararia.subworld.SubworldManager;
import com.drararia.subworld.SubworldRegistry;
import com.drararia.util.PlayerUtil;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

/**
 * Общий мир для активных арен мини-игр.
 * Каждая арена получает собственный слот по X.
 */
public final class GameArena {

    public static final String SUBWORLD = "drararia_games";
    public static final int SLOT_WIDTH = 1024;
    public static final int BASE_Y = 100;

    /**
     * Slots in use. takeSlot always picks the lowest free number starting from 1, so a freed slot
     * is reused before any higher one.
     */
    private static final Set<Integer> SLOTS = new HashSet<>();
    /**
     * Pending wipe jobs, worked front first. Each array carries its own X cursor at index 6, which
     * tick advances.
     */
    private static final Deque<int[]> CLEANUP = new ArrayDeque<>();

    private GameArena() {
    }

    /** Мир арен; при create и включённой настройке создаётся автоматически. */
    @Nullable
    public static SubworldDim dim(boolean create) {
        Subworld sw = SubworldRegistry.get(SUBWORLD);
        if (sw == null) {
            // A missing world is created only when the caller asks for it and the config allows
            // it; otherwise callers get null and must handle that.
            if (!create || !ExtraConfig.gamesAutoWorld) {
                return null;
            }
            sw = new Subworld();
            sw.id = SUBWORLD;
            sw.name = "&dАрены мини-игр";
            sw.description = "Создан автоматически для мини-игр";
            sw.type = "void";
            sw.icon = "minecraft:clock";
            sw.noMenuTeleport = true;
            sw.access = "role";
            sw.rules.mobs = false;
            sw.rules.pvp = false;
            sw.rules.keepInventory = true;
            sw.rules.fireSpread = false;
            sw.rules.mobGriefing = false;
            sw.rules.time = "noon";
            sw.rules.weather = "clear";
            sw.guests = false;
            // A non-null return is an error text, which is logged and turned into a null result.
            String err = SubworldManager.create(sw, null);
            if (err != null) {
                DraraRia.LOG.warn("Мир арен мини-игр не создан: {}", err);
                return null;
            }
            DraraRia.LOG.info("Создан мир арен мини-игр «{}»", SUBWORLD);
        }
        // The same lookup serves both an existing world and one created just above.
        return SubworldRegistry.find(SUBWORLD, "shared");
    }

    public static boolean isArenaDim(int dim) {
        Subworld sw = SubworldRegistry.subworldOf(dim);
        return sw != null && SUBWORLD.equals(sw.id);
    }

    @Nullable
    public static WorldServer world(SubworldDim d) {
        // Null while no server exists; otherwise resolves the server world for the subworld's
        // dimension number.
        return PlayerUtil.server() == null ? null : PlayerUtil.server().func_71218_a(d.dim);
    }

    /** Выдать свободный слот. */
    public static synchronized int takeSlot() {
        // Linear scan from 1: with slots {1,2,4} taken, this returns 3. Slot 0 is never handed
        // out, so arena X starts at 1024.
        int s = 1;
        while (SLOTS.contains(s)) {
            s++;
        }
        SLOTS.add(s);
        return s;
    }

    public static synchronized void freeSlot(int slot) {
        SLOTS.remove(slot);
    }

    public static BlockPos origin(int slot) {
        // Slot 3 gives X 3072, Y 100, Z 0. An arena wider than SLOT_WIDTH would reach into the
        // next slot.
        return new BlockPos(slot * SLOT_WIDTH, BASE_Y, 0);
    }

    /** Поставить очистку области в очередь; последний элемент — текущий столбец X. */
    public static void clear(int x1, int y1, int z1, int x2, int y2, int z2) {
        // Corners are normalised, so either order works. For example, clear(10,5,0, 2,1,3) stores
        // [2,1,0,10,5,3,2].
        CLEANUP.add(new int[]{
                Math.min(x1, x2), Math.min(y1, y2), Math.min(z1, z2),
                Math.max(x1, x2), Math.max(y1, y2), Math.max(z1, z2),
                Math.min(x1, x2)
        });
    }

    /** Чистим постепенно, чтобы не нагружать один серверный тик. */
    public static void tick() {
        if (CLEANUP.isEmpty()) {
            return;
        }
        // Passing false here means a wipe never creates the arena world.
        SubworldDim d = dim(false);
        WorldServer w = d == null ? null : world(d);
        if (w == null) {
            // Without a loaded arena world, the queued jobs are discarded rather than kept for
            // later.
            CLEANUP.clear();
            return;
        }
        // Roughly 16000 blocks per tick. A column that has been started is always finished, so one
        // tick can overshoot the budget by up to one column's Y×Z count.
        int budget = 16000;
        IBlockState air = Blocks.field_150350_a.func_176223_P();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        while (budget > 0 && !CLEANUP.isEmpty()) {
            int[] job = CLEANUP.peek();
            // job: [x1,y1,z1,x2,y2,z2,cursor]
            int x = job[6];
            for (int y = job[1]; y <= job[4]; y++) {
                for (int z = job[2]; z <= job[5]; z++) {
                    m.func_181079_c(x, y, z);
                    // Unloaded positions are skipped but still use budget and are not revisited.
                    // Blocks that are already air are left untouched. Flag 2 sends the change to
                    // clients without notifying neighbours.
                    if (w.func_175667_e(m) && w.func_180495_p(m).func_177230_c() != Blocks.field_150350_a) {
                        w.func_180501_a(m, air, 2);
                    }
                    budget--;
                }
            }
            // A job leaves the queue only after its last X column. With x1=2 and x2=10, that takes
            // nine column passes.
            job[6]++;
            if (job[6] > job[3]) {
                CLEANUP.poll();
            }
        }
    }
}
