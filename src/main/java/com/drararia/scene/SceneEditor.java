/*
 * Lets admins edit a scene from one place: it answers client actions registered through V2Actions,
 * gathers nearby objects from many separate managers and loaded tile entities into one NBT list,
 * and applies move, add, delete and duplicate edits back onto those managers or onto world blocks.
 * Each edit is applied once and also stored as a pair of undo/redo closures in per-player stacks
 * keyed by UUID, which record and undo share. Editing actions pass through guarded, which checks
 * admin rights, turns errors into action-bar messages and then resends the list so the client sees
 * the new state and the undo/redo counts. init must run before client actions arrive, because it
 * is what binds the action names.
 */
package com.drararia.scene;

import com.drararia.DraraRia;
import com.drararia.camera.CameraScreen;
import com.drararia.cutscene.CutsceneScreen;
import com.drararia.dev.DevZoneScreen;
import com.drararia.dev.LogicScreen;
import com.drararia.dev.MarkerScreen;
import com.drararia.display.DisplayScreen;
import com.drararia.electric.ElectricScreen;
import com.drararia.lighting.LightingScreen;
import com.drararia.npc.NpcScreen;
import com.drararia.panel.PanelManager;
import com.drararia.panel.PanelScreen;
import com.drararia.ui.UiManager;
import com.drararia.util.ChatUtil;
import com.drararia.util.Perms;
import com.drararia.v2.V2Actions;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;

/**
 * Всё в одном месте: единый список сцены, единый редактор позиции/вращения/масштаба,
 * единый undo/redo, единые свойства. Все игровые системы по-прежнему владеют собой —
 * здесь только доступ к ним. Редактирование — только админу.
 */
public final class SceneEditor {

    /**
     * Horizontal distance in blocks within which objects are listed; near compares squared
     * distances, so the limit is effectively 25600.
     */
    private static final double RADIUS = 160;

    /** Шаг истории: как отменить и как повторить. */
    private static final class Step {
        /**
         * Each closure captures the values it needs when it is built, so running it later does not
         * read the client request again. undo runs when the step leaves the UNDO stack and redo
         * when it leaves REDO.
         */
        final Runnable undo, redo;
        Step(Runnable undo, Runnable redo) { this.undo = undo; this.redo = redo; }
    }

    /**
     * Per-player history keyed by UUID, with the newest step at the head of each deque. Entries
     * are created lazily on first use, and nothing in this class removes a player's entry.
     */
    private static final Map<UUID, Deque<Step>> UNDO = new HashMap<>();
    /**
     * Receives steps popped by undo. record clears it, so any new edit discards the redo branch.
     */
    private static final Map<UUID, Deque<Step>> REDO = new HashMap<>();

    private SceneEditor() {}

    /**
     * Binds client action names to handlers. Only ed_open and ed_scene check rights themselves;
     * the editing actions go through guarded, and panel_click is forwarded to PanelManager.click
     * without a guarded wrapper.
     */
    public static void init() {
        V2Actions.on("ed_open", (p, d) -> open(p));
        // Refreshes the list with open=false, so the client is not asked to open the editor window
        // again.
        V2Actions.on("ed_scene", (p, d) -> { if (Perms.isAdmin(p)) send(p, false); });

        V2Actions.on("ed_move", (p, d) -> guarded(p, () -> move(p, d)));
        V2Actions.on("ed_add", (p, d) -> guarded(p, () -> add(p, d)));
        // Delete, duplicate and properties need only the type and id strings that send put into
        // each list entry.
        V2Actions.on("ed_delete", (p, d) -> guarded(p, () -> delete(p, d.func_74779_i("type"), d.func_74779_i("id"))));
        V2Actions.on("ed_dup", (p, d) -> guarded(p, () -> duplicate(p, d.func_74779_i("type"), d.func_74779_i("id"))));
        V2Actions.on("ed_props", (p, d) -> guarded(p, () -> props(p, d.func_74779_i("type"), d.func_74779_i("id"))));
        V2Actions.on("ed_undo", (p, d) -> guarded(p, () -> undo(p, true)));
        V2Actions.on("ed_redo", (p, d) -> guarded(p, () -> undo(p, false)));
        V2Actions.on("ed_tool", (p, d) -> guarded(p, () -> tool(p, d.func_74779_i("tool"))));
        // The payload's int i is passed along with the panel id.
        V2Actions.on("panel_click", (p, d) -> PanelManager.click(p, d.func_74779_i("id"), d.func_74762_e("i")));
        // Switches the player's view to the scene camera with that id. An unknown id does nothing,
        // but guarded still resends the list.
        V2Actions.on("ed_camview", (p, d) -> guarded(p, () -> {
            com.drararia.camera.SceneCamera c = com.drararia.camera.CameraManager.get(d.func_74779_i("id"));
            if (c != null) com.drararia.camera.CameraManager.view(p, c, 0);
        }));
    }

    /**
     * A non-admin returns here with no message and no refresh. UiError is treated as an expected
     * user-facing failure and only its message is shown.
     */
    private static void guarded(EntityPlayerMP p, Runnable r) {
        if (!Perms.isAdmin(p)) return;
        try { r.run(); }
        catch (com.drararia.ui.UiError e) { ChatUtil.actionBar(p, "&c" + e.getMessage()); }
        catch (Throwable t) {
            // Any other failure is logged with its toString and shown in red. If the message is
            // null, string concatenation shows the word null.
            DraraRia.LOG.warn("Редактор сцены: {}", t.toString());
            ChatUtil.actionBar(p, "&cОшибка: " + t.getMessage());
        }
        // Reached after success and after a caught failure, so the client's list and undo/redo
        // counts are refreshed either way, including when an edit applied only partly.
        send(p, false);
    }

    public static void open(EntityPlayerMP p) {
        // Non-admins get a chat message and nothing else.
        if (!Perms.isAdmin(p)) { ChatUtil.send(p, "&cРедактор сцены — только для админов."); return; }
        // UiManager.close runs before the list is sent with open=true, so the editor is opened
        // from a closed UI state.
        UiManager.close(p);
        send(p, true);
    }

    // =====================================================================
    // Undo / redo
    // =====================================================================

    private static void record(EntityPlayerMP p, Runnable undo, Runnable redo) {
        // Pushes the new step to the head and then trims from the tail, so at most 50 steps remain
        // and the oldest go first. For example, with 50 steps stored, the 51st push makes the size
        // 51 and the loop drops the oldest one.
        UNDO.computeIfAbsent(p.func_110124_au(), k -> new ArrayDeque<>()).push(new Step(undo, redo));
        Deque<Step> u = UNDO.get(p.func_110124_au());
        while (u.size() > 50) u.removeLast();
        // Any new edit empties the redo stack, so redo only replays steps undone since the last
        // edit.
        REDO.computeIfAbsent(p.func_110124_au(), k -> new ArrayDeque<>()).clear();
    }

