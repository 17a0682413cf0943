/*
 * Keeps cutscenes in an insertion-ordered id map that is read from and written to cutscenes.json,
 * and keeps one playback record per player UUID. play saves where the player stood, sends the
 * whole point list to the client in one packet, and registers the record. tick is called once per
 * server tick: it advances each record's counter, fires the text and steps of every point whose
 * arrive time has passed, and ends playback a few ticks after length. stop is the shared exit: it
 * drops the record, sends the stop packet, restores the player when movePlayer is set, and can run
 * endSteps.
 */
package com.drararia.cutscene;

import com.drararia.content.Actions;
import com.drararia.dev.DevEvents;
import com.drararia.script.ScriptRunner;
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
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;

/**
 * Воспроизведение катсцен: клиенту отправляется пакет старта/стопа со всеми
 * точками, а сервер исполняет text/steps точек по arrive(i) и endSteps в конце.
 */
public final class CutsceneManager {

    /**
     * create lowercases and trims before matching, so " Intro " becomes "intro" and passes, while
     * "intro!" or a 33-character id throws.
     */
    public static final Pattern ID = Pattern.compile("^[a-z0-9_\\-]{1,32}$");
    private static final Type LIST = new TypeToken<ArrayList<Cutscene>>() {
    }.getType();

    /**
     * save and all list cutscenes in insertion order; a later entry with the same id replaces the
     * earlier one.
     */
    private static final Map<String, Cutscene> ALL = new LinkedHashMap<String, Cutscene>();
    /**
     * Holds at most one playback per player, because play calls stop before adding a new record.
     */
    private static final Map<UUID, Playing> PLAYING = new HashMap<UUID, Playing>();

    private static final class Playing {
        Cutscene c;
        int t;            // текущий тик
        int next;         // индекс следующей точки
        /**
         * The position, angles and visibility saved at play, so that stop can put the player back.
         */
        int dim;
        double x, y, z;
        float yaw, pitch;
        boolean wasInvisible;
        String context;
    }

    private CutsceneManager() {
    }

    public static void load() {
        ALL.clear();
        // Running cutscenes are stopped first, so online players get the stop packet and are
        // restored before playback state is cleared.
        for (UUID id : new ArrayList<UUID>(PLAYING.keySet())) {
            EntityPlayerMP p = PlayerUtil.online(id);
            if (p != null) stop(p, false);
        }
        PLAYING.clear();
        // When readType returns null the map stays empty; entries with no id are skipped.
        List<Cutscene> list = JsonUtil.readType(DataStore.file("cutscenes.json"), LIST, null);
        if (list != null) for (Cutscene c : list) {
            if (c != null && c.id != null && !c.id.isEmpty()) {
                c.normalize();
                ALL.put(c.id, c);
            }
        }
    }

    public static void save() {
        JsonUtil.write(DataStore.file("cutscenes.json"), new ArrayList<Cutscene>(ALL.values()));
    }

    public static List<Cutscene> all() {
        return new ArrayList<Cutscene>(ALL.values());
    }

    @Nullable
    public static Cutscene get(String id) {
        return id == null ? null : ALL.get(id.toLowerCase(Locale.ROOT));
    }

    /**
     * A bad or taken id throws UiError before anything is stored or saved; a new cutscene takes
     * the creator's dim value and is saved at once.
     */
    public static Cutscene create(EntityPlayerMP p, String id) {
        id = id.trim().toLowerCase(Locale.ROOT);
        if (!ID.matcher(id).matches()) {
            throw new UiError("id: латиница, цифры, _ и - (до 32).");
        }
        if (ALL.containsKey(id)) {
            throw new UiError("Катсцена «" + id + "» уже есть.");
        }
        Cutscene c = new Cutscene();
        c.id = id;
        c.dim = p.field_71093_bK;
        c.normalize();
        ALL.put(id, c);
        save();
        return c;
    }

    public static void delete(Cutscene c) {
        // A playback already running keeps its own reference, so it goes on to the end.
        ALL.remove(c.id);
        save();
    }

    public static Cutscene.Point here(EntityPlayerMP p) {
        Cutscene.Point pt = new Cutscene.Point();
        pt.x = p.field_70165_t;
        // Points store a raised y, and tick later moves the player to a point's y minus 1.6.
        pt.y = p.field_70163_u + p.func_70047_e();
        pt.z = p.field_70161_v;
        pt.yaw = p.field_70177_z;
        pt.pitch = p.field_70125_A;
        return pt;
    }

    public static boolean isPlaying(EntityPlayerMP p) {
        return PLAYING.containsKey(p.func_110124_au());
    }

