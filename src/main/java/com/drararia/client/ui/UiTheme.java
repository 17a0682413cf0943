/*
 * Holds the shared color palette and the drawing primitives every window uses: flat rectangles,
 * 1-pixel borders, corner-cut shapes, text, item icons, buttons, toggles and clip regions. The
 * palette lives in public static mutable fields that drawing code reads at draw time, and apply
 * swaps in one of the named 14-color sets, so a theme change shows on the next frame. Higher-level
 * widgets such as button and toggle are built from rect, round and the color helpers lighter and
 * darker. scissor and endScissor must be called as a pair around clipped drawing.
 */
package com.drararia.client.ui;

import com.drararia.client.ClientSettings;
import com.drararia.gui.GuiUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.item.ItemStack;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import org.lwjgl.opengl.GL11;

/** Цвета и примитивы единого стиля окон: плоские панели, 1px-обводки. */
@SideOnly(Side.CLIENT)
public final class UiTheme {

    // Палитра может быть заменена целиком — см. {@link #apply}.
    // Значения по умолчанию — палитра «dark».
    public static int WINDOW = 0xF2171920;     // фон окна
    public static int TITLE = 0xFF0F1116;      // заголовок
    public static int SIDEBAR = 0xFF121419;
    public static int BORDER = 0xFF2C303B;
    public static int BORDER_LIGHT = 0xFF3A3F4C;
    public static int ROW = 0xFF1B1E26;
    public static int ROW_HOVER = 0xFF252935;
    public static int ROW_HL = 0xFF1E2A42;
    public static int TEXT = 0xFFE8EAF0;
    public static int DIM = 0xFF9CA3B4;
    public static int MUTED = 0xFF6A7183;
    public static int ACCENT = 0xFF4E8CFF;
    public static int INPUT = 0xFF0C0E12;
    public static int INPUT_BORDER = 0xFF383D49;
    /**
     * SHADE is not part of any theme array, so apply never changes it.
     */
    public static int SHADE = 0xB0000000;

    /**
     * Insertion-ordered, so themes() lists the names in the order they are put below.
     */
    private static final Map<String, int[]> THEMES = new LinkedHashMap<String, int[]>();
    static {
        // {WINDOW, TITLE, SIDEBAR, BORDER, BORDER_LIGHT, ROW, ROW_HOVER, ROW_HL, TEXT, DIM, MUTED, ACCENT, INPUT, INPUT_BORDER}
        THEMES.put("dark", new int[]{0xF2171920, 0xFF0F1116, 0xFF121419, 0xFF2C303B, 0xFF3A3F4C, 0xFF1B1E26, 0xFF252935, 0xFF1E2A42,
                0xFFE8EAF0, 0xFF9CA3B4, 0xFF6A7183, 0xFF4E8CFF, 0xFF0C0E12, 0xFF383D49});
        THEMES.put("midnight", new int[]{0xF20D1424, 0xFF0A0F1C, 0xFF0B1120, 0xFF1F2A44, 0xFF2C3B5E, 0xFF111A2E, 0xFF1A2742, 0xFF1C2F56,
                0xFFE6ECFF, 0xFF97A6C9, 0xFF62708F, 0xFF5B8CFF, 0xFF070B14, 0xFF2A3656});
        THEMES.put("amethyst", new int[]{0xF21A1424, 0xFF120D1A, 0xFF150F1F, 0xFF34284A, 0xFF46365F, 0xFF211932, 0xFF2C2142, 0xFF2D1F4F,
                0xFFF0EAFF, 0xFFB3A3CF, 0xFF7A6A96, 0xFFA066FF, 0xFF0E0A14, 0xFF433556});
        THEMES.put("forest", new int[]{0xF2121A15, 0xFF0C120E, 0xFF0F1611, 0xFF263A2D, 0xFF33503D, 0xFF17221B, 0xFF1F2E24, 0xFF1C3A28,
                0xFFE8F2EA, 0xFF9DB8A4, 0xFF6A8571, 0xFF3FBF73, 0xFF080D0A, 0xFF2F4637});
        THEMES.put("classic", new int[]{0xF2303030, 0xFF1E1E1E, 0xFF262626, 0xFF5A5A5A, 0xFF6E6E6E, 0xFF383838, 0xFF454545, 0xFF3D4A5C,
                0xFFFFFFFF, 0xFFBDBDBD, 0xFF8A8A8A, 0xFF7FB2FF, 0xFF141414, 0xFF6A6A6A});
    }

