/*
 * Runs the server side of special portals (black holes and monoliths). A tick loop pulls nearby
 * players toward black holes. It also streams each player a catalogue of portals, compressed block
 * snapshots of the world behind each portal and lists of the entities there. A teleport through a
 * special portal runs in a fixed order: entering records the player's motion, exitFor computes the
 * arrival point and rotation during the teleport, and entered reapplies the rotated motion.
 * Snapshots are cached per region name in PREVIEWS, and SENT records per player what was already
 * delivered, so unchanged data is not resent.
 */
package com.drararia.region;

import com.drararia.DraraRia;
import com.drararia.init.ModSounds;
import com.drararia.network.PacketHandler;
import com.drararia.network.packet.PacketBlackHole;
import com.drararia.subworld.Subworld;
import com.drararia.subworld.SubworldDim;
import com.drararia.subworld.SubworldRegistry;
import com.drararia.util.PlayerUtil;
import com.drararia.world.WorldNames;
import com.drararia.world.WorldTeleport;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.annotation.Nullable;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityAgeable;
import net.minecraft.entity.EntityList;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.inventory.EntityEquipmentSlot;
import net.minecraft.item.ItemStack;
import net.minecraft.network.play.server.SPacketEntityVelocity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.EnumSkyBlock;
import net.minecraft.world.WorldServer;
import net.minecraft.world.biome.Biome;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.gen.ChunkProviderServer;
import net.minecraftforge.common.DimensionManager;

/**
 * Особые порталы (чёрные дыры и монолиты): затягивание, перенос инерции при
 * проходе, точка выхода и предпросмотр мира за порталом для клиентов.
 */
public final class BlackHoles {

    /** Магия пакета предпросмотра. */
    public static final int PREVIEW_MAGIC = -334823422;

    /** Собранный снимок вида за порталом. */
    private static final class Cached {
        int version;
        long built;
        int radius;
        List<PacketBlackHole> parts;
        /** [dim, x, y, z] точки обзора. */
        double[] eye;
    }

    /** Что зрители уже знают: каталог + версия параметров + снимки. */
    private static final class Sent {
        int dim = Integer.MIN_VALUE;
        int listVersion = -1;
        int fxVersion = -1;
        final Map<String, Integer> previews = new HashMap<String, Integer>();
    }

    /**
     * Keyed by region name; entries persist until invalidate removes them or the next rebuild
     * overwrites them.
     */
    private static final Map<String, Cached> PREVIEWS = new HashMap<String, Cached>();
    /**
     * Keyed by player UUID; forget removes an entry, so that player's next sync resends
     * everything.
     */
    private static final Map<UUID, Sent> SENT = new HashMap<UUID, Sent>();

    /** Вход игрока через особый портал. */
    private static final class Entering {
        EntityPlayerMP player;
        Region src;
        /** Скорость игрока в момент входа. */
        double[] motion;
        /** Поворот на выходе, в четвертях круга. */
        int turn;
    }

    /** Вход через особый портал, идущий на этом потоке. */
    private static final ThreadLocal<Entering> ENTERING = new ThreadLocal<Entering>();

    /** Входы, ждущие завершения телепорта, по игроку. */
    private static final Map<UUID, Entering> AFTER = new HashMap<UUID, Entering>();

    /**
     * Counts calls to tick(); the modulo checks there use it to spread work across ticks.
     */
    private static int tick;
    private static int previewVersion;

    private BlackHoles() {
    }

    /**
     * Stores the record both thread-locally and by player UUID. exitFor reads the first, later on
     * the same thread, and fills in turn. entered reads the second once the teleport finishes. For
     * a region that is not special, nothing is stored.
     */
    static void entering(EntityPlayerMP player, Region r) {
        if (!r.isSpecial()) {
            return;
        }
        Entering e = new Entering();
        e.player = player;
        e.src = r;
        e.motion = new double[]{player.field_70159_w, player.field_70181_x, player.field_70179_y};
        ENTERING.set(e);
        AFTER.put(player.func_110124_au(), e);
        if (HoleParams.flag(r, HoleParams.SOUNDS)) {
            ModSounds.play(player,
                    ModSounds.PORTAL_WHOOSH,
                    1.0f, r.isMonolith() ? 1.3f : 0.9f);
        }
    }

