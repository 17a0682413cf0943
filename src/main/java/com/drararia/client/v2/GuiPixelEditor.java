/*
 * Edits a square ARGB pixel grid and uploads it as a PNG under the given key. The constructor sets
 * the grid size and may load a PNG, and func_73866_w_ derives the cell size and canvas origin from
 * the screen. The draw method and func_73864_a both lay out the right-hand panel from the same
 * hard-coded offsets, so a change to one must be mirrored in the other. Most destructive edits
 * first call push, which snapshots pixels onto an undo stack of at most 40. A stroke is one
 * snapshot: the press pushes, and the drag handler keeps painting while painting is set. The hex
 * field and the current colour are kept in step in both directions.
 */
package com.drararia.client.v2;

import com.drararia.client.ui.UiTheme;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.imageio.ImageIO;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import org.lwjgl.input.Keyboard;

/**
 * A small built-in pixel-art editor for textures (16x16 or 32x32, or the size
 * of a given PNG up to 64). Offers brush, eraser, fill and eyedropper tools, a
 * palette, mirroring, hue and brightness adjustments and undo. On save the PNG
 * is sent to the server.
 */
@SideOnly(Side.CLIENT)
public class GuiPixelEditor extends GuiScreen {

    /** 24-colour palette (RGB). */
    private static final int[] PALETTE = {
            0x000000, 0x404040, 0x808080, 0xC0C0C0, 0xFFFFFF,
            0x7F3300, 0xB5651D, 0xFFD39B, 0xFF0000, 0xFF7F00, 0xFFFF00,
            0x7FFF00, 0x00C000, 0x006000, 0x00FFFF, 0x0080FF, 0x0000FF,
            0x400080, 0x8000FF, 0xFF00FF, 0xFF80C0, 0x3C2414, 0x6B8E23, 0x87CEEB
    };
    /**
     * Indexed by tool, as paintAt shows: 0 paints, 1 erases to fully transparent, 2 flood-fills
     * and 3 picks a colour.
     */
    private static final String[] TOOLS = {"Кисть", "Ластик", "Заливка", "Пипетка"};

    /**
     * Shown in the title and sent back as "k" on save.
     */
    private final String key;
    private int size;
    /**
     * Row-major ARGB, index y * size + x. A zero alpha byte means transparent, and such pixels are
     * skipped when drawing.
     */
    private int[] pixels;
    /**
     * Kept at full alpha: every later assignment ORs in 0xFF000000.
     */
    private int color = 0xFF3080FF; // default blue
    private int tool;
    /**
     * The newest snapshot is at the head; push trims the tail beyond 40.
     */
    private final Deque<int[]> undo = new ArrayDeque<>();

    /**
     * cell is the on-screen size of one pixel, and cx, cy is the canvas top-left corner.
     */
    private int cell, cx, cy;
    private GuiTextField hex;
    /**
     * Set by a press on the canvas and cleared in func_146286_b.
     */
    private boolean painting;