    /**
     * One routine serves both directions. With undo=true it pops from UNDO, runs the step's undo
     * and pushes the step onto REDO; with undo=false it pops from REDO, runs redo and pushes onto
     * UNDO. The same Step object moves between the stacks, so an undo followed by a redo replays
     * the same closures.
     */
    private static void undo(EntityPlayerMP p, boolean undo) {
        Deque<Step> from = (undo ? UNDO : REDO).computeIfAbsent(p.func_110124_au(), k -> new ArrayDeque<>());
        Deque<Step> to = (undo ? REDO : UNDO).computeIfAbsent(p.func_110124_au(), k -> new ArrayDeque<>());
        // Both deques were just created if missing, so a player with no history gets a message
        // here rather than an error.
        if (from.isEmpty()) {
            ChatUtil.actionBar(p, undo ? "&7Отменять нечего" : "&7Повторять нечего");
            return;
        }
        Step s = from.pop();
        (undo ? s.undo : s.redo).run();
        // Unlike record, this push clears nothing, so alternating undo and redo keeps the whole
        // history.
        to.push(s);
    }

    // =====================================================================
    // Список сцены
    // =====================================================================

    private static NBTTagCompound obj(String type, String id, String label,
                                      double x, double y, double z, float yaw, float pitch,
                                      double sx, double sy, double sz, int color, String caps) {
        // Packs one list entry in the fixed shape the client reads. type and id come back in later
        // ed_move, ed_delete, ed_dup and ed_props requests to find the object. sx, sy and sz give
        // the box size, c is an RGB color, and caps is a comma-separated list of the object's
        // capabilities, such as "move,yaw".
        NBTTagCompound t = new NBTTagCompound();
        t.func_74778_a("type", type); t.func_74778_a("id", id); t.func_74778_a("label", label);
        t.func_74780_a("x", x); t.func_74780_a("y", y); t.func_74780_a("z", z);
        t.func_74776_a("yaw", yaw); t.func_74776_a("pitch", pitch);
        t.func_74780_a("sx", sx); t.func_74780_a("sy", sy); t.func_74780_a("sz", sz);
        t.func_74768_a("c", color); t.func_74778_a("caps", caps); // возможности объекта
        return t;
    }

    /**
     * Only X and Z are compared, so height never excludes an object. For example, an object 100
     * blocks east and 100 north gives 20000 < 25600 and is listed, while 120 and 120 gives 28800
     * and is not.
     */
    private static boolean near(EntityPlayerMP p, double x, double z) {
        double dx = x - p.field_70165_t, dz = z - p.field_70161_v;
        return dx * dx + dz * dz < RADIUS * RADIUS;
    }

    /** Собирает всё рядом с игроком, что умеет двигать и показывать редактор. */
    public static void send(EntityPlayerMP p, boolean open) {
        // Walks each manager and then the world's tile entities, adding entries in a fixed order.
        // Every manager source is filtered by the player's dimension and by near. Tile entities
        // come from the player's own world, so they skip the dimension test.
        NBTTagCompound d = new NBTTagCompound();
        d.func_74757_a("open", open);
        NBTTagList l = new NBTTagList();
        int dim = p.field_71093_bK;

        // NPCs get a fixed 0.7×1.9×0.7 box. The label is the color-stripped name followed by the
        // id, and pitch is sent as 0.
        for (com.drararia.npc.Npc n : com.drararia.npc.NpcManager.all()) if (n.dim == dim && near(p, n.x, n.z)) {
            l.func_74742_a(obj("npc", n.id, ChatUtil.strip(ChatUtil.color(n.name)) + " (" + n.id + ")",
                n.x, n.y, n.z, n.yaw, 0, 0.7, 1.9, 0.7, 0x40FF90, "move,yaw"));
        }
        for (com.drararia.npc.Hologram h : com.drararia.npc.NpcManager.holograms()) if (h.dim == dim && near(p, h.x, h.z)) {
            // Hologram height is the number of lines times spacing, with a floor of 0.3 so an
            // empty hologram still has a box. For example, 4 lines at spacing 0.25 give 1.0.
            double hh = Math.max(0.3, h.lines.size() * h.spacing);
            l.func_74742_a(obj("holo", h.id, "Голограмма " + h.id, h.x, h.y, h.z, 0, 0,
                1.2, hh, 0.2, 0xFFE070, "move"));
        }
        for (com.drararia.panel.Panel pn : com.drararia.panel.PanelManager.all()) if (pn.dim == dim && near(p, pn.x, pn.z)) {
            // A panel's width and height become the box size, with a fixed depth of 0.1; move
            // reads them back from sx and sy.
            l.func_74742_a(obj("panel", pn.id, "Панель " + pn.id, pn.x, pn.y, pn.z, pn.yaw, pn.pitch,
                pn.width, pn.height, 0.1, 0x4E8CFF, "move,yaw,pitch,scale"));
        }
        for (com.drararia.lighting.LightObject o : com.drararia.lighting.LightingManager.lights()) if (o.dim == dim && near(p, o.x, o.z)) {
            // Range is sent as all three sizes, so the scale handle edits range. Point lights get
            // only move and scale; spot and surface lights also get yaw and pitch.
            l.func_74742_a(obj("light", o.id, ("spot".equals(o.kind) ? "Прожектор "
                : "surface".equals(o.kind) ? "Поверхность " : "Свет ") + o.id,
                o.x, o.y, o.z, o.yaw, o.pitch, o.range, o.range, o.range, o.color,
                "point".equals(o.kind) ? "move,scale" : "move,yaw,pitch,scale"));
        }
        // Zones are filtered by the midpoint of their inclusive bounds but sent with the centre of
        // the full blocks and the bottom face as y. For example, minX=10 and maxX=14 give a filter
        // centre of 12.0, a sent x of 12.5 and a width of 5. Global zones are red and others are
        // blue.
        for (com.drararia.dev.DevZone z : com.drararia.dev.DevManager.zones()) if (z.dim == dim
            && near(p, (z.minX + z.maxX) / 2.0, (z.minZ + z.maxZ) / 2.0)) {
            l.func_74742_a(obj("zone", z.name, "Зона " + z.name,
                (z.minX + z.maxX + 1) / 2.0, z.minY, (z.minZ + z.maxZ + 1) / 2.0,
                0, 0, z.maxX - z.minX + 1, z.maxY - z.minY + 1, z.maxZ - z.minZ + 1,
                z.global() ? 0xFF3030 : 0x3070FF, "move,scale"));
        }

        // Блоки с тайлами (маркеры, программы, электрика): точка — центр блока.
        net.minecraft.world.WorldServer w = p.func_71121_q();
        // Iterates a copy of the world's tile entity list. Each block's id is its position as
        // "x,y,z", which parse turns back into a BlockPos for later requests.
        for (net.minecraft.tileentity.TileEntity te : new java.util.ArrayList<>(w.field_147482_g)) {
            net.minecraft.util.math.BlockPos b = te.func_174877_v();
            if (!near(p, b.func_177958_n(), b.func_177952_p())) continue;
            String id = b.func_177958_n() + "," + b.func_177956_o() + "," + b.func_177952_p();
            if (te instanceof com.drararia.dev.TileMarker) {
                // The low four bits of the block metadata, 0 to 15, index both TITLES and COLORS.
                int t = te.func_145832_p() & 15;
                com.drararia.dev.TileMarker m = (com.drararia.dev.TileMarker) te;
                l.func_74742_a(obj("block", id, com.drararia.dev.BlockMarker.TITLES[t] + (m.name.isEmpty() ? "" : " «" + m.name + "»"),
                    b.func_177958_n() + 0.5, b.func_177956_o(), b.func_177952_p() + 0.5, m.yaw, 0, 1, 1, 1,
                    com.drararia.dev.BlockMarker.COLORS[t], "move,yaw"));
            } else if (te instanceof com.drararia.dev.TileLogic) {
                com.drararia.dev.TileLogic lg = (com.drararia.dev.TileLogic) te;
                // A program with an empty name uses its position string as the label.
                l.func_74742_a(obj("block", id, "Программа " + (lg.name.isEmpty() ? id : lg.name),
                    b.func_177958_n() + 0.5, b.func_177956_o(), b.func_177952_p() + 0.5, 0, 0, 1, 1, 1,
                    lg.global() ? 0xFF3030 : 0x3070FF, "move"));
            } else if (te instanceof com.drararia.electric.TileElectric) {
                com.drararia.electric.TileElectric e = (com.drararia.electric.TileElectric) te;
                // The electric block's type() indexes both the title and color tables.
                l.func_74742_a(obj("block", id, "⚡ " + com.drararia.electric.ElectricTypes.TITLES[e.type()],
                    b.func_177958_n() + 0.5, b.func_177956_o(), b.func_177952_p() + 0.5, 0, 0, 1, 1, 1,
                    com.drararia.electric.ElectricTypes.COLORS[e.type()], "move"));
            }
        }

        // Точки кат-сцен: позиция и взгляд; высота показывается со смещением 0.25.
        for (com.drararia.cutscene.Cutscene c : com.drararia.cutscene.CutsceneManager.all()) {
            // Cutscenes are filtered by dimension as a whole, and each point is then filtered by
            // near separately.
            if (c.dim != dim) continue;
            for (int i = 0; i < c.points.size(); i++) {
                com.drararia.cutscene.Cutscene.Point pt = c.points.get(i);
                if (!near(p, pt.x, pt.z)) continue;
                // The id is "cutsceneId#index", and the label counts from 1. For example, point 2
                // of cutscene intro gets id "intro#2" and number 3. A point stored at y 70.0 is
                // sent at 69.75; move adds the 0.25 back.
                l.func_74742_a(obj("campoint", c.id + "#" + i, "Камера «" + c.id + "» " + (i + 1),
                    pt.x, pt.y - 0.25, pt.z, pt.yaw, pt.pitch, 0.5, 0.5, 0.5, 0xFFFFFF,
                    "move,yaw,pitch"));
            }
        }

        // Дисплеи: поворот кватернионом и масштаб по трём осям.
        for (com.drararia.display.Display x : com.drararia.display.DisplayManager.all()) if (x.dim == dim && near(p, x.x, x.z)) {
            // Without a name, the label is the item key with "minecraft:" and "@0" removed, so
            // "minecraft:stone@0" shows as stone. yaw and pitch are 0 because rotation travels in
            // the quaternion fields added below.
            NBTTagCompound t = obj("display", x.id, "▣ " + (x.name.isEmpty()
                ? x.item.replace("minecraft:", "").replace("@0", "") : x.name),
                x.x, x.y, x.z, 0, 0, x.sx, x.sy, x.sz, 0x80FFE0, "move,rot3,scale3");
            t.func_74780_a("qx", x.qx); t.func_74780_a("qy", x.qy);
            t.func_74780_a("qz", x.qz); t.func_74780_a("qw", x.qw);
            l.func_74742_a(t);
        }
        for (com.drararia.camera.SceneCamera c : com.drararia.camera.CameraManager.all()) if (c.dim == dim && near(p, c.x, c.z)) {
            // The camera's fov is sent in sx, and move reads sx back as fov only when it is at
            // least 10. Roll has no slot in obj and is added as its own float.
            NBTTagCompound t = obj("camera", c.id, "🎥 " + c.title(), c.x, c.y, c.z, c.yaw, c.pitch,
                c.fov, 0.6, 0.6, 0xFF8040, "move,yaw,pitch,roll");
            t.func_74776_a("roll", c.roll);
            l.func_74742_a(t);
        }

        d.func_74782_a("o", l);
        // A player with no history yet has no map entries, so both counts fall back to 0.
        Deque<Step> u = UNDO.get(p.func_110124_au()), r = REDO.get(p.func_110124_au());
        d.func_74768_a("undo", u == null ? 0 : u.size());
        d.func_74768_a("redo", r == null ? 0 : r.size());
        V2Actions.send(p, "ed_scene", d);
    }

