/*
 * Draws power wires and energy labels each frame after the world renders. Every loaded
 * TileElectric within range gets a sagging line strip to each of its outputs, coloured by whether
 * it has output. Labels come next: all nearby nodes when DevRender.visible() is on, otherwise only
 * type-15 nodes. All coordinates are made relative to the interpolated view position, and GL state
 * changed at the start is restored at the end.
 */
package com.drararia.client.v2;

import com.drararia.electric.ElectricTypes;
import com.drararia.electric.TileElectric;

import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.EntityRenderer;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.entity.Entity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Рендер электрических проводов: провисающие линии от узла к его выходам,
 * над узлами — подписи «вход→выход».
 */
@SideOnly(Side.CLIENT)
public class ElectricRender {

    /**
     * Called once per frame by the Forge event bus.
     */
    @SubscribeEvent
    public void onRender(RenderWorldLastEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        Entity view = mc.func_175606_aa();
        if (mc.field_71441_e == null || view == null) return;
        float pt = event.getPartialTicks();
        // Interpolates the viewer between its last and current tick by partial ticks, so wires do
        // not jitter while moving.
        double vx = view.field_70142_S + (view.field_70165_t - view.field_70142_S) * pt;
        double vy = view.field_70137_T + (view.field_70163_u - view.field_70137_T) * pt;
        double vz = view.field_70136_U + (view.field_70161_v - view.field_70136_U) * pt;

        // Pushes the matrix, turns off textures and lighting, enables blending and sets 3-pixel
        // lines; the end of the method undoes these.
        GlStateManager.func_179094_E();
        GlStateManager.func_179090_x();
        GlStateManager.func_179140_f();
        GlStateManager.func_179147_l();
        GlStateManager.func_187441_d(3f);
        Tessellator tess = Tessellator.func_178181_a();
        BufferBuilder buf = tess.func_178180_c();

        boolean labels = DevRender.visible();
        // Iterates over a copy of the world's tile entity list.
        ArrayList<TileEntity> tiles = new ArrayList<TileEntity>(mc.field_71441_e.field_147482_g);
        // провода
        for (TileEntity te : tiles) {
            if (!(te instanceof TileElectric)) continue;
            TileElectric t = (TileElectric) te;
            BlockPos a = t.func_174877_v();
            // A squared distance over 6400 skips nodes farther than 80 blocks, and nodes with no
            // outputs are skipped too.
            if (a.func_177954_c(vx, vy, vz) > 6400 || t.outputs.isEmpty()) continue;
            // Powered nodes draw yellow-green, and unpowered ones dark grey.
            boolean live = t.out > 0;
            float r = live ? 1f : 0.15f, g = live ? 0.85f : 0.15f, b = live ? 0.2f : 0.17f;
            for (BlockPos o : t.outputs) {
                double x1 = a.func_177958_n() + 0.5 - vx, y1 = a.func_177956_o() + 0.5 - vy, z1 = a.func_177952_p() + 0.5 - vz;
                double x2 = o.func_177958_n() + 0.5 - vx, y2 = o.func_177956_o() + 0.5 - vy, z2 = o.func_177952_p() + 0.5 - vz;
                double len = Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1) + (z2 - z1) * (z2 - z1));
                // The sag is 8% of the length, capped at 2 blocks, so a 10-block wire dips 0.8.
                double sag = Math.min(2.0, len * 0.08);
                // Mode 3 is a line strip, and here it gets 17 position-and-colour vertices.
                buf.func_181668_a(3, DefaultVertexFormats.field_181706_f);
                for (int i = 0; i <= 16; i++) {
                    double s = i / 16.0;
                    // The sine dip is zero at both ends and deepest at the midpoint.
                    double y = y1 + (y2 - y1) * s - Math.sin(Math.PI * s) * sag;
                    buf.func_181662_b(x1 + (x2 - x1) * s, y, z1 + (z2 - z1) * s).func_181666_a(r, g, b, 1f).func_181675_d();
                }
                tess.func_78381_a();
            }
        }

        // Textures are turned back on because text rendering needs them.
        GlStateManager.func_179098_w();
        if (labels) {
            // подписи всех ближних узлов: название и вход→выход
            float yaw = mc.func_175598_ae().field_78735_i, pitch = mc.func_175598_ae().field_78732_j;
            // Passing the front-view third-person flag lets the nameplate face the camera
            // correctly.
            boolean third = mc.field_71474_y.field_74320_O == 2;
            for (TileEntity te : tiles) {
                // A squared distance over 400 limits labels to 20 blocks.
                if (!(te instanceof TileElectric) || te.func_174877_v().func_177954_c(vx, vy, vz) > 400) continue;
                TileElectric t = (TileElectric) te;
                // An empty label falls back to the type's title, indexed by type().
                String label = "§e\u26A1 " + ((t.label.isEmpty()) ? ElectricTypes.TITLES[t.type()] : t.label) + " §7" + t.in + "→" + t.out;

                EntityRenderer.func_189692_a(mc.field_71466_p, label,
                    (float)(te.func_174877_v().func_177958_n() + 0.5 - vx), (float)(te.func_174877_v().func_177956_o() + 1.3 - vy), (float)(te.func_174877_v().func_177952_p() + 0.5 - vz),
                    0, yaw, pitch, third, false);
            }
        } else {
            // иначе подписывают свою выдачу только узлы типа 15
            float yaw = mc.func_175598_ae().field_78735_i, pitch = mc.func_175598_ae().field_78732_j;
            boolean third = mc.field_71474_y.field_74320_O == 2;
            // Type-15 nodes within 16 blocks show only their output.
            for (TileEntity te : tiles)
                if (te instanceof TileElectric && ((TileElectric) te).type() == 15
                    && te.func_174877_v().func_177954_c(vx, vy, vz) < 256)
                    EntityRenderer.func_189692_a(mc.field_71466_p,
                        "§e\u26A1 " + ((TileElectric) te).out + " ед.", (float) (te.func_174877_v().func_177958_n() + 0.5 - vx),
                        (float) (te.func_174877_v().func_177956_o() + 1.3 - vy), (float) (te.func_174877_v().func_177952_p() + 0.5 - vz),
                        0, yaw, pitch, third, false);
        }
        // Disables blending, re-enables lighting, pops the matrix and resets the colour to white.
        GlStateManager.func_179084_k();
        GlStateManager.func_179145_e();
        GlStateManager.func_179121_F();
        GlStateManager.func_179131_c(1, 1, 1, 1);
    }
}
