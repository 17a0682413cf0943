/*
 * Keeps at most one respawn checkpoint per player, stored in memory as a UUID-string map and
 * written to checkpoints.json only after a change. touch records a new point and announces it;
 * onDeath notes the dimension the player died in; onRespawn consumes that note and teleports the
 * player to the point if it is in the same dimension and the checkpoint block still stands. load
 * must run before the other calls, and saveIfDirty should be called periodically to persist
 * changes.
 */
package com.drararia.content;

import com.drararia.init.ModRegistry;
import com.drararia.util.ChatUtil;
import com.drararia.util.DataStore;
import com.drararia.util.JsonUtil;
import com.drararia.world.WorldTeleport;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.DimensionManager;

/**
 * Чекпоинты: по игроку — одна последняя сохранённая точка возрождения,
 * в отдельном {@code checkpoints.json}. После смерти — телепорт в точку,
 * ТОЛЬКО если блок-чекпоинт на месте; пропал — обычное возрождение
 * (точка забывается).
 */
public final class Checkpoints {

    /**
     * A plain data holder for Gson: public fields with defaults, so older JSON files without name
     * still load with "" and time 0.
     */
    public static class Point {
        public int dim;
        public int x;
        public int y;
        public int z;
        public String name = "";
        public long time;
    }

    /**
     * The generic map type is captured once so Gson can rebuild HashMap<String, Point> from JSON.
     */
    private static final Type MAP = new TypeToken<HashMap<String, Point>>() {
    }.getType();

    /**
     * Keys are UUID.toString() strings, not UUIDs, so the map can be written to and read from JSON
     * as an object directly.
     */
    private static Map<String, Point> points = new HashMap<>();
    /** измерение смерти (uuid → dim) */
    private static final Map<UUID, Integer> DEATH_DIM = new HashMap<>();
    /**
     * Set by any change and cleared only after a successful write, so a failed save is retried on
     * the next saveIfDirty.
     */
    private static boolean dirty;

    private Checkpoints() {
    }

    /**
     * A missing or unreadable file leaves an empty map; the null check also covers a reader that
     * returns null.
     */
    public static void load() {
        Map<String, Point> loaded = JsonUtil.readType(
                DataStore.file("checkpoints.json"), MAP, new HashMap<String, Point>());
        points = loaded == null ? new HashMap<String, Point>() : loaded;
        dirty = false;
    }

    public static void saveIfDirty() {
        if (dirty && JsonUtil.write(DataStore.file("checkpoints.json"), points)) {
            dirty = false;
        }
    }

    @Nullable
    public static Point get(UUID player) {
        return points.get(player.toString());
    }

    /**
     * Clearing a player who has no point does not mark the data as changed.
     */
    public static boolean clear(UUID player) {
        boolean removed = points.remove(player.toString()) != null;
        dirty |= removed;
        return removed;
    }

    /** Ставит точку, если она изменилась, и сообщает об этом заголовком и звуком. */
    public static void touch(EntityPlayerMP player, BlockPos pos, String name) {
        Point current = get(player.func_110124_au());
        // Only dimension and coordinates are compared, so touching the same block again, even with
        // a different name, changes nothing and shows no title.
        if (current != null && current.dim == player.field_71093_bK && current.x == pos.func_177958_n()
                && current.y == pos.func_177956_o() && current.z == pos.func_177952_p()) {
            return;
        }
        Point p = new Point();
        p.dim = player.field_71093_bK;
        p.x = pos.func_177958_n();
        p.y = pos.func_177956_o();
        p.z = pos.func_177952_p();
        p.name = name == null ? "" : name;
        // Wall-clock milliseconds of the latest save; this class never reads the value back.
        p.time = System.currentTimeMillis();
        points.put(player.func_110124_au().toString(), p);
        dirty = true;
        // повторные касания той же точки молчат (выход раньше)
        Actions.title(player, "&a✔ Чекпоинт|&7"
                + (p.name.isEmpty() ? "точка возрождения сохранена" : p.name), null, 5, 30, 10);
        Actions.sound(player, "minecraft:entity.experience_orb.pickup", 1.0f, 0.8f);
    }

    /** запоминает измерение, в котором игрок умер */
    public static void onDeath(EntityPlayerMP player) {
        // Each death overwrites the previous entry, so only the last death counts.
        DEATH_DIM.put(player.func_110124_au(), player.field_71093_bK);
    }

    /** после возрождения — телепорт в чекпоинт, если смерть была в его измерении */
    public static void onRespawn(EntityPlayerMP player) {
        // The death entry is removed before any check, so each death can trigger at most one
        // teleport, even when the checks below fail.
        Integer deathDim = DEATH_DIM.remove(player.func_110124_au());
        Point p = get(player.func_110124_au());
        // The teleport happens only if the death and the checkpoint are in the same dimension; if
        // the player died elsewhere, the saved point is kept untouched.
        if (deathDim == null || p == null || p.dim != deathDim) {
            return;
        }
        // If the dimension's world is not loaded, the call returns without clearing the point.
        WorldServer world = DimensionManager.getWorld(p.dim);
        if (world == null) {
            return;
        }
        BlockPos pos = new BlockPos(p.x, p.y, p.z);
        // чекпоинт пропал/заменён — обычное возрождение, точка забыта
        if (world.func_180495_p(pos).func_177230_c() != ModRegistry.CHECKPOINT) {
            // Once the block is gone or replaced, the point is removed and saved at the next
            // saveIfDirty, so later deaths no longer look for it.
            clear(player.func_110124_au());
            ChatUtil.actionBar(player, "&7Чекпоинт исчез — обычное возрождение");
            return;
        }
        // The target is the block centre (+0.5) and slightly above its floor (+0.1); field_70177_z
        // and field_70125_A are passed through unchanged from the player.
        WorldTeleport.teleport(player,
                new WorldTeleport.Target(p.dim, p.x + 0.5, p.y + 0.1, p.z + 0.5,
                        player.field_70177_z, player.field_70125_A));
    }
}