    // =====================================================================
    // Передвижение / вращение / масштаб
    // =====================================================================

    private static String json(Object o) { return com.drararia.util.JsonUtil.GSON.toJson(o); }

    /**
     * Reads the full transform even when a type uses only part of it. NBT getters return 0 for
     * absent keys, which is why the size-based fields below apply only above a threshold.
     */
    private static void move(EntityPlayerMP p, NBTTagCompound d) {
        String type = d.func_74779_i("type"), id = d.func_74779_i("id");
        double x = d.func_74769_h("x"), y = d.func_74769_h("y"), z = d.func_74769_h("z");
        float yaw = d.func_74760_g("yaw"), pitch = d.func_74760_g("pitch");
        double sx = d.func_74769_h("sx"), sy = d.func_74769_h("sy"), sz = d.func_74769_h("sz");

        // Each case snapshots the old values, builds redo from the request values and undo from
        // the snapshot, records both, and then runs redo once. The first application and every
        // later redo therefore take the same path.
        switch (type) {
            case "npc": {
                com.drararia.npc.Npc n = com.drararia.npc.NpcManager.get(id);
                // An unknown id returns before record, so nothing goes into history.
                if (n == null) return;
                // yaw is kept in the double array and cast back to float in undo; a float survives
                // that round trip exactly.
                double[] old = {n.x, n.y, n.z, n.yaw};
                // redo захватывает новые значения, undo — старые.
                Runnable redo = () -> { n.x = x; n.y = y; n.z = z; n.yaw = yaw;
                    // respawn runs after every change so the NPC appears at the new position.
                    com.drararia.npc.NpcManager.respawn(n); };
                record(p, () -> { n.x = old[0]; n.y = old[1]; n.z = old[2]; n.yaw = (float) old[3];
                    com.drararia.npc.NpcManager.respawn(n); }, redo);
                redo.run(); break;
            }
            case "holo": {
                com.drararia.npc.Hologram h = com.drararia.npc.NpcManager.hologram(id);
                if (h == null) return;
                double[] old = {h.x, h.y, h.z};
                Runnable redo = () -> { h.x = x; h.y = y; h.z = z; com.drararia.npc.NpcManager.respawnHologram(h); };
                record(p, () -> { h.x = old[0]; h.y = old[1]; h.z = old[2];
                    com.drararia.npc.NpcManager.respawnHologram(h); }, redo);
                redo.run(); break;
            }
            case "panel": {
                com.drararia.panel.Panel pn = com.drararia.panel.PanelManager.get(id);
                if (pn == null) return;
                double[] old = {pn.x, pn.y, pn.z, pn.yaw, pn.pitch, pn.width, pn.height};
                Runnable redo = () -> { pn.x = x; pn.y = y; pn.z = z; pn.yaw = yaw; pn.pitch = pitch;
                    // Width and height change only above 0.1, so a request without size keys keeps
                    // the panel's size; undo restores both from the snapshot either way.
                    if (sx > 0.1) pn.width = sx; if (sy > 0.1) pn.height = sy;
                    com.drararia.panel.PanelManager.changed(pn); };
                record(p, () -> { pn.x = old[0]; pn.y = old[1]; pn.z = old[2];
                    pn.yaw = (float) old[3]; pn.pitch = (float) old[4]; pn.width = old[5]; pn.height = old[6];
                    com.drararia.panel.PanelManager.changed(pn); }, redo);
                redo.run(); break;
            }
            case "light": {
                com.drararia.lighting.LightObject o = com.drararia.lighting.LightingManager.light(id);
                if (o == null) return;
                double[] old = {o.x, o.y, o.z, o.yaw, o.pitch, o.range};
                Runnable redo = () -> { o.x = x; o.y = y; o.z = z; o.yaw = yaw; o.pitch = pitch;
                    // sx becomes the range only above 0.5 and is capped at 60. For example, sx=80
                    // gives a range of 60, and sx=0 keeps the current range.
                    if (sx > 0.5) o.range = Math.min(60, sx);
                    com.drararia.lighting.LightingManager.lightChanged(o); };
                record(p, () -> { o.x = old[0]; o.y = old[1]; o.z = old[2]; o.yaw = (float) old[3];
                    o.pitch = (float) old[4]; o.range = old[5];
                    com.drararia.lighting.LightingManager.lightChanged(o); }, redo);
                redo.run(); break;
            }
            case "zone": {
                com.drararia.dev.DevZone zn = com.drararia.dev.DevManager.zone(id);
                if (zn == null) return;
                int[] old = {zn.minX, zn.minY, zn.minZ, zn.maxX, zn.maxY, zn.maxZ};
                // Перенос (центр) и масштаб (размер) — разные действия в одном гизмо.
                int w = (int) Math.max(1, Math.round(sx)), h = (int) Math.max(1, Math.round(sy)),
                    dd = (int) Math.max(1, Math.round(sz));
                Runnable redo = () -> {
                    // Turns the sent centre back into inclusive bounds, inverting send. For
                    // example, x=12.5 with w=5 gives minX=round(10.0)=10 and maxX=14, which
                    // matches the original zone. y is the bottom face, so minY=round(y).
                    zn.minX = (int) Math.round(x - w / 2.0); zn.minY = (int) Math.round(y);
                    zn.minZ = (int) Math.round(z - dd / 2.0);
                    zn.maxX = zn.minX + w - 1; zn.maxY = zn.minY + h - 1; zn.maxZ = zn.minZ + dd - 1;
                    // Zones are saved and synced after every application, and undo does the same.
                    com.drararia.dev.DevManager.saveZones(); com.drararia.dev.DevManager.syncAll(); };
                record(p, () -> { zn.minX = old[0]; zn.minY = old[1]; zn.minZ = old[2];
                    zn.maxX = old[3]; zn.maxY = old[4]; zn.maxZ = old[5];
                    com.drararia.dev.DevManager.saveZones(); com.drararia.dev.DevManager.syncAll(); }, redo);
                redo.run(); break;
            }
            case "block": {
                net.minecraft.world.WorldServer w = p.func_71121_q();
                // The target block uses floor for x and z but round for y, so y=64.4 maps to 64
                // and y=64.6 to 65.
                net.minecraft.util.math.BlockPos from = parse(id),
                    to = new net.minecraft.util.math.BlockPos(Math.floor(x), Math.round(y), Math.floor(z));
                float newYaw = yaw;
                if (from == null) return;
                // When the position is unchanged, only a marker's yaw can change. Other block
                // types ignore rotation, and nothing is recorded for them.
                if (from.equals(to)) {
                    net.minecraft.tileentity.TileEntity te = w.func_175625_s(from);
                    if (te instanceof com.drararia.dev.TileMarker) {
                        com.drararia.dev.TileMarker m = (com.drararia.dev.TileMarker) te;
                        float oldYaw = m.yaw;
                        Runnable redo = () -> { m.yaw = newYaw; m.changed(); };
                        record(p, () -> { m.yaw = oldYaw; m.changed(); }, redo);
                        redo.run();
                    }
                    return;
                }
                // Moving onto a position that is not empty raises a UiError, which guarded shows
                // in the action bar; nothing has been recorded or moved at that point.
                if (!w.func_175623_d(to)) throw new com.drararia.ui.UiError("Место занято блоком.");
                Runnable redo = () -> moveBlock(w, from, to);
                // Undo is the same move in reverse, so the block and its tile data travel back.
                // from and to are fixed values, so repeated undo and redo keep alternating between
                // the two positions.
                record(p, () -> moveBlock(w, to, from), redo);
                redo.run();
                break;
            }
            case "display": {
                com.drararia.display.Display ds = com.drararia.display.DisplayManager.get(id);
                if (ds == null) return;
                // Снимок целиком: откат идёт через restore().
                String old = json(ds);
                double qx = d.func_74769_h("qx"), qy = d.func_74769_h("qy"),
                    qz = d.func_74769_h("qz"), qw = d.func_74769_h("qw");
                String did = ds.id;
                // Looks the display up by id each time it runs instead of capturing ds, because
                // after an undo the registry holds the object deserialized by restoreDisplay, not
                // ds.
                Runnable redo = () -> {
                    // Дисплей могли удалить — тогда повторять нечего.
                    com.drararia.display.Display cur = com.drararia.display.DisplayManager.get(did);
                    if (cur == null) return;
                    cur.x = x; cur.y = y; cur.z = z;
                    cur.qx = qx; cur.qy = qy; cur.qz = qz; cur.qw = qw;
                    cur.sx = sx; cur.sy = sy; cur.sz = sz;
                    cur.normalize(); com.drararia.display.DisplayManager.changed(cur); };
                record(p, () -> restoreDisplay(old), redo);
                redo.run(); break;
            }
            case "camera": {
                com.drararia.camera.SceneCamera cm = com.drararia.camera.CameraManager.get(id);
                if (cm == null) return;
                double[] old = {cm.x, cm.y, cm.z, cm.yaw, cm.pitch, cm.roll, cm.fov};
                float roll = d.func_74760_g("roll");
                Runnable redo = () -> { cm.x = x; cm.y = y; cm.z = z; cm.yaw = yaw; cm.pitch = pitch;
                    // fov is taken from sx only when it is at least 10, matching send, which puts
                    // fov into sx. Smaller values, including a missing sx, keep the current fov.
                    cm.roll = roll; if (sx >= 10) cm.fov = (float) sx;
                    com.drararia.camera.CameraManager.changed(cm); };
                record(p, () -> { cm.x = old[0]; cm.y = old[1]; cm.z = old[2]; cm.yaw = (float) old[3];
                    cm.pitch = (float) old[4]; cm.roll = (float) old[5]; cm.fov = (float) old[6];
                    com.drararia.camera.CameraManager.changed(cm); }, redo);
                redo.run(); break;
            }
            case "campoint": {
                String[] parts = id.split("#"); // «cutsceneId#индекс»
                com.drararia.cutscene.Cutscene c = com.drararia.cutscene.CutsceneManager.get(parts[0]);
                if (c == null) return;
                int i = Integer.parseInt(parts[1]);
                // An out-of-range index returns without recording. The step captures the Point
                // object itself, not its index.
                if (i < 0 || i >= c.points.size()) return;
                com.drararia.cutscene.Cutscene.Point pt = c.points.get(i);
                double[] old = {pt.x, pt.y, pt.z, pt.yaw, pt.pitch};
                // Adds back the 0.25 that send subtracted, so a point shown at 69.75 is stored at
                // 70.0.
                Runnable redo = () -> { pt.x = x; pt.y = y + 0.25; pt.z = z;
                    pt.yaw = yaw; pt.pitch = pitch; com.drararia.cutscene.CutsceneManager.save(); };
                record(p, () -> { pt.x = old[0]; pt.y = old[1]; pt.z = old[2];
                    pt.yaw = (float) old[3]; pt.pitch = (float) old[4];
                    com.drararia.cutscene.CutsceneManager.save(); }, redo);
                redo.run(); break;
            }
            default: break;
        }
    }

