/*
 * Lets the user edit one colour value of a GuiWindow through three HSB bars, a 24-swatch palette
 * and a hex text field, then writes the result back and sends it through the window. Hue,
 * saturation and brightness are the working state: bars, palette and typed hex set them, and the
 * preview, knobs and committed value are derived from them by rgb(). layout runs at the start of
 * both draw and click, so the panel stays centred, and a bar drag started in click is continued in
 * draw while the left button is held.
 */
package com.drararia.client.ui;

import java.awt.Color;

import net.minecraft.client.gui.GuiTextField;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import org.lwjgl.input.Mouse;

/** Ползунки тона/насыщенности/яркости, палитра и hex-поле: пишет итоговый RGB в {@code WColor}. */
@SideOnly(Side.CLIENT)
final class ColorOverlay extends Overlay {

    /**
     * Laid out twelve per row, so the 24 entries fill two rows of 17-by-11-pixel cells; entry 13
     * sits at column 1, row 1, that is x + 25, y + 101.
     */
    private static final int[] PALETTE = {
            0xFFFFFF, 0xC0C0C0, 0x808080, 0x404040, 0x000000,
            0xFF4040, 0xFF9020, 0xFFE040, 0x80E040, 0x30C060,
            0x30D0D0, 0x3080FF, 0x6050E0, 0xB050E0, 0xFF60B0,
            0x8B5A2B, 0xFFD9A0, 0xFFB27A, 0xB4D2FF, 0x5A8CFF,
            0x1A2440, 0x464646, 0xC7C7C7, 0x5C3C0D};

    private final GuiWindow.WColor target;
    private float hue;
    private float sat;
    private float bri;
    private int x;
    private int y;
    private final int w = 220;
    private final int h = 150;
    /**
     * -1 when no bar is being dragged, otherwise 0 for hue, 1 for saturation, 2 for brightness.
     */
    private int dragBar = -1;
    private GuiTextField hex;

    ColorOverlay(GuiWindow.WColor target) {
        this.target = target;
        // Only the low 24 bits of val are read, so any alpha bits it carries do not affect the
        // starting hue, saturation and brightness.
        float[] hsb = Color.RGBtoHSB((target.val >> 16) & 0xFF, (target.val >> 8) & 0xFF,
                target.val & 0xFF, null);
        hue = hsb[0];
        sat = hsb[1];
        bri = hsb[2];
    }

    /**
     * HSBtoRGB returns an opaque ARGB int; the mask drops the alpha byte so the result matches the
     * 0xRRGGBB form read in the constructor.
     */
    private int rgb() { return Color.HSBtoRGB(hue, sat, bri) & 0xFFFFFF; }

    private void layout(GuiWindow g) {
        x = g.left + (g.winW - w) / 2;
        y = g.top + (g.winH - h) / 2;
        // The field is created once, on the first layout, because its position depends on the
        // window; later calls only move it. It is given 7, the length of a #RRGGBB string, and
        // starts with the current colour.
        if (hex == null) {
            hex = new GuiTextField(9100, UiTheme.font(), x + 112, y + 112, 60, 12);
            hex.func_146203_f(7);
            hex.func_146180_a(String.format("#%06X", rgb()));
        }
        hex.field_146209_f = x + 112;
        hex.field_146210_g = y + 112;
    }

    private void bar(int bx, int by, int bw, int which) {
        for (int i = 0; i < bw; i++) {
            // Maps column i onto 0..1 inclusive, so bw must be at least 2; with bw 130, column 65
            // gives about 0.504.
            float f = (float) i / (bw - 1);
            int c;
            if (which == 0) c = Color.HSBtoRGB(f, 1, 1);
            else if (which == 1) c = Color.HSBtoRGB(hue, f, bri);
            else c = Color.HSBtoRGB(hue, sat, f);
            UiTheme.rect(bx + i, by, 1, 10, 0xFF000000 | c);
        }
        float v = which == 0 ? hue : which == 1 ? sat : bri;
        // The knob sits over the column whose fraction equals the current value: brightness 0.5 on
        // a 130-wide bar puts it at bx + 64.
        int kx = bx + (int) (v * (bw - 1));
        UiTheme.rect(kx - 1, by - 2, 3, 14, 0xFFFFFFFF);
    }

