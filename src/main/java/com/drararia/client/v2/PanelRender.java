/*
 * Keeps a client-side list of world-anchored panels that a server sync replaces wholesale, then
 * draws and hit-tests them every frame. The "panels" handler fills the shared static PANELS list,
 * and onRender reads it each frame. For each panel, onRender first calls basis and then layout,
 * because hit needs the axes and size from basis and updateHover needs the button spans from
 * layout. Only after both does it call updateHover and the two drawing passes. onMouse has no hit
 * test of its own: on a press of button 1 it reads the hover index set by the last render and
 * sends a "panel_click" message carrying that panel's id and button index.
 */
package com.drararia.client.v2;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.entity.Entity;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.Vec3d;
import net.minecraftforge.client.event.MouseEvent;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Renders world-anchored, client-laid-out panels declared by the server. Text is re-fit to the
 * panel each frame, buttons get hover feedback, and clicks are hit-tested client-side by casting
 * the player's look ray against each panel.
 */
@SideOnly(Side.CLIENT)
public class PanelRender {

    /** A panel as received in the sync. */
    public static final class P {
        /**
         * Sent back unchanged in "panel_click" so the receiver can tell which panel was clicked.
         */
        public String id;
        public double x, y, z;
        public float yaw, pitch;
        public double w, h;
        /**
         * Set with a floor of 0.1 in register, so pixelScale is never zero and basis never divides
         * by zero.
         */
        public double scale;
        int bg;
        double bgAlpha;
        int border;
        boolean billboard;
        /**
         * Compared squared against the camera distance in onRender; panels farther than this are
         * skipped for drawing but can still be hovered.
         */
        double viewDistance;
        final List<Element> els = new ArrayList<>();

        // derived per frame
        double[] ex = new double[3], ey = new double[3], n = new double[3];
        /**
         * Panel size in layout units, w and h divided by pixelScale; for example w = 2 at scale 1
         * gives 2 / (1/64) = 128.
         */
        float pw, ph;
        /**
         * Holds the server-side Element.index of the hovered button, not its list position; -1
         * means no button is hovered.
         */
        int hover = -1;
    }

    static final class Element {
        int index;
        String kind, text;
        int color, bg;
        double value;
        /**
         * Vertical span in layout units, with y growing downward; 0 is the panel centre.
         */
        float y0, y1;
        List<String> lines = new ArrayList<>();
    }

    /**
     * Read by both event handlers and replaced as a whole on every sync; it is touched only from
     * these client callbacks.
     */
    public static final List<P> PANELS = new ArrayList<>();

    /** Registers the sync handler that replaces all panels with the ones sent by the server. */
    public static void register() {
        ClientV2.on("panels", d -> {
            PANELS.clear();
            // Type 10 selects compound tags; each one describes a panel, and its "el" list holds
            // that panel's elements in drawing order.
            NBTTagList l = d.func_150295_c("p", 10);
            for (int i = 0; i < l.func_74745_c(); i++) {
                NBTTagCompound t = l.func_150305_b(i);
                P p = new P();
                p.id = t.func_74779_i("id");
                p.x = t.func_74769_h("x"); p.y = t.func_74769_h("y"); p.z = t.func_74769_h("z");
                p.yaw = t.func_74760_g("yaw"); p.pitch = t.func_74760_g("pitch");
                p.w = t.func_74769_h("w"); p.h = t.func_74769_h("h"); p.scale = Math.max(0.1, t.func_74769_h("s"));
                p.bg = t.func_74762_e("bg"); p.bgAlpha = t.func_74769_h("ba"); p.border = t.func_74762_e("bd");
                p.billboard = t.func_74767_n("bb"); p.viewDistance = t.func_74769_h("vd");
                NBTTagList el = t.func_150295_c("el", 10);
                for (int j = 0; j < el.func_74745_c(); j++) {
                    NBTTagCompound c = el.func_150305_b(j);
                    Element e = new Element();
                    e.index = c.func_74762_e("i"); e.kind = c.func_74779_i("k"); e.text = c.func_74779_i("t");
                    e.color = c.func_74762_e("c"); e.bg = c.func_74762_e("bg"); e.value = c.func_74769_h("v");
                    p.els.add(e);
                }
                PANELS.add(p);
            }
        });
    }

    /**
     * Clears all panels, so rendering and hover stop until the next sync arrives.
     */
    public static void reset() { PANELS.clear(); }

    // ------------------------------------------------ geometry

    /** panel units (layout units) -> world metres; one layout unit is 1/64 m at scale 1. */
    private static double pixelScale(P p) { return p.scale / 64.0; }

