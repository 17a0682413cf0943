/*
 * Keeps the client's copy of the editor objects sent by the server, the current selection, the
 * snap settings and the last camera matrices, together with the math that picking and gizmos use.
 * receive rebuilds the whole object list from an NBT snapshot, and moveTag builds the transform
 * update for a single object. ray turns a screen point into a world ray from P, M and
 * camX/camY/camZ, so those must hold the current camera before it is called. closestOnAxis,
 * onPlaneY and onPlane intersect that ray with gizmo axes and planes, and rotate, axisQ and mulQ
 * apply and compose orientations stored as quaternions. All of this state is static and shared.
 */
package com.drararia.client.v2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.Vec3d;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import org.lwjgl.input.Keyboard;

@SideOnly(Side.CLIENT)
public final class EditorState {

    /**
     * One editor object: type picks the box shape, qx..qw is an orientation quaternion that starts
     * as identity (qw = 1), and caps holds capability strings checked by can.
     */
    public static final class Obj {
        public String type, id, label;
        public double x, y, z, sx, sy, sz;
        public float yaw, pitch, roll;
        public int color;
        public double qx, qy, qz, qw = 1;
        public final Set<String> caps = new HashSet<String>();

        /**
         * The "type:id" string is what receive uses to find the selected object again after a
         * refresh.
         */
        public String key() { return type + ":" + id; }
        public boolean can(String c) { return caps.contains(c); }

        /**
         * Builds the world-space bounds for each type; npc, block and zone stand on y, while most
         * other types are centred on it.
         */
        public AxisAlignedBB box() {
            switch (type) {
                case "npc": return new AxisAlignedBB(x - .35, y, z - .35, x + .35, y + 1.9, z + .35);
                case "holo": return new AxisAlignedBB(x-.6, y-.2, z-.6, x+.6, y+Math.max(.3,sy), z+.6);
                // The footprint is a square of side max(sx, 0.2), centred vertically on y; for sx
                // = 0.1, r = 0.1.
                case "panel": { double r = Math.max(sx,.2)/2; return new AxisAlignedBB(x-r, y-sy/2, z-r, x+r, y+sy/2, z+r); }
                case "light": return new AxisAlignedBB(x-.3,y-.3,z-.3,x+.3,y+.3,z+.3);
                case "zone": return new AxisAlignedBB(x-sx/2, y, z-sz/2, x+sx/2, y+sy, z+sz/2);
                case "block": return new AxisAlignedBB(x-.5, y, z-.5, x+.5, y+1, z+.5);
                case "camera": return new AxisAlignedBB(x - .3, y - .3, z - .3, x + .3, y + .3, z + .3);
                // Rotates each half-axis by the quaternion and sums the absolute components, which
                // gives the tight box around the rotated box; with identity, sx = 2, sy = 1, sz =
                // 0 this yields half-extents 1, 0.5, 0.
                case "display": { double ax = 0, ay = 0, az = 0;
                    for (int i = 0; i < 3; i++) { Vec3d e = rotate(
                        i == 0 ? new Vec3d(sx / 2, 0, 0) : i == 1 ? new Vec3d(0, sy / 2, 0) : new Vec3d(0, 0, sz / 2));
                        ax += Math.abs(e.field_72450_a); ay += Math.abs(e.field_72448_b); az += Math.abs(e.field_72449_c); }
                    return new AxisAlignedBB(x - ax, y - ay, z - az, x + ax, y + ay, z + az); }
                // Unknown types get a 0.5-block cube centred on the point.
                default: return new AxisAlignedBB(x-.25,y-.25,z-.25,x+.25,y+.25,z+.25);
            }
        }

        public Vec3d rotate(Vec3d v) { return EditorState.rotate(qx, qy, qz, qw, v); }
        /** Куда смотрит объект (ось +Z), град */
        public Vec3d forward() {
            // Uses yaw and pitch in degrees, not the quaternion, and panels are offset by 180°;
            // yaw 0, pitch 0 gives (0, 0, 1), and yaw 90 gives (-1, 0, 0).
            double yr = Math.toRadians("panel".equals(type) ? yaw - 180f : yaw), pr = Math.toRadians(pitch);
            return new Vec3d(-Math.sin(yr) * Math.cos(pr), -Math.sin(pr), Math.cos(yr) * Math.cos(pr));
        }
        /** Точка pivot: центр гизмо, гимбала и трансформа */
        public Vec3d pivot() {
            // display and camera pivot on their stored point, and all other types use the centre
            // of box(), so an npc pivots 0.95 above its y.
            if ("display".equals(type) || "camera".equals(type)) return new Vec3d(x, y, z);
            AxisAlignedBB b = box();
            return new Vec3d((b.field_72340_a + b.field_72336_d) / 2, (b.field_72338_b + b.field_72337_e) / 2,
                (b.field_72339_c + b.field_72334_f) / 2);
        }
        /**
         * caps is refilled into the copy's own set, so changing one object's caps does not touch
         * the other's.
         */
        Obj copy() {
            Obj o = new Obj(); o.type = type; o.id = id; o.label = label;
            o.x = x; o.y = y; o.z = z; o.yaw = yaw; o.pitch = pitch; o.sx = sx; o.sy = sy; o.sz = sz; o.color = color;
            o.roll = roll; o.qx = qx; o.qy = qy; o.qz = qz; o.qw = qw;
            o.caps.addAll(caps); return o;
        }
    }

