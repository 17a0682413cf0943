/*
 * Keeps every zone and portal in memory, keyed by a normalized name, with a per-dimension index
 * that is rebuilt after each change. load reads the regions and the per-player trigger times from
 * JSON. Create, remove and rename go through changed(), which re-normalizes, reindexes and writes
 * regions.json at once; trigger times are written only by saveIfDirty. tickPlayer, called
 * periodically, compares the regions now containing a player with the set from the previous call
 * and calls fire on new entries. fire checks access and once/cooldown timing, runs the region's
 * actions and, for portals, picks a destination and teleports.
 */
package com.drararia.region;

import com.drararia.DraraRia;
import com.drararia.activator.ActivatorManager;
import com.drararia.content.Actions;
import com.drararia.dates.AgeFilter;
import com.drararia.dates.DatesManager;
import com.drararia.role.RoleManager;
import com.drararia.script.ScriptRunner;
import com.drararia.util.ChatUtil;
import com.drararia.util.DataStore;
import com.drararia.util.JsonUtil;
import com.drararia.util.Perms;
import com.drararia.world.WorldNames;
import com.drararia.world.WorldTeleport;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

/**
 * Реестр зон и порталов: индекс по измерениям, проверки доступа,
 * срабатывание и сохранение.
 */
public final class RegionManager {

    /**
     * Holds only static state and methods, so no instances are made.
     */
    private RegionManager() {}

    /** Подключение обработчиков порталов. */
    public static void addPortalHandler(PortalHandler handler) {
        // Handlers are tried in registration order by portalInner. The copy-on-write list lets a
        // handler be added while a portal pass is iterating.
        PORTAL_HANDLERS.add(handler);
    }

    /**
     * Сопоставление измерения с тем, в котором хранятся его зоны.
     */
    public interface DimAlias {
        /**
         * Any Throwable thrown here is caught by regionDim, which then uses the real dimension.
         */
        int regionsOf(int realDim);
    }

    private static final List<PortalHandler> PORTAL_HANDLERS = new CopyOnWriteArrayList<>();

    private static @Nullable DimAlias alias;

    public static void setDimAlias(@Nullable DimAlias dimAlias) {
        alias = dimAlias;
    }

    /** Измерение, в котором лежат зоны данного; при ошибке — само измерение. */
    public static int regionDim(int dim) {
        // The field is read once into a local, so a concurrent setDimAlias(null) cannot clear it
        // between the null check and the call.
        DimAlias a = alias;
        if (a == null) return dim;
        try {
            return a.regionsOf(dim);
        } catch (Throwable ignored) {
            return dim;
        }
    }

    /**
     * Gson types for regions.json (a list of Region) and region_state.json (player UUID string,
     * then region name, then last trigger time in milliseconds).
     */
    private static final Type LIST = new TypeToken<ArrayList<Region>>() {}.getType();
    private static final Type STATE =
            new TypeToken<HashMap<String, HashMap<String, Long>>>() {}.getType();

    /**
     * Имя зоны: буквы любых алфавитов, цифры, _ и -, до 48 символов.
     */
    public static final Pattern NAME =
            Pattern.compile("^[\\p{L}0-9_\\-]{1,48}$");

    /**
     * The linked map keeps insertion order for all(), save and reindex. A renamed region is
     * removed and put again, so it moves to the end.
     */
    private static final Map<String, Region> BY_NAME = new LinkedHashMap<String, Region>();
    /**
     * Rebuilt from BY_NAME by reindex. inDim hands these lists out directly rather than copying
     * them.
     */
    private static final Map<Integer, List<Region>> BY_DIM = new HashMap<Integer, List<Region>>();

    /** Где игрок сейчас (чтобы ловить только ВХОД в зону, а не торчание в ней). */
    private static final Map<UUID, Set<String>> INSIDE = new HashMap<UUID, Set<String>>();

    /** До какого момента для игрока не срабатывают зоны. */
    private static final Map<UUID, Long> SUPPRESS = new HashMap<UUID, Long>();

    /** Кулдаун предупреждения "нет доступа": ключ uuid|зона → время. */
    private static final Map<String, Long> DENY_NOTICE = new HashMap<String, Long>();

    /**
     * Written by setLast only on non-forced triggers whose mode is not "enter". remove, rename and
     * resetState edit it in place.
     */
    private static Map<String, HashMap<String, Long>> state =
            new HashMap<String, HashMap<String, Long>>();

    /**
     * Set by changed(), which then saves immediately, so it stays true only if that write returned
     * false. saveIfDirty retries in that case.
     */
    private static boolean dirty;
    /**
     * Tracks the trigger-time map separately, because it changes on ordinary triggers without any
     * change to regions.json.
     */
    private static boolean stateDirty;