    public GuiPixelEditor(String key, int size, byte[] png) {
        this.key = key;
        // Any size other than 32 falls back to 16.
        this.size = (size == 32) ? 32 : 16;
        this.pixels = new int[this.size * this.size];
        if (png != null) {
            try {
                BufferedImage img = ImageIO.read(new ByteArrayInputStream(png));
                if (img != null) {
                    // A readable PNG overrides the size with its width, capped at 64; anything
                    // wider is cropped.
                    this.size = Math.min(64, img.getWidth());
                    this.pixels = new int[this.size * this.size];
                    // Rows past the image height repeat its last row. A 20×10 image gives a 20×20
                    // grid whose rows 10–19 copy row 9. An unreadable PNG leaves the blank grid.
                    for (int y = 0; y < this.size; y++)
                        for (int x = 0; x < this.size; x++)
                            pixels[y * this.size + x] = img.getRGB(x, Math.min(y, img.getHeight() - 1));
                }
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public void func_73866_w_() {
        Keyboard.enableRepeatEvents(true);
        // Reserves 50 pixels of height and 260 of width for the title, hints and side panel. With
        // field_146295_m 270 and field_146294_l 480, min(220, 220) = 220, so a 16 grid gets
        // 13-pixel cells.
        int avail = Math.min(field_146295_m - 50, field_146294_l - 260);
        // Cells never shrink below 4, even if the canvas then overflows.
        this.cell = Math.max(4, avail / size);
        this.cx = 12;
        this.cy = 28;
        this.hex = new GuiTextField(1, field_146289_q, cx + size * cell + 70, cy + 150, 60, 12);
        // Seven characters fit "#" plus six hex digits.
        hex.func_146203_f(7);
        hex.func_146180_a(String.format("#%06X", color & 0xFFFFFF));
    }

    @Override
    public void func_146281_b() {
        Keyboard.enableRepeatEvents(false);
    }

    private void push() {
        // Cloned so that later in-place edits don't alter the snapshot.
        undo.push(pixels.clone());
        while (undo.size() > 40) undo.removeLast();
    }

    @Override
    public void func_73863_a(int mx, int my, float partialTicks) {
        func_146276_q_();
        UiTheme.shadow("Текстура «" + key + "» · " + size + "×" + size, 12, 10, 0xFFFFD27A);

        // Canvas.
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int bx = cx + x * cell, by = cy + y * cell;
                // The checkerboard behind each cell shows transparency.
                UiTheme.rect(bx, by, cell, cell, ((x + y) & 1) == 0 ? 0xFF3A3A3A : 0xFF2A2A2A);
                int c = pixels[y * size + x];
                if ((c >>> 24) > 0) UiTheme.rect(bx, by, cell, cell, c);
            }
        }
        // The mx >= cx and my >= cy checks below are needed because integer division rounds toward
        // zero. A point 5 pixels left of the canvas gives −5 / 13 = 0, which would map to column
        // 0.
        int hx = (mx - cx) / Math.max(1, cell), hy = (my - cy) / Math.max(1, cell);
        if (mx >= cx && my >= cy && hx < size && hy < size)
            UiTheme.border(cx + hx * cell, cy + hy * cell, cell, cell, 0xFFFFFFFF);
        UiTheme.border(cx - 1, cy - 1, size * cell + 2, size * cell + 2, UiTheme.BORDER);

        // Right panel.
        int rx = cx + size * cell + 12;
        // Tool buttons are 18 apart, 70 wide and 15 high; func_73864_a tests the same rectangles.
        for (int i = 0; i < TOOLS.length; i++)
            btn(rx, cy + i * 18, 70, TOOLS[i], tool == i, mx, my);

        // Colour swatch + palette.
        UiTheme.text("Цвет", rx + 80, cy, UiTheme.DIM);
        UiTheme.rect(rx + 80, cy + 10, 50, 24, 0xFF000000);
        UiTheme.rect(rx + 81, cy + 11, 48, 22, color);
        for (int i = 0; i < PALETTE.length; i++) {
            // Eight swatches per row, with steps of 17 across and 13 down, so the 24 colours fill
            // three rows.
            int x = rx + (i % 8) * 17, y = cy + 80 + (i / 8) * 13;
            UiTheme.rect(x, y, 15, 11, 0xFF000000);
            UiTheme.rect(x + 1, y + 1, 13, 9, 0xFF000000 | PALETTE[i]);
        }
        UiTheme.text("HEX", rx + 40, cy + 152, UiTheme.DIM);
        UiTheme.rect(hex.field_146209_f - 3, hex.field_146210_g - 2, hex.field_146218_h + 4, 14, UiTheme.INPUT);
        hex.func_146194_f();

        // Action buttons sit in pairs 70 apart, with rows 18 apart. These offsets must match the
        // hit tests in func_73864_a.
        int by = cy + 172;
        btn(rx, by, 66, "Отменить", false, mx, my);
        btn(rx + 70, by, 66, "Очистить", false, mx, my);
        btn(rx, by + 18, 66, "Отразить ↔", false, mx, my);
        btn(rx + 70, by + 18, 66, "Отразить ↕", false, mx, my);
        btn(rx, by + 36, 66, "Светлее", false, mx, my);
        btn(rx + 70, by + 36, 66, "Темнее", false, mx, my);
        btn(rx, by + 54, 66, "Оттенок +", false, mx, my);
        btn(rx + 70, by + 54, 66, "Оттенок \u2212", false, mx, my);
        btn(rx, by + 72, 136, "Из предмета в руке", false, mx, my);
        btn(rx, by + 96, 66, "§aСохранить", false, mx, my);
        btn(rx + 70, by + 96, 66, "Закрыть", false, mx, my);

        // Tiled 3x3 preview to see seamless wrap.
        int tx = rx + 150, s = 2;
        // The 3×3 preview uses 2 screen pixels per grid pixel and is skipped if it would not fit.
        // A 16 grid needs 96 pixels from tx.
        if (tx + size * s * 3 < field_146294_l) {
            UiTheme.text("Плиткой", tx, cy, UiTheme.DIM);
            for (int ty = 0; ty < 3; ty++)
                for (int tx2 = 0; tx2 < 3; tx2++)
                    for (int y = 0; y < size; y++)
                        for (int x = 0; x < size; x++) {
                            int c = pixels[y * size + x];
                            if ((c >>> 24) > 0)
                                UiTheme.rect(tx + (tx2 * size + x) * s, cy + 10 + (ty * size + y) * s, s, s, c);
                        }
        }
        UiTheme.text("§8ЛКМ — рисовать, ПКМ — пипетка, Ctrl+Z — отменить", 12, field_146295_m - 12, UiTheme.MUTED);
        super.func_73863_a(mx, my, partialTicks);
    }

    private void btn(int x, int y, int w, String label, boolean on, int mx, int my) {
        boolean hov = mx >= x && mx < x + w && my >= y && my < y + 15;
        // The selected state wins over hover.
        UiTheme.round(x, y, w, 15, on ? 0xFF2F5BB0 : hov ? 0xFF2A2F3A : 0xFF1C2028);
        UiTheme.center(label, x + w / 2, y + 4, UiTheme.TEXT);
    }

    private static boolean in(int mx, int my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private void paintAt(int mx, int my, int button) {
        int x = (mx - cx) / Math.max(1, cell), y = (my - cy) / Math.max(1, cell);
        // The same negative-offset guard as the hover highlight.
        if (mx < cx || my < cy || x >= size || y >= size) return;
        int i = y * size + x;
        // Button 1 picks a colour whatever tool is active. Transparent pixels are not picked, so
        // the colour stays unchanged.
        if (button == 1 || tool == 3) {
            if ((pixels[i] >>> 24) > 0) {
                color = pixels[i] | 0xFF000000;
                hex.func_146180_a(String.format("#%06X", color & 0xFFFFFF));
            }
            return;
        }
        // Replaces the connected region matching the clicked pixel's exact ARGB value.
        if (tool == 2) {
            fill(x, y, pixels[i], color);
            return;
        }
        pixels[i] = (tool == 1) ? 0 : color;
    }

    private void fill(int x, int y, int from, int to) {
        // Required: if from equals to, filled pixels would still match from and the queue would
        // never empty.
        if (from == to) return;
        Deque<int[]> q = new ArrayDeque<>();
        q.add(new int[]{x, y});
        while (!q.isEmpty()) {
            int[] p = q.poll();
            // Neighbours are queued without bounds checks, so out-of-range ones are dropped here.
            if (p[0] < 0 || p[1] < 0 || p[0] >= size || p[1] >= size) continue;
            // Pixels that are already filled or different stop the spread. A pixel may be queued
            // several times but changes only once.
            if (pixels[p[1] * size + p[0]] != from) continue;
            pixels[p[1] * size + p[0]] = to;
            q.add(new int[]{p[0] + 1, p[1]});
            q.add(new int[]{p[0] - 1, p[1]});
            q.add(new int[]{p[0], p[1] + 1});
            q.add(new int[]{p[0], p[1] - 1});
        }
    }

    /** Shifts hue and brightness of every opaque pixel. */
    private void adjust(float dh, float db) {
        push();
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            if ((c >>> 24) == 0) continue;
            float[] hsb = Color.RGBtoHSB((c >> 16) & 255, (c >> 8) & 255, c & 255, null);
            // Adding 1 before the modulo keeps hue in [0, 1) for negative shifts: 0.02 − 0.05 + 1
            // gives 0.97.
            float h = (hsb[0] + dh + 1f) % 1f;
            float b = Math.max(0f, Math.min(1f, hsb[2] + db));
            // The original alpha is kept and saturation is unchanged.
            pixels[i] = (c & 0xFF000000) | (Color.HSBtoRGB(h, hsb[1], b) & 0xFFFFFF);
        }
    }

    private void fromHand() {
        ItemStack stack = field_146297_k.field_71439_g.func_184614_ca();
        if (stack.func_190926_b()) return;
        try {
            IBakedModel model = field_146297_k.func_175599_af()
                    .func_184393_a(stack, field_146297_k.field_71441_e, field_146297_k.field_71439_g);
            TextureAtlasSprite sprite = model.func_177554_e();
            int[][] data = sprite.func_147965_a(0);
            int w = sprite.func_94211_a(), h = sprite.func_94216_b();
            // The snapshot is taken only once the sprite data is obtained, so an earlier failure
            // leaves no undo entry.
            push();
            for (int y = 0; y < size; y++)
                for (int x = 0; x < size; x++) {
                    // Nearest-neighbour sampling of frame 0. A 16-wide sprite on a 32 grid gives
                    // sx = x / 2, so each source pixel covers two cells.
                    int sx = x * w / size, sy = y * h / size;
                    pixels[y * size + x] = data[0][sy * w + sx];
                }
        } catch (Throwable ignored) {
        }
    }

    @Override
    protected void func_73864_a(int mx, int my, int button) throws IOException {
        // The hex field sees every click first, so it can take or lose focus.
        hex.func_146192_a(mx, my, button);
        if (mx >= cx && my >= cy && mx < cx + size * cell && my < cy + size * cell) {
            // One snapshot per press and none during drags, so undo reverts a whole stroke.
            push();
            painting = true;
            paintAt(mx, my, button);
            return;
        }
        int rx = cx + size * cell + 12;
        for (int i = 0; i < TOOLS.length; i++)
            if (in(mx, my, rx, cy + i * 18, 70, 15)) { tool = i; return; }
        for (int i = 0; i < PALETTE.length; i++)
            if (in(mx, my, rx + (i % 8) * 17, cy + 80 + (i / 8) * 13, 15, 11)) {
                color = 0xFF000000 | PALETTE[i];
                hex.func_146180_a(String.format("#%06X", PALETTE[i]));
                // Picking a swatch switches the eraser or eyedropper back to the brush; fill stays
                // selected.
                if (tool == 1 || tool == 3) tool = 0;
                return;
            }
        int by = cy + 172;
        // Swaps in the newest snapshot and discards the current grid; there is no redo.
        if (in(mx, my, rx, by, 66, 15) && !undo.isEmpty()) { pixels = undo.pop(); return; }
        if (in(mx, my, rx + 70, by, 66, 15)) { push(); pixels = new int[size * size]; return; }
        if (in(mx, my, rx, by + 18, 66, 15)) {
            push();
            int[] copy = new int[pixels.length];
            // Horizontal mirror: cell x takes the value at size − 1 − x in the same row.
            for (int y = 0; y < size; y++)
                for (int x = 0; x < size; x++) copy[y * size + x] = pixels[y * size + (size - 1 - x)];
            pixels = copy;
            return;
        }
        if (in(mx, my, rx + 70, by + 18, 66, 15)) {
            push();
            int[] copy = new int[pixels.length];
            // Vertical mirror: whole rows are copied in reverse order.
            for (int y = 0; y < size; y++)
                System.arraycopy(pixels, (size - 1 - y) * size, copy, y * size, size);
            pixels = copy;
            return;
        }
        // Brightness steps by ±0.08 and hue by ±0.05, both through adjust, which pushes its own
        // snapshot.
        if (in(mx, my, rx, by + 36, 66, 15)) { adjust(0, 0.08f); return; }
        if (in(mx, my, rx + 70, by + 36, 66, 15)) { adjust(0, -0.08f); return; }
        if (in(mx, my, rx, by + 54, 66, 15)) { adjust(0.05f, 0); return; }
        if (in(mx, my, rx + 70, by + 54, 66, 15)) { adjust(-0.05f, 0); return; }
        if (in(mx, my, rx, by + 72, 136, 15)) { fromHand(); return; }
        if (in(mx, my, rx, by + 96, 66, 15)) { save(); return; }
        if (in(mx, my, rx + 70, by + 96, 66, 15)) { field_146297_k.func_147108_a(null); return; }
    }

    @Override
    protected void func_146273_a(int mx, int my, int button, long time) {
        // Only brush and eraser continue while dragging. The held button is passed on, so dragging
        // with button 1 keeps picking colours.
        if (painting && (tool == 0 || tool == 1)) paintAt(mx, my, button);
    }

    @Override
    protected void func_146286_b(int mx, int my, int state) {
        painting = false;
    }

    private void save() {
        try {
            // TYPE_INT_ARGB keeps the alpha bytes from pixels.
            BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < size; y++)
                for (int x = 0; x < size; x++) img.setRGB(x, y, pixels[y * size + x]);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            NBTTagCompound d = new NBTTagCompound();
            d.func_74778_a("k", key);
            d.func_74773_a("png", out.toByteArray());
            // func_147108_a(null) runs only after sending. On an IOException nothing is sent and
            // that call is skipped.
            ClientV2.send("px_save", d);
            field_146297_k.func_147108_a(null);
        } catch (IOException ignored) {
        }
    }

    @Override
    protected void func_73869_a(char c, int code) throws IOException {
        if (hex.func_146206_l()) {
            // Return only drops focus and is not passed to the field.
            if (code == Keyboard.KEY_RETURN) hex.func_146195_b(false);
            else hex.func_146201_a(c, code);
            // Reparsed after every key, and only exactly six hex digits change the colour.
            // "#1A2B3C" gives 0xFF1A2B3C, while invalid digits keep the previous colour.
            String t = hex.func_146179_b().replace("#", "");
            if (t.length() == 6) {
                try {
                    color = 0xFF000000 | Integer.parseInt(t, 16);
                } catch (NumberFormatException ignored) {
                }
            }
            return;
        }
        // Z with func_146271_m true undoes like the undo button; other keys go to the base
        // handler.
        if (code == Keyboard.KEY_Z && func_146271_m() && !undo.isEmpty()) { pixels = undo.pop(); return; }
        super.func_73869_a(c, code);
    }

    @Override
    public void func_73876_c() {
        hex.func_146178_a();
    }
}
