/*
 * Runs a client-side scene editor screen over the game world. Each frame it moves a free-flying
 * editor camera held in CameraFx's static fields. It then redraws a toolbar, a filtered object
 * list on the left, a numeric inspector on the right, an axis compass and a help bar, and records
 * that frame's clickable rectangles. Mouse presses go first to an open add menu, then to the text
 * fields, the recorded buttons and the list, and last to the 3D viewport. There they either steer
 * the camera or pick objects and gizmo handles with a ray built from EditorState's captured
 * matrices. Edits change the selected EditorState object in place and are sent to the server as
 * ed_* NBT messages, while add, duplicate, delete, undo and redo are only sent, with no local
 * change to EditorState.OBJS.
 */
package com.drararia.client.v2;

import com.drararia.client.ui.UiTheme;
import com.drararia.client.v2.EditorState.Obj;
import com.drararia.content.ContentPack;
import com.drararia.content.CustomContent;
import com.drararia.display.Display;
import com.drararia.util.ChatUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/**
 * The scene editor: viewport, left object hierarchy, right inspector. Edits are applied to
 * {@link EditorState} locally and sent to the server as ed_* messages.
 *
 * Camera: right mouse = look, WASD+Q/E fly, scroll = dolly, middle-drag = pan, Alt+left-drag = orbit.
 */
@SideOnly(Side.CLIENT)
public class GuiSceneEditor extends GuiScreen {

    // add menus: [id, label]
    private static final String[][] NPCS = {
            {"minecraft:villager", "\u0416\u0438\u0442\u0435\u043b\u044c"},
            {"minecraft:armor_stand", "\u0421\u0442\u043e\u0439\u043a\u0430"},
            {"minecraft:zombie", "\u0417\u043e\u043c\u0431\u0438"},
            {"minecraft:skeleton", "\u0421\u043a\u0435\u043b\u0435\u0442"},
            {"minecraft:witch", "\u0412\u0435\u0434\u044c\u043c\u0430"},
            {"minecraft:iron_golem", "\u0413\u043e\u043b\u0435\u043c"},
            {"minecraft:wolf", "\u0412\u043e\u043b\u043a"},
            {"minecraft:pig", "\u0421\u0432\u0438\u043d\u044c\u044f"}};
    /**
     * Each entry becomes "display:" plus its id in the display submenu, placed after the from-hand
     * entry and before the custom blocks and items; the id, including its @ suffix, is sent
     * unchanged as the ed_add kind.
     */
    private static final String[][] DISPLAY_BLOCKS = {
            {"minecraft:grass@0", "\u0422\u0440\u0430\u0432\u0430"},
            {"minecraft:stone@0", "\u041a\u0430\u043c\u0435\u043d\u044c"},
            {"minecraft:planks@0", "\u0414\u043e\u0441\u043a\u0438"},
            {"minecraft:glass@0", "\u0421\u0442\u0435\u043a\u043b\u043e"},
            {"minecraft:glowstone@0", "\u0421\u0432\u0435\u0442\u043e\u043a\u0430\u043c\u0435\u043d\u044c"},
            {"minecraft:sea_lantern@0", "\u041c\u043e\u0440\u0441\u043a\u043e\u0439 \u0444\u043e\u043d\u0430\u0440\u044c"},
            {"minecraft:diamond_block@0", "\u0410\u043b\u043c\u0430\u0437\u043d\u044b\u0439 \u0431\u043b\u043e\u043a"},
            {"minecraft:diamond_sword@0", "\u0410\u043b\u043c\u0430\u0437\u043d\u044b\u0439 \u043c\u0435\u0447"},
            {"minecraft:apple@0", "\u042f\u0431\u043b\u043e\u043a\u043e"}};

    // layout
    private static final int TOP = 20;
    /**
     * The viewport is the strip strictly between the left list (LEFT_W wide) and the inspector
     * (RIGHT_W wide); inViewport and the mouse handlers use these widths to decide which panel a
     * press belongs to.
     */
    private static final int LEFT_W = 150;
    private static final int RIGHT_W = 180;
    /**
     * Height of the help bar at the bottom; the side panels and the list's row count stop above
     * it.
     */
    private static final int BOTTOM = 24;

    // camera
    private static double camSpeed = 8.0; // blocks/second while flying
    /**
     * Frame timestamp for flying; reset in func_73866_w_ so the first frame after opening does not
     * see a large step. camSpeed above is static, so its value survives closing and reopening the
     * screen.
     */
    private long lastNanos;
    /**
     * Camera modes set by a press inside the viewport (right button, middle button, Alt with left
     * button) and cleared on release; func_146273_a checks them in this order before any gizmo
     * drag.
     */
    private boolean looking, panning, orbiting;
    /**
     * Mouse position at the previous press or drag event, used to turn drag events into pixel
     * deltas.
     */
    private int lastMx, lastMy;
    /**
     * Gizmo handle being dragged, using the codes returned by handleAt, or -1 when no drag is
     * active; updateHover also uses it to keep the handle lit.
     */
    private int dragHandle = -1;
    /**
     * Copy of the selected object taken when the drag starts; drag always computes new values from
     * this snapshot plus the total mouse movement, so repeated drag events replace each other
     * instead of adding up.
     */
    private Obj dragStart;
    /**
     * Position along dragAxis where the ray crossed it at grab time, so axis moves measure from
     * the grab point and not from the pivot.
     */
    private double dragParam;
    /**
     * Axis for axis and ring drags, plane normal and grab point on that plane for plane and free
     * moves.
     */
    private Vec3d dragAxis, dragNormal, dragPoint;
    /**
     * Ring angle in degrees at grab time; ring drags rotate by the change from this value.
     */
    private double dragAngle;
    /**
     * Screen position at grab time, used by uniform scale and free rotation, which follow raw
     * mouse motion rather than a ray.
     */
    private int dragMx, dragMy;
    /**
     * Time of the last streamed ed_move during a drag, used to send at most one update every 250
     * ms.
     */
    private long lastSend;

    // hierarchy
    private int hierScroll;
    /**
     * Text put into the search box whenever the screen is set up.
     */
    private String hierFilter = "";
    /**
     * Created in func_73866_w_; filtered() checks for null, but the draw and input methods use it
     * directly, so they rely on setup having run first.
     */
    private GuiTextField search;

    // inspector
    private final List<GuiTextField> fields = new ArrayList<GuiTextField>();
    /**
     * Parallel to fields: the key at index i names the property edited by fields.get(i).
     */
    private final List<String> fieldKeys = new ArrayList<String>();
    /**
     * Object the inspector fields were built for; drawInspector rebuilds when the selection
     * differs, and setting it to null forces a rebuild.
     */
    private Obj fieldsFor;

    // add menu — path empty (root), or a submenu like "npc" / "marker"
    private String menu;
    /**
     * Top-left corner of the add menu; clickMenu hit-tests the same 150-pixel-wide box.
     */
    private int menuX, menuY;
    /**
     * An id starting with ">" opens that submenu and an empty id is an inert placeholder row; any
     * other id is sent as the kind of a new object.
     */
    private final List<String[]> menuItems = new ArrayList<String[]>(); // [id, label]
    /**
     * Index of the first visible menu row; only 16 rows are shown at once.
     */
    private int menuScroll;

    // hit areas, rebuilt each frame: x, y, w, h, action
    private final List<Object[]> hits = new ArrayList<Object[]>();

    /**
     * Transient message set by say() and drawn only while the clock is before statusUntil.
     */
    private String status = "";
    private long statusUntil;

    /**
     * Marks the editor open in the shared state and switches the camera into editor mode;
     * func_146281_b undoes both.
     */
    public GuiSceneEditor() {
        EditorState.open = true;
        CameraFx.startEditor();
    }

    /**
     * Returning false keeps the game running while the editor is open.
     */
    @Override public boolean func_73868_f() { return false; }

    /**
     * Runs when the screen is set up and again when it is resized. It rebuilds the search box,
     * resets fieldsFor so the inspector fields are rebuilt at the new width, and restarts the
     * frame clock.
     */
    @Override
    public void func_73866_w_() {
        // Repeat events let a held key keep typing into the text fields.
        Keyboard.enableRepeatEvents(true);
        // The search box position is only a starting value; drawHierarchy moves it to the list
        // panel each frame.
        search = new GuiTextField(1, field_146289_q, 6, 26, 138, 12);
        search.func_146203_f(32);
        search.func_146180_a(hierFilter);
        fieldsFor = null;
        lastNanos = System.nanoTime();
    }

    /**
     * Called when the screen closes, including through Escape and the exit and camera-view
     * buttons.
     */
    @Override
    public void func_146281_b() {
        Keyboard.enableRepeatEvents(false);
        EditorState.open = false;
        CameraFx.stopEditor();
    }

    // ── network helpers ───────────────────────────────────────────────────

    private static void send(String type, NBTTagCompound data) { ClientV2.send(type, data); }

    /**
     * Builds the payload the server uses to identify one object: its type and its id.
     */
    private static NBTTagCompound tag(String type, String id) {
        NBTTagCompound d = new NBTTagCompound();
        d.func_74778_a("type", type);
        d.func_74778_a("id", id);
        return d;
    }

    /**
     * Shows a message in the status bubble for 2.5 seconds.
     */
    private void say(String message) { status = message; statusUntil = System.currentTimeMillis() + 2500L; }

    // ── input guard & camera ──────────────────────────────────────────────

    private boolean typing() {
        // True while the search box or any inspector field has focus; flying checks it so typed
        // letters do not move the camera.
        boolean t = search.func_146206_l();
        for (GuiTextField f : fields) t |= f.func_146206_l();
        return t;
    }

    /**
     * Unit view direction from the editor yaw and pitch. Yaw 0 and pitch 0 give (0, 0, 1), yaw 90
     * gives (-1, 0, 0), and pitch 90 gives (0, -1, 0), so positive pitch looks down.
     */
    private static Vec3d camForward() {
        double yr = Math.toRadians(CameraFx.eyaw), pr = Math.toRadians(CameraFx.epitch);
        return new Vec3d(-Math.sin(yr) * Math.cos(pr), -Math.sin(pr), Math.cos(yr) * Math.cos(pr));
    }

