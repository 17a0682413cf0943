/*
 * Draws an additive, camera-facing glow sprite for each light in LightingFx.LIGHTS within 96
 * blocks of the viewer after the world renders. Nothing is drawn unless there is a viewer and a
 * world, the glow setting is on and LightingFx.on() returns true. The radial sprite texture is
 * built on the first frame that passes those checks and is then shared through the static tex
 * field.
 */
package com.drararia.client.v2;

import com.drararia.client.ClientSettings;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.entity.Entity;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import org.lwjgl.opengl.GL11;

/** Cheap glowing-sprite render of every custom light into the world. */
@SideOnly(Side.CLIENT)
public class LightGlow {
    private static DynamicTexture tex;

    /**
     * Fills a 64 by 64 white texture whose alpha comes from each texel centre's distance r from
     * the middle, with the square spanning -1..1. With a = 1 - r, the curve a²(0.35 + 0.65a) falls
     * fast: r 0.5 gives about 0.169, alpha 43, and corners beyond r 1 are fully clear.
     */
    private static void build() {
        int n = 64;
        tex = new DynamicTexture(n, n);
        int[] px = tex.func_110565_c();
        for (int y=0;y<n;y++) for (int x=0;x<n;x++) {
            double dx = (x+0.5)/n*2-1, dy = (y+0.5)/n*2-1;
            double r = Math.sqrt(dx*dx+dy*dy);
            double a = Math.max(0, 1 - r);
            a = a*a*(0.35 + 0.65*a);
            px[y*n+x] = ((int)(Math.min(1,a)*255)<<24) | 0xFFFFFF;
        }
        tex.func_110564_a();
    }

    @SubscribeEvent
    public void onRender(RenderWorldLastEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        Entity view = mc.func_175606_aa();
        if (view == null || mc.field_71441_e == null || LightingFx.LIGHTS.isEmpty() || !ClientSettings.get().lightGlow) return;
        if (!LightingFx.on()) return;
        if (tex == null) build();

        float pt = event.getPartialTicks();
        // Interpolating the viewer position by the partial tick keeps the sprites fixed in place
        // while the camera moves between ticks.
        double vx = view.field_70142_S + (view.field_70165_t - view.field_70142_S) * pt;
        double vy = view.field_70137_T + (view.field_70163_u - view.field_70137_T) * pt;
        double vz = view.field_70136_U + (view.field_70161_v - view.field_70136_U) * pt;
        float yaw = mc.func_175598_ae().field_78735_i, pitch = mc.func_175598_ae().field_78732_j;

        GlStateManager.func_179094_E();
        GlStateManager.func_179147_l();
        GlStateManager.func_187401_a(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE); // additive
        GlStateManager.func_179132_a(false);
        GlStateManager.func_179140_f();
        GlStateManager.func_179129_p();
        GlStateManager.func_179106_n();
        GlStateManager.func_179098_w();
        GlStateManager.func_179144_i(tex.func_110552_b());
        // Linear filtering keeps the 64-pixel sprite smooth when it is stretched across several
        // blocks.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);

        Tessellator t = Tessellator.func_178181_a();
        BufferBuilder b = t.func_178180_c();
        double time = System.nanoTime() / 1e9;
        for (LightingFx.Light l : LightingFx.LIGHTS) {
            double dx = l.x - vx, dy = l.y - vy, dz = l.z - vz;
            // Comparing squared distance against 96*96 avoids a square root per light.
            if (dx*dx+dy*dy+dz*dz > 96*96) continue;
            float r = ((l.color>>16)&0xFF)/255f, g = ((l.color>>8)&0xFF)/255f, bl = (l.color&0xFF)/255f;
            // Intensity k starts at 0.25 and rises with brightness up to 1.5, so brightness 2
            // gives 0.95. Size is 0.6 plus 0.08 per unit of range, the extra capped at 4, so range
            // 20 gives 2.2 before the flicker of about 3 percent, whose phase depends on the
            // light's x and z.
            float k = (float) Math.min(1.5, 0.25 + l.brightness * 0.35);
            float flicker = 1f + (float) Math.sin(time*3.1 + l.x*1.7 + l.z) * 0.03f; // subtle alive flicker
            double size = (0.6 + Math.min(4.0, l.range*0.08)) * flicker;

            GlStateManager.func_179094_E();
            GlStateManager.func_179137_b(dx, dy, dz);              // face the camera (billboard)
            GlStateManager.func_179114_b(-yaw, 0, 1, 0);
            GlStateManager.func_179114_b(pitch, 1, 0, 0);
            // two layers: a soft wide corona + a tight hot core
            for (int pass = 0; pass < 2; pass++) {
                // The core is 28 percent of the corona size and more opaque, with its colour
                // pulled halfway to white, so a channel of 0 becomes 0.5; alpha is capped at 1
                // because 0.9k can reach 1.35.
                double s = pass == 0 ? size : size * 0.28;
                float a = pass == 0 ? 0.55f * k : 0.9f * k;
                float cr = pass == 0 ? r : Math.min(1f, r*0.5f+0.5f);
                float cg = pass == 0 ? g : Math.min(1f, g*0.5f+0.5f);
                float cb = pass == 0 ? bl : Math.min(1f, bl*0.5f+0.5f);
                b.func_181668_a(7, DefaultVertexFormats.field_181709_i);
                b.func_181662_b(-s, -s, 0).func_187315_a(0,1).func_181666_a(cr, cg, cb, Math.min(1f,a)).func_181675_d();
                b.func_181662_b( s, -s, 0).func_187315_a(1,1).func_181666_a(cr, cg, cb, Math.min(1f,a)).func_181675_d();
                b.func_181662_b( s,  s, 0).func_187315_a(1,0).func_181666_a(cr, cg, cb, Math.min(1f,a)).func_181675_d();
                b.func_181662_b(-s,  s, 0).func_187315_a(0,0).func_181666_a(cr, cg, cb, Math.min(1f,a)).func_181675_d();
                t.func_78381_a();
            }
            GlStateManager.func_179121_F();
        }

        // Blending goes back to the usual source-alpha mode and the other changed state is reset
        // before the outer matrix is popped.
        GlStateManager.func_187401_a(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        GlStateManager.func_179084_k();
        GlStateManager.func_179132_a(true);
        GlStateManager.func_179089_o();
        GlStateManager.func_179131_c(1, 1, 1, 1);
        GlStateManager.func_179121_F();
    }
}