    /**
     * Cleared and refilled by every receive, so references into it go stale after a snapshot.
     */
    public static final List<Obj> OBJS = new ArrayList<Obj>();
    /**
     * Points at an element of OBJS, or is null when nothing is selected or the selected key was
     * missing from the last snapshot.
     */
    public static Obj selected;
    public static int mode;
    public static boolean snap = false;
    /** шаг привязки, блоков */
    public static double step = 0.5;
    /**
     * Undo and redo counts taken as-is from the server snapshot.
     */
    public static int undo, redo;
    public static boolean open;

    /** последние матрицы камеры */
    public static final float[] P = new float[16], M = new float[16];
    /**
     * World camera position, added in ray because the modelview translation is treated as a
     * camera-relative offset.
     */
    public static double camX, camY, camZ;
    public static boolean haveMatrices;

    private EditorState() {}

    /**
     * The selection key is saved before clearing so the same type:id object is reselected if it
     * comes back; otherwise selected stays null.
     */
    public static void receive(NBTTagCompound d) {
        String sel = selected == null ? null : selected.key();
        OBJS.clear();
        selected = null;
        NBTTagList l = d.func_150295_c("o", 10);
        for (int i = 0; i < l.func_74745_c(); i++) {
            NBTTagCompound t = l.func_150305_b(i);
            Obj o = new Obj();
            o.type = t.func_74779_i("type");
            o.id = t.func_74779_i("id");
            o.label = t.func_74779_i("label");
            o.x = t.func_74769_h("x"); o.y = t.func_74769_h("y"); o.z = t.func_74769_h("z");
            o.yaw = t.func_74760_g("yaw"); o.pitch = t.func_74760_g("pitch");
            o.sx = t.func_74769_h("sx"); o.sy = t.func_74769_h("sy"); o.sz = t.func_74769_h("sz");
            o.color = t.func_74762_e("c");
            o.roll = t.func_74760_g("roll");
            // Without "qw" the fresh Obj keeps its identity rotation (0, 0, 0, 1).
            if (t.func_74764_b("qw")) { o.qx = t.func_74769_h("qx"); o.qy = t.func_74769_h("qy"); o.qz = t.func_74769_h("qz"); o.qw = t.func_74769_h("qw"); }
            // An empty caps string still splits into one entry, the empty string.
            o.caps.addAll(Arrays.asList(t.func_74779_i("caps").split(",")));
            OBJS.add(o);
            if (o.key().equals(sel)) selected = o;
        }
        undo = d.func_74762_e("undo"); redo = d.func_74762_e("redo");
    }

    /**
     * Carries only identity and transform; label, color and caps are not sent.
     */
    public static NBTTagCompound moveTag(Obj o) {
        NBTTagCompound d = new NBTTagCompound();
        d.func_74778_a("type", o.type); d.func_74778_a("id", o.id);
        d.func_74780_a("x", o.x); d.func_74780_a("y", o.y); d.func_74780_a("z", o.z);
        d.func_74776_a("yaw", o.yaw); d.func_74776_a("pitch", o.pitch);
        d.func_74780_a("sx", o.sx); d.func_74780_a("sy", o.sy); d.func_74780_a("sz", o.sz);
        d.func_74776_a("roll", o.roll);
        d.func_74780_a("qx", o.qx); d.func_74780_a("qy", o.qy); d.func_74780_a("qz", o.qz); d.func_74780_a("qw", o.qw);
        return d;
    }

    /** Луч из точки камеры сквозь пиксель экрана (fx,fy ∈ [0,1], y сверху). Возвращает {origin, dir}. */
    public static Vec3d[] ray(double fx, double fy) {
        // Maps [0,1] to normalized coordinates from -1 to 1 with y flipped; fx = fy = 0.5 gives
        // (0, 0), the ray straight down the view axis.
        double nx = fx * 2 - 1, ny = 1 - fy * 2;
        // обратная проекция через диагональ P:  (nx, ny, -1) → view
        double vx = nx / P[0], vy = ny / P[5], vz = -1;
        // view→world: умножение на транспонированный M (это M⁻¹ — ортонормированный)
        double wx = M[0]*vx + M[1]*vy + M[2]*vz;
        double wy = M[4]*vx + M[5]*vy + M[6]*vz;
        double wz = M[8]*vx + M[9]*vy + M[10]*vz;
        double l = Math.sqrt(wx*wx + wy*wy + wz*wz);
        // мировая позиция камеры: M[12..14] = -R·pos
        double tx = M[12], ty = M[13], tz = M[14];
        // Rotates the translation back into world space and subtracts it from the camera position.
        double ox = camX - (M[0]*tx + M[1]*ty + M[2]*tz);
        double oy = camY - (M[4]*tx + M[5]*ty + M[6]*tz);
        double oz = camZ - (M[8]*tx + M[9]*ty + M[10]*tz);
        return new Vec3d[] { new Vec3d(ox, oy, oz), new Vec3d(wx / l, wy / l, wz / l) };
    }

