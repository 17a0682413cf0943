package com.drararia.client.v2;

import java.nio.FloatBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.EntityRenderer;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.entity.Entity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.Vec3d;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/** Draws object outlines + gizmos into the world, and caches the projection and
 *  modelview matrices each frame for picking. */
@SideOnly(Side.CLIENT)
public class EditorRender {

    private static final FloatBuffer PB = BufferUtils.createFloatBuffer(16);
    private static final FloatBuffer MB = BufferUtils.createFloatBuffer(16);

    /** Hovered handle id (axis 0..2, plane 3..5, move center 6, scale center 7,
     *  rot axis 20/21/22, rotView 23), used to highlight the hovered element. */
    public static int hoverHandle = -1;

    /** Handle size that keeps a roughly constant on-screen size: world length grows with
     *  camera distance (14% of it, at least 0.6), so the arrows look the same size on
     *  screen whether the object is near or far. */
    public static double gizmoSize(Vec3d p) {
        double dx = p.field_72450_a - CameraFx.ex, dy = p.field_72448_b - CameraFx.ey, dz = p.field_72449_c - CameraFx.ez;
        // Example: an object 10 blocks away gets a length of 1.4; anything closer than about 4.3
        // blocks stays at the 0.6 floor.
        return Math.max(0.6, Math.sqrt(dx * dx + dy * dy + dz * dz) * 0.14);
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public void onRender(RenderWorldLastEvent event) {
        if (!EditorState.open) return;
        Minecraft mc = Minecraft.func_71410_x();
        Entity view = mc.func_175606_aa();
        if (view == null) return;
        float pt = event.getPartialTicks();
        // Interpolates the view entity between last tick and this tick with the partial tick, e.g.
        // prev x 10, x 11, pt 0.25 gives 10.25; every draw below subtracts this, so boxes stay
        // fixed while the camera moves smoothly.
        double vx = view.field_70142_S + (view.field_70165_t - view.field_70142_S) * pt;
        double vy = view.field_70137_T + (view.field_70163_u - view.field_70137_T) * pt;
        double vz = view.field_70136_U + (view.field_70161_v - view.field_70136_U) * pt;

        // cache the current projection + modelview for picking
        PB.clear(); MB.clear();
        // The matrices are read before the push below and before any change to GL state, so
        // picking sees the exact projection and modelview the world was drawn with this frame.
        GL11.glGetFloat(GL11.GL_PROJECTION_MATRIX, PB);
        GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, MB);
        // PB and MB are reused every frame, so their contents are copied into EditorState.P and
        // EditorState.M here; the clear() calls above reset position to 0, or the get() would read
        // past the data written last frame.
        PB.get(EditorState.P); MB.get(EditorState.M);
        EditorState.camX = vx; EditorState.camY = vy; EditorState.camZ = vz;
        // This flag is only set once real matrices have been read; code that builds a view basis
        // (the free-spin ring below) checks it first, so nothing uses the all-zero arrays before
        // the first frame.
        EditorState.haveMatrices = true;

        GlStateManager.func_179094_E();
        GlStateManager.func_179090_x();
        GlStateManager.func_179140_f();
        GlStateManager.func_179147_l();
        GlStateManager.func_187428_a(GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE,
                GlStateManager.DestFactor.ZERO);
        GlStateManager.func_179129_p();

        // ---- all object boxes (and a selected light's range ring) ----
        for (EditorState.Obj o : EditorState.OBJS) {
            boolean sel = o == EditorState.selected;
            int c = o.color;
            float r = ((c >> 16) & 0xFF) / 255f, g = ((c >> 8) & 0xFF) / 255f, b = (c & 0xFF) / 255f;
            // World boxes are shifted by minus the camera position because the render origin at
            // this event is the interpolated eye, not the world origin.
            AxisAlignedBB bb = o.box().func_72317_d(-vx, -vy, -vz);
            if (sel) {
                RenderGlobal.func_189696_b(bb, 1f, 0.85f, 0.2f, 0.12f);
                GlStateManager.func_187441_d(3.0F);
                RenderGlobal.func_189697_a(bb, 1f, 0.85f, 0.2f, 1f);
            } else {
                GlStateManager.func_187441_d(1.5F);
                RenderGlobal.func_189697_a(bb, r, g, b, 0.8f);
            }
            if ("light".equals(o.type) && sel)
                circle(o.x - vx, o.y - vy, o.z - vz, new Vec3d(0, 1, 0), o.sx, 1f, 0.85f, 0.3f, 0.5f);

            // camera: a frustum (sx is the FOV in degrees)
            if ("camera".equals(o.type)) { drawCamera(o, vx, vy, vz, sel); continue; }

            // display type: its 3 rotated axes as lines
            if ("display".equals(o.type)) {
                Vec3d p2 = o.pivot();
                for (int a = 0; a < 3; a++) {
                    // Each line reaches half the object's size on that axis plus 0.15, so it
                    // sticks out past the box.
                    Vec3d d = o.rotate(axisDir(a)).func_186678_a((a == 0 ? o.sx : a == 1 ? o.sy : o.sz) / 2 + 0.15);
                    line(p2.field_72450_a - vx, p2.field_72448_b - vy, p2.field_72449_c - vz,
                            p2.field_72450_a - vx + d.field_72450_a, p2.field_72448_b - vy + d.field_72448_b,
                            p2.field_72449_c - vz + d.field_72449_c,
                            a == 0 ? 1 : 0.3f, a == 1 ? 1 : 0.3f, a == 2 ? 1 : 0.3f, sel ? 0.9f : 0.35f);
                }
                continue;
            }
            // yaw-rotatable types: a forward line so direction is obvious
            if (("panel".equals(o.type) || "npc".equals(o.type) || "campoint".equals(o.type) || "light".equals(o.type)) && o.can("yaw")) {
                Vec3d f = o.forward(); Vec3d p2 = o.pivot();
                line(p2.field_72450_a - vx, p2.field_72448_b - vy, p2.field_72449_c - vz,
                        p2.field_72450_a - vx + f.field_72450_a * 1.2, p2.field_72448_b - vy + f.field_72448_b * 1.2,
                        p2.field_72449_c - vz + f.field_72449_c * 1.2, 1, 1, 1, 0.8f);
            }
        }

        // ---- selected gizmo at the object's pivot ----
        EditorState.Obj s = EditorState.selected;
        if (s != null) {
            // Depth test is off only for the gizmo and turned back on before the names, so handles
            // show through blocks while boxes and labels still sort against the world.
            GlStateManager.func_179097_i();   // draw over geo so arrows are always visible
            Vec3d p = s.pivot();
            double L = gizmoSize(p);   // constant on-screen size, not world size
            double px = p.field_72450_a - vx, py = p.field_72448_b - vy, pz = p.field_72449_c - vz;
            GlStateManager.func_187441_d(3.0F);
            if (EditorState.mode == 1) {   // rotate
                Vec3d[] axes = rotationAxes(s);
                for (int i = 0; i < 3; i++) {
                    if (axes[i] == null) continue;
                    boolean h = hoverHandle == 20 + i;
                    circle(px, py, pz, axes[i], L, h ? 1 : (i == 0 ? 1 : 0.25f),
                            h ? 1 : (i == 1 ? 1 : 0.25f), h ? 0.3f : (i == 2 ? 1 : 0.25f), 1f);
                }
                if (s.can("rot3") && EditorState.haveMatrices) {
                    // view-perpendicular ring = unrestricted free spin
                    Vec3d[] vb = EditorState.viewBasis();
                    GlStateManager.func_187441_d(1.5F);
                    circle(px, py, pz, vb[2], L * 1.12, 1, 1, 1, hoverHandle == 23 ? 0.9f : 0.35f);
                }
            } else {
                for (int a = 0; a < 3; a++) {
                    // Scale handles follow the object's own rotated axes only for rot3 objects;
                    // move handles and other objects use world axes.
                    Vec3d d = EditorState.mode == 2 && s.can("rot3")
                            ? s.rotate(axisDir(a)) : axisDir(a);
                    axis(px, py, pz, L, a, d, hoverHandle == a, EditorState.mode == 2);
                }
                if (EditorState.mode == 0) {   // move
                    double q = L * 0.25;
                    plane(px, py, pz, q, 1, hoverHandle == 3, 0.3f, 1f, 0.3f);   // XZ (up normal)
                    plane(px, py, pz, q, 2, hoverHandle == 4, 0.3f, 0.3f, 1f);   // XY (fwd normal)
                    plane(px, py, pz, q, 0, hoverHandle == 5, 1f, 0.3f, 0.3f);   // YZ (rt normal)
                    double c = L * 0.07;
                    RenderGlobal.func_189696_b(new AxisAlignedBB(px - c, py - c, pz - c, px + c, py + c, pz + c),
                            1, 1, 1, hoverHandle == 6 ? 1f : 0.6f);
                } else if (EditorState.mode == 2) {   // scale
                    double c = L * 0.09;   // uniform-scale center handle
                    RenderGlobal.func_189696_b(new AxisAlignedBB(px - c, py - c, pz - c, px + c, py + c, pz + c),
                            1, 1, 1, hoverHandle == 7 ? 1f : 0.6f);
                }
            }
            GlStateManager.func_179126_j();
        }

        // ---- floating names ----
        GlStateManager.func_179098_w();
        // Yaw and pitch from the render manager turn each label to face the camera.
        float yaw = mc.func_175598_ae().field_78735_i, pitch = mc.func_175598_ae().field_78732_j;
        for (EditorState.Obj o : EditorState.OBJS) {
            Vec3d p = o.pivot();
            // The label sits 0.35 above the top of the box, centered on the pivot horizontally.
            double dx = p.field_72450_a - vx, dy = (o.box().field_72337_e + 0.35) - vy, dz = p.field_72449_c - vz;
            // 784 is 28 squared, so labels show within 28 blocks of the eye; the selected object's
            // label is always drawn.
            if (dx * dx + dy * dy + dz * dz < 784 || o == EditorState.selected)
                EntityRenderer.func_189692_a(mc.field_71466_p, (o == EditorState.selected ? "§e" : "§f") + o.label,
                        (float) dx, (float) dy, (float) dz, 0, yaw, pitch, false, false);
        }

        // Restores culling, blending, lighting, the matrix push and white color in reverse order
        // of the setup above, so later renderers get the state they expect; texturing was turned
        // back on before the names.
        GlStateManager.func_179089_o();
        GlStateManager.func_179084_k();
        GlStateManager.func_179145_e();
        GlStateManager.func_179121_F();
        GlStateManager.func_179131_c(1, 1, 1, 1);
    }

