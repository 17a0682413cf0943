/*
 * Shows the options of a WSelect as a scrollable list below or above it, with a search field when
 * there are more than ten options, and passes the chosen key to select.choose before clearing the
 * window's overlay. shown holds the options that pass the current query, and scroll is the index
 * of the first visible one; filter rebuilds shown and resets scroll to 0. layout recomputes size,
 * position and rows on each draw and click, and wheel uses whatever rows it last computed.
 */
package com.drararia.client.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiTextField;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/** Раскрывающийся список {@link GuiWindow.WSelect}. */
@SideOnly(Side.CLIENT)
final class DropdownOverlay extends Overlay {

    private static final int ROW = 16;

    private final GuiWindow.WSelect select;
    private final List<GuiWindow.Opt> shown = new ArrayList<GuiWindow.Opt>();
    private GuiTextField search;
    private int scroll;
    private int x;
    private int y;
    private int w;
    private int h;
    private int listY;
    private int rows;

    /** Пересборка по тому же селекту с сохранением набранного поиска и прокрутки. */
    DropdownOverlay(GuiWindow g, GuiWindow.WSelect select, DropdownOverlay old) {
        this(g, select);
        if (this.search != null && old.search != null) {
            this.search.func_146180_a(old.search.func_146179_b());
            filter();
        }
        this.scroll = old.scroll;
    }

    int selectId() { return select.id; }

    DropdownOverlay(GuiWindow g, GuiWindow.WSelect select) {
        this.select = select;
        if (select.opts.size() > 10) {
            this.search = new GuiTextField(9100, UiTheme.font(), 0, 0, 100, 10);
            this.search.func_146185_a(false);
            this.search.func_146195_b(true);
            this.search.func_146203_f(48);
        }
        filter();
        // прокрутка к текущему значению
        for (int i = 0; i < shown.size(); i++) {
            if (shown.get(i).key.equals(select.val)) {
                scroll = Math.max(0, i - 3);
            }
        }
    }

    private void filter() {
        shown.clear();
        String f = search == null ? "" : search.func_146179_b().toLowerCase(Locale.ROOT);
        for (GuiWindow.Opt o : select.opts) {
            // An empty query keeps every option; otherwise the lowercased query must occur in
            // GuiWindow.W.plain of the label, description and key joined by spaces.
            if (!f.isEmpty() && !GuiWindow.W.plain(o.label + " " + o.desc + " " + o.key).contains(f)) continue;
            shown.add(o);
        }
        scroll = 0;
    }

    private boolean hasDesc() {
        for (GuiWindow.Opt o : shown) if (!o.desc.isEmpty()) return true;
        return false;
    }

    private void layout(GuiWindow g) {
        w = Math.max(select.bw, Math.min(240, g.winW - 40));
        boolean desc = hasDesc();
        // Any description among the shown options switches every row to 25 pixels, so the second
        // text line fits.
        int rowH = desc ? 25 : ROW;
        // At least three rows are allowed even in a short window. With winH 200 and 16-pixel rows,
        // 140 / 16 gives 8, so 20 options show 8 rows and h = 8 * 16 + 4 + 16 = 148.
        int maxRows = Math.max(3, (g.winH - 60) / rowH);
        rows = Math.min(maxRows, Math.max(1, shown.size()));
        int searchH = search != null ? 16 : 0;
        h = rows * rowH + 4 + searchH;
        // The list's right edge lines up with the select's right edge and is then kept 6 pixels
        // inside the window; the left clamp comes last, so it wins when the list is wider than the
        // room.
        x = Math.min(select.bx + select.bw - w, g.left + g.winW - w - 6);
        x = Math.max(g.left + 6, x);
        y = select.by + 18;
        // When the list would run past the window's bottom, it flips above the select, but never
        // higher than 26 pixels below the window top.
        if (y + h > g.top + g.winH - 6) y = Math.max(g.top + 22 + 4, select.by - h - 2);
        listY = y + 2 + searchH;
        if (search != null) {
            search.field_146209_f = x + 14;
            search.field_146210_g = y + 5;
        }
    }