    /**
     * Reverses the "x,y,z" id from send, so "10,64,-3" gives (10,64,-3). A malformed or null id,
     * too few parts, or non-numeric text yields null instead of an exception.
     */
    static net.minecraft.util.math.BlockPos parse(String id) {
        try {
            String[] s = id.split(",");
            return new net.minecraft.util.math.BlockPos(
                Integer.parseInt(s[0]), Integer.parseInt(s[1]), Integer.parseInt(s[2]));
        } catch (Exception e) { return null; }
    }

    /** Переносит блок вместе с тайл-данными и перепривязывает ссылки из электросетей. */
    static void moveBlock(net.minecraft.world.WorldServer w, net.minecraft.util.math.BlockPos from,
                                  net.minecraft.util.math.BlockPos to) {
        // Reads the block state and tile NBT at from before clearing it, then removes the tile,
        // sets air with flag 3 and places the same state at to. The NBT is null when the source
        // has no tile entity.
        net.minecraft.block.state.IBlockState st = w.func_180495_p(from);
        net.minecraft.tileentity.TileEntity te = w.func_175625_s(from);
        NBTTagCompound nbt = te == null ? null : te.func_189515_b(new NBTTagCompound());
        w.func_175713_t(from);
        w.func_180501_a(from, net.minecraft.init.Blocks.field_150350_a.func_176223_P(), 3);
        w.func_180501_a(to, st, 3);
        if (nbt != null) {
            net.minecraft.tileentity.TileEntity nt = w.func_175625_s(to);
            if (nt != null) {
                // The saved NBT still holds the old coordinates, and loading it would set the
                // tile's position from them. x, y and z are therefore rewritten to the target
                // first.
                nbt.func_74768_a("x", to.func_177958_n());
                nbt.func_74768_a("y", to.func_177956_o());
                nbt.func_74768_a("z", to.func_177952_p());
                nt.func_145839_a(nbt);
                nt.func_70296_d();
                // A block update with flag 3 after loading lets clients receive the new tile data.
                w.func_184138_a(to, st, st, 3);
            }
        }
        // Выходы электроблоков держат ссылку на позицию — переносим её вместе с блоком.
        for (net.minecraft.tileentity.TileEntity t : new java.util.ArrayList<>(w.field_147482_g)) {
            if (t instanceof com.drararia.electric.TileElectric) {
                com.drararia.electric.TileElectric e = (com.drararia.electric.TileElectric) t;
                int i = e.outputs.indexOf(from);
                if (i >= 0) { e.outputs.set(i, to); e.changed(); }
            }
        }
    }

