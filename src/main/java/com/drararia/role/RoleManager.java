/*
 * Keeps the role catalog and each player's timed role grants in static maps, loads both from JSON
 * files, and writes grants back only while they are marked dirty. Edits to role definitions save
 * roles.json and resend role lists to every online player. Grant changes save at once and resync
 * only the affected player. All role and permission queries go through rolesOf, which drops
 * expired grants and grants whose role is not defined, then sorts by priority. tick periodically
 * removes expired grants and notifies online players; client-side checks read CLIENT_ROLES
 * instead.
 */
package com.drararia.role;

import com.drararia.DraraRia;
import com.drararia.config.EcoConfig;
import com.drararia.network.PacketHandler;
import com.drararia.network.packet.PacketRoles;
import com.drararia.util.ChatUtil;
import com.drararia.util.DataStore;
import com.drararia.util.JsonUtil;
import com.drararia.util.PlayerUtil;
import com.drararia.world.WorldNames;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;

/**
 * Реестр ролей и их выдача игрокам.
 *
 * <p>Выдачи хранятся в player_roles.json вместе со сроком; истёкшие убираются в {@link #tick()}.
 */
public final class RoleManager {

    /** Одна выдача роли игроку. until <= 0 — бессрочно. */
    public static class Assignment {
        /**
         * Stored lowercased and matched against ROLES keys, so a grant whose role vanished from
         * roles.json stays in the file but is ignored by rolesOf and assignments.
         */
        public String role = "";
        /**
         * Epoch milliseconds compared with System.currentTimeMillis; 0 stays active forever, while
         * now+3600000 expires an hour later.
         */
        public long until;
        /**
         * Free text naming the granter; give stores "" for null.
         */
        public String by = "";
        /**
         * Time of the last give for this role, refreshed when an existing grant is re-given.
         */
        public long at;
    }

    private RoleManager() {}

    /**
     * Gson needs these captured generic types; with a raw class the list and map elements would
     * not deserialize as Role or Assignment.
     */
    private static final Type ROLE_LIST  = new TypeToken<ArrayList<Role>>() {}.getType();
    private static final Type ASSIGN_MAP = new TypeToken<HashMap<String, ArrayList<Assignment>>>() {}.getType();

    /** Разрешённые форматы id роли. */
    public static final Pattern ID = Pattern.compile("^[a-z0-9_]{1,32}$");

    /** id роли → описание. Загружается из roles.json в папке конфига. */
    private static final Map<String, Role> ROLES = new LinkedHashMap<>();

    /** UUID игрока → его выдачи (с истечением). Пишется в player_roles.json. */
    private static final Map<UUID, List<Assignment>> ASSIGNED = new HashMap<>();

    /**
     * dirty means ASSIGNED differs from player_roles.json until a successful write; tick counts
     * calls so expiry runs only on every 60th.
     */
    private static boolean dirty;   private static int tick;

    /** Id ролей игрока на клиенте, присланные сервером. */
    public static final Set<String> CLIENT_ROLES = Collections.synchronizedSet(new HashSet<>());

    public static volatile boolean clientAdmin;

    private static File rolesFile()    { return new File(EcoConfig.getConfigDir(), "roles.json"); }
    private static File assignFile()   { return DataStore.file("player_roles.json"); }

    // ── загрузка / сохранение ───────────────────────────────────────────────

