/*
 * Visual editor for one custom window model `g`, opened by a server message and saved back as
 * JSON. Each frame the draw method lays out the zoomed canvas, draws the window and its elements,
 * then the toolbar, palette/layers and property panels; while drawing, every widget registers a
 * clickable zone in `hits`, and the mouse handler resolves clicks against the zones of the last
 * frame. Text edits live in cached `fields` keyed per selection and reach the model only through
 * `applyFields`, which runs when the selection changes, focus leaves a field, or before saving.
 * Undo and redo stacks hold whole-model JSON snapshots, so any mutation must be preceded by
 * `remember()` (or an equivalent push) to be undoable.
 */
package com.drararia.client.v2;

import com.drararia.client.ui.UiTheme;
import com.drararia.content.CustomContent;
import com.drararia.gui.CustomGui;
import com.drararia.util.ChatUtil;
import com.drararia.util.JsonUtil;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/** Конструктор окон: палитра, слои, холст, свойства, undo/redo, сетка и предпросмотр. */
@SideOnly(Side.CLIENT)
public class GuiDesigner extends GuiScreen {

    /**
     * Rows are {kind, label, tooltip, default width, default height}; the label's icon is the part
     * before the first space (see kindIcon/kindTitle), and the size is used both for the drag
     * ghost and for addElement. Row order is also screen order: row i sits at TOP + 16 + 16·i,
     * which paletteAt inverts.
     */
    private static final Object[][] PALETTE = {
            { "text", "Т  Текст", "Надпись; & — цвета, %player%, %money%", 90, 12 },
            { "button", "▭  Кнопка", "Нажимается — запускает действия", 70, 18 },
            { "rect", "■  Плашка", "Цветной прямоугольник-фон", 80, 40 },
            { "item", "◆  Предмет", "Иконка предмета, можно нажимать", 18, 18 },
            { "image", "🖼  Картинка", "Своя текстура из «Контента»", 32, 32 },
            { "bar", "▬  Полоса", "Заполняется по переменной игрока", 100, 10 },
            { "input", "⌨  Поле ввода", "Игрок пишет текст → переменная", 100, 16 },
            { "line", "—  Линия", "Разделитель", 100, 1 } };

    /**
     * 24 swatches drawn by colorPopup as 8 columns by 3 rows using i % 8 and i / 8; clickColor
     * uses the same mapping, so order here is the on-screen position.
     */
    private static final int[] COLORS = { 0xFFFFFF, 0xC0C0C0, 0x808080, 0x404040, 0x000000, 0x171920,
            0xFF5555, 0xFFAA00, 0xFFFF55, 0x55FF55, 0x2E8B57, 0x55FFFF, 0x2F5BB0, 0x5555FF, 0xAA00AA,
            0xFF55FF, 0x8B2E2E, 0x8B5A2B, 0x1F232C, 0x3A3F4C, 0x4E8CFF, 0xFFD9A0, 0xB4D2FF, 0x0C0E12 };

    /**
     * Panel sizes in screen pixels; layout and inCanvasArea treat everything between them as the
     * canvas area.
     */
    private static final int TOP = 22;
    private static final int LEFT_W = 124;
    private static final int RIGHT_W = 176;
    private static final int BOTTOM = 14;

    private CustomGui g;
    /**
     * Id the model had when loaded or last saved; save sends it as "old" next to the JSON, so a
     * renamed id still carries the previous one.
     */
    private String origId;
    /**
     * Comma-split id list from the opening message; the "then" action offers each non-empty entry
     * other than the current id as a target.
     */
    private String[] guiIds = new String[0];

    // история
    private final Deque<String> undo = new ArrayDeque<String>();
    /**
     * Both stacks hold full JSON snapshots with the newest at the head; redo is cleared whenever a
     * new change is recorded.
     */
    private final Deque<String> redo = new ArrayDeque<String>();
    /**
     * Marks unsaved changes; shown as a dot in the toolbar and used by "list" and "close".
     */
    private boolean dirty;
    /**
     * Set by the first "close" press while dirty; the second press then exits, and any recorded
     * change re-arms the question.
     */
    private boolean confirmExit;

    // состояние
    private int sel = -1;                 // индекс элемента; -2 = само окно
    /**
     * Grid step in window units; 0 disables it. The toolbar cycles 0 → 2 → 4 → 8 → 0.
     */
    private int grid = 4;
    private boolean preview;
    private float zoom = 1f;
    /**
     * Canvas origin in window units, because drawing happens under a zoom scale: screen x = zoom ·
     * (canvasX + x).
     */
    private int canvasX;
    private int canvasY;                  // экран = zoom * (canvasX + x)

    /**
     * 1–8 are the handles numbered as in handlePos; 9 resizes the window from its corner; 10 drags
     * a new element from the palette.
     */
    private int dragMode = -1;            // -1 нет; 0 тело; 1-8 ручки; 9 окно; 10 из палитры
    private String dragKind;
    private int dragMx;
    private int dragMy;
    /**
     * Rectangle captured at press time; every drag step rebuilds the result from it plus the total
     * mouse offset, so rounding and snapping never accumulate.
     */
    private int[] dragRect;
    /**
     * Becomes true on the first real move; release uses it to tell a click from a drag.
     */
    private boolean dragMoved;
    /**
     * Snap lines for the current drag, rebuilt by snapRect and drawn in window coordinates.
     */
    private final List<int[]> guides = new ArrayList<int[]>();  // {0|1 линия вертикальная, координата}

    private long lastClick;
    /**
     * -9 matches no element index, so the first click can never count as a double click.
     */
    private int lastClickIdx = -9;
    private CustomGui.El clipboard;

    // поля свойств
    private boolean focusText;
    /**
     * LinkedHashMap keeps fields in creation order, which is the order they are drawn; Tab moves
     * focus along that order.
     */
    private final Map<String, GuiTextField> fields = new LinkedHashMap<String, GuiTextField>();
    /**
     * Selection the current fields were built for. Setting it to -9 makes the next frame run
     * applyFields with no matching branch (nothing written) and drop the fields, so they are
     * rebuilt from the model; this discards pending text in favor of changes made elsewhere.
     */
    private int fieldsFor = -9;

    // кликабельные зоны с action
    private final List<Object[]> hits = new ArrayList<Object[]>();  // {x,y,w,h,id}

    // палитра цветов — popup
    private String colorProp;             // какое свойство красит popup
    private int colorX;
    private int colorY;
    private GuiTextField hex;

    /**
     * Layer list offset in rows; mouse wheel changes it freely and palette() clamps it to the
     * valid range each frame.
     */
    private int layerScroll;
    private String status = "";
    private long statusUntil;

    /** Вход с сервера — открыть конструктор. */
    public static void register() {
        // Opens the editor when a "cgui_design" message arrives; if the model cannot be read,
        // nothing happens.
        ClientV2.on("cgui_design", d -> {
            CustomGui g = GuiCustom.read(d);
            if (g != null) {
                GuiDesigner x = new GuiDesigner(g);
                // The id list arrives as one comma-joined string.
                x.guiIds = d.func_74779_i("ids").split(",");
                Minecraft.func_71410_x().func_147108_a(x);
            }
        });
    }

    /**
     * Captures the id at load time so a later id edit can be reported on save.
     */
    public GuiDesigner(CustomGui g) {
        this.g = g;
        this.origId = g.id;
    }

    /**
     * Returning false keeps the game running while the editor is open.
     */
    public boolean func_73868_f() {
        return false;
    }

    /**
     * Key repeat lets held keys repeat inside text fields; resetting fieldsFor rebuilds the fields
     * for the new screen size.
     */
    public void func_73866_w_() {
        Keyboard.enableRepeatEvents(true);
        fieldsFor = -9;
    }

    /**
     * Turns key repeat back off when the screen closes.
     */
    public void func_146281_b() {
        Keyboard.enableRepeatEvents(false);
    }

    /**
     * Shows a centered status message for 2.5 seconds.
     */
    private void say(String s) {
        status = s;
        statusUntil = System.currentTimeMillis() + 2500;
    }

    // ---------- история ----------
    private String snapshot() {
        // Serializes the whole model; the same string serves as undo entry, save payload and, in
        // applyFields, as a before/after comparison.
        return JsonUtil.GSON.toJson(g);
    }

    /**
     * Call before mutating: it stores the state prior to the change. The stack is capped at 80
     * entries by dropping the oldest from the tail; a new change clears redo, marks the model
     * dirty and re-arms the exit question.
     */
    private void remember() {
        undo.push(snapshot());
        while (undo.size() > 80)
            undo.removeLast();
        redo.clear();
        dirty = true;
        confirmExit = false;
    }

    /**
     * Replaces the model with a deserialized snapshot and normalizes it; a selection past the end
     * of the new element list is cleared, and fieldsFor = -9 reloads the fields from the restored
     * model instead of writing stale text back.
     */
    private void restore(String json) {
        g = JsonUtil.GSON.fromJson(json, CustomGui.class);
        g.normalize();
        if (sel >= g.elements.size())
            sel = -1;
        fieldsFor = -9;
        dirty = true;
    }

    /**
     * The current state goes onto redo before undo's top replaces it, so redo can return to it.
     */
    private void doUndo() {
        if (!undo.isEmpty()) {
            redo.push(snapshot());
            restore(undo.pop());
            say("Отменено");
        }
    }

