/*
 * Queues block edits that a server tick loop drains in bounded chunks, and builds fill, replace,
 * walls, overlay, drain, shape, copy, paste, stack and move operations on top of that queue. Each
 * operation turns a selection or stored structure into an iterator of edits, often lazy, and hands
 * it to submit. tick() works only on the head job until its iterator is exhausted, recording prior
 * states for undo and pushing finished jobs onto a per-player history. Clipboards, history and the
 * structure library are static maps shared by all players; load() clears the runtime state, reads
 * saved .nbt structures and seeds presets when the folder yields none.
 */
package com.drararia.build;

import com.drararia.DraraRia;
import com.drararia.script.ScriptSteps;
import com.drararia.ui.UiError;
import com.drararia.util.ChatUtil;
import com.drararia.util.DataStore;
import com.drararia.util.PlayerUtil;
import com.drararia.util.Selection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.Rotation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.DimensionManager;

/**
 * Менеджер строительства: очередь правок блоков, выполняемая по кускам каждый тик, заполнение/замена/стены/слои,
 * фигуры, клипборд (копировать/вырезать/вставить), повтор и сдвиг, отмена, библиотека структур.
 */
public final class BuildManager {
    private BuildManager() {}

    /** Имя инструмента выделения для строительства. */
    public static final String TOOL = "build";
    public static final String WAND_TAG = "drararia_build";

    /** Допустимые имена структур. */
    public static final Pattern NAME = Pattern.compile("^[a-zа-яё0-9_\\-]{1,40}$");
    /** Лимит объёма одной операции. */
    public static final int MAX_VOLUME = 2_000_000;

    /** Сколько блоков всех заданий ставится за один тик. */
    private static final int PER_TICK = 20_000;
    /**
     * Maximum number of finished jobs kept per player for undo; older entries are dropped from the
     * tail of the history deque.
     */
    private static final int UNDO_DEPTH = 10;

    /** Один блок работы: где, каким состоянием, с какими данными TE. */
    static final class Edit {
        final BlockPos pos;
        final IBlockState state;
        /**
         * Tile entity data to load after the state is placed; tick copies it and rewrites x, y and
         * z so the data lands at this edit's position.
         */
        @Nullable
        final NBTTagCompound tile;

        Edit(BlockPos pos, IBlockState state, @Nullable NBTTagCompound tile) {
            this.pos = pos;
            this.state = state;
            this.tile = tile;
        }
    }

    /** Задание стройки — итератор правок, которые выполняются по нескольку за тик. */
    static final class Job {
        final UUID owner;
        final int dim;
        final Iterator<Edit> edits;
        /**
         * Prior state and tile data of each position this job changed, in placement order; filled
         * only when record is true.
         */
        final List<Edit> undo = new ArrayList<>();
        final String title;
        final boolean record;
        /**
         * Counts edits that were placed without an exception; skipped out-of-range or null edits
         * and failed ones are not counted.
         */
        int done;

        Job(UUID owner, int dim, Iterator<Edit> edits, String title, boolean record) {
            this.owner = owner;
            this.dim = dim;
            this.edits = edits;
            this.title = title;
            this.record = record;
        }
    }

    /**
     * One FIFO queue for all players: tick drains the head job completely before starting the
     * next, so a large job delays jobs queued after it.
     */
    private static final Deque<Job> JOBS = new ArrayDeque<>();
    /**
     * Per-player undo stack with the newest job first, since tick uses push and undo uses pop.
     */
    private static final Map<UUID, Deque<Job>> HISTORY = new HashMap<>();
    private static final Map<UUID, Structure> CLIPBOARD = new HashMap<>();
    /**
     * Offset from the player's position to the copied box's minimum corner, used by paste to put
     * the clipboard back at the same relative place.
     */
    private static final Map<UUID, BlockPos> CLIP_OFFSET = new HashMap<>();
    /**
     * Insertion-ordered, so library() and groups() list structures in load and save order.
     */
    private static final Map<String, Structure> LIB = new LinkedHashMap<>();

    /**
     * Shared by every BlockPattern for weighted random choice.
     */
    static final Random RANDOM = new Random();

    // ---------------------------------------------------- выделение