    private int rowH() { return hasDesc() ? 25 : ROW; }

    @Override
    void draw(GuiWindow g, int mx, int my, float pt) {
        layout(g);
        UiTheme.rect(x - 1, y - 1, w + 2, h + 2, 0xFF07080A);
        UiTheme.panel(x, y, w, h, 0xFF15171D, UiTheme.ACCENT);
        if (search != null) {
            UiTheme.panel(x + 2, y + 2, w - 4, 13, UiTheme.INPUT, UiTheme.INPUT_BORDER);
            UiTheme.text("⌕", x + 5, y + 5, UiTheme.MUTED);
            if (search.func_146179_b().isEmpty())
                UiTheme.text("поиск…", x + 14, y + 5, UiTheme.MUTED);
            search.func_146194_f();
        }
        int rh = rowH();
        for (int i = 0; i < rows && scroll + i < shown.size(); i++) {
            GuiWindow.Opt o = shown.get(scroll + i);
            int ry = listY + i * rh;
            boolean hover = GuiWindow.inside(mx, my, x + 1, ry, w - 2, rh);
            boolean sel = o.key.equals(select.val);
            if (hover) UiTheme.rect(x + 1, ry, w - 2, rh, 0xFF262D3D);
            else if (sel) UiTheme.rect(x + 1, ry, w - 2, rh, 0xFF1E2A42);
            int tx = x + 5;
            if (!o.icon.func_190926_b()) {
                UiTheme.item(o.icon, tx, ry + (rh - 16) / 2);
                tx += 19;
            }
            UiTheme.text(UiTheme.trim((sel ? "✔ " : "") + o.label, x + w - tx - 6), tx, ry + 4,
                    sel ? 0xFF8FB4FF : UiTheme.TEXT);
            if (!o.desc.isEmpty()) {
                UiTheme.text(UiTheme.trim(o.desc, x + w - tx - 6), tx, ry + 14, UiTheme.MUTED);
            }
        }
        if (shown.size() > rows) {
            int trackH = rows * rh;
            // Thumb height is proportional to the visible share, with a minimum of 10: 8 rows of
            // 16 over 20 options gives 128 * 8 / 20 = 51, and the thumb travels the remaining 77
            // pixels as scroll goes from 0 to 12.
            int thumbH = Math.max(10, trackH * rows / shown.size());
            int thumbY = listY + (trackH - thumbH) * scroll / Math.max(1, shown.size() - rows);
            UiTheme.rect(x + w - 4, thumbY, 2, thumbH, 0xFF6A7183);
        }
        if (shown.isEmpty())
            UiTheme.text("ничего не найдено", x + 6, listY + 4, UiTheme.MUTED);
    }

    @Override
    boolean click(GuiWindow g, int mx, int my, int button) {
        layout(g);
        if (!GuiWindow.inside(mx, my, x, y, w, h)) return false; // клик снаружи закрывает
        if (search != null && my < listY) {
            search.func_146195_b(true);
            return true;
        }
        int rh = rowH();
        // Row index from the offset below listY; a click in the bottom padding or on an empty row
        // past the list is still absorbed without choosing anything.
        int i = (my - listY) / rh;
        if (i >= 0 && i < rows && scroll + i < shown.size()) {
            g.click();
            select.choose(g, shown.get(scroll + i).key);
            g.overlay = null;
        }
        return true;
    }

    @Override
    void key(GuiWindow g, char c, int code) {
        if (search != null) {
            String before = search.func_146179_b();
            search.func_146201_a(c, code);
            // Refiltering only on a real change keeps scroll in place for keys that do not edit
            // the query.
            if (!before.equals(search.func_146179_b())) filter();
        }
    }

    @Override
    void wheel(int dir) {
        // Each wheel step moves two rows, clamped so the last page stays full: 20 options and 8
        // rows cap scroll at 12.
        scroll = Math.max(0, Math.min(Math.max(0, shown.size() - rows), scroll + dir * 2));
    }

    @Override
    void tick() {
        if (search != null) search.func_146178_a();
    }
}