    /**
     * Mirror of doUndo: the current state moves onto undo before the redo entry is restored.
     */
    private void doRedo() {
        if (!redo.isEmpty()) {
            undo.push(snapshot());
            restore(redo.pop());
            say("Повторено");
        }
    }

    /**
     * Flushes typed edits first so the payload includes them; origId follows the new id only after
     * sending.
     */
    private void save() {
        applyFields();
        NBTTagCompound d = new NBTTagCompound();
        d.func_74778_a("json", snapshot());
        d.func_74778_a("old", origId);
        ClientV2.send("cgui_save", d);
        origId = g.id;
        dirty = false;
        say("Сохранено");
    }

    // ---------- раскладка холста ----------
    private void layout() {
        int areaW = field_146294_l - LEFT_W - RIGHT_W;
        int areaH = field_146295_m - TOP - BOTTOM;
        // помещается ли окно на экран? иначе базовый масштаб меньше
        float fit = Math.min((areaW - 20f) / g.width, (areaH - 20f) / g.height);
        if (zoom > fit && fit < 1)
            zoom = Math.max(0.25f, fit);
        // Centers the window in the area and converts to window units. Example at zoom 1: screen
        // width 854 gives areaW 554; width 200 gives canvasX = 124 + (554 − 200) / 2 = 301.
        canvasX = (int) ((LEFT_W + (areaW - g.width * zoom) / 2f) / zoom);
        canvasY = (int) ((TOP + (areaH - g.height * zoom) / 2f) / zoom);
    }

    /**
     * Inverse of the canvas transform with floor. Example: zoom 2, canvasX 150, mx 320 → 160 − 150
     * = 10.
     */
    private int cx(int mx) {
        return (int) Math.floor(mx / zoom) - canvasX;
    }

    private int cy(int my) {
        return (int) Math.floor(my / zoom) - canvasY;
    }

    /**
     * Clicks and hovers on the canvas count only between the panels and only while no color popup
     * is open.
     */
    private boolean inCanvasArea(int mx, int my) {
        return mx >= LEFT_W && mx < field_146294_l - RIGHT_W && my >= TOP && my < field_146295_m - BOTTOM
                && colorProp == null;
    }

    /**
     * Returns null for "nothing" (-1), "window" (-2) and any index no longer in the list.
     */
    private CustomGui.El selected() {
        return sel >= 0 && sel < g.elements.size() ? g.elements.get(sel) : null;
    }

    // ============================================================
    // РИСОВКА
    // ============================================================
    @Override
    public void func_73863_a(int mx, int my, float partialTicks) {
        // layout first so cx/cy in this frame and in the next mouse events use the same canvas
        // origin.
        layout();
        // Every widget drawn below re-adds its zone, so the list matches what is on screen.
        hits.clear();
        func_73734_a(0, 0, field_146294_l, field_146295_m, 0xFF0B0D11);

        // Everything until the matching pop is drawn in window units, scaled by zoom.
        GlStateManager.func_179094_E();
        GlStateManager.func_179152_a(zoom, zoom, 1);
        int wx = canvasX;
        int wy = canvasY;
        // тень под окном
        UiTheme.rect(wx + 3, wy + 3, g.width, g.height, 0x60000000);
        GuiRender.window(g, wx, wy, true);

        // сетка
        if (grid > 0 && !preview) {
            // Dots at every second grid step, starting one step in; with grid 4 they fall at 4,
            // 12, 20 and so on.
            for (int gx = grid; gx < g.width; gx += grid * 2)
                for (int gy = grid; gy < g.height; gy += grid * 2)
                    UiTheme.rect(wx + gx, wy + gy, 1, 1, 0x30FFFFFF);
        }

        int cmx = cx(mx);
        int cmy = cy(my);
        for (int i = 0; i < g.elements.size(); i++) {
            CustomGui.El e = g.elements.get(i);
            // Hover is tested in window units; in preview it is passed to the renderer so elements
            // show their hover look.
            boolean hov = inCanvasArea(mx, my) && cmx >= e.x && cmx < e.x + e.w && cmy >= e.y
                    && cmy < e.y + e.h;
            GuiRender.element(e, wx, wy, hov && preview, true);
            if (!preview) {
                // Outline for hovered elements only, not for the selected one or during a drag.
                if (hov && i != sel && dragMode < 0)
                    UiTheme.border(wx + e.x - 1, wy + e.y - 1, e.w + 2, e.h + 2, 0x804E8CFF);
            }
        }

        if (!preview) {
            CustomGui.El s = selected();
            if (s != null) {
                UiTheme.border(wx + s.x - 1, wy + s.y - 1, s.w + 2, s.h + 2, 0xFF4E8CFF);
                // Eight handles as 5×5 blue squares with a 3×3 white center, at the points
                // handlePos gives.
                for (int h = 1; h <= 8; h++) {
                    int[] p = handlePos(s, h);
                    UiTheme.rect(wx + p[0] - 2, wy + p[1] - 2, 5, 5, 0xFF4E8CFF);
                    UiTheme.rect(wx + p[0] - 1, wy + p[1] - 1, 3, 3, 0xFFFFFFFF);
                }
                // Size and position readout under the element during a move (0) or handle drag
                // (1–8).
                if (dragMode >= 0 && dragMode <= 8) {
                    String t = s.w + "×" + s.h + "  (" + s.x + ", " + s.y + ")";
                    UiTheme.round(wx + s.x, wy + s.y + s.h + 3, field_146289_q.func_78256_a(t) + 6, 11,
                            0xE02F5BB0);
                    UiTheme.text(t, wx + s.x + 3, wy + s.y + s.h + 5, 0xFFFFFFFF);
                }
            }
            // выделение окна
            if (sel == -2)
                UiTheme.border(wx - 2, wy - 2, g.width + 4, g.height + 4, 0xFFFFD040);
            // Corner marker for resizing the window; the click handler grabs it within 5 units of
            // (width, height).
            UiTheme.rect(wx + g.width - 5, wy + g.height - 5, 7, 7,
                    sel == -2 ? 0xFFFFD040 : 0xFF606878);
            // направляющие
            for (int[] gl : guides) {
                // gl[0] == 0 is a vertical line at x = gl[1]; lines overhang the window by 6 units
                // on each side.
                if (gl[0] == 0)
                    UiTheme.rect(wx + gl[1], wy - 6, 1, g.height + 12, 0xFFFF40C0);
                else
                    UiTheme.rect(wx - 6, wy + gl[1], g.width + 12, 1, 0xFFFF40C0);
            }
        }

        // призрак перетаскиваемого из палитры
        if (dragMode == 10 && dragRect != null) {
            UiTheme.rect(wx + dragRect[0], wy + dragRect[1], dragRect[2], dragRect[3], 0x604E8CFF);
            UiTheme.border(wx + dragRect[0], wy + dragRect[1], dragRect[2], dragRect[3], 0xFF4E8CFF);
        }
        // After popping the scale, panels are drawn in plain screen pixels.
        GlStateManager.func_179121_F();
        GlStateManager.func_179131_c(1, 1, 1, 1);

        // Draw order fixes hit order: toolbar, then palette, then properties, with the color
        // popup's zones added last.
        toolbar(mx, my);
        palette(mx, my);
        properties(mx, my);

        // подсказка внизу
        UiTheme.rect(0, field_146295_m - BOTTOM, field_146294_l, BOTTOM, 0xF0101218);
        UiTheme.text(UiTheme.trim(hint(), field_146294_l - 8), 4, field_146295_m - BOTTOM + 3, UiTheme.DIM);

        if (colorProp != null)
            colorPopup(mx, my);

        if (!status.isEmpty() && System.currentTimeMillis() < statusUntil) {
            int w = field_146289_q.func_78256_a(status) + 12;
            UiTheme.round((field_146294_l - w) / 2, 28, w, 14, 0xE02F5BB0);
            UiTheme.center(status, field_146294_l / 2, 31, 0xFFFFFFFF);
        }

        // подсказка при наведении на строку палитры
        Object[] pe = paletteAt(mx, my);
        if (pe != null && dragMode < 0)
            func_146283_a(Arrays.asList("§f" + pe[1], "§7" + pe[2],
                    "§8Перетащи на окно или щёлкни"), mx, my);

        super.func_73863_a(mx, my, partialTicks);
    }

    /**
     * Picks the bottom-line hint from the current mode: preview, palette drag, element selected,
     * window selected, or nothing.
     */
    private String hint() {
        if (preview)
            return "§fПредпросмотр: §7так окно увидит игрок. Нажми «Предпросмотр» ещё раз, чтобы вернуться к правке.";
        if (dragMode == 10)
            return "§fОтпусти над окном — элемент появится там.";
        if (sel >= 0)
            return "§7Тяни — двигать, уголки — размер, двойной щелчок — текст · стрелки — на 1 (Shift — на 8) · Del · Ctrl+D — копия · Ctrl+C/V · Ctrl+Z/Y · Ctrl+S — сохранить";
        if (sel == -2)
            return "§7Это само окно: справа — заголовок, размер, цвета. Тяни жёлтый уголок, чтобы изменить размер.";
        return "§7Перетащи элемент из палитры слева на окно · щёлкни по элементу — выбрать · по пустому месту окна — свойства окна · Ctrl+колесо — масштаб";
    }

