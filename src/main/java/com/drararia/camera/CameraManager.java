package com.drararia.camera;

import com.drararia.dev.DevEvents;
import com.drararia.npc.Npc;
import com.drararia.npc.NpcManager;
import com.drararia.ui.UiError;
import com.drararia.util.ChatUtil;
import com.drararia.util.DataStore;
import com.drararia.util.JsonUtil;
import com.drararia.util.PlayerUtil;
import com.drararia.v2.V2Actions;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;

/** Persistence + viewing.  Camera JSON is an ARRAY of {@link SceneCamera} (no wrapper).
 *  Viewing state lives in a static map keyed by player UUID. */
public final class CameraManager {

    private CameraManager() {}

    private static final Type LIST = new TypeToken<ArrayList<SceneCamera>>() {}.getType();
    private static final Map<String, SceneCamera> ALL = new LinkedHashMap<>();
    private static final Map<UUID, Object[]> VIEWING = new HashMap<>();   // [SceneCamera, int ticks left]
    private static int nextId = 1;

    // ====================================================================== storage

    public static void load() {
        // Views are dropped without telling clients, because their SceneCamera references would
        // not be the reloaded instances.
        ALL.clear();
        VIEWING.clear();
        List<SceneCamera> l = JsonUtil.readType(DataStore.file("cameras.json"), LIST, null);
        if (l != null) for (SceneCamera c : l) {
            if (c == null || c.id == null || c.id.isEmpty()) continue;
            c.normalize();
            ALL.put(c.id, c);
            // Rebuilds the id counter from every numeric digit in the id, so "cam_12" moves nextId
            // to 13. An id with no digits throws NumberFormatException here and leaves the counter
            // unchanged.
            try { nextId = Math.max(nextId, Integer.parseInt(c.id.replaceAll("\\D", "")) + 1); }
            catch (NumberFormatException ignored) { }
        }
    }
    /**
     * The file is rewritten as a bare array in insertion order, the same shape load() reads.
     */
    public static void save() { JsonUtil.write(DataStore.file("cameras.json"), new ArrayList<>(ALL.values())); }

    /**
     * Returns a copy, so callers can change the list without touching the store.
     */
    public static List<SceneCamera> all() { return new ArrayList<>(ALL.values()); }

    /** By id, else by name ignoring case. */
    @Nullable public static SceneCamera get(String id) {
        if (id == null) return null;
        SceneCamera c = ALL.get(id);
        if (c != null) return c;
        // Name lookup runs only after an exact id miss, and returns the first match in insertion
        // order when names repeat.
        for (SceneCamera x : ALL.values()) if (x.name.equalsIgnoreCase(id)) return x;
        return null;
    }

    /** New camera at the admin's eye position. */
    public static SceneCamera create(EntityPlayerMP p) {
        // The y coordinate adds the eye height so the camera starts at the admin's view point
        // instead of the feet.
        return create(p.field_71093_bK, p.field_70165_t, p.field_70163_u + p.func_70047_e(),
                p.field_70161_v, p.field_70177_z, p.field_70125_A);
    }

    /** Explicit-coords creation. */
    public static SceneCamera create(int dim, double x, double y, double z, float yaw, float pitch) {
        SceneCamera c = new SceneCamera();
        c.id = "cam_" + (nextId++);
        while (ALL.containsKey(c.id)) c.id = "cam_" + (nextId++);   // skip ids already taken
        c.dim = dim;
        c.x = x; c.y = y; c.z = z;
        c.yaw = yaw; c.pitch = pitch;
        c.normalize();
        ALL.put(c.id, c);
        save();
        return c;
    }

    /** Re-insert a camera verbatim. */
    public static void restore(SceneCamera c) { c.normalize(); ALL.put(c.id, c); save(); }

    public static void delete(SceneCamera c) {
        ALL.remove(c.id);
        save();
        // anyone watching it is taken out of the view
        for (EntityPlayerMP p : PlayerUtil.allOnline()) {
            Object[] v = VIEWING.get(p.func_110124_au());
            // Matching is by identity rather than id, so a viewer holding an earlier instance that
            // restore() replaced is not stopped here.
            if (v != null && v[0] == c) stop(p);
        }
    }

    /** Call after editing a camera's fields so live viewers see the change instantly. */
    public static void changed(SceneCamera c) {
        c.normalize();
        save();
        for (EntityPlayerMP p : PlayerUtil.allOnline()) {
            Object[] v = VIEWING.get(p.func_110124_au());
            // Only viewers of this exact instance are refreshed. Sending with fresh=false sets the
            // transition to zero, so the camera jumps to the edited values instead of animating.
            if (v == null || v[0] != c) continue;
            sendView(p, c, false);
        }
    }

    // ====================================================================== viewing

    @Nullable public static SceneCamera viewing(EntityPlayerMP p) {
        Object[] v = VIEWING.get(p.func_110124_au());
        return v == null ? null : (SceneCamera) v[0];
    }

    public static List<EntityPlayerMP> viewers(SceneCamera c) {
        List<EntityPlayerMP> out = new ArrayList<>();
        for (EntityPlayerMP p : PlayerUtil.allOnline()) {
            Object[] v = VIEWING.get(p.func_110124_au());
            if (v != null && v[0] == c) out.add(p);
        }
        return out;
    }