    /** X/Y/Z world axis as a unit vector. */
    public static Vec3d axisDir(int a) {
        return a == 0 ? new Vec3d(1, 0, 0) : a == 1 ? new Vec3d(0, 1, 0) : new Vec3d(0, 0, 1);
    }

    /** The three rotation-ring axes for an object: world X/Y/Z for free-rotating ("rot3")
     *  objects, otherwise right/up/forward derived from its heading. An entry is null
     *  when the object doesn't allow that rotation. */
    public static Vec3d[] rotationAxes(EditorState.Obj s) {
        if (s.can("rot3"))
            return new Vec3d[]{ new Vec3d(1, 0, 0), new Vec3d(0, 1, 0), new Vec3d(0, 0, 1) };
        Vec3d f = s.forward();                          // face / out normal
        // Right is forward × up; when forward points straight up or down this product is near
        // zero, and normalizing it would give NaN.
        Vec3d right = f.func_72431_c(new Vec3d(0, 1, 0));
        if (right.field_72450_a * right.field_72450_a + right.field_72448_b * right.field_72448_b
                + right.field_72449_c * right.field_72449_c < 1e-6) {   // straight up/down fallback
            double yr = Math.toRadians(s.yaw);
            right = new Vec3d(-Math.cos(yr), 0, -Math.sin(yr));
        }
        // Entries stay null for rotations the object does not allow; callers must skip null, as
        // the rotate branch in onRender does.
        return new Vec3d[]{ s.can("pitch") ? right.func_72432_b() : null,    // X ring (vertical plane)
                            s.can("yaw")   ? new Vec3d(0, 1, 0) : null,      // Y ring (horizontal)
                            s.can("roll")  ? f.func_72432_b() : null };      // Z ring (face spin)
    }

