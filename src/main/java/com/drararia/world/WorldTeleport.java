package com.drararia.world;

import com.drararia.config.EcoConfig;
import com.drararia.economy.PlayerStats;
import com.drararia.economy.StatsStore;
import com.drararia.subworld.SubworldManager;
import com.drararia.util.PlayerUtil;

import java.util.ArrayList;

import javax.annotation.Nullable;

import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.util.ITeleporter;

/**
 * Teleports players between dimensions to a safe landing spot.
 *
 * <p>A safe landing spot is computed up front and the player is then moved with an
 * {@link ITeleporter} that places the entity exactly at those coordinates.
 */
public final class WorldTeleport {

    /** Immutable description of a destination — dim + world coords + facing. */
    public static final class Target {
        public final int dim;
        public final double x, y, z;
        public final float yaw, pitch;

        public Target(int dim, double x, double y, double z, float yaw, float pitch) {
            this.dim = dim; this.x = x; this.y = y; this.z = z; this.yaw = yaw; this.pitch = pitch;
        }
    }

    /**
     * {@link ITeleporter} that leaves the entity at the supplied coordinates and facing
     * with no velocity.
     */
    private static final class FixedTeleporter implements ITeleporter {
        private final Target t;
        FixedTeleporter(Target t) { this.t = t; }

        @Override public void placeEntity(World world, Entity entity, float yaw) {
            // Moves the entity to the target's coordinates and facing. The yaw argument passed in
            // is ignored so the target's own yaw applies.
            entity.func_70012_b(t.x, t.y, t.z, t.yaw, t.pitch);
            // Motion is cleared so the player arrives standing still and any momentum from the
            // source world is not carried over.
            entity.field_70159_w = 0; entity.field_70181_x = 0; entity.field_70179_y = 0;
        }
    }

    private WorldTeleport() {}

    /** Records where the player is standing in their current dimension. */
    public static void rememberPosition(EntityPlayerMP player) {
        if (player == null) return;
        // Positions are keyed by dimension, so each dimension keeps only the latest spot and a new
        // call overwrites the old one.
        PlayerStats s = StatsStore.get(player.func_110124_au());
        s.lastPositions.put(player.field_71093_bK,
                new double[]{player.field_70165_t, player.field_70163_u, player.field_70161_v,
                        player.field_70177_z, player.field_70125_A});
        StatsStore.markDirty();
    }

    /**
     * Computes a safe landing {@link Target} for {@code player} in {@code dim}. When
     * {@code toSpawn} is false and returning to the last position is enabled, the
     * player's last recorded coordinates in that dim are tried first; otherwise the
     * End platform or the dim's world spawn is used as the anchor. Returns null when
     * the server is unavailable, the dim is busy or its world is not loaded.
     */
    @Nullable
    public static Target pickTarget(EntityPlayerMP player, int dim, boolean toSpawn) {
        MinecraftServer server = PlayerUtil.server();
        if (server == null || SubworldManager.isBusyDim(dim)) return null;
        WorldServer world = server.func_71218_a(dim);
        if (world == null) return null;

        // 1) returning player with a saved last-seen position: land back where they were.
        if (!toSpawn && EcoConfig.worldReturnToLast) {
            double[] lp = StatsStore.get(player.func_110124_au()).lastPositions.get(dim);
            // The length check guards against a stored entry with fewer than the five expected
            // slots.
            if (lp != null && lp.length >= 5) {
                BlockPos last = new BlockPos(lp[0], lp[1], lp[2]);
                if (isSafe(world, last)) {
                    return new Target(dim, lp[0], lp[1], lp[2], (float) lp[3], (float) lp[4]);
                }
                // last spot is unsafe — find the nearest safe column within half radius
                BlockPos near = findSafe(world, last, Math.max(2, EcoConfig.worldSearchRadius / 2), last.func_177956_o());
                if (near != null) {
                    return new Target(dim, near.func_177958_n() + 0.5, near.func_177956_o(),
                            near.func_177952_p() + 0.5, (float) lp[3], (float) lp[4]);
                }
            }
        }

        // 2) End: fixed platform built by buildEndPlatform.
        BlockPos end = (dim == 1) ? new BlockPos(100, 50, 0) : null;
        if (end != null) {
            // The pad is rebuilt before the target is returned, which ensures a floor and clear
            // headroom exist whatever has changed there since the last visit.
            buildEndPlatform(world, end);
            return new Target(dim, end.func_177958_n() + 0.5, end.func_177956_o(), end.func_177952_p() + 0.5, 90f, 0f);
        }

        // 3) world anchor: prefer the dim's spawn; if no safe block exists there, carve one out.
        BlockPos anchor = world.func_175694_M();
        BlockPos safe = findSafe(world, anchor, EcoConfig.worldSearchRadius, -1);
        // carveSpot never returns null, so a Target is always produced once the world is loaded.
        if (safe == null) safe = carveSpot(world, anchor);
        return new Target(dim, safe.func_177958_n() + 0.5, safe.func_177956_o(), safe.func_177952_p() + 0.5, player.field_70177_z, 0f);
    }