    /**
     * Rotates about the X axis by pitch, then about the Y axis by yaw. For example, (0,0,1) with
     * yaw 90 and pitch 0 gives (1,0,0).
     */
    private static double[] rot(double x, double y, double z, double yawDeg, double pitchDeg) {
        double pr = Math.toRadians(pitchDeg);
        double y1 = y * Math.cos(pr) - z * Math.sin(pr);
        double z1 = y * Math.sin(pr) + z * Math.cos(pr);
        double yr = Math.toRadians(yawDeg);
        double x2 = x * Math.cos(yr) + z1 * Math.sin(yr);
        double z2 = -x * Math.sin(yr) + z1 * Math.cos(yr);
        return new double[] {x2, y1, z2};
    }

    private static float viewYaw(P p) {
        // Billboard panels take their yaw from the render manager, so they turn to face the
        // camera; fixed panels use their stored yaw plus a half turn.
        if (p.billboard) return Minecraft.func_71410_x().func_175598_ae().field_78735_i;
        return p.yaw - 180F;
    }

    /** Compute the facing basis and panel size in pixel units for this frame. */
    private static void basis(P p) {
        double s = pixelScale(p);
        float v = viewYaw(p);
        float pitch = p.billboard ? 0F : p.pitch;
        // The axes point along minus x and minus y, which matches the negative x and y scale used
        // in onRender. Because of this, the u and v returned by hit land on the same layout
        // coordinates the elements are drawn at.
        double[] ex = rot(-1, 0, 0, -v, pitch), ey = rot(0, -1, 0, -v, pitch);
        p.ex = new double[] {ex[0] * s, ex[1] * s, ex[2] * s};
        p.ey = new double[] {ey[0] * s, ey[1] * s, ey[2] * s};
        p.n = rot(0, 0, 1, -v, pitch);
        p.pw = (float) (p.w / s);
        p.ph = (float) (p.h / s);
    }

    private static void layout(P p, FontRenderer f) {
        // Layout starts 6 units below the top edge and wraps 8 units inside each side; for ph = 64
        // the first element starts at y = -26.
        float y = -p.ph / 2F + 6;
        float wrap = p.pw - 16;
        for (Element e : p.els) {
            e.y0 = y;
            e.lines.clear();
            switch (e.kind) {
                case "title":
                    e.lines.addAll(f.func_78271_c(e.text, (int) (wrap / 1.5F)));
                    y += e.lines.size() * 14 + 4;
                    break;
                case "button":
                    // A button always takes exactly one line, trimmed to fit, and a fixed height
                    // of 18 units.
                    e.lines.add(f.func_78269_a(e.text, (int) wrap - 8));
                    y += 18;
                    break;
                case "bar":
                    e.lines.add(e.text);
                    // A bar with a label takes 20 units, 10 for the label and 10 for the bar;
                    // without a label it takes 10.
                    y += (e.text.isEmpty() ? 0 : 10) + 10;
                    break;
                case "line":
                    y += 6;
                    break;
                default:
                    e.lines.addAll(f.func_78271_c(e.text, (int) wrap));
                    y += e.lines.size() * 10 + 2;
                    break;
            }
            // y1 is set before the 2-unit gap is added, so that gap is not part of a button's
            // hover area.
            e.y1 = y;
            y += 2;
        }
    }

    // ------------------------------------------------ hover (shared with MouseEvent below)

    /** Ray-plane hit: returns {u,v,distMetres} in panel pixel coords, or null. */
    static float[] hit(P p, Vec3d o, Vec3d d) {
        double dn = d.field_72450_a * p.n[0] + d.field_72448_b * p.n[1] + d.field_72449_c * p.n[2];
        if (Math.abs(dn) < 1.0e-6) return null;
        // t is how many lengths of d it takes to reach the panel plane; hits behind the eye (t <
        // 0) or beyond 12 are rejected.
        double t = ((p.x - o.field_72450_a) * p.n[0] + (p.y - o.field_72448_b) * p.n[1] + (p.z - o.field_72449_c) * p.n[2]) / dn;
        if (t < 0 || t > 12.0) return null;
        double hx = o.field_72450_a + d.field_72450_a * t - p.x, hy = o.field_72448_b + d.field_72448_b * t - p.y, hz = o.field_72449_c + d.field_72449_c * t - p.z;
        double exl = p.ex[0] * p.ex[0] + p.ex[1] * p.ex[1] + p.ex[2] * p.ex[2];
        double eyl = p.ey[0] * p.ey[0] + p.ey[1] * p.ey[1] + p.ey[2] * p.ey[2];
        // Projecting onto ex and dividing by its squared length turns the offset into layout
        // units, since ex has length pixelScale.
        float u = (float) ((hx * p.ex[0] + hy * p.ex[1] + hz * p.ex[2]) / exl);
        float v = (float) ((hx * p.ey[0] + hy * p.ey[1] + hz * p.ey[2]) / eyl);
        if (Math.abs(u) > p.pw / 2 || Math.abs(v) > p.ph / 2) return null;
        return new float[] {u, v, (float) t};
    }