    /**
     * The thread-local is always cleared, even when no record exists. Otherwise a stale entry
     * would make a later ordinary teleport on this thread use a special-portal exit.
     */
    static void entered(EntityPlayerMP player, Region r) {
        ENTERING.remove();
        Entering e = AFTER.remove(player.func_110124_au());
        if (e == null || !r.isSpecial()) {
            return;
        }
        // turn was set by exitFor; if exitFor never ran, it stays 0 and the motion is reapplied
        // unrotated.
        double[] m = rotate(e.motion, e.turn);
        player.field_70159_w = m[0];
        // вне монолита падение вниз гасится
        player.field_70181_x = r.isMonolith() ? m[1] : Math.max(m[1], 0.0);
        player.field_70179_y = m[2];
        // The new velocity is sent explicitly so the client applies it immediately instead of
        // keeping its own.
        player.field_71135_a.func_147359_a(new SPacketEntityVelocity(player));
    }

    /** Вектор на `turn` четвертей круга ВОКРУГ Y. */
    static double[] rotate(double[] v, int turn) {
        double x = v[0];
        double z = v[2];
        for (int i = 0; i < ((turn % 4) + 4) % 4; i++) {
            double nx = -z;
            double nz = x;
            x = nx;
            z = nz;
        }
        return new double[]{x, v[1], z};
    }

    /** Поворот в четвертях круга от портала-источника к порталу-цели. */
    public static int turnFor(Region src, @Nullable Region dest) {
        int set = (int) Math.round(HoleParams.get(src, HoleParams.TURN));
        if (set >= 1 && set <= 4) {
            return set - 1;
        }
        if (dest == null || !src.isMonolith() || !dest.isMonolith()) {
            return 0;
        }
        int a = src.planeAxis();
        int b = dest.planeAxis();
        if (a == 1 || b == 1 || a == b) {
            return 0;
        }
        return a == 0 ? 1 : 3;
    }

    /**
     * Unit normal of a portal plane: 0 maps to X, 1 to Y, any other value to Z.
     */
    private static double[] normal(int axis) {
        return axis == 0 ? new double[]{1, 0, 0}
                : axis == 1 ? new double[]{0, 1, 0} : new double[]{0, 0, 1};
    }

    /**
     * Точка выхода {x, y, z, yaw, pitch} для входа, идущего на этом потоке,
     * или null.
     */
    @Nullable
    static double[] exitFor(Region dest) {
        Entering e = ENTERING.get();
        if (e == null || !dest.isSpecial()) {
            return null;
        }
        EntityPlayerMP p = e.player;
        if (dest.isBlackHole()) {
            double yaw = Math.toRadians(p.field_70177_z);
            double dx = -Math.sin(yaw);
            double dz = Math.cos(yaw);
            double out = dest.holeRadius() + 3.5;
            return new double[]{
                    dest.centerX() + dx * out, dest.centerY() - 1.0,
                    dest.centerZ() + dz * out, p.field_70177_z, p.field_70125_A};
        }
        // Stores the turn on the shared record so entered can rotate the velocity by the same
        // amount.
        int turn = e.src.isMonolith() ? turnFor(e.src, dest) : 0;
        e.turn = turn;
        double cx = dest.centerX();
        double cy = dest.centerY();
        double cz = dest.centerZ();
        // A monolith source keeps the player's offset from its centre. Any other source places the
        // player at the destination's bottom edge, or at its centre height when the destination
        // plane is horizontal.
        double[] rel = e.src.isMonolith()
                ? rotate(new double[]{p.field_70165_t - e.src.centerX(),
                        p.field_70163_u - e.src.centerY(), p.field_70161_v - e.src.centerZ()}, turn)
                : new double[]{0, dest.planeAxis() == 1 ? 0 : dest.minY - cy, 0};
        int axis = dest.planeAxis();
        double[] n = normal(axis);
        double[] dir = e.motion;
        double[] srcN = e.src.isMonolith() ? normal(e.src.planeAxis()) : null;
        // The look direction is used when the source is not a monolith, or when the motion is
        // almost parallel to the source plane (dot product below 0.01).
        if (srcN == null || Math.abs(dir[0] * srcN[0] + dir[1] * srcN[1]
                + dir[2] * srcN[2]) < 0.01) {
            // скорость не пересекает плоскость источника — берём направление взгляда
            Vec look = Vec.look(p.field_70177_z, p.field_70125_A);
            dir = new double[]{look.x, look.y, look.z};
        }
        double[] rd = rotate(dir, turn);
        // с какой стороны плоскости цели выйти
        double side = rd[0] * n[0] + rd[1] * n[1] + rd[2] * n[2] >= 0 ? 1 : -1;
        // The 0.3 margins keep the player inside the portal's side edges, and the 1.8 limit leaves
        // headroom below the top edge.
        double[] half = dest.planeHalf();
        double x = rel[0]; double y = rel[1]; double z = rel[2];
        if (axis == 0) {
            x = 0;
            z = clamp(z, -half[0] + 0.3, half[0] - 0.3);
            y = clamp(y, -half[1], half[1] - 1.8);
        } else if (axis == 2) {
            z = 0;
            x = clamp(x, -half[0] + 0.3, half[0] - 0.3);
            y = clamp(y, -half[1], half[1] - 1.8);
        } else {
            y = 0;
            x = clamp(x, -half[0] + 0.3, half[0] - 0.3);
            z = clamp(z, -half[1] + 0.3, half[1] - 0.3);
        }
        double px = cx + x;
        double py = cy + y;
        double pz = cz + z;
        if (axis == 1) {
            // горизонтальная плоскость: под ней или над ней
            py = side < 0 ? cy - 0.5 - 1.85 : cy + 0.55;
        } else {
            // на блок в сторону от плоскости
            px += n[0] * side * 1.0;
            pz += n[2] * side * 1.0;
        }
        // The yaw gains 90 degrees per quarter turn, so the view rotates together with the
        // position and velocity.
        return new double[]{px, py, pz, p.field_70177_z + 90.0f * turn,
                p.field_70125_A};
    }