    /** Start viewing; {@code seconds <= 0} means until stopped. */
    public static void view(EntityPlayerMP p, SceneCamera c, double seconds) {
        // A camera in another dimension is refused, since tick() would end such a view at once.
        if (c.dim != p.field_71093_bK) throw new UiError("Камера в другом мире.");
        // Seconds are converted to server ticks at 20 per second, so 2.5 s becomes 50 ticks. A
        // value of -1 marks an untimed view, which tick() never counts down.
        VIEWING.put(p.func_110124_au(), new Object[] {c, seconds > 0 ? (int) Math.round(seconds * 20.0) : -1});
        sendView(p, c, true);
        DevEvents.fire("camera_on", p, c.id);
    }

    private static void sendView(EntityPlayerMP p, SceneCamera c, boolean fresh) {
        NBTTagCompound d = new NBTTagCompound();
        d.func_74778_a("id", c.id);
        d.func_74778_a("name", c.title());
        d.func_74780_a("x", c.x);
        d.func_74780_a("y", c.y);
        d.func_74780_a("z", c.z);
        d.func_74776_a("yaw", c.yaw);
        d.func_74776_a("pitch", c.pitch);
        d.func_74776_a("roll", c.roll);
        d.func_74776_a("fov", c.fov);
        d.func_74757_a("hud", c.hideHud);
        d.func_74757_a("bars", c.bars);
        d.func_74757_a("exit", c.allowExit);
        d.func_74768_a("tr", fresh ? c.transition : 0);   // transition only on a fresh view
        // Track modes resolve here to an entity id the client already knows:
        // "viewer" locks onto the viewing player, "npc:<id>" onto that NPC's entity if it exists.
        int track = -1;                                    // -1 = no tracking
        if ("viewer".equals(c.track)) {
            track = p.func_145782_y();
        } else if (c.track.startsWith("npc:")) {
            Npc n = NpcManager.get(c.track.substring(4));
            // A missing NPC or an unspawned entity leaves track at -1, so the view shows without
            // tracking instead of failing.
            Entity e = n == null ? null : NpcManager.entityOf(n);
            if (e != null) track = e.func_145782_y();
        }
        d.func_74768_a("track", track);
        V2Actions.send(p, "camview", d);
    }

    /** Leave view mode and tell the client. */
    public static void stop(EntityPlayerMP p) {
        // The off packet is sent even when the player was not viewing. camera_off fires only if a
        // session existed.
        Object[] v = VIEWING.remove(p.func_110124_au());
        V2Actions.send(p, "camview_off", new NBTTagCompound());
        if (v != null) DevEvents.fire("camera_off", p, ((SceneCamera) v[0]).id);
    }

    /** Timed views count down; a dimension change ends the session. */
    public static void tick() {
        // Exits early so an idle server does not walk the player list every tick.
        if (VIEWING.isEmpty()) return;
        for (EntityPlayerMP p : PlayerUtil.allOnline()) {
            Object[] v = VIEWING.get(p.func_110124_au());
            if (v == null) continue;
            SceneCamera c = (SceneCamera) v[0];
            int left = (Integer) v[1];
            // Leaving the camera's dimension ends the view on the next tick, whatever time is
            // left.
            if (c.dim != p.field_71093_bK) { stop(p); continue; }
            if (left > 0) {
                left--;
                v[1] = left;
                // The view stops on the tick where the count reaches zero. Untimed entries (-1)
                // skip this branch.
                if (left == 0) stop(p);
            }
        }
    }

    /** Forget a viewer without telling the client and without firing {@code camera_off}. */
    public static void leave(EntityPlayerMP p) { VIEWING.remove(p.func_110124_au()); }

    // ====================================================================== targeting

    /** Resolve the players for a camera command target.
     *  "" / @s → self ; @a / "все" → everyone (filtered to the camera's dimension when one is given) ;
     *  anything else → one named online player. */
    public static List<EntityPlayerMP> targets(EntityPlayerMP self, String who, @Nullable SceneCamera c) {
        List<EntityPlayerMP> out = new ArrayList<>();
        who = who == null ? "" : who.trim();
        if (who.isEmpty() || "@s".equals(who)) {
            // A null self with an empty or "@s" target returns an empty list rather than throwing.
            if (self != null) out.add(self);
            return out;
        }
        // "@a" is matched exactly, while the word "все" ignores case. With a null camera, every
        // online player in every dimension is returned.
        if ("@a".equals(who) || "все".equals(who.toLowerCase(Locale.ROOT))) {
            for (EntityPlayerMP p : PlayerUtil.allOnline())
                if (c == null || p.field_71093_bK == c.dim) out.add(p);
            return out;
        }
        EntityPlayerMP p = PlayerUtil.online(who);
        // An unknown name is reported to the UI as an error, not an empty list.
        if (p == null) throw new UiError("Игрок «" + who + "» не в сети.");
        out.add(p);
        return out;
    }

    /** Action-bar count of players sent to the camera. */
    public static void notifyView(EntityPlayerMP admin, SceneCamera c, List<EntityPlayerMP> who) {
        ChatUtil.actionBar(admin, "&aНа камеру «" + c.title() + "»: " + who.size());
    }
}