    public static void play(EntityPlayerMP p, Cutscene c, @Nullable String context) {
        // A single point gives no segment to travel.
        if (c.points.size() < 2) {
            ChatUtil.send(p, "&cВ катсцене «" + c.id + "» нужно хотя бы 2 точки.");
            return;
        }
        // Ends any earlier playback without its endSteps and restores the player before the new
        // snapshot, so the snapshot holds the true starting position.
        stop(p, false); // гасим предыдущую
        Playing pl = new Playing();
        pl.c = c;
        pl.dim = p.field_71093_bK;
        pl.x = p.field_70165_t;
        pl.y = p.field_70163_u;
        pl.z = p.field_70161_v;
        pl.yaw = p.field_70177_z;
        pl.pitch = p.field_70125_A;
        pl.wasInvisible = p.func_82150_aj();
        pl.context = context;
        // Registered with t = 0, so the next tick can fire point 0 at once if arrive(0) is 0.
        PLAYING.put(p.func_110124_au(), pl);

        NBTTagCompound d = new NBTTagCompound();
        d.func_74778_a("id", c.id);
        d.func_74757_a("smooth", c.smooth);
        d.func_74757_a("ease", c.ease);
        d.func_74757_a("hud", c.hideHud);
        d.func_74757_a("bars", c.bars);
        d.func_74757_a("skip", c.skippable);
        NBTTagList pts = new NBTTagList();
        for (Cutscene.Point pt : c.points) {
            NBTTagCompound t = new NBTTagCompound();
            t.func_74780_a("x", pt.x);
            t.func_74780_a("y", pt.y);
            t.func_74780_a("z", pt.z);
            t.func_74776_a("yaw", pt.yaw);
            t.func_74776_a("pitch", pt.pitch);
            t.func_74768_a("ticks", pt.ticks);
            t.func_74768_a("hold", pt.hold);
            pts.func_74742_a(t);
        }
        // The client gets every point with its ticks and hold in this one packet; the server sends
        // no points later.
        d.func_74782_a("p", pts);
        V2Actions.send(p, "cutscene", d);
        if (c.movePlayer) {
            // делаем игрока временно невидимым
            p.func_82142_c(true);
        }
    }

    public static void stop(EntityPlayerMP p, boolean runEnd) {
        Playing pl = PLAYING.remove(p.func_110124_au());
        if (pl == null) return;
        V2Actions.send(p, "cutscene_stop", new NBTTagCompound());
        if (pl.c.movePlayer) {
            p.func_82142_c(pl.wasInvisible);
            // возвращаем на исходную точку
            if (p.field_71093_bK == pl.dim) {
                p.field_71135_a.func_147364_a(pl.x, pl.y, pl.z, pl.yaw, pl.pitch);
            }
        }
        // Only tick passes true, so endSteps run on a natural finish but not when play replaces a
        // cutscene or load resets playback.
        if (runEnd && !pl.c.endSteps.isEmpty()) {
            ScriptRunner.startSteps(p, "cutscene:" + pl.c.id, pl.c.endSteps, pl.context);
        }
        // Fired on every stop that found a record, whatever runEnd was.
        DevEvents.fire("cutscene_end", p, pl.c.id);
    }

    /** Тик воспроизведения. */
    public static void tick() {
        if (PLAYING.isEmpty()) return;
        // Iterates over a copy because stop and remove change PLAYING inside the loop.
        for (Map.Entry<UUID, Playing> e : new ArrayList<Map.Entry<UUID, Playing>>(PLAYING.entrySet())) {
            EntityPlayerMP p = PlayerUtil.online(e.getKey());
            Playing pl = e.getValue();
            // An offline player's record is dropped with no endSteps and no end event.
            if (p == null) {
                PLAYING.remove(e.getKey());
                continue;
            }
            Cutscene c = pl.c;
            // Все точки уже переданы клиенту; сервер лишь отслеживает события
            // (text/steps) по arrive(i).
            while (pl.next < c.points.size() && pl.t >= c.arrive(pl.next)) {
                Cutscene.Point pt = c.points.get(pl.next);
                if (!pt.text.trim().isEmpty()) {
                    // The title lasts at least 30 ticks; a hold of 40 gives 60.
                    Actions.title(p, pt.text, c.id, 10, Math.max(30, pt.hold + 20), 10);
                }
                if (!pt.steps.isEmpty()) {
                    ScriptRunner.startSteps(p, "cutscene:" + c.id, pt.steps, pl.context);
                }
                if (c.movePlayer) {
                    // следуем за камерой: смещаем игрока к окончанию текущего отрезка
                    int nx = Math.min(pl.next + 1, c.points.size() - 1);
                    Cutscene.Point to = c.points.get(nx);
                    p.field_71135_a.func_147364_a(to.x, to.y - 1.6, to.z, p.field_70177_z, p.field_70125_A);
                }
                pl.next++;
            }
            pl.t++;
            // With length 100, stop runs when t reaches 106, which gives the client five spare
            // ticks to finish.
            if (pl.t > c.length() + 5) {
                stop(p, true);
            }
        }
    }
}