    /**
     * True only between entering and entered on the same thread, and only for a special
     * destination.
     */
    static boolean exactExit(Region dest) {
        return ENTERING.get() != null && dest.isSpecial();
    }

    /**
     * When the range is inverted because the portal is narrower than the margins, the midpoint is
     * returned. For example, half 0.2 gives lo 0.1 and hi -0.1, so the result is 0.
     */
    private static double clamp(double v, double lo, double hi) {
        return hi < lo ? (lo + hi) / 2.0 : Math.max(lo, Math.min(hi, v));
    }

    /** Для особых порталов не в режиме "portal" сохраняет взгляд игрока. */
    @Nullable
    static WorldTeleport.Target keepLook(EntityPlayerMP player, Region r,
                                         @Nullable WorldTeleport.Target t) {
        // Only the yaw and pitch are replaced; the target's dimension and coordinates pass through
        // unchanged.
        if (t == null || !r.isSpecial() || "portal".equals(r.targetMode)) {
            return t;
        }
        return new WorldTeleport.Target(t.dim, t.x, t.y, t.z,
                player.field_70177_z, player.field_70125_A);
    }

    private static final class Vec {
        final double x;
        final double y;
        final double z;

        Vec(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        /** Вектор взгляда по yaw и pitch. */
        static Vec look(float yaw, float pitch) {
            // Converts degrees to radians and returns a unit vector; pitch 0 gives y 0, and
            // negative pitch gives a positive y.
            double f = Math.cos(-yaw * 0.017453292 - 3.141592653589793);
            double f1 = Math.sin(-yaw * 0.017453292 - 3.141592653589793);
            double f2 = -Math.cos(-pitch * 0.017453292);
            double f3 = Math.sin(-pitch * 0.017453292);
            return new Vec(f1 * f2, f3, f * f2);
        }
    }

    /* ========================= ТАКТ СЕРВЕРА ========================= */

    public static void tick() {
        tick++;
        try {
            // Any throwable is caught once around the whole loop, so an error skips the remaining
            // players for that tick instead of propagating.
            for (EntityPlayerMP p : PlayerUtil.allOnline()) {
                List<Region> holes = specialsFor(p.field_71093_bK);
                // Pulling is skipped for players excluded by the spectator check or paused by
                // PortalGuard, but those players still receive sync and entity updates.
                if (!holes.isEmpty() && !p.func_175149_v()
                        && !PortalGuard.isPaused(p)) {
                    pull(p, holes);
                }
                // Catalogue and snapshot sync runs every 10 ticks; entity lists run every 4 ticks,
                // and only for players whose dimension has special regions.
                if (tick % 10 == 0) {
                    sync(p, holes);
                }
                if (tick % 4 == 0 && !holes.isEmpty()) {
                    entities(p, holes);
                }
            }
        } catch (Throwable t) {
            DraraRia.LOG.error("Особые порталы: ошибка", t);
        }
    }