    private static void updateHover() {
        Minecraft mc = Minecraft.func_71410_x();
        for (P p : PANELS) p.hover = -1;
        // Hover stays cleared while there is no player or while any screen is open.
        if (mc.field_71439_g == null || mc.field_71462_r != null) return;
        Vec3d o = mc.field_71439_g.func_174824_e(1F), d = mc.field_71439_g.func_70040_Z();
        float best = Float.MAX_VALUE; P bestP = null; int bestI = -1;
        for (P p : PANELS) {
            float[] h = hit(p, o, d);
            // This skips panels farther than the best hit so far; a panel hit at exactly equal
            // distance still replaces the earlier one.
            if (h == null || h[2] > best) continue;
            for (Element e : p.els) {
                if (!"button".equals(e.kind)) continue;
                // The horizontal inset of 6 matches the drawn button fill, so the clickable area
                // is the visible one.
                if (h[1] >= e.y0 && h[1] <= e.y1 && Math.abs(h[0]) <= p.pw / 2 - 6) {
                    best = h[2]; bestP = p; bestI = e.index;
                }
            }
        }
        if (bestP != null) bestP.hover = bestI;
    }

    // ------------------------------------------------ interaction + draw

    @SubscribeEvent
    public void onMouse(MouseEvent event) {
        // Only a press of button 1 is handled, never its release.
        if (event.getButton() != 1 || !event.isButtonstate()) return;
        for (P p : PANELS) {
            if (p.hover < 0) continue;
            NBTTagCompound d = new NBTTagCompound();
            d.func_74778_a("id", p.id); d.func_74768_a("i", p.hover);
            ClientV2.send("panel_click", d);
            // Cancelling keeps the press from also reaching normal item use. updateHover sets at
            // most one panel, so at most one click is sent.
            event.setCanceled(true);
            Minecraft.func_71410_x().field_71439_g.func_184609_a(EnumHand.MAIN_HAND);
            return;
        }
    }

    private static void quad(BufferBuilder b, float x0, float y0, float x1, float y1, int rgb, float a) {
        quad(b, x0, y0, x1, y1, rgb, a, 0F);
    }

    /** z offsets the quad from the panel plane, in pixel units. */
    private static void quad(BufferBuilder b, float x0, float y0, float x1, float y1, int rgb, float a, float z) {
        // Unpacks a 0xRRGGBB value; anything above the low 24 bits is ignored.
        float r = ((rgb >> 16) & 255) / 255f, g = ((rgb >> 8) & 255) / 255f, bl = (rgb & 255) / 255f;
        b.func_181662_b(x0, y0, z).func_181666_a(r, g, bl, a).func_181675_d();
        b.func_181662_b(x0, y1, z).func_181666_a(r, g, bl, a).func_181675_d();
        b.func_181662_b(x1, y1, z).func_181666_a(r, g, bl, a).func_181675_d();
        b.func_181662_b(x1, y0, z).func_181666_a(r, g, bl, a).func_181675_d();
    }