    /** Читает roles.json и player_roles.json. При первом старте пишет пример. */
    public static void load() {
        // Clearing first makes this a full reload, so a role removed from roles.json disappears;
        // grants for it are kept but ignored.
        ROLES.clear();
        File f = rolesFile();
        // The example is written only when the file is absent; an existing empty file yields no
        // roles.
        if (!f.exists()) {
            // пример роли, чтобы админ увидел формат
            List<Role> examples = new ArrayList<>();
            Role vip = new Role("vip", "VIP");
            vip.color = "&6";   vip.prefix = "&6[VIP]";   vip.priority = 10;
            vip.xaeroTp = true; vip.rewardMultiplier = 1.5;
            vip.description = "Пример роли: тег в чате, телепорт по карте, x1.5 к наградам";
            examples.add(vip);
            JsonUtil.write(f, examples);
        }
        ArrayList<Role> loaded = JsonUtil.readType(f, ROLE_LIST, new ArrayList<Role>());
        for (Role r : loaded) {
            if (r == null || r.id == null) continue;
            // Ids are normalized before validation, so " Vip " becomes "vip" and passes, while
            // "my-role" fails the pattern and is skipped.
            r.id = r.id.trim().toLowerCase(Locale.ROOT);
            if (!ID.matcher(r.id).matches()) {
                DraraRia.LOG.warn("Роль с некорректным id пропущена: {}", r.id);
                continue;
            }
            r.normalize();
            // A later duplicate id replaces the earlier role but keeps its original insertion
            // position in the LinkedHashMap.
            ROLES.put(r.id, r);
        }

        // Grants are loaded after roles but not checked against them; queries filter undefined
        // roles later.
        loadAssignments();
        DraraRia.LOG.info("Роли: {} описано, выдано {} игрокам", ROLES.size(), ASSIGNED.size());
    }

    private static void loadAssignments() {
        ASSIGNED.clear();
        HashMap<String, ArrayList<Assignment>> raw =
                JsonUtil.readType(assignFile(), ASSIGN_MAP, new HashMap<String, ArrayList<Assignment>>());
        for (Map.Entry<String, ArrayList<Assignment>> e : raw.entrySet()) {
            // Keys that are not UUIDs are skipped silently and are gone from the file after the
            // next save.
            UUID id; try { id = UUID.fromString(e.getKey()); } catch (IllegalArgumentException ex) { continue; }
            List<Assignment> list = new ArrayList<>();
            if (e.getValue() != null) for (Assignment a : e.getValue()) {
                if (a == null || a.role == null || a.role.isEmpty()) continue;
                // Only lowercased, not trimmed, unlike role ids in load.
                a.role = a.role.toLowerCase(Locale.ROOT);
                list.add(a);
            }
            // Players left with no usable grant get no entry, so an empty list is never stored
            // here.
            if (!list.isEmpty()) ASSIGNED.put(id, list);
        }
        // Freshly loaded state matches the file.
        dirty = false;
    }

    /**
     * Written in insertion order, not priority order.
     */
    public static void saveRoles() { JsonUtil.write(rolesFile(), new ArrayList<>(ROLES.values())); }

    public static void saveIfDirty() {
        if (!dirty) return;
        HashMap<String, List<Assignment>> raw = new HashMap<>();
        for (Map.Entry<UUID, List<Assignment>> e : ASSIGNED.entrySet())
            if (!e.getValue().isEmpty())
                raw.put(e.getKey().toString(), e.getValue());
        // dirty stays set when the write fails, so the next call retries.
        if (JsonUtil.write(assignFile(), raw)) dirty = false;
    }

    /** Сохраняет роли и рассылает всем игрокам онлайн. */
    public static void changed() { saveRoles(); syncAll(); }

    // ── роли ────────────────────────────────────────────────────────────────

    /** Все роли, отсортированные по priority по убыванию. */
    public static List<Role> all() {
        // A copy is sorted, so callers cannot reorder or modify ROLES.
        List<Role> list = new ArrayList<>(ROLES.values());
        Collections.sort(list, BY_PRIORITY);
        return list;
    }

    private static final Comparator<Role> BY_PRIORITY = new Comparator<Role>() {
        @Override public int compare(Role a, Role b) {
            // b is compared before a to get descending priority. Ties fall back to ascending id,
            // so "vip" at 10 comes before "a" at 5, and two roles at 5 come out as "a", "b".
            int p = Integer.compare(b.priority, a.priority);
            return p != 0 ? p : a.id.compareTo(b.id);
        }
    };