    // =====================================================================
    // Создание / дублирование / удаление
    // =====================================================================

    /** Создание: каталог объектов → клик-позиция. */
    private static void add(EntityPlayerMP p, NBTTagCompound d) {
        // Creates one object of the catalog kind at the clicked point and records a step whose
        // undo removes it and whose redo restores it. Unlike move, the first creation happens here
        // directly, and redo uses a separate restore path. Each kind adds its own height offset
        // above the click.
        String kind = d.func_74779_i("kind");
        double x = d.func_74769_h("x"), y = d.func_74769_h("y"), z = d.func_74769_h("z");
        float yaw = d.func_74760_g("yaw");
        int dim = p.field_71093_bK;
        net.minecraft.world.WorldServer w = p.func_71121_q();

        if (kind.startsWith("npc")) {
            // A bare kind such as "npc" gives a villager. "npc:minecraft:zombie" drops its first
            // four characters and gives "minecraft:zombie".
            String type = kind.contains(":") ? kind.substring(4) : "minecraft:villager";
            // The id is built from the current count plus one and gets "_" appended until it is
            // free. For example, with 3 NPCs the id is npc_4, or npc_4_ if npc_4 is taken.
            String id = "npc_" + (com.drararia.npc.NpcManager.all().size() + 1);
            while (com.drararia.npc.NpcManager.get(id) != null) id += "_";
            com.drararia.npc.Npc n = com.drararia.npc.NpcManager.create(p, id, type);
            n.x = x; n.y = y; n.z = z; n.yaw = yaw;
            com.drararia.npc.NpcManager.respawn(n);
            // The snapshot is taken after the position is set, so redo restores the NPC where it
            // was placed.
            String json = json(n);
            record(p, () -> com.drararia.npc.NpcManager.delete(n),
                () -> restoreNpc(p, com.drararia.util.JsonUtil.GSON.fromJson(json, com.drararia.npc.Npc.class)));
            return;
        }
        switch (kind) {
            case "holo": {
                String id = "holo_" + (com.drararia.npc.NpcManager.holograms().size() + 1);
                while (com.drararia.npc.NpcManager.hologram(id) != null) id += "_";
                com.drararia.npc.Hologram h = com.drararia.npc.NpcManager.createHologram(p, id);
                h.x = x; h.y = y + 1.0; h.z = z;
                com.drararia.npc.NpcManager.respawnHologram(h);
                // Redo rebuilds the hologram from the fields of the captured h object at the time
                // it runs.
                record(p, () -> com.drararia.npc.NpcManager.deleteHologram(h), () -> recreateHolo(p, h));
                return;
            }
            case "panel": {
                com.drararia.panel.Panel pn = com.drararia.panel.PanelManager.create(p, "");
                // Placed 1.5 above the click, with yaw turned by 180 degrees; a click yaw of 90
                // gives 270.
                pn.x = x; pn.y = y + 1.5; pn.z = z; pn.yaw = yaw + 180;
                com.drararia.panel.PanelManager.changed(pn);
                String json = json(pn);
                record(p, () -> com.drararia.panel.PanelManager.delete(pn),
                    () -> restorePanel(json));
                return;
            }
            case "light:point": case "light:spot": case "light:surface": {
                com.drararia.lighting.LightObject o = com.drararia.lighting.LightingManager
                    .addLight(dim, x, y + 1.5, z, kind.substring(6));
                record(p, () -> com.drararia.lighting.LightingManager.removeLight(o),
                    () -> restoreLight(json(o)));
                return;
            }
            default: break;
        }
        if (kind.startsWith("display")) {
            String item;
            if ("display:hand".equals(kind)) {
                net.minecraft.item.ItemStack h = p.func_184614_ca();
                // An empty main hand falls back to the grass item key.
                item = h.func_190926_b() ? "minecraft:grass@0" : com.drararia.display.DisplayManager.key(h);
            } else if (kind.startsWith("display:cblock:")) {
                // The slot number follows the 15-character prefix "display:cblock:", so
                // "display:cblock:3" reads slot 3. A null slot falls back to stone.
                net.minecraft.block.Block b = com.drararia.content.CustomContent.BLOCKS[Integer.parseInt(kind.substring(15))];
                item = b == null ? "minecraft:stone@0" : b.getRegistryName() + "@0";
            } else if (kind.startsWith("display:citem:")) {
                // The prefix "display:citem:" is 14 characters.
                net.minecraft.item.Item it = com.drararia.content.CustomContent.ITEMS[Integer.parseInt(kind.substring(14))];
                item = it == null ? "minecraft:stone@0" : it.getRegistryName() + "@0";
            } else item = kind.length() > 8 ? kind.substring(8) : "minecraft:grass@0";
            com.drararia.display.Display ds = com.drararia.display.DisplayManager
                .create(dim, x, y + 0.5, z, item);
            String json = json(ds);
            record(p, () -> com.drararia.display.DisplayManager.delete(ds), () -> restoreDisplay(json));
            return;
        }
        if ("camera".equals(kind)) {
            com.drararia.camera.SceneCamera cm = com.drararia.camera.CameraManager
                .create(dim, x, y + 1.6, z, yaw + 180, 15);
            String json = json(cm);
            record(p, () -> com.drararia.camera.CameraManager.delete(cm), () -> restoreCamera(json));
            return;
        }
        if (kind.startsWith("marker:") || "logic".equals(kind) || kind.startsWith("electric:")) {
            // Uses the same floor for x and z and round for y as a block move.
            net.minecraft.util.math.BlockPos at =
                new net.minecraft.util.math.BlockPos(Math.floor(x), Math.round(y), Math.floor(z));
            if (!w.func_175623_d(at)) throw new com.drararia.ui.UiError("Место занято блоком.");
            net.minecraft.block.state.IBlockState st;
            // The number after the prefix becomes the block metadata, so "marker:2" gives state 2.
            // The "electric:" prefix is 9 characters.
            if (kind.startsWith("marker:"))
                st = com.drararia.v2.ModRegistry2.MARKER
                    .func_176203_a(Integer.parseInt(kind.substring(7)));
            else if (kind.startsWith("electric:"))
                st = com.drararia.v2.ModRegistry2.ELECTRIC
                    .func_176203_a(Integer.parseInt(kind.substring(9)));
            else st = com.drararia.v2.ModRegistry2.LOGIC.func_176223_P();
            Runnable redo = () -> w.func_180501_a(at, st, 3);
            // Undo removes the tile entity before setting air, as delete does.
            record(p, () -> { w.func_175713_t(at);
                w.func_180501_a(at, net.minecraft.init.Blocks.field_150350_a.func_176223_P(), 3); }, redo);
            redo.run();
            return;
        }
        if ("zone".equals(kind)) {
            // Follows the same naming rule as NPCs: the count plus one, then "_" appended until
            // the name is free.
            String name = "zone_" + (com.drararia.dev.DevManager.zones().size() + 1);
            while (com.drararia.dev.DevManager.zone(name) != null) name += "_";
            net.minecraft.util.math.BlockPos a =
                new net.minecraft.util.math.BlockPos(Math.floor(x) - 2, Math.round(y), Math.floor(z) - 2);
            // Builds a 5×4×5 zone around the click. For example, (10.3, 64.2, 5.7) gives corner
            // (8,64,3) and opposite corner (12,67,7).
            com.drararia.dev.DevZone zn = com.drararia.dev.DevManager.createZone(name, dim, a, a.func_177982_a(4, 3, 4));
            com.drararia.dev.DevManager.syncAll();
            // Redo recreates the zone from zn's name and bounds only.
            record(p, () -> { com.drararia.dev.DevManager.removeZone(zn); com.drararia.dev.DevManager.syncAll(); },
                () -> { com.drararia.dev.DevManager.createZone(zn.name, dim,
                    new net.minecraft.util.math.BlockPos(zn.minX, zn.minY, zn.minZ),
                    new net.minecraft.util.math.BlockPos(zn.maxX, zn.maxY, zn.maxZ));
                    com.drararia.dev.DevManager.syncAll(); });
            return;
        }
        if (kind.startsWith("structure:")) {
            com.drararia.build.Structure s = com.drararia.build.BuildManager
                .structure(kind.substring(10));
            // An unknown structure name does nothing, and no history step is recorded for
            // structures.
            if (s != null) com.drararia.build.BuildManager.place(p, s,
                new net.minecraft.util.math.BlockPos(Math.floor(x), Math.round(y), Math.floor(z)),
                net.minecraft.util.Rotation.NONE, false, "Структура " + s.name);
            return;
        }
        if (kind.startsWith("cblock:")) {
            int slot = Integer.parseInt(kind.substring(7));
            net.minecraft.util.math.BlockPos at =
                new net.minecraft.util.math.BlockPos(Math.floor(x), Math.round(y), Math.floor(z));
            net.minecraft.block.state.IBlockState st =
                com.drararia.content.CustomContent.blockState(slot);
            // A slot with no block state raises a UiError before anything is placed or recorded.
            if (st == null) throw new com.drararia.ui.UiError("Этого блока ещё нет — перезапусти сервер после создания.");
            Runnable redo = () -> w.func_180501_a(at, st, 3);
            // Undo sets air at the position; it does not remove a tile entity first.
            record(p, () -> w.func_180501_a(at, net.minecraft.init.Blocks.field_150350_a.func_176223_P(), 3), redo);
            redo.run();
        }
    }

