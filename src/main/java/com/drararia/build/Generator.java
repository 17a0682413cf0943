/*
 * Procedurally places blocks and structures on top of BuildManager. A jigsaw grows a layout by
 * docking saved structures at joints of the same group, scatter drops structures at ground level
 * across the selection, and two selection-wide passes build noise-based terrain or sprinkle blocks
 * on surfaces. The jigsaw and scatter track each placed piece as a Box for overlap tests and an
 * edit iterator, then submit all iterators chained as one job. Terrain and sprinkle instead hand a
 * per-block function to BuildManager.apply. Each method takes an explicit seed for its own random
 * choices.
 */
package com.drararia.build;

import com.drararia.ui.UiError;
import com.drararia.util.Selection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.Rotation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

/** Генерация: джигсоу подземелий по стыкам, рассыпка, рельеф. */
public final class Generator {

    private Generator() {}

    /**
     * Inclusive block box. The constructor turns an origin and sizes into min and max corners, so
     * origin 0,0,0 with size 3,2,3 spans 0..2, 0..1 and 0..2.
     */
    private static final class Box {
        final int x1, y1, z1, x2, y2, z2;

        Box(BlockPos origin, int sx, int sy, int sz) {
            x1 = origin.func_177958_n(); y1 = origin.func_177956_o(); z1 = origin.func_177952_p();
            x2 = x1 + sx - 1; y2 = y1 + sy - 1; z2 = z1 + sz - 1;
        }

        /**
         * The test is inclusive on both ends: boxes sharing a block layer (x2 = 4, o.x1 = 4) hit,
         * while neighbours with x2 = 4 and o.x1 = 5 do not.
         */
        boolean hits(Box o) {
            return x1 <= o.x2 && x2 >= o.x1 && y1 <= o.y2 && y2 >= o.y1
                    && z1 <= o.z2 && z2 >= o.z1;
        }
    }

    /**
     * A joint still waiting for a piece: its world position, its rotated facing, its group key,
     * and the depth of the piece that owns it.
     */
    private static final class Open {
        final BlockPos pos;
        final EnumFacing facing;
        final String group;
        final int depth;

        Open(BlockPos pos, EnumFacing facing, String group, int depth) {
            this.pos = pos; this.facing = facing; this.group = group; this.depth = depth;
        }
    }