    // ---------- виджеты ----------
    private int btn(int x, int y, int w, int h, String label, String id, boolean on, int mx, int my) {
        boolean hov = mx >= x && mx < x + w && my >= y && my < y + h && colorProp == null;
        UiTheme.round(x, y, w, h, on ? 0xFF2F5BB0 : hov ? 0xFF2A2F3A : 0xFF1C2028);
        UiTheme.center(UiTheme.trim(label, w - 4), x + w / 2, y + (h - 8) / 2,
                on ? 0xFFFFFFFF : UiTheme.TEXT);
        hits.add(new Object[] { x, y, w, h, id });
        return x + w + 2;
    }

    private void toolbar(int mx, int my) {
        UiTheme.rect(0, 0, field_146294_l, TOP, 0xF0101218);
        int x = 4;
        UiTheme.text("§f▤ " + UiTheme.trim(g.id, 80) + (dirty ? " §e●" : ""), x, 7, 0xFFFFFFFF);
        // Title width is capped at 100 pixels so the buttons after it stay in place.
        x += Math.min(100, field_146289_q.func_78256_a("▤ " + g.id) + 16);
        x = btn(x, 3, field_146289_q.func_78256_a("💾 Сохранить") + 10, 15, "💾 Сохранить", "save",
                dirty, mx, my);
        x = btn(x, 3, field_146289_q.func_78256_a("▶ Проверить") + 10, 15, "▶ Проверить", "test", false,
                mx, my);
        x = btn(x, 3, field_146289_q.func_78256_a("👁 Предпросмотр") + 10, 15, "👁 Предпросмотр",
                "preview", preview, mx, my);
        x += 4;
        x = btn(x, 3, 22, 15, "↶", "undo", false, mx, my);
        x = btn(x, 3, 22, 15, "↷", "redo", false, mx, my);
        x += 4;
        String gl = grid == 0 ? "Сетка: нет" : "Сетка: " + grid;
        x = btn(x, 3, field_146289_q.func_78256_a(gl) + 10, 15, gl, "grid", grid > 0, mx, my);
        String zl = Math.round(zoom * 100) + "%";
        x = btn(x, 3, field_146289_q.func_78256_a(zl) + 10, 15, zl, "zoom", false, mx, my);
        // справа
        btn(field_146294_l - 132, 3, 64, 15, "Все окна…", "list", false, mx, my);
        btn(field_146294_l - 66, 3, 62, 15, confirmExit ? "§eТочно?" : "✕ Закрыть", "close",
                false, mx, my);
    }

    /** Строка палитры под мышью. */
    private Object[] paletteAt(int mx, int my) {
        if (mx < LEFT_W && my >= TOP + 16) {
            int i = (my - TOP - 16) / 16;
            return i >= 0 && i < PALETTE.length ? PALETTE[i] : null;
        }
        return null;
    }

    private void palette(int mx, int my) {
        UiTheme.rect(0, TOP, LEFT_W, field_146295_m - TOP - BOTTOM, 0xF0121419);
        UiTheme.text("§7Палитра", 6, TOP + 4, UiTheme.DIM);
        for (int i = 0; i < PALETTE.length; i++) {
            int y = TOP + 16 + i * 16;
            boolean hov = mx < LEFT_W && my >= y && my < y + 16 && colorProp == null;
            UiTheme.round(4, y + 1, LEFT_W - 8, 14, hov ? 0xFF2A3550 : 0xFF1B1E26);
            UiTheme.text((String) PALETTE[i][1], 9, y + 4, UiTheme.TEXT);
        }

        // список слоёв — сверху = ближе к зрителю
        int ly = TOP + 20 + PALETTE.length * 16;
        UiTheme.text("§7Слои §8(сверху — ближе)", 6, ly, UiTheme.DIM);
        ly += 12;
        // само окно
        UiTheme.round(4, ly, LEFT_W - 8, 12, sel == -2 ? 0xFF2A4170 : 0xFF1B1E26);
        UiTheme.text("§e▣ Окно", 9, ly + 2, 0xFFFFE080);
        // The fixed "window" row maps to sel = -2 through action().
        hits.add(new Object[] { 4, ly, LEFT_W - 8, 12, "layer:-2" });
        ly += 13;
        // Rows that fit above the bottom bar, at least one. Scroll is clamped to elements − rows;
        // example: 20 elements and 8 rows allow 0..12.
        int rows = Math.max(1, (field_146295_m - BOTTOM - ly) / 12);
        layerScroll = Math.max(0, Math.min(Math.max(0, g.elements.size() - rows), layerScroll));
        for (int r = 0; r < rows && r + layerScroll < g.elements.size(); r++) {
            // Rows are reversed: row 0 shows the last element, which is drawn last and so appears
            // on top.
            int i = g.elements.size() - 1 - (r + layerScroll); // сверху = последний
            CustomGui.El e = g.elements.get(i);
            int y = ly + r * 12;
            boolean s = i == sel;
            boolean hov = mx < LEFT_W && my >= y && my < y + 12;
            UiTheme.round(4, y, LEFT_W - 8, 11, s ? 0xFF2A4170 : hov ? 0xFF22262F : 0xFF15171D);
            // Elements without text are labeled by their kind title; formatting codes are stripped
            // from the text.
            String name = kindIcon(e.kind) + " " + (e.text.isEmpty() ? kindTitle(e.kind)
                    : ChatUtil.strip(e.text));
            UiTheme.text(UiTheme.trim(name, LEFT_W - 16), 8, y + 2, s ? 0xFFFFE080 : UiTheme.TEXT);
            hits.add(new Object[] { 4, y, LEFT_W - 8, 11, "layer:" + i });
        }
    }

    /**
     * Part of the palette label before the first space, e.g. "Т" from "Т  Текст"; unknown kinds
     * give "?".
     */
    private static String kindIcon(String k) {
        for (Object[] p : PALETTE)
            if (p[0].equals(k))
                return ((String) p[1]).split(" ")[0];
        return "?";
    }

    /**
     * Label text after the first space, trimmed, e.g. "Текст"; unknown kinds return the kind
     * itself.
     */
    private static String kindTitle(String k) {
        for (Object[] p : PALETTE)
            if (p[0].equals(k))
                return ((String) p[1]).substring(((String) p[1]).indexOf(' ')).trim();
        return k;
    }

    // ---------- панель свойств ----------
    private GuiTextField field(String key, String value, int maxLen) {
        GuiTextField f = fields.get(key);
        if (f == null) {
            f = new GuiTextField(700 + fields.size(), field_146289_q, 0, 0, 50, 12);
            f.func_146203_f(maxLen);
            f.func_146185_a(false);
            f.func_146180_a(value);
            fields.put(key, f);
        } else if (!f.func_146206_l()) {
            f.func_146180_a(value);
        }
        return f;
    }

    /**
     * The label's width is taken from the field's width. Position and width are reassigned each
     * frame because the panel moves with the screen size.
     */
    private void drawField(String key, String label, String value, int x, int y, int w, int maxLen) {
        GuiTextField f = field(key, value, maxLen);
        if (!label.isEmpty()) {
            UiTheme.text(label, x, y + 2, UiTheme.DIM);
            int lw = field_146289_q.func_78256_a(label) + 4;
            x += lw;
            w -= lw;
        }
        UiTheme.rect(x, y - 1, w, 12, f.func_146206_l() ? 0xFF0F1830 : UiTheme.INPUT);
        UiTheme.border(x, y - 1, w, 12, f.func_146206_l() ? 0xFF4E8CFF : 0xFF2C303B);
        f.field_146209_f = x + 3;
        f.field_146210_g = y + 1;
        f.field_146218_h = w - 6;
        f.func_146194_f();
    }

    /**
     * Draws a labeled color box (or "нет" when `none`) and registers "color:<id>", which opens the
     * popup for that property.
     */
    private void swatch(int x, int y, String label, int rgb, boolean none, String id, int mx, int my) {
        UiTheme.text(label, x, y + 2, UiTheme.DIM);
        int sx = x + field_146289_q.func_78256_a(label) + 4;
        UiTheme.rect(sx, y, 22, 11, 0xFF000000);
        if (none) {
            UiTheme.rect(sx + 1, y + 1, 20, 9, 0xFF2A2D35);
            UiTheme.text("§8нет", sx + 3, y + 2, 0xFFFFFFFF);
        } else
            UiTheme.rect(sx + 1, y + 1, 20, 9, 0xFF000000 | (rgb & 0xFFFFFF));
        hits.add(new Object[] { sx, y, 22, 11, "color:" + id });
    }