    /**
     * Moves the eye each frame from the held movement keys, scaled by the frame time so speed does
     * not depend on frame rate.
     */
    private void flyCamera(float dt) {
        if (typing() || !looking) return; // flying only with the eye held, so WASD stays free otherwise
        Minecraft mc = Minecraft.func_71410_x();
        // Distance for this frame: at camSpeed 8 and a 0.05 s frame the eye moves 0.4 blocks, or
        // 1.2 with left Shift held.
        double spd = camSpeed * (Keyboard.isKeyDown(Keyboard.KEY_LSHIFT) ? 3 : 1) * dt;
        double yr = Math.toRadians(CameraFx.eyaw), pr = Math.toRadians(CameraFx.epitch);
        // Uses the player's forward, back, left and right bindings, so rebound keys work; opposite
        // keys held together cancel to zero.
        double forward = (key(mc.field_71474_y.field_74351_w.func_151463_i()) ? 1 : 0)
                - (key(mc.field_71474_y.field_74368_y.func_151463_i()) ? 1 : 0);
        double strafe = (key(mc.field_71474_y.field_74370_x.func_151463_i()) ? 1 : 0)
                - (key(mc.field_71474_y.field_74366_z.func_151463_i()) ? 1 : 0);
        // E or Space climbs and Q descends; these are fixed keys, not bindings.
        double climb = (Keyboard.isKeyDown(Keyboard.KEY_E) || Keyboard.isKeyDown(Keyboard.KEY_SPACE) ? 1 : 0)
                - (Keyboard.isKeyDown(Keyboard.KEY_Q) ? 1 : 0);
        // Forward follows the full view direction including pitch, while strafe stays horizontal
        // and climb stays vertical, so looking down and pressing forward dives toward the ground.
        CameraFx.ex += (-Math.sin(yr) * Math.cos(pr) * forward + Math.cos(yr) * strafe) * spd;
        CameraFx.ez += (Math.cos(yr) * Math.cos(pr) * forward + Math.sin(yr) * strafe) * spd;
        CameraFx.ey += (-Math.sin(pr) * forward + climb) * spd;
    }

    /** Wraps an angle into [-180, 180). */
    private static double wrap(double a) {
        // Java's % keeps the sign of the dividend, so both corrections are needed: 190 becomes
        // -170, -190 becomes 170, and 540 becomes 180 and then -180.
        double r = a % 360.0;
        if (r >= 180.0) r -= 360.0;
        if (r < -180.0) r += 360.0;
        return r;
    }

    /**
     * Codes of zero or below are never counted as held, so a binding that is not a keyboard key
     * does not move the camera.
     */
    private static boolean key(int code) { return code > 0 && Keyboard.isKeyDown(code); }

    /** Frame the selection: move the camera back from the object along the current view direction. */
    private void focus(Obj o) {
        // Puts the eye dist blocks behind the pivot along the current view direction without
        // turning it, so the object ends up centred straight ahead.
        Vec3d p = o.pivot();
        double yr = Math.toRadians(CameraFx.eyaw), pr = Math.toRadians(CameraFx.epitch);
        // Framing distance grows with the larger of width and height: sx 5 gives 9 blocks, and
        // anything under about 2.2 gets the 4-block minimum. Cameras always use 4.
        double dist = Math.max(4, Math.max(o.sx, o.sy) * 1.8);
        if ("camera".equals(o.type)) dist = 4;
        // These are the pivot minus the forward vector times dist, written out, since forward is
        // (-sin yaw cos pitch, -sin pitch, cos yaw cos pitch).
        CameraFx.ex = p.field_72450_a + Math.sin(yr) * Math.cos(pr) * dist;
        CameraFx.ey = p.field_72448_b + Math.sin(pr) * dist;
        CameraFx.ez = p.field_72449_c - Math.cos(yr) * Math.cos(pr) * dist;
    }

    /** The point orbit rotates around: the selection, or a point 8 blocks ahead of the camera. */
    private Vec3d orbitCenter() {
        // With nothing selected, orbiting turns around a point 8 blocks ahead, so Alt-drag still
        // works on an empty selection.
        if (EditorState.selected != null) return EditorState.selected.pivot();
        return new Vec3d(CameraFx.ex, CameraFx.ey, CameraFx.ez).func_178787_e(camForward().func_186678_a(8));
    }

    /** Rotate the eye around the orbit center, keeping the distance constant. */
    private void orbit(int dx, int dy) {
        // The distance is measured before the angles change and reused afterwards, so the eye
        // stays on a sphere around the centre.
        Vec3d c = orbitCenter();
        double dist = new Vec3d(CameraFx.ex, CameraFx.ey, CameraFx.ez).func_72438_d(c);
        CameraFx.eyaw += dx * 0.6f;
        // Pitch is kept within 89 degrees here, one degree tighter than the 90 used for plain
        // looking, so the orbit never points straight up or down.
        CameraFx.epitch = MathHelper.func_76131_a(CameraFx.epitch + dy * 0.6f, -89f, 89f);
        Vec3d f = camForward();
        // Places the eye dist behind the centre along the new view direction, so the centre stays
        // in front of the camera.
        CameraFx.ex = c.field_72450_a - f.field_72450_a * dist;
        CameraFx.ey = c.field_72448_b - f.field_72448_b * dist;
        CameraFx.ez = c.field_72449_c - f.field_72449_c * dist;
    }

    /** Slide the eye sideways/up, like dragging the scene by hand. */
    private void pan(int dx, int dy) {
        // Builds a horizontal right vector from yaw and an up vector from right crossed with
        // forward, so panning follows the screen even when the camera is tilted.
        double yr = Math.toRadians(CameraFx.eyaw);
        Vec3d right = new Vec3d(-Math.cos(yr), 0, -Math.sin(yr));
        Vec3d up = right.func_72431_c(camForward()).func_72432_b();
        // Pan distance per pixel grows with fly speed: camSpeed 8 gives 0.096 blocks per pixel.
        // The caller passes -dx so the scene follows the cursor.
        double k = 0.012 * camSpeed;
        CameraFx.ex += (right.field_72450_a * dx + up.field_72450_a * dy) * k;
        CameraFx.ey += (right.field_72448_b * dx + up.field_72448_b * dy) * k;
        CameraFx.ez += (right.field_72449_c * dx + up.field_72449_c * dy) * k;
    }

    // ── drawing ───────────────────────────────────────────────────────────

    @Override
    public void func_73863_a(int mx, int my, float partialTicks) {
        // Per-frame order: move the camera, update the gizmo hover, then rebuild the hit list
        // while drawing the panels.
        long now = System.nanoTime();
        // Frame time is capped at 0.1 s so a stall does not fling the flying camera far in one
        // step.
        float dt = Math.min(0.1f, (now - lastNanos) / 1_000_000_000f);
        lastNanos = now;
        flyCamera(dt);
        // Hover is computed from the handle geometry, not the hit list, so it can run before the
        // list is cleared.
        updateHover(mx, my);
        // Hit areas are rebuilt while drawing, so clicks always test last frame's layout. Because
        // hitAt searches from the end, later panels win overlaps; the add menu registers no hit
        // areas and is handled by clickMenu instead.
        hits.clear();

        drawToolbar(mx, my);
        drawHierarchy(mx, my);
        drawInspector(mx, my);
        drawViewWidget();
        drawHint();
        if (menu != null) drawMenu(mx, my);

        super.func_73863_a(mx, my, partialTicks);
    }

    /** Bottom help bar and the transient status message. */
    private void drawHint() {
        // Bar across the bottom BOTTOM pixels, drawn under the two help lines.
        UiTheme.rect(0, field_146295_m - BOTTOM, field_146294_l, BOTTOM, -535817704);
        String line1 = "\u00a7f\u041a\u0430\u043c\u0435\u0440\u0430: \u00a77\u041f\u041a\u041c \u2014 \u0441\u043c\u043e\u0442\u0440\u0435\u0442\u044c, \u041f\u041a\u041c+WASD \u2014 \u043b\u0435\u0442\u0435\u0442\u044c (Q/E \u2014 \u0432\u043d\u0438\u0437/\u0432\u0432\u0435\u0440\u0445, Shift \u2014 \u0431\u044b\u0441\u0442\u0440\u0435\u0435), \u041f\u041a\u041c+\u043a\u043e\u043b\u0435\u0441\u043e \u2014 \u0441\u043a\u043e\u0440\u043e\u0441\u0442\u044c \u00a7f\u00d7"
                + fmt(camSpeed)
                + "\u00a77, \u0421\u041a\u041c \u2014 \u0441\u0434\u0432\u0438\u0433, Alt+\u041b\u041a\u041c \u2014 \u043e\u0431\u043b\u0451\u0442, \u043a\u043e\u043b\u0435\u0441\u043e \u2014 \u0431\u043b\u0438\u0436\u0435/\u0434\u0430\u043b\u044c\u0448\u0435, F \u2014 \u043a \u043e\u0431\u044a\u0435\u043a\u0442\u0443";
        // The second line depends on the selection and the tool mode.
        String line2 = dragHint();
        UiTheme.text(UiTheme.trim(line1, field_146294_l - 8), 4, field_146295_m - BOTTOM + 3, UiTheme.DIM);
        UiTheme.text(UiTheme.trim(line2, field_146294_l - 8), 4, field_146295_m - BOTTOM + 13, UiTheme.DIM);
        // The status bubble is drawn only while its time has not run out; say() restarts the
        // timer.
        if (!status.isEmpty() && System.currentTimeMillis() < statusUntil) {
            // The bubble is sized to the message's pixel width plus 12 and centred horizontally.
            int w = field_146289_q.func_78256_a(status) + 12;
            UiTheme.round((field_146294_l - w) / 2, 28, w, 14, -533767248);
            UiTheme.center(status, field_146294_l / 2, 31, -1);
        }
    }