    @SubscribeEvent
    public void onRender(RenderWorldLastEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        Entity view = mc.func_175606_aa();
        // The early return happens before any matrix push, so the pushes and pops stay balanced.
        if (mc.field_71441_e == null || view == null || PANELS.isEmpty()) return;
        float pt = event.getPartialTicks();
        // The viewer position is interpolated between ticks, and panels are drawn relative to it
        // so they do not jitter.
        double vx = view.field_70142_S + (view.field_70165_t - view.field_70142_S) * pt;
        double vy = view.field_70137_T + (view.field_70163_u - view.field_70137_T) * pt;
        double vz = view.field_70136_U + (view.field_70161_v - view.field_70136_U) * pt;
        FontRenderer f = mc.field_71466_p;
        // Layout runs every frame because both the billboard yaw and the wrapped text depend on
        // the current frame.
        for (P p : PANELS) { basis(p); layout(p, f); }
        updateHover();

        Tessellator tess = Tessellator.func_178181_a();
        BufferBuilder b = tess.func_178180_c();
        GlStateManager.func_179094_E();
        GlStateManager.func_179140_f();
        GlStateManager.func_179147_l();
        GlStateManager.func_187428_a(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
        // Face culling is turned off so panels can be seen from behind.
        GlStateManager.func_179129_p();

        // ---- pass 1: borders, backgrounds, button fills, bars and lines (texture off)
        for (P p : PANELS) {
            double dx = p.x - vx, dy = p.y - vy, dz = p.z - vz;
            if (dx * dx + dy * dy + dz * dz > p.viewDistance * p.viewDistance) continue;
            GlStateManager.func_179094_E();
            GlStateManager.func_179137_b(dx, dy, dz);
            GlStateManager.func_179114_b(-viewYaw(p), 0, 1, 0);
            GlStateManager.func_179114_b(p.billboard ? 0F : p.pitch, 1, 0, 0);
            float s = (float) pixelScale(p);
            // The negative x and y scale flips the axes so that layout y grows downward, the same
            // way the font renderer draws.
            GlStateManager.func_179152_a(-s, -s, s);

            float hw = p.pw / 2, hh = p.ph / 2;
            GlStateManager.func_179090_x();
            b.func_181668_a(7, DefaultVertexFormats.field_181706_f);
            // The border is 1.5 units larger on every side. The layers are offset in depth to keep
            // them from flickering: border at 0, background at -0.03, element fills at -0.08 and
            // text at -0.15.
            quad(b, -hw - 1.5f, -hh - 1.5f, hw + 1.5f, hh + 1.5f, p.border, 0.95f);
            quad(b, -hw, -hh, hw, hh, p.bg, (float) p.bgAlpha, -0.03f);
            for (Element e : p.els) {
                if ("button".equals(e.kind)) {
                    int c = p.hover == e.index ? lighter(e.bg) : e.bg;
                    quadOffset(b, -hw + 6, e.y0, hw - 6, e.y1, c, 0.95f);
                } else if ("bar".equals(e.kind)) {
                    float by = e.y1 - 8;
                    quadOffset(b, -hw + 8, by, hw - 8, by + 5, 0x0C0E12, 0.9f);
                    // The fill width is (pw - 16) times value; for pw = 128 and value 0.5 it is 56
                    // units.
                    quadOffset(b, -hw + 8, by, -hw + 8 + (float) ((p.pw - 16) * e.value), by + 5, e.bg, 1f);
                } else if ("line".equals(e.kind)) {
                    quadOffset(b, -hw + 8, e.y0 + 2, hw - 8, e.y0 + 3, e.color, 0.6f);
                }
            }
            // This draws all the quads batched for this panel before texturing is turned back on
            // for text.
            tess.func_78381_a();
            GlStateManager.func_179098_w();

            // ---- pass 2: text
            GlStateManager.func_179109_b(0F, 0F, -0.15F);
            // Depth writes are off while text is drawn and turned back on after the loop.
            GlStateManager.func_179132_a(false);
            for (Element e : p.els) {
                // Element colours carry no alpha byte, so full opacity is forced here.
                int c = 0xFF000000 | e.color;
                switch (e.kind) {
                    case "title":
                        for (int i = 0; i < e.lines.size(); i++) {
                            GlStateManager.func_179094_E();
                            // Each title line gets its own matrix, so the 1.5 scale applies only
                            // to that line; half its width is subtracted so it is centred.
                            GlStateManager.func_179109_b(0F, e.y0 + i * 14, 0F);
                            GlStateManager.func_179152_a(1.5F, 1.5F, 1F);
                            String l = e.lines.get(i);
                            f.func_78276_b(l, -f.func_78256_a(l) / 2, 0, c);
                            GlStateManager.func_179121_F();
                        }
                        break;
                    case "button":
                        String bl = e.lines.isEmpty() ? "" : e.lines.get(0);
                        // The label is drawn 5 units below the top of the 18-unit button.
                        f.func_78276_b(bl, -f.func_78256_a(bl) / 2, (int) e.y0 + 5, c);
                        break;
                    case "bar":
                        if (!e.text.isEmpty()) f.func_78276_b(e.text, (int) (-hw + 8), (int) e.y0, c);
                        break;
                    case "line":
                        break;
                    default:
                        for (int i = 0; i < e.lines.size(); i++)
                            f.func_78276_b(e.lines.get(i), (int) (-hw + 8), (int) e.y0 + i * 10, c);
                        break;
                }
            }
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179121_F();
        }
        GlStateManager.func_179089_o();
        GlStateManager.func_179084_k();
        GlStateManager.func_179145_e();
        // This pops the outer matrix pushed before the panel loop, after culling, blending and
        // lighting are restored.
        GlStateManager.func_179121_F();
        GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
    }

    private static void quadOffset(BufferBuilder b, float x0, float y0, float x1, float y1, int rgb, float a) {
        quad(b, x0, y0, x1, y1, rgb, a, -0.08f);
    }

    /**
     * Adds 40 to each channel, capped at 255, and drops any alpha byte; for example 0x204060
     * becomes 0x486888.
     */
    private static int lighter(int c) {
        int r = Math.min(255, ((c >> 16) & 255) + 40);
        int g = Math.min(255, ((c >> 8) & 255) + 40);
        int b = Math.min(255, (c & 255) + 40);
        return (r << 16) | (g << 8) | b;
    }
}