    /** Положение (параметр t вдоль оси) ближайшей точки оси к лучу — для гизмо */
    public static double closestOnAxis(Vec3d p, Vec3d a, Vec3d o, Vec3d d) {
        // Solves for t on the line p + t·a that lies nearest the ray o + s·d; for axis (1,0,0) at
        // the origin and a ray from (2,5,0) going (0,-1,0), t = 2.
        Vec3d w = p.func_178788_d(o);
        double aa = a.func_72430_b(a), ab = a.func_72430_b(d), bb = d.func_72430_b(d);
        double aw = a.func_72430_b(w), bw = d.func_72430_b(w);
        double den = aa * bb - ab * ab;
        // Parallel axis and ray leave no unique answer, so 0 keeps the handle where it is.
        if (Math.abs(den) < 1e-9) return 0;
        return (ab * bw - bb * aw) / den;
    }
    /** Точка на плоскости y = h */
    public static Vec3d onPlaneY(Vec3d o, Vec3d d, double h) {
        // Returns null for a nearly horizontal ray or a plane behind the origin; with o.y = 5, d.y
        // = -1 and h = 0, t = 5.
        if (Math.abs(d.field_72448_b) < 1e-6) return null;
        double t = (h - o.field_72448_b) / d.field_72448_b;
        if (t < 0) return null;
        return o.func_178787_e(d.func_186678_a(t));
    }
    /** Привязка к сетке: по умолчанию по флагу snap; зажатый Ctrl — обратное */
    public static boolean snapping() {
        // Key codes 29 and 157 are left and right Ctrl, and the inequality acts as exclusive-or
        // with the snap flag.
        boolean ctrl = Keyboard.isKeyDown(29) || Keyboard.isKeyDown(157);
        return snap != ctrl;
    }

    /** Привязка координаты к сетке шага s, если snapping() */
    public static double snap(double v, double s) { return snapping() && s > 0 ? Math.round(v / s) * s : v; }
    /** Точка пересечения луча с произвольной плоскостью (для кольца вращения) */
    public static Vec3d onPlane(Vec3d o, Vec3d d, Vec3d p, Vec3d n) {
        // A ray parallel to the plane, or a hit behind the ray origin, gives null.
        double den = d.func_72430_b(n);
        if (Math.abs(den) < 1e-6) return null;
        double t = p.func_178788_d(o).func_72430_b(n) / den;
        if (t < 0) return null;
        return o.func_178787_e(d.func_186678_a(t));
    }

    /** Поворот вектора кватернионом: v' = q·v·q⁻¹ */
    public static Vec3d rotate(double qx, double qy, double qz, double qw, Vec3d v) {
        // q * v (где v как w=0 кватернион)
        double ix = qw * v.field_72450_a + qy * v.field_72449_c - qz * v.field_72448_b,
               iy = qw * v.field_72448_b + qz * v.field_72450_a - qx * v.field_72449_c,
               iz = qw * v.field_72449_c + qx * v.field_72448_b - qy * v.field_72450_a,
               iw = -qx * v.field_72450_a - qy * v.field_72448_b - qz * v.field_72449_c;
        // * q⁻¹ (для единичного — сопряжённый)
        return new Vec3d(ix * qw + iw * -qx + iy * -qz - iz * -qy,
                         iy * qw + iw * -qy + iz * -qx - ix * -qz,
                         iz * qw + iw * -qz + ix * -qy - iy * -qx);
    }

    /** Кватернион поворота rad вокруг оси a (нормализованный) */
    public static double[] axisQ(Vec3d a, double rad) {
        // Normalizing first lets callers pass axes of any length; 90° about Y gives roughly (0,
        // 0.707, 0, 0.707).
        Vec3d n = a.func_72432_b();
        double s = Math.sin(rad / 2);
        return new double[] { n.field_72450_a * s, n.field_72448_b * s, n.field_72449_c * s, Math.cos(rad / 2) };
    }
    /** a*b как кватернионов — применяет b и потом a */
    public static double[] mulQ(double[] a, double[] b) {
        // Hamilton product with arrays ordered x, y, z, w.
        return new double[] { a[3]*b[0]+a[0]*b[3]+a[1]*b[2]-a[2]*b[1], a[3]*b[1]-a[0]*b[2]+a[1]*b[3]+a[2]*b[0],
            a[3]*b[2]+a[0]*b[1]-a[1]*b[0]+a[2]*b[3], a[3]*b[3]-a[0]*b[0]-a[1]*b[1]-a[2]*b[2] };
    }
    /** Базис камеры из modelview: вправо, вверх, взгляд */
    public static Vec3d[] viewBasis() {
        // Rows of the modelview rotation; the view direction is the negated third row because the
        // camera looks along -Z.
        return new Vec3d[] { new Vec3d(M[0], M[4], M[8]), new Vec3d(M[1], M[5], M[9]), new Vec3d(-M[2], -M[6], -M[10]) };
    }
}
