/*
 * Shows a message with confirm and cancel buttons over a GuiWindow and runs a callback only when
 * the user confirms, either with the first button or with key code 28 or 156. Size and position
 * are recomputed from the window and the message on every draw and click.
 */
package com.drararia.client.ui;

import java.util.List;

import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/** Окно подтверждения действия. */
@SideOnly(Side.CLIENT)
final class ConfirmOverlay extends Overlay {

    private final String text;
    private final Runnable onYes;
    private int x;
    private int y;
    private int w;
    private int h;
    private List<String> lines;

    ConfirmOverlay(String text, Runnable onYes) {
        this.text = text;
        this.onYes = onYes;
    }

    private void layout(GuiWindow g) {
        w = Math.min(260, g.winW - 40);
        lines = UiTheme.font().func_78271_c(text, w - 20);
        // Height grows 10 pixels per line on top of the header and button space: a three-line
        // message gives 30 + 30 + 28 = 88.
        h = 30 + lines.size() * 10 + 28;
        x = g.left + (g.winW - w) / 2;
        y = g.top + (g.winH - h) / 2;
    }

    @Override
    void draw(GuiWindow g, int mx, int my, float pt) {
        layout(g);
        UiTheme.rect(x - 1, y - 1, w + 2, h + 2, 0xFF07080A);
        UiTheme.panel(x, y, w, h, 0xFF191B22, 0xFFC9403A);
        UiTheme.rect(x + 1, y + 1, w - 2, 18, 0xFF2A1416);
        UiTheme.shadow("⚠ Подтверждение", x + 8, y + 6, 0xFFFFD27A);
        for (int i = 0; i < lines.size(); i++) {
            UiTheme.text(lines.get(i), x + 10, y + 26 + i * 10, UiTheme.TEXT);
        }
        int by = y + h - 24;
        // The two buttons share the width with 10-pixel margins and a 10-pixel gap: w 260 gives bw
        // 115, with the second button starting at x + 135.
        int bw = (w - 30) / 2;
        UiTheme.button(x + 10, by, bw, 18, "Да, выполнить", 3, GuiWindow.inside(mx, my, x + 10, by, bw, 18), false);
        UiTheme.button(x + 20 + bw, by, bw, 18, "Отмена", 0, GuiWindow.inside(mx, my, x + 20 + bw, by, bw, 18), false);
    }

    @Override
    boolean click(GuiWindow g, int mx, int my, int button) {
        layout(g);
        int by = y + h - 24;
        int bw = (w - 30) / 2;
        if (GuiWindow.inside(mx, my, x + 10, by, bw, 18)) {
            g.click();
            // The overlay is cleared before onYes runs, so a callback that opens a new overlay
            // keeps it.
            g.overlay = null;
            onYes.run();
            return true;
        }
        if (GuiWindow.inside(mx, my, x + 20 + bw, by, bw, 18)) {
            g.click();
            return false;
        }
        return GuiWindow.inside(mx, my, x, y, w, h);
    }

    @Override
    void key(GuiWindow g, char c, int code) {
        if (code == 28 || code == 156) {
            g.overlay = null;
            onYes.run();
        }
    }
}
