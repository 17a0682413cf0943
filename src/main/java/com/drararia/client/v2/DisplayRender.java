/*
 * Renders server-defined display objects, each an item or a block model placed at a world point
 * with a quaternion turn, per-axis scale, optional spin about the vertical axis and a view
 * distance. A "displays" message replaces ALL, and resolve turns each item string into an
 * ItemStack and, where it fits, a block state, so the render pass only draws. While the editor is
 * open, editorOverride swaps in the draft's position, turn and scale, but what gets drawn still
 * comes from the original entry.
 */
package com.drararia.client.v2;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.entity.Entity;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Показ предметов и блоков в мире.
 */
@SideOnly(Side.CLIENT)
public class DisplayRender {

    /**
     * One display. Missing NBT keys read as 0, and that includes qw and the scales, whose reads
     * replace the field defaults on every entry.
     */
    public static final class D {
        public String id;
        String item, mode;
        boolean glow;
        public double x, y, z, qx, qy, qz, qw = 1, sx = 1, sy = 1, sz = 1; // поворот — кватернион
        double spin, vd;
        ItemStack stack;
        net.minecraft.block.state.IBlockState state; // не null → рисуем настоящий блок
    }

    public static final List<D> ALL = new ArrayList<>();

    public static void register() {
        ClientV2.on("displays", tag -> {
            ALL.clear();
            NBTTagList list = tag.func_150295_c("d", 10);
            for (int i = 0; i < list.func_74745_c(); i++) {
                NBTTagCompound t = list.func_150305_b(i);
                D d = new D();
                d.id = t.func_74779_i("id");
                d.x = t.func_74769_h("x"); d.y = t.func_74769_h("y"); d.z = t.func_74769_h("z");
                d.qx = t.func_74769_h("qx"); d.qy = t.func_74769_h("qy"); d.qz = t.func_74769_h("qz"); d.qw = t.func_74769_h("qw");
                d.sx = t.func_74769_h("sx"); d.sy = t.func_74769_h("sy"); d.sz = t.func_74769_h("sz");
                d.item = t.func_74779_i("item"); d.mode = t.func_74779_i("mode"); d.glow = t.func_74767_n("glow");
                d.spin = t.func_74769_h("spin"); d.vd = t.func_74769_h("vd");
                resolve(d);
                ALL.add(d);
            }
        });
    }

    public static void reset() { ALL.clear(); }

    private static void resolve(D d) {
        try {
            // The item string is a registry name, optionally followed by "@meta". A non-numeric
            // meta throws and lands in the catch, leaving nothing to draw.
            String[] p = d.item.split("@");
            net.minecraft.item.Item it = net.minecraftforge.fml.common.registry.ForgeRegistries.ITEMS
                    .getValue(new ResourceLocation(p[0]));
            int meta = p.length > 1 ? Integer.parseInt(p[1]) : 0;
            d.stack = it == null ? ItemStack.field_190927_a : new ItemStack(it, 1, meta);
            // Block items become a block unless mode is "item"; the state comes from the metadata
            // as converted by the item.
            if (it instanceof net.minecraft.item.ItemBlock && !"item".equals(d.mode)) {
                net.minecraft.block.Block block = ((net.minecraft.item.ItemBlock) it).func_179223_d();
                net.minecraft.block.state.IBlockState st = block.func_176203_a(it.func_77647_b(meta));
                // как блок рисуются только состояния с обычной моделью
                net.minecraft.block.state.IBlockState model = st.func_185901_i() ==
                        net.minecraft.util.EnumBlockRenderType.MODEL ? st : null;
                d.state = model;
            }
            // Mode "block" falls back to the block's default state when the metadata state isn't a
            // plain model.
            if ("block".equals(d.mode) && d.state == null && it instanceof net.minecraft.item.ItemBlock)
                d.state = ((net.minecraft.item.ItemBlock) it).func_179223_d().func_176223_P();
        } catch (Throwable t) {
            // неизвестный предмет или метадата — ничего не рисуем
            d.stack = ItemStack.field_190927_a; d.state = null;
        }
    }

    /** Поворот по кватерниону через ось и угол. */
    static void rotate(double qx, double qy, double qz, double qw) {
        // The clamp keeps acos defined when rounding pushes qw slightly past ±1.
        double cw = Math.max(-1, Math.min(1, qw));
        // The angle is 2·acos(w), and s=sqrt(1-w²) is the sine of half that angle, the length that
        // makes (x,y,z) a unit axis. For example, (0, 0.7071, 0, 0.7071) gives 90° about (0,1,0).
        double a = 2 * Math.acos(cw), s = Math.sqrt(1 - cw * cw);
        // Near-identity turns are skipped, which also avoids dividing by a near-zero s.
        if (s < 1e-6 || a < 1e-6) return;
        GlStateManager.func_179114_b((float) Math.toDegrees(a), (float) (qx / s), (float) (qy / s), (float) (qz / s));
    }

