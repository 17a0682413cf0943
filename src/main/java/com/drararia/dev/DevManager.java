package com.drararia.dev;

import com.drararia.DraraRia;
import com.drararia.claim.ClaimManager;
import com.drararia.region.Region;
import com.drararia.region.RegionManager;
import com.drararia.role.RoleManager;
import com.drararia.script.ScriptRunner;
import com.drararia.script.ScriptVars;
import com.drararia.util.DataStore;
import com.drararia.util.JsonUtil;
import com.drararia.util.Perms;
import com.drararia.util.PlayerUtil;
import com.drararia.v2.ModRegistry2;
import com.drararia.v2.V2Actions;
import com.google.gson.reflect.TypeToken;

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
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.inventory.EntityEquipmentSlot;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.math.BlockPos;

/**
 * Режим разработчика: зоны разработчика и общий реестр <b>привязок «событие → сценарий»</b>.
 *
 * <p><b>Контекст.</b> Некоторым событиям нужен уточняющий ключ — id квеста,
 * NPC, игры, имя зоны или мира. В привязке это пишется через двоеточие:
 * <code>quest_done:id</code>, <code>world_enter:nether</code>. Голое имя
 * (<code>quest_done</code>) ловит событие с <i>любым</i> контекстом.
 *
 * <p>Стандартные события ядра перечислены в {@link #BUILTIN}; событие с любым
 * другим именем тоже можно вызвать через {@link DevEvents#fire} и привязать.
 */
public final class DevManager {

    /**
     * 1 to 48 characters: any Unicode letter, digit, "_" or "-". Spaces are not allowed, which is
     * why createZone replaces them with "_" first.
     */
    public static final Pattern NAME = Pattern.compile("^[\\p{L}0-9_\\-]{1,48}$");

    private static final Type ZONES = new TypeToken<ArrayList<DevZone>>() {}.getType();
    private static final Type EVENTS = new TypeToken<LinkedHashMap<String, ArrayList<String>>>() {}.getType();
    private static final Type SEEN = new TypeToken<HashSet<String>>() {}.getType();

    /** Встроенные события ядра: {@code имя → что значит, какой контекст}. */
    public static final Map<String, String> BUILTIN = new LinkedHashMap<>();

    static {
        BUILTIN.put("join", "PlayerJoin() — игрок зашёл (после входа по паролю)");
        BUILTIN.put("first_join", "Первый вход игрока на сервер");
        BUILTIN.put("leave", "PlayerLeave() — игрок вышел");
        BUILTIN.put("respawn", "PlayerRespawn() — возродился");
        BUILTIN.put("death", "PlayerDeath() — погиб");
        BUILTIN.put("world_enter", "Вошёл в мир (контекст — имя мира: world_enter:nether)");
        BUILTIN.put("zone_enter", "Вошёл в зону разработчика (zone_enter:имя)");
        BUILTIN.put("zone_leave", "Вышел из зоны (zone_leave:имя)");
        BUILTIN.put("quest_done", "Выполнил квест (quest_done:id)");
        BUILTIN.put("game_win", "Победил в мини-игре (game_win:id)");
        BUILTIN.put("npc_talk", "Поговорил с NPC (npc_talk:id)");
        BUILTIN.put("menu", "Нажал кнопку своего меню (menu:id)");
        BUILTIN.put("logic", "Сработал блок-программа (logic:имя)");
    }

    private static final List<DevZone> ZONES_LIST = new ArrayList<>();
    private static Map<String, ArrayList<String>> events = new LinkedHashMap<>();
    private static Set<String> seen = new HashSet<>();

    private static final Set<UUID> DEV = new HashSet<>();
    /** uuid игрока → зоны, в которых он сейчас внутри (для переходов вход/выход). */
    private static final Map<UUID, Set<String>> INSIDE = new HashMap<>();
    /** Последний пересланный набор областей — чтобы не слать одно и то же каждые 2 с. */
    private static final Map<UUID, Integer> LAST_SYNC_HASH = new HashMap<>();
    private static int tick = 0;
    private static boolean seenDirty = false;

    private DevManager() {}

    // ---------------------------------------------------------------- load