    /** One axis handle: a line from the pivot along d, colored X red / Y green / Z blue
     *  (yellow when hovered), tipped with a cube (scale) or a cone (move). */
    private static void axis(double px, double py, double pz, double L, int a, Vec3d d, boolean hover, boolean cubeTip) {
        float r = a == 0 ? 1 : 0.2f, g = a == 1 ? 1 : 0.2f, b = a == 2 ? 1 : 0.25f;
        if (hover) { r = 1; g = 1; b = 0.3f; }
        line(px, py, pz, px + d.field_72450_a * L, py + d.field_72448_b * L, pz + d.field_72449_c * L, r, g, b, 1f);
        double h = L * (cubeTip ? 0.08 : 0.06);
        double ex = px + d.field_72450_a * L, ey = py + d.field_72448_b * L, ez = pz + d.field_72449_c * L;
        if (cubeTip)   // scale: a small cube at the end
            RenderGlobal.func_189696_b(new AxisAlignedBB(ex - h, ey - h, ez - h, ex + h, ey + h, ez + h), r, g, b, 1f);
        else           // move: a cone arrow (circular base → sharp tip)
            cone(ex, ey, ez, d, L * 0.18, L * 0.06, r, g, b);
    }

    /** Solid cone: base a ring of radius `rad` centered at (x,y,z), apex `len` further
     *  along `d`. Two perpendicular base axes u,v form the ring. */
    private static void cone(double x, double y, double z, Vec3d d, double len, double rad,
                             float r, float g, float b) {
        // The helper axis must not be parallel to d, or the cross product collapses; with |d.y| >=
        // 0.9 d is close to world up, so world X is used instead.
        Vec3d u = Math.abs(d.field_72448_b) < 0.9 ? d.func_72431_c(new Vec3d(0, 1, 0)).func_72432_b()
                                      : d.func_72431_c(new Vec3d(1, 0, 0)).func_72432_b();
        Vec3d v = d.func_72431_c(u).func_72432_b();
        Tessellator t = Tessellator.func_178181_a();
        BufferBuilder bb = t.func_178180_c();
        bb.func_181668_a(GL11.GL_TRIANGLE_FAN, DefaultVertexFormats.field_181706_f);
        bb.func_181662_b(x + d.field_72450_a * len, y + d.field_72448_b * len, z + d.field_72449_c * len)
          .func_181666_a(r, g, b, 1f).func_181675_d();   // apex
        final int seg = 12;
        // The loop runs to seg inclusive so the last base vertex repeats the first and the fan
        // closes with no gap; 12 segments give 30° steps.
        for (int i = 0; i <= seg; i++) {
            double ang = 2 * Math.PI * i / (double) seg;
            double cx = Math.cos(ang) * rad, cy = Math.sin(ang) * rad;
            bb.func_181662_b(x + u.field_72450_a * cx + v.field_72450_a * cy, y + u.field_72448_b * cx + v.field_72448_b * cy,
                    z + u.field_72449_c * cx + v.field_72449_c * cy)
              .func_181666_a(r * 0.8f, g * 0.8f, b * 0.8f, 1f).func_181675_d();
        }
        t.func_78381_a();
    }

