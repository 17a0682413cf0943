/*
 * Draws developer overlays in the world: server-defined zones appear as tinted boxes with name
 * labels, and marker and logic tile entities near the viewer get outlines plus labels. The data
 * comes from server messages, where "dev" toggles the mode and "dev_zones" replaces the whole zone
 * list; the head slot is checked as well, through visible(). onRender draws only when visible() is
 * true, while onRenderText draws message markers for every player regardless of it. Both handlers
 * turn world coordinates into camera-relative ones by interpolating the view entity between its
 * last and current tick positions.
 */
package com.drararia.client.v2;

import com.drararia.v2.ModRegistry2;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EntityRenderer;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.entity.Entity;
import net.minecraft.inventory.EntityEquipmentSlot;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Режим разработчика: контуры зон сервера, служебные блоки и подписи. Включается
 * пакетом сервера или очками разработчика на голове. Зоны приходят отдельным пакетом.
 */
@SideOnly(Side.CLIENT)
public class DevRender {

    private static boolean devMode;

    /**
     * One zone from the server: a label name and kind, a packed 0xRRGGBB colour and world-space
     * bounds.
     */
    private static final class Box {
        String name, kind;
        int color;
        AxisAlignedBB bb;
    }

    /**
     * Shared by the zone message handler and the render pass. Each dev_zones message clears and
     * refills it, and reset empties it.
     */
    private static final List<Box> BOXES = new ArrayList<>();

    public static void register() {
        ClientV2.on("dev", tag -> devMode = tag.func_74767_n("on"));
        ClientV2.on("dev_zones", DevRender::zones);
    }

    private static void zones(NBTTagCompound tag) {
        BOXES.clear();
        // Reads the list of compound entries (NBT type 10) stored under "boxes".
        NBTTagList list = tag.func_150295_c("boxes", 10);
        for (int i = 0; i < list.func_74745_c(); i++) {
            NBTTagCompound t = list.func_150305_b(i);
            int[] b = t.func_74759_k("b");
            // Entries whose "b" is not exactly six ints (two opposite corners) are skipped; a
            // missing key reads as an empty array and is skipped too.
            if (b.length != 6) continue;
            Box bx = new Box();
            bx.name = t.func_74779_i("n");
            bx.kind = t.func_74779_i("k");
            bx.color = t.func_74762_e("c");
            bx.bb = new AxisAlignedBB(b[0], b[1], b[2], b[3], b[4], b[5]);
            BOXES.add(bx);
        }
    }

    public static void reset() {
        devMode = false;
        BOXES.clear();
    }