    /** Включённые особые регионы измерения. */
    private static List<Region> specialsFor(int dim) {
        List<Region> out = new ArrayList<Region>();
        // The player's dimension is mapped through regionDim before the lookup, so regions are
        // found by that mapped dimension.
        int rd = RegionManager.regionDim(dim);
        for (Region r : RegionManager.inDim(rd)) {
            if (r.enabled && r.isSpecial()) {
                out.add(r);
            }
        }
        return out;
    }

    /**
     * The pull scales linearly from full strength at the centre to zero at reach = holeRadius + 3.
     * For example, with power 100, radius 2 and distance 2.5, s = 0.035 * 1 * (1 - 2.5 / 5) =
     * 0.0175. Players within 0.3 blocks are left alone, which avoids dividing by a near-zero
     * distance.
     */
    private static void pull(EntityPlayerMP p, List<Region> holes) {
        for (Region r : holes) {
            if (!r.isBlackHole() || !HoleParams.flag(r, HoleParams.PULL)) {
                continue;
            }
            double power = HoleParams.get(r, HoleParams.PULL_POWER) / 100.0;
            double R = r.holeRadius();
            double dx = r.centerX() - p.field_70165_t;
            // The vertical target is measured from 0.9 above the player's feet, and the vertical
            // push is scaled by 0.6.
            double dy = r.centerY() - (p.field_70163_u + 0.9);
            double dz = r.centerZ() - p.field_70161_v;
            double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
            double reach = R + 3.0;
            if (d < 0.3 || d > reach || power <= 0.0) {
                continue;
            }
            double s = 0.035 * power * (1.0 - d / reach);
            p.field_70159_w += dx / d * s;
            p.field_70181_x += dy / d * s * 0.6;
            p.field_70179_y += dz / d * s;
            p.field_70133_I = true;
        }
    }

    /**
     * When the dimension, the region list version or the parameter version changes, the whole
     * catalogue is resent and the per-player snapshot record is cleared. That forces every nearby
     * snapshot to be sent again.
     */
    private static void sync(EntityPlayerMP p, List<Region> holes) {
        Sent sent = SENT.get(p.func_110124_au());
        if (sent == null) {
            sent = new Sent();
            SENT.put(p.func_110124_au(), sent);
        }
        if (sent.dim != p.field_71093_bK || sent.listVersion != RegionManager.version
                || sent.fxVersion != HoleParams.version) {
            sent.dim = p.field_71093_bK;
            sent.listVersion = RegionManager.version;
            sent.fxVersion = HoleParams.version;
            sent.previews.clear();
            PacketBlackHole list = new PacketBlackHole();
            list.op = 0;
            list.dim = p.field_71093_bK;
            for (Region r : holes) {
                list.holes.add(describe(r));
            }
            PacketHandler.sendTo(list, p);
        }
        // Snapshots go only to players within 96 blocks horizontally of a region whose INSIDE
        // parameter is 0. Each region is sent only when its cached version differs from the one
        // recorded for that player.
        for (Region r : holes) {
            double dx = r.centerX() - p.field_70165_t;
            double dz = r.centerZ() - p.field_70161_v;
            if (dx * dx + dz * dz > 96.0 * 96.0) {
                continue;
            }
            if (HoleParams.get(r, HoleParams.INSIDE) != 0) {
                continue;
            }
            Cached c = preview(r);
            if (c == null) {
                continue;
            }
            Integer v = sent.previews.get(r.name);
            if (v != null && v == c.version) {
                continue; // этот снимок клиент уже получил
            }
            // The version is recorded before the parts are sent, so a failed send is not retried
            // until the snapshot is rebuilt.
            sent.previews.put(r.name, c.version);
            for (PacketBlackHole part : c.parts) {
                PacketHandler.sendTo(part, p);
            }
        }
    }

    /**
     * kind is 1 for a monolith and 0 otherwise. A negative plane axis is sent as 0. The turn is
     * computed toward the target portal only in "portal" target mode, which gives turnFor a null
     * destination otherwise.
     */
    private static PacketBlackHole.Hole describe(Region r) {
        PacketBlackHole.Hole h = new PacketBlackHole.Hole();
        h.name = r.name;
        h.kind = r.isMonolith() ? 1 : 0;
        h.x = r.centerX();
        h.y = r.centerY();
        h.z = r.centerZ();
        h.radius = (float) r.holeRadius();
        if (r.isMonolith()) {
            h.axis = Math.max(0, r.planeAxis());
            double[] half = r.planeHalf();
            h.halfU = (float) half[0];
            h.halfV = (float) half[1];
            h.turn = turnFor(r,
                    "portal".equals(r.targetMode) ? RegionManager.get(r.targetPortal) : null);
        }
        h.hasView = destination(r) != null;
        h.params = HoleParams.resolve(r);
        return h;
    }