    /** Solid translucent plane patch for a 2-axis move, lying on the plane whose NORMAL
     *  is the given axis (0=X,1=Y,2=Z) — an XZ plane has a Y normal, XY a Z normal, etc. */
    private static void plane(double px, double py, double pz, double q, int normalAxis,
                              boolean hover, float r, float g, float b) {
        // o pushes the patch off the pivot so it does not cover the center cube or the axis lines;
        // t gives the flat box a small thickness so it still renders.
        double o = q * 0.35, t = 0.005;
        AxisAlignedBB c;
        if (normalAxis == 1) c = new AxisAlignedBB(px + o, py - t, pz + o, px + o + q, py + t, pz + o + q);
        else if (normalAxis == 2) c = new AxisAlignedBB(px + o, py + o, pz - t, px + o + q, py + o + q, pz + t);
        else c = new AxisAlignedBB(px - t, py + o, pz + o, px + t, py + o + q, pz + o + q);
        if (hover) { r = 1; g = 1; b = 0.3f; }
        RenderGlobal.func_189696_b(c, r, g, b, hover ? 0.85f : 0.4f);
    }

    /** Inner and outer offset of the plane-move patches for gizmo size L. */
    public static double[] planeRect(double L) { double q = L * 0.25; return new double[]{q * 0.35, q * 0.35 + q}; }