    @Override
    void draw(GuiWindow g, int mx, int my, float pt) {
        layout(g);
        // Dragging is tracked here because click only sees the press; once button 0 is released,
        // the drag ends.
        if (dragBar >= 0 && Mouse.isButtonDown(0)) set(dragBar, mx); else dragBar = -1;
        UiTheme.rect(x - 1, y - 1, w + 2, h + 2, 0xFF07080A);
        UiTheme.panel(x, y, w, h, 0xFF191B22, UiTheme.ACCENT);
        UiTheme.shadow("Цвет: " + target.label, x + 8, y + 6, 0xFFFFD27A);

        String[] names = {"Тон", "Насыщенность", "Яркость"};
        for (int i = 0; i < 3; i++) {
            UiTheme.text(names[i], x + 8, y + 22 + i * 22, UiTheme.DIM);
            bar(x + 8, y + 31 + i * 22, 130, i);
        }
        // предпросмотр
        UiTheme.rect(x + 148, y + 22, 64, 54, 0xFF000000);
        UiTheme.rect(x + 149, y + 23, 62, 52, 0xFF000000 | rgb());
        // палитра
        for (int i = 0; i < PALETTE.length; i++) {
            int px = x + 8 + (i % 12) * 17;
            int py = y + 90 + (i / 12) * 11;
            UiTheme.rect(px, py, 15, 9, GuiWindow.inside(mx, my, px, py, 15, 9) ? 0xFFFFFFFF : 0xFF000000);
            UiTheme.rect(px + 1, py + 1, 13, 7, 0xFF000000 | PALETTE[i]);
        }
        UiTheme.text("HEX", x + 90, y + 114, UiTheme.DIM);
        UiTheme.rect(x + 110, y + 110, 64, 16, UiTheme.INPUT);
        hex.func_146194_f();

        UiTheme.button(x + 8, y + h - 22, 70, 16, "Готово", 3,
                GuiWindow.inside(mx, my, x + 8, y + h - 22, 70, 16), false);
        UiTheme.button(x + 84, y + h - 22, 70, 16, "Отмена", 0,
                GuiWindow.inside(mx, my, x + 84, y + h - 22, 70, 16), false);
    }

    private void set(int which, int mx) {
        // 129 is the bar width less one, matching the mapping in bar, and the clamp pins the value
        // to 0 or 1 for the wider hit box and for drags past either end; mx = x + 8 + 43 gives
        // about 0.333.
        float f = Math.max(0, Math.min(1, (mx - (x + 8)) / 129f));
        if (which == 0) hue = f; else if (which == 1) sat = f; else bri = f;
        hex.func_146180_a(String.format("#%06X", rgb()));
    }

    private void done(GuiWindow g) {
        target.val = rgb();
        // The value goes out as a decimal string, so 0xFF8000 is sent as 16744448, and the overlay
        // is cleared only after sending.
        g.send(target.id, 0, false, Integer.toString(target.val));
        g.overlay = null;
    }

    @Override
    boolean click(GuiWindow g, int mx, int my, int button) {
        layout(g);
        // Each hit box extends two pixels past the drawn bar on every side, so a press just beside
        // a bar still starts a drag.
        for (int i = 0; i < 3; i++) if (GuiWindow.inside(mx, my, x + 6, y + 29 + i * 22, 134, 14)) {
            dragBar = i;
            set(i, mx);
            return true;
        }
        for (int i = 0; i < PALETTE.length; i++) {
            int px = x + 8 + (i % 12) * 17;
            int py = y + 90 + (i / 12) * 11;
            if (GuiWindow.inside(mx, my, px, py, 15, 9)) {
                float[] hsb = Color.RGBtoHSB((PALETTE[i] >> 16) & 0xFF, (PALETTE[i] >> 8) & 0xFF,
                        PALETTE[i] & 0xFF, null);
                hue = hsb[0];
                sat = hsb[1];
                bri = hsb[2];
                hex.func_146180_a(String.format("#%06X", rgb()));
                return true;
            }
        }
        // The hex field is handed every click that missed the bars and palette, before the buttons
        // are checked.
        hex.func_146192_a(mx, my, button);
        if (GuiWindow.inside(mx, my, x + 8, y + h - 22, 70, 16)) {
            g.click();
            done(g);
            return true;
        }
        if (GuiWindow.inside(mx, my, x + 84, y + h - 22, 70, 16)) {
            g.click();
            // Cancel leaves target.val untouched and returns false, which per the Overlay contract
            // closes the overlay.
            return false;
        }
        // Any other press inside the panel is absorbed; a press outside returns false.
        return GuiWindow.inside(mx, my, x, y, w, h);
    }

    @Override
    void key(GuiWindow g, char c, int code) {
        // Key codes 28 and 156 commit the current colour at once, even when the hex text is
        // incomplete.
        if (code == 28 || code == 156) {
            done(g);
            return;
        }
        if (hex != null && hex.func_146201_a(c, code)) {
            // Every # is stripped before the length check, so both #1A2440 and 1A2440 are
            // accepted, while shorter input leaves the colour unchanged until six characters are
            // present.
            String t = hex.func_146179_b().replace("#", "");
            if (t.length() == 6) {
                try {
                    int v = Integer.parseInt(t, 16);
                    float[] hsb = Color.RGBtoHSB((v >> 16) & 0xFF, (v >> 8) & 0xFF, v & 0xFF, null);
                    hue = hsb[0];
                    sat = hsb[1];
                    bri = hsb[2];
                } catch (NumberFormatException ignored) { }
            }
        }
    }
}