    /**
     * Rebuilds the right panel each frame for the window (sel == -2), for nothing selected, or for
     * the selected element; which controls appear depends on the element kind.
     */
    private void properties(int mx, int my) {
        int x = field_146294_l - RIGHT_W;
        UiTheme.rect(x, TOP, RIGHT_W, field_146295_m - TOP - BOTTOM, 0xF0121419);
        int px = x + 6;
        int pw = RIGHT_W - 12;
        // On a selection change the old selection's edits are flushed before the fields are
        // dropped; drawField recreates them lazily below.
        if (fieldsFor != sel) {
            applyFields();
            fields.clear();
            fieldsFor = sel;
        }
        CustomGui.El e = selected();
        int y = TOP + 6;
        if (sel == -2) {
            // свойства самого окна
            UiTheme.text("§e▣ Окно", px, y, 0xFFFFE080);
            y += 14;
            drawField("id", "id", g.id, px, y, pw, 32);
            y += 15;
            drawField("title", "Заголовок", g.title, px, y, pw, 100);
            y += 15;
            // Size fields allow 4 characters; applyFields clamps the values.
            drawField("w", "Ширина", Integer.toString(g.width), px, y, pw / 2 - 2, 4);
            drawField("h", "Высота", Integer.toString(g.height), px + pw / 2 + 2, y, pw / 2 - 2, 4);
            y += 17;
            swatch(px, y, "Фон", g.bg, false, "wbg", mx, my);
            // A negative border means "no border".
            swatch(px + 60, y, "Рамка", g.border, g.border < 0, "wborder", mx, my);
            y += 15;
            UiTheme.text("§7Прозрачность фона: §f" + Math.round(g.bgAlpha * 100) + "%", px, y + 2,
                    UiTheme.DIM);
            btn(x + RIGHT_W - 40, y, 16, 12, "−", "walpha:-", false, mx, my);
            btn(x + RIGHT_W - 22, y, 16, 12, "+", "walpha:+", false, mx, my);
            y += 16;
            btn(px, y, pw, 14, (g.dim ? "☑" : "☐") + " Затемнять мир за окном", "wdim", false, mx, my);
            y += 16;
            btn(px, y, pw, 14, (g.closeButton ? "☑" : "☐") + " Крестик «закрыть»", "wclose", false,
                    mx, my);
            y += 16;
            btn(px, y, pw, 14, "Обновлять: " + (g.refresh == 0 ? "нет" : "раз в " + g.refresh + " с"),
                    "wrefresh", false, mx, my);
            y += 20;
            List<String> help = field_146289_q.func_78271_c(
                    "§8Открыть окно игроку: шаг §7gui " + g.id + "§8, команда §7/gui open "
                            + g.id + " <ник>§8, кнопка 3D-панели или NPC.", pw);
            for (String l : help) {
                UiTheme.text(l, px, y, 0xFFFFFFFF);
                y += 10;
            }
            // The window branch ends here; element controls below are never drawn for it.
            return;
        }
        if (e == null) {
            UiTheme.text("§7Свойства", px, y, UiTheme.DIM);
            List<String> help = field_146289_q.func_78271_c(
                    "§8Выбери элемент на окне — тут появятся его текст, размер, цвета и действия. Щёлкни по пустому месту окна — свойства самого окна.",
                    pw);
            for (int i = 0; i < help.size(); i++)
                UiTheme.text(help.get(i), px, y + 14 + i * 10, 0xFFFFFFFF);
            return;
        }
        UiTheme.text("§e" + kindIcon(e.kind) + " " + kindTitle(e.kind), px, y, 0xFFFFE080);
        y += 14;
        // Line and image elements have no text field.
        boolean hasText = !"line".equals(e.kind) && !"image".equals(e.kind);
        if (hasText) {
            drawField("text", "item".equals(e.kind) ? "Число"
                    : "input".equals(e.kind) ? "Текст" : "Текст", e.text, px, y, pw, 300);
            y += 15;
        }
        // Set by a double click; handled here because the "text" field only exists once drawField
        // has run this frame.
        if (focusText) { // двойной щелчок — сразу в поле
            focusText = false;
            GuiTextField t = fields.get("text");
            if (t != null) {
                t.func_146195_b(true);
                t.func_146202_e();
            }
        }
        drawField("x", "X", Integer.toString(e.x), px, y, pw / 2 - 2, 4);
        drawField("y", "Y", Integer.toString(e.y), px + pw / 2 + 2, y, pw / 2 - 2, 4);
        y += 15;
        drawField("ew", "Ш", Integer.toString(e.w), px, y, pw / 2 - 2, 4);
        drawField("eh", "В", Integer.toString(e.h), px + pw / 2 + 2, y, pw / 2 - 2, 4);
        y += 16;

        // Text color is offered only for kinds that show text, except item.
        if (hasText && !"item".equals(e.kind))
            swatch(px, y, "Текст", e.color, false, "color", mx, my);
        // The background swatch is hidden for text elements whose background is fully transparent,
        // which is how new text elements start.
        if (!"text".equals(e.kind) || e.bgAlpha > 0)
            swatch(px + 62, y, "Фон", e.bg, false, "bg", mx, my);
        y += 14;
        swatch(px, y, "Рамка", e.border, e.border < 0, "border", mx, my);
        UiTheme.text("§7фон " + Math.round(e.bgAlpha * 100) + "%", px + 62, y + 2, UiTheme.DIM);
        btn(x + RIGHT_W - 40, y, 16, 12, "−", "alpha:-", false, mx, my);
        btn(x + RIGHT_W - 22, y, 16, 12, "+", "alpha:+", false, mx, my);
        y += 15;

        // Alignment, text scale and shadow are offered for text-bearing kinds except item and
        // input.
        if (hasText && !"item".equals(e.kind) && !"input".equals(e.kind)) {
            // выравнивание + масштаб + тень
            btn(px, y, 18, 13, "◧", "align:0", e.align == 0, mx, my);
            btn(px + 20, y, 18, 13, "▣", "align:1", e.align == 1, mx, my);
            btn(px + 40, y, 18, 13, "◨", "align:2", e.align == 2, mx, my);
            UiTheme.text("§7×" + fmt(e.scale), px + 64, y + 3, UiTheme.DIM);
            btn(px + 92, y, 16, 13, "A−", "scale:-", false, mx, my);
            btn(px + 110, y, 16, 13, "A+", "scale:+", false, mx, my);
            btn(px + 128, y, 36, 13, e.shadow ? "Тень✔" : "Тень", "shadow", e.shadow, mx, my);
            y += 16;
        }
        if ("button".equals(e.kind) || "rect".equals(e.kind)) {
            btn(px, y, pw, 13, (e.round ? "☑" : "☐") + " Скруглённые углы", "round", false, mx, my);
            y += 15;
        }
        if ("item".equals(e.kind)) {
            drawField("item", "Предмет", e.item, px, y, pw - 44, 80);
            btn(x + RIGHT_W - 48, y - 1, 42, 13, "Из руки", "item_hand", false, mx, my);
            y += 15;
        }
        if ("image".equals(e.kind)) {
            drawField("image", "Текстура", e.image, px, y, pw - 24, 40);
            btn(x + RIGHT_W - 28, y - 1, 22, 13, "▸", "image_next", false, mx, my);
            y += 13;
            UiTheme.text("§8▸ — следующая из «Контента»", px, y + 1, 0xFFFFFFFF);
            y += 12;
        }
        if ("bar".equals(e.kind) || "input".equals(e.kind)) {
            drawField("var", "Переменная", e.var, px, y, pw, 40);
            y += 15;
            if ("bar".equals(e.kind)) {
                drawField("max", "Максимум", fmt(e.max), px, y, pw, 10);
                y += 15;
            }
        }
        drawField("tooltip", "input".equals(e.kind) ? "Подсказка" : "При наведении", e.tooltip,
                px, y, pw, 200);
        y += 17;

        // Click actions and the follow-up behavior apply only to button, item and image elements.
        if ("button".equals(e.kind) || "item".equals(e.kind) || "image".equals(e.kind)) {
            btn(px, y, pw, 15, "⚡ Действия при нажатии (" + e.steps.size() + ")…", "steps",
                    !e.steps.isEmpty(), mx, my);
            y += 17;
            btn(px, y, pw, 14, "Потом: " + thenTitle(e.then), "then", false, mx, my);
            y += 17;
        }
        // порядок и действия с элементом
        btn(px, y, pw / 2 - 1, 14, "▲ Вперёд", "front", false, mx, my);
        btn(px + pw / 2 + 1, y, pw / 2 - 1, 14, "▼ Назад", "back", false, mx, my);
        y += 16;
        btn(px, y, pw / 2 - 1, 14, "⧉ Копия", "dup", false, mx, my);
        btn(px + pw / 2 + 1, y, pw / 2 - 1, 14, "§c✕ Удалить", "delete", false, mx, my);
        y += 16;
        btn(px, y, pw, 14, "По центру окна ↔", "center", false, mx, my);
    }

    /**
     * Empty or unrecognized values mean the window stays open.
     */
    private static String thenTitle(String t) {
        if ("close".equals(t))
            return "закрыть окно";
        if (t.startsWith("gui:"))
            return "окно «" + t.substring(4) + "»";
        return "окно остаётся";
    }

    /**
     * Whole numbers print without decimals; others use two decimals with trailing zeros removed:
     * 2.0 → "2", 2.5 → "2.50" → "2.5". Locale.ROOT keeps the decimal point a dot.
     */
    private static String fmt(double d) {
        return d == Math.floor(d) ? Integer.toString((int) d)
                : String.format(Locale.ROOT, "%.2f", d).replaceAll("0+$", "");
    }

    /**
     * Accepts a comma as decimal separator and rounds: "12,6" → 13; anything unparsable returns
     * the default.
     */
    private static int num(String s, int def) {
        try {
            return (int) Math.round(Double.parseDouble(s.trim().replace(',', '.')));
        } catch (Exception e) {
            return def;
        }
    }