    /**
     * Computes a safe landing {@link Target} for {@code player} near an arbitrary
     * block {@code around} in {@code dim}. Returns null if the dim is busy or its
     * world is not loaded.
     */
    @Nullable
    public static Target near(EntityPlayerMP player, int dim, BlockPos around) {
        MinecraftServer server = PlayerUtil.server();
        if (SubworldManager.isBusyDim(dim)) return null;
        WorldServer world = server == null ? null : server.func_71218_a(dim);
        if (world == null) return null;
        // The Y of around is kept as the preferred height only when it lies strictly between 0 and
        // 250. Any other value falls back to a surface-then-cave search.
        BlockPos safe = findSafe(world, around, 8, around.func_177956_o() > 0 && around.func_177956_o() < 250 ? around.func_177956_o() : -1);
        // If the height-bound search fails, this retries the same 8-block radius using surface and
        // then cave scanning.
        if (safe == null) safe = findSafe(world, around, 8, -1);
        if (safe == null) safe = carveSpot(world, around);
        return new Target(dim, safe.func_177958_n() + 0.5, safe.func_177956_o(), safe.func_177952_p() + 0.5,
                player.field_70177_z, player.field_70125_A);
    }

    /**
     * Teleports the player to {@code target}. Dismounts the player, drops any
     * passengers and, when the dimension differs, goes through the
     * {@link ITeleporter} path.
     *
     * @return true if the player is now in the destination dim; false if the dim is
     *         busy or the dimension change did not happen. A failed transition
     *         leaves the player in the source world.
     */
    public static boolean teleport(EntityPlayerMP player, Target target) {
        // A busy destination is rejected only for cross-dimension moves. Teleporting within the
        // current dimension is still allowed.
        if (player.field_71093_bK != target.dim && SubworldManager.isBusyDim(target.dim)) return false;
        if (player.func_184218_aH())          player.func_184210_p();           // func_184218_aH = isRiding
        // The passenger list is copied first because dismounting each passenger changes the
        // underlying list while it is being iterated.
        for (Entity mount : new ArrayList<Entity>(player.func_184188_bt()))
            mount.func_184210_p();                                              // func_184188_bt = getPassengers
        if (player.field_71093_bK != target.dim) {
            player.changeDimension(target.dim, new FixedTeleporter(target));
            // changeDimension can return without moving the player, so success is judged by the
            // player's dimension afterwards.
            if (player.field_71093_bK != target.dim) return false;            // refused / vetoed
        }
        // Sync the client position directly, in the same dim as well as after a dimension change.
        player.field_71135_a.func_147364_a(target.x, target.y, target.z, target.yaw, target.pitch);
        // Fall distance is reset so the landing does not deal damage accumulated before the
        // teleport.
        player.field_70143_R = 0f; player.field_70159_w = 0; player.field_70181_x = 0; player.field_70179_y = 0;
        return true;
    }

    private static int topLimit(World world) {
        // In worlds whose provider reports a ceiling, the scan tops out at Y 120 to stay under it.
        // Other worlds use the build height minus 2, leaving room for the head cell.
        return world.field_73011_w.func_177495_o() ? 120 : world.func_72940_L() - 2;
    }

    /**
     * Finds a safe standing block near {@code center}. Searches outwards in
     * column rings up to {@code radius} blocks wide (solid floor, two passable
     * blocks of room).
     *
     * @param preferY if &gt; 0 each column is checked up to 8 blocks above and
     *                below this Y; set to -1 to use the surface and then caves.
     */
    @Nullable
    public static BlockPos findSafe(World world, BlockPos center, int radius, int preferY) {
        BlockPos found = searchRings(world, center, radius, preferY, false);
        // The cave pass runs only without a preferred Y, because a preferred-Y search already
        // scans vertically around that height.
        if (found == null && preferY <= 0) {
            found = searchRings(world, center, radius, preferY, true);     // second pass: try caves / subsurface
        }
        return found;
    }

