/*
 * Keeps every warp in one in-memory map keyed by the trimmed, lowercased name. The map is loaded
 * from warps.json and rewritten in full after each change. It also decides who may see, edit and
 * use each warp. create enforces the name format, per-player limits and the placing price, while
 * go runs check, takes the travel fee, then either jumps at once or waits on a standstill timer.
 * LAST holds last-jump times for the cooldown, and WAITING holds start positions; forget clears a
 * waiting entry so the delayed task refunds instead of jumping.
 */
package com.drararia.warp;

import com.drararia.economy.EconomyManager;
import com.drararia.extra.ExtraConfig;
import com.drararia.init.ModSounds;
import com.drararia.region.RegionManager;
import com.drararia.role.RoleManager;
import com.drararia.server.ServerTasks;
import com.drararia.subworld.WorldCrews;
import com.drararia.util.ChatUtil;
import com.drararia.util.DataStore;
import com.drararia.util.Fmt;
import com.drararia.util.JsonUtil;
import com.drararia.util.Perms;
import com.drararia.util.PlayerUtil;
import com.drararia.world.WorldNames;
import com.drararia.world.WorldTeleport;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;

/**
 * Единый реестр варпов: серверные (владелец — никто, правят админы) и личные игроков.
 * Личный варп видят: своим — всегда, чужим — если открыт, либо свой круга (WorldCrews).
 * Каждый может поставить ограниченное число своих варпов (ExtraConfig.warpsPerPlayer).
 */
public final class WarpManager {

    /** Допустимые имена варпов. */
    public static final Pattern NAME = Pattern.compile("^[\\p{L}0-9_\\-]{1,32}$");

    /**
     * Gson needs this generic list type, because a plain class token would lose the Warp element
     * type to erasure.
     */
    private static final Type LIST = new TypeToken<ArrayList<Warp>>() {
    }.getType();
    /**
     * Insertion order is kept, so the saved file lists warps in creation order. Every lookup goes
     * through key(), so "Home" and " home " reach the same entry.
     */
    private static final Map<String, Warp> WARPS = new LinkedHashMap<>();
    /** Время последнего телепорта игрока — для кулдауна. */
    private static final Map<UUID, Long> LAST = new HashMap<>();
    /** Игроки на таймере «не двигаться» — координаты на момент старта. */
    private static final Map<UUID, double[]> WAITING = new HashMap<>();

    private WarpManager() {
    }

    // ===== данные =====

    public static void load() {
        // Clearing first makes load a full reload: warps absent from the file disappear from
        // memory.
        WARPS.clear();
        List<Warp> list = JsonUtil.readType(DataStore.file("warps.json"), LIST, new ArrayList<Warp>());
        if (list == null) {
            return;
        }
        for (Warp w : list) {
            // Entries without a name have no key and are skipped. A later entry with the same key
            // replaces an earlier one.
            if (w == null || w.name == null || w.name.isEmpty()) {
                continue;
            }
            // normalize replaces null fields read from the file, so later code can call isEmpty
            // and compareToIgnoreCase without null checks.
            w.normalize();
            WARPS.put(key(w.name), w);
        }
    }

    public static void save() {
        // Values are copied into a list, so the file holds a JSON array matching the LIST type
        // that load reads.
        JsonUtil.write(DataStore.file("warps.json"), new ArrayList<>(WARPS.values()));
    }

    public static String key(String name) {
        // null becomes "", which never matches NAME and is never stored, so create rejects it and
        // get finds nothing.
        return name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
    }

    public static @Nullable Warp get(String name) {
        return WARPS.get(key(name));
    }

    public static List<Warp> all() {
        return new ArrayList<>(WARPS.values());
    }

    // ===== доступ =====

