/*
 * Runs one background fill job per player that places the block held in the off hand into every
 * replaceable position of a selected box, a fixed number of positions per server tick. start
 * validates the held item, the volume and, outside creative mode, the player's supply, then
 * registers a Job keyed by the player's UUID. tick drives every job through step, which walks the
 * box with advance and fires Forge's place event for each block. In survival each placed block
 * removes two matching items through take, and a job ends when the box is done, the items run out,
 * or the player leaves, dies or changes dimension.
 */
package com.drararia.content;

import com.drararia.config.EcoConfig;
import com.drararia.util.ChatUtil;
import com.drararia.util.PlayerUtil;
import com.drararia.util.Selection;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.world.BlockEvent;

/**
 * Фоновое заполнение всей области блоками из левой руки — по {@code fillBlocksPerTick} за тик.
 * В креативе ничего не берёт, в выживании тратит 2 блока
 * из всего инвентаря за каждый поставленный.
 */
public final class FillJobs {

    private FillJobs() {}

    /**
     * Holds at most one job per player; start uses put, so starting again replaces the running job
     * and its progress.
     */
    private static final Map<UUID, Job> JOBS = new HashMap<>();

    /**
     * Holds one fill's fixed box and sample along with its mutable cursor and counters; only tick
     * and step change it once it is created.
     */
    private static final class Job {
        final UUID player;
        final int dim;
        final BlockPos min;
        final BlockPos max;
        final ItemStack sample;     // эталон блока (сравнивается по предмету, метадате и NBT)
        // текущая позиция обхода
        int x;
        int y;
        int z;
        /**
         * Counts positions that were filled and positions that were attempted but refused; tick
         * reports both when the job finishes.
         */
        int placed;
        int skipped;

        Job(UUID player, int dim, BlockPos min, BlockPos max, ItemStack sample) {
            this.player = player;
            this.dim = dim;
            this.min = min;
            this.max = max;
            this.sample = sample;
            // The cursor begins at the minimum corner, and advance then moves it through the box
            // in x, z, y order.
            this.x = min.func_177958_n();
            this.y = min.func_177956_o();
            this.z = min.func_177952_p();
        }
    }

    public static boolean running(UUID player) {
        return JOBS.containsKey(player);
    }

    /**
     * Only removes the job, so the player gets no message; the next tick simply finds nothing for
     * that UUID.
     */
    public static void cancel(UUID player) {
        JOBS.remove(player);
    }

    public static void start(EntityPlayerMP player, Selection.Sel sel) {
        final ItemStack off = player.func_184592_cb();

        if (off.func_190926_b() || !(off.func_77973_b() instanceof ItemBlock)) {

            ChatUtil.send(player, "&cВозьми во вторую руку блок, которым заполнять.");
            return;
        }

        final long volume = sel.volume();

        if (volume > EcoConfig.fillMaxVolume) {

            ChatUtil.send(player, "&cСлишком большая область: " + volume
                + " блоков (можно до " + EcoConfig.fillMaxVolume + ").");
            return;
        }

        // Copies the stack and sets its count to one, so later edits to the held stack cannot
        // change the sample used for matching.
        final ItemStack sample = off.func_77946_l();
        sample.func_190920_e(1);

        // стоимость: 2 блока на каждый поставленный
        if (!player.field_71075_bZ.field_75098_d) {

            // The supply is counted across the whole inventory, not just the off hand, and it is
            // compared with the replaceable positions rather than the full volume.
            final int have = countMatching(player, sample);
            final int free = countFree(player.field_70170_p, sel);

            if (have < 2) {

                ChatUtil.send(player, "&cНужно хотя бы 2 блока: палочка тратит по 2 за каждый поставленный.");
                return;
            }

            // Too few items only triggers a warning: with 50 items and 40 free positions, 50 < 80,
            // so the player is told about 25 of 40 will be filled and the job still starts.
            if (have < free * 2) {

                ChatUtil.send(player, "&eБлоков хватит примерно на " + (have / 2) + " из "
                    + free + " — заполню сколько получится.");
            }
        }

        JOBS.put(player.func_110124_au(),
            new Job(player.func_110124_au(), player.field_71093_bK, sel.min(), sel.max(), sample));
        ChatUtil.send(player, "&aЗаполняю: &f" + sel.describe()
            + " &7(Shift+ПКМ ещё раз — остановить)");
    }

    /**
     * Counts the positions in the box whose chunk is loaded and whose current block is
     * replaceable, using the same test that step applies before it places.
     */
    private static int countFree(net.minecraft.world.World w, Selection.Sel sel) {

        int free = 0;
        final BlockPos a = sel.min();
        final BlockPos b = sel.max();

        for (BlockPos pos : BlockPos.func_177975_b(a, b)) {

            if (w.func_175667_e(pos) && w.func_180495_p(pos).func_177230_c().func_176200_f(w, pos)) free++;
        }

        return free;
    }

    /**
     * Two stacks match when they have the same item, the same damage or metadata and equal NBT, so
     * a stack with a custom tag never matches a plain one.
     */
    private static boolean matches(ItemStack stack, ItemStack sample) {
        return !stack.func_190926_b()
            && stack.func_77973_b() == sample.func_77973_b()
            && stack.func_77960_j() == sample.func_77960_j()
            && ItemStack.func_77970_a(stack, sample);
    }