    public static boolean visible() {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null) return false;
        // The glasses work without any server message; the head-slot stack is compared by item
        // only.
        return devMode || mc.field_71439_g.func_184582_a(EntityEquipmentSlot.HEAD).func_77973_b() == ModRegistry2.DEV_GLASSES;
    }

    @SubscribeEvent
    public void onRender(RenderWorldLastEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71441_e == null || !visible()) return;
        Entity view = mc.func_175606_aa(); if (view == null) return;
        float pt = e.getPartialTicks();
        // Interpolated view position; every box below is shifted by minus this point, since
        // drawing at this stage is relative to the camera.
        double px = view.field_70142_S + (view.field_70165_t - view.field_70142_S) * pt;
        double py = view.field_70137_T + (view.field_70163_u - view.field_70137_T) * pt;
        double pz = view.field_70136_U + (view.field_70161_v - view.field_70136_U) * pt;

        GlStateManager.func_179094_E();
        // Texture and lighting are turned off so boxes are drawn in a flat colour.
        GlStateManager.func_179090_x();
        GlStateManager.func_179140_f();
        GlStateManager.func_179147_l();
        GlStateManager.func_187428_a(GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
        // Depth writes are off so the translucent faces don't hide each other; culling is off so
        // faces stay visible from inside a zone.
        GlStateManager.func_179132_a(false);
        GlStateManager.func_179129_p();

        for (Box b : BOXES) {
            // Unpacks 0xRRGGBB into channels from 0 to 1. For example, 0x3070FF gives r≈0.19,
            // g≈0.44 and b=1.0; any alpha byte is ignored.
            float r = ((b.color >> 16) & 0xFF) / 255f, g = ((b.color >> 8) & 0xFF) / 255f, bl = (b.color & 0xFF) / 255f;
            AxisAlignedBB bb = b.bb.func_72317_d(-px, -py, -pz);
            // Draws a faint fill first, then a strong 2-pixel outline in the same colour.
            RenderGlobal.func_189696_b(bb, r, g, bl, 0.08f);
            GlStateManager.func_187441_d(2.0f);
            RenderGlobal.func_189697_a(bb, r, g, bl, 0.9f);
        }

        // служебные блоки в радиусе
        java.util.List<net.minecraft.tileentity.TileEntity> tes = new java.util.ArrayList<>(mc.field_71441_e.field_147482_g);
        // Iterates over a copy of the world's tile entity list so that changes to that list don't
        // disturb the loop; the same copy is reused for the labels below.
        for (net.minecraft.tileentity.TileEntity te : tes) {
            if (!(te instanceof com.drararia.dev.TileMarker) && !(te instanceof com.drararia.dev.TileLogic)) continue;
            // Squared distance from the block to the camera point, so 64*64 means a 64-block
            // radius.
            if (te.func_174877_v().func_177954_c(px, py, pz) > 64 * 64) continue;
            int col; double inset;
            if (te instanceof com.drararia.dev.TileMarker) {
                // The low four bits of metadata pick the marker type, giving an index from 0 to 15
                // into COLORS and, later, TITLES.
                int type = te.func_145832_p() & 0xF;
                col = com.drararia.dev.BlockMarker.COLORS[type]; inset = 0.25;
            } else {
                // Logic blocks are red when global and blue otherwise.
                col = ((com.drararia.dev.TileLogic) te).global() ? 0xFF3030 : 0x3070FF; inset = -0.02;
            }
            float r = ((col >> 16) & 0xFF) / 255f, g = ((col >> 8) & 0xFF) / 255f, bl = (col & 0xFF) / 255f;
            // grow(-inset) shrinks markers by 0.25 on each side into a smaller inner cube. For
            // logic blocks the negative inset grows the box by 0.02, so their outline sits just
            // outside the block's own faces.
            AxisAlignedBB bb = new AxisAlignedBB(te.func_174877_v()).func_186662_g(-inset).func_72317_d(-px, -py, -pz);
            RenderGlobal.func_189696_b(bb, r, g, bl, te instanceof com.drararia.dev.TileMarker ? 0.35f : 0.12f);
            RenderGlobal.func_189697_a(bb, r, g, bl, 1.0f);
        }

        // подписи — после возврата текстур
        GlStateManager.func_179098_w();
        // Texture comes back on just above because label text needs the font texture; depth writes
        // are re-enabled for the labels.
        GlStateManager.func_179132_a(true);
        float yaw = mc.func_175598_ae().field_78735_i, pitch = mc.func_175598_ae().field_78732_j;
        // sneaky is true in front third-person view (setting 2) and fills the label call's
        // frontal-view flag, which flips the text to face the camera.
        boolean sneaky = mc.field_71474_y.field_74320_O == 2;
        for (Box b : BOXES) {
            // The zone label hangs 0.3 above the top face at the horizontal centre, and shows only
            // within 96 blocks of that point.
            double cx = (b.bb.field_72340_a + b.bb.field_72336_d) / 2 - px, cy = b.bb.field_72337_e + 0.3 - py, cz = (b.bb.field_72339_c + b.bb.field_72334_f) / 2 - pz;
            if (cx * cx + cy * cy + cz * cz < 96 * 96)
                EntityRenderer.func_189692_a(mc.field_71466_p, b.name + " §7(" + b.kind + ")",
                        (float) cx, (float) cy, (float) cz, 0, yaw, pitch, sneaky, false);
        }
        for (net.minecraft.tileentity.TileEntity te : tes) {
            // Block labels use a tighter 24-block radius than the 64-block outlines.
            if (te.func_174877_v().func_177954_c(px, py, pz) > 24 * 24) continue;
            String txt = null;
            if (te instanceof com.drararia.dev.TileMarker) {
                com.drararia.dev.TileMarker tm = (com.drararia.dev.TileMarker) te;
                int type = te.func_145832_p() & 0xF;
                txt = com.drararia.dev.BlockMarker.TITLES[type]
                        + (tm.name.isEmpty() ? "" : " §e" + tm.name)
                        + (tm.data.isEmpty() ? "" : " §7" + tm.data);
            } else if (te instanceof com.drararia.dev.TileLogic) {
                com.drararia.dev.TileLogic tm = (com.drararia.dev.TileLogic) te;
                // The logic label shows the scope, then the name (or a default word when the name
                // is empty), then the trigger.
                txt = (tm.global() ? "§cглоб." : "§9лок.") + " §f" + (tm.name.isEmpty() ? "программа" : tm.name) + " §7" + tm.trigger;
            }
            // The label is centred on the block and placed 1.2 above its bottom face.
            if (txt != null) EntityRenderer.func_189692_a(mc.field_71466_p, txt,
                    (float) (te.func_174877_v().func_177958_n() + 0.5 - px), (float) (te.func_174877_v().func_177956_o() + 1.2 - py),
                    (float) (te.func_174877_v().func_177952_p() + 0.5 - pz), 0, yaw, pitch, sneaky, false);
        }

        // Restores cull, lighting, blend and the matrix, and resets the colour so later rendering
        // isn't tinted by the last box.
        GlStateManager.func_179089_o();
        GlStateManager.func_179145_e();
        GlStateManager.func_179084_k();
        GlStateManager.func_179121_F();
        GlStateManager.func_179131_c(1, 1, 1, 1);
    }

    /** Многострочный текст над маркерами-сообщениями (тип 14), строки разделены «|». */
    @SubscribeEvent
    public void onRenderText(RenderWorldLastEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        Entity view = mc.func_175606_aa();
        // There is no visible() check here, so message text shows for every player within 48
        // blocks.
        if (mc.field_71441_e == null || view == null) return;
        float pt = e.getPartialTicks();
        double px = view.field_70142_S + (view.field_70165_t - view.field_70142_S) * pt;
        double py = view.field_70137_T + (view.field_70163_u - view.field_70137_T) * pt;
        double pz = view.field_70136_U + (view.field_70161_v - view.field_70136_U) * pt;
        float yaw = mc.func_175598_ae().field_78735_i, pitch = mc.func_175598_ae().field_78732_j;
        boolean sneaky = mc.field_71474_y.field_74320_O == 2;

        for (net.minecraft.tileentity.TileEntity te : new java.util.ArrayList<>(mc.field_71441_e.field_147482_g)) {
            if (!(te instanceof com.drararia.dev.TileMarker)) continue;
            int type = te.func_145832_p() & 0xF;
            // Only marker type 14 is drawn here, with its data as the text.
            if (type != 14) continue;
            com.drararia.dev.TileMarker tm = (com.drararia.dev.TileMarker) te;
            if (tm.data.isEmpty() || te.func_174877_v().func_177954_c(px, py, pz) > 48 * 48) continue;
            String[] lines = tm.data.split("\\|");
            for (int i = 0; i < lines.length; i++) {
                // & colour codes become § formatting codes.
                String line = lines[i].replace('&', '§');
                EntityRenderer.func_189692_a(mc.field_71466_p, line,
                        (float) (te.func_174877_v().func_177958_n() + 0.5 - px),
                        (float) (te.func_174877_v().func_177956_o() + 0.5 + (lines.length - 1 - i) * 0.27 - py),
                        (float) (te.func_174877_v().func_177952_p() + 0.5 - pz), 0, yaw, pitch, sneaky, false);
            }
        }
    }
}