    /** Help line for the current tool mode. */
    private String dragHint() {
        // Chooses the second help line: a general one with no selection, otherwise one per tool
        // mode.
        Obj s = EditorState.selected;
        if (s == null) {
            return "\u00a7f\u041e\u0431\u044a\u0435\u043a\u0442\u044b: \u00a77\u0449\u0451\u043b\u043a\u043d\u0438 \u043f\u043e \u043e\u0431\u044a\u0435\u043a\u0442\u0443 \u00b7 \u00ab+ \u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c\u00bb \u2014 \u043d\u043e\u0432\u044b\u0439 \u0442\u0430\u043c, \u043a\u0443\u0434\u0430 \u0441\u043c\u043e\u0442\u0440\u0438\u0448\u044c \u00b7 Del \u2014 \u0443\u0434\u0430\u043b\u0438\u0442\u044c \u00b7 Ctrl+D \u2014 \u043a\u043e\u043f\u0438\u044f \u00b7 Ctrl+Z/Y \u2014 \u043e\u0442\u043c\u0435\u043d\u0430/\u043f\u043e\u0432\u0442\u043e\u0440";
        }
        // Mode 1 is rotate and mode 2 is scale; 0 and any other value fall to the move text.
        switch (EditorState.mode) {
            case 1:
                // Objects with rot3 rotate freely by quaternion and get the ring-plus-ball text;
                // the others use yaw, pitch and roll rings.
                return s.can("rot3")
                        ? "\u00a7f\u0412\u0440\u0430\u0449\u0435\u043d\u0438\u0435: \u00a77\u0442\u044f\u043d\u0438 \u043a\u043e\u043b\u044c\u0446\u043e \u00a7cX\u00a77/\u00a7aY\u00a77/\u00a79Z\u00a77 \u2014 \u0432\u043e\u043a\u0440\u0443\u0433 \u043e\u0441\u0438, \u0432\u043d\u0443\u0442\u0440\u0438 \u0431\u0435\u043b\u043e\u0433\u043e \u043a\u0440\u0443\u0433\u0430 \u2014 \u0441\u0432\u043e\u0431\u043e\u0434\u043d\u043e \u0432\u043e \u0432\u0441\u0435 \u0441\u0442\u043e\u0440\u043e\u043d\u044b. Ctrl \u2014 \u0448\u0430\u0433\u0430\u043c\u0438 \u043f\u043e 15\u00b0"
                        : "\u00a7f\u0412\u0440\u0430\u0449\u0435\u043d\u0438\u0435: \u00a77\u0442\u044f\u043d\u0438 \u043a\u043e\u043b\u044c\u0446\u043e (\u00a7a\u0437\u0435\u043b\u0451\u043d\u043e\u0435\u00a77 \u2014 \u043f\u043e\u0432\u043e\u0440\u043e\u0442, \u00a7c\u043a\u0440\u0430\u0441\u043d\u043e\u0435\u00a77 \u2014 \u043d\u0430\u043a\u043b\u043e\u043d, \u00a79\u0441\u0438\u043d\u0435\u0435\u00a77 \u2014 \u043a\u0440\u0435\u043d). Ctrl \u2014 \u043f\u043e 15\u00b0";
            case 2:
                return "\u00a7f\u0420\u0430\u0437\u043c\u0435\u0440: \u00a77\u0442\u044f\u043d\u0438 \u043a\u0443\u0431\u0438\u043a \u043d\u0430 \u043e\u0441\u0438 \u2014 \u043f\u043e \u043e\u0434\u043d\u043e\u0439 \u043e\u0441\u0438, \u0431\u0435\u043b\u044b\u0439 \u0432 \u0446\u0435\u043d\u0442\u0440\u0435 \u2014 \u0432\u0441\u0451 \u0441\u0440\u0430\u0437\u0443";
            default:
                return "\u00a7f\u041f\u0435\u0440\u0435\u043c\u0435\u0449\u0435\u043d\u0438\u0435: \u00a77\u0442\u044f\u043d\u0438 \u0441\u0430\u043c \u043e\u0431\u044a\u0435\u043a\u0442 \u0438\u043b\u0438 \u0431\u0435\u043b\u044b\u0439 \u0446\u0435\u043d\u0442\u0440 \u2014 \u0441\u0432\u043e\u0431\u043e\u0434\u043d\u043e, \u0441\u0442\u0440\u0435\u043b\u043a\u0438 \u2014 \u043f\u043e \u043e\u0441\u0438, \u043a\u0432\u0430\u0434\u0440\u0430\u0442\u0438\u043a\u0438 \u2014 \u0432 \u043f\u043b\u043e\u0441\u043a\u043e\u0441\u0442\u0438. Ctrl \u2014 \u043f\u043e \u0441\u0435\u0442\u043a\u0435 (G \u2014 \u0441\u0435\u0442\u043a\u0430 \u0432\u0441\u0435\u0433\u0434\u0430)";
        }
    }

    /** The corner compass: X/Y/Z as the scene turns. */
    private void drawViewWidget() {
        // Needs the view matrices captured by the renderer; before the first capture nothing is
        // drawn.
        if (!EditorState.haveMatrices) return;
        // The compass sits just left of the inspector, and each axis is drawn at most 14 pixels
        // long.
        int cx = field_146294_l - RIGHT_W - 26, cy = TOP + 26, r = 14;
        UiTheme.round(cx - 20, cy - 20, 40, 40, -1877994984);
        String[] letters = {"X", "Y", "Z"};
        int[] colors = {-44976, -11468976, -11501313};
        for (int a = 0; a < 3; a++) {
            // Only the 3x3 rotation part is applied (elements 0/4/8 for screen x and 1/5/9 for
            // screen y); an axis pointing straight at the viewer shrinks to a dot at the centre.
            Vec3d d = EditorRender.axisDir(a);
            // project the axis direction with the view rotation only (axes emanate from origin)
            double sx = EditorState.M[0] * d.field_72450_a + EditorState.M[4] * d.field_72448_b + EditorState.M[8] * d.field_72449_c;
            double sy = EditorState.M[1] * d.field_72450_a + EditorState.M[5] * d.field_72448_b + EditorState.M[9] * d.field_72449_c;
            int ex = cx + (int) Math.round(sx * r);
            // Screen y grows downward, so the projected y is subtracted.
            int ey = cy - (int) Math.round(sy * r);
            lineGui(cx, cy, ex, ey, colors[a]);
            UiTheme.text(letters[a], ex - 2, ey - 4, colors[a]);
        }
    }

    /**
     * Draws a line one pixel at a time, taking as many steps as the longer side. From (0,0) to
     * (4,2) there are 4 steps and integer division gives y values 0, 0, 1, 1, 2. With equal
     * endpoints it draws a single pixel.
     */
    private static void lineGui(int x1, int y1, int x2, int y2, int color) {
        int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
        for (int i = 0; i <= steps; i++) {
            int x = x1 + (steps == 0 ? 0 : (x2 - x1) * i / steps);
            int y = y1 + (steps == 0 ? 0 : (y2 - y1) * i / steps);
            UiTheme.rect(x, y, 1, 1, color);
        }
    }

    /**
     * Whole numbers print without decimals, and others print with two decimals and trailing zeros
     * removed: 2.0 gives "2", 0.25 gives "0.25", and 0.5 gives "0.50" and then "0.5".
     */
    private static String fmt(double v) {
        return v == Math.floor(v) ? Integer.toString((int) v)
                : String.format(Locale.ROOT, "%.2f", v).replaceAll("0+$", "");
    }

    /**
     * Lays the buttons out left to right, each tool call returning the x after its button plus a
     * 2-pixel gap; the extra x += 4 steps separate the groups.
     */
    private void drawToolbar(int mx, int my) {
        UiTheme.rect(0, 0, field_146294_l, TOP, -535817704);
        int x = 4;
        x = tool(x, "\u2725 \u0414\u0432\u0438\u0433\u0430\u0442\u044c (W)", "move", EditorState.mode == 0, mx, my);
        x = tool(x, "\u27f3 \u0412\u0440\u0430\u0449\u0430\u0442\u044c (E)", "rotate", EditorState.mode == 1, mx, my);
        x = tool(x, "\u2922 \u0420\u0430\u0437\u043c\u0435\u0440 (R)", "scale", EditorState.mode == 2, mx, my);
        x += 4;
        // The snap button shows the current step while snapping is on.
        String snapLabel = EditorState.snap ? "\u25a6 \u0421\u0435\u0442\u043a\u0430 " + fmt(EditorState.step)
                : "\u25a6 \u0421\u0432\u043e\u0431\u043e\u0434\u043d\u043e";
        x = tool(x, snapLabel, "snap", EditorState.snap, mx, my);
        x += 4;
        // The add button shows as active while any add menu is open.
        x = tool(x, "+ \u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c", "add", menu != null, mx, my);
        x += 4;
        // The undo and redo labels print EditorState.undo and EditorState.redo next to their
        // arrows.
        x = tool(x, "\u21B6 " + EditorState.undo, "undo", false, mx, my);
        x = tool(x, "\u21B7 " + EditorState.redo, "redo", false, mx, my);
        x += 4;
        x = tool(x, "\u2600 \u0421\u0432\u0435\u0442", "lighting", false, mx, my);
        x = tool(x, "\uD83C\uDFA5 \u041a\u0430\u043c\u0435\u0440\u044b", "cameras", false, mx, my);
        x = tool(x, "\u25A4 \u041e\u043a\u043d\u0430 GUI", "gui", false, mx, my);
        x = tool(x, "\u25A3 \u041a\u043e\u043d\u0442\u0435\u043d\u0442", "content", false, mx, my);
        x = tool(x, "\u26CF \u0421\u0442\u0440\u043e\u0439\u043a\u0430", "build", false, mx, my);
        // The exit button is always placed at a fixed offset from the right edge, independent of
        // the running x.
        tool(field_146294_l - 62, "\u2715 \u0412\u044b\u0439\u0442\u0438", "exit", false, mx, my);
    }

    /**
     * Button width comes from the label's pixel width plus padding. Hover only counts inside the
     * top bar, and the button is registered as "tool:" plus its id for the click handler.
     */
    private int tool(int x, String label, String id, boolean active, int mx, int my) {
        int w = field_146289_q.func_78256_a(label) + 10;
        boolean hover = mx >= x && mx < x + w && my < TOP;
        UiTheme.round(x, 3, w, TOP - 6, active ? -13673552 : hover ? -14012614 : -14933976);
        UiTheme.text(label, x + 5, 6, active ? -1 : UiTheme.TEXT);
        hits.add(new Object[]{x, 3, w, TOP - 6, "tool:" + id});
        return x + w + 2;
    }

    /**
     * Returns the action string of the topmost hit area under the mouse. It searches from the end
     * so areas added later win where rectangles overlap.
     */
    private String hitAt(int mx, int my) {
        for (int i = hits.size() - 1; i >= 0; i--) {
            Object[] h = hits.get(i);
            int x = (Integer) h[0], y = (Integer) h[1];
            if (mx >= x && mx < x + (Integer) h[2] && my >= y && my < y + (Integer) h[3]) return (String) h[4];
        }
        return null;
    }

    // ── hierarchy ─────────────────────────────────────────────────────────

    private List<Obj> filtered() {
        // The filter matches labels without regard to case, but the type is compared as stored
        // against the lower-cased filter; an empty filter keeps every object.
        List<Obj> out = new ArrayList<Obj>();
        // Reads the box's current text on every call, so typing filters the list immediately.
        String f = search == null ? "" : search.func_146179_b().toLowerCase(Locale.ROOT);
        for (Obj o : EditorState.OBJS) {
            if (f.isEmpty() || o.label.toLowerCase(Locale.ROOT).contains(f) || o.type.contains(f)) out.add(o);
        }
        return out;
    }

    /**
     * Draws the search box and as many object rows as fit, starting at hierScroll.
     */
    private void drawHierarchy(int mx, int my) {
        int w = LEFT_W, top = TOP;
        UiTheme.rect(0, top, w, field_146295_m - top - BOTTOM, -804121575);
        // Repositions the search box every frame so it always sits inside the panel.
        search.field_146209_f = 8; search.field_146210_g = top + 8;
        UiTheme.rect(5, top + 5, w - 10, 14, UiTheme.INPUT);
        search.func_146194_f();
        // The grey placeholder is shown only when the box is empty and unfocused.
        if (search.func_146179_b().isEmpty() && !search.func_146206_l())
            UiTheme.text("\u00a78\u043f\u043e\u0438\u0441\u043a\u2026", 8, top + 8, UiTheme.MUTED);

        List<Obj> list = filtered();
        int rowH = 11, yTop = top + 24;
        // Number of whole rows that fit: with a height of 240, (240 - 24 - 44) / 11 = 15.
        int max = (field_146295_m - BOTTOM - yTop) / rowH;
        // Clamps scrolling to [0, size - rows], so mouse wheel steps that overshoot are undone
        // here. With 20 objects and 15 rows the range is 0 to 5, and a list that fits always gives
        // 0.
        hierScroll = Math.max(0, Math.min(Math.max(0, list.size() - max), hierScroll));
        for (int i = 0; i < max && i + hierScroll < list.size(); i++) {
            Obj o = list.get(i + hierScroll);
            int y = yTop + i * rowH;
            boolean sel = o == EditorState.selected;
            // Hover only checks the x range of the panel and the row's y range; selection takes
            // its colour over hover.
            boolean hover = mx < w && my >= y && my < y + rowH;
            if (sel || hover) UiTheme.rect(2, y, w - 4, rowH, sel ? -14007952 : -14539217);
            // Forces full alpha onto the object's RGB colour so the dot is never transparent.
            UiTheme.rect(5, y + 3, 5, 5, 0xFF000000 | o.color); // type color dot
            UiTheme.text(UiTheme.trim(o.label, w - 18), 13, y + 2, sel ? -8064 : UiTheme.TEXT);
        }
    }

