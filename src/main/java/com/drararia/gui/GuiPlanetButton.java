/*
 * Draws a 32-pixel animated button from one sprite sheet, and picks the frame from the wall clock
 * so it keeps no animation state. Each draw recomputes the hover flag from the mouse position.
 * That flag sets both the frame rate and the sheet column.
 */
package com.drararia.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Анимированная кнопка 32x32 (16 кадров, лист 64x512).
 * При наведении анимация ускоряется и берётся второй столбец кадров.
 */
@SideOnly(Side.CLIENT)
public class GuiPlanetButton extends GuiButton {

    public static final ResourceLocation TEXTURE = new ResourceLocation("drararia", "textures/gui/planet_button.png");
    public static final int SIZE = 32;
    public static final int FRAMES = 16;

    public GuiPlanetButton(int id, int x, int y) {
        super(id, x, y, SIZE, SIZE, "");
    }

    public void func_191745_a(Minecraft mc, int mouseX, int mouseY, float partialTicks) {
        if (!this.field_146125_m) return;

        // The bounds are half-open: with a left edge of 10 and a width of 32, mouseX 41 counts as
        // inside and 42 does not.
        this.field_146123_n = mouseX >= this.field_146128_h && mouseY >= this.field_146129_i
                && mouseX < this.field_146128_h + this.field_146120_f
                && mouseY < this.field_146129_i + this.field_146121_g;

        GlStateManager.func_179131_c(1, 1, 1, 1);
        GlStateManager.func_179147_l();
        mc.func_110434_K().func_110577_a(TEXTURE);

        // One full 16-frame loop takes 2240 ms normally and 1120 ms on hover. For example, at
        // 1,000,000 ms with no hover, 1000000 / 140 = 7142, and 7142 % 16 = 6, so v = 192.
        long speedMs = this.field_146123_n ? 70L : 140L;
        int frame = (int) ((System.currentTimeMillis() / speedMs) % FRAMES);
        int v = frame * SIZE;
        float u = this.field_146123_n ? SIZE : 0;

        // Sheet is 64x512: frames stacked vertically, left column normal, right column hovered.
        func_146110_a(this.field_146128_h, this.field_146129_i, u, v, SIZE, SIZE, 64, FRAMES * SIZE);
        GlStateManager.func_179084_k();
    }
}