    public static void load() {
        ZONES_LIST.clear();
        // Entries with no name are dropped on load, so zone() and zonesFor() can use z.name
        // without a null check.
        List<DevZone> z = JsonUtil.readType(DataStore.file("dev_zones.json"), ZONES, null);
        if (z != null) for (DevZone d : z) {
            if (d == null || d.name == null || d.name.isEmpty()) continue;
            d.normalize();
            ZONES_LIST.add(d);
        }
        Map<String, ArrayList<String>> e = JsonUtil.readType(DataStore.file("dev_events.json"), EVENTS, null);
        // If the file is missing or unreadable, loading starts from an empty map instead of
        // keeping the old bindings.
        events = e == null ? new LinkedHashMap<>() : e;
        Set<String> s = JsonUtil.readType(DataStore.file("dev_seen.json"), SEEN, null);
        seen = s == null ? new HashSet<>() : s;
        // Dev mode, zone presence and the sync cache are all reset, so after a reload every player
        // starts outside every zone.
        DEV.clear();
        INSIDE.clear();
        LAST_SYNC_HASH.clear();
        // Глобальные переменные сценариев.
        ScriptVars.load();
    }

    public static void saveZones() {
        JsonUtil.write(DataStore.file("dev_zones.json"), ZONES_LIST);
        // Зоны изменились — следующая синхронизация уйдёт всем заново.
        LAST_SYNC_HASH.clear();
    }

    public static void saveEvents() {
        JsonUtil.write(DataStore.file("dev_events.json"), events);
    }

    /** Сохранить всё грязное перед остановкой сервера. */
    public static void onStop() {
        ScriptVars.saveIfDirty();
        // seenDirty is not cleared here, unlike in tick(). This path is only meant for server
        // shutdown.
        if (seenDirty) JsonUtil.write(DataStore.file("dev_seen.json"), seen);
    }

    // ---------------------------------------------------------------- dev mode

    public static boolean isDev(EntityPlayerMP p) {
        return DEV.contains(p.func_110124_au());
    }

    public static void setDev(EntityPlayerMP p, boolean on) {
        // Only an admin can switch dev mode on; switching it off is always allowed.
        if (on && !Perms.isAdmin(p)) return;
        if (on) DEV.add(p.func_110124_au()); else DEV.remove(p.func_110124_au());
        NBTTagCompound t = new NBTTagCompound();
        t.func_74757_a("on", on);
        V2Actions.send(p, "dev", t);
        // The cache is cleared so the sync below is always sent, even if the boxes have not
        // changed.
        LAST_SYNC_HASH.remove(p.func_110124_au());
        sync(p);
    }

    /** Видит ли он зоны: режим dev или надел очки разработчика. */
    public static boolean sees(EntityPlayerMP p) {
        return DEV.contains(p.func_110124_au())
                || p.func_184582_a(EntityEquipmentSlot.HEAD).func_77973_b() == ModRegistry2.DEV_GLASSES;
    }

    // ---------------------------------------------------------------- zones

    public static List<DevZone> zones() {
        return new ArrayList<>(ZONES_LIST);
    }

    @Nullable
    public static DevZone zone(String name) {
        for (DevZone z : ZONES_LIST) if (z.name.equalsIgnoreCase(name)) return z;
        return null;
    }

    @Nullable
    public static DevZone createZone(String name, int dim, BlockPos from, BlockPos to) {
        // The name is lowercased and spaces become "_", so "Spawn Area" becomes "spawn_area".
        // Uniqueness is checked ignoring case.
        String n = name == null ? "" : name.trim().toLowerCase(java.util.Locale.ROOT).replace(' ', '_');
        if (!NAME.matcher(n).matches() || zone(n) != null) return null;
        DevZone z = new DevZone();
        z.name = n;
        // The zone's dim is stored as the raw dim passed in.
        z.dim = dim;
        z.minX = from.func_177958_n(); z.minY = from.func_177956_o(); z.minZ = from.func_177952_p();
        z.maxX = to.func_177958_n(); z.maxY = to.func_177956_o(); z.maxZ = to.func_177952_p();
        // normalize() is run after the corners are set, since from and to can come in any order.
        z.normalize();
        ZONES_LIST.add(z);
        saveZones();
        return z;
    }

    public static void removeZone(DevZone z) {
        ZONES_LIST.remove(z);
        saveZones();
    }

    /** Зона относится к этому измерению (глобальная — и к измерениям своего региона). */
    static boolean applies(DevZone z, int dim) {
        // A global zone applies in any dimension whose region dimension equals that of its dim.
        return z.global() ? RegionManager.regionDim(dim) == RegionManager.regionDim(z.dim)
                : dim == z.dim;
    }

    // ---------------------------------------------------------------- events

    public static Map<String, ArrayList<String>> bindings() {
        // Returns the live map. Changes made through it are not saved until saveEvents() is
        // called.
        return events;
    }

    /** Сценарии, привязанные к событию (может быть пусто). */
    public static List<String> bound(String event) {
        List<String> l = events.get(event);
        // When the event has a list, that stored list itself is returned; only the empty case
        // gives a new list.
        return l == null ? new ArrayList<>() : l;
    }