    @Nullable
    private static BlockPos searchRings(World world, BlockPos center, int radius, int preferY, boolean caves) {
        for (int ring = 0; ring <= radius; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    // Only the border cells of each square ring are checked, so inner columns
                    // tested in earlier rings are not retested. For example, ring 1 visits 8
                    // columns and ring 2 visits 16.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                    // Rings are searched from the centre outward, so the first hit is the closest
                    // column by Chebyshev distance.
                    BlockPos best = safeInColumn(world, center.func_177958_n() + dx, center.func_177952_p() + dz, preferY, caves);
                    if (best != null) return best;
                }
            }
        }
        return null;
    }

    @Nullable
    private static BlockPos safeInColumn(World world, int x, int z, int preferY, boolean caves) {
        int floor = topLimit(world);
        if (preferY > 0) {
            // alternate above and below preferY, clamped to the usable height range
            for (int offset = 0; offset <= 8; offset++) {
                // Both probes are clamped. Near the limits the same Y may be tested repeatedly,
                // which only costs time.
                BlockPos up = new BlockPos(x, Math.min(floor, preferY + offset), z);
                if (isSafe(world, up)) return up;
                BlockPos down = new BlockPos(x, Math.max(1, preferY - offset), z);
                if (isSafe(world, down)) return down;
            }
            return null;
        }
        if (caves) {
            // Walk down from the top limit and take the first safe spot.
            for (int y = floor; y >= 2; y--) {
                BlockPos p = new BlockPos(x, y, z);
                if (isSafe(world, p)) return p;
            }
            return null;
        }
        // Surface only.
        if (world.field_73011_w.func_177495_o() || !world.field_73011_w.func_191066_m()) return null;
        int surf = world.func_189649_b(x, z);           // heightmap height of this column
        // A heightmap value of 0, or one above the usable limit, is ignored.
        if (surf > 0 && surf <= floor) {
            BlockPos p = new BlockPos(x, surf, z);
            if (isSafe(world, p)) return p;
        }
        return null;
    }

    /** Standing at {@code feet} = foot cell + head cell, on top of a solid floor. */
    public static boolean isSafe(World world, BlockPos feet) {
        // The feet must be at Y 1 or higher and leave room for the head cell below the world
        // height.
        if (feet.func_177956_o() < 1 || feet.func_177956_o() >= world.func_72800_K() - 1) return false;
        BlockPos floor = feet.func_177977_b();
        IBlockState f = world.func_180495_p(floor);
        Material m = f.func_185904_a();
        // A liquid floor, or one of the two excluded floor materials, is rejected before the
        // solidity test.
        if (m.func_76224_d() || m == Material.field_151581_o || m == Material.field_151570_A) return false;
        if (f.func_177230_c() == Blocks.field_189877_df) return false;          // never onto magma
        if (!f.isSideSolid(world, floor, EnumFacing.UP)) return false;
        // Both the foot cell and the head cell must be free for a two-block-tall player.
        return passable(world, feet) && passable(world, feet.func_177984_a());
    }

    private static boolean passable(World world, BlockPos pos) {
        IBlockState s = world.func_180495_p(pos);
        Material m = s.func_185904_a();
        if (m.func_76224_d()) return false;                                     // water / lava
        if (m == Material.field_151581_o || m == Material.field_151567_E)
            return false;                                                       // fire / portal
        if (m == Material.field_151569_G || m == Material.field_151570_A)
            return false;                                                       // web / cactus
        return !m.func_76230_c();                                               // solid blocks
    }

    /**
     * Last-resort fallback when no safe spot was found. Clears the foot and head
     * cells at {@code around}, places cobblestone below if the floor is not solid,
     * and returns the foot cell.
     */
    private static BlockPos carveSpot(World world, BlockPos around) {
        // Y is clamped to the range 5 through topLimit. A non-positive Y at around defaults to 64.
        // For example, around Y -3 becomes 64, and Y 300 in a ceilinged world becomes 120.
        int y = Math.max(5, Math.min(topLimit(world), around.func_177956_o() > 0 ? around.func_177956_o() : 64));
        BlockPos feet = new BlockPos(around.func_177958_n(), y, around.func_177952_p());
        // The foot and head cells are set to air even if they contained blocks, which destroys
        // what was there.
        world.func_175698_g(feet);
        world.func_175698_g(feet.func_177984_a());
        if (!world.func_180495_p(feet.func_177977_b()).isSideSolid(world, feet.func_177977_b(), EnumFacing.UP)) {
            world.func_175656_a(feet.func_177977_b(), Blocks.field_150347_e.func_176223_P()); // cobblestone
        }
        return feet;
    }

    /** Small obsidian landing pad at the End spawn with cleared room above. Rebuilt on every call. */
    private static void buildEndPlatform(World world, BlockPos spawn) {
        for (int dx = -2; dx <= 2; dx++)
            for (int dz = -2; dz <= 2; dz++) {
                // The floor layer at dy -1 forms a 5×5 obsidian square. The three layers above it,
                // dy 0 to 2, are cleared for headroom.
                world.func_175656_a(spawn.func_177982_a(dx, -1, dz), Blocks.field_150343_Z.func_176223_P());
                for (int dy = 0; dy < 3; dy++) world.func_175698_g(spawn.func_177982_a(dx, dy, dz));
            }
    }
}