    /** Переносит значения полей в модель (с записью в историю при изменении). */
    private void applyFields() {
        if (fields.isEmpty())
            return;
        String before = snapshot();
        if (fieldsFor == -2) {
            // Window ids are trimmed and lower-cased.
            g.id = get("id", g.id).trim().toLowerCase(Locale.ROOT);
            g.title = get("title", g.title);
            g.width = Math.max(40, Math.min(1000, num(get("w", "" + g.width), g.width)));
            g.height = Math.max(30, Math.min(1000, num(get("h", "" + g.height), g.height)));
        } else if (fieldsFor >= 0 && fieldsFor < g.elements.size()) {
            CustomGui.El e = g.elements.get(fieldsFor);
            e.text = get("text", e.text);
            e.x = num(get("x", "" + e.x), e.x);
            e.y = num(get("y", "" + e.y), e.y);
            e.w = Math.max(1, num(get("ew", "" + e.w), e.w));
            e.h = Math.max(1, num(get("eh", "" + e.h), e.h));
            e.item = get("item", e.item);
            e.image = get("image", e.image);
            e.var = get("var", e.var);
            e.tooltip = get("tooltip", e.tooltip);
            try {
                // An unparsable maximum keeps the previous value.
                e.max = Double.parseDouble(get("max", fmt(e.max)).replace(',', '.'));
            } catch (NumberFormatException ignored) {
            }
        }
        String after = snapshot();
        if (!before.equals(after)) {
            undo.push(before);
            redo.clear();
            dirty = true;
        }
    }

    /**
     * Text of a field, or the given default if no field with that key exists.
     */
    private String get(String key, String def) {
        GuiTextField f = fields.get(key);
        return f == null ? def : f.func_146179_b();
    }

    // ---------- палитра цветов ----------
    private int colorValue(String id) {
        CustomGui.El e = selected();
        switch (id) {
        case "wbg":
            return g.bg;
        case "wborder":
            return g.border;
        case "color":
            return e == null ? 0 : e.color;
        case "bg":
            return e == null ? 0 : e.bg;
        default:
            return e == null ? -1 : e.border;
        }
    }

    /**
     * Each pick records its own history entry.
     */
    private void setColor(String id, int rgb) {
        remember();
        CustomGui.El e = selected();
        switch (id) {
        case "wbg":
            g.bg = rgb;
            break;
        case "wborder":
            g.border = rgb;
            break;
        case "color":
            if (e != null)
                e.color = rgb;
            break;
        case "bg":
            if (e != null) {
                e.bg = rgb;
                // A background chosen while almost fully transparent (below 0.05) would stay
                // invisible, so opacity jumps to 1.
                if (e.bgAlpha < 0.05)
                    e.bgAlpha = 1; // иначе цвет не появится — прозрачность 0
            }
            break;
        default:
            if (e != null)
                e.border = rgb;
            break;
        }
    }

    /**
     * The popup is clamped to stay on screen. clickColor recomputes the same geometry, so
     * positions here and there must change together.
     */
    private void colorPopup(int mx, int my) {
        int w = 150;
        int h = 96;
        int x = Math.min(colorX, field_146294_l - w - 4);
        int y = Math.min(colorY, field_146295_m - h - 4);
        UiTheme.panel(x, y, w, h, 0xF8181B22, UiTheme.ACCENT);
        for (int i = 0; i < COLORS.length; i++) {
            int cx = x + 6 + (i % 8) * 17;
            int cy = y + 6 + (i / 8) * 14;
            UiTheme.rect(cx, cy, 15, 12, 0xFF000000);
            UiTheme.rect(cx + 1, cy + 1, 13, 10, 0xFF000000 | COLORS[i]);
        }
        // полоса оттенка
        int by = y + 50;
        // Hue strip: column i gets hue i / 137, spanning 0..1 across the 138 columns at saturation
        // 0.8 and full brightness.
        for (int i = 0; i < w - 12; i++)
            UiTheme.rect(x + 6 + i, by, 1, 10,
                    0xFF000000 | Color.HSBtoRGB(i / (float) (w - 13), 0.8f, 1f));
        // HEX
        if (hex == null) {
            hex = new GuiTextField(9900, field_146289_q, 0, 0, 56, 12);
            hex.func_146203_f(7);
            hex.func_146185_a(false);
        }
        UiTheme.text("§7HEX", x + 6, y + 68, UiTheme.DIM);
        UiTheme.rect(x + 30, y + 66, 60, 12, UiTheme.INPUT);
        hex.field_146209_f = x + 33;
        hex.field_146210_g = y + 68;
        // The HEX text is refreshed from the model only while unfocused, so typing is not
        // overwritten.
        if (!hex.func_146206_l()) {
            int v = colorValue(colorProp);
            hex.func_146180_a(v < 0 ? "" : String.format("#%06X", v & 0xFFFFFF));
        }
        hex.func_146194_f();
        boolean canNone = "border".equals(colorProp) || "wborder".equals(colorProp);
        if (canNone)
            btn(x + 96, y + 65, 48, 14, "Без рамки", "cnone", false, -1, -1);
        UiTheme.text("§8Enter — применить, Esc — закрыть", x + 6, y + 84, 0xFFFFFFFF);
    }

    /**
     * Returns true when the click belongs to the popup. A click outside closes it and returns
     * false, so the same click continues into normal handling.
     */
    private boolean clickColor(int mx, int my) {
        int w = 150;
        int h = 96;
        int x = Math.min(colorX, field_146294_l - w - 4);
        int y = Math.min(colorY, field_146295_m - h - 4);
        if (mx < x || mx >= x + w || my < y || my >= y + h) {
            colorProp = null;
            return false;
        }
        for (int i = 0; i < COLORS.length; i++) {
            int cx = x + 6 + (i % 8) * 17;
            int cy = y + 6 + (i / 8) * 14;
            if (mx >= cx && mx < cx + 15 && my >= cy && my < cy + 12) {
                setColor(colorProp, COLORS[i]);
                return true;
            }
        }
        // Same mapping as the drawn strip: hue = (mx − x − 6) / 137.
        if (my >= y + 50 && my < y + 60 && mx >= x + 6 && mx < x + w - 6) {
            setColor(colorProp,
                    Color.HSBtoRGB((mx - x - 6) / (float) (w - 13), 0.8f, 1f)
                            & 0xFFFFFF);
            return true;
        }
        boolean canNone = "border".equals(colorProp) || "wborder".equals(colorProp);
        // "No border" stores -1, the value the swatches treat as none, and closes the popup.
        if (canNone && mx >= x + 96 && mx < x + 144 && my >= y + 65 && my < y + 79) {
            setColor(colorProp, -1);
            colorProp = null;
            return true;
        }
        // Any other click inside the popup goes to the HEX field, focusing or unfocusing it.
        hex.func_146192_a(mx, my, 0);
        return true;
    }

    // ============================================================
    // ГЕОМЕТРИЯ / УПРАВЛЕНИЕ НА ХОЛСТЕ
    // ============================================================
    /** Точка ручки h: 1-8 от левого верхнего по часовой. */
    private static int[] handlePos(CustomGui.El e, int h) {
        int x0 = e.x;
        int y0 = e.y;
        int x1 = e.x + e.w;
        int y1 = e.y + e.h;
        int xm = e.x + e.w / 2;
        int ym = e.y + e.h / 2;
        switch (h) {
        case 1:
            return new int[] { x0, y0 };
        case 2:
            return new int[] { xm, y0 };
        case 3:
            return new int[] { x1, y0 };
        case 4:
            return new int[] { x1, ym };
        case 5:
            return new int[] { x1, y1 };
        case 6:
            return new int[] { xm, y1 };
        case 7:
            return new int[] { x0, y1 };
        default:
            return new int[] { x0, ym };
        }
    }

    /** Ручка выделенного элемента рядом с мышью (-1 нет). */
    private int handleAt(int mx, int my) {
        CustomGui.El e = selected();
        if (e == null)
            return -1;
        int x = cx(mx);
        int y = cy(my);
        // Tolerance in window units keeps the grab zone near 4 screen pixels: zoom 0.5 → 8, zoom 1
        // → 4, zoom 2 → 2 raised to 3.
        int tol = Math.max(3, (int) (4 / zoom));
        for (int h = 1; h <= 8; h++) {
            int[] p = handlePos(e, h);
            if (Math.abs(x - p[0]) <= tol && Math.abs(y - p[1]) <= tol)
                return h;
        }
        return -1;
    }

    /** Верхний элемент под мышью (-1 нет). */
    private int elementAt(int mx, int my) {
        int x = cx(mx);
        int y = cy(my);
        for (int i = g.elements.size() - 1; i >= 0; i--) {
            CustomGui.El e = g.elements.get(i);
            if (x >= e.x - 1 && x < e.x + e.w + 1 && y >= e.y - 1 && y < e.y + e.h + 1)
                return i;
        }
        return -1;
    }

    /** Что под мышью в экранных зонах. */
    private String hitAt(int mx, int my) {
        for (int i = hits.size() - 1; i >= 0; i--) {
            Object[] h = hits.get(i);
            int x = (Integer) h[0];
            int y = (Integer) h[1];
            if (mx >= x && mx < x + (Integer) h[2] && my >= y && my < y + (Integer) h[3])
                return (String) h[4];
        }
        return null;
    }

