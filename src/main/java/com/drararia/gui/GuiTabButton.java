/*
 * Draws a 26-pixel animated tab button. The sprite sheet is chosen by the icon value passed to the
 * constructor, and the frame comes from the wall clock. Each draw recomputes the hover flag, which
 * halves the frame time and samples the right-hand column.
 */
package com.drararia.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Анимированная кнопка-вкладка:
 * спрайт-лист 16 кадров по 26x26, при наведении анимация ускоряется.
 */
@SideOnly(Side.CLIENT)
public class GuiTabButton extends GuiButton {

    public static final ResourceLocation COIN = new ResourceLocation("drararia", "textures/gui/coin_button.png");
    public static final ResourceLocation TRADE = new ResourceLocation("drararia", "textures/gui/trade_button.png");
    public static final int SIZE = 26;
    public static final int FRAMES = 16;
    private static final long FRAME_MS = 95;

    /** 1 = trade_button, иначе coin_button. */
    private final int icon;

    public GuiTabButton(int id, int x, int y, int icon) {
        super(id, x, y, SIZE, SIZE, "");
        this.icon = icon;
    }

    public void func_191745_a(Minecraft mc, int mouseX, int mouseY, float partialTicks) {
        if (!this.field_146125_m) return;

        // This is the same half-open test: a 26-wide button at x 100 covers mouseX 100 through
        // 125.
        this.field_146123_n = mouseX >= this.field_146128_h && mouseY >= this.field_146129_i
                && mouseX < this.field_146128_h + this.field_146120_f
                && mouseY < this.field_146129_i + this.field_146121_g;

        // Integer halving gives 47 ms, so one loop lasts 752 ms on hover versus 1520 ms otherwise.
        long speed = this.field_146123_n ? FRAME_MS / 2 : FRAME_MS;
        int frame = (int) ((System.currentTimeMillis() / speed) % FRAMES);

        GlStateManager.func_179131_c(1, 1, 1, 1);
        GlStateManager.func_179147_l();
        // Any icon value other than 1, including 0 or a negative number, falls back to the coin
        // sheet.
        mc.func_110434_K().func_110577_a(icon == 1 ? TRADE : COIN);

        // Sheet is 52 × 416: frames stacked vertically, right column for hover. Shift by frame*SIZE.
        func_146110_a(this.field_146128_h, this.field_146129_i, this.field_146123_n ? SIZE : 0, frame * SIZE,
                      SIZE, SIZE, SIZE * 2, FRAMES * SIZE);
        GlStateManager.func_179084_k();
    }
}
