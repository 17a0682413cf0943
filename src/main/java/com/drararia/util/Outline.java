package com.drararia.util;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.play.server.SPacketParticles;
import net.minecraft.util.EnumParticleTypes;
import net.minecraft.util.math.BlockPos;

/**
 * Контур области частицами цветной пыли (REDSTONE) — видит только этот игрок.
 */
public final class Outline {

    private Outline() {}

    /**
     * Рёбра области блоков от {@code min} до {@code max} включительно.
     *
     * @return сколько частиц отправлено (не больше {@code maxBlocks})
     */
    public static int blocks(EntityPlayerMP player, BlockPos min, BlockPos max,
                             float r, float g, float b, int maxBlocks) {
        double x1 = min.func_177958_n(), y1 = min.func_177956_o(), z1 = min.func_177952_p();
        // Adding 1 makes the box enclose the far blocks fully: min equal to max gives a 1×1×1 box.
        double x2 = max.func_177958_n() + 1, y2 = max.func_177956_o() + 1, z2 = max.func_177952_p() + 1;
        // The step grows with the box so the whole outline fits the budget: all 12 edges together
        // are 4 * (width + height + depth) long, and each edge adds one end point. Small boxes get
        // a point every half block.
        double total = 4 * ((x2 - x1) + (y2 - y1) + (z2 - z1));
        // For a 10×5×10 box, total = 4 × 25 = 100; with maxBlocks 112 that gives 100 / 100 = step
        // 1. A 2×2×2 box gives 24 / 100 = 0.24, raised to 0.5. With maxBlocks of 12 or less, the
        // divisor is held at 1.
        double step = Math.max(0.5, total / Math.max(1, maxBlocks - 12));
        return box(player, x1, y1, z1, x2, y2, z2, step, r, g, b, maxBlocks);
    }

    /** Контур одного блока. */
    public static void block(EntityPlayerMP player, BlockPos pos, float r, float g, float b) {
        box(player, pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p(),
                pos.func_177958_n() + 1, pos.func_177956_o() + 1, pos.func_177952_p() + 1,
                0.25, r, g, b, 60);
    }

    /** Dust points along the 12 edges, every {@code step} blocks, at most {@code budget}; returns how many were sent. */
    public static int box(EntityPlayerMP player, double x1, double y1, double z1,
                           double x2, double y2, double z2, double step,
                           float r, float g, float b, int budget) {
        double[][] edges = {
                {x1, y1, z1, x2, y1, z1}, {x1, y1, z2, x2, y1, z2},
                {x1, y2, z1, x2, y2, z1}, {x1, y2, z2, x2, y2, z2},
                {x1, y1, z1, x1, y2, z1}, {x2, y1, z1, x2, y2, z1},
                {x1, y1, z2, x1, y2, z2}, {x2, y1, z2, x2, y2, z2},
                {x1, y1, z1, x1, y1, z2}, {x2, y1, z1, x2, y1, z2},
                {x1, y2, z1, x1, y2, z2}, {x2, y2, z1, x2, y2, z2}
        };
        int used = 0;
        // Once the budget is used up, the remaining edges get no points.
        for (int e = 0; e < edges.length && used < budget; e++) {
            double[] ed = edges[e];
            double dx = ed[3] - ed[0], dy = ed[4] - ed[1], dz = ed[5] - ed[2];
            double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // At least one part, so even a zero-length edge gets both end points.
            int parts = Math.max(1, (int) Math.ceil(len / step));
            // Both ends are included, so corners shared by three edges are sent more than once,
            // and each copy counts toward the budget.
            for (int i = 0; i <= parts && used < budget; i++) {
                double t = (double) i / parts;
                double x = ed[0] + dx * t, y = ed[1] + dy * t, z = ed[2] + dz * t;
                // Points far from the player are skipped: they would not be seen and only cost
                // traffic.
                if (player.func_70092_e(x, y, z) > 96 * 96) continue;
                // The colour travels in the offset fields; the long-distance flag keeps far points
                // visible.
                player.field_71135_a.func_147359_a(new SPacketParticles(
                        EnumParticleTypes.REDSTONE, true, (float) x, (float) y, (float) z,
                        r, g, b, 1F, 0, new int[0]));
                used++;
            }
        }
        // This can be less than the budget when points were skipped for distance.
        return used;
    }
}