    public static void forget(UUID player) {
        SENT.remove(player);
        AFTER.remove(player);
    }

    /** Сбрасывает снимки: все или одного региона. */
    public static void invalidate(@Nullable String name) {
        if (name == null) {
            PREVIEWS.clear();
        } else {
            PREVIEWS.remove(name);
        }
    }

    /* ========================= МИР ИЗ ТОЙ СТОРОНЫ ========================= */

    /** [dim, x, y, z] точки обзора за порталом — или null, если её не найти. */
    @Nullable
    static double[] destination(Region r) {
        // In "portal" mode, a special destination is viewed from its centre, and any other
        // destination from its exit point raised 1.6 blocks. A missing portal or a self-link gives
        // no view.
        if ("portal".equals(r.targetMode)) {
            Region dest = RegionManager.get(r.targetPortal);
            if (dest == null || dest == r) {
                return null;
            }
            if (dest.isSpecial()) {
                return new double[]{dest.dim, dest.centerX(), dest.centerY(), dest.centerZ()};
            }
            double[] e = RegionManager.exitPoint(dest);
            return new double[]{dest.dim, e[0], e[1] + 1.6, e[2]};
        }
        // An unknown world name falls back to a subworld dimension: the "template" instance for
        // per-owner subworlds, "shared" otherwise. "point" mode uses the region's own coordinates;
        // any other mode uses the world's spawn, moved to the block centre and raised 1.6.
        Integer dim = WorldNames.resolve(r.target);
        if (dim == null) {
            Subworld sw = SubworldRegistry.get(r.target);
            if (sw == null) {
                return null;
            }
            SubworldDim d = SubworldRegistry.find(sw.id, sw.perOwner() ? "template" : "shared");
            if (d == null) {
                return null;
            }
            dim = d.dim;
        }
        if ("point".equals(r.targetMode)) {
            return new double[]{dim, r.tx, r.ty + 1.6, r.tz};
        }
        WorldServer w = DimensionManager.getWorld(dim);
        if (w == null) {
            return null;
        }
        BlockPos spawn = w.func_175672_r(w.func_175694_M());
        return new double[]{dim, spawn.func_177958_n() + 0.5, spawn.func_177956_o() + 1.6,
                spawn.func_177952_p() + 0.5};
    }

    /** Снимок вида за порталом; пересобирается раз в VIEW_REFRESH секунд. */
    @Nullable
    private static Cached preview(Region r) {
        Cached c = PREVIEWS.get(r.name);
        long now = System.currentTimeMillis();
        int radius = (int) HoleParams.get(r, HoleParams.VIEW_RADIUS);
        long refresh = (long) HoleParams.get(r, HoleParams.VIEW_REFRESH) * 1000L;
        if (c != null && c.radius == radius && now - c.built < refresh) {
            return c;
        }
        double[] dest = destination(r);
        if (dest == null) {
            return c;
        }
        int destDim = (int) dest[0];
        WorldServer w = DimensionManager.getWorld(destDim);
        boolean raised = false;
        if (w == null) {
            // мир не загружен — пробуем поднять его
            raised = true;
            try {
                if (DimensionManager.isDimensionRegistered(destDim)) {
                    DimensionManager.initDimension(destDim);
                    w = DimensionManager.getWorld(destDim);
                }
            } catch (Throwable t) {
                DraraRia.LOG.debug("Портал {}: мир {} не загрузился для вида: {}",
                        r.name, destDim, t.toString());
            }
            // When the world cannot be loaded, built is moved forward, so the next attempt waits
            // one full refresh period instead of running every sync.
            if (w == null) {
                if (c != null) {
                    c.built = now;
                }
                return c;
            }
        }
        // The finally block runs after both success and an IOException, so chunks loaded here are
        // always considered for unloading.
        List<Chunk> loadedForView = loadArea(w, dest, radius);
        byte[] payload;
        try {
            payload = sample(w, dest, radius);
        } catch (IOException e) {
            return c;
        } finally {
            // выгружаем догруженные чанки, которые не нужны игрокам
            for (Chunk ch : loadedForView) {
                if (!w.func_184164_w().func_152621_a(ch.field_76635_g, ch.field_76647_h)) {
                    w.func_72863_F().func_189549_a(ch);
                }
            }
        }
        // The counter is shared by all regions, so each rebuild gets a version no earlier snapshot
        // has. That version is what makes sync resend it.
        int version = ++previewVersion;
        List<PacketBlackHole> parts = new ArrayList<PacketBlackHole>();
        // The payload is split into slices of at most 491520 bytes, rounded up and always at least
        // one. For example, 1,000,000 bytes makes 3 parts, the last holding 17,120 bytes.
        int total = Math.max(1, (payload.length + 491520 - 1)
                / 491520);
        for (int i = 0; i < total; i++) {
            PacketBlackHole p = new PacketBlackHole();
            p.op = 1;
            p.name = r.name;
            p.version = version;
            p.part = i;
            p.parts = total;
            int from = i * 491520;
            p.data = Arrays.copyOfRange(payload, from,
                    Math.min(payload.length, from + 491520));
            parts.add(p);
        }
        if (c == null) {
            c = new Cached();
            PREVIEWS.put(r.name, c);
        }
        c.version = version;
        // после подъёма мира следующая пересборка — не раньше чем через минуту
        c.built = raised ? now + Math.max(0, 60_000 - refresh) : now;
        c.radius = radius;
        c.parts = parts;
        c.eye = dest;
        return c;
    }