    /** Джигсоу: куски пристыковываются к открытым разъёмам, без перекрытий. */
    public static int jigsaw(EntityPlayerMP p, Structure start, List<Structure> pool,
                             int maxPieces, int maxDepth, long seed) {
        if (start.joints.isEmpty()) {
            throw new UiError("У стартовой структуры нет стыков — поставь маркеры «Стык структуры» на кра"
                    + "я и сохрани заново.");
        }
        // All choices come from this one Random: which open joint to try, candidate order and
        // joint order. So the same seed and pool give the same layout.
        Random rnd = new Random(seed);
        List<Box> boxes = new ArrayList<Box>();
        List<Iterator<BuildManager.Edit>> edits = new ArrayList<Iterator<BuildManager.Edit>>();
        List<Open> open = new ArrayList<Open>();

        BlockPos origin = p.func_180425_c();
        // The start piece is placed unrotated at depth 0, with its origin at p.func_180425_c().
        place(start, origin, Rotation.NONE, boxes, edits, open, 0, null);
        int pieces = 1;
        int guard = 0;

        // The loop stops when no joints are left, when maxPieces is reached, or after maxPieces*40
        // attempts (400 for maxPieces 10). Every attempt consumes one open joint, whether or not a
        // piece fits there.
        while (!open.isEmpty() && pieces < maxPieces && guard++ < maxPieces * 40) {
            Open o = open.remove(rnd.nextInt(open.size()));
            // Joints owned by pieces at maxDepth are dropped, so with maxDepth 2 the deepest
            // pieces sit at depth 2.
            if (o.depth >= maxDepth) continue;
            // ищем структуру со стыком нужной группы
            List<Structure> cand = new ArrayList<Structure>();
            for (Structure s : pool) {
                for (Structure.Joint j : s.joints) {
                    if (j.group.equals(o.group)) { cand.add(s); break; }
                }
            }
            Collections.shuffle(cand, rnd);
            boolean placed = false;
            for (Structure s : cand) {
                List<Structure.Joint> js = new ArrayList<Structure.Joint>(s.joints);
                Collections.shuffle(js, rnd);
                for (Structure.Joint k : js) {
                    if (!k.group.equals(o.group)) continue;
                    // Vertical joints are never used to attach a new piece. A rotation must also
                    // exist that turns k.facing into the opposite of o.facing, so the two joints
                    // face each other.
                    if (k.facing.func_176740_k() == EnumFacing.Axis.Y) continue;
                    Rotation r = rotationFor(k.facing, o.facing.func_176734_d());
                    if (r == null) continue;
                    int[] kr = s.rotate(k.x, k.z, r);
                    // The new joint lands one block past the open joint in its facing, and
                    // subtracting the rotated joint offset gives the piece origin. Example: a
                    // target of 11,64,0 and an offset of 0,1,3 give origin 11,63,-3.
                    BlockPos target = o.pos.func_177972_a(o.facing);
                    BlockPos org = target.func_177982_a(-kr[0], -k.y, -kr[1]);
                    Box box = new Box(org, s.sizeX(r), s.sy, s.sizeZ(r));
                    // Overlap with any placed piece, the parent included, rejects only this joint.
                    // The first joint that fits, in the first candidate that has one, wins.
                    boolean free = true;
                    for (Box b : boxes) {
                        if (b.hits(box)) { free = false; break; }
                    }
                    if (!free) continue;
                    place(s, org, r, boxes, edits, open, o.depth + 1, k);
                    pieces++;
                    placed = true;
                    break;
                }
                if (placed) break;
            }
        }
        // The job is submitted even when only the start piece was placed. The returned count
        // includes the start piece.
        BuildManager.submit(p, BuildManager.chain(edits), "Генерация: " + pieces + " кусков", true);
        return pieces;
    }

    private static void place(Structure s, BlockPos org, Rotation r, List<Box> boxes,
                              List<Iterator<BuildManager.Edit>> edits, List<Open> open,
                              int depth, Structure.Joint used) {
        // Records the footprint and the edit iterator, then opens every other joint of the piece.
        // Each joint's local position and facing are converted with r, and the joint is tagged
        // with this piece's depth.
        boxes.add(new Box(org, s.sizeX(r), s.sy, s.sizeZ(r)));
        edits.add(BuildManager.edits(s, org, r, true));
        for (Structure.Joint j : s.joints) {
            if (j == used) continue; // этот стык уже занят
            int[] jr = s.rotate(j.x, j.z, r);
            open.add(new Open(org.func_177982_a(jr[0], j.y, jr[1]),
                    Structure.rotate(j.facing, r), j.group, depth));
        }
    }

    /** Поворот, переводящий взгляд {@code from} в направление {@code to}. */
    private static Rotation rotationFor(EnumFacing from, EnumFacing to) {
        // Returns the first rotation in Rotation.values() order that maps from onto to, or null
        // when none does.
        for (Rotation r : Rotation.values()) {
            if (Structure.rotate(from, r) == to) return r;
        }
        return null;
    }