    private static void restoreNpc(EntityPlayerMP p, com.drararia.npc.Npc again) {
        // Creates a fresh NPC under the saved id and type and then fills it. Redo steps keep and
        // reuse the same again object, so this method must leave it unchanged.
        com.drararia.npc.Npc n = com.drararia.npc.NpcManager.create(p, again.id, again.type);
        // Возвращаем всё содержимое, а не только позицию — удаление не должно терять данные.
        String json = json(again);
        // The JSON round trip gives n its own copies of dialog, equipment and clickSteps, so later
        // edits to the live NPC cannot alter the object a step holds.
        com.drararia.npc.Npc copy = com.drararia.util.JsonUtil.GSON
            .fromJson(json, com.drararia.npc.Npc.class);
        n.name = copy.name; n.x = copy.x; n.y = copy.y; n.z = copy.z; n.yaw = copy.yaw;
        n.dialog = copy.dialog; n.equipment = copy.equipment;
        n.clickSteps = copy.clickSteps; n.profession = copy.profession; n.normalize();
        com.drararia.npc.NpcManager.respawn(n);
    }

    private static void recreateHolo(EntityPlayerMP p, com.drararia.npc.Hologram h) {
        // Copies the lines into a new list so the live hologram and the captured h do not share
        // one list.
        com.drararia.npc.Hologram n = com.drararia.npc.NpcManager.createHologram(p, h.id);
        n.x = h.x; n.y = h.y; n.z = h.z; n.lines = new java.util.ArrayList<>(h.lines);
        n.dim = h.dim; n.spacing = h.spacing;
        com.drararia.npc.NpcManager.respawnHologram(n);
    }

    private static void restorePanel(String json) {
        com.drararia.panel.Panel pn = com.drararia.util.JsonUtil.GSON
            .fromJson(json, com.drararia.panel.Panel.class);
        // Hands a deserialized panel to PanelManager.restore after normalize; every call builds a
        // new object from the same text.
        pn.normalize(); com.drararia.panel.PanelManager.restore(pn);
    }