    @Nullable public static Role get(String id) {
        if (id == null) return null;
        // Lookup trims and lowercases, so "VIP " finds "vip".
        return ROLES.get(id.trim().toLowerCase(Locale.ROOT));
    }

    public static List<String> ids() { return new ArrayList<>(ROLES.keySet()); }

    /** Создаёт роль. null — некорректный id или id занят. */
    @Nullable public static Role create(String id, String title) {
        // A null id becomes "", which fails the pattern, so create returns null.
        String key = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        if (!ID.matcher(key).matches() || ROLES.containsKey(key)) return null;
        // A blank or null title falls back to the id.
        Role r = new Role(key, title == null || title.trim().isEmpty() ? key : title.trim());
        r.normalize();
        ROLES.put(key, r); changed(); return r;
    }

    /** Удаляет роль и отбирает её у всех игроков. */
    public static boolean delete(String id) {
        Role r = get(id); if (r == null) return false;
        ROLES.remove(r.id);
        // Grants are removed from every player, but emptied lists stay in ASSIGNED; saveIfDirty
        // skips empty lists when writing.
        for (List<Assignment> list : ASSIGNED.values())
            for (java.util.Iterator<Assignment> it = list.iterator(); it.hasNext(); )
                if (it.next().role.equals(r.id)) { it.remove(); dirty = true; }
        // changed writes roles.json and resyncs everyone. saveIfDirty writes grants only if some
        // grant was removed.
        changed(); saveIfDirty(); return true;
    }

    // ── выдача ──────────────────────────────────────────────────────────────

    /**
     * Выдаёт/продлевает роль игроку. until <= 0 — навсегда. Возвращает false,
     * если роль не существует или player == null.
     */
    public static boolean give(UUID player, String roleId, long until, String by) {
        // The role is resolved through get, so the stored role is the normalized r.id.
        Role r = get(roleId); if (r == null || player == null) return false;
        List<Assignment> list = ASSIGNED.get(player);
        if (list == null) { list = new ArrayList<>(); ASSIGNED.put(player, list); }
        Assignment a = null;
        // There is no break, so if duplicates exist the last matching grant is the one updated.
        for (Assignment x : list) if (x.role.equals(r.id)) a = x;
        if (a == null) { a = new Assignment(); a.role = r.id; list.add(a); }
        // until is overwritten, not extended; giving one day to a player with a permanent grant
        // makes it expire in a day.
        a.until = until;
        a.by    = by == null ? "" : by;
        a.at    = System.currentTimeMillis();
        // sync ignores null, so for an offline player the grant is only saved.
        dirty = true; saveIfDirty(); sync(PlayerUtil.online(player));
        return true;
    }

    /** Отбирает роль у игрока (все совпадающие записи). */
    public static boolean take(UUID player, String roleId) {
        List<Assignment> list = ASSIGNED.get(player);
        if (list == null || roleId == null) return false;
        // Normalized the same way as ids stored by give, so "VIP" removes "vip".
        String key = roleId.trim().toLowerCase(Locale.ROOT);
        boolean removed = false;
        for (java.util.Iterator<Assignment> it = list.iterator(); it.hasNext(); ) {
            // Expired entries also match and are removed, and removing any of them counts as a
            // change.
            if (it.next().role.equals(key)) { it.remove(); removed = true; }
        }
        // Keeps the invariant that a player without grants has no map entry.
        if (list.isEmpty()) ASSIGNED.remove(player);
        if (removed) { dirty = true; saveIfDirty(); sync(PlayerUtil.online(player)); }
        return removed;
    }

    /**
     * A grant whose until equals now already counts as expired.
     */
    private static boolean active(Assignment a, long now) { return a.until <= 0 || a.until > now; }

    /** Активные выдачи игрока по существующим ролям — истёкшие не включаются. */
    public static List<Assignment> assignments(UUID player) {
        List<Assignment> list = ASSIGNED.get(player);
        long now = System.currentTimeMillis();
        List<Assignment> out = new ArrayList<>();
        if (list == null) return out;
        // Returns the stored Assignment objects themselves, so changes to them affect ASSIGNED.
        for (Assignment a : list) if (active(a, now) && ROLES.containsKey(a.role)) out.add(a);
        return out;
    }