    /** Растёт при каждой загрузке и изменении набора зон. */
    public static volatile int version;

    private static File file() {
        return DataStore.file("regions.json");
    }

    private static File stateFile() {
        return DataStore.file("region_state.json");
    }

    /**
     * Entries with a null or blank name are skipped. Names are passed through key so lookups
     * match, and when two names normalize alike the later entry replaces the earlier. Clearing
     * INSIDE makes a player already standing in a region count as entering it on the next tick.
     */
    public static void load() {
        version++;
        BY_NAME.clear();
        List<Region> loaded = JsonUtil.readType(file(), LIST, new ArrayList<Region>());
        if (loaded != null) {
            for (Region r : loaded) {
                if (r == null || r.name == null || r.name.trim().isEmpty()) continue;
                r.name = key(r.name);
                r.normalize();
                BY_NAME.put(r.name, r);
            }
        }
        Map<String, HashMap<String, Long>> s =
                JsonUtil.readType(stateFile(), STATE, new HashMap<String, HashMap<String, Long>>());
        // A null result from the reader is replaced with an empty map, so later code never has to
        // check state for null.
        state = s == null ? new HashMap<String, HashMap<String, Long>>() : s;
        INSIDE.clear();
        reindex();
        dirty = false;
        stateDirty = false;
    }

    /**
     * Groups regions by r.dim. Within each list, regions keep the order they have in BY_NAME.
     */
    private static void reindex() {
        BY_DIM.clear();
        for (Region r : BY_NAME.values()) {
            List<Region> list = BY_DIM.get(r.dim);
            if (list == null) {
                list = new ArrayList<Region>();
                BY_DIM.put(r.dim, list);
            }
            list.add(r);
        }
    }

    public static void save() {
        // dirty is cleared only when the write reports success.
        if (JsonUtil.write(file(), new ArrayList<Region>(BY_NAME.values()))) dirty = false;
    }

    /** Сохраняет, если есть изменения. */
    public static void saveIfDirty() {
        if (dirty) save();
        if (stateDirty && JsonUtil.write(stateFile(), state)) stateDirty = false;
    }

    public static void changed() {
        version++;
        // Зоны изменились — сбрасываем данные чёрных дыр.
        BlackHoles.invalidate(null);
        // Every region is normalized before reindexing so that each index entry uses the current
        // values.
        for (Region r : BY_NAME.values()) r.normalize();
        reindex();
        dirty = true;
        save();
    }

    public static String key(String name) {
        // Null becomes "". For example, "  Old Mine " becomes "old_mine". Only spaces are
        // replaced, and Locale.ROOT keeps lowercasing independent of the server's locale.
        return name == null ? "" : name.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
    }

    public static @Nullable Region get(String name) {
        return BY_NAME.get(key(name));
    }

    public static List<Region> all() {
        // Returns a copy, so callers can change the list without affecting the registry.
        return new ArrayList<Region>(BY_NAME.values());
    }

    public static List<Region> all(String kind) {
        List<Region> out = new ArrayList<Region>();
        for (Region r : BY_NAME.values()) {
            // A null kind matches every region. Otherwise the match is an exact, case-sensitive
            // comparison.
            if (kind == null || kind.equals(r.kind)) out.add(r);
        }
        return out;
    }

    public static List<Region> inDim(int dim) {
        List<Region> list = BY_DIM.get(dim);
        // Иначе — зоны измерения, на которое указывает псевдоним.
        if (list == null) list = BY_DIM.get(regionDim(dim));
        return list == null ? new ArrayList<Region>() : list;
    }

    /** Все зоны/порталы, в которых стоит блок. */
    public static List<Region> at(int dim, BlockPos pos) {
        List<Region> out = new ArrayList<Region>();
        for (Region r : inDim(dim)) {
            // Tests the block centre: block (3, 64, -2) is checked as (3.5, 64.5, -1.5).
            if (r.contains(pos.func_177958_n() + 0.5, pos.func_177956_o() + 0.5, pos.func_177952_p() + 0.5)) out.add(r);
        }
        return out;
    }

    public static @Nullable Region create(String name, String kind, int dim,
                                          BlockPos from, BlockPos to, String creator) {
        String k = key(name);
        // Returns null when the normalized name fails NAME or is already taken. Nothing is stored
        // in that case.
        if (!NAME.matcher(k).matches() || BY_NAME.containsKey(k)) return null;
        Region r = new Region();
        r.name = k;
        r.kind = kind;
        r.setArea(dim, from, to);
        r.creator = creator == null ? "" : creator;
        r.created = System.currentTimeMillis();
        if (r.isPortal()) {
            // Портал по умолчанию срабатывает при каждом входе.
            r.activation = false;
            r.mode = "enter";
        }
        r.normalize();
        BY_NAME.put(k, r);
        changed();
        return r;
    }