    /** Draw a camera frustum gizmo from its lens: a pyramid (lens → far-rect) plus a
     *  small "up" marker, in the camera's yaw/pitch/roll basis. sx = vertical FOV deg. */
    private static void drawCamera(EditorState.Obj o, double vx, double vy, double vz, boolean sel) {
        Vec3d p = o.pivot().func_178786_a(vx, vy, vz);   // lens, relative to view
        Vec3d f = o.forward().func_72432_b();            // view dir
        Vec3d right = f.func_72431_c(new Vec3d(0, 1, 0));
        if (right.field_72450_a * right.field_72450_a + right.field_72448_b * right.field_72448_b
                + right.field_72449_c * right.field_72449_c < 1e-6) right = new Vec3d(1, 0, 0);
        right = right.func_72432_b();
        // Up comes from right × forward, so right, up and forward form a right-handed frame
        // perpendicular to the view direction.
        Vec3d up = right.func_72431_c(f).func_72432_b();
        // apply roll about the view axis
        double rr = Math.toRadians(o.roll);
        // Turns the right/up pair by roll in their own plane; at roll 90 r2 equals up and u2
        // equals minus the old right.
        Vec3d r2 = right.func_186678_a(Math.cos(rr)).func_178787_e(up.func_186678_a(Math.sin(rr)));
        Vec3d u2 = up.func_186678_a(Math.cos(rr)).func_178788_d(right.func_186678_a(Math.sin(rr)));

        // The FOV is clamped to 10..150 degrees, since tan(fov/2) grows without bound toward 180;
        // e.g. 70° with the selected depth 3 gives a half height of about 2.10 and a half width of
        // about 3.73.
        double fov = Math.toRadians(Math.max(10, Math.min(150, o.sx)));
        double depth = sel ? 3.0 : 1.4;                  // far-plane distance
        double hh = Math.tan(fov / 2) * depth;           // half height
        double hw = hh * 16.0 / 9.0;                     // half width (16:9 frame)
        float cr = sel ? 1f : 1f, cg = sel ? 0.85f : 0.55f, cb = sel ? 0.2f : 0.25f;

        Vec3d c = p.func_178787_e(f.func_186678_a(depth));   // far-plane center
        // far rect corners
        Vec3d[] k = new Vec3d[]{
            c.func_178787_e(r2.func_186678_a(hw)).func_178787_e(u2.func_186678_a(hh)),
            c.func_178787_e(r2.func_186678_a(-hw)).func_178787_e(u2.func_186678_a(hh)),
            c.func_178787_e(r2.func_186678_a(-hw)).func_178787_e(u2.func_186678_a(-hh)),
            c.func_178787_e(r2.func_186678_a(hw)).func_178787_e(u2.func_186678_a(-hh))};
        GlStateManager.func_187441_d(sel ? 2.5F : 1.5F);
        for (int i = 0; i < 4; i++) {                    // lens → corners + rect edges
            line(p.field_72450_a, p.field_72448_b, p.field_72449_c, k[i].field_72450_a, k[i].field_72448_b,
                    k[i].field_72449_c, cr, cg, cb, 0.9f);
            // (i + 1) % 4 wraps corner 3 back to corner 0, so the four edges close the far
            // rectangle.
            Vec3d n = k[(i + 1) % 4];
            line(k[i].field_72450_a, k[i].field_72448_b, k[i].field_72449_c, n.field_72450_a, n.field_72448_b,
                    n.field_72449_c, cr, cg, cb, 0.9f);
        }
        // little "up" triangle above the rect to show roll/orientation
        Vec3d t1 = c.func_178787_e(u2.func_186678_a(hh * 1.15)).func_178787_e(r2.func_186678_a(-hw * 0.25));
        Vec3d t2 = c.func_178787_e(u2.func_186678_a(hh * 1.15)).func_178787_e(r2.func_186678_a(hw * 0.25));
        Vec3d t3 = c.func_178787_e(u2.func_186678_a(hh * 1.45));
        line(t1.field_72450_a, t1.field_72448_b, t1.field_72449_c, t2.field_72450_a, t2.field_72448_b, t2.field_72449_c, cr, cg, cb, 0.9f);
        line(t2.field_72450_a, t2.field_72448_b, t2.field_72449_c, t3.field_72450_a, t3.field_72448_b, t3.field_72449_c, cr, cg, cb, 0.9f);
        line(t3.field_72450_a, t3.field_72448_b, t3.field_72449_c, t1.field_72450_a, t1.field_72448_b, t1.field_72449_c, cr, cg, cb, 0.9f);
        // small body box at the lens
        double b = 0.18;
        RenderGlobal.func_189696_b(new AxisAlignedBB(p.field_72450_a - b, p.field_72448_b - b, p.field_72449_c - b,
                p.field_72450_a + b, p.field_72448_b + b, p.field_72449_c + b),
                0.15f, 0.15f, 0.18f, 0.9f);
    }