    /**
     * Примагничивание: края/центр к краям/центрам окна и других элементов.
     * moveX/moveY — двигаем (иначе растягиваем). Возвращает {x,y,w,h}.
     */
    private int[] snapRect(int[] r, boolean moveX, boolean moveY, boolean resizeL,
            boolean resizeR, boolean resizeT, boolean resizeB) {
        // Guides are cleared first, so only this call's matches are drawn.
        guides.clear();
        // Holding left Alt skips both guide and grid snapping.
        if (Keyboard.isKeyDown(Keyboard.KEY_LMENU))
            return r; // Alt — без магнита
        // Targets are the window edges, center and 6-unit insets (plus y = 20), and the edges and
        // centers of every element except the selected one.
        int tol = Math.max(2, (int) (4 / zoom));
        List<Integer> xs = new ArrayList<Integer>(
                Arrays.asList(0, g.width / 2, g.width, 6, g.width - 6));
        List<Integer> ys = new ArrayList<Integer>(
                Arrays.asList(0, g.height / 2, g.height, 6, g.height - 6, 20));
        for (int i = 0; i < g.elements.size(); i++) {
            if (i == sel)
                continue;
            CustomGui.El o = g.elements.get(i);
            xs.add(o.x);
            xs.add(o.x + o.w / 2);
            xs.add(o.x + o.w);
            ys.add(o.y);
            ys.add(o.y + o.h / 2);
            ys.add(o.y + o.h);
        }
        int x = r[0], y = r[1], w = r[2], h = r[3];
        boolean gx = false;
        boolean gy = false;
        // For moves, the nearest of all candidate/target pairs wins, with ties going to the first
        // found. Example: tol 4, x = 97, w = 20, window width 200: left 97 to center 100 gives 3,
        // so x becomes 100 and a vertical guide is drawn at 100.
        if (moveX) {
            // кандидаты: левый, центр, правый
            int[] cand = { x, x + w / 2, x + w };
            int best = tol + 1;
            int shift = 0;
            int line = 0;
            for (int k = 0; k < 3; k++)
                for (int v : xs) {
                    int d = v - cand[k];
                    if (Math.abs(d) < Math.abs(best)) {
                        best = d;
                        shift = d;
                        line = v;
                    }
                }
            if (Math.abs(best) <= tol) {
                x += shift;
                guides.add(new int[] { 0, line });
                gx = true;
            }
        }
        if (moveY) {
            int[] cand = { y, y + h / 2, y + h };
            int best = tol + 1;
            int shift = 0;
            int line = 0;
            for (int k = 0; k < 3; k++)
                for (int v : ys) {
                    int d = v - cand[k];
                    if (Math.abs(d) < Math.abs(best)) {
                        best = d;
                        shift = d;
                        line = v;
                    }
                }
            if (Math.abs(best) <= tol) {
                y += shift;
                guides.add(new int[] { 1, line });
                gy = true;
            }
        }
        // растяжение — примагничиваем только активный край
        if (resizeR || resizeL) {
            int edge = resizeR ? x + w : x;
            for (int v : xs)
                if (Math.abs(v - edge) <= tol) {
                    if (resizeR)
                        w = v - x;
                    else {
                        w += x - v;
                        x = v;
                    }
                    guides.add(new int[] { 0, v });
                    gx = true;
                    break;
                }
        }
        if (resizeB || resizeT) {
            int edge = resizeB ? y + h : y;
            for (int v : ys)
                if (Math.abs(v - edge) <= tol) {
                    if (resizeB)
                        h = v - y;
                    else {
                        h += y - v;
                        y = v;
                    }
                    guides.add(new int[] { 1, v });
                    gy = true;
                    break;
                }
        }
        // иначе — обычное примагничивание к сетке
        if (grid > 0) {
            if (!gx) {
                if (moveX)
                    x = Math.round(x / (float) grid) * grid;
                else if (resizeR)
                    w = Math.round((x + w) / (float) grid) * grid - x;
                else if (resizeL) {
                    int nx = Math.round(x / (float) grid) * grid;
                    w += x - nx;
                    x = nx;
                }
            }
            if (!gy) {
                if (moveY)
                    y = Math.round(y / (float) grid) * grid;
                else if (resizeB)
                    h = Math.round((y + h) / (float) grid) * grid - y;
                else if (resizeT) {
                    int ny = Math.round(y / (float) grid) * grid;
                    h += y - ny;
                    y = ny;
                }
            }
        }
        // Width and height never drop below 1.
        return new int[] { x, y, Math.max(1, w), Math.max(1, h) };
    }

    // ============================================================
    // ВВОД
    // ============================================================
    @Override
    protected void func_73864_a(int mx, int my, int button) throws IOException {
        // Priority order: color popup, text fields, button zones, palette, then the canvas.
        if (colorProp != null && clickColor(mx, my))
            return;

        // поля свойств
        boolean fieldClicked = false;
        // Clicking a field focuses it and swallows the click; a field that loses focus here has
        // its text flushed into the model.
        for (GuiTextField f : fields.values()) {
            boolean was = f.func_146206_l();
            f.func_146192_a(mx, my, button);
            if (f.func_146206_l())
                fieldClicked = true;
            if (was && !f.func_146206_l())
                applyFields();
        }
        if (fieldClicked)
            return;

        // кнопки панели/шапки
        String hit = hitAt(mx, my);
        // Zones react only to the left button.
        if (hit != null && button == 0) {
            action(hit, mx, my);
            return;
        }

        // начать тащить из палитры
        Object[] pe = paletteAt(mx, my);
        // A palette press only arms the drag; release decides whether and where the element is
        // added.
        if (pe != null && button == 0) {
            dragMode = 10;
            dragKind = (String) pe[0];
            dragMx = mx;
            dragMy = my;
            dragRect = null;
            dragMoved = false;
            return;
        }
        if (!inCanvasArea(mx, my) || preview)
            return;
        // Right click selects what is under the mouse without dragging; on empty space it clears
        // the selection.
        if (button == 1) { // правый — выбрать то, что под мышью
            sel = elementAt(mx, my);
            return;
        }
        if (button != 0)
            return;

        int x = cx(mx);
        int y = cy(my);
        // угол окна — меняем его размер
        if (Math.abs(x - g.width) <= 5 && Math.abs(y - g.height) <= 5) {
            remember();
            sel = -2;
            dragMode = 9;
            dragMx = mx;
            dragMy = my;
            dragRect = new int[] { 0, 0, g.width, g.height };
            return;
        }
        // Handles are tested before element bodies, so a handle on another element's area still
        // wins.
        int h = handleAt(mx, my);
        if (h > 0) {
            remember();
            CustomGui.El e = selected();
            dragMode = h;
            dragMx = mx;
            dragMy = my;
            dragRect = new int[] { e.x, e.y, e.w, e.h };
            return;
        }
        int i = elementAt(mx, my);
        if (i >= 0) {
            long now = System.currentTimeMillis();
            // Two clicks on the same element within 350 ms count as a double click; it focuses the
            // text field and starts no drag.
            boolean dbl = i == lastClickIdx && now - lastClick < 350;
            lastClick = now;
            lastClickIdx = i;
            sel = i;
            if (dbl) { // двойной щелчок — в текст
                focusText = true;
                return;
            }
            // A bare snapshot, without clearing redo or marking dirty: the drag handler upgrades
            // it on the first real move, and release pops it if nothing moved.
            undo.push(snapshot());
            CustomGui.El e = g.elements.get(i);
            dragMode = 0;
            dragMx = mx;
            dragMy = my;
            dragMoved = false;
            dragRect = new int[] { e.x, e.y, e.w, e.h };
            return;
        }
        // Clicking empty space inside the window selects the window; outside it clears the
        // selection.
        sel = x >= 0 && y >= 0 && x < g.width && y < g.height ? -2 : -1;
    }