    /**
     * Each call deserializes a new Display from the snapshot text, so the same step can run many
     * times.
     */
    private static void restoreDisplay(String json) {
        com.drararia.display.Display ds = com.drararia.util.JsonUtil.GSON
            .fromJson(json, com.drararia.display.Display.class);
        com.drararia.display.DisplayManager.restore(ds);
    }

    private static void restoreCamera(String json) {
        com.drararia.camera.SceneCamera cm = com.drararia.util.JsonUtil.GSON
            .fromJson(json, com.drararia.camera.SceneCamera.class);
        com.drararia.camera.CameraManager.restore(cm);
    }

    private static void restoreLight(String json) {
        com.drararia.lighting.LightObject o = com.drararia.util.JsonUtil.GSON
            .fromJson(json, com.drararia.lighting.LightObject.class);
        com.drararia.lighting.LightingManager.restoreLight(o);
    }

    /**
     * Snapshots the object before deleting it. Undo restores from the snapshot, and redo deletes
     * whatever currently has the same id, because the restored object is a new instance. A missing
     * object returns before record.
     */
    private static void delete(EntityPlayerMP p, String type, String id) {
        switch (type) {
            case "npc": {
                com.drararia.npc.Npc n = com.drararia.npc.NpcManager.get(id);
                if (n == null) return;
                String json = json(n);
                com.drararia.npc.NpcManager.delete(n);
                record(p, () -> restoreNpc(p, com.drararia.util.JsonUtil.GSON
                    .fromJson(json, com.drararia.npc.Npc.class)), () -> {
                    com.drararia.npc.Npc x = com.drararia.npc.NpcManager.get(n.id);
                    if (x != null) com.drararia.npc.NpcManager.delete(x); });
                break;
            }
            case "holo": {
                com.drararia.npc.Hologram h = com.drararia.npc.NpcManager.hologram(id);
                if (h == null) return;
                com.drararia.npc.NpcManager.deleteHologram(h);
                record(p, () -> recreateHolo(p, h), () -> {
                    com.drararia.npc.Hologram x = com.drararia.npc.NpcManager.hologram(h.id);
                    if (x != null) com.drararia.npc.NpcManager.deleteHologram(x); });
                break;
            }
            case "panel": {
                com.drararia.panel.Panel pn = com.drararia.panel.PanelManager.get(id);
                if (pn == null) return;
                String json = json(pn);
                com.drararia.panel.PanelManager.delete(pn);
                record(p, () -> restorePanel(json), () -> {
                    com.drararia.panel.Panel x = com.drararia.panel.PanelManager.get(pn.id);
                    if (x != null) com.drararia.panel.PanelManager.delete(x); });
                break;
            }
            case "light": {
                com.drararia.lighting.LightObject o = com.drararia.lighting.LightingManager.light(id);
                if (o == null) return;
                String json = json(o);
                com.drararia.lighting.LightingManager.removeLight(o);
                record(p, () -> restoreLight(json), () -> {
                    com.drararia.lighting.LightObject x =
                        com.drararia.lighting.LightingManager.light(o.id);
                    if (x != null) com.drararia.lighting.LightingManager.removeLight(x); });
                break;
            }
            case "zone": {
                com.drararia.dev.DevZone z = com.drararia.dev.DevManager.zone(id);
                if (z == null) return;
                // The dimension is read before removal because undo recreates the zone from the
                // captured object's fields.
                int dim = z.dim;
                com.drararia.dev.DevManager.removeZone(z);
                com.drararia.dev.DevManager.syncAll();
                // Undo restores the zone's bounds and all its settings. It saves only if creation
                // succeeded.
                record(p, () -> {
                    com.drararia.dev.DevZone n = com.drararia.dev.DevManager.createZone(z.name, dim,
                        new net.minecraft.util.math.BlockPos(z.minX, z.minY, z.minZ),
                        new net.minecraft.util.math.BlockPos(z.maxX, z.maxY, z.maxZ));
                    if (n != null) {
                        n.onEnter = z.onEnter; n.onLeave = z.onLeave; n.onStay = z.onStay;
                        n.scope = z.scope; n.enabled = z.enabled; n.stayTicks = z.stayTicks;
                        n.roles = z.roles; n.description = z.description;
                        com.drararia.dev.DevManager.saveZones();
                    }
                    com.drararia.dev.DevManager.syncAll(); },
                    () -> { com.drararia.dev.DevZone x = com.drararia.dev.DevManager.zone(z.name);
                    if (x != null) com.drararia.dev.DevManager.removeZone(x); com.drararia.dev.DevManager.syncAll(); });
                break;
            }
            case "block": {
                net.minecraft.world.WorldServer w = p.func_71121_q();
                net.minecraft.util.math.BlockPos at = parse(id);
                if (at == null) return;
                // State and tile NBT are captured before redo clears the block. The NBT keeps the
                // same coordinates, so undo can load it into the new tile without rewriting them.
                net.minecraft.block.state.IBlockState st = w.func_180495_p(at);
                net.minecraft.tileentity.TileEntity te = w.func_175625_s(at);
                NBTTagCompound nbt = te == null ? null : te.func_189515_b(new NBTTagCompound());
                Runnable redo = () -> { w.func_175713_t(at);
                    w.func_180501_a(at, net.minecraft.init.Blocks.field_150350_a.func_176223_P(), 3); };
                record(p, () -> {
                    w.func_180501_a(at, st, 3);
                    net.minecraft.tileentity.TileEntity nt = w.func_175625_s(at);
                    if (nt != null && nbt != null) { nt.func_145839_a(nbt); nt.func_70296_d(); } }, redo);
                redo.run();
                break;
            }
            case "display": {
                com.drararia.display.Display ds = com.drararia.display.DisplayManager.get(id);
                if (ds == null) return;
                String json = json(ds);
                com.drararia.display.DisplayManager.delete(ds);
                record(p, () -> restoreDisplay(json), () -> {
                    com.drararia.display.Display x = com.drararia.display.DisplayManager.get(ds.id);
                    if (x != null) com.drararia.display.DisplayManager.delete(x); });
                break;
            }
            case "camera": {
                com.drararia.camera.SceneCamera cm = com.drararia.camera.CameraManager.get(id);
                if (cm == null) return;
                String json = json(cm);
                com.drararia.camera.CameraManager.delete(cm);
                record(p, () -> restoreCamera(json), () -> {
                    com.drararia.camera.SceneCamera x = com.drararia.camera.CameraManager.get(cm.id);
                    if (x != null) com.drararia.camera.CameraManager.delete(x); });
                break;
            }
            case "campoint": {
                String[] parts = id.split("#");
                com.drararia.cutscene.Cutscene c = com.drararia.cutscene.CutsceneManager.get(parts[0]);
                if (c == null) return;
                int i = Integer.parseInt(parts[1]);
                // An out-of-range index is ignored. This case removes the point and saves without
                // recording a step.
                if (i >= 0 && i < c.points.size()) {
                    c.points.remove(i); com.drararia.cutscene.CutsceneManager.save();
                }
                break;
            }
            default: break;
        }
    }