    /** Все UUID с активной выдачей заданной роли. */
    public static List<UUID> holders(String roleId) {
        List<UUID> out = new ArrayList<>();
        // Lowercased but not trimmed, and the role need not exist in ROLES.
        String key = roleId == null ? "" : roleId.toLowerCase(Locale.ROOT);
        long now = System.currentTimeMillis();
        for (Map.Entry<UUID, List<Assignment>> e : ASSIGNED.entrySet())
            for (Assignment a : e.getValue()) if (a.role.equals(key) && active(a, now)) { out.add(e.getKey()); break; }
        return out;
    }

    // ── проверки прав ───────────────────────────────────────────────────────

    /**
     * Активные роли игрока по убыванию priority. Для null — пустой список.
     */
    public static List<Role> rolesOf(@Nullable UUID player) {
        List<Role> out = new ArrayList<>();
        if (player == null) return out;
        List<Assignment> list = ASSIGNED.get(player); if (list == null || list.isEmpty()) return out;
        long now = System.currentTimeMillis();
        for (Assignment a : list) {
            Role r = ROLES.get(a.role);
            // contains stops a role granted twice from appearing twice.
            if (r != null && active(a, now) && !out.contains(r)) out.add(r);
        }
        Collections.sort(out, BY_PRIORITY);
        return out;
    }

    public static boolean has(@Nullable UUID player, String roleId) {
        if (player == null || roleId == null) return false;
        String key = roleId.trim().toLowerCase(Locale.ROOT);
        // Goes through rolesOf, so expired grants and undefined roles never match.
        for (Role r : rolesOf(player)) if (r.id.equals(key)) return true;
        return false;
    }

    /**
     * На клиенте роль проверяется по синхронизированному набору, на сервере — по выдачам.
     */
    public static boolean has(@Nullable EntityPlayer player, String roleId) {
        if (player == null || roleId == null) return false;
        // The client set holds only what the server last sent, so an expired role still counts
        // here until the next sync arrives.
        if (player.field_70170_p != null && player.field_70170_p.field_72995_K)     // клиент
            return CLIENT_ROLES.contains(roleId.trim().toLowerCase(Locale.ROOT));
        return has(player.func_110124_au(), roleId);
    }

    public static boolean hasAny(@Nullable EntityPlayer player, List<String> roleIds) {
        if (player == null || roleIds == null) return false;
        // Any one match is enough; an empty list gives false.
        for (String id : roleIds) if (has(player, id)) return true;
        return false;
    }

    // ── команды и права ─────────────────────────────────────────────────────

    /** Разрешена ли команда какой-либо из ролей игрока. */
    public static boolean allowsCommand(@Nullable UUID player, String command) {
        if (player == null || command == null) return false;
        // With no roles defined, every command check is denied.
        if (ROLES.isEmpty()) return false;       // нет ролей — нечего проверять
        String key = command.toLowerCase(Locale.ROOT);
        List<Role> roles = rolesOf(player);
        for (Role r : roles) if (r.commands.contains(key)) return true;
        return false;
    }

    /** Есть ли у ролей игрока право node; поддерживаются "*" и "префикс.*". */
    public static boolean hasPermission(@Nullable UUID player, String node) {
        if (player == null || node == null) return false;
        if (ROLES.isEmpty()) return false;
        // A node matches an exact entry, "*", or a wildcard prefix: "eco.*" keeps "eco." and so
        // matches "eco.shop" and "eco.shop.buy", but not "eco".
        for (Role r : rolesOf(player))
            for (String p : r.permissions)
                if (p != null && (p.equals(node) || p.equals("*"))) return true;
                else if (p != null && p.endsWith(".*") && node.startsWith(p.substring(0, p.length() - 1))) return true;
        return false;
    }