    /**
     * Also drops every player's trigger time for the region. Portals whose targetPortal names it
     * then get null from get, so linkedTarget returns null.
     */
    public static boolean remove(String name) {
        Region r = BY_NAME.remove(key(name));
        if (r == null) return false;
        for (Map<String, Long> m : state.values()) {
            if (m.remove(r.name) != null) stateDirty = true;
        }
        changed();
        return true;
    }

    public static boolean rename(String oldName, String newName) {
        Region r = get(oldName);
        String k = key(newName);
        // Renaming a region to its own name fails, because the new key is already present.
        if (r == null || !NAME.matcher(k).matches() || BY_NAME.containsKey(k)) return false;
        BY_NAME.remove(r.name);
        // Moves stored trigger times to the new name, so once and cooldown limits carry over.
        for (Map<String, Long> m : state.values()) {
            Long v = m.remove(r.name);
            if (v != null) { m.put(k, v); stateDirty = true; }
        }
        for (Region other : BY_NAME.values()) {
            // Portals linked to the old name are repointed, so their links survive the rename.
            if (key(other.targetPortal).equals(r.name)) other.targetPortal = k;
        }
        r.name = k;
        BY_NAME.put(k, r);
        changed();
        return true;
    }

    /** Сбрасывает кулдаун (once/cooldown). Если указан игрок — только ему. */
    public static int resetState(String name, @Nullable UUID player) {
        String k = key(name);
        int n = 0;
        for (Map.Entry<String, HashMap<String, Long>> e : state.entrySet()) {
            // A non-null player restricts the reset to that UUID's entry. The return value counts
            // the players whose record was removed.
            if (player != null && !e.getKey().equals(player.toString())) continue;
            if (e.getValue().remove(k) != null) { n++; stateDirty = true; }
        }
        return n;
    }

    /** Забывает всё, что хранится в памяти об игроке. */
    public static void forget(UUID player) {
        BlackHoles.forget(player);
        INSIDE.remove(player);
        SUPPRESS.remove(player);
        PortalGuard.forget(player);
    }

    /** Временно отключает срабатывание зон для игрока; от секунды и дольше —
     * ещё и включает защиту порталов. */
    public static void suppress(EntityPlayerMP player, long millis) {
        // Replaces any earlier deadline, even a later one. For example, suppress(p, 1500) at time
        // t lets regions fire again from t + 1500.
        SUPPRESS.put(player.func_110124_au(), System.currentTimeMillis() + millis);
        if (millis >= 1000) PortalGuard.start(player);
    }

    public static void tickPlayer(EntityPlayerMP player) {
        UUID id = player.func_110124_au();
        // Uses the same alias fallback as inDim.
        List<Region> regions = BY_DIM.get(player.field_71093_bK);
        if (regions == null) regions = BY_DIM.get(regionDim(player.field_71093_bK));
        Set<String> previous = INSIDE.get(id);

        // Быстрый выход: в измерении нет зон и игрок ни в одной не был.
        if ((regions == null || regions.isEmpty()) && (previous == null || previous.isEmpty())) return;

        // Only enabled regions are collected, so a disabled region never counts as entered.
        Set<String> now = new HashSet<String>();
        if (regions != null) for (Region r : regions) {
            if (r.enabled && r.containsPlayer(player.field_70165_t, player.field_70163_u, player.field_70161_v)) now.add(r.name);
        }
        // INSIDE and PortalGuard are updated even while the player is suppressed. A region entered
        // during suppression therefore counts as already occupied and does not fire when
        // suppression ends.
        INSIDE.put(id, now);
        PortalGuard.observe(player, now);

        Long until = SUPPRESS.get(id);
        if (until != null) {
            if (System.currentTimeMillis() < until) return;
            // The expired deadline is dropped, so later ticks skip the time check.
            SUPPRESS.remove(id);
        }
        // On a player's first observation, or after INSIDE was cleared, every region in now counts
        // as newly entered.
        if (previous == null) previous = new HashSet<String>();

        // Зоны, которым PortalGuard разрешает сработать повторно.
        Set<String> due = PortalGuard.due(player);

        for (String name : now) {
            if (!previous.contains(name) || due.contains(name)) {
                Region r = BY_NAME.get(name);
                if (r != null) {
                    // Защита от повторного срабатывания порталов.
                    if (PortalGuard.blocks(player, r)) continue;
                    fire(player, r, false);
                }
                // После смерти или телепорта набор зон устарел.
                if (player.field_70128_L || SUPPRESS.containsKey(id)) { INSIDE.remove(id); return; }
            }
        }
    }