    /** Личный не-открытый видит только свой и круг владельца. */
    public static boolean visible(EntityPlayerMP p, Warp w) {
        if (Perms.isAdmin(p) || w.open) {
            return true;
        }
        String me = p.func_110124_au().toString();
        // The owner is kept as a UUID string. Server warps have "" and match no player here.
        if (me.equals(w.owner)) {
            return true;
        }
        // A shared non-null crew key with the owner grants sight. An owner that is not a valid
        // UUID, such as "" on a server warp saved as closed, throws IllegalArgumentException and
        // counts as not visible.
        try {
            String ka = WorldCrews.keyOf(p.func_110124_au()), kb = WorldCrews.keyOf(UUID.fromString(w.owner));
            return ka != null && ka.equals(kb);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /** Видимые игроку — серверные первыми, затем по имени. */
    public static List<Warp> visibleTo(EntityPlayerMP p) {
        List<Warp> out = new ArrayList<>();
        for (Warp w : WARPS.values()) {
            if (visible(p, w)) {
                out.add(w);
            }
        }
        // Server warps come before personal ones. Within each group titles sort ignoring case, so
        // "alpha" precedes "Beta".
        out.sort((a, b) -> a.server() != b.server() ? (a.server() ? -1 : 1)
                : a.title.compareToIgnoreCase(b.title));
        return out;
    }

    /** Править и удалять может админ или владелец варпа. */
    public static boolean canEdit(EntityPlayerMP p, Warp w) {
        // Crew members may see a closed warp but not edit it; only the owner or an admin can.
        return Perms.isAdmin(p) || p.func_110124_au().toString().equals(w.owner);
    }

    public static int countOf(UUID owner) {
        int n = 0;
        for (Warp w : WARPS.values()) {
            if (owner.toString().equals(w.owner)) {
                n++;
            }
        }
        return n;
    }

    // ===== жизнь варпа =====

    /** Ставит варп. Серверный — {@code serverWarp} (только админ). @return ошибка или null. */
    public static @Nullable String create(EntityPlayerMP p, String name, boolean serverWarp) {
        // While warps are disabled, only admins can still place them.
        if (!ExtraConfig.warpsEnabled && !Perms.isAdmin(p)) {
            return "&cВарпы выключены на сервере.";
        }
        String k = key(name);
        // The lowercased key is checked, not the typed text. " My-Home " becomes key "my-home" and
        // keeps title "My-Home"; the key must be 1–32 letters, digits, _ or -.
        if (!NAME.matcher(k).matches()) {
            return "&cНазвание: буквы, цифры, _ и -, до 32 символов.";
        }
        if (WARPS.containsKey(k)) {
            return "&cВарп «" + k + "» уже есть.";
        }
        // Admins skip the limit and the placing price for both kinds of warp.
        boolean admin = Perms.isAdmin(p);
        if (serverWarp && !admin) {
            return "&cВарпы сервера ставят только админы.";
        }
        if (!serverWarp && !admin) {
            if (ExtraConfig.warpsPerPlayer <= 0) {
                return "&cСвои варпы на сервере выключены.";
            }
            if (countOf(p.func_110124_au()) >= ExtraConfig.warpsPerPlayer) {
                return "&cУ тебя уже " + ExtraConfig.warpsPerPlayer + " варп(а) — удали лишний.";
            }
            // Money is taken only after every other refusal has passed, and nothing after this
            // point fails, so a rejected request costs nothing.
            if (ExtraConfig.warpSetPrice > 0
                    && !EconomyManager.take(p.func_110124_au(), ExtraConfig.warpSetPrice)) {
                return "&cНе хватает денег: варп стоит &6" + Fmt.money(ExtraConfig.warpSetPrice);
            }
        }
        Warp w = new Warp();
        w.name = k;
        w.title = name.trim();
        w.dim = p.field_71093_bK;
        w.x = p.field_70165_t;
        w.y = p.field_70163_u;
        w.z = p.field_70161_v;
        w.yaw = p.field_70177_z;
        w.pitch = p.field_70125_A;
        w.owner = serverWarp ? "" : p.func_110124_au().toString();
        w.ownerName = serverWarp ? "" : p.func_70005_c_();
        // New personal warps start closed; only server warps start open.
        w.open = serverWarp;            // серверные — всем; свои — свой/круг
        w.created = System.currentTimeMillis();
        w.normalize();
        WARPS.put(k, w);
        save();
        return null;
    }

    public static boolean remove(String name) {
        Warp w = WARPS.remove(key(name));
        if (w != null) {
            save();
            return true;
        }
        return false;
    }

    /** Можно ли в этот варп прямо сейчас (доступ + роль + мир жив + кулдаун). */
    public static @Nullable String check(EntityPlayerMP p, Warp w) {
        // Admins bypass every check, including the cooldown and disabled warps.
        if (Perms.isAdmin(p)) {
            return null;
        }
        if (!ExtraConfig.warpsEnabled) {
            return "&cВарпы выключены на сервере.";
        }
        if (!visible(p, w)) {
            return "&cЭто закрытый варп игрока " + w.ownerName + ".";
        }
        if (!w.role.isEmpty() && !RoleManager.hasAny(p, Collections.singletonList(w.role))) {
            return "&cНужна роль: &f" + w.role;
        }
        if (!WorldNames.exists(w.dim)) {
            return "&cМир варпа сейчас недоступен.";
        }
        // For example, with a 30 s cooldown and a jump 12.5 s ago, left is 17500 ms and the
        // message shows 17500/1000+1 = 18 s. A player with no recorded jump gets left 0.
        Long last = LAST.get(p.func_110124_au());
        long left = last == null ? 0L
                : last + ExtraConfig.warpCooldownSeconds * 1000L - System.currentTimeMillis();
        if (left > 0) {
            return "&eПодожди ещё " + (left / 1000 + 1) + " с.";
        }
        return null;
    }

    /** Телепорт с таймером «не двигаться» (не для админов); цена — владельцу варпа. */
    public static void go(EntityPlayerMP p, Warp w) {
        String no = check(p, w);
        if (no != null) {
            ChatUtil.actionBar(p, no);
            return;
        }
        // The owner and admins travel free, so no fee is taken or paid out.
        boolean free = Perms.isAdmin(p) || p.func_110124_au().toString().equals(w.owner);
        final long fee = free ? 0L : w.price;
        if (fee > 0) {
            // The fee is taken before the delay and is given back if the wait is cancelled.
            if (!EconomyManager.take(p.func_110124_au(), fee)) {
                ChatUtil.actionBar(p, "&cПереход стоит &6" + Fmt.money(fee));
                return;
            }
        }
        // The delay is in seconds and is multiplied by 20 below for game ticks at 20 per second.
        int delay = Perms.isAdmin(p) ? 0 : ExtraConfig.warpDelaySeconds;
        if (delay <= 0) {
            payOwner(w, fee);
            jump(p, w);
            return;
        }
        // Calling go again while waiting overwrites this entry. Whichever task fires first takes
        // the entry, and the other finds it gone and refunds.
        WAITING.put(p.func_110124_au(), new double[]{p.field_70165_t, p.field_70163_u, p.field_70161_v});
        ChatUtil.actionBar(p, "&bТелепорт на «" + w.title + "» через " + delay + " с — не двигайся");
        ModSounds.play(p, ModSounds.PORTAL_HUM, 0.6F, 1.4F);
        UUID id = p.func_110124_au();
        ServerTasks.later(delay * 20, () -> {
            double[] at = WAITING.remove(id);
            EntityPlayerMP now = PlayerUtil.online(id);
            // When the entry was cleared by forget, or the player is offline, no jump happens and
            // the fee already taken is refunded.
            if (at == null || now == null) {
                if (fee > 0) EconomyManager.give(id, fee);
                return;
            }
            // Only horizontal movement counts. 0.36 is 0.6 squared, so dx 0.5 and dz 0.4 give
            // 0.41, which is over 0.36 and cancels the jump.
            double dx = now.field_70165_t - at[0], dz = now.field_70161_v - at[2];
            if (dx * dx + dz * dz > 0.36) {
                ChatUtil.actionBar(now, "&cТелепорт отменён — ты сдвинулся.");
                if (fee > 0) {
                    EconomyManager.give(id, fee);
                }
                return;
            }
            // The owner is paid only once the standstill has held.
            payOwner(w, fee);
            jump(now, w);
        });
    }

    /** Плата за переход — владельцу личного варпа. */
    private static void payOwner(Warp w, long fee) {
        // Free travel pays nobody. On server warps the fee is taken and given to no one.
        if (fee <= 0 || w.server()) {
            return;
        }
        try {
            // An owner string that is not a valid UUID means the payout is silently dropped.
            EconomyManager.give(UUID.fromString(w.owner), fee);
        } catch (IllegalArgumentException ignored) {
        }
    }

    private static void jump(EntityPlayerMP p, Warp w) {
        // The cooldown time is stored before the teleport, so a failed teleport still starts the
        // cooldown.
        LAST.put(p.func_110124_au(), System.currentTimeMillis());
        WorldTeleport.rememberPosition(p);
        RegionManager.suppress(p, 1500L);
        if (WorldTeleport.teleport(p, new WorldTeleport.Target(w.dim, w.x, w.y, w.z, w.yaw, w.pitch))) {
            // Visits count only on success, and each counted visit rewrites the whole file.
            w.visits++;
            save();
            ModSounds.play(p, ModSounds.PORTAL_RELEASE, 0.8F, 1.2F);
            ChatUtil.actionBar(p, "&aВарп: &f" + w.title);
        } else {
            ChatUtil.send(p, "&cНе удалось перенестись на варп «" + w.title + "».");
        }
    }

    /** Снять игрока с таймера телепорта. */
    public static void forget(UUID player) {
        // With the entry gone, a pending delayed task refunds the fee and does not jump.
        WAITING.remove(player);
    }
}