    /** Есть ли у игрока роль с телепортом по карте. */
    public static boolean xaeroTp(@Nullable UUID player) {
        // One role with the flag is enough; a null player has no roles, so this returns false.
        for (Role r : rolesOf(player)) if (r.xaeroTp) return true;
        return false;
    }

    /**
     * Эффективный множитель наград: из всех ролей игрока берётся наибольший
     * (а не произведение), не меньше 0. При отсутствии ролей — 1.0.
     */
    public static double rewardMultiplier(@Nullable UUID player) {
        double best = 1.0; boolean any = false;
        // The first role sets best even below 1.0, so a single 0.5 role gives 0.5, and roles with
        // 1.5 and 2.0 give 2.0. A negative value is clamped to 0 on return.
        for (Role r : rolesOf(player)) if (!any || r.rewardMultiplier > best) { best = r.rewardMultiplier; any = true; }
        return any ? Math.max(0, best) : 1.0;
    }

    /**
     * Префикс в чате из старшей роли с непустым префиксом (или "").
     */
    public static String chatPrefix(@Nullable UUID player) {
        // Roles arrive in descending priority, so a priority-10 role with a blank prefix is
        // skipped and the next role's prefix is used.
        for (Role r : rolesOf(player))
            if (r.prefix != null && !r.prefix.trim().isEmpty()) return r.prefix.trim();
        return "";
    }

    /** Разрешено ли игроку измерение dim хотя бы одной ролью ("*" — любое). */
    public static boolean worldAllowed(@Nullable UUID player, int dim) {
        // Each entry is resolved to a dimension id by WorldNames.resolve; null counts as no match.
        for (Role r : rolesOf(player))
            for (String w : r.worlds) {
                if (w == null) continue;
                if (w.trim().equals("*")) return true;
                Integer d = WorldNames.resolve(w);
                if (d != null && d == dim) return true;
            }
        return false;
    }

    // ── синхронизация с клиентом ────────────────────────────────────────────

    /** Отправляет игроку его активные роли. */
    public static void sync(@Nullable EntityPlayerMP player) {
        if (player == null) return;
        List<String> ids = new ArrayList<>(); List<String> titles = new ArrayList<>();
        // ids and titles are parallel lists in priority order.
        for (Role r : rolesOf(player.func_110124_au())) { ids.add(r.id); titles.add(r.title()); }
        PacketHandler.sendTo(new PacketRoles(ids, titles), player);
    }

    /**
     * Sends one packet per online player, each built from that player's own roles.
     */
    public static void syncAll() { for (EntityPlayerMP p : PlayerUtil.allOnline()) sync(p); }

    // ── старение ────────────────────────────────────────────────────────────

    /** Раз в 60 вызовов убирает истёкшие роли и сообщает игрокам онлайн. */
    public static void tick() {
        // The counter increments before the test, so cleanup runs on the 60th, 120th, and later
        // calls.
        if (++tick % 60 != 0) return;
        long now = System.currentTimeMillis();
        // Explicit iterators let entries and grants be removed during the walk.
        java.util.Iterator<Map.Entry<UUID, List<Assignment>>> it = ASSIGNED.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, List<Assignment>> e = it.next(); boolean changed = false;
            for (java.util.Iterator<Assignment> ai = e.getValue().iterator(); ai.hasNext(); ) {
                Assignment a = ai.next();
                if (active(a, now)) continue;
                ai.remove(); changed = true;
                // The message uses the role title if the role still exists, otherwise the raw id.
                // The player is resynced once, after all their expired grants are removed.
                EntityPlayerMP online = PlayerUtil.online(e.getKey());   if (online != null) { Role r = ROLES.get(a.role); ChatUtil.send(online, "&eСрок роли &f" + (r == null ? a.role : r.title()) + " &eзакончился."); } }           if (changed) { dirty = true; sync(PlayerUtil.online(e.getKey())); }
            // Empty lists are removed so players without grants leave the map.
            if (e.getValue().isEmpty()) it.remove();
        }
        // One write covers every player changed in this pass.
        saveIfDirty();
    }
}