    public static void bind(String event, String script) {
        ArrayList<String> l = events.get(event);
        if (l == null) {
            l = new ArrayList<>();
            events.put(event, l);
        }
        // The same script is not added twice to one event.
        if (!l.contains(script)) l.add(script);
        saveEvents();
    }

    public static void unbind(String event, String script) {
        ArrayList<String> l = events.get(event);
        if (l != null) {
            l.remove(script);
            // An empty list is removed so the JSON file does not keep keys with nothing bound.
            if (l.isEmpty()) events.remove(event);
        }
        saveEvents();
    }

    /**
     * Запускает все сценарии, привязанные к событию. Привязки с контекстом
     * ({@code имя:контекст}) срабатывают только при совпадении; голое имя — при любом.
     */
    static void fire(String name, @Nullable EntityPlayerMP p, @Nullable String context) {
        if (name == null || name.isEmpty()) return;
        // The bound list is copied first, so the list stored in events is not changed by addAll
        // below.
        List<String> run = new ArrayList<>(bound(name));
        // Bindings are lowercased, so the context is too. For example, context "Nether" matches
        // the binding "world_enter:nether". A script bound to both the bare and the contextual
        // name runs twice.
        if (context != null && !context.isEmpty()) run.addAll(bound(name + ":" + context.toLowerCase(Locale.ROOT)));
        // Without a player no scripts run, but TileLogic is still told about the event.
        if (p != null) for (String script : run) ScriptRunner.start(p, script, context);
        // Сигнал блок-программам.
        com.drararia.dev.TileLogic.onEvent(name, context, p);
    }

    // ---------------------------------------------------------------- lifecycle

    /** Вызывать при входе игрока: first_join по факту первого раза. */
    public static void onJoin(EntityPlayerMP p) {
        // Set.add returns true only the first time a UUID is added, so first_join fires exactly
        // once per player and before join.
        if (seen.add(p.func_110124_au().toString())) {
            seenDirty = true;
            DevEvents.fire("first_join", p, null);
        }
        DevEvents.fire("join", p, null);
    }

    /** Вызывать каждый серверный тик. Зоны считаем реже — каждые 5 тиков. */
    public static void tick() {
        tick++;
        // Вход/выход зон и on_stay — раз в 5 тиков. Исключение для одного
        // игрока логируется и не мешает остальным.
        if (tick % 5 == 0 && !ZONES_LIST.isEmpty()) {
            for (EntityPlayerMP p : PlayerUtil.allOnline()) {
                try {
                    zonesFor(p);
                } catch (Throwable t) {
                    DraraRia.LOG.error("Зоны разработчика: ошибка для {}", p.func_70005_c_(), t);
                }
            }
        }
        // Рамки — тем, кто их видит; кто перестал видеть, получает пустой набор.
        if (tick % 40 == 0) {
            for (EntityPlayerMP p : PlayerUtil.allOnline()) {
                if (sees(p)) {
                    sync(p);
                    continue;
                }
                if (LAST_SYNC_HASH.containsKey(p.func_110124_au())) {
                    LAST_SYNC_HASH.remove(p.func_110124_au());
                    V2Actions.send(p, "dev_zones", new NBTTagCompound());
                }
            }
        }
        // Every 1200 ticks, which is one minute, data that has changed is saved.
        if (tick % 1200 == 0) {
            ScriptVars.saveIfDirty();
            if (seenDirty) { JsonUtil.write(DataStore.file("dev_seen.json"), seen); seenDirty = false; }
        }
    }

    private static void zonesFor(EntityPlayerMP p) {
        Set<String> was = INSIDE.get(p.func_110124_au());
        if (was == null) {
            was = new HashSet<>();
            INSIDE.put(p.func_110124_au(), was);
        }
        for (DevZone z : ZONES_LIST) {
            // The 0.1 lift on Y keeps a player standing on the zone floor counted as inside.
            // Admins and players with any listed role pass the role check; an empty role list lets
            // everyone in.
            boolean in = z.enabled
                    && applies(z, p.field_71093_bK)
                    && z.contains(p.field_70165_t, p.field_70163_u + 0.1, p.field_70161_v)
                    && (z.roles.isEmpty() || Perms.isAdmin(p) || RoleManager.hasAny(p, z.roles));
            boolean had = was.contains(z.name);
            if (in && !had) {
                was.add(z.name);
                // The enter steps start before the zone_enter event is fired; the leave steps work
                // the same way.
                ScriptRunner.startSteps(p, "zone_" + z.name, z.onEnter, z.name);
                DevEvents.fire("zone_enter", p, z.name);
            } else if (!in && had) {
                was.remove(z.name);
                ScriptRunner.startSteps(p, "zone_" + z.name, z.onLeave, z.name);
                DevEvents.fire("zone_leave", p, z.name);
            } else if (in && !z.onStay.isEmpty() && tick % z.stayTicks < 5) {
                ScriptRunner.startSteps(p, "zone_" + z.name, z.onStay, z.name);
            }
        }
    }