    /**
     * Догружает с диска чанки области обзора, которые существуют, но не
     * загружены; возвращает догруженные.
     */
    private static List<Chunk> loadArea(WorldServer w, double[] dest, int s) {
        List<Chunk> out = new ArrayList<Chunk>();
        int x0 = ((int) Math.floor(dest[1]) - s) >> 4;
        int x1 = ((int) Math.floor(dest[1]) + s) >> 4;
        int z0 = ((int) Math.floor(dest[3]) - s) >> 4;
        int z1 = ((int) Math.floor(dest[3]) + s) >> 4;
        ChunkProviderServer cp = w.func_72863_F();
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                try {
                    if (cp.func_186026_b(x, z) == null && cp.func_191062_e(x, z)) {
                        Chunk ch = cp.func_186028_c(x, z);
                        if (ch != null) {
                            out.add(ch);
                        }
                    }
                } catch (Throwable ignored) {
                    // чанк не загрузился — обходимся без него
                }
            }
        }
        return out;
    }

    /**
     * Сжатый снимок куба блоков вокруг точки обзора: палитра, блоки, свет,
     * биомы.
     */
    private static byte[] sample(WorldServer w, double[] dest, int s) throws IOException {
        // The cube has side 2s + 1 and is indexed (x * size + y) * size + z; n grows as the cube
        // of size. Whether a column is loaded is checked once per column at height 64.
        int size = s * 2 + 1;
        double eyeX = dest[1];
        double eyeY = dest[2];
        double eyeZ = dest[3];
        int bx = (int) Math.floor(eyeX) - s;
        int by = (int) Math.floor(eyeY) - s;
        int bz = (int) Math.floor(eyeZ) - s;
        int n = size * size * size;
        IBlockState[] states = new IBlockState[n];
        boolean[] opaque = new boolean[n];
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        boolean[] loaded = new boolean[size * size];
        for (int x = 0; x < size; x++) {
            for (int z = 0; z < size; z++) {
                m.func_181079_c(bx + x, 64, bz + z);
                loaded[x * size + z] = w.func_175667_e(m);
            }
        }
        IBlockState air = Blocks.field_150350_a.func_176223_P();
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                int wy = by + y;
                for (int z = 0; z < size; z++) {
                    int i = (x * size + y) * size + z;
                    IBlockState st = air;
                    // Cells below 0 or from 256 up, and cells in unloaded columns, are read as air
                    // without touching the world.
                    if (wy >= 0 && wy < 256 && loaded[x * size + z]) {
                        m.func_181079_c(bx + x, wy, bz + z);
                        st = w.func_180495_p(m);
                    }
                    states[i] = st;
                    opaque[i] = st.func_185914_p() && st.func_185917_h();
                }
            }
        }
        // Palette index 0 is air and index 1 is stone. Every other block state gets the next index
        // the first time it appears, and its id is written in that order.
        Map<Integer, Integer> palette = new HashMap<Integer, Integer>();
        List<Integer> ids = new ArrayList<Integer>();
        ids.add(0); // воздух — всегда индекс 0
        ids.add(Block.func_176210_f(Blocks.field_150348_b.func_176223_P())); // камень — индекс 1
        short[] blocks = new short[n];
        byte[] light = new byte[n];
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                for (int z = 0; z < size; z++) {
                    int i = (x * size + y) * size + z;
                    IBlockState st = states[i];
                    // An opaque block with opaque neighbours on all six sides is written as index
                    // 1, so hidden blocks add no palette entries.
                    if (st.func_185904_a() == Material.field_151579_a) {
                        blocks[i] = 0;
                    } else if (opaque[i] && closed(opaque, size, x, y, z)) {
                        // скрытый блок не виден — пишем камнем
                        blocks[i] = 1;
                    } else {
                        int id = Block.func_176210_f(st);
                        Integer idx = palette.get(id);
                        if (idx == null) {
                            idx = ids.size();
                            ids.add(id);
                            palette.put(id, idx);
                        }
                        blocks[i] = (short) (int) idx;
                    }
                    if (!opaque[i] && loaded[x * size + z]) {
                        m.func_181079_c(bx + x, by + y, bz + z);
                        int sky = (by + y) >= 256 ? 15
                                : (by + y) < 0 ? 0
                                : w.func_175642_b(EnumSkyBlock.SKY, m);
                        int blk = (by + y) >= 0 && (by + y) < 256
                                ? w.func_175642_b(EnumSkyBlock.BLOCK, m)
                                : 0;
                        // Sky light goes in the high nibble and block light in the low one; for
                        // example, sky 15 and block 3 give 0xF3. Opaque cells in loaded columns
                        // keep light 0.
                        light[i] = (byte) (((sky & 0xF) << 4) | (blk & 0xF));
                    } else if (!loaded[x * size + z]) {
                        // незагруженная колонна: полный небесный свет
                        light[i] = (byte) 0xF0;
                    }
                }
            }
        }
        // One biome byte per column, read at height 64 like the loaded check.
        byte[] biomes = new byte[size * size];
        for (int x = 0; x < size; x++) {
            for (int z = 0; z < size; z++) {
                if (loaded[x * size + z]) {
                    m.func_181079_c(bx + x, 64, bz + z);
                    biomes[x * size + z] = (byte) Biome.func_185362_a(w.func_180494_b(m));
                } else {
                    biomes[x * size + z] = 1; // равнины
                }
            }
        }

        // The write order below is the payload format: magic, size, cube-corner offset from the
        // eye, background colour, a world flag, palette count and ids, one short per cell, the
        // light bytes, then the biome bytes. All of it is deflated at the fastest level.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(65536);
        Deflater def = new Deflater(
                Deflater.BEST_SPEED);
        DataOutputStream out = new DataOutputStream(
                new DeflaterOutputStream(bytes, def, 65536));
        out.writeInt(PREVIEW_MAGIC);
        out.writeInt(size);
        out.writeFloat((float) (bx - eyeX));
        out.writeFloat((float) (by - eyeY));
        out.writeFloat((float) (bz - eyeZ));
        // цвет фона вида
        int dim = (int) dest[0];
        // The background colour depends on the dimension: one fixed value each for -1 and 1, and
        // otherwise a value chosen by the world's func_72935_r check.
        out.writeInt(dim == -1 ? 0x2A0606
                : dim == 1 ? 0x0D0A14
                : (w.func_72935_r() ? 0x78A7FF : 0x0A0E22));
        out.writeBoolean(w.field_73011_w.func_191066_m());
        out.writeInt(ids.size());
        for (int id : ids) {
            out.writeInt(id);
        }
        for (short b : blocks) {
            out.writeShort(b);
        }
        out.write(light);
        out.write(biomes);
        // Closing flushes the deflater stream before the bytes are read; end() then releases the
        // Deflater's native resources.
        out.close();
        def.end();
        return bytes.toByteArray();
    }

    /** Блок окружён непрозрачными со всех сторон. */
    private static boolean closed(boolean[] opaque, int size, int x, int y, int z) {
        return op(opaque, size, x + 1, y, z) && op(opaque, size, x - 1, y, z)
                && op(opaque, size, x, y + 1, z) && op(opaque, size, x, y - 1, z)
                && op(opaque, size, x, y, z + 1) && op(opaque, size, x, y, z - 1);
    }

    /**
     * Cells outside the cube count as opaque, so a solid block on the cube's edge can still be
     * collapsed to stone.
     */
    private static boolean op(boolean[] opaque, int size, int x, int y, int z) {
        if (x < 0 || y < 0 || z < 0 || x >= size || y >= size || z >= size) {
            return true; // вне куба считается непрозрачным
        }
        return opaque[(x * size + y) * size + z];
    }

    /* ========================= СУЩНОСТИ ========================= */

    /** Отправляет игроку сущности вокруг точки обзора портала. */
    private static void entities(EntityPlayerMP p, List<Region> holes) {
        // Uses the cached snapshot's eye and radius, so entities are listed only for regions whose
        // snapshot exists. This applies only to players within 64 blocks in 3D of a region with
        // ENTITIES on and INSIDE at 0.
        for (Region r : holes) {
            if (!HoleParams.flag(r, HoleParams.ENTITIES)
                    || HoleParams.get(r, HoleParams.INSIDE) != 0) {
                continue;
            }
            double dx = r.centerX() - p.field_70165_t;
            double dy = r.centerY() - p.field_70163_u;
            double dz = r.centerZ() - p.field_70161_v;
            if (dx * dx + dy * dy + dz * dz > 64.0 * 64.0) {
                continue;
            }
            Cached c = PREVIEWS.get(r.name);
            if (c == null || c.eye == null) {
                continue;
            }
            WorldServer w = DimensionManager.getWorld((int) c.eye[0]);
            if (w == null) {
                continue;
            }
            double R = c.radius;
            AxisAlignedBB box = new AxisAlignedBB(
                    c.eye[1] - R, c.eye[2] - R, c.eye[3] - R,
                    c.eye[1] + R, c.eye[2] + R, c.eye[3] + R);
            PacketBlackHole pkt = new PacketBlackHole();
            pkt.op = 2;
            pkt.name = r.name;
            for (Entity e : w.func_72872_a(Entity.class, box)) {
                // At most 48 entities go into one packet; the rest in the box are dropped for this
                // update.
                if (pkt.ents.size() >= 48) {
                    break;
                }
                if (e == p || e.func_82150_aj()) {
                    continue;
                }
                if (e instanceof EntityPlayer && ((EntityPlayer) e).func_175149_v()) {
                    continue;
                }
                PacketBlackHole.Ent out = new PacketBlackHole.Ent();
                out.id = e.func_145782_y();
                // kind is 0 for players (sent with UUID and name), 2 for dropped items (sent with
                // a copy of their stack) and 1 for other entities with a registered key. Entities
                // without a registered key are skipped.
                if (e instanceof EntityPlayer) {
                    out.kind = 0;
                    out.type = "player";
                    out.uuid = e.func_110124_au().toString();
                    out.name = e.func_70005_c_();
                } else if (e instanceof EntityItem) {
                    out.kind = 2;
                    out.type = "item";
                    out.gear = new ItemStack[]{((EntityItem) e).func_92059_d().func_77946_l()};
                } else {
                    ResourceLocation key = EntityList.func_191301_a(e);
                    if (key == null) {
                        continue; // тип не зарегистрирован
                    }
                    out.kind = 1;
                    out.type = key.toString();
                }
                // Positions are relative to the eye point, matching the offsets written into the
                // snapshot payload.
                out.x = (float) (e.field_70165_t - c.eye[1]);
                out.y = (float) (e.field_70163_u - c.eye[2]);
                out.z = (float) (e.field_70161_v - c.eye[3]);
                out.yaw = e.field_70177_z;
                out.pitch = e.field_70125_A;
                out.headYaw = e.func_70079_am();
                // flags packs three bits: 1 and 2 come from the entity's two checks, and 4 from
                // the EntityAgeable check.
                int flags = 0;
                if (e.func_70093_af()) {
                    flags |= 1;
                }
                if (e.func_70027_ad()) {
                    flags |= 2;
                }
                if ((Object) e instanceof EntityAgeable
                        && ((EntityAgeable) (Object) e).func_70631_g_()) {
                    flags |= 4;
                }
                out.flags = flags;
                // Living entities send a copy of every equipment slot, indexed in
                // EntityEquipmentSlot order. Items are excluded because gear already holds their
                // stack.
                if (e instanceof EntityLivingBase && out.kind != 2) {
                    EntityLivingBase l = (EntityLivingBase) e;
                    EntityEquipmentSlot[] slots = EntityEquipmentSlot.values();
                    out.gear = new ItemStack[slots.length];
                    for (int i = 0; i < slots.length; i++) {
                        out.gear[i] = l.func_184582_a(slots[i]).func_77946_l();
                    }
                }
                pkt.ents.add(out);
            }
            // The packet is sent even when no entity qualified, so the client always gets a
            // current list.
            PacketHandler.sendTo(pkt, p);
        }
    }
}