    /** Разбрасывает случайные структуры по всему выделению. */
    public static int scatter(EntityPlayerMP p, List<Structure> pool, int count, int spacing,
                              boolean randomRotation, long seed) {
        if (pool.isEmpty()) throw new UiError("Выбери хотя бы одну структуру.");
        Selection.Sel sel = BuildManager.need(p);
        WorldServer world = p.func_71121_q();
        Random rnd = new Random(seed);
        BlockPos min = sel.min();
        BlockPos max = sel.max();
        List<Box> boxes = new ArrayList<Box>();
        List<Iterator<BuildManager.Edit>> edits = new ArrayList<Iterator<BuildManager.Edit>>();
        int placed = 0;
        // Allows at most count*30 tries. Each try picks a structure and rotation, then an x/z that
        // keeps the rotated footprint inside the selection. Example: a selection spanning x 0..19
        // and sx 5 give spanX 15, so x falls in 0..15 and the piece ends by x 19.
        for (int tries = 0; tries < count * 30 && placed < count; tries++) {
            Structure s = pool.get(rnd.nextInt(pool.size()));
            Rotation r = randomRotation ? Rotation.values()[rnd.nextInt(4)] : Rotation.NONE;
            int sx = s.sizeX(r);
            int sz = s.sizeZ(r);
            int spanX = max.func_177958_n() - min.func_177958_n() + 1 - sx;
            int spanZ = max.func_177952_p() - min.func_177952_p() + 1 - sz;
            // A footprint wider than the selection only wastes this try; another structure or
            // rotation may still fit.
            if (spanX < 0 || spanZ < 0) continue;
            int x = min.func_177958_n() + rnd.nextInt(spanX + 1);
            int z = min.func_177952_p() + rnd.nextInt(spanZ + 1);
            // Ground is sampled at the footprint's centre column only (x 3 with sx 5 samples
            // column 5). A result of -1 means liquid, or no surface within the range.
            int y = ground(world, x + sx / 2, z + sz / 2, min.func_177956_o(), max.func_177956_o());
            if (y < 0) continue;
            // Both the stored and the new boxes are padded by spacing on x and z, so spacing 2
            // leaves a horizontal gap of at least 4 between pieces whose heights overlap.
            Box box = new Box(new BlockPos(x - spacing, y, z - spacing),
                    sx + spacing * 2, s.sy, sz + spacing * 2);
            boolean free = true;
            for (Box b : boxes) {
                if (b.hits(box)) { free = false; break; }
            }
            if (!free) continue;
            boxes.add(box);
            edits.add(BuildManager.edits(s, new BlockPos(x, y, z), r, false));
            placed++;
        }
        // Submitted even when nothing was placed; the return value tells the caller how many
        // pieces were placed.
        BuildManager.submit(p, BuildManager.chain(edits), "Рассыпка: " + placed, true);
        return placed;
    }

    /** Находит Y над самой верхней твёрдой поверхностью в колонне; -1, если сверху жидкость. */
    private static int ground(WorldServer world, int x, int z, int minY, int maxY) {
        // Scans down from min(255, maxY) and tests the block below each y, so the block just under
        // minY is still checked. With minY 60, maxY 70 and a func_185914_p block at 64, the result
        // is 65. If a liquid is met first, the result is -1.
        for (int y = Math.min(255, maxY); y > Math.max(0, minY - 1); y--) {
            IBlockState state = world.func_180495_p(new BlockPos(x, y - 1, z));
            if (state.func_185914_p() || state.func_185904_a().func_76224_d()) {
                return state.func_185904_a().func_76224_d() ? -1 : y;
            }
        }
        return -1;
    }

    // ---- гладкий шум для рельефа -------------------------------------------------------

    private static double hash(int x, int z, long seed) {
        // Mixes the seed and both coordinates into 64 bits, then keeps the low 24 bits scaled to
        // 0..1 inclusive. Equal inputs always give the same value.
        long h = seed ^ (x * 0x9E3779B97F4A7C15L) ^ (z * 0xC2B2AE3D27D4EB4FL);
        h = (h ^ (h >>> 31)) * 0xBF58476D1CE4E5B9L;
        h ^= h >>> 29;
        return (h & 0xFFFFFFL) / (double) 0xFFFFFF;
    }