    /** Проходит ли игрок проверки ролей и возраста зоны. */
    public static boolean allowed(EntityPlayerMP player, Region r) {
        // Admins pass role and age checks for every region.
        if (Perms.isAdmin(player)) return true; // админу — можно всё
        // An empty roles list means no role requirement.
        if (!r.roles.isEmpty() && !RoleManager.hasAny(player, r.roles)) return false;
        AgeFilter filter = AgeFilter.parse(r.age);
        return DatesManager.checkAge(player.func_110124_au(), filter);
    }

    /** Срабатывание зоны/портала. force — без учёта режимов once/cooldown. */
    public static void fire(EntityPlayerMP player, Region r, boolean force) {
        // A denied player gets no actions and leaves no trigger time, so the region can fire later
        // once access is granted.
        if (!allowed(player, r)) {
            // Об отказе сообщаем не чаще раза в 3 секунды на зону.
            if (!r.denyMessage.isEmpty()) {
                String k = player.func_110124_au() + "|" + r.name;
                Long last = DENY_NOTICE.get(k);
                long now = System.currentTimeMillis();
                // With a 3000 ms gap, a denial notice at t suppresses repeats for that region
                // until after t + 3000.
                if (last == null || now - last > 3000) {
                    DENY_NOTICE.put(k, now);
                    Actions.message(player, r.denyMessage, r.name);
                }
            }
            return;
        }

        if (!force && !"enter".equals(r.mode)) {
            long now = System.currentTimeMillis();
            Long last = lastTrigger(player.func_110124_au(), r.name);
            // "once" fires a single time per player until resetState removes the record.
            if ("once".equals(r.mode) && last != null) return;
            // For example, with cooldownSeconds 30 and a last trigger at t, a retry at t + 20000
            // is rejected, while one at t + 30000 fires.
            if ("cooldown".equals(r.mode) && last != null && now - last < r.cooldownSeconds * 1000L) return;
            // The time is stored before any action runs, so the trigger counts even if an action
            // fails. A mode other than enter, once or cooldown still records a time but is never
            // blocked.
            setLast(player.func_110124_au(), r.name, now);
        }

        Actions.message(player, r.message, r.name);
        Actions.title(player, r.title, r.name, 10, 60, 20);
        Actions.sound(player, r.sound, 1f, 1f);
        for (String cmd : r.commands) Actions.serverCommand(cmd, player, r.name);
        if (!r.script.isEmpty()) ScriptRunner.start(player, r.script, r.name);
        if (r.activation) ActivatorManager.notifyListeners(player, r.name);
        // The portal step comes last, so messages, commands and scripts run before the teleport.
        if (r.isPortal()) portal(player, r);
    }

    private static void portal(EntityPlayerMP player, Region r) {
        // Чёрные дыры получают уведомления до и после перехода.
        BlackHoles.entering(player, r);
        try {
            portalInner(player, r);
        } finally {
            // The finally block ensures that entered follows entering even when portalInner
            // throws.
            BlackHoles.entered(player, r);
        }
    }

    private static void portalInner(EntityPlayerMP player, Region r) {
        // Сначала подключённые обработчики; первый, вернувший true, завершает обработку.
        for (PortalHandler h : PORTAL_HANDLERS) {
            try {
                if (h.handle(player, r)) return;
            } catch (Throwable t) {
                // A failing handler is logged and the next handler is tried. If none returns true,
                // the built-in target logic runs.
                DraraRia.LOG.error("Ошибка обработчика портала «{}»", r.name, t);
            }
        }
        // "portal" mode uses another portal's exit point; every other mode uses the named world.
        WorldTeleport.Target target = "portal".equals(r.targetMode) ? linkedTarget(player, r) : defaultTarget(player, r);
        // keepLook may replace the target or return null, and a null result is handled like a
        // missing target.
        target = BlackHoles.keepLook(player, r, target);
        if (target == null) {
            if (Perms.isAdmin(player)) {
                ChatUtil.actionBar(player, "&cПортал «" + r.name
                        + "» никуда не ведёт — настрой: /portal menu " + r.name);
            }
            return;
        }
        // Не даём зонам сработать сразу после телепорта.
        long ms = 1500;
        // Suppression is set before the teleport, so the destination's regions do not fire on the
        // next tick.
        suppress(player, ms);
        PortalGuard.start(player);
        // The position is recorded before the teleport, while the player is still at the source.
        WorldTeleport.rememberPosition(player);
        if (!WorldTeleport.teleport(player, target)) {
            ChatUtil.send(player, "&cНе удалось перейти через портал «" + r.name + "».");
        }
    }