    static void line(double x1, double y1, double z1, double x2, double y2, double z2,
                             float r, float g, float b, float a) {
        Tessellator t = Tessellator.func_178181_a();
        BufferBuilder bb = t.func_178180_c();
        bb.func_181668_a(GL11.GL_LINES, DefaultVertexFormats.field_181706_f);
        bb.func_181662_b(x1, y1, z1).func_181666_a(r, g, b, a).func_181675_d();
        bb.func_181662_b(x2, y2, z2).func_181666_a(r, g, b, a).func_181675_d();
        t.func_78381_a();
    }

    /** Circle of radius R around center (cx,cy,cz) with normal n. */
    static void circle(double cx, double cy, double cz, Vec3d n, double R,
                               float r, float g, float b, float a) {
        Vec3d nn = n.func_72432_b();
        // Same helper-axis choice as cone(), so rings around near-vertical normals still get a
        // valid in-plane basis.
        Vec3d u = Math.abs(nn.field_72448_b) < 0.9 ? nn.func_72431_c(new Vec3d(0, 1, 0)).func_72432_b()
                                       : nn.func_72431_c(new Vec3d(1, 0, 0)).func_72432_b();
        Vec3d v = nn.func_72431_c(u).func_72432_b();
        Tessellator t = Tessellator.func_178181_a();
        BufferBuilder bb = t.func_178180_c();
        bb.func_181668_a(GL11.GL_LINE_STRIP, DefaultVertexFormats.field_181706_f);
        // 64 segments keep large rings smooth; as in cone(), the loop runs to seg inclusive so the
        // strip ends where it began.
        final int seg = 64;
        for (int i = 0; i <= seg; i++) {
            double ang = 2 * Math.PI * i / (double) seg;
            double x = Math.cos(ang) * R, y = Math.sin(ang) * R;
            bb.func_181662_b(cx + u.field_72450_a * x + v.field_72450_a * y, cy + u.field_72448_b * x + v.field_72448_b * y,
                    cz + u.field_72449_c * x + v.field_72449_c * y).func_181666_a(r, g, b, a).func_181675_d();
        }
        t.func_78381_a();
    }
}