    @Override
    protected void func_146273_a(int mx, int my, int button, long time) {
        if (dragMode < 0 || button != 0)
            return;
        // Offset from the press point in window units, applied to dragRect rather than the current
        // values.
        int dx = Math.round((mx - dragMx) / zoom);
        int dy = Math.round((my - dragMy) / zoom);
        if (dragMode == 10) { // из палитры — ставим по центру курсора
            // The drag counts as moved after more than 3 screen pixels (horizontal plus vertical).
            if (Math.abs(mx - dragMx) + Math.abs(my - dragMy) > 3)
                dragMoved = true;
            Object[] pe = paletteFor(dragKind);
            int w = (Integer) pe[3];
            int h = (Integer) pe[4];
            dragRect = snapRect(new int[] { cx(mx) - w / 2, cy(my) - h / 2, w, h }, true, true,
                    false, false, false, false);
            return;
        }
        if (dragMode == 9) { // размер окна
            // Width and height come from the press-time size plus the offset, clamped like
            // applyFields, then rounded to the grid.
            g.width = Math.max(40, Math.min(1000, dragRect[2] + dx));
            g.height = Math.max(30, Math.min(1000, dragRect[3] + dy));
            if (grid > 0) {
                g.width = Math.round(g.width / (float) grid) * grid;
                g.height = Math.round(g.height / (float) grid) * grid;
            }
            // Reloads the window size fields from the model.
            fieldsFor = -9;
            dirty = true;
            return;
        }
        CustomGui.El e = selected();
        if (e == null)
            return;
        if (dx != 0 || dy != 0) {
            // The first real move turns the press's bare snapshot (the element is unchanged
            // until below) into a full history entry.
            if (!dragMoved) {
                undo.pop();
                remember();
            }
            dragMoved = true;
        }
        int x = dragRect[0];
        int y = dragRect[1];
        int w = dragRect[2];
        int h = dragRect[3];
        boolean l = false, r = false, t = false, b = false;
        if (dragMode == 0) { // тело — двигаем
            x += dx;
            y += dy;
        } else {
            // Handles 1, 7, 8 move the left edge; 3, 4, 5 the right; 1, 2, 3 the top; 5, 6, 7 the
            // bottom. Corners set one flag on each axis.
            if (dragMode == 1 || dragMode == 7 || dragMode == 8) {
                x += dx;
                w -= dx;
                l = true;
            }
            if (dragMode == 3 || dragMode == 4 || dragMode == 5) {
                w += dx;
                r = true;
            }
            if (dragMode == 1 || dragMode == 2 || dragMode == 3) {
                y += dy;
                h -= dy;
                t = true;
            }
            if (dragMode == 5 || dragMode == 6 || dragMode == 7) {
                h += dy;
                b = true;
            }
            // Shift — сохранять пропорции
            if (Keyboard.isKeyDown(Keyboard.KEY_LSHIFT) && dragRect[3] > 0) {
                // Shift keeps the press-time ratio: when a horizontal edge moves, height follows
                // width, otherwise width follows height. Example: 40×20 (k = 2) dragged to width
                // 60 gives height 30.
                double k = dragRect[2] / (double) dragRect[3];
                if (l || r)
                    h = (int) Math.round(w / k);
                else
                    w = (int) Math.round(h * k);
            }
        }
        // Only body drags snap as moves; handle drags snap only their active edges.
        int[] s = snapRect(new int[] { x, y, Math.max(1, w), Math.max(1, h) }, dragMode == 0,
                dragMode == 0, l, r, t, b);
        e.x = s[0];
        e.y = s[1];
        e.w = s[2];
        e.h = s[3];
        // Reloads the position and size fields so they show the dragged values.
        fieldsFor = -9;
        dirty = true;
    }

    /**
     * Unknown kinds fall back to the first row, the text element.
     */
    private static Object[] paletteFor(String kind) {
        for (Object[] p : PALETTE)
            if (p[0].equals(kind))
                return p;
        return PALETTE[0];
    }

    @Override
    protected void func_146286_b(int mx, int my, int state) {
        if (dragMode == 10) {
            Object[] pe = paletteFor(dragKind);
            int w = (Integer) pe[3];
            int h = (Integer) pe[4];
            int x;
            int y;
            // After a real drag, a drop on the canvas uses the snapped ghost position; a drop
            // elsewhere cancels. A plain click centers the element: a 70×18 button in a 200×100
            // window lands at (65, 41).
            if (dragMoved && dragRect != null && inCanvasArea(mx, my)) {
                x = dragRect[0];
                y = dragRect[1]; // центрировали на курсоре
            } else {
                // обычный щелчок — добавить в центр окна
                if (dragMoved) { // отпустил не на холсте — отмена
                    dragMode = -1;
                    guides.clear();
                    return;
                }
                x = (g.width - w) / 2;
                y = (g.height - h) / 2;
            }
            addElement(dragKind, x, y, w, h);
        } else if (dragMode == 0 && !dragMoved && !undo.isEmpty())
            undo.pop(); // просто выделение — запись не нужна
        dragMode = -1;
        dragRect = null;
        guides.clear();
    }

    /**
     * Records history, then keeps the element inside the window: x is limited to 0..width − min(w,
     * width). Example: width 200, w 70, x 180 → 130. Kind-specific defaults are set before
     * normalize, and the new element becomes the selection.
     */
    private void addElement(String kind, int x, int y, int w, int h) {
        remember();
        CustomGui.El e = new CustomGui.El();
        e.kind = kind;
        e.x = Math.max(0, Math.min(g.width - Math.min(w, g.width), x));
        e.y = Math.max(0, Math.min(g.height - Math.min(h, g.height), y));
        e.w = w;
        e.h = h;
        switch (kind) {
        case "text":
            e.text = "Текст";
            e.bgAlpha = 0;
            break;
        case "button":
            e.text = "Кнопка";
            e.align = 1;
            break;
        case "rect":
            e.bg = 0x1F232C;
            e.border = 0x2C303B;
            break;
        case "item":
            e.bgAlpha = 0;
            e.item = "minecraft:diamond@0";
            break;
        case "bar":
            e.bg = 0x2E8B57;
            e.var = "progress";
            break;
        case "input":
            e.var = "answer";
            e.tooltip = "Напиши здесь…";
            break;
        case "line":
            e.bg = 0x3A3F4C;
            break;
        default:
        }
        e.normalize();
        g.elements.add(e);
        sel = g.elements.size() - 1;
        fieldsFor = -9;
        say(kindTitle(kind) + " добавлен");
    }

    // ---------- действия ----------
    private void action(String id, int mx, int my) {
        CustomGui.El e = selected();
        if (id.startsWith("layer:")) {
            // The index comes from the layer row, with -2 for the window row.
            sel = Integer.parseInt(id.substring(6));
            return;
        }
        // Flushes pending field edits before opening the popup near the mouse; unfocusing HEX
        // makes it load the new property's value.
        if (id.startsWith("color:")) {
            applyFields();
            colorProp = id.substring(6);
            colorX = mx - 20;
            colorY = my + 10;
            if (hex != null)
                hex.func_146195_b(false);
            return;
        }
        if (id.startsWith("align:") && e != null) {
            remember();
            e.align = Integer.parseInt(id.substring(6));
            return;
        }
        if (id.startsWith("scale:") && e != null) {
            remember();
            // Text scale steps by 0.25 within 0.5..4.
            e.scale = Math.max(0.5, Math.min(4, e.scale + (id.endsWith("+") ? 0.25 : -0.25)));
            return;
        }
        if (id.startsWith("alpha:") && e != null) {
            remember();
            // Opacity steps by 0.1 and is rounded to tenths so repeated steps stay exact: 0.3 +
            // 0.1 gives 0.4, not 0.4000000001.
            e.bgAlpha = Math.max(0, Math.min(1, Math.round(
                    (e.bgAlpha + (id.endsWith("+") ? 0.1 : -0.1)) * 10) / 10.0));
            return;
        }
        if (id.startsWith("walpha:")) {
            remember();
            g.bgAlpha = Math.max(0, Math.min(1, Math.round(
                    (g.bgAlpha + (id.endsWith("+") ? 0.1 : -0.1)) * 10) / 10.0));
            return;
        }
        switch (id) {
        case "save":
            save();
            break;
        // Saves first, so the window tested by id is the current one.
        case "test": {
            save();
            NBTTagCompound d = new NBTTagCompound();
            d.func_74778_a("id", g.id);
            ClientV2.send("cgui_test", d);
            break;
        }
        case "preview":
            preview = !preview;
            break;
        case "undo":
            doUndo();
            break;
        case "redo":
            doRedo();
            break;
        case "grid":
            // Grid cycle 0 → 2 → 4 → 8 → 0.
            grid = grid == 0 ? 2 : grid == 2 ? 4 : grid == 4 ? 8 : 0;
            say(grid == 0 ? "Без сетки (направляющие остаются, Alt — без них)"
                    : "Сетка " + grid);
            break;
        case "zoom":
            // Zoom cycle: below 1 → 1, then 1.5, then 2, and from 2 or more back to 0.5; layout
            // may still shrink it to fit.
            zoom = zoom >= 2 ? 0.5f : zoom >= 1.5 ? 2f : zoom >= 1 ? 1.5f : 1f;
            break;
        case "list":
            // Unsaved changes are saved before asking for the window list.
            if (dirty)
                save();
            ClientV2.send("cgui_list", new NBTTagCompound());
            break;
        case "close":
            // First press while dirty only warns; the next press closes unless a new change
            // re-arms the warning.
            if (dirty && !confirmExit) {
                confirmExit = true;
                say("Есть несохранённые изменения — нажми ещё раз, чтобы выйти без сохранения");
                break;
            }
            field_146297_k.func_147108_a(null);
            break;
        case "wdim":
            remember();
            g.dim = !g.dim;
            break;
        case "wclose":
            remember();
            g.closeButton = !g.closeButton;
            break;
        case "wrefresh":
            remember();
            // Refresh cycle in seconds: 0 → 1 → 2 → 5 → 10 → 0; any other value goes to 0.
            g.refresh = g.refresh == 0 ? 1 : g.refresh == 1 ? 2 : g.refresh == 2 ? 5
                    : g.refresh == 5 ? 10 : 0;
            break;
        case "shadow":
            if (e != null) {
                remember();
                e.shadow = !e.shadow;
            }
            break;
        case "round":
            if (e != null) {
                remember();
                e.round = !e.round;
            }
            break;
        case "item_hand":
            if (e != null && field_146297_k.field_71439_g != null) {
                ItemStack h = field_146297_k.field_71439_g.func_184614_ca();
                if (h.func_190926_b()) {
                    say("Возьми предмет в руку");
                    break;
                }
                remember();
                ResourceLocation rl = h.func_77973_b().getRegistryName();
                // Stored as "<registry name>@<metadata>", the same form as the default
                // "minecraft:diamond@0".
                e.item = (rl == null ? "minecraft:stone" : rl.toString()) + "@" + h.func_77960_j();
                fieldsFor = -9;
            }
            break;
        case "image_next":
            if (e != null) {
                java.util.List<String> keys = new java.util.ArrayList<String>(
                        CustomContent.active().textures.keySet());
                if (keys.isEmpty()) {
                    say("Нарисуй текстуру в «Контенте» (/content → Текстуры) и примени");
                    break;
                }
                remember();
                int i = keys.indexOf(e.image);
                // Cycles through the active texture keys; an image not in the list gives index -1,
                // so the first key is chosen.
                e.image = keys.get((i + 1) % keys.size());
                fieldsFor = -9;
            }
            break;
        case "steps":
            if (e != null) {
                // Saves first so the steps request refers to the stored window; it sends the
                // window id and the element index.
                save();
                NBTTagCompound d = new NBTTagCompound();
                d.func_74778_a("id", g.id);
                d.func_74768_a("i", sel);
                ClientV2.send("cgui_steps", d);
            }
            break;
        case "then":
            if (e != null) {
                remember();
                // Options are "" (stay), "close", and "gui:<id>" for other known ids; an unknown
                // current value moves to the first option.
                java.util.List<String> opts = new java.util.ArrayList<String>(
                        Arrays.asList("", "close"));
                for (String x : guiIds)
                    if (!x.isEmpty() && !x.equals(g.id))
                        opts.add("gui:" + x);
                int i = opts.indexOf(e.then);
                e.then = opts.get((i + 1) % opts.size());
            }
            break;
        case "front":
            // Later list entries are drawn on top, so moving forward means swapping with the next
            // element.
            if (e != null && sel < g.elements.size() - 1) {
                remember();
                g.elements.remove(sel);
                g.elements.add(sel + 1, e);
                sel++;
                fieldsFor = -9;
            }
            break;
        case "back":
            if (e != null && sel > 0) {
                remember();
                g.elements.remove(sel);
                g.elements.add(sel - 1, e);
                sel--;
                fieldsFor = -9;
            }
            break;
        case "dup":
            duplicate();
            break;
        case "delete":
            delete();
            break;
        case "center":
            if (e != null) {
                remember();
                // Centers horizontally only; y is left as is.
                e.x = (g.width - e.w) / 2;
                fieldsFor = -9;
            }
            break;
        // Handled in clickColor before zones are consulted.
        case "cnone":
            break;
        default:
            break;
        }
    }