    /** Пока редактор открыт, объект рисуется по его черновику. */
    private static D editorOverride(D d) {
        // With the editor closed, the server entry is drawn unchanged.
        if (!EditorState.open) return d;
        for (EditorState.Obj o : EditorState.OBJS) {
            if (!"display".equals(o.type) || !o.id.equals(d.id)) continue;
            D c = new D();
            c.id = d.id; c.x = o.x; c.y = o.y; c.z = o.z;
            c.qx = o.qx; c.qy = o.qy; c.qz = o.qz; c.qw = o.qw;
            c.sx = o.sx; c.sy = o.sy; c.sz = o.sz;
            // Spin is zeroed so the draft holds still while it is edited. Item and state are not
            // copied, which is why the drawing below reads base rather than d.
            c.glow = d.glow; c.spin = 0; c.vd = d.vd;
            return c;
        }
        return d;
    }

    @SubscribeEvent
    public void onRender(RenderWorldLastEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        if (ALL.isEmpty()) return;
        Entity view = mc.func_175606_aa(); if (view == null || mc.field_71441_e == null) return;
        float pt = e.getPartialTicks();
        double px = view.field_70142_S + (view.field_70165_t - view.field_70142_S) * pt;
        double py = view.field_70137_T + (view.field_70163_u - view.field_70137_T) * pt;
        double pz = view.field_70136_U + (view.field_70161_v - view.field_70136_U) * pt;
        // World time in seconds, interpolated within the tick, which drives the spin.
        double time = (mc.field_71441_e.func_82737_E() + pt) / 20.0;

        // The lightmap is turned on so the per-object light set below takes effect. The alpha test
        // with 516 (GL_GREATER) drops pixels whose alpha is at or below 0.1.
        mc.field_71460_t.func_180436_i();
        GlStateManager.func_179091_B();
        GlStateManager.func_179126_j();
        GlStateManager.func_179089_o();
        GlStateManager.func_179141_d();
        GlStateManager.func_179092_a(516, 0.1f);
        GlStateManager.func_179147_l();
        GlStateManager.func_187401_a(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);

        for (D base : ALL) {
            D d = editorOverride(base);
            double dx = d.x - px, dy = d.y - py, dz = d.z - pz;
            // Objects farther than vd blocks are culled; with vd 0, an object shows only when the
            // camera is exactly at its point.
            if (dx * dx + dy * dy + dz * dz > d.vd * d.vd) continue;

            // Glowing objects use full brightness: 0xF000F0 splits into 240 and 240 through the %
            // and / below, giving the two lightmap coordinates.
            int light = d.glow ? 0xF000F0 : mc.field_71441_e.func_175626_b(new BlockPos(d.x, d.y, d.z), 0);
            OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b, light % 65536, light / 65536);
            GlStateManager.func_179131_c(1, 1, 1, 1);

            GlStateManager.func_179094_E();
            GlStateManager.func_179137_b(dx, dy, dz);
            // Spin is in degrees per second, so spin 90 at 3.0 s gives 270°. Because the calls run
            // translate, spin, quaternion, then scale, the scale acts along the object's own axes
            // before both turns.
            if (d.spin != 0) GlStateManager.func_179114_b((float) ((time * d.spin) % 360), 0, 1, 0);
            rotate(d.qx, d.qy, d.qz, d.qw);
            GlStateManager.func_179152_a((float) d.sx, (float) d.sy, (float) d.sz);
            try {
                if (base.state != null) {
                    // блок рисуем его моделью
                    mc.func_110434_K().func_110577_a(net.minecraft.client.renderer.texture.TextureMap.field_110575_b);
                    RenderHelper.func_74518_a();
                    // Every block model gets this extra -90° turn about Y before it is centred.
                    GlStateManager.func_179114_b(-90f, 0, 1, 0);
                    // Block models span 0..1, so they are shifted by half a block to centre on the
                    // pivot; the shift comes after the turn, so the turn is about the pivot.
                    GlStateManager.func_179109_b(-0.5f, -0.5f, -0.5f);
                    mc.func_175602_ab().func_175016_a(base.state, 1f);
                } else if (!base.stack.func_190926_b()) {
                    RenderHelper.func_74519_b();
                    mc.func_175599_af().func_181564_a(base.stack, ItemCameraTransforms.TransformType.FIXED);
                    RenderHelper.func_74518_a();
                }
            } catch (Throwable t) {
                // A failure clears the entry so it is skipped on later frames until the next
                // displays message. The push above is still matched by the pop below, because the
                // catch doesn't rethrow.
                base.state = null; base.stack = ItemStack.field_190927_a; // не даём дёргать каждый кадр
            }
            GlStateManager.func_179121_F();
        }

        // Undoes rescale-normal and blend, then resets the colour.
        GlStateManager.func_179101_C();
        GlStateManager.func_179084_k();
        GlStateManager.func_179131_c(1, 1, 1, 1);
    }
}