    // ── inspector ─────────────────────────────────────────────────────────

    private void buildFields(Obj o) {
        // Rebuilds the text fields for one object: position first, then rotation, then size, with
        // fieldKeys kept in step. The y offsets leave 14-pixel gaps where drawInspector prints
        // group headings.
        fields.clear();
        fieldKeys.clear();
        fieldsFor = o;
        if (o == null) return;
        // Fields start 56 pixels into the inspector, leaving room for their titles on the left.
        int rx = field_146294_l - RIGHT_W + 56;
        int y = TOP + 44;
        String[] pos = {"x", "y", "z"};
        for (String k : pos) { addField(k, rx, y, value(o, k)); y += 15; }
        y += 14;
        // Quaternion objects show three Euler angles computed from the quaternion; the others show
        // only the yaw, pitch or roll they allow.
        if (o.can("rot3")) {
            for (String k : new String[]{"eyaw", "epitch", "eroll"}) { addField(k, rx, y, value(o, k)); y += 15; }
        } else {
            if (o.can("yaw")) { addField("yaw", rx, y, o.yaw); y += 15; }
            if (o.can("pitch")) { addField("pitch", rx, y, o.pitch); y += 15; }
            if (o.can("roll")) { addField("roll", rx, y, o.roll); y += 15; }
        }
        // A camera's sx is its field of view, shown as a field right after the angles;
        // drawInspector files it under rotation.
        if ("camera".equals(o.type)) { addField("sx", rx, y, o.sx); y += 15; }
        // Size fields: lights get only sx, zones and scale3 objects also get sz, and everything
        // else gets sx and sy.
        if (o.can("scale") || o.can("scale3")) {
            y += 14;
            addField("sx", rx, y, o.sx); y += 15;
            if (!"light".equals(o.type)) { addField("sy", rx, y, o.sy); y += 15; }
            if ("zone".equals(o.type) || o.can("scale3")) addField("sz", rx, y, o.sz);
        }
    }

    /**
     * Component ids start at 100 to stay clear of the search box's id 1; input is limited to 16
     * characters and the value is shown with two decimals.
     */
    private void addField(String key, int x, int y, double v) {
        GuiTextField f = new GuiTextField(100 + fields.size(), field_146289_q, x, y, 116, 12);
        f.func_146203_f(16);
        f.func_146180_a(String.format(Locale.ROOT, "%.2f", v));
        fields.add(f);
        fieldKeys.add(key);
    }

    /**
     * Field titles: sx and sy titles depend on the object's type and capabilities; unknown keys
     * fall back to upper case.
     */
    private static String fieldTitle(Obj o, String key) {
        switch (key) {
            case "x": return "X";
            case "y": return "Y";
            case "z": return "Z";
            case "yaw": case "eyaw": return "\u041f\u043e\u0432\u043e\u0440\u043e\u0442 Y";
            case "pitch": case "epitch": return "\u041d\u0430\u043a\u043b\u043e\u043d X";
            case "roll": case "eroll": return "\u041a\u0440\u0435\u043d Z";
            case "sx": return "camera".equals(o.type) ? "FOV\u00b0"
                    : "light".equals(o.type) ? "\u0414\u0430\u043b\u044c\u043d\u043e\u0441\u0442\u044c"
                    : o.can("scale3") ? "\u0420\u0430\u0437\u043c\u0435\u0440 X" : "\u0428\u0438\u0440\u0438\u043d\u0430";
            case "sy": return o.can("scale3") ? "\u0420\u0430\u0437\u043c\u0435\u0440 Y" : "\u0412\u044b\u0441\u043e\u0442\u0430";
            case "sz": return o.can("scale3") ? "\u0420\u0430\u0437\u043c\u0435\u0440 Z" : "\u0413\u043b\u0443\u0431\u0438\u043d\u0430";
            default: return key.toUpperCase(Locale.ROOT);
        }
    }

    /**
     * Draws either the help text with nothing selected, or the title, the fields and the action
     * buttons for the selection. Fields are rebuilt lazily here when the selection changes.
     */
    private void drawInspector(int mx, int my) {
        int x = field_146294_l - RIGHT_W, w = RIGHT_W;
        UiTheme.rect(x, TOP, w, field_146295_m - TOP - BOTTOM, -804121575);
        Obj o = EditorState.selected;
        if (o != fieldsFor) buildFields(o);
        int y = TOP + 6;
        // With no selection there are no fields and no buttons, so inspectorButton never gets a
        // click to handle.
        if (o == null) {
            UiTheme.text("\u00a77\u0418\u043d\u0441\u043f\u0435\u043a\u0442\u043e\u0440", x + 6, y, UiTheme.DIM);
            List<String> help = field_146289_q.func_78271_c(
                    "\u00a78\u0429\u0451\u043b\u043a\u043d\u0438 \u043f\u043e \u043e\u0431\u044a\u0435\u043a\u0442\u0443 \u0432 \u043c\u0438\u0440\u0435 \u0438\u043b\u0438 \u0432 \u0441\u043f\u0438\u0441\u043a\u0435 \u0441\u043b\u0435\u0432\u0430. \u00ab+ \u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c\u00bb \u2014 \u043d\u043e\u0432\u044b\u0439 \u043e\u0431\u044a\u0435\u043a\u0442 \u0442\u0430\u043c, \u043a\u0443\u0434\u0430 \u0441\u043c\u043e\u0442\u0440\u0438\u0448\u044c (\u0431\u043b\u043e\u043a-\u0434\u0438\u0441\u043f\u043b\u0435\u0439, \u043a\u0430\u043c\u0435\u0440\u0430, \u0441\u0432\u0435\u0442, NPC\u2026).",
                    w - 12);
            for (int i = 0; i < help.size(); i++) UiTheme.text(help.get(i), x + 6, y + 16 + i * 10, UiTheme.MUTED);
            return;
        }
        UiTheme.text("\u00a7e" + UiTheme.trim(o.label, w - 12), x + 6, y, -8064);
        // The id is cut 70 pixels shorter than the title to leave room for the type name before
        // it.
        UiTheme.text("\u00a78" + typeTitle(o.type) + " \u00b7 " + UiTheme.trim(o.id, w - 70), x + 6, y + 11, UiTheme.MUTED);
        y = TOP + 32;
        UiTheme.text("\u00a77\u041f\u043e\u043b\u043e\u0436\u0435\u043d\u0438\u0435", x + 6, y, UiTheme.DIM);
        String lastGroup = "pos";
        for (int i = 0; i < fields.size(); i++) {
            GuiTextField f = fields.get(i);
            String key = fieldKeys.get(i);
            // Groups are derived from the key: one letter means position, a leading s means size,
            // and anything else is rotation. For example "x" is position, "sy" is size and "eroll"
            // is rotation; a camera's sx is moved to rotation.
            String group = key.length() == 1 ? "pos" : key.startsWith("s") ? "size" : "rot";
            if ("camera".equals(o.type) && "sx".equals(key)) group = "rot";
            // A heading is printed 12 pixels above the first field of each new group, which is why
            // buildFields leaves gaps.
            if (!group.equals(lastGroup)) {
                UiTheme.text("rot".equals(group)
                        ? "\u00a77\u041f\u043e\u0432\u043e\u0440\u043e\u0442" + (o.can("rot3") ? " \u00a78(\u0441\u0432\u043e\u0431\u043e\u0434\u043d\u044b\u0439)" : "")
                        : "\u00a77\u0420\u0430\u0437\u043c\u0435\u0440", x + 6, f.field_146210_g - 12, UiTheme.DIM);
                lastGroup = group;
            }
            UiTheme.text(fieldTitle(o, key), x + 6, f.field_146210_g + 2, UiTheme.TEXT);
            UiTheme.rect(f.field_146209_f - 3, f.field_146210_g - 2, f.field_146218_h + 4, 14, UiTheme.INPUT);
            // Unfocused fields are refreshed from the object every frame so drags and incoming
            // updates show; a focused field keeps what the user is typing.
            if (!f.func_146206_l()) f.func_146180_a(String.format(Locale.ROOT, "%.2f", value(o, key)));
            f.func_146194_f();
        }
        // Buttons start 20 pixels under the last field. With RIGHT_W 180 a full button is 168 wide
        // and a half button is 82, with a 4-pixel gap between halves.
        int by = fields.isEmpty() ? TOP + 44 : fields.get(fields.size() - 1).field_146210_g + 20;
        int bw = w - 12, bw2 = (bw - 4) / 2;
        // Cameras get three extra buttons and push the rest down by 54 pixels.
        if ("camera".equals(o.type)) {
            button(x + 6, by, bw, "\uD83C\uDFA5 \u0412\u0438\u0434 \u0438\u0437 \u043a\u0430\u043c\u0435\u0440\u044b", "cam_preview", mx, my);
            button(x + 6, by + 17, bw, "\uD83D\uDCF7 \u041a\u0430\u043c\u0435\u0440\u0430 = \u043c\u043e\u0439 \u0432\u0438\u0434", "cam_set", mx, my);
            button(x + 6, by + 34, bw, "\uD83D\uDC41 \u041f\u043e\u0441\u043c\u043e\u0442\u0440\u0435\u0442\u044c \u043a\u0430\u043a \u0438\u0433\u0440\u043e\u043a", "cam_view", mx, my);
            by += 54;
        }
        // Rotation and size reset are offered only to quaternion objects.
        if (o.can("rot3")) {
            button(x + 6, by, bw2, "\u0421\u0431\u0440\u043e\u0441 \u043f\u043e\u0432\u043e\u0440\u043e\u0442\u0430", "rot_reset", mx, my);
            button(x + 10 + bw2, by, bw2, "\u0420\u0430\u0437\u043c\u0435\u0440 1", "size_reset", mx, my);
            by += 17;
        }
        button(x + 6, by, bw, "\u2699 \u0412\u0441\u0435 \u0441\u0432\u043e\u0439\u0441\u0442\u0432\u0430\u2026", "props", mx, my);
        button(x + 6, by + 17, bw2, "\u29c9 \u041a\u043e\u043f\u0438\u044f", "dup", mx, my);
        button(x + 10 + bw2, by + 17, bw2, "\u2715 \u0423\u0434\u0430\u043b\u0438\u0442\u044c", "delete", mx, my);
        button(x + 6, by + 34, bw, "\u25ce \u041f\u043e\u043a\u0430\u0437\u0430\u0442\u044c (F)", "focus", mx, my);
    }