    private CustomGui.El copyOf(CustomGui.El e) {
        // Deep copy by serializing and deserializing, so the copy shares nothing with the source.
        return JsonUtil.GSON.fromJson(JsonUtil.GSON.toJson(e), CustomGui.El.class);
    }

    private void duplicate() {
        CustomGui.El e = selected();
        if (e == null)
            return;
        remember();
        CustomGui.El c = copyOf(e);
        // Copies land 6 units down-right of the source and become the selection.
        c.x += 6;
        c.y += 6;
        g.elements.add(c);
        sel = g.elements.size() - 1;
        fieldsFor = -9;
    }

    private void delete() {
        if (selected() == null)
            return;
        remember();
        // The selection is cleared since the index no longer refers to the removed element.
        g.elements.remove(sel);
        sel = -1;
        fieldsFor = -9;
    }

    @Override
    public void func_146274_d() throws IOException {
        super.func_146274_d();
        int wheel = Mouse.getEventDWheel();
        if (wheel == 0)
            return;
        // Converts the mouse x from display pixels to scaled GUI units.
        int mx = Mouse.getEventX() * field_146294_l / Math.max(1, field_146297_k.field_71443_c);
        // Over the left panel the wheel scrolls layers by two rows.
        if (mx < LEFT_W) {
            layerScroll += wheel > 0 ? -2 : 2;
            return;
        }
        // Over the canvas, or anywhere with Ctrl, the wheel zooms by ×1.15 or ×0.87 within
        // 0.25..3; over the right panel without Ctrl it does nothing.
        if (Keyboard.isKeyDown(Keyboard.KEY_LCONTROL) || Keyboard.isKeyDown(Keyboard.KEY_RCONTROL)
                || mx < field_146294_l - RIGHT_W)
            zoom = Math.max(0.25f, Math.min(3f, zoom * (wheel > 0 ? 1.15f : 0.87f)));
    }

    @Override
    protected void func_73869_a(char c, int code) throws IOException {
        // цвет
        if (colorProp != null) {
            // A focused HEX field takes every key: Enter applies the value with "#" stripped
            // ("#FF8800" → 0xFF8800), Esc only unfocuses.
            if (hex != null && hex.func_146206_l()) {
                if (code == Keyboard.KEY_RETURN || code == Keyboard.KEY_NUMPADENTER) {
                    try {
                        setColor(colorProp, Integer.parseInt(
                                hex.func_146179_b().replace("#", "").trim(), 16) & 0xFFFFFF);
                    } catch (NumberFormatException ignored) {
                        say("HEX — например #FF8800");
                    }
                    hex.func_146195_b(false);
                } else if (code == Keyboard.KEY_ESCAPE)
                    hex.func_146195_b(false);
                else
                    hex.func_146201_a(c, code);
                return;
            }
            // With HEX unfocused, Esc closes the popup; other keys fall through.
            if (code == Keyboard.KEY_ESCAPE) {
                colorProp = null;
                return;
            }
        }
        // A focused property field takes every key: Enter or Esc commits, Tab commits and focuses
        // the next field in creation order (the last field just loses focus).
        for (GuiTextField f : fields.values()) {
            if (f.func_146206_l()) {
                if (code == Keyboard.KEY_RETURN || code == Keyboard.KEY_NUMPADENTER
                        || code == Keyboard.KEY_ESCAPE) {
                    f.func_146195_b(false);
                    applyFields();
                } else if (code == Keyboard.KEY_TAB) { // Tab — следующее поле
                    f.func_146195_b(false);
                    applyFields();
                    List<GuiTextField> l = new ArrayList<GuiTextField>(fields.values());
                    int i = l.indexOf(f);
                    if (i + 1 < l.size())
                        l.get(i + 1).func_146195_b(true);
                } else
                    f.func_146201_a(c, code);
                return;
            }
        }

        boolean ctrl = Keyboard.isKeyDown(Keyboard.KEY_LCONTROL)
                || Keyboard.isKeyDown(Keyboard.KEY_RCONTROL);
        boolean shift = Keyboard.isKeyDown(Keyboard.KEY_LSHIFT)
                || Keyboard.isKeyDown(Keyboard.KEY_RSHIFT);
        CustomGui.El e = selected();
        // Esc steps back: leave preview, then clear the selection, then close (with the
        // unsaved-changes check).
        if (code == Keyboard.KEY_ESCAPE) {
            if (preview)
                preview = false;
            else if (sel != -1)
                sel = -1;
            else
                action("close", 0, 0);
            return;
        }
        if (ctrl && code == Keyboard.KEY_S) {
            save();
            return;
        }
        if (ctrl && code == Keyboard.KEY_Z) {
            doUndo();
            return;
        }
        if (ctrl && code == Keyboard.KEY_Y) {
            doRedo();
            return;
        }
        if (ctrl && code == Keyboard.KEY_D) {
            duplicate();
            return;
        }
        if (ctrl && code == Keyboard.KEY_C && e != null) {
            clipboard = copyOf(e);
            say("Скопировано");
            return;
        }
        // Pastes a fresh copy of the clipboard, 8 units down-right of where it was copied, so
        // every paste lands at the same spot and pastes stay independent.
        if (ctrl && code == Keyboard.KEY_V && clipboard != null) {
            remember();
            CustomGui.El p = copyOf(clipboard);
            p.x += 8;
            p.y += 8;
            g.elements.add(p);
            sel = g.elements.size() - 1;
            fieldsFor = -9;
            return;
        }
        // Delete and Backspace both remove the selected element.
        if (code == Keyboard.KEY_DELETE || code == Keyboard.KEY_BACK) {
            delete();
            return;
        }
        // Each arrow press is its own history entry; the nudge is 1 unit or 8 with Shift, with no
        // grid or guide snapping.
        if (e != null && (code == Keyboard.KEY_LEFT || code == Keyboard.KEY_RIGHT
                || code == Keyboard.KEY_UP || code == Keyboard.KEY_DOWN)) {
            remember();
            int s = shift ? 8 : 1;
            if (code == Keyboard.KEY_LEFT)
                e.x -= s;
            else if (code == Keyboard.KEY_RIGHT)
                e.x += s;
            else if (code == Keyboard.KEY_UP)
                e.y -= s;
            else
                e.y += s;
            fieldsFor = -9;
            return;
        }
        // Reached only when no field has focus, so typing "p" into a field never toggles preview.
        if (code == Keyboard.KEY_P) {
            preview = !preview;
            return;
        }
    }

    @Override
    public void func_73876_c() {
        // Ticks the cursor blink of every cached field and the HEX field.
        for (GuiTextField f : fields.values())
            f.func_146178_a();
        if (hex != null)
            hex.func_146178_a();
    }
}
