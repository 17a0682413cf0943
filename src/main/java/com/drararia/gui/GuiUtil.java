package com.drararia.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/** Мелкие помощники отрисовки и ввода для экранов мода. */
@SideOnly(Side.CLIENT)
public final class GuiUtil {

    private GuiUtil() {}

    public static void bind(ResourceLocation texture) {
        Minecraft.func_71410_x().func_110434_K().func_110577_a(texture);
    }

    /** Прямоугольник цветом ARGB: x, y, ширина, высота. */
    public static void fill(int x, int y, int w, int h, int color) {
        Gui.func_73734_a(x, y, x + w, y + h, color);
    }

    /** Попадает ли точка в прямоугольник (правая и нижняя границы не входят). */
    public static boolean inside(int mx, int my, int x, int y, int w, int h) {
        // Right and bottom edges are excluded: a box at x = 0 with w = 10 accepts mx from 0 to 9,
        // so boxes placed side by side never both claim a pixel.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /** Обрезать строку по ширине в пикселях, с «…» на конце. */
    public static String trim(String s, int maxWidth) {
        FontRenderer font = Minecraft.func_71410_x().field_71466_p;
        // Text that already fits comes back as the same string, with no ellipsis added.
        if (font.func_78256_a(s) <= maxWidth) return s;
        // The ellipsis width is taken off first, so the cut text plus "…" together still fit
        // within maxWidth.
        return font.func_78269_a(s, maxWidth - font.func_78256_a("…")) + "…";
    }

    /** Предмет в GUI вместе с числом в стопке. */
    public static void drawItem(ItemStack stack, int x, int y) {
        // A null stack draws nothing.
        if (stack == null) return;
        Minecraft mc = Minecraft.func_71410_x();
        RenderHelper.func_74520_c();
        mc.func_175599_af().func_180450_b(stack, x, y);
        mc.func_175599_af().func_175030_a(mc.field_71466_p, stack, x, y);
        RenderHelper.func_74518_a();
    }

    // Числа из полей ввода: пробелы (как в Fmt.number, «1 000») не мешают, мусор — значение по умолчанию.

    public static long parseLong(String text, long def) {
        try {
            // Spaces are removed before parsing, so "1 000" reads as 1000.
            return Long.parseLong(text.replace(" ", "").trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static int parseInt(String text, int def) {
        try {
            return Integer.parseInt(text.replace(" ", "").trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static double parseDouble(String text, double def) {
        try {
            // A comma also counts as the decimal mark, so "1 234,5" reads as 1234.5.
            return Double.parseDouble(text.replace(" ", "").replace(',', '.').trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