    /**
     * Copies an object next to the original under a new id and records undo as deleting that id
     * and redo as restoring the copy. NPCs and holograms shift by 1 in x and panels by 0.5. For
     * example, "guard" becomes "guard_2", or "guard_2_" if that is taken.
     */
    private static void duplicate(EntityPlayerMP p, String type, String id) {
        switch (type) {
            case "npc": {
                com.drararia.npc.Npc n = com.drararia.npc.NpcManager.get(id);
                if (n == null) return;
                com.drararia.npc.Npc c = com.drararia.util.JsonUtil.GSON
                    .fromJson(json(n), com.drararia.npc.Npc.class);
                String nid = n.id + "_2";
                while (com.drararia.npc.NpcManager.get(nid) != null) nid += "_";
                c.id = nid; c.x += 1;
                // restoreNpc leaves c unchanged, so redo can pass the same c again later.
                restoreNpc(p, c);
                String fid = nid;
                record(p, () -> { com.drararia.npc.Npc x = com.drararia.npc.NpcManager.get(fid);
                    if (x != null) com.drararia.npc.NpcManager.delete(x); },
                    () -> restoreNpc(p, c));
                break;
            }
            case "panel": {
                com.drararia.panel.Panel pn = com.drararia.panel.PanelManager.get(id);
                if (pn == null) return;
                com.drararia.panel.Panel c = com.drararia.util.JsonUtil.GSON
                    .fromJson(json(pn), com.drararia.panel.Panel.class);
                String nid = pn.id + "_2";
                while (com.drararia.panel.PanelManager.get(nid) != null) nid += "_";
                c.id = nid; c.x += 0.5; c.normalize(); com.drararia.panel.PanelManager.restore(c);
                String json = json(c);
                record(p, () -> { com.drararia.panel.Panel x = com.drararia.panel.PanelManager.get(c.id);
                    if (x != null) com.drararia.panel.PanelManager.delete(x); },
                    () -> restorePanel(json));
                break;
            }
            case "light": {
                com.drararia.lighting.LightObject o =
                    com.drararia.lighting.LightingManager.light(id);
                if (o == null) return;
                // Новый свет получает id от реестра; настройки копируются с оригинала.
                com.drararia.lighting.LightObject c =
                    com.drararia.lighting.LightingManager.addLight(o.dim, o.x + 1, o.y, o.z, o.kind);
                c.color = o.color; c.brightness = o.brightness; c.range = o.range;
                c.angle = o.angle; c.yaw = o.yaw; c.pitch = o.pitch;
                com.drararia.lighting.LightingManager.lightChanged(c);
                String json = json(c);
                record(p, () -> com.drararia.lighting.LightingManager.removeLight(c),
                    () -> restoreLight(json));
                break;
            }
            case "holo": {
                com.drararia.npc.Hologram h = com.drararia.npc.NpcManager.hologram(id);
                if (h == null) return;
                String nid = h.id + "_2";
                while (com.drararia.npc.NpcManager.hologram(nid) != null) nid += "_";
                com.drararia.npc.Hologram c = com.drararia.npc.NpcManager.createHologram(p, nid);
                // The copy's position and lines are set here, and then it is respawned.
                c.x = h.x + 1; c.y = h.y; c.z = h.z; c.lines = new java.util.ArrayList<>(h.lines);
                com.drararia.npc.NpcManager.respawnHologram(c);
                record(p, () -> com.drararia.npc.NpcManager.deleteHologram(c), () -> recreateHolo(p, c));
                break;
            }
            case "display": {
                com.drararia.display.Display ds = com.drararia.display.DisplayManager.get(id);
                if (ds == null) return;
                // Новый id выдаёт реестр — undo/redo держим через снимок под присвоенным id.
                com.drararia.display.Display c = com.drararia.util.JsonUtil.GSON
                    .fromJson(json(ds), com.drararia.display.Display.class);
                // create reserves a fresh id at the shifted position. The full JSON copy then
                // receives that id and is passed to restore, so the duplicate keeps all of the
                // original's settings.
                com.drararia.display.Display n = com.drararia.display.DisplayManager
                    .create(ds.dim, ds.x + 1, ds.y, ds.z, ds.item);
                String nid = n.id; c.id = nid; c.x = ds.x + 1;
                com.drararia.display.DisplayManager.restore(c);
                String json = json(c);
                record(p, () -> { com.drararia.display.Display x = com.drararia.display.DisplayManager.get(nid);
                    if (x != null) com.drararia.display.DisplayManager.delete(x); },
                    () -> restoreDisplay(json));
                break;
            }
            case "camera": {
                com.drararia.camera.SceneCamera cm = com.drararia.camera.CameraManager.get(id);
                if (cm == null) return;
                // Same pattern as displays: create provides the new id, and restore applies the
                // copied settings under it.
                com.drararia.camera.SceneCamera n = com.drararia.camera.CameraManager
                    .create(cm.dim, cm.x + 1, cm.y, cm.z, cm.yaw, cm.pitch);
                String nid = n.id;
                com.drararia.camera.SceneCamera c = com.drararia.util.JsonUtil.GSON
                    .fromJson(json(cm), com.drararia.camera.SceneCamera.class);
                c.id = nid; c.x = cm.x + 1;
                com.drararia.camera.CameraManager.restore(c);
                String json = json(c);
                record(p, () -> { com.drararia.camera.SceneCamera x = com.drararia.camera.CameraManager.get(nid);
                    if (x != null) com.drararia.camera.CameraManager.delete(x); },
                    () -> restoreCamera(json));
                break;
            }
            // Зоны, блоки и точки кат-сцен не копируются.
            default: ChatUtil.actionBar(p, "&7Этот объект не копируется"); return;
        }
    }

    private static void props(EntityPlayerMP p, String type, String id) {
        switch (type) {
            // Opens the property screen for the object type. For a campoint, only the cutscene id
            // before "#" is used, and a type with no case does nothing.
            case "npc": new NpcScreen(p, id).open(); break;
            case "holo": NpcScreen.hologram(p, id).open(); break;
            case "panel": new PanelScreen(p, id).open(); break;
            case "light": new LightingScreen(p).light(id).open(); break;
            case "zone": new DevZoneScreen(p).editZone(id).open(); break;
            case "campoint": new CutsceneScreen(p, id.split("#")[0]).open(); break;
            case "display": new DisplayScreen(p, id).open(); break;
            case "camera": new CameraScreen(p, id).open(); break;
            case "block": {
                net.minecraft.util.math.BlockPos at = parse(id);
                if (at == null) return;
                // The screen for a block is chosen by the tile entity found at the parsed
                // position; a position with none of these tiles opens nothing.
                net.minecraft.tileentity.TileEntity te = p.field_70170_p.func_175625_s(at);
                if (te instanceof com.drararia.dev.TileMarker) new MarkerScreen(p, at).open();
                else if (te instanceof com.drararia.dev.TileLogic) new LogicScreen(p, at).open();
                else if (te instanceof com.drararia.electric.TileElectric) new ElectricScreen(p, at).open();
                break;
            }
        }
    }

    /** Открывает экран выбранного инструмента. */
    private static void tool(EntityPlayerMP p, String tool) {
        // Unknown tool names are ignored; "cameras" opens CameraScreen with a null id.
        switch (tool) {
            case "lighting": new LightingScreen(p).open(); break;
            case "content": new com.drararia.content.ContentScreen(p).open(); break;
            case "build": new com.drararia.build.BuildScreen(p).open(); break;
            case "dev": com.drararia.dev.DevScreen.open(p); break;
            case "cameras": new com.drararia.camera.CameraScreen(p, null).open(); break;
            case "gui": com.drararia.gui.GuiManager.openList(p); break;
            default: break;
        }
    }
}