    private static int countMatching(EntityPlayerMP player, ItemStack sample) {

        int n = 0;

        for (ItemStack s : player.field_71071_by.field_70462_a) {

            if (matches(s, sample)) n += s.func_190916_E();
        }

        for (ItemStack s : player.field_71071_by.field_184439_c) {

            if (matches(s, sample)) n += s.func_190916_E();
        }

        return n;
    }

    /**
     * Checks the total first, so it either removes all count items or removes none; it drains
     * stacks in the same list order countMatching reads them.
     */
    private static boolean take(EntityPlayerMP player, ItemStack sample, int count) {

        if (countMatching(player, sample) < count) return false;
        int left = count;

        for (ItemStack s : player.field_71071_by.field_70462_a) {

            if (left <= 0) break;

            if (matches(s, sample)) {

                final int n = Math.min(left, s.func_190916_E());
                s.func_190918_g(n);
                left -= n;
            }
        }

        for (ItemStack s : player.field_71071_by.field_184439_c) {

            if (left <= 0) break;

            if (matches(s, sample)) {

                final int n = Math.min(left, s.func_190916_E());
                s.func_190918_g(n);
                left -= n;
            }
        }

        return true;
    }

    /** Серверный тик. */
    public static void tick() {

        if (JOBS.isEmpty()) return;

        // An explicit iterator is used because finished or orphaned jobs are removed during the
        // pass, which a for-each over the map would not allow.
        final Iterator<Map.Entry<UUID, Job>> it = JOBS.entrySet().iterator();

        while (it.hasNext()) {

            final Job job = it.next().getValue();
            final EntityPlayerMP player = PlayerUtil.online(job.player);

            // A job is dropped without a message when its player is offline, in another dimension
            // or not alive, because no one is left to send it to.
            if (player == null || player.field_71093_bK != job.dim || !player.func_70089_S()) {

                it.remove();
                continue;
            }

            if (step(player, job)) {

                it.remove();
                ChatUtil.send(player, "&aЗаполнено: &f" + job.placed + " блоков"
                    + (job.skipped > 0 ? " &7(пропущено: " + job.skipped + ")" : "")
                    + (player.field_71075_bZ.field_75098_d ? "" : " &7потрачено: &f" + (job.placed * 2)));
            }
        }
    }

    /** @return true — работа закончена. */
    private static boolean step(EntityPlayerMP player, Job job) {

        final World world = player.field_70170_p;
        final Block block = ((ItemBlock) job.sample.func_77973_b()).func_179223_d();
        // The budget counts positions visited, not blocks placed, and a value of zero or below in
        // the config still gives one position per tick.
        int budget = Math.max(1, EcoConfig.fillBlocksPerTick);

        while (budget-- > 0) {

            // Termination is detected only when the cursor has moved past the top layer, which
            // advance causes after the last position at the maximum x and z.
            if (job.y > job.max.func_177956_o()) return true;

            final BlockPos pos = new BlockPos(job.x, job.y, job.z);
            // The cursor moves before any checks, so each position is visited exactly once even
            // when it is skipped or fails.
            advance(job);

            if (!world.func_175667_e(pos)) continue;
            if (!world.func_180495_p(pos).func_177230_c().func_176200_f(world, pos)) continue;

            if (!player.field_71075_bZ.field_75098_d) {

                // The check runs before each placement, so a job that started short stops cleanly
                // once fewer than two matching items remain.
                if (countMatching(player, job.sample) < 2) {

                    ChatUtil.send(player, "&eБлоки закончились.");
                    return true;
                }
            }

            // Builds the block state as if the player clicked the top face at its centre with the
            // off hand, passing the sample's metadata so that variants are placed.
            final IBlockState state = block.getStateForPlacement(world, pos, EnumFacing.UP,
                0.5F, 1.0F, 0.5F, job.sample.func_77960_j(), player, EnumHand.OFF_HAND);

            // The snapshot is taken before the block is set so a cancelled place event can put the
            // old block back.
            final BlockSnapshot snap = BlockSnapshot.getBlockSnapshot(world, pos);

            // Flag 3 both notifies neighbours and sends the change to clients; if the set fails,
            // nothing is taken from the player.
            if (!world.func_180501_a(pos, state, 3)) {

                job.skipped++;
                continue;
            }

            final BlockEvent.PlaceEvent event = ForgeEventFactory.onPlayerBlockPlace(player,
                snap, EnumFacing.UP, EnumHand.OFF_HAND);

            if (event.isCanceled()) {

                snap.restore(true, false);
                job.skipped++;
                continue;
            }

            // Items are removed only after the event has allowed the placement, so refused
            // positions cost nothing.
            if (!player.field_71075_bZ.field_75098_d) take(player, job.sample, 2);
            job.placed++;
        }

        // прогресс в actionbar — когда число поставленных кратно 64
        if (job.placed % 64 == 0) {

            ChatUtil.actionBar(player, "&7Заполнение: &f" + job.placed);
        }

        return false;
    }

    /** Обход: сначала x, затем z, затем y — слой выше. */
    private static void advance(Job job) {

        job.x++;

        if (job.x > job.max.func_177958_n()) {

            job.x = job.min.func_177958_n();
            job.z++;

            if (job.z > job.max.func_177952_p()) {

                job.z = job.min.func_177952_p();
                job.y++;
            }
        }
    }
}