    /**
     * Display name for a type; unknown types show their raw type string.
     */
    private static String typeTitle(String t) {
        switch (t) {
            case "display": return "\u0431\u043b\u043e\u043a-\u0434\u0438\u0441\u043f\u043b\u0435\u0439";
            case "camera": return "\u043a\u0430\u043c\u0435\u0440\u0430";
            case "light": return "\u0441\u0432\u0435\u0442";
            case "panel": return "3D-\u043f\u0430\u043d\u0435\u043b\u044c";
            case "holo": return "\u0433\u043e\u043b\u043e\u0433\u0440\u0430\u043c\u043c\u0430";
            case "zone": return "\u0437\u043e\u043d\u0430";
            case "block": return "\u0431\u043b\u043e\u043a";
            case "campoint": return "\u0442\u043e\u0447\u043a\u0430 \u043a\u0430\u0442\u0441\u0446\u0435\u043d\u044b";
            default: return t;
        }
    }

    /**
     * Registers a 15-pixel-high button as "btn:" plus its id; the click handler strips that prefix
     * and passes the id to inspectorButton.
     */
    private void button(int x, int y, int w, String label, String id, int mx, int my) {
        boolean hover = mx >= x && mx < x + w && my >= y && my < y + 15;
        UiTheme.round(x, y, w, 15, hover ? -13673552 : -14736336);
        UiTheme.center(label, x + w / 2, y + 4, UiTheme.TEXT);
        hits.add(new Object[]{x, y, w, 15, "btn:" + id});
    }

    /**
     * Reads the property behind a field key. The Euler keys are recomputed from the quaternion on
     * each call, and any key not listed, sz included, returns sz.
     */
    private static double value(Obj o, String key) {
        switch (key) {
            case "x": return o.x;
            case "y": return o.y;
            case "z": return o.z;
            case "yaw": return o.yaw;
            case "pitch": return o.pitch;
            case "roll": return o.roll;
            case "eyaw": return Display.toEuler(o.qx, o.qy, o.qz, o.qw)[0];
            case "epitch": return Display.toEuler(o.qx, o.qy, o.qz, o.qw)[1];
            case "eroll": return Display.toEuler(o.qx, o.qy, o.qz, o.qw)[2];
            case "sx": return o.sx;
            case "sy": return o.sy;
            default: return o.sz;
        }
    }