    @Nullable
    public static Selection.Sel selection(EntityPlayerMP p) {
        // Returns only a complete selection for the build tool in the player's current dimension,
        // or null.
        return Selection.complete(p.func_110124_au(), TOOL, p.field_71093_bK);
    }

    /**
     * Throws UiError rather than returning null, so every operation that calls it stops before
     * anything is queued when there is no selection or its volume exceeds MAX_VOLUME.
     */
    public static Selection.Sel need(EntityPlayerMP p) {
        Selection.Sel s = selection(p);
        if (s == null) {
            throw new UiError("Сначала выдели область: строительный топор — ЛКМ точка 1, ПКМ точка 2.");
        }
        if (s.volume() > MAX_VOLUME) {
            throw new UiError("Слишком большая область (" + s.volume()
                    + " блоков, можно до " + MAX_VOLUME + ").");
        }
        return s;
    }

    // ---------------------------------------------------- стройка по кускам

    /** Поставить очередь правок: строится не сразу, а в пределах PER_TICK за тик серверного цикла. */
    static void submit(EntityPlayerMP p, Iterator<Edit> edits, String title, boolean record) {
        // The job remembers the dimension at submit time, so it keeps building in that world even
        // if the player changes dimension.
        JOBS.add(new Job(p.func_110124_au(), p.field_71093_bK, edits, title, record));
        ChatUtil.actionBar(p, "&e" + title + "…");
    }