    public static Set<String> themes() { return THEMES.keySet(); }

    /**
     * An unknown or null name falls back to "dark"; array positions map to fields in the order
     * given in the comment above THEMES.
     */
    public static void apply(String name) {
        int[] t = THEMES.get(name);
        if (t == null) t = THEMES.get("dark");
        WINDOW = t[0]; TITLE = t[1]; SIDEBAR = t[2]; BORDER = t[3]; BORDER_LIGHT = t[4];
        ROW = t[5]; ROW_HOVER = t[6]; ROW_HL = t[7]; TEXT = t[8]; DIM = t[9]; MUTED = t[10];
        ACCENT = t[11]; INPUT = t[12]; INPUT_BORDER = t[13];
    }

    // == цвета кнопок по виду (kind) ==========================================
    private static final int[] KINDS = {0xFF3B404C, 0xFF3C74E0, 0xFF2E9E62, 0xFFC9403A, 0xFFC99A22, 0xFF8A4FE0};

    private UiTheme() {}

    /**
     * Button colors by index 0 to 5; any index outside that range uses index 0.
     */
    public static int kind(int kind) { return kind >= 0 && kind < KINDS.length ? KINDS[kind] : KINDS[0]; }

    /**
     * Moves each RGB channel toward 255 by fraction f and keeps alpha; a channel of 0x3B (59) at f
     * = 0.18 becomes 59 + 196 * 0.18 = 94.
     */
    public static int lighter(int argb, float f) {
        int a = (argb >>> 24);
        int r = Math.min(255, (int)(((argb >> 16) & 0xFF) + (255 - ((argb >> 16) & 0xFF)) * f));
        int g = Math.min(255, (int)(((argb >> 8) & 0xFF) + (255 - ((argb >> 8) & 0xFF)) * f));
        int b = Math.min(255, (int)((argb & 0xFF) + (255 - (argb & 0xFF)) * f));
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Scales each RGB channel toward 0 by fraction f and keeps alpha; 59 at f = 0.35 becomes 38.
     */
    public static int darker(int argb, float f) {
        int a = (argb >>> 24);
        int r = (int)(((argb >> 16) & 0xFF) * (1 - f));
        int g = (int)(((argb >> 8) & 0xFF) * (1 - f));
        int b = (int)((argb & 0xFF) * (1 - f));
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Replaces only the alpha byte, keeping the RGB bits.
     */
    public static int alpha(int argb, int alpha) { return ((alpha & 0xFF) << 24) | (argb & 0x00FFFFFF); }

    // == примитивы ============================================================

    public static FontRenderer font() { return Minecraft.func_71410_x().field_71466_p; }

    public static void rect(int x, int y, int w, int h, int color) {
        // Zero or negative sizes draw nothing; the fill call takes two corners, so width and
        // height become x + w and y + h.
        if (w <= 0 || h <= 0) return;
        Gui.func_73734_a(x, y, x + w, y + h, color);
    }

    public static void border(int x, int y, int w, int h, int color) {
        rect(x, y, w, 1, color);
        rect(x, y + h - 1, w, 1, color);
        // Side strips skip the top and bottom pixels already covered, so translucent colors are
        // not blended twice at the corners.
        rect(x, y + 1, 1, h - 2, color);
        rect(x + w - 1, y + 1, 1, h - 2, color);
    }

    /** «Скруглённый» прямоугольник (срезанные углы без полигонов). */
    public static void round(int x, int y, int w, int h, int color) {
        // Below 3 pixels there is no room to cut corners, so a plain rectangle is drawn.
        if (w < 3 || h < 3) {
            rect(x, y, w, h, color);
            return;
        }
        // A full-height centre band plus side columns one pixel shorter at each end leaves each
        // corner pixel empty.
        rect(x + 1, y, w - 2, h, color);
        rect(x, y + 1, 1, h - 2, color);
        rect(x + w - 1, y + 1, 1, h - 2, color);
    }

    public static void panel(int x, int y, int w, int h, int fill, int border) {
        // Fill is drawn first so the border stays on top.
        rect(x, y, w, h, fill);
        border(x, y, w, h, border);
    }

    public static void text(String s, int x, int y, int color) {
        font().func_78276_b(s, x, y, color);
    }

    public static void shadow(String s, int x, int y, int color) {
        font().func_175063_a(s, x, y, color);
    }

    public static void center(String s, int cx, int y, int color) {
        // Shifts left by half the string width so the text is centred on cx.
        font().func_78276_b(s, cx - font().func_78256_a(s) / 2, y, color);
    }

    public static int width(String s) { return font().func_78256_a(s); }

    public static String trim(String s, int max) { return GuiUtil.trim(s, max); }

    public static void item(ItemStack stack, int x, int y) {
        // Stacks carrying an "ecoAnim" tag string that names a known AnimSprite draw that sprite,
        // with the color reset to opaque white first; all other stacks go through
        // GuiUtil.drawItem.
        if (stack != null && !stack.func_190926_b() && stack.func_77942_o()
                && stack.func_77978_p().func_74764_b("ecoAnim")) {
            AnimSprite sprite = AnimSprite.byName(stack.func_77978_p().func_74779_i("ecoAnim"));
            if (sprite != null) {
                GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
                sprite.draw(x, y, ClientSettings.get().animatedIcons);
                return;
            }
        }
        GuiUtil.drawItem(stack, x, y);
    }

    // == виджеты уровня примитивов ===========================================

    public static void button(int x, int y, int w, int h, String label, int kind, boolean hover, boolean disabled) {
        // Disabled buttons ignore kind and hover and use a fixed gray.
        int base = disabled ? 0xFF2A2D35 : kind(kind);
        int fill = hover && !disabled ? lighter(base, 0.18f) : base;
        round(x, y, w, h, darker(fill, 0.35f));
        // The darker shape is drawn full height and the fill one pixel shorter, leaving a 1-pixel
        // darker bottom edge.
        round(x, y, w, h - 1, fill);
        String s = trim(label, w - 6);
        // Assumes 8-pixel text height; a 16-pixel button places the label 4 pixels down.
        center(s, x + w / 2, y + (h - 8) / 2, disabled ? MUTED : 0xFFFFFFFF);
    }

    public static void toggle(int x, int y, boolean on, boolean hover, boolean disabled) {
        final int w = 26, h = 12;
        int track = disabled ? 0xFF2A2D35 : (on ? kind(2) : 0xFF3A3F4B);
        if (hover && !disabled) track = lighter(track, 0.15f);
        round(x, y, w, h, track);
        int knob = disabled ? 0xFF555A66 : 0xFFF2F3F6;
        // The 10-pixel knob sits at x + 1 when off and x + 15 when on, one pixel inside the
        // 26-pixel track.
        int kx = on ? x + w - 11 : x + 1;
        round(kx, y + 1, 10, h - 2, knob);
    }

    public static void scissor(int x, int y, int w, int h) {
        Minecraft mc = Minecraft.func_71410_x();
        ScaledResolution res = new ScaledResolution(mc);
        int scale = res.func_78325_e();
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        // GUI coordinates are multiplied by the scale factor and y is flipped against the client's
        // display height because GL scissor counts from the bottom; with scale 2, y 50, h 100 and
        // height 720 the box starts at 420.
        GL11.glScissor(x * scale, mc.field_71440_d - (y + h) * scale,
                Math.max(0, w * scale), Math.max(0, h * scale));
    }

    public static void endScissor() { GL11.glDisable(GL11.GL_SCISSOR_TEST); }

    /**
     * Sets the GL color to opaque white so later textured drawing is not tinted.
     */
    public static void resetColor() { GlStateManager.func_179131_c(1f, 1f, 1f, 1f); }
}