    /**
     * Value noise: the four lattice corners around x,z are hashed and blended with the weight
     * t*t*(3-2t), which has zero slope at cell edges, so neighbouring cells join smoothly. fx 0.5
     * gives u 0.5, and fx 0.25 gives 0.15625. Flooring keeps negatives right: x -0.5 gives ix -1
     * and fx 0.5.
     */
    private static double noise(double x, double z, long seed) {
        int ix = (int) Math.floor(x);
        int iz = (int) Math.floor(z);
        double fx = x - ix;
        double fz = z - iz;
        double u = fx * fx * (3 - 2 * fx);
        double v = fz * fz * (3 - 2 * fz);
        double v00 = hash(ix, iz, seed);
        double v10 = hash(ix + 1, iz, seed);
        double v01 = hash(ix, iz + 1, seed);
        double v11 = hash(ix + 1, iz + 1, seed);
        return v00 + (v10 - v00) * u + (v01 - v00) * v + (v00 - v10 - v01 + v11) * u * v;
    }

    private static double fbm(double x, double z, long seed) {
        double sum = 0;
        double amp = 1;
        double norm = 0;
        // Four octaves, each at double the frequency and half the amplitude with seed offset i*31.
        // Dividing by the total weight 1.875 keeps the result within 0..1.
        for (int i = 0; i < 4; i++) {
            sum += noise(x, z, seed + i * 31) * amp;
            norm += amp;
            amp *= 0.5;
            x *= 2; z *= 2;
        }
        return sum / norm;
    }

    /** Рельеф по выделению: всё ниже высоты — заполнитель, верх поверхности — покрытие. */
    public static void terrain(EntityPlayerMP p, int height, double scale, String top,
                               String filler, long seed) {
        BuildManager.BlockPattern topPattern = BuildManager.BlockPattern.parse(top);
        BuildManager.BlockPattern fillerPattern = BuildManager.BlockPattern.parse(filler);
        Selection.Sel sel = BuildManager.need(p);
        // The surface height is the selection's lowest y plus round(n*height). With base 60,
        // height 10 and n 0.37, the surface lies at y 64.
        int base = sel.min().func_177956_o();
        long sd = seed;
        BuildManager.apply(p, sel, "Рельеф", (pos, now) -> {
            // Scale is floored at 4, so a small or zero scale still gives noise that changes
            // slowly between neighbouring blocks.
            double n = fbm(pos.func_177958_n() / Math.max(4.0, scale), pos.func_177952_p() / Math.max(4.0, scale), sd);
            int h = base + (int) Math.round(n * (double) height);
            // Filler goes below the surface and the top pattern at it. Above it, cells become air,
            // with null returned for cells that are already air.
            if (pos.func_177956_o() < h) return fillerPattern.next();
            if (pos.func_177956_o() == h) return topPattern.next();
            return now.func_177230_c() == Blocks.field_150350_a ? null : Blocks.field_150350_a.func_176223_P();
        });
    }

    /** Сыплет блоки из узора на поверхность выделения с заданной вероятностью. */
    public static void sprinkle(EntityPlayerMP p, String pattern, int percent, long seed) {
        BuildManager.BlockPattern picker = BuildManager.BlockPattern.parse(pattern);
        WorldServer world = p.func_71121_q();
        Random rnd = new Random(seed);
        Set<BlockPos> placed = new HashSet<>();
        BuildManager.apply(p, BuildManager.need(p), "Россыпь", (pos, now) -> {
            // Only fills air blocks that rest on an opaque block, not on one placed by this run (the
            // walk goes up). Each one is placed with a chance of percent / 100, drawn from the seeded rnd.
            if (now.func_177230_c() != Blocks.field_150350_a || placed.contains(pos.func_177977_b())) return null;
            IBlockState below = world.func_180495_p(pos.func_177977_b());
            if (!below.func_185914_p()) return null;
            // placed.add runs only after the chance roll succeeds, so only cells that receive a
            // block are recorded. A roll is drawn for every candidate cell, so the outcome for a
            // given seed also depends on the order in which BuildManager.apply visits cells.
            return rnd.nextInt(100) < percent && placed.add(pos) ? picker.next() : null;
        });
    }
}