    /** Commit one inspector field to the server. */
    private void applyField(GuiTextField f, String key) {
        // Parses the field, writes the value into the selected object and sends an ed_move.
        // Invalid text changes nothing, and the next frame's refresh rewrites the field.
        Obj o = EditorState.selected;
        if (o == null) return;
        double v;
        try {
            // A comma is accepted as the decimal mark, so "1,5" becomes 1.5; surrounding spaces
            // are trimmed.
            v = Double.parseDouble(f.func_146179_b().trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return; // bad input is just ignored; the field re-syncs to truth
        }
        switch (key) {
            case "x": o.x = v; break;
            case "y": o.y = v; break;
            case "z": o.z = v; break;
            case "yaw": o.yaw = (float) v; break;
            // Pitch is clamped to [-90, 90]; yaw and roll are stored as typed.
            case "pitch": o.pitch = (float) MathHelper.func_151237_a(v, -90, 90); break;
            case "roll": o.roll = (float) v; break;
            // One angle is edited by converting the quaternion to Euler angles, replacing that
            // angle and converting back, so the other two keep their current values.
            case "eyaw": case "epitch": case "eroll": {
                double[] e = Display.toEuler(o.qx, o.qy, o.qz, o.qw);
                if ("eyaw".equals(key)) e[0] = v; else if ("epitch".equals(key)) e[1] = v; else e[2] = v;
                double[] q = Display.fromEuler(e[0], e[1], e[2]);
                o.qx = q[0]; o.qy = q[1]; o.qz = q[2]; o.qw = q[3];
                break;
            }
            // Lower bounds: a camera's field of view cannot go below 10 (typing 5 stores 10), and
            // other sizes cannot go below 0.05.
            case "sx": o.sx = Math.max("camera".equals(o.type) ? 10 : 0.05, v); break;
            case "sy": o.sy = Math.max(0.05, v); break;
            default: o.sz = Math.max(0.05, v); break;
        }
        send("ed_move", EditorState.moveTag(o));
    }

    // ── add menus ─────────────────────────────────────────────────────────

    /** Fill the add menu for a path: root, or a submenu (npc, marker, electric, display, cblock). */
    private void openMenu(String path, int x, int y) {
        // The x position is capped at width minus 160 so the 150-pixel menu stays on screen; the
        // scroll resets for each menu.
        menu = path; menuX = Math.min(x, field_146294_l - 160); menuY = y; menuScroll = 0;
        menuItems.clear();
        switch (path) {
            // NPC items carry the entity id after an "npc:" prefix.
            case "npc": for (String[] n : NPCS) menuItems.add(new String[]{"npc:" + n[0], n[1]}); break;
            // Marker and electric items are addressed by index 0 to 15, matching the 16 labels in
            // each table.
            case "marker": for (int i = 0; i < 16; i++) menuItems.add(new String[]{"marker:" + i, MARKERS[i]}); break;
            case "electric": for (int i = 0; i < 16; i++) menuItems.add(new String[]{"electric:" + i, ELECTRIC[i]}); break;
            // Display submenu: a from-hand entry, the fixed blocks, then the active pack's custom
            // blocks and items by slot.
            case "display": {
                menuItems.add(new String[]{"display:hand", "\u00a7e\u0418\u0437 \u0440\u0443\u043a\u0438"});
                for (String[] d : DISPLAY_BLOCKS) menuItems.add(new String[]{"display:" + d[0], d[1]});
                for (ContentPack.BlockDef d : CustomContent.active().blocks)
                    menuItems.add(new String[]{"display:cblock:" + d.slot, "\u00a7b" + ChatUtil.strip(ChatUtil.color(d.name))});
                for (ContentPack.ItemDef d : CustomContent.active().items)
                    menuItems.add(new String[]{"display:citem:" + d.slot, "\u00a7d" + ChatUtil.strip(ChatUtil.color(d.name))});
                break;
            }
            case "cblock":
                for (ContentPack.BlockDef d : CustomContent.active().blocks)
                    menuItems.add(new String[]{"cblock:" + d.slot, ChatUtil.strip(ChatUtil.color(d.name))});
                // With no custom blocks, a single row with an empty id is shown; clickMenu ignores
                // it.
                if (menuItems.isEmpty()) menuItems.add(new String[]{"", "\u00a78\u043d\u0435\u0442 \u0441\u0432\u043e\u0438\u0445 \u0431\u043b\u043e\u043a\u043e\u0432"});
                break;
            // Root menu; ids starting with ">" open the submenu named after the ">".
            default:
                menuItems.add(new String[]{">display", "\u25A3 \u0411\u043b\u043e\u043a-\u0434\u0438\u0441\u043f\u043b\u0435\u0439 \u25B8"});
                menuItems.add(new String[]{"camera", "\uD83C\uDFA5 \u041a\u0430\u043c\u0435\u0440\u0430"});
                menuItems.add(new String[]{">npc", "NPC \u25B8"});
                menuItems.add(new String[]{"holo", "\u0413\u043e\u043b\u043e\u0433\u0440\u0430\u043c\u043c\u0430"});
                menuItems.add(new String[]{"panel", "3D-\u043f\u0430\u043d\u0435\u043b\u044c"});
                menuItems.add(new String[]{"light:point", "\u0421\u0432\u0435\u0442: \u0442\u043e\u0447\u0435\u0447\u043d\u044b\u0439"});
                menuItems.add(new String[]{"light:spot", "\u0421\u0432\u0435\u0442: \u043f\u0440\u043e\u0436\u0435\u043a\u0442\u043e\u0440"});
                menuItems.add(new String[]{"light:surface", "\u0421\u0432\u0435\u0442: \u043f\u043e\u0432\u0435\u0440\u0445\u043d\u043e\u0441\u0442\u044c"});
                menuItems.add(new String[]{"zone", "\u0417\u043e\u043d\u0430 \u0440\u0430\u0437\u0440\u0430\u0431\u043e\u0442\u0447\u0438\u043a\u0430"});
                menuItems.add(new String[]{"logic", "\u0411\u043b\u043e\u043a-\u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u0430"});
                menuItems.add(new String[]{">marker", "\u041c\u0430\u0440\u043a\u0435\u0440 \u25B8"});
                menuItems.add(new String[]{">electric", "\u042d\u043b\u0435\u043a\u0442\u0440\u043e\u043d\u0438\u043a\u0430 \u25B8"});
                menuItems.add(new String[]{">cblock", "\u0421\u0432\u043e\u0439 \u0431\u043b\u043e\u043a \u25B8"});
                break;
        }
    }

    // marker and electric kinds, addressed by index
    private static final String[] MARKERS = {"Точка появления", "Появление: красные", "Появление: синие", "Чекпоинт", "Финиш", "Зона смерти", "Место предмета", "Место моба", "Место NPC", "Точка камеры", "Точка пути", "Стык структуры", "Невидимый свет", "Звук", "Надпись в мире", "Свой маркер"};
    /**
     * Same layout as MARKERS: 16 labels, matching the loop bound in openMenu, and entry i is sent
     * as "electric:" plus i.
     */
    private static final String[] ELECTRIC = {"Солнечная панель", "Генератор", "Батарея", "Выключатель", "Разветвитель", "Логика И", "Логика ИЛИ", "Логика ИСКЛ-ИЛИ", "Таймер", "Датчик игрока", "Вход редстоуна", "Выход в редстоун", "Лампа", "Привод двери", "Сирена", "Измеритель"};

    /**
     * Shows up to 16 rows from menuScroll on; the panel height is always sized for min(items, 16)
     * rows.
     */
    private void drawMenu(int mx, int my) {
        int w = 150, rows = Math.min(menuItems.size(), 16);
        int h = rows * 12 + 4;
        UiTheme.panel(menuX, menuY, w, h, -266855646, UiTheme.ACCENT);
        for (int i = 0; i < Math.min(16, menuItems.size() - menuScroll); i++) {
            String[] it = menuItems.get(i + menuScroll);
            int y = menuY + 2 + i * 12;
            boolean hover = mx >= menuX && mx < menuX + w && my >= y && my < y + 12;
            if (hover) UiTheme.rect(menuX + 1, y, w - 2, 12, -13673552);
            UiTheme.text(UiTheme.trim(it[1], w - 10), menuX + 5, y + 2, UiTheme.TEXT);
        }
    }

    /**
     * Returns false and closes the menu for a press outside its box, so that press still reaches
     * the other handlers. Inside the box the press is always consumed. Row index: a press 27
     * pixels below menuY gives (27 - 2) / 12 = 2, plus menuScroll.
     */
    private boolean clickMenu(int mx, int my) {
        int w = 150, rows = Math.min(menuItems.size(), 16), h = rows * 12 + 4;
        if (mx < menuX || mx >= menuX + w || my < menuY || my >= menuY + h) { menu = null; return false; }
        int i = (my - menuY - 2) / 12 + menuScroll;
        // Presses on the padding or below the last item are consumed without action.
        if (i < 0 || i >= menuItems.size()) return true;
        String id = menuItems.get(i)[0];
        if (id.isEmpty()) return true;
        // A submenu replaces the current menu, opening 20 pixels right and 10 down from it.
        if (id.startsWith(">")) { openMenu(id.substring(1), menuX + 20, menuY + 10); return true; }
        menu = null;
        // Any other id closes the menu and asks the server to create that kind of object.
        addAtView(id);
        return true;
    }

    /** Place a new object where the camera looks: onto the block under the crosshair (within 64 blocks),
     *  else five blocks ahead of the camera. */
    private void addAtView(String kind) {
        // Starts 5 blocks ahead of the eye and replaces that with a spot on a block when a trace
        // of up to 64 blocks hits one.
        Minecraft mc = Minecraft.func_71410_x();
        Vec3d o = new Vec3d(CameraFx.ex, CameraFx.ey, CameraFx.ez), d = camForward();
        Vec3d at = o.func_178787_e(d.func_186678_a(5));
        if (mc.field_71441_e != null) {
            RayTraceResult r = mc.field_71441_e.func_72933_a(o, o.func_178787_e(d.func_186678_a(64)));
            // Uses the block next to the hit face, centred in x and z at its floor: hitting the
            // top of the block at (10, 63, -4) places the object at (10.5, 64, -3.5).
            if (r != null && r.field_72313_a == RayTraceResult.Type.BLOCK)
                at = new Vec3d(r.func_178782_a().func_177972_a(r.field_178784_b)).func_72441_c(0.5, 0, 0.5);
        }
        NBTTagCompound t = new NBTTagCompound();
        t.func_74778_a("kind", kind);
        t.func_74780_a("x", at.field_72450_a);
        t.func_74780_a("y", at.field_72448_b);
        t.func_74780_a("z", at.field_72449_c);
        // Yaw is a half turn from the camera's yaw.
        t.func_74776_a("yaw", CameraFx.eyaw + 180);
        send("ed_add", t);
        // The status bubble confirms the request, since the new object only appears once the
        // server has created it.
        say("\u0414\u043e\u0431\u0430\u0432\u043b\u0435\u043d\u043e \u2014 \u0432\u044b\u0431\u0435\u0440\u0438 \u0435\u0433\u043e \u0432 \u0441\u043f\u0438\u0441\u043a\u0435 \u0441\u043b\u0435\u0432\u0430");
    }

    // ── viewport interaction ──────────────────────────────────────────────

    private boolean inViewport(int mx, int my) {
        // Strict bounds exclude the panel edges, and an open menu blocks all viewport input.
        return mx > LEFT_W && mx < field_146294_l - RIGHT_W && my > TOP && my < field_146295_m - BOTTOM && menu == null;
    }

    /** Ray under the mouse, from the captured view matrices. */
    private Vec3d[] mouseRay(int mx, int my) {
        // Returns null until matrices have been captured. Otherwise the mouse is passed as
        // fractions of the screen from the top-left, and the ray comes back as {origin,
        // direction}; the distance helpers below use the direction as a unit vector.
        if (!EditorState.haveMatrices) return null;
        double ndcX = (double) mx / field_146294_l;
        double ndcY = (double) my / field_146295_m;
        return EditorState.ray(ndcX, ndcY);
    }

    /** Distance from a point to the mouse ray (only the part in front of the eye). */
    private static double rayPointDist(Vec3d[] r, Vec3d p) {
        // Projects the point onto the ray with t held at 0 or more, so a point behind the eye is
        // measured to the eye itself.
        Vec3d w = p.func_178788_d(r[0]);
        double t = Math.max(0, w.func_72430_b(r[1]));
        return r[0].func_178787_e(r[1].func_186678_a(t)).func_72438_d(p);
    }

    /** Closest approach between the mouse ray and a ring of radius R around the pivot. */
    private static double ringDist(Vec3d[] r, Vec3d pivot, Vec3d n, double R) {
        // Estimates the gap between the ray and a ring by sampling, not by solving exactly.
        Vec3d nn = n.func_72432_b();
        double best = Double.MAX_VALUE;
        // sample along the ray around its closest approach to the pivot
        double tc = Math.max(0, pivot.func_178788_d(r[0]).func_72430_b(r[1]));
        // 121 samples spaced R/30 apart cover 2R either side of the closest approach to the pivot;
        // for R = 3 the spacing is 0.1 blocks.
        for (int i = -60; i <= 60; i++) {
            double t = tc + i * R / 30;
            if (t < 0) continue;
            Vec3d q = r[0].func_178787_e(r[1].func_186678_a(t)).func_178788_d(pivot);
            // Splits each sample into height above the ring plane and radius in it. The distance
            // to the circle is sqrt((rad - R)^2 + height^2), so a point in the plane at radius 1.2
            // from a ring of radius 1 is 0.2 away.
            double along = q.func_72430_b(nn);
            Vec3d inPlane = q.func_178788_d(nn.func_186678_a(along));
            double rad = Math.sqrt(inPlane.field_72450_a * inPlane.field_72450_a
                    + inPlane.field_72448_b * inPlane.field_72448_b + inPlane.field_72449_c * inPlane.field_72449_c);
            double d = Math.sqrt((rad - R) * (rad - R) + along * along);
            best = Math.min(best, d);
        }
        return best;
    }

    /** Angle of the mouse ray around a ring axis, measured in the ring's own plane. */
    private static double ringAngle(Vec3d[] r, Vec3d pivot, Vec3d n) {
        Vec3d nn = n.func_72432_b();
        Vec3d at = EditorState.onPlane(r[0], r[1], pivot, nn);
        // When the ray misses the ring plane, the ray's closest point to the pivot is used instead
        // so an angle can still be measured.
        if (at == null) at = r[0].func_178787_e(r[1].func_186678_a(Math.max(0, pivot.func_178788_d(r[0]).func_72430_b(r[1]))));
        Vec3d v = at.func_178788_d(pivot);
        // Builds two perpendicular vectors u and w in the ring plane. World up is used as the
        // helper unless the axis is nearly vertical, in which case world X is used, since the
        // cross product with a near-parallel vector is close to zero.
        Vec3d u = Math.abs(nn.field_72448_b) < 0.9 ? nn.func_72431_c(new Vec3d(0, 1, 0)).func_72432_b()
                : nn.func_72431_c(new Vec3d(1, 0, 0)).func_72432_b();
        Vec3d w = nn.func_72431_c(u).func_72432_b();
        // The angle is measured from u toward w in degrees, in (-180, 180]; only differences
        // between calls matter.
        return Math.toDegrees(Math.atan2(v.func_72430_b(w), v.func_72430_b(u)));
    }

    /** Axis direction in world space for handle drawing/picking: honours local rotation for scale. */
    private static Vec3d axisFor(Obj s, int a) {
        // In scale mode, quaternion objects use axes turned with the object so scaling follows its
        // local sides; every other case uses the world axes.
        return EditorState.mode == 2 && s.can("rot3")
                ? s.rotate(EditorRender.axisDir(a)).func_72432_b() : EditorRender.axisDir(a);
    }
    /**
     * Handle 3 is the XZ plane (normal Y), 4 the XY plane (normal Z), and any other value the YZ
     * plane (normal X).
     */
    private static Vec3d planeNormal(int handle) {
        return handle == 3 ? new Vec3d(0, 1, 0) : handle == 4 ? new Vec3d(0, 0, 1) : new Vec3d(1, 0, 0);
    }

    /**
     * Which gizmo handle the mouse ray is over: 0-2 axes, 3-5 planes, 6 free move, 7 uniform scale,
     * 20-22 rotation rings, 23 free rotation. The centre handles are tested before the axis handles.
     */
    private int handleAt(int mx, int my) {
        // Returns -1 with no selection or no captured matrices. Hit tolerances are fractions of
        // the gizmo size L, so they scale with how big the gizmo is.
        Obj s = EditorState.selected;
        Vec3d[] r = mouseRay(mx, my);
        if (s == null || r == null) return -1;
        Vec3d p = s.pivot();
        double L = EditorRender.gizmoSize(p);

        if (EditorState.mode == 1) {
            Vec3d[] axes = EditorRender.rotationAxes(s);
            int best = -1;
            // A ring counts only when the ray passes within 10% of L, and the closest of the three
            // rings wins.
            double bestD = L * 0.1;
            for (int i = 0; i < 3; i++) {
                // A null axis means the object has no ring for that rotation, so it is skipped.
                if (axes[i] == null) continue;
                double rd = ringDist(r, p, axes[i], L);
                if (rd < bestD) { bestD = rd; best = 20 + i; }
            }
            if (best >= 0) return best;
            // free rotation: the ball inside the rings
            if (s.can("rot3") && rayPointDist(r, p) < L * 1.1) return 23;
            return -1;
        }

        // free-move / uniform-scale centre, picked first
        if (EditorState.mode == 0 && rayPointDist(r, p) < L * 0.10) return 6;
        // The uniform-scale centre has a slightly larger pick radius than the move centre (13%
        // against 10% of L).
        if (EditorState.mode == 2 && rayPointDist(r, p) < L * 0.13) return 7;
        // In scale mode an object without scale or scale3 gets no axis handles at all.
        if (EditorState.mode == 2 && !s.can("scale") && !s.can("scale3")) return -1;

        // axis cubes at the tip of each axis, or the axis shaft itself
        double hs = L * 0.14;
        // Each axis is tested at its tip cube first and then along its shaft; the first axis that
        // passes wins, in the order X, Y, Z.
        for (int a = 0; a < 3; a++) {
            Vec3d dir = axisFor(s, a);
            Vec3d e = p.func_178787_e(dir.func_186678_a(L));
            AxisAlignedBB bb = new AxisAlignedBB(e.field_72450_a - hs, e.field_72448_b - hs, e.field_72449_c - hs,
                    e.field_72450_a + hs, e.field_72448_b + hs, e.field_72449_c + hs);
            // The cube test follows the ray out to 512 blocks.
            if (bb.func_72327_a(r[0], r[0].func_178787_e(r[1].func_186678_a(512))) != null) return a;
            double t = EditorState.closestOnAxis(p, dir, r[0], r[1]);
            // Shaft hits need the closest point on the axis between 15% and 100% of L and within
            // 5% of L of the ray, so the centre area stays with handles 6 and 7.
            if (t > L * 0.15 && t < L) {
                Vec3d onAxis = p.func_178787_e(dir.func_186678_a(t)), onRay = r[0].func_178787_e(r[1].func_186678_a(
                        onAxis.func_178788_d(r[0]).func_72430_b(r[1])));
                if (onAxis.func_72438_d(onRay) < L * 0.05) return a;
            }
        }

        // plane handles — only while moving, and only inside the drawn square
        if (EditorState.mode == 0) {
            // Plane squares are offered only in move mode and come after the axes, so an axis
            // under the cursor wins.
            double[] rect = EditorRender.planeRect(L);
            for (int hnd = 3; hnd <= 5; hnd++) {
                Vec3d h = EditorState.onPlane(r[0], r[1], p, planeNormal(hnd));
                if (h == null) continue;
                Vec3d v = h.func_178788_d(p);
                // Reads the two in-plane coordinates: x and z for handle 3, x and y for handle 4,
                // and y and z for handle 5.
                double a1 = hnd == 5 ? v.field_72448_b : v.field_72450_a,
                        a2 = hnd == 3 ? v.field_72449_c : hnd == 4 ? v.field_72448_b : v.field_72449_c;
                // The hit point must lie inside the square from planeRect on both coordinates.
                if (a1 >= rect[0] && a1 <= rect[1] && a2 >= rect[0] && a2 <= rect[1]) return hnd;
            }
        }
        return -1;
    }

    /** While dragging, the dragged handle stays highlighted; otherwise hover follows the mouse. */
    private void updateHover(int mx, int my) {
        // No hover is shown outside the viewport or while the camera is being moved.
        EditorRender.hoverHandle = dragHandle >= 0 ? dragHandle
                : inViewport(mx, my) && !looking && !panning && !orbiting ? handleAt(mx, my) : -1;
    }

    /** Object under the mouse. Zones are picked last so they never steal clicks from real objects. */
    private Obj pick(int mx, int my) {
        // Tests every object's box, grown by 0.05, against the ray out to 512 blocks and keeps the
        // closest hit.
        Vec3d[] r = mouseRay(mx, my);
        if (r == null) return null;
        Vec3d end = r[0].func_178787_e(r[1].func_186678_a(512));
        Obj best = null;
        double bd = Double.MAX_VALUE;
        for (Obj o : EditorState.OBJS) {
            RayTraceResult h = o.box().func_186662_g(0.05).func_72327_a(r[0], end);
            if (h == null) continue;
            double d = h.field_72307_f.func_72438_d(r[0]);
            // Adding 1000 to a zone's distance means any other hit object nearer than that extra
            // wins even when it sits behind the zone.
            if ("zone".equals(o.type)) d += 1000; // a real object behind the zone wins
            if (d < bd) { bd = d; best = o; }
        }
        return best;
    }

    /**
     * Saves a copy of the object and the mouse position, then sets up the data for the handle
     * type. Handles 7 and 23 need only the mouse position. Nothing changes when there is no
     * selection or ray.
     */
    private void startDrag(int handle, int mx, int my) {
        Obj s = EditorState.selected;
        Vec3d[] r = mouseRay(mx, my);
        if (s == null || r == null) return;
        dragHandle = handle;
        dragStart = s.copy();
        dragMx = mx;
        dragMy = my;
        Vec3d p = s.pivot();
        if (handle >= 0 && handle <= 2) {
            dragAxis = axisFor(s, handle);
            dragParam = EditorState.closestOnAxis(p, dragAxis, r[0], r[1]);
        } else if (handle >= 3 && handle <= 6) {
            // Free move (handle 6) drags on a plane through the pivot using the view basis's third
            // vector as its normal; the plane handles use a fixed world plane.
            dragNormal = handle == 6 ? EditorState.viewBasis()[2] : planeNormal(handle);
            dragPoint = EditorState.onPlane(r[0], r[1], p, dragNormal);
            // If the ray does not cross the plane the drag is cancelled at once.
            if (dragPoint == null) dragHandle = -1;
        } else if (handle >= 20 && handle <= 22) {
            dragAxis = EditorRender.rotationAxes(s)[handle - 20];
            dragAngle = ringAngle(r, p, dragAxis);
        }
    }

    /**
     * Applies the current mouse position to the selection, always starting from the dragStart
     * snapshot. Blocks move in whole blocks, while other objects use EditorState.snap with the
     * current step.
     */
    private void drag(int mx, int my) {
        Obj s = EditorState.selected;
        Vec3d[] r = mouseRay(mx, my);
        if (s == null || r == null || dragStart == null) return;
        Obj o0 = dragStart;
        Vec3d p0 = o0.pivot();
        boolean block = "block".equals(s.type);
        double step = block ? 1 : EditorState.step;

        if (dragHandle >= 0 && dragHandle <= 2) {
            // Change along the axis since grab time: grabbed at t = 1.2 and now at 2.9 gives 1.7,
            // which a block rounds to 2.
            double t = EditorState.closestOnAxis(p0, dragAxis, r[0], r[1]);
            double delta = t - dragParam;
            if (EditorState.mode == 0) {
                double d = block ? Math.round(delta) : EditorState.snap(delta, step);
                s.x = o0.x + dragAxis.field_72450_a * d;
                s.y = o0.y + dragAxis.field_72448_b * d;
                s.z = o0.z + dragAxis.field_72449_c * d;
            } else if (EditorState.mode == 2) {
                // Axis scaling: lights stay uniform with a minimum of 1, and scale3 objects grow
                // by twice the drag, so moving a tip out 0.5 adds 1. Other objects change width or
                // height with a minimum of 0.25; the third axis changes depth only for zones and
                // width otherwise.
                double d = EditorState.snap(delta, EditorState.step);
                if ("light".equals(s.type)) {
                    s.sx = s.sy = s.sz = Math.max(1, o0.sx + d);
                } else if (s.can("scale3")) {
                    if (dragHandle == 0) s.sx = Math.max(0.05, o0.sx + d * 2);
                    else if (dragHandle == 1) s.sy = Math.max(0.05, o0.sy + d * 2);
                    else s.sz = Math.max(0.05, o0.sz + d * 2);
                } else if (dragHandle == 0) {
                    s.sx = Math.max(0.25, o0.sx + d);
                } else if (dragHandle == 1) {
                    s.sy = Math.max(0.25, o0.sy + d);
                } else if ("zone".equals(s.type)) {
                    s.sz = Math.max(1, o0.sz + d);
                } else {
                    s.sx = Math.max(0.25, o0.sx + d);
                }
            }
        } else if (dragHandle >= 3 && dragHandle <= 6) {
            // Plane and free moves shift by the vector from the grab point to the current hit,
            // snapping each component separately; if the ray misses the plane the object stays
            // where it was.
            Vec3d h = EditorState.onPlane(r[0], r[1], p0, dragNormal);
            if (h != null && dragPoint != null) {
                Vec3d d = h.func_178788_d(dragPoint);
                double dx = block ? Math.round(d.field_72450_a) : EditorState.snap(d.field_72450_a, step);
                double dy = block ? Math.round(d.field_72448_b) : EditorState.snap(d.field_72448_b, step);
                double dz = block ? Math.round(d.field_72449_c) : EditorState.snap(d.field_72449_c, step);
                s.x = o0.x + dx; s.y = o0.y + dy; s.z = o0.z + dz;
            }
        } else if (dragHandle == 7) {
            // uniform scale from a vertical mouse drag
            double f = Math.exp((dragMy - my) * 0.012);
            // Uniform scale is exponential in vertical motion: 58 pixels up gives exp(0.696),
            // about 2, and the same distance down about 0.5. Lights are limited to [1, 60].
            if ("light".equals(s.type)) {
                s.sx = s.sy = s.sz = Math.max(1, Math.min(60, o0.sx * f));
            } else if (s.can("scale3")) {
                s.sx = Math.max(0.05, o0.sx * f);
                s.sy = Math.max(0.05, o0.sy * f);
                s.sz = Math.max(0.05, o0.sz * f);
            } else if (s.can("scale")) {
                s.sx = Math.max(0.25, o0.sx * f);
                s.sy = Math.max(0.25, o0.sy * f);
                if ("zone".equals(s.type)) s.sz = Math.max(1, o0.sz * f);
            }
        } else if (dragHandle >= 20 && dragHandle <= 22) {
            double a = ringAngle(r, p0, dragAxis);
            // The angle change is wrapped so crossing the ±180 seam does not jump: grabbed at 170
            // and now at -170 gives -340, which wraps to 20.
            double delta = wrap(a - dragAngle);
            if (EditorState.snapping()) delta = Math.round(delta / 15) * 15;
            if (s.can("rot3")) {
                // The ring's rotation is multiplied in front of the starting quaternion, so it
                // turns about the ring's axis as given rather than the object's turned local axis.
                double[] q = EditorState.mulQ(EditorState.axisQ(dragAxis, Math.toRadians(delta)),
                        new double[]{o0.qx, o0.qy, o0.qz, o0.qw});
                s.qx = q[0]; s.qy = q[1]; s.qz = q[2]; s.qw = q[3];
            } else if (dragHandle == 21) {
                // Ring 21 drives yaw, ring 20 drives pitch (clamped to ±90) and ring 22 drives
                // roll; yaw and pitch subtract the angle and roll adds it.
                s.yaw = (float) wrap(o0.yaw - delta);
            } else if (dragHandle == 20) {
                s.pitch = (float) MathHelper.func_151237_a(o0.pitch - delta, -90, 90);
            } else {
                s.roll = (float) wrap(o0.roll + delta);
            }
        } else if (dragHandle == 23) {
            // free rotation: horizontal mouse motion turns about the screen up axis, vertical
            // motion about the screen right axis
            Vec3d[] vb = EditorState.viewBasis();
            // Free rotation is 0.8 degrees per pixel from the grab point; 30 pixels gives 24
            // degrees, which 15-degree snapping rounds to 30.
            double ax = (mx - dragMx) * 0.8, ay = (my - dragMy) * 0.8;
            if (EditorState.snapping()) { ax = Math.round(ax / 15) * 15; ay = Math.round(ay / 15) * 15; }
            // The rotation about the screen-right axis is applied to the start orientation first,
            // then the one about screen-up.
            double[] q = EditorState.mulQ(EditorState.axisQ(vb[1], Math.toRadians(ax)),
                    EditorState.mulQ(EditorState.axisQ(vb[0], Math.toRadians(ay)),
                            new double[]{o0.qx, o0.qy, o0.qz, o0.qw}));
            s.qx = q[0]; s.qy = q[1]; s.qz = q[2]; s.qw = q[3];
        }
        // blocks are sent only on release; everything else streams while dragging, at most every 250 ms
        long now = System.currentTimeMillis();
        // Blocks skip this streaming; every object still gets a final ed_move when the button is
        // released.
        if (now - lastSend > 250 && !block) {
            lastSend = now;
            send("ed_move", EditorState.moveTag(s));
        }
    }

    // ── input ─────────────────────────────────────────────────────────────

    @Override
    protected void func_73864_a(int mx, int my, int button) throws IOException {
        // An open menu gets the press first. Text fields then take or lose focus, and a field that
        // loses focus to this press commits its value.
        if (menu != null && clickMenu(mx, my)) return;
        search.func_146192_a(mx, my, button);
        for (GuiTextField f : fields) {
            boolean was = f.func_146206_l();
            f.func_146192_a(mx, my, button);
            if (was && !f.func_146206_l()) applyField(f, fieldKeys.get(fields.indexOf(f)));
        }
        // Buttons react only to the left button; the press stops there either way.
        String hit = hitAt(mx, my);
        if (hit != null && button == 0) {
            if (hit.startsWith("tool:")) tool(hit.substring(5), mx); else inspectorButton(hit.substring(4));
            return;
        }
        // Row index in the list: a press at y 67 gives (67 - 44) / 11 = 2, plus hierScroll.
        // Presses in the list never reach the viewport, even past the last row.
        if (mx < LEFT_W && my > TOP + 22 && my < field_146295_m - BOTTOM) {
            int i = (my - (TOP + 24)) / 11 + hierScroll;
            List<Obj> list = filtered();
            if (i >= 0 && i < list.size()) {
                Obj o = list.get(i);
                // Left-clicking the row that is already selected also frames it with the camera.
                if (EditorState.selected == o && button == 0) focus(o);
                EditorState.selected = o;
            }
            return;
        }
        if (!inViewport(mx, my)) return;
        lastMx = mx; lastMy = my;
        // Right and middle presses only start looking and panning; they never pick.
        if (button == 1) { looking = true; return; }
        if (button == 2) { panning = true; return; }
        if (button == 0) {
            // Alt + left button = orbit
            if (Keyboard.isKeyDown(Keyboard.KEY_LMENU) || Keyboard.isKeyDown(Keyboard.KEY_RMENU)) {
                orbiting = true;
                return;
            }
            // Gizmo handles take priority over object picking.
            int h = handleAt(mx, my);
            if (h >= 0) { startDrag(h, mx, my); return; }
            Obj picked = pick(mx, my);
            // dragging the selected object itself moves it freely
            if (picked != null && picked == EditorState.selected && EditorState.mode == 0 && picked.can("move")) {
                startDrag(6, mx, my);
                return;
            }
            // A press on empty space sets the selection to null, which deselects.
            EditorState.selected = picked;
        }
    }

    /**
     * Runs the inspector action with the given id for the selection. Delete also clears the
     * selection locally without waiting for the server.
     */
    private void inspectorButton(String id) {
        Obj s = EditorState.selected;
        if (s == null) return;
        switch (id) {
            case "props": send("ed_props", tag(s.type, s.id)); break;
            case "dup": send("ed_dup", tag(s.type, s.id)); break;
            case "delete": send("ed_delete", tag(s.type, s.id)); EditorState.selected = null; break;
            case "rot_reset":
                // Sets the identity quaternion, which means no rotation.
                s.qx = 0; s.qy = 0; s.qz = 0; s.qw = 1;
                send("ed_move", EditorState.moveTag(s));
                break;
            case "size_reset":
                s.sx = s.sy = s.sz = 1;
                send("ed_move", EditorState.moveTag(s));
                break;
            case "cam_preview":
                // look through this camera
                CameraFx.ex = s.x; CameraFx.ey = s.y; CameraFx.ez = s.z;
                // Only moves the editor eye to the camera's stored pose; nothing is sent.
                CameraFx.eyaw = s.yaw; CameraFx.epitch = s.pitch;
                say("\u042d\u0442\u043e \u0432\u0438\u0434 \u0438\u0437 \u043a\u0430\u043c\u0435\u0440\u044b \u00ab" + s.label + "\u00bb");
                break;
            case "cam_set":
                // The opposite of preview: copies the editor eye into the camera and sends it.
                s.x = CameraFx.ex; s.y = CameraFx.ey; s.z = CameraFx.ez;
                s.yaw = CameraFx.eyaw; s.pitch = CameraFx.epitch;
                send("ed_move", EditorState.moveTag(s));
                say("\u041a\u0430\u043c\u0435\u0440\u0430 \u0441\u043c\u043e\u0442\u0440\u0438\u0442 \u0442\u0430\u043a \u0436\u0435, \u043a\u0430\u043a \u0442\u044b \u0441\u0435\u0439\u0447\u0430\u0441");
                break;
            case "cam_view":
                send("ed_camview", tag(s.type, s.id));
                // Asks the server for the camera view, then closes the editor.
                field_146297_k.func_147108_a(null);
                break;
            default: focus(s); break; // "focus"
        }
    }

    /**
     * Toolbar actions: the mode and snap buttons change local state, while the others send
     * requests or close the screen.
     */
    private void tool(String id, int mx) {
        switch (id) {
            case "move": EditorState.mode = 0; break;
            case "rotate": EditorState.mode = 1; break;
            case "scale": EditorState.mode = 2; break;
            case "snap": cycleSnap(); break;
            // The add button toggles the root menu, opening it under the button at the press x.
            case "add": if (menu != null) menu = null; else openMenu("", mx, TOP); break;
            case "undo": send("ed_undo", new NBTTagCompound()); break;
            case "redo": send("ed_redo", new NBTTagCompound()); break;
            case "exit": field_146297_k.func_147108_a(null); break;
            // Remaining tools are passed to the server by name in an ed_tool message.
            default: { // lighting / cameras / gui / content / build
                NBTTagCompound d = new NBTTagCompound();
                d.func_74778_a("tool", id);
                send("ed_tool", d);
                break;
            }
        }
    }

    /**
     * Cycles off → 0.25 → 0.5 → 1 → off; any step of 1 or more turns snapping off on the next
     * press.
     */
    private void cycleSnap() {
        if (!EditorState.snap) { EditorState.snap = true; EditorState.step = 0.25; }
        else if (EditorState.step < 0.5) EditorState.step = 0.5;
        else if (EditorState.step < 1) EditorState.step = 1;
        else EditorState.snap = false;
        say(EditorState.snap
                ? "\u0421\u0435\u0442\u043a\u0430 " + fmt(EditorState.step) + " (Ctrl \u2014 \u0441\u0432\u043e\u0431\u043e\u0434\u043d\u043e)"
                : "\u0421\u0432\u043e\u0431\u043e\u0434\u043d\u043e (Ctrl \u2014 \u043f\u043e \u0441\u0435\u0442\u043a\u0435)");
    }

    @Override
    protected void func_146273_a(int mx, int my, int button, long time) {
        // Deltas come from the last press or move event. Looking turns 0.6 degrees per pixel, and
        // the first active mode in the order look, pan, orbit, gizmo drag takes the motion.
        int dx = mx - lastMx, dy = my - lastMy;
        lastMx = mx; lastMy = my;
        if (looking) {
            CameraFx.eyaw += dx * 0.6f;
            CameraFx.epitch = MathHelper.func_76131_a(CameraFx.epitch + dy * 0.6f, -90f, 90f);
        } else if (panning) {
            pan(-dx, dy);
        } else if (orbiting) {
            orbit(dx, dy);
        } else if (dragHandle >= 0) {
            drag(mx, my);
        }
    }

    @Override
    protected void func_146286_b(int mx, int my, int button) {
        // Releasing a button ends only the mode that button started; a left release also ends
        // orbiting and any gizmo drag.
        if (button == 1) looking = false;
        if (button == 2) panning = false;
        if (button == 0) {
            orbiting = false;
            if (dragHandle >= 0) {
                // The release always sends the final state, which is the only ed_move a dragged
                // block gets.
                if (EditorState.selected != null) send("ed_move", EditorState.moveTag(EditorState.selected));
                dragHandle = -1;
                dragStart = null;
            }
        }
    }

    @Override
    public void func_146274_d() throws IOException {
        // Scroll target in order: an open menu, the list (by x only), fly speed while looking, and
        // otherwise a dolly along the view.
        super.func_146274_d();
        int wheel = Mouse.getEventDWheel();
        if (wheel == 0) return;
        // Converts the raw window x to GUI units; the max guards against a zero display width.
        int mx = Mouse.getEventX() * field_146294_l / Math.max(1, field_146297_k.field_71443_c);
        // Menu scrolling moves one row per notch and is limited to [0, items - 16].
        if (menu != null) { menuScroll = Math.max(0, Math.min(Math.max(0, menuItems.size() - 16), menuScroll + (wheel > 0 ? -1 : 1))); return; }
        // The list scrolls three rows per notch without limits here; drawHierarchy clamps it on
        // the next frame.
        if (mx < LEFT_W) { hierScroll += wheel > 0 ? -3 : 3; return; }
        if (looking) {
            // Each notch multiplies speed by 1.25 or 0.8 within [0.5, 96]: 8 becomes 10 and then
            // 12.5.
            camSpeed = MathHelper.func_151237_a(camSpeed * (wheel > 0 ? 1.25 : 0.8), 0.5, 96);
            say("\u0421\u043a\u043e\u0440\u043e\u0441\u0442\u044c \u043a\u0430\u043c\u0435\u0440\u044b \u00d7" + fmt(Math.round(camSpeed * 10) / 10.0));
            return;
        }
        // scroll = dolly along the view direction: forward zooms in, back zooms out
        Vec3d f = camForward();
        // Dolly step per notch is a quarter of fly speed, at least 0.5: camSpeed 8 moves 2 blocks,
        // or 6 with left Shift.
        double k = (wheel > 0 ? 1 : -1) * Math.max(0.5, camSpeed * 0.25)
                * (Keyboard.isKeyDown(Keyboard.KEY_LSHIFT) ? 3 : 1);
        CameraFx.ex += f.field_72450_a * k;
        CameraFx.ey += f.field_72448_b * k;
        CameraFx.ez += f.field_72449_c * k;
    }

    @Override
    protected void func_73869_a(char c, int code) throws IOException {
        // While the search box has focus it takes every key: Escape or Enter (codes 1 and 28)
        // unfocuses it, and any other key edits the text and returns the list to the top.
        if (search.func_146206_l()) {
            if (code == 1 || code == 28) search.func_146195_b(false);
            else { search.func_146201_a(c, code); hierScroll = 0; }
            return;
        }
        for (int i = 0; i < fields.size(); i++) {
            GuiTextField f = fields.get(i);
            if (!f.func_146206_l()) continue;
            // Enter, keypad Enter or Tab commits the focused field, and Tab also moves focus to
            // the next field. Escape leaves without committing; the next frame refreshes the text.
            if (code == 28 || code == 156 || code == 15) {
                applyField(f, fieldKeys.get(i));
                f.func_146195_b(false);
                if (code == 15 && i + 1 < fields.size()) fields.get(i + 1).func_146195_b(true);
            } else if (code == 1) f.func_146195_b(false);
            else f.func_146201_a(c, code);
            return;
        }
        // Escape closes an open menu first and only closes the editor when no menu is open.
        if (code == 1) {
            if (menu != null) { menu = null; return; }
            field_146297_k.func_147108_a(null);
            return;
        }
        boolean ctrl = Keyboard.isKeyDown(Keyboard.KEY_LCONTROL) || Keyboard.isKeyDown(Keyboard.KEY_RCONTROL);
        Obj s = EditorState.selected;
        // Ctrl+D, Delete and F need a selection. The W, E and R mode keys are ignored while
        // looking because those keys fly the camera then.
        if (ctrl && code == Keyboard.KEY_Z) send("ed_undo", new NBTTagCompound());
        else if (ctrl && code == Keyboard.KEY_Y) send("ed_redo", new NBTTagCompound());
        else if (ctrl && code == Keyboard.KEY_D && s != null) send("ed_dup", tag(s.type, s.id));
        else if (code == Keyboard.KEY_DELETE && s != null) { send("ed_delete", tag(s.type, s.id)); EditorState.selected = null; }
        else if (code == Keyboard.KEY_F && s != null) focus(s);
        else if (code == Keyboard.KEY_G) cycleSnap();
        else if (!looking && code == Keyboard.KEY_W) EditorState.mode = 0;
        else if (!looking && code == Keyboard.KEY_E) EditorState.mode = 1;
        else if (!looking && code == Keyboard.KEY_R) EditorState.mode = 2;
    }

    @Override
    public void func_73876_c() {
        search.func_146178_a();
        for (GuiTextField f : fields) f.func_146178_a();
    }
}
