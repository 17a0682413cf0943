// Stand-in for Minecraft 1.12.2's Gui: only what the mod calls (drawing does nothing).
package net.minecraft.client.gui;

public class Gui {
    public float field_73735_i;

    public static void func_73734_a(int left, int top, int right, int bottom, int color) { }

    public static void func_146110_a(int x, int y, float u, float v, int width, int height,
                                     float textureWidth, float textureHeight) { }

    public void func_73729_b(int x, int y, int u, int v, int width, int height) { }

    public void func_73732_a(FontRenderer font, String text, int x, int y, int color) { }

    public void func_73731_b(FontRenderer font, String text, int x, int y, int color) { }

    protected void func_73733_a(int left, int top, int right, int bottom, int startColor, int endColor) { }
}