    /**
     * The seen set is kept, so a player who leaves and comes back never gets first_join again.
     */
    public static void forget(java.util.UUID u) {
        INSIDE.remove(u);
        DEV.remove(u);
        LAST_SYNC_HASH.remove(u);
    }

    /** Заново шлёт рамки всем, кто их видит, минуя кэш последней отправки. */
    public static void syncAll() {
        for (EntityPlayerMP p : PlayerUtil.allOnline()) {
            if (sees(p)) {
                LAST_SYNC_HASH.remove(p.func_110124_au());
                sync(p);
            }
        }
    }

    /**
     * Шлёт игроку рамки зон, регионов и приватов рядом с ним (до 128 блоков
     * по горизонтали). Пакет уходит только при смене содержимого.
     */
    static void sync(EntityPlayerMP p) {
        NBTTagCompound t = new NBTTagCompound();
        NBTTagList list = new NBTTagList();
        int rd = RegionManager.regionDim(p.field_71093_bK);
        // Зоны разработчика этого измерения: глобальные красным, локальные синим.
        for (DevZone z : ZONES_LIST) {
            if (!applies(z, p.field_71093_bK)) continue;
            if (!near(p, z.minX, z.minZ, z.maxX, z.maxZ)) continue;
            list.func_74742_a(box(z.name, z.global() ? 0xFF3030 : 0x3070FF, z.minX, z.minY, z.minZ, z.maxX, z.maxY, z.maxZ,
                    (z.global() ? "глобальная" : "локальная") + (z.enabled ? "" : ", выкл")));
        }
        for (Region r : RegionManager.inDim(rd)) {
            if (!near(p, r.minX, r.minZ, r.maxX, r.maxZ)) continue;
            boolean portal = "portal".equals(r.kind);
            list.func_74742_a(box(r.name, portal ? 0xB050FF : 0xFFA020, r.minX, r.minY, r.minZ, r.maxX, r.maxY, r.maxZ,
                    portal ? "портал" : "триггер"));
        }
        // Приваты рядом с игроком — по чанку на рамку, на всю высоту мира.
        for (ClaimManager.ClaimView c : ClaimManager.near(p, 6)) {
            // Each claim covers one chunk: x from c.x*16 to c.x*16+15, and Y from 0 to 255.
            list.func_74742_a(box(c.owner, 0x40D060, c.x * 16, 0, c.z * 16, c.x * 16 + 15, 255, c.z * 16 + 15, "приват"));
        }
        t.func_74782_a("boxes", list);
        // Only the hash is compared, so if two different box sets had the same hash, the second
        // would not be sent.
        int hash = t.hashCode();
        Integer last = LAST_SYNC_HASH.get(p.func_110124_au());
        if (last != null && last == hash) return;
        LAST_SYNC_HASH.put(p.func_110124_au(), hash);
        V2Actions.send(p, "dev_zones", t);
    }

    private static boolean near(EntityPlayerMP p, int x1, int z1, int x2, int z2) {
        // This clamps the player's position to the nearest point of the rectangle. A player inside
        // the rectangle is at distance 0; otherwise it uses the horizontal distance to the nearest
        // edge, which must be under 128 blocks.
        double cx = Math.max(x1, Math.min(p.field_70165_t, x2));
        double cz = Math.max(z1, Math.min(p.field_70161_v, z2));
        double dx = cx - p.field_70165_t, dz = cz - p.field_70161_v;
        return dx * dx + dz * dz < 128.0 * 128.0;
    }

    private static NBTTagCompound box(String name, int color, int x1, int y1, int z1, int x2, int y2, int z2, String kind) {
        NBTTagCompound b = new NBTTagCompound();
        b.func_74778_a("n", name);
        b.func_74778_a("k", kind);
        b.func_74768_a("c", color);
        // The maximum corner is sent as exclusive, so a box from 0 to 15 is sent as 0 and 16,
        // covering full blocks.
        b.func_74783_a("b", new int[]{x1, y1, z1, x2 + 1, y2 + 1, z2 + 1});
        return b;
    }
}