    /** Есть ли у игрока задание в очереди. */
    public static boolean busy(UUID p) {
        // Linear scan over the whole queue, including the job currently being built.
        for (Job j : JOBS) {
            if (j.owner.equals(p)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called once per server tick; spends at most PER_TICK edits across jobs, and can finish
     * several small jobs in one tick when budget remains.
     */
    public static void tick() {
        int budget = PER_TICK;
        while (budget > 0 && !JOBS.isEmpty()) {
            Job j = JOBS.peek();
            // A job whose dimension is not loaded is dropped whole, without history or a
            // completion message.
            WorldServer w = DimensionManager.getWorld(j.dim);
            if (w == null) {
                JOBS.poll();
                continue;
            }
            while (budget > 0 && j.edits.hasNext()) {
                Edit e = j.edits.next();
                // Budget is spent before the checks below, so null, out-of-height and failing
                // edits all use up the per-tick allowance.
                budget--;
                // Null edits come from the stack and chain iterators once they run dry; heights
                // outside 0–255 are skipped silently.
                if (e == null || e.pos.func_177956_o() < 0 || e.pos.func_177956_o() > 255) {
                    continue;
                }
                try {
                    // The prior state is read before the world changes, so an exception later in
                    // this step still leaves the undo entry recorded.
                    if (j.record) {
                        TileEntity old = w.func_175625_s(e.pos);
                        j.undo.add(new Edit(e.pos, w.func_180495_p(e.pos),
                                old == null ? null : old.func_189515_b(new NBTTagCompound())));
                    }
                    // Any existing tile entity is removed before the new state is set, so its data
                    // does not survive onto the new block.
                    if (w.func_175625_s(e.pos) != null) {
                        w.func_175713_t(e.pos);
                    }
                    w.func_180501_a(e.pos, e.state, 2);
                    if (e.tile != null) {
                        TileEntity te = w.func_175625_s(e.pos);
                        if (te != null) {
                            // The stored tag is copied before coordinates are written, so the same
                            // structure tag can be placed at many positions, as stack does.
                            NBTTagCompound t = e.tile.func_74737_b();
                            t.func_74768_a("x", e.pos.func_177958_n());
                            t.func_74768_a("y", e.pos.func_177956_o());
                            t.func_74768_a("z", e.pos.func_177952_p());
                            te.func_145839_a(t);
                            te.func_70296_d();
                        }
                    }
                    j.done++;
                } catch (Throwable t) {
                    // Ошибка одного блока не валит всю стройку.
                    DraraRia.LOG.warn("Стройка: блок {} не поставлен: {}", e.pos, t.toString());
                }
            }
            // Reached only when the iterator is exhausted; if the budget ran out mid-job, the job
            // stays at the head and continues next tick.
            if (!j.edits.hasNext()) {
                JOBS.poll();
                EntityPlayerMP p = PlayerUtil.online(j.owner);
                // Only recorded jobs that changed at least one block enter history; undo jobs have
                // record false and never do.
                if (j.record && !j.undo.isEmpty()) {
                    Deque<Job> h = HISTORY.get(j.owner);
                    if (h == null) {
                        h = new ArrayDeque<>();
                        HISTORY.put(j.owner, h);
                    }
                    h.push(j);
                    // With UNDO_DEPTH 10, pushing an eleventh job removes the oldest one from the
                    // tail.
                    while (h.size() > UNDO_DEPTH) {
                        h.removeLast();
                    }
                }
                if (p != null) {
                    ChatUtil.actionBar(p, "&a" + j.title + ": готово, блоков " + j.done);
                }
            }
        }
    }

    // ---------------------------------------------------- отмена

    public static int historySize(UUID p) {
        Deque<Job> h = HISTORY.get(p);
        return h == null ? 0 : h.size();
    }

    /** Отменить последнее действие — откат сам уходит в очередь стройки. */
    public static void undo(EntityPlayerMP p) {
        // The popped job leaves history at once, even though its rollback is only queued and built
        // over later ticks.
        Deque<Job> h = HISTORY.get(p.func_110124_au());
        if (h == null || h.isEmpty()) {
            throw new UiError("Отменять нечего.");
        }
        Job last = h.pop();
        List<Edit> back = new ArrayList<>(last.undo);
        // Reversing restores positions edited twice in the right order: the earliest saved state
        // for that position is applied last and wins.
        Collections.reverse(back);
        // Not recorded, so an undo cannot itself be undone and does not grow the history.
        JOBS.add(new Job(p.func_110124_au(), last.dim, back.iterator(),
                "Отмена: " + last.title, false));
    }

    // ---------------------------------------------------- паттерны блоков

    /**
     * Паттерн блоков: список через запятую, у каждого блока может быть вес — случайный выбор по весам.
     */
    public static final class BlockPattern {
        final List<IBlockState> states = new ArrayList<>();
        final List<Integer> weights = new ArrayList<>();
        int total;

        /**
         * Comma-separated entries; empty entries are ignored, and an unknown block or a text with
         * no entries throws UiError.
         */
        public static BlockPattern parse(String text) {
            BlockPattern p = new BlockPattern();
            for (String part : text.split(",")) {
                String s = part.trim();
                if (s.isEmpty()) {
                    continue;
                }
                int w = 1;
                int c = s.lastIndexOf(':');
                // ':' может быть и частью modid:блок, поэтому вес отделяем только если после ':' число,
                // а имя содержит ещё одно ':'.
                if (c > 0 && s.substring(c + 1).matches("\\d+") && s.indexOf(':') != c) {
                    // For "minecraft:stone:5" the last colon is not the first one, so the weight
                    // is 5 and the name is "minecraft:stone"; for "stone:5" the only colon is also
                    // the first, so no weight is split off and the whole text is looked up as a
                    // name.
                    w = Integer.parseInt(s.substring(c + 1));
                    s = s.substring(0, c);
                }
                // Air is resolved here directly instead of through the general lookup.
                IBlockState st = "air".equals(s) || "minecraft:air".equals(s)
                        ? Blocks.field_150350_a.func_176223_P() : ScriptSteps.state(s);
                if (st == null) {
                    throw new UiError("Не знаю блок «" + s + "».");
                }
                p.states.add(st);
                // A weight of 0 is raised to 1, so every listed block keeps a chance of being
                // chosen.
                p.weights.add(Math.max(1, w));
                p.total += Math.max(1, w);
            }
            if (p.states.isEmpty()) {
                throw new UiError("Выбери блок.");
            }
            return p;
        }

        /**
         * A single-entry pattern skips the random draw entirely.
         */
        IBlockState next() {
            if (states.size() == 1) {
                return states.get(0);
            }
            // Weights [3, 1] give total 4: r = 2 becomes 2 − 3 = −1 and picks the first block; r =
            // 3 becomes 0, then 0 − 1 = −1 and picks the second.
            int r = RANDOM.nextInt(total);
            for (int i = 0; i < states.size(); i++) {
                r -= weights.get(i);
                if (r < 0) {
                    return states.get(i);
                }
            }
            // Reached only if the weights did not add up to total; returns the first block.
            return states.get(0);
        }
    }

    // ---------------------------------------------------- операции по выделению

    /**
     * Для каждого блока выделения решает, что поставить; null — не трогать.
     */
    public interface Filter {
        @Nullable
        IBlockState at(BlockPos pos, IBlockState current);
    }

    /**
     * Walks the box from min to max lazily and asks the filter for each position; the filter runs
     * while the job is draining, one edit ahead of placement, so its world reads may already see
     * blocks this job has placed.
     */
    public static void apply(EntityPlayerMP p, Selection.Sel s, String title, Filter f) {
        WorldServer w = p.func_71121_q();
        BlockPos a = s.min();
        BlockPos b = s.max();
        // Лениво генерируем правки — чтобы огромное выделение не плодило список разом.
        Iterator<Edit> it = new Iterator<Edit>() {
            int x = a.func_177958_n();
            int y = a.func_177956_o();
            int z = a.func_177952_p();
            // Field initializers run in order, so x, y and z are set before this first call to
            // advance computes the first edit.
            Edit next = advance();

            private Edit advance() {
                while (y <= b.func_177956_o()) {
                    // The position is captured before the counters move: x changes fastest, then
                    // z, then y, so the walk climbs layer by layer from the bottom.
                    BlockPos pos = new BlockPos(x, y, z);
                    if (++x > b.func_177958_n()) {
                        x = a.func_177958_n();
                        if (++z > b.func_177952_p()) {
                            z = a.func_177952_p();
                            y++;
                        }
                    }
                    IBlockState now = w.func_180495_p(pos);
                    IBlockState to = f.at(pos, now);
                    // Reference comparison skips positions whose state the filter returns
                    // unchanged, so they cost no undo entry and no world write.
                    if (to != null && to != now) {
                        return new Edit(pos, to, null);
                    }
                }
                return null;
            }

            @Override
            public boolean hasNext() {
                return next != null;
            }

            @Override
            public Edit next() {
                Edit e = next;
                next = advance();
                return e;
            }
        };
        // Every selection operation is recorded, so each can be undone.
        submit(p, it, title, true);
    }

    /** Заполнить выделение паттерном. */
    public static void fill(EntityPlayerMP p, String pattern) {
        BlockPattern pt = BlockPattern.parse(pattern);
        // The pattern draws a new random block for every position, so mixed patterns give a
        // scattered fill.
        apply(p, need(p), "Заполнение", (pos, now) -> pt.next());
    }

    /** Заменить все «from» внутри выделения на «to». */
    public static void replace(EntityPlayerMP p, String from, String to) {
        BlockPattern f = BlockPattern.parse(from);
        BlockPattern t = BlockPattern.parse(to);
        apply(p, need(p), "Замена", (pos, now) -> {
            // An entry that is its block's default state matches any state of that block; any
            // other entry matches only that exact state. Matching blocks get a fresh draw from the
            // target pattern.
            for (IBlockState s : f.states) {
                if (s.func_177230_c() == now.func_177230_c()
                        && (s == now || s == s.func_177230_c().func_176223_P())) {
                    return t.next();
                }
            }
            return null;
        });
    }

    /** Стены — только боковые грани выделения; roofAndFloor — плюс крыша и пол. */
    public static void walls(EntityPlayerMP p, String pattern, boolean roofAndFloor) {
        BlockPattern pt = BlockPattern.parse(pattern);
        Selection.Sel s = need(p);
        BlockPos a = s.min();
        BlockPos b = s.max();
        apply(p, s, roofAndFloor ? "Коробка" : "Стены", (pos, now) -> {
            // A position counts as wall when its x or z lies on the selection boundary; with
            // roofAndFloor, the bottom and top y layers are added. A 5×5×5 box gives four wall
            // faces, or a closed shell.
            boolean side = pos.func_177958_n() == a.func_177958_n() || pos.func_177958_n() == b.func_177958_n()
                    || pos.func_177952_p() == a.func_177952_p() || pos.func_177952_p() == b.func_177952_p();
            boolean cap = pos.func_177956_o() == a.func_177956_o() || pos.func_177956_o() == b.func_177956_o();
            return side || (roofAndFloor && cap) ? pt.next() : null;
        });
    }

    /** Слой поверх: воздух в выделении прямо над непрозрачным блоком. */
    public static void overlay(EntityPlayerMP p, String pattern) {
        BlockPattern pt = BlockPattern.parse(pattern);
        WorldServer w = p.func_71121_q();
        Set<BlockPos> placed = new HashSet<>();
        // placed holds positions this operation has already chosen, so a block placed by this
        // layer is never treated as ground for the position above it.
        apply(p, need(p), "Слой сверху", (pos, now) -> {
            if (now.func_177230_c() != Blocks.field_150350_a || placed.contains(pos.func_177977_b())) {
                return null;
            }
            IBlockState below = w.func_180495_p(pos.func_177977_b());
            // Only air that sits right above a non-air block that is opaque for lighting gets
            // covered; a block this layer has just placed (the walk goes up) does not count.
            return below.func_177230_c() != Blocks.field_150350_a && below.func_185914_p() && placed.add(pos) ? pt.next() : null;
        });
    }

    /** Осушение — жидкости исчезают. */
    public static void drain(EntityPlayerMP p) {
        // Any block whose material is a liquid becomes air; every other block is left alone.
        apply(p, need(p), "Осушение", (pos, now) ->
                now.func_185904_a().func_76224_d() ? Blocks.field_150350_a.func_176223_P() : null);
    }

    /**
     * Фигура вокруг центра. shape: sphere / cylinder / pyramid; hollow — только оболочка.
     * Центр — точка 1 выделения (или позиция игрока, если выделения нет).
     */
    public static void shape(EntityPlayerMP p, String shape, int r, int h, boolean hollow, String pattern) {
        // Radius is clamped to 1–64 and height to 1–128, the bounding box is stored as a separate
        // build_shape selection so the player's build selection is not replaced, and apply walks
        // that box with a per-shape test.
        BlockPattern pt = BlockPattern.parse(pattern);
        Selection.Sel sel = Selection.get(p.func_110124_au(), TOOL);
        // Uses the stored first point only when it is in the player's current dimension; otherwise
        // the player's own position is the center.
        BlockPos c = sel != null && sel.dim == p.field_71093_bK ? sel.first : p.func_180425_c();
        r = Math.max(1, Math.min(64, r));
        h = Math.max(1, Math.min(128, h));
        final int radius = r;
        final int height = h;

        // Регистрируем выделение-габарит под фигуру, чтобы apply() отработал через общий движок.
        BlockPos a;
        BlockPos b;
        switch (shape) {
            case "cylinder":
                a = c.func_177982_a(-radius, 0, -radius);
                b = c.func_177982_a(radius, height - 1, radius);
                break;
            case "pyramid":
                a = c.func_177982_a(-radius, 0, -radius);
                b = c.func_177982_a(radius, radius, radius);
                break;
            default:
                a = c.func_177982_a(-radius, -radius, -radius);
                b = c.func_177982_a(radius, radius, radius);
                break;
        }
        // Cylinder boxes span height layers upward, pyramid boxes span radius layers upward, and
        // spheres and any other shape name extend radius in every direction.
        Selection.Sel box = Selection.set(p.func_110124_au(), TOOL + "_shape", p.field_71093_bK, a, b);
        apply(p, box, "Фигура", (pos, now) -> {
            double dx = pos.func_177958_n() - c.func_177958_n();
            double dy = pos.func_177956_o() - c.func_177956_o();
            double dz = pos.func_177952_p() - c.func_177952_p();
            boolean in;
            boolean inner;
            switch (shape) {
                case "cylinder": {
                    // Radius 3 gives limit 12.25: horizontal distance squared 10 is inside, 13 is
                    // outside. Hollow cylinders keep their bottom and top layers, since inner
                    // requires dy strictly between 0 and height − 1.
                    double d = dx * dx + dz * dz;
                    in = d <= (radius + 0.5) * (radius + 0.5);
                    inner = d <= (radius - 0.5) * (radius - 0.5) && dy > 0 && dy < height - 1;
                    break;
                }
                case "pyramid": {
                    // Half-width shrinks by one per layer: at dy 0 it equals the radius, at dy =
                    // radius it is 0 and leaves a single apex block; the base layer is never
                    // inner.
                    double lim = radius - dy;
                    in = Math.abs(dx) <= lim && Math.abs(dz) <= lim;
                    inner = Math.abs(dx) < lim - 0.5 && Math.abs(dz) < lim - 0.5 && dy > 0;
                    break;
                }
                default: {
                    // Any shape name other than cylinder or pyramid builds a sphere. With radius
                    // 3, hollow keeps positions whose distance squared lies above 6.25 and at most
                    // 12.25.
                    double d = dx * dx + dy * dy + dz * dz;
                    in = d <= (radius + 0.5) * (radius + 0.5);
                    inner = d <= (radius - 0.5) * (radius - 0.5);
                    break;
                }
            }
            // A position gets a block when inside the shape, and for hollow shapes only when it is
            // also outside the inner core.
            return in && (!hollow || !inner) ? pt.next() : null;
        });
    }

    // ---------------------------------------------------- клипборд

    /** Скопировать выделение в клипборд игрока. cut — потом вырезать (заменить на воздух). */
    public static Structure copy(EntityPlayerMP p, boolean cut) {
        Selection.Sel s = need(p);
        // The capture is taken before any cut edits are queued, so the clipboard holds the blocks
        // as they were.
        Structure st = Structure.capture(p.func_71121_q(), s.min(), s.max(), true);
        CLIPBOARD.put(p.func_110124_au(), st);
        // With the minimum corner at (10, 64, 10) and the player at (12, 64, 15), the stored
        // offset is (−2, 0, −5).
        CLIP_OFFSET.put(p.func_110124_au(), s.min().func_177973_b(p.func_180425_c()));
        if (cut) {
            // Cutting goes through apply, so the air fill is recorded and can be undone.
            apply(p, s, "Вырезание", (pos, now) -> Blocks.field_150350_a.func_176223_P());
        }
        return st;
    }

    @Nullable
    public static Structure clipboard(EntityPlayerMP p) {
        return CLIPBOARD.get(p.func_110124_au());
    }

    public static void setClipboard(EntityPlayerMP p, Structure s) {
        CLIPBOARD.put(p.func_110124_au(), s);
        // A zero offset makes a clipboard set this way paste with its corner at the player's
        // position.
        CLIP_OFFSET.put(p.func_110124_au(), BlockPos.field_177992_a);
    }

    /** Вставить буфер: он встаёт в тот же угол относительно игрока, что при копировании. */
    public static void paste(EntityPlayerMP p, Rotation r, boolean air) {
        Structure s = clipboard(p);
        if (s == null) {
            throw new UiError("Буфер пуст — сначала «Копировать».");
        }
        BlockPos off = CLIP_OFFSET.get(p.func_110124_au());
        // Adds the stored offset back to the player's current position, so the box corner keeps
        // its relation to the player; without a stored offset it uses the player's position.
        place(p, s, p.func_180425_c().func_177971_a(off == null ? BlockPos.field_177992_a : off), r, air,
                "Вставка");
    }

    /** Повторить выделение несколько раз подряд вдоль направления. */
    public static void stack(EntityPlayerMP p, EnumFacing dir, int times) {
        Selection.Sel s = need(p);
        Structure st = Structure.capture(p.func_71121_q(), s.min(), s.max(), true);
        // The step equals the captured size along the direction's axis: a box 4 wide in X stacked
        // EAST three times starts copies 4, 8 and 12 blocks past the minimum corner.
        int step = dir.func_176740_k() == EnumFacing.Axis.X ? st.sx
                : dir.func_176740_k() == EnumFacing.Axis.Y ? st.sy : st.sz;
        List<Iterator<Edit>> all = new ArrayList<>();
        // Times is clamped to 1–64 here, while the title below shows the value as given.
        for (int i = 1; i <= Math.max(1, Math.min(64, times)); i++) {
            final BlockPos origin = s.min().func_177967_a(dir, step * i);
            // Each copy's edits are built only when the queue reaches it and dropped once used up.
            all.add(new Iterator<Edit>() {
                Iterator<Edit> it;
                boolean used;

                @Override
                public boolean hasNext() {
                    if (used) {
                        return false;
                    }
                    if (it == null) {
                        // Every copy is built from the single capture taken above, so later copies
                        // never read blocks placed by earlier ones.
                        it = edits(st, origin, Rotation.NONE, true);
                    }
                    if (it.hasNext()) {
                        return true;
                    }
                    it = null;
                    used = true;
                    return false;
                }

                @Override
                public Edit next() {
                    // Returns null after the copy is used up; tick skips null edits.
                    return hasNext() ? it.next() : null;
                }
            });
        }
        // All copies form one recorded job, so a single undo removes every repetition.
        submit(p, chain(all), "Повтор ×" + times, true);
    }

    /** Сдвинуть выделенное на n блоков вдоль направления: вставка на новое место и очистка старого. */
    public static void move(EntityPlayerMP p, EnumFacing dir, int n) {
        Selection.Sel s = need(p);
        // Captured once before any change, so overlapping source and target still paste the
        // original contents.
        Structure st = Structure.capture(p.func_71121_q(), s.min(), s.max(), true);
        BlockPos a = s.min();
        BlockPos b = s.max();
        BlockPos na = a.func_177967_a(dir, n);
        BlockPos nb = b.func_177967_a(dir, n);
        List<Iterator<Edit>> all = new ArrayList<>();
        // Старое место — в воздух, но не там, где сядет новый контур (иначе сотрём сами себя).
        final List<Edit> clear = new ArrayList<>();
        // Only old positions outside the new box are cleared, so a one-block shift keeps the
        // blocks that were just pasted into the overlap.
        for (BlockPos pos : BlockPos.func_177980_a(a, b)) {
            boolean insideNew = pos.func_177958_n() >= na.func_177958_n() && pos.func_177958_n() <= nb.func_177958_n()
                    && pos.func_177956_o() >= na.func_177956_o() && pos.func_177956_o() <= nb.func_177956_o()
                    && pos.func_177952_p() >= na.func_177952_p() && pos.func_177952_p() <= nb.func_177952_p();
            if (!insideNew) {
                // Stored as an immutable position because the clear list outlives the box walk.
                clear.add(new Edit(pos.func_185334_h(), Blocks.field_150350_a.func_176223_P(), null));
            }
        }
        // Сначала вставка в сдвинутое место, потом очистка.
        all.add(edits(st, na, Rotation.NONE, true));
        all.add(clear.iterator());
        // Paste and clear run as one recorded job, so one undo reverses the whole move; the
        // selection is moved immediately, before the job has been built.
        submit(p, chain(all), "Сдвиг", true);
        // Выделение сдвигаем вместе с содержимым.
        Selection.set(p.func_110124_au(), TOOL, p.field_71093_bK, s.first.func_177967_a(dir, n),
                s.second.func_177967_a(dir, n));
    }

    /**
     * Joins iterators in list order; hasNext skips exhausted ones and never goes back, and next
     * returns null once all are used up.
     */
    static Iterator<Edit> chain(List<Iterator<Edit>> list) {
        return new Iterator<Edit>() {
            int i;

            @Override
            public boolean hasNext() {
                while (i < list.size() && !list.get(i).hasNext()) {
                    i++;
                }
                return i < list.size();
            }

            @Override
            public Edit next() {
                return hasNext() ? list.get(i).next() : null;
            }
        };
    }

    /** Правки вставки структуры: воздух пропускается, если !air. */
    static Iterator<Edit> edits(Structure s, BlockPos origin, Rotation r, boolean air) {
        // Builds the whole edit list up front, ordered by y, then z, then x.
        List<Edit> out = new ArrayList<>();
        for (int y = 0; y < s.sy; y++) {
            for (int z = 0; z < s.sz; z++) {
                for (int x = 0; x < s.sx; x++) {
                    int i = s.index(x, y, z);
                    int pi = s.blocks[i];
                    // Palette indexes outside the palette are skipped instead of failing.
                    if (pi < 0 || pi >= s.palette.size()) {
                        continue;
                    }
                    IBlockState st = s.palette.get(pi);
                    if (!air && st.func_177230_c() == Blocks.field_150350_a) {
                        continue;
                    }
                    // Rotation changes only the horizontal offset from the origin and the block
                    // state itself; y is unchanged, and tile data is looked up by the unrotated
                    // index.
                    int[] rotated = s.rotate(x, z, r);
                    out.add(new Edit(origin.func_177982_a(rotated[0], y, rotated[1]),
                            st.func_185907_a(r), s.tiles.get(i)));
                }
            }
        }
        return out.iterator();
    }

    /** Поставить структуру относительно origin через очередь стройки. */
    public static void place(EntityPlayerMP p, Structure s, BlockPos origin, Rotation r,
                             boolean air, String title) {
        // Checked before any edit list is built, so an oversized structure queues nothing.
        if (s.volume() > MAX_VOLUME) {
            throw new UiError("Слишком большая структура.");
        }
        submit(p, edits(s, origin, r, air), title, true);
    }

    // ---------------------------------------------------- библиотека

    static File dir() {
        // Creates the structures folder on demand, so callers can always list or write into it.
        File folder = DataStore.file("structures");
        if (!folder.isDirectory()) {
            folder.mkdirs();
        }
        return folder;
    }

    /**
     * Clears jobs, history, clipboards and the library before reading, so edits queued before a
     * reload are discarded.
     */
    public static void load() {
        LIB.clear();
        JOBS.clear();
        HISTORY.clear();
        CLIPBOARD.clear();
        File[] files = dir().listFiles();
        if (files != null) {
            for (File f : files) {
                if (!f.getName().endsWith(".nbt")) {
                    continue;
                }
                try (FileInputStream in = new FileInputStream(f)) {
                    Structure s = Structure.read(CompressedStreamTools.func_74796_a(in));
                    // The name is the file name without its four-character ".nbt" suffix;
                    // unreadable files are logged and skipped.
                    s.name = f.getName().substring(0, f.getName().length() - 4);
                    LIB.put(s.name, s);
                } catch (Throwable t) {
                    DraraRia.LOG.warn("Структура {} не прочитана: {}", f.getName(), t.toString());
                }
            }
        }
        // Presets are saved only when no structure could be loaded; save writes each one to disk
        // and adds it to the library.
        if (LIB.isEmpty()) {
            for (Structure s : Presets.builtIn()) {
                save(s);
            }
        }
    }

    /**
     * Returns a new list, so callers cannot change the library through it.
     */
    public static List<Structure> library() {
        return new ArrayList<>(LIB.values());
    }

    @Nullable
    public static Structure structure(String name) {
        // Names are looked up lowercased, matching how save stores them; a null name returns null.
        return name == null ? null : LIB.get(name.toLowerCase(Locale.ROOT));
    }

    public static void save(Structure s) {
        // Lowercasing happens before validation, so "Tower" is accepted and stored as "tower";
        // NAME allows Latin and Cyrillic lowercase letters, digits, _ and -, 1 to 40 characters.
        s.name = s.name.toLowerCase(Locale.ROOT);
        if (!NAME.matcher(s.name).matches()) {
            throw new UiError("Имя: буквы, цифры, _ и - (до 40).");
        }
        // The library entry is added only after the file write succeeds; any write failure becomes
        // a UiError carrying its message.
        try (FileOutputStream out = new FileOutputStream(new File(dir(), s.name + ".nbt"))) {
            CompressedStreamTools.func_74799_a(s.write(), out);
        } catch (Throwable t) {
            throw new UiError("Не удалось сохранить: " + t.getMessage());
        }
        LIB.put(s.name, s);
    }

    /**
     * Removes the library entry and its file by the structure's current name.
     */
    public static void deleteStructure(Structure s) {
        LIB.remove(s.name);
        new File(dir(), s.name + ".nbt").delete();
    }

    /** Все группы суставов всех структур библиотеки, без повторов. */
    public static List<String> groups() {
        // Keeps first-seen order over the library's insertion order; the list lookup makes each
        // check linear in the groups found so far.
        List<String> out = new ArrayList<>();
        for (Structure s : LIB.values()) {
            for (Structure.Joint j : s.joints) {
                if (!out.contains(j.group)) {
                    out.add(j.group);
                }
            }
        }
        return out;
    }
}