    /** Цель обычного портала; null — цель не задана или такого мира нет. */
    public static @Nullable WorldTeleport.Target defaultTarget(EntityPlayerMP player, Region r) {
        // Null when no target is set, the name does not resolve, or the dimension does not exist.
        if (r.target == null || r.target.trim().isEmpty()) return null;
        Integer dim = WorldNames.resolve(r.target);
        if (dim == null || !WorldNames.exists(dim)) return null;
        if ("point".equals(r.targetMode)) {
            return new WorldTeleport.Target(dim, r.tx, r.ty, r.tz, r.tyaw, r.tpitch);
        }
        // Passes false only for "last" mode and true for every other mode.
        return WorldTeleport.pickTarget(player, dim, !"last".equals(r.targetMode));
    }

    /**
     * Точка выхода из портала {@code r} (x, y, z, yaw, pitch): от чёрной дыры,
     * заданная вручную, а иначе — за гранью зоны.
     */
    public static double[] exitPoint(Region r) {
        double[] hole = BlackHoles.exitFor(r);
        if (hole != null) return hole;
        if (r.exitSet) return new double[] { r.ex, r.ey, r.ez, r.eyaw, r.epitch };
        // The +1 puts the centre in the middle of the block span: z from 0 to 9 gives cz = 5.0.
        double cx = (r.minX + r.maxX + 1) / 2.0;
        double cz = (r.minZ + r.maxZ + 1) / 2.0;
        int sx = r.maxX - r.minX + 1;
        int sz = r.maxZ - r.minZ + 1;
        // The exit is placed 1.5 beyond the narrower side. For x 10..12 and z 0..9, sx = 3 and sz
        // = 10, giving (13.5, minY, 5.0) with yaw -90. Otherwise the exit is beyond maxZ with yaw
        // 0.
        if (sx <= sz) {
            return new double[] { r.maxX + 1.5, r.minY, cz, -90f, 0f };
        }
        return new double[] { cx, r.minY, r.maxZ + 1.5, 0f, 0f };
    }

    /** Цель связанного портала: точка выхода портала-назначения. */
    public static @Nullable WorldTeleport.Target linkedTarget(EntityPlayerMP player, Region r) {
        Region dest = get(r.targetPortal);
        // A portal linked to itself has no destination.
        if (dest == null || dest == r) return null;
        double[] p = exitPoint(dest);
        int dim = dest.dim;
        if (!WorldNames.exists(dim)) return null;
        WorldServer world = player.func_184102_h() == null ? null
                : player.func_184102_h().func_71218_a(dim);
        // Null when the player has no server reference or the server returns no world for that
        // dimension.
        if (world == null) return null;
        BlockPos pos = new BlockPos(p[0], p[1], p[2]);
        // Небезопасную точку заменяем ближайшей безопасной, кроме точного выхода.
        if (!BlackHoles.exactExit(dest) && !WorldTeleport.isSafe(world, pos)) {
            return WorldTeleport.near(player, dim, pos);
        }
        return new WorldTeleport.Target(dim, p[0], p[1], p[2], (float) p[3], (float) p[4]);
    }

    /** Какие порталы ведут в указанный. */
    public static List<Region> linkedTo(String name) {
        List<Region> out = new ArrayList<Region>();
        String k = key(name);
        for (Region r : BY_NAME.values()) {
            // Only portals in "portal" target mode count. The name comparison uses key on both
            // sides.
            if (!r.isPortal() || !"portal".equals(r.targetMode)) continue;
            if (key(r.targetPortal).equals(k)) out.add(r);
        }
        return out;
    }

    private static @Nullable Long lastTrigger(UUID player, String name) {
        Map<String, Long> m = state.get(player.toString());
        // Null means the player has no stored trigger for this region.
        return m == null ? null : m.get(name);
    }

    private static void setLast(UUID player, String name, long time) {
        HashMap<String, Long> m = state.get(player.toString());
        if (m == null) {
            m = new HashMap<String, Long>();
            state.put(player.toString(), m);
        }
        m.put(name, time);
        // Marks the trigger times for the next saveIfDirty; they are not written here.
        stateDirty = true;
    }

    /** Подключение обработчика портала. */
    public interface PortalHandler {
        /** true — портал обработан (базовый вариант дальше не вызывать). */
        boolean handle(EntityPlayerMP player, Region region);
    }
}
