/*
 * Turns an NBT model from the server into a windowed screen, and turns clicks and key presses back
 * into PacketUiAction packets tagged with the model's window id and revision. Each model is
 * localized first, then read into chrome lists (tabs, sidebar entries, footer buttons) and a list
 * of widget objects built by W.of. layout computes the window and body geometry, and relayoutBody
 * filters and stacks the widgets. Every frame, drawing places each element and records the hit
 * boxes that the next click is tested against. update keeps the user's local state across a
 * refresh, while navigate clears it. The focused field, the open overlay and the dragged slider
 * are shared with the nested widget classes through package-private fields.
 */
package com.drararia.client.ui;

import com.drararia.client.ClientHooks;
import com.drararia.client.ClientSettings;
import com.drararia.client.GuiClientSettings;
import com.drararia.init.ModSounds;
import com.drararia.network.PacketHandler;
import com.drararia.network.packet.PacketUiAction;
import com.drararia.ui.Ui;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.client.audio.PositionedSoundRecord;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.resources.I18n;
import net.minecraft.client.util.ITooltipFlag;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;
import net.minecraft.util.text.TextFormatting;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/**
 * Renders a server-described window. The layout is computed here from the
 * tree sent by the server; scrolling, tooltips, tabs and sidebar, the search
 * box and every modal are kept on the client.
 *
 * <p>Esc closes the window, and the screen does not pause the game.
 */
@SideOnly(Side.CLIENT)
public class GuiWindow extends GuiScreen {

    /** Height of the title bar. */
    static final int TITLE_H = 22;
    /** Vertical gap between body widgets. */
    static final int GAP = 3;

    /**
     * Window id from the model, echoed in every packet so the server can route the action.
     */
    private int window;
    /**
     * Model revision, also sent with each action; it is replaced on every read, so actions always
     * carry the latest revision received.
     */
    private int revision;
    private String title = "";
    private String subtitle = "";
    /**
     * Footer text; when both this and foot are empty, the footer shrinks to a 6 px margin and
     * nothing is drawn there.
     */
    private String status = "";
    @Nullable
    private String searchHint;

    /**
     * Title-bar icon; the empty stack means no icon and no horizontal space reserved for it.
     */
    private ItemStack icon = ItemStack.field_190927_a;
    /**
     * Action id of the back arrow, or -1 when the model has no "back" entry, which hides the arrow
     * and disables its hit box.
     */
    private int backId = -1;
    /**
     * When set, the sidebar is suppressed even if tabs or sidebar entries exist.
     */
    private boolean compact;

    /**
     * Chrome lists are cleared and refilled on every read; their x/y/w/h are only valid after a
     * draw has placed them.
     */
    private final List<Tab> tabs = new ArrayList<>();
    private final List<SideEntry> sides = new ArrayList<>();
    private final List<Btn> foot = new ArrayList<>();
    /**
     * All widgets from the model, in server order; visible is the filtered subset that actually
     * gets positioned.
     */
    private final List<W> body = new ArrayList<>();
    /** Body after search filtering; laid out and drawn. */
    private final List<W> visible = new ArrayList<>();

    // geometry
    int left;
    /**
     * left/top/winW/winH are the window frame; cx/cy/cw/ch below are the body viewport that
     * widgets are stacked into and clipped to.
     */
    int top;
    int winW;
    int winH;
    private int sideW;
    int cx;
    int cy;
    int cw;
    int ch;
    /**
     * Y of the footer separator; the body viewport ends 4 px above it.
     */
    private int footY;

    /**
     * Body scroll offset in pixels, kept within 0..max(0, contentHeight - ch) by every path that
     * changes it.
     */
    private int scroll;
    /**
     * Total height of the stacked visible widgets, gaps between them included but no trailing gap.
     */
    private int contentHeight;
    /**
     * True while the body scrollbar is held; mouse drag events then move the scroll instead of a
     * widget.
     */
    private boolean draggingScroll;
    @Nullable
    W dragging;

    /**
     * Sidebar scroll offset in pixels, clamped against sideContent during each sidebar draw.
     */
    private int sideScroll;
    private int sideContent;

    /**
     * Search box, present only when the model carries a search hint; it is rebuilt on each layout.
     */
    private GuiTextField search;
    /**
     * Current search filter as typed; relayoutBody lowercases it before matching against widget
     * search text.
     */
    private String filter = "";

    /**
     * The text field that currently has keyboard focus, or null; only focus, update, navigate and
     * the Escape/Enter key paths change it.
     */
    @Nullable
    WField field_193977_u;

    /**
     * Transient message from the model; it stays until its time runs out, even across later reads
     * that carry no toast.
     */
    private String toast;
    private boolean toastErr;
    private long toastUntil;

    /**
     * Modal shown over the window; while set, it receives all clicks, keys and wheel events and
     * the window underneath gets unreachable mouse coordinates.
     */
    @Nullable
    Overlay overlay;

    /**
     * Tooltip collected during the current frame; it is reset at the start of each draw and drawn
     * last so it sits above everything.
     */
    @Nullable
    private List<String> tooltip;

    /**
     * Set before a server-requested close so the close handler does not report the close back to
     * the server.
     */
    private boolean closedByServer;
    /**
     * False until the screen's init override has run layout; drawing and navigate's relayout wait
     * for it because the screen size is unknown before then.
     */
    private boolean initialized;

    /**
     * Localization runs before read so every string stored in fields and widgets is already
     * translated; read with false also records the title on the breadcrumb trail.
     */
    public GuiWindow(NBTTagCompound model) {
        localize(model);
        read(model, false);
    }

    /** Inline marker for translation keys sent by the server. */
    private static final String TR = "{t:";

    /**
     * Any string value sent by the server may carry {@code {t:key}} markers;
     * they are replaced with the client's locale text before anything is drawn.
     */
    static String tr(String s) {
        // Strings without a marker are returned unchanged (null included). Otherwise each marker
        // is replaced in order; for "Hi {t:greet}!" the result is "Hi " + I18n text for greet +
        // "!". An opening marker with no closing brace, as in "a {t:x", stops the scan and the
        // rest is copied verbatim.
        if (s == null || s.indexOf(TR) < 0) return s;
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (true) {
            int a = s.indexOf(TR, i);
            if (a < 0) { out.append(s.substring(i)); break; }
            int b = s.indexOf('}', a);
            if (b < 0) { out.append(s.substring(i)); break; }
            out.append(s, i, a).append(I18n.func_135052_a(s.substring(a + TR.length(), b)));
            i = b + 1;
        }
        return out.toString();
    }

    /** Recursively resolves translation markers across the whole model. */
    static void localize(NBTTagCompound c) {
        // The key set is copied first because setting a string tag writes into the same compound
        // while it is being iterated. String tags are translated in place; nested compounds and
        // lists of strings (id 8) or compounds (id 10) are walked recursively, and lists of other
        // types are left alone.
        for (String key : new ArrayList<>(c.func_150296_c())) {
            // These keys hold item stack compounds; their display names and lore are not run
            // through the marker replacement.
            if ("icon".equals(key) || "item".equals(key)) continue; // itemstacks keep their names
            NBTBase tag = c.func_74781_a(key);
            if (tag instanceof NBTTagString) {
                String v = ((NBTTagString) tag).func_150285_a_();
                if (v.indexOf(TR) >= 0) c.func_74778_a(key, tr(v));
            } else if (tag instanceof NBTTagCompound) {
                localize((NBTTagCompound) tag);
            } else if (tag instanceof NBTTagList) {
                NBTTagList list = (NBTTagList) tag;
                if (list.func_150303_d() == 8) {
                    for (int i = 0; i < list.func_74745_c(); i++) {
                        String v = list.func_150307_f(i);
                        if (v.indexOf(TR) >= 0) list.func_150304_a(i, new NBTTagString(tr(v)));
                    }
                } else if (list.func_150303_d() == 10) {
                    for (int i = 0; i < list.func_74745_c(); i++) localize(list.func_150305_b(i));
                }
            }
        }
    }

    /**
     * Lets callers match incoming packets to this open screen.
     */
    public int windowId() {
        return window;
    }

    /** Replaces the model on a {@code push}, keeping scroll, focus, and search. */
    public void update(NBTTagCompound model) {
        // The current scroll and the focused field's id, text, cursor and dirty state are captured
        // before read, because read replaces every widget object and the old references would
        // point at discarded instances.
        localize(model);
        int keepScroll = scroll;
        int focusId = field_193977_u == null ? -1 : field_193977_u.id;
        String focusText = field_193977_u == null || field_193977_u.tf == null
                ? null : field_193977_u.tf.func_146179_b();
        int focusCursor = field_193977_u == null || field_193977_u.tf == null
                ? 0 : field_193977_u.tf.func_146198_h();
        // typing is true only when the user has edited the field away from the last server value;
        // only then is the typed text put back, so an untouched field takes the server's new
        // value.
        boolean typing = field_193977_u != null && field_193977_u.tf != null
                && !field_193977_u.tf.func_146179_b().equals(field_193977_u.val);
        PickerOverlay picker = overlay instanceof PickerOverlay ? (PickerOverlay) overlay : null;

        // A push is not a navigation, so the breadcrumb trail is left untouched.
        read(model, true);
        layout();
        // The old scroll is reused but clamped; if the new content is shorter, e.g. contentHeight
        // 300 and ch 200, a kept scroll of 250 becomes 100.
        scroll = Math.min(keepScroll, Math.max(0, contentHeight - ch));

        // Rebind the focused field by id so typing survives the refresh.
        field_193977_u = null;
        // The new field with the same id receives focus, the preserved text if the user was
        // typing, and the old cursor position clamped to the new text length.
        if (focusId >= 0) {
            for (W w : body) {
                if (w instanceof WField && w.id == focusId && w.tf != null) {
                    field_193977_u = (WField) w;
                    if (typing && focusText != null) w.tf.func_146180_a(focusText);
                    w.tf.func_146195_b(true);
                    w.tf.func_146190_e(Math.min(focusCursor, w.tf.func_146179_b().length()));
                }
            }
        }

        // A confirm dialog is just text and buttons, so it survives a refresh
        // as-is — do not throw it away and make the user confirm a second time.
        // A picker is rebuilt against the (possibly new) instance of its field.
        Overlay keep = overlay;
        overlay = null;
        // A picker is kept only if a field with its id still exists; if none is found the overlay
        // stays null and the picker silently closes.
        if (picker != null) {
            for (W w : body) {
                if (w instanceof WField && w.id == picker.field.id) {
                    picker.field = (WField) w;
                    overlay = picker;
                }
            }
        } else if (keep instanceof DropdownOverlay) {
            // A dropdown is recreated around the new select instance, passing the old overlay so
            // it can carry over its own state; it disappears if the select is gone.
            DropdownOverlay dd = (DropdownOverlay) keep;
            for (W w : body) {
                if (w instanceof WSelect && w.id == dd.selectId()) {
                    overlay = new DropdownOverlay(this, (WSelect) w, dd);
                }
            }
        } else if (keep instanceof ConfirmOverlay) {
            overlay = keep;
        }
    }

    /** Replaces the model on a {@code nav} — everything local resets. */
    public void navigate(NBTTagCompound model) {
        // Unlike update, every bit of local interaction state is dropped: focus (with the focused
        // text field blurred without applying its value), overlay, tooltip, drags, search text and
        // both scroll offsets.
        localize(model);
        sideScroll = 0;
        if (field_193977_u != null && field_193977_u.tf != null) field_193977_u.tf.func_146195_b(false);
        field_193977_u = null;
        overlay = null;
        tooltip = null;
        draggingScroll = false;
        dragging = null;
        if (search != null) {
            search.func_146180_a("");
            search.func_146195_b(false);
        }
        filter = "";
        read(model, false);
        scroll = 0;
        // Before the screen's init override runs there is no screen size to lay out against; that
        // override calls layout itself.
        if (initialized) layout();
    }

    // ==================== Breadcrumbs ====================

    /** Path of visited windows this session. */
    private static final List<String> TRAIL = new ArrayList<>();
    /**
     * Time the trail was last touched, by trail or by drawing it; open screens draw every frame,
     * so only a gap with no window on screen lets it expire.
     */
    private static long trailSeen;

    /**
     * Remembers the window navigated to. A trail not drawn for more than
     * 1.5 seconds starts over; revisiting a title already on the trail
     * truncates back to it.
     */
    private static void trail(String title) {
        // Formatting codes are stripped so the same title in different colors counts as one entry;
        // an empty stripped title is not recorded.
        String key = TextFormatting.func_110646_a(title);
        if (key == null || key.isEmpty()) return;
        // A fresh open (not "back" within an open screen) starts a new trail.
        if (System.currentTimeMillis() - trailSeen > 1500L) TRAIL.clear();
        trailSeen = System.currentTimeMillis();
        int at = TRAIL.indexOf(key);
        // Example: with the trail A › B › C, visiting B truncates it to A › B. A new title is
        // appended, and once there are more than six entries the oldest ones are dropped from the
        // front.
        if (at >= 0) {
            while (TRAIL.size() > at + 1) TRAIL.remove(TRAIL.size() - 1);
        } else {
            TRAIL.add(key);
            while (TRAIL.size() > 6) TRAIL.remove(0);
        }
    }

    /**
     * Touching trailSeen here keeps the trail alive while any window is visible. The trail is
     * drawn above the window frame and only if there are at least 12 px above it; e.g. a 270 px
     * tall screen gives winH 258 and top 6, so the breadcrumbs are hidden.
     */
    private void drawTrail() {
        trailSeen = System.currentTimeMillis();
        if (!ClientSettings.get().breadcrumbs || TRAIL.isEmpty() || top < 12) return;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < TRAIL.size(); i++) {
            // Entries are joined by a dark separator; the current (last) entry is white and
            // earlier entries gray.
            if (i > 0) sb.append(" \u00a78\u203a\u00a77 ");
            sb.append(i == TRAIL.size() - 1 ? "\u00a7f" : "\u00a77").append(TRAIL.get(i));
        }
        // Selected sidebar tab, if any.
        for (Tab t : tabs) {
            // The selected tab's label is appended in a third color after the window titles.
            if (t.sel) sb.append(" \u00a78\u203a\u00a7b ").append(TextFormatting.func_110646_a(t.label));
        }
        // The joined line is trimmed to the window width so it never runs past the frame.
        UiTheme.shadow(UiTheme.trim(sb.toString(), winW), left + 2, top - 11, 0xFFffffFF);
    }

    /**
     * Fills every model-derived field from the compound; missing keys read as 0, empty strings,
     * false or empty lists, which is why an absent "back" must be tested explicitly before
     * parsing.
     */
    private void read(NBTTagCompound m, boolean isUpdate) {
        window = m.func_74762_e("win");
        revision = m.func_74762_e("rev");
        title = m.func_74779_i("title");
        if (!isUpdate) trail(title);
        subtitle = m.func_74779_i("sub");
        status = m.func_74779_i("status");
        searchHint = m.func_74764_b("search") ? m.func_74779_i("search") : null;
        // The icon compound is built into a stack only when "icon" is a compound tag (id 10);
        // anything else gives the empty stack.
        icon = m.func_150297_b("icon", 10) ? new ItemStack(m.func_74775_l("icon")) : ItemStack.field_190927_a;
        backId = m.func_74764_b("back") ? id(m.func_74779_i("back")) : -1;
        compact = m.func_74767_n("compact");

        tabs.clear();
        NBTTagList tl = m.func_150295_c("tabs", 10);
        for (int i = 0; i < tl.func_74745_c(); i++) tabs.add(new Tab(tl.func_150305_b(i)));
        sides.clear();
        NBTTagList sl = m.func_150295_c("side", 10);
        for (int i = 0; i < sl.func_74745_c(); i++) sides.add(new SideEntry(sl.func_150305_b(i)));
        foot.clear();
        NBTTagList fl = m.func_150295_c("foot", 10);
        for (int i = 0; i < fl.func_74745_c(); i++) foot.add(new Btn(fl.func_150305_b(i)));

        body.clear();
        NBTTagList bl = m.func_150295_c("body", 10);
        for (int i = 0; i < bl.func_74745_c(); i++) {
            // Widget types W.of does not recognize yield null and are dropped, so unknown entries
            // are skipped instead of breaking the window.
            W w = W.of(bl.func_150305_b(i));
            if (w != null) body.add(w);
        }

        // Errors stay longer than plain messages: 6000 ms against 3500 ms from the moment the
        // model is read.
        if (m.func_74764_b("toast")) {
            toast = m.func_74779_i("toast");
            toastErr = m.func_74767_n("toastErr");
            toastUntil = System.currentTimeMillis() + (toastErr ? 6000 : 3500);
        }
    }

    /** Parses a wire id; ids arrive as strings. */
    static int id(String s) {
        // Empty, null or non-numeric ids all map to -1, which every sender treats as "no action".
        if (s == null || s.isEmpty()) return -1;
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Copies the string list into a plain Java list; a missing tip list reads as empty and gives
     * an empty result.
     */
    static List<String> strings(NBTTagList list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.func_74745_c(); i++) out.add(list.func_150307_f(i));
        return out;
    }

    // ==================== Sending ====================

    void send(int id, int button, boolean shift, String value) {
        // Ids below zero are dropped here, so widgets without an action can call send
        // unconditionally.
        if (id < 0) return;
        PacketHandler.sendToServer(new PacketUiAction(window, revision, id, button, shift, value));
    }

    /** Interface sound, so every button does not have to repeat this. */
    void click() {
        // The sound plays only when the client setting allows it, at pitch 1.0.
        if (ClientSettings.get().uiSounds) {
            field_146297_k.func_147118_V().func_147682_a(
                    PositionedSoundRecord.func_184371_a(ModSounds.UI_CLICK, 1.0f));
        }
    }

    /** Click or keypress that runs an action, with the optional confirm gate. */
    void press(int id, @Nullable String confirm, int button, boolean shift) {
        // Only non-negative ids play the click. A non-empty confirm text defers the send into a
        // ConfirmOverlay whose callback sends with the same button and shift values and an empty
        // value.
        if (id < 0) return;
        click();
        if (confirm != null && !confirm.isEmpty()) {
            overlay = new ConfirmOverlay(confirm, () -> send(id, button, shift, ""));
        } else {
            send(id, button, shift, "");
        }
    }

    /**
     * Switching focus first applies the old field's value, so its edit reaches the server before
     * any action that caused the blur; focusing the same field again does nothing.
     */
    void focus(@Nullable WField field) {
        if (field_193977_u == field) return;
        if (field_193977_u != null) {
            field_193977_u.apply(this);
            if (field_193977_u.tf != null) field_193977_u.tf.func_146195_b(false);
        }
        field_193977_u = field;
        if (field != null && field.tf != null) field.tf.func_146195_b(true);
        // Focusing a field takes keyboard focus away from the search box so keys are not typed
        // into both.
        if (search != null && field != null) search.func_146195_b(false);
    }

    /**
     * Null or empty lists are ignored, so a later widget in the same frame can replace the
     * tooltip, but an element without a tip cannot clear one already set.
     */
    void setTooltip(@Nullable List<String> lines) {
        if (lines != null && !lines.isEmpty()) tooltip = lines;
    }

    // ==================== Layout ====================

    /** Closes the screen on the server's request; no close action is sent back. */
    public void closeByServer() {
        // The flag must be set before the screen is replaced, because replacing it triggers the
        // close handler that checks it.
        closedByServer = true;
        field_146297_k.func_147108_a(null);
    }

    /**
     * Turns on key repeat for held keys, builds the layout from the now-known screen size and
     * marks the screen ready to draw.
     */
    @Override
    public void func_73866_w_() {
        Keyboard.enableRepeatEvents(true);
        layout();
        initialized = true;
    }

    /**
     * The window is capped at 440×286 and centered. Example on a 480×270 screen: winW = min(464,
     * 440) = 440, winH = min(258, 286) = 258, left = 20, top = 6; with tabs present the sidebar
     * takes min(118, 146) = 118 px.
     */
    private void layout() {
        winW = Math.min(field_146294_l - 16, 440);
        winH = Math.min(field_146295_m - 12, 286);
        left = (field_146294_l - winW) / 2;
        top = (field_146295_m - winH) / 2;

        boolean hasSide = !compact && (!tabs.isEmpty() || !sides.isEmpty());
        sideW = hasSide ? Math.min(118, winW / 3) : 0;
        // The footer reserves 24 px when it has buttons or status text, otherwise a 6 px margin.
        int footH = foot.isEmpty() && status.isEmpty() ? 6 : 24;
        footY = top + winH - footH;

        cx = left + sideW + 8;
        // The body starts 8 px right of the sidebar and stops 14 px before the window's right
        // edge, leaving room for the scrollbar.
        cw = left + winW - 14 - cx;
        int toolbar = searchHint != null ? 18 : 0;
        cy = top + TITLE_H + 6 + toolbar;
        ch = footY - 4 - cy;

        // The search box is recreated to match the new geometry, keeping its text and focus;
        // without a hint the box is removed and the filter cleared, so widgets do not stay
        // filtered by an invisible search.
        if (searchHint != null) {
            String text = search == null ? "" : search.func_146179_b();
            boolean wasFocused = search != null && search.func_146206_l();
            search = new GuiTextField(9000, field_146289_q, cx + 14, top + TITLE_H + 6, cw - 16, 12);
            search.func_146185_a(false);
            search.func_146203_f(64);
            search.func_146180_a(text);
            search.func_146195_b(wasFocused);
        } else {
            search = null;
            filter = "";
        }

        relayoutBody();
    }

    /** Filters {@link #body} by the search string and stacks it top to bottom. */
    void relayoutBody() {
        // Only searchable widgets can match a non-empty filter; headers, text, spacers, buttons
        // and bars are hidden while a search is active.
        visible.clear();
        String f = filter.toLowerCase(Locale.ROOT);
        for (W w : body) {
            if (f.isEmpty() || (w.searchable() && w.searchText().contains(f))) visible.add(w);
        }

        // Widgets are stacked with a GAP of 3 px; relY stays scroll-independent and drawBody adds
        // cy and subtracts scroll. Example: heights 16 and 26 give relY 0 and 19 and contentHeight
        // 45.
        int y = 0;
        for (W w : visible) {
            w.x = cx;
            w.w = cw;
            w.h = w.measure(this, cw);
            w.relY = y;
            y += w.h + GAP;
        }
        contentHeight = Math.max(0, y - GAP);
        // Clamping here keeps the scroll valid when filtering shrinks the content.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, contentHeight - ch)));
    }

    // ==================== Drawing ====================

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        // Frames that arrive before the screen's init override would use unset geometry, so they
        // draw nothing.
        if (!initialized) return;
        // The tooltip is rebuilt from scratch each frame by whatever is hovered during this draw.
        tooltip = null;

        func_73734_a(0, 0, field_146294_l, field_146295_m, 0x90000000); // dim the world behind

        // While a modal is open the window underneath must not react — send it
        // mouse coordinates nobody can hit.
        boolean overlayOpen = overlay != null;
        // -9999 is far outside any hit box, so with a modal open nothing underneath shows hover or
        // sets a tooltip.
        int mx = overlayOpen ? -9999 : mouseX;
        int my = overlayOpen ? -9999 : mouseY;

        UiTheme.rect(left - 1, top - 1, winW + 2, winH + 2, 0xFF07080A);
        UiTheme.panel(left, top, winW, winH, UiTheme.WINDOW, UiTheme.BORDER);
        drawTitle(mx, my);
        if (sideW > 0) drawSide(mx, my);

        if (search != null) {
            UiTheme.panel(cx, top + TITLE_H + 4, cw, 14, UiTheme.INPUT,
                    search.func_146206_l() ? UiTheme.ACCENT : UiTheme.INPUT_BORDER);
            UiTheme.text("\u2315", cx + 4, top + TITLE_H + 7, UiTheme.MUTED);
            if (search.func_146179_b().isEmpty() && !search.func_146206_l()) {
                UiTheme.text(searchHint, cx + 14, top + TITLE_H + 7, UiTheme.MUTED);
            }
            // The search field's position is reassigned each frame to sit past the magnifier glyph
            // before it draws itself.
            search.field_146209_f = cx + 14;
            search.field_146210_g = top + TITLE_H + 7;
            search.func_146194_f();
        }

        drawBody(mx, my);
        drawFooter(mx, my);
        drawToast();

        // The overlay gets the real mouse coordinates, unlike the window beneath it, and is drawn
        // over a translucent veil.
        if (overlay != null) {
            UiTheme.rect(left, top, winW, winH, 0x80000000);
            overlay.draw(this, mouseX, mouseY, partialTicks);
        }
        // Drawn after the overlay, so a tooltip set by the overlay during its draw also appears on
        // top.
        if (tooltip != null) drawTip(tooltip, mouseX, mouseY);

        UiTheme.resetColor();
    }

    /**
     * Lays out the title bar left to right: optional back arrow, optional icon, title and
     * subtitle; the gear and close buttons are pinned to the right. The hit boxes used by the
     * mouse handler are written out separately and must match these positions.
     */
    private void drawTitle(int mx, int my) {
        drawTrail();
        UiTheme.rect(left + 1, top + 1, winW - 2, TITLE_H - 1, UiTheme.TITLE);
        UiTheme.rect(left + 1, top + TITLE_H, winW - 2, 1, UiTheme.BORDER);

        int x = left + 6;
        if (backId >= 0) {
            boolean hover = inside(mx, my, x - 2, top + 3, 16, 16);
            UiTheme.round(x - 2, top + 3, 16, 16, hover ? UiTheme.ROW_HOVER : UiTheme.TITLE);
            UiTheme.center("\u2190", x + 6, top + 7, hover ? UiTheme.TEXT : UiTheme.DIM);
            if (hover) setTooltip(listOf("Назад"));
            x += 18;
        }
        if (!icon.func_190926_b()) {
            UiTheme.item(icon, x, top + 3);
            x += 20;
        }

        // The gear sits 18 px left of the close button; its hover box starts at left + winW - 38,
        // the same box the click handler tests.
        int closeX = left + winW - 18;
        int gearX = closeX - 18;
        // Client settings gear, just left of the close button.
        boolean gearHover = inside(mx, my, gearX - 2, top + 3, 16, 16);
        UiTheme.round(gearX - 2, top + 3, 16, 16, gearHover ? UiTheme.ROW_HOVER : UiTheme.TITLE);
        AnimSprite.GEAR.draw(gearX - 2, top + 3, gearHover);
        if (gearHover) setTooltip(listOf(ClientSettings.t("Клиентские настройки")));

        // From here closeX marks the gear, so title and subtitle are trimmed to stop before the
        // gear rather than the close button.
        closeX = gearX;
        int room = closeX - x - 6;
        String t = UiTheme.trim(title, room);
        UiTheme.shadow(t, x, top + 7, UiTheme.TEXT);
        int sx = x + UiTheme.width(t) + 8;
        // The subtitle is drawn only if at least 20 px remain before the gear after the title.
        if (!subtitle.isEmpty() && sx < closeX - 20) {
            UiTheme.text(UiTheme.trim(subtitle, closeX - sx - 4), sx, top + 7, UiTheme.MUTED);
        }

        // The close button is recomputed from the frame because closeX now points at the gear; its
        // hover box is the left + winW - 20 box the click handler tests.
        int realClose = left + winW - 18;
        boolean hover = inside(mx, my, realClose - 2, top + 3, 16, 16);
        UiTheme.round(realClose - 2, top + 3, 16, 16, hover ? 0xFFC9403A : UiTheme.TITLE);
        UiTheme.center("\u2715", realClose + 6, top + 7, hover ? 0xFFFFFFFF : UiTheme.DIM);
    }

    /**
     * Without a sidebar (sideW 0) nothing is ever inside it.
     */
    private boolean inSide(int mx, int my) {
        return sideW > 0 && inside(mx, my, left + 1, top + TITLE_H + 1, sideW - 1, winH - TITLE_H - 2);
    }

    /** Height of the sidebar viewport (below the title bar). */
    private int sideAreaH() {
        // The sidebar runs from just below the title bar to the bottom of the window, less the
        // border lines.
        return winH - TITLE_H - 2;
    }

    /**
     * Each frame assigns every tab and entry its position, which clicks use afterwards. The
     * content height is estimated with the same step sizes the drawing loop advances by: 4 px top
     * padding plus 4 bottom, 22 per tab, 10 for the separator, 13 per caption and 20 per action
     * entry.
     */
    private void drawSide(int mouseX, int mouseY) {
        int x = left + 1;
        int y = top + TITLE_H + 1;
        int areaH = sideAreaH();
        UiTheme.rect(x, y, sideW - 1, areaH, UiTheme.SIDEBAR);
        UiTheme.rect(x + sideW - 1, y, 1, areaH, UiTheme.BORDER);

        // Content height first, so wheel and thumb have something to talk about.
        int content = 8;
        content += tabs.size() * 22 + (sides.isEmpty() ? 0 : 10);
        for (SideEntry e : sides) content += e.caption ? 13 : 20;
        sideContent = content;
        // Clamped here because the content may have shrunk since the last scroll; e.g. with
        // content 300 and areaH 236, sideScroll stays within 0..64.
        sideScroll = Math.max(0, Math.min(sideScroll, Math.max(0, content - areaH)));

        // Hover only when actually over the sidebar — otherwise a button under
        // the cursor would light up in sync with the revealed tab while you
        // scroll, which reads as if the wheel were pressing things.
        boolean in = inSide(mouseX, mouseY);
        int mx = in ? mouseX : -9999;
        int my = in ? mouseY : -9999;

        // Clip keeps the sidebar from drawing over the title and the window edge.
        UiTheme.scissor(x, y, sideW - 1, areaH);
        // Items are placed in scrolled coordinates, so their stored y can lie outside the
        // viewport; clicks still require inSide, which keeps off-screen items from reacting.
        int ty = y + 4 - sideScroll;
        for (Tab tab : tabs) {
            tab.x = x + 3;
            tab.y = ty;
            tab.w = sideW - 7;
            tab.h = 20;
            boolean hover = inside(mx, my, tab.x, tab.y, tab.w, tab.h);
            if (tab.sel) {
                UiTheme.round(tab.x, tab.y, tab.w, tab.h, 0xFF1F2533);
                UiTheme.rect(tab.x, tab.y + 3, 2, tab.h - 6, UiTheme.ACCENT);
            } else if (hover) {
                UiTheme.round(tab.x, tab.y, tab.w, tab.h, 0xFF1A1E27);
            }
            int lx = tab.x + 6;
            if (!tab.icon.func_190926_b()) {
                UiTheme.item(tab.icon, lx, tab.y + 2);
                lx += 20;
            }
            UiTheme.text(UiTheme.trim(tab.label, tab.x + tab.w - lx - 2), lx, tab.y + 6,
                    tab.sel ? 0xFFFFFFFF : hover ? UiTheme.TEXT : UiTheme.DIM);
            ty += 22;
        }
        if (!sides.isEmpty()) {
            ty += 4;
            UiTheme.rect(x + 8, ty, sideW - 17, 1, UiTheme.BORDER);
            ty += 6;
        }

        for (SideEntry s : sides) {
            s.x = x + 3;
            s.y = ty;
            s.w = sideW - 7;
            if (s.caption) {
                s.h = 12;
                UiTheme.text(UiTheme.trim(s.label, s.w - 6), s.x + 4, ty + 2, UiTheme.MUTED);
                ty += 13;
                continue;
            }
            s.h = 18;
            boolean hover = inside(mx, my, s.x, s.y, s.w, s.h);
            if (hover && !s.tip.isEmpty()) setTooltip(s.tip);
            // The entry's color number is mapped through UiTheme.kind and drawn translucent, more
            // opaque on hover.
            int base = UiTheme.kind(s.color);
            UiTheme.round(s.x, s.y, s.w, s.h, hover ? UiTheme.alpha(base, 0xC0) : UiTheme.alpha(base, 0x55));
            int lx = s.x + 4;
            if (!s.icon.func_190926_b()) {
                // The entry icon is scaled to 90% inside a pushed matrix so the 18 px entry can
                // hold it; the pop restores the transform for the text that follows.
                GlStateManager.func_179094_E();
                GlStateManager.func_179109_b(lx, s.y + 1, 0);
                GlStateManager.func_179152_a(0.9f, 0.9f, 1.0f);
                UiTheme.item(s.icon, 0, 0);
                GlStateManager.func_179121_F();
                lx += 17;
            }
            UiTheme.text(UiTheme.trim(s.label, s.x + s.w - lx - 2), lx, s.y + 5, 0xFFFFFFFF);
            ty += 20;
        }
        UiTheme.endScissor();

        // A thin thumb, not a scrollbar — it only appears when there is more.
        if (sideContent > areaH) {
            // The thumb length is proportional to the visible share with a 12 px minimum. Example:
            // areaH 236 and content 300 give thumbH 185; at sideScroll 32 of 64 the thumb sits 25
            // px down.
            int thumbH = Math.max(12, areaH * areaH / Math.max(1, sideContent));
            int thumbY = y + (areaH - thumbH) * sideScroll / Math.max(1, sideContent - areaH);
            UiTheme.rect(x + sideW - 4, thumbY, 2, thumbH, 0xFF4A5060);
        }
    }

    /**
     * An empty visible list shows a placeholder that depends on whether a filter caused it.
     */
    private void drawBody(int mx, int my) {
        if (visible.isEmpty()) {
            UiTheme.center(filter.isEmpty() ? "Пусто" : "Ничего не найдено", cx + cw / 2, cy + 20, UiTheme.MUTED);
        }

        // The clip is 1 px wider on each side so rounded widget edges at the body border are not
        // cut off.
        UiTheme.scissor(cx - 1, cy, cw + 2, ch);
        // Widgets only see the mouse while it is inside the body.
        boolean mouseIn = inside(mx, my, cx, cy, cw, ch);
        for (W w : visible) {
            // Screen y is assigned here each frame, and mouse clicks test against it, so the hit
            // test follows the last drawn scroll position.
            w.y = cy + w.relY - scroll;
            // Cull what the clip would hide anyway.
            if (w.y + w.h < cy || w.y > cy + ch) continue;
            w.draw(this, mouseIn ? mx : -9999, mouseIn ? my : -9999);
        }
        UiTheme.endScissor();

        // Scrollbar geometry, e.g. ch 200 and contentHeight 500: thumbH = max(16, 40000 / 500) =
        // 80; maxScroll 300; at scroll 150 the thumb is drawn at cy + 120 × 150 / 300 = cy + 60.
        if (contentHeight > ch) {
            int trackX = cx + cw + 3;
            UiTheme.rect(trackX, cy, 4, ch, 0xFF101217);
            int thumbH = Math.max(16, ch * ch / Math.max(1, contentHeight));
            int maxScroll = Math.max(1, contentHeight - ch);
            int thumbY = cy + (ch - thumbH) * scroll / maxScroll;
            boolean hover = inside(mx, my, trackX - 1, cy, 6, ch) || draggingScroll;
            UiTheme.round(trackX, thumbY, 4, thumbH, hover ? 0xFF6A7183 : 0xFF3F4452);
        }
    }

    /**
     * Buttons are laid out right to left from 8 px inside the right edge with 4 px gaps and at
     * least 50 px width each; whatever is left of the leftmost button is the status text's width.
     */
    private void drawFooter(int mx, int my) {
        if (foot.isEmpty() && status.isEmpty()) return;
        UiTheme.rect(left + sideW + 1, footY, winW - sideW - 2, 1, UiTheme.BORDER);

        int x = left + winW - 8;
        for (int i = foot.size() - 1; i >= 0; i--) {
            Btn b = foot.get(i);
            b.w = Math.max(50, UiTheme.width(b.label) + 16);
            b.h = 16;
            x -= b.w;
            b.x = x;
            b.y = footY + 4;
            b.draw(this, mx, my);
            x -= 4;
        }
        if (!status.isEmpty()) {
            UiTheme.text(UiTheme.trim(status, x - (left + sideW + 8) - 4),
                    left + sideW + 8, footY + 8, UiTheme.MUTED);
        }
    }

    private void drawToast() {
        if (toast == null || toast.isEmpty()) return;
        // This local shadows the left field; it is the time remaining in ms, and an expired toast
        // is cleared here so later frames skip it.
        long left = toastUntil - System.currentTimeMillis();
        if (left <= 0) { toast = null; return; }
        // Alpha is remaining ms divided by 2, capped at 255, so a toast fades only in its last
        // ~510 ms; e.g. 300 ms left gives 150. The background is capped at 235 and the text kept
        // at 40 or more.
        int alpha = (int) Math.min(255, left / 2);

        List<String> lines = field_146289_q.func_78271_c(toast, cw - 12);
        int h = lines.size() * 10 + 6;
        int y = cy + 2;
        int bg = toastErr ? 0xC9403A : 0x2E9E62;
        UiTheme.round(cx, y, cw, h, UiTheme.alpha(bg, Math.min(235, alpha)));
        for (int i = 0; i < lines.size(); i++) {
            UiTheme.text(lines.get(i), cx + 6, y + 4 + i * 10, UiTheme.alpha(0xFFFFFF, Math.max(40, alpha)));
        }
    }

    /**
     * Lines are wrapped at 220 px; the box flips to the left of the cursor if it would leave the
     * screen and is pushed up if it would run past the bottom, never above y 2.
     */
    void drawTip(List<String> lines, int mx, int my) {
        List<String> wrapped = new ArrayList<>();
        for (String l : lines) wrapped.addAll(field_146289_q.func_78271_c(l, 220));
        int w = 0;
        for (String l : wrapped) w = Math.max(w, UiTheme.width(l));
        int h = wrapped.size() * 10 + 6;
        int x = mx + 12;
        int y = my - 4;
        if (x + w + 8 > field_146294_l) x = Math.max(2, mx - w - 16);
        if (y + h > field_146295_m) y = Math.max(2, field_146295_m - h - 2);
        GlStateManager.func_179094_E();
        // Moving 400 units forward in depth draws the tooltip over rendered items, whose own depth
        // would otherwise cover it.
        GlStateManager.func_179109_b(0, 0, 400);
        UiTheme.panel(x - 1, y - 1, w + 10, h + 2, 0xF20B0C10, 0xFF3A4253);
        for (int i = 0; i < wrapped.size(); i++) {
            // The first line is drawn brighter as a heading; the rest are dimmed.
            UiTheme.text(wrapped.get(i), x + 4, y + 3 + i * 10, i == 0 ? UiTheme.TEXT : UiTheme.DIM);
        }
        GlStateManager.func_179121_F();
    }

    /**
     * Half-open rectangle test: a 16×16 box at x 10 contains 10..25 but not 26.
     */
    static boolean inside(int mx, int my, int x, int y, int w, int h) {
        return mx >= x && my >= y && mx < x + w && my < y + h;
    }

    /**
     * Returns a mutable list of the given lines.
     */
    static List<String> listOf(String... lines) {
        List<String> out = new ArrayList<>();
        for (String l : lines) out.add(l);
        return out;
    }

    // ==================== Input ====================

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int button) throws IOException {
        // An open overlay consumes every click; it closes when its click returns false.
        if (overlay != null) {
            if (!overlay.click(this, mouseX, mouseY, button)) overlay = null;
            return;
        }
        boolean shift = func_146272_n();

        // Title-bar buttons are checked first with fixed boxes matching drawTitle. The back arrow
        // goes through press, so it sounds a click and is sent only for a valid id.
        if (backId >= 0 && inside(mouseX, mouseY, left + 4, top + 3, 16, 16)) {
            press(backId, null, 0, false);
            return;
        }
        if (inside(mouseX, mouseY, left + winW - 20, top + 3, 16, 16)) {
            click();
            field_146297_k.func_147108_a(null);
            return;
        }
        // The gear replaces this screen with the settings screen, which runs this screen's close
        // handler and reports the close to the server.
        if (inside(mouseX, mouseY, left + winW - 38, top + 3, 16, 16)) {
            click();
            field_146297_k.func_147108_a(new GuiClientSettings(null));
            return;
        }

        if (search != null) {
            // Clicking the search box takes focus from any text field; clicking anywhere else
            // blurs the box. A right click on it clears the text and the filter.
            boolean in = inside(mouseX, mouseY, cx, top + TITLE_H + 4, cw, 14);
            if (in) focus(null);
            search.func_146195_b(in);
            if (in) {
                if (button == 1) {
                    search.func_146180_a("");
                    filter = "";
                    relayoutBody();
                }
                return;
            }
        }

        // Sidebar hits count only inside the sidebar viewport, so a scrolled-off tab cannot be
        // clicked through the title bar or footer.
        boolean sideClick = inSide(mouseX, mouseY);
        for (Tab t : tabs) {
            if (sideClick && inside(mouseX, mouseY, t.x, t.y, t.w, t.h)) {
                focus(null);
                // Switching to a different tab resets the body scroll to the top.
                if (!t.sel) scroll = 0; // switching section starts at the top
                press(t.id, null, button, shift);
                return;
            }
        }
        for (SideEntry s : sides) {
            if (sideClick && !s.caption && inside(mouseX, mouseY, s.x, s.y, s.w, s.h)) {
                focus(null);
                press(s.id, s.confirm, button, shift);
                return;
            }
        }
        // Footer buttons handle their own disabled state and confirm gate.
        for (Btn b : foot) {
            if (b.hit(mouseX, mouseY)) {
                focus(null);
                b.press(this, button, shift);
                return;
            }
        }

        // The scrollbar hit area is 6 px wide beginning 2 px right of the body, slightly wider
        // than the drawn 4 px track; clicking jumps there and starts a drag.
        if (contentHeight > ch && inside(mouseX, mouseY, cx + cw + 2, cy, 6, ch)) {
            draggingScroll = true;
            scrollTo(mouseY);
            return;
        }

        // The widget is found by its last drawn y; widgets culled or hidden by the filter are not
        // in visible at their current position, or not at all.
        if (inside(mouseX, mouseY, cx, cy, cw, ch)) {
            for (W w : visible) {
                if (mouseY >= w.y && mouseY < w.y + w.h) {
                    // Clicks on fields keep focus decisions to the field itself.
                    if (!(w instanceof WField)) focus(null); // a hit elsewhere abandons text
                    w.click(this, mouseX, mouseY, button);
                    return;
                }
            }
        }
        // A click on empty space blurs the focused field, which applies its value.
        focus(null);
    }

    /**
     * Centers the viewport on the clicked fraction of the track. Example: ch 200, contentHeight
     * 500, mouse 100 px below cy: f = 0.5, 0.5 × 500 − 100 = 150, within the maximum of 300.
     */
    private void scrollTo(int mouseY) {
        int maxScroll = Math.max(0, contentHeight - ch);
        float f = (mouseY - cy) / (float) Math.max(1, ch);
        scroll = Math.max(0, Math.min(maxScroll, (int) (f * contentHeight - ch / 2f)));
    }

    /**
     * Drag events feed the scrollbar and the current slider, which are independent, so both are
     * checked each event.
     */
    @Override
    protected void func_146273_a(int mouseX, int mouseY, int button, long time) {
        if (draggingScroll) scrollTo(mouseY);
        if (dragging instanceof WSlider) ((WSlider) dragging).drag(mouseX);
    }

    /**
     * Any button release ends both drags; a slider sends its value only now.
     */
    @Override
    protected void func_146286_b(int mouseX, int mouseY, int state) {
        draggingScroll = false;
        if (dragging instanceof WSlider) ((WSlider) dragging).release(this);
        dragging = null;
    }

    /**
     * Each wheel notch moves one step, up for positive deltas. With an overlay open the wheel goes
     * only to it; otherwise the raw event position (bottom-left origin) is scaled to GUI
     * coordinates and the flipped y decides between the sidebar (22 px steps) and the body (24 px
     * steps).
     */
    @Override
    public void func_146274_d() throws IOException {
        super.func_146274_d();
        int wheel = Mouse.getEventDWheel();
        if (wheel == 0) return;
        int dir = wheel > 0 ? -1 : 1;
        if (overlay != null) { overlay.wheel(dir); return; }

        int mx = Mouse.getEventX() * field_146294_l / Math.max(1, field_146297_k.field_71443_c);
        int my = field_146295_m - Mouse.getEventY() * field_146295_m / Math.max(1, field_146297_k.field_71440_d) - 1;
        if (inSide(mx, my)) {
            sideScroll = Math.max(0, Math.min(Math.max(0, sideContent - sideAreaH()), sideScroll + dir * 22));
            return;
        }
        scroll = Math.max(0, Math.min(Math.max(0, contentHeight - ch), scroll + dir * 24));
    }

    /**
     * Keys go to the first consumer in order: overlay, focused field, focused search box, then the
     * window's own keys. Escape inside an overlay closes only the overlay.
     */
    @Override
    protected void func_73869_a(char typedChar, int keyCode) throws IOException {
        if (overlay != null) {
            if (keyCode == Keyboard.KEY_ESCAPE) { overlay = null; return; }
            overlay.key(this, typedChar, keyCode);
            return;
        }

        if (field_193977_u != null && field_193977_u.tf != null) {
            if (keyCode == Keyboard.KEY_ESCAPE) {
                // Escape restores the last server value without sending it, so the subsequent blur
                // applies nothing.
                field_193977_u.tf.func_146180_a(field_193977_u.val); // abandon, do not apply
                field_193977_u.tf.func_146195_b(false);
                field_193977_u = null;
                return;
            }
            // Enter blurs through focus, which sends the changed value first; only then is the
            // field's enter action sent, so the server sees the value before the action.
            if (keyCode == Keyboard.KEY_RETURN || keyCode == Keyboard.KEY_NUMPADENTER) {
                WField f = field_193977_u;
                focus(null);
                if (f.enterId >= 0) send(f.enterId, 0, false, "");
                return;
            }
            // Keys refused by the field's kind filter are dropped silently.
            if (field_193977_u.accepts(typedChar, keyCode)) {
                field_193977_u.tf.func_146201_a(typedChar, keyCode);
            }
            return;
        }

        if (search != null && search.func_146206_l()) {
            if (keyCode == Keyboard.KEY_ESCAPE) {
                search.func_146195_b(false);
                return;
            }
            search.func_146201_a(typedChar, keyCode);
            // The body is re-filtered only when the text changed, and the scroll jumps to the top
            // because old offsets are meaningless in a new list.
            if (!search.func_146179_b().equals(filter)) {
                filter = search.func_146179_b();
                scroll = 0;
                relayoutBody();
            }
            return;
        }

        // Hotkeys that used to mean "open inventory" must do nothing here.
        if (search != null && keyCode == Keyboard.KEY_F && func_146271_m()) {
            search.func_146195_b(true);
            return;
        }
        // Escape closes the screen only when no field, search box or overlay has taken the key.
        if (keyCode == Keyboard.KEY_ESCAPE) {
            field_146297_k.func_147108_a(null);
        }
    }

    /**
     * Advances the per-tick state of the focused text field, the search box and the overlay.
     */
    @Override
    public void func_73876_c() {
        if (field_193977_u != null && field_193977_u.tf != null) field_193977_u.tf.func_146178_a();
        if (search != null) search.func_146178_a();
        if (overlay != null) overlay.tick();
    }

    /**
     * Runs whenever this screen is replaced, by the close button, Escape, the settings gear or the
     * server. The focused field's pending text is sent first.
     */
    @Override
    public void func_146281_b() {
        Keyboard.enableRepeatEvents(false);
        if (field_193977_u != null) field_193977_u.apply(this); // leave nothing typed unsaid
        if (!closedByServer) {
            ClientHooks.windowClosed(window);
            // The close is sent with action id -1 directly rather than through send, which drops
            // negative ids.
            PacketHandler.sendToServer(new PacketUiAction(window, revision, -1, 0, false, ""));
        }
    }

    /**
     * Keeps the world running behind the window.
     */
    @Override
    public boolean func_73868_f() {
        return false; // the game does not pause
    }

    // ==================== Chrome ====================

    /** Sidebar tab. */
    static final class Tab {
        /**
         * Parsed with GuiWindow.id, so a missing or malformed id becomes -1 and the tab still
         * shows but its click is ignored by press.
         */
        final int id;
        final String label;
        final ItemStack icon;
        final boolean sel;
        /**
         * Written by drawSide each frame and read by the click handler.
         */
        int x, y, w, h;

        Tab(NBTTagCompound t) {
            id = GuiWindow.id(t.func_74779_i("id"));
            label = t.func_74779_i("label");
            icon = t.func_150297_b("icon", 10) ? new ItemStack(t.func_74775_l("icon")) : ItemStack.field_190927_a;
            sel = t.func_74767_n("sel");
        }
    }

    /** Sidebar entry below the tabs: an action or a caption. */
    static final class SideEntry {
        final int id;
        final String label;
        final ItemStack icon;
        final int color;
        final boolean caption;
        final String confirm;
        final List<String> tip;
        int x, y, w, h;

        /**
         * Missing fields default to empty; an empty confirm text means the entry acts at once.
         */
        SideEntry(NBTTagCompound t) {
            id = GuiWindow.id(t.func_74779_i("id"));
            label = t.func_74779_i("label");
            icon = t.func_150297_b("icon", 10) ? new ItemStack(t.func_74775_l("icon")) : ItemStack.field_190927_a;
            color = t.func_74762_e("color");
            caption = t.func_74767_n("caption");
            confirm = t.func_74779_i("confirm");
            tip = strings(t.func_150295_c("tip", 8));
        }
    }

    /** Button in the footer, in a row, or in a button strip. */
    static final class Btn {
        /**
         * The same record serves the footer, rows and button strips; its owner sets x, y, w and h
         * before drawing.
         */
        final int id;
        final String label;
        final int color;
        final String confirm;
        final boolean disabled;
        final List<String> tip;
        int x, y, w, h;

        Btn(NBTTagCompound t) {
            id = GuiWindow.id(t.func_74779_i("id"));
            label = t.func_74779_i("label");
            color = t.func_74762_e("color");
            confirm = t.func_74779_i("confirm");
            disabled = t.func_74767_n("dis");
            tip = strings(t.func_150295_c("tip", 8));
        }

        /**
         * Uses the geometry from the last draw, so an undrawn button (all zeros) matches nothing.
         */
        boolean hit(int mx, int my) {
            return inside(mx, my, x, y, w, h);
        }

        void draw(GuiWindow g, int mx, int my) {
            boolean hover = hit(mx, my);
            UiTheme.button(x, y, w, h, label, color, hover, disabled);
            if (hover && !tip.isEmpty()) g.setTooltip(tip);
        }

        /**
         * Disabled buttons ignore presses; enabled ones use the window's confirm gate.
         */
        void press(GuiWindow g, int button, boolean shift) {
            if (!disabled) g.press(id, confirm, button, shift);
        }
    }

    // ==================== Widgets ====================

    /** One widget. Subclasses measure, draw, and handle the click themselves. */
    abstract static class W {
        /**
         * Common wire attributes, filled by W.of after the subclass constructor runs.
         */
        int id = -1;
        boolean disabled;
        List<String> tip = new ArrayList<>();
        /**
         * Action id of the reset arrow, -1 when the widget has none; resetX and resetY are where
         * it was last drawn.
         */
        int resetId = -1;
        String resetTip = "";
        int resetX;
        int resetY;

        /**
         * x and w are set by relayoutBody, h by measure, and y by drawBody from relY and the
         * scroll.
         */
        int x, y, w, h;
        /** Y inside the body, scroll not applied. */
        int relY;

        /**
         * Only WField creates a text field; for every other widget this stays null.
         */
        @Nullable
        GuiTextField tf;

        /** Returns the height of the widget for the given width. */
        abstract int measure(GuiWindow g, int width);

        /**
         * Called only for widgets at least partly inside the body viewport; mouse coordinates are
         * -9999 when the pointer is outside it or a modal is open.
         */
        abstract void draw(GuiWindow g, int mouseX, int mouseY);

        /**
         * Does nothing by default; only widgets with an action override it.
         */
        void click(GuiWindow g, int mouseX, int mouseY, int button) {
        }

        /**
         * False keeps a widget out of filtered results entirely.
         */
        boolean searchable() {
            return false;
        }

        String searchText() {
            return "";
        }

        /**
         * Tests against the bounds recorded at the last layout and draw.
         */
        boolean hover(int mx, int my) {
            return inside(mx, my, x, y, w, h);
        }

        /**
         * The "t" tag picks the subclass; unknown values return null before any common attribute
         * is read.
         */
        @Nullable
        static W of(NBTTagCompound t) {
            W w;
            switch (t.func_74779_i("t")) {
                case "h": w = new WHeader(t); break;
                case "p": w = new WText(t); break;
                case "note": w = new WNote(t); break;
                case "sp": w = new WSpacer(); break;
                case "row": w = new WRow(t); break;
                case "tog": w = new WToggle(t); break;
                case "fld": w = new WField(t); break;
                case "sel": w = new WSelect(t); break;
                case "btns": w = new WButtons(t); break;
                case "grid": w = new WGrid(t); break;
                case "bar": w = new WBar(t); break;
                case "sld": w = new WSlider(t); break;
                case "clr": w = new WColor(t); break;
                default: return null;
            }
            w.id = id(t.func_74779_i("id"));
            w.disabled = t.func_74767_n("dis");
            w.tip = strings(t.func_150295_c("tip", 8));
            // The reset id is parsed only when the key is present, since an absent key would
            // otherwise also parse to -1 but through the empty-string path.
            w.resetId = t.func_74764_b("reset") ? id(t.func_74779_i("reset")) : -1;
            w.resetTip = t.func_74779_i("resetTip");
            return w;
        }

        /** Per-setting reset arrow, drawn by controls whose right side is free. */
        void drawReset(GuiWindow g, int mx, int my, int rx, int ry) {
            if (resetId < 0) return;
            resetX = rx;
            resetY = ry;
            boolean hover = inside(mx, my, rx, ry, 13, 12);
            UiTheme.round(rx, ry, 13, 12, hover ? 0xFF3A4253 : 0xFF262A33);
            UiTheme.center("\u21ba", rx + 7, ry + 2, hover ? 0xFFFFD27A : UiTheme.DIM);
            if (hover) g.setTooltip(listOf("Вернуть по умолчанию", resetTip));
        }

        /** True if the reset arrow took the click. */
        boolean clickReset(GuiWindow g, int mx, int my) {
            // The reset action goes through press with no confirmation, playing the click sound.
            if (resetId >= 0 && inside(mx, my, resetX, resetY, 13, 12)) {
                g.press(resetId, null, 0, false);
                return true;
            }
            return false;
        }

        /**
         * Lowercases with the ROOT locale to match the lowercased filter; when stripping
         * formatting gives null the raw string is used.
         */
        static String plain(String s) {
            String p = TextFormatting.func_110646_a(s);
            return (p == null ? s : p).toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Fixed 16 px high: bold text, an optional right-aligned note and a rule along the bottom
     * edge.
     */
    static final class WHeader extends W {
        final String text;
        final String right;

        WHeader(NBTTagCompound t) {
            text = t.func_74779_i("text");
            right = t.func_74779_i("right");
        }

        @Override
        int measure(GuiWindow g, int width) {
            return 16;
        }

        @Override
        void draw(GuiWindow g, int mx, int my) {
            // The header text leaves 60 px on the right for the note.
            UiTheme.text(TextFormatting.BOLD + UiTheme.trim(text, w - 60),
                    x + 1, y + 5, 0xFF8FB4FF);
            if (!right.isEmpty()) {
                UiTheme.text(right, x + w - UiTheme.width(right) - 1, y + 5, UiTheme.MUTED);
            }
            UiTheme.rect(x, y + 15, w, 1, UiTheme.BORDER);
        }
    }

    /**
     * Paragraph text wrapped to the body width.
     */
    static final class WText extends W {
        final String text;
        List<String> lines = new ArrayList<>();

        WText(NBTTagCompound t) {
            text = t.func_74779_i("text");
        }

        @Override
        int measure(GuiWindow g, int width) {
            // Lines are wrapped here, not in draw, so draw shows the wrapping from the last
            // layout; e.g. three wrapped lines give a height of 32.
            lines = g.field_146289_q.func_78271_c(text, width - 4);
            return lines.size() * 10 + 2;
        }

        @Override
        void draw(GuiWindow g, int mx, int my) {
            for (int i = 0; i < lines.size(); i++) {
                UiTheme.text(lines.get(i), x + 2, y + 1 + i * 10, UiTheme.DIM);
            }
        }
    }

    /**
     * A tinted box with an accent stripe; its wrap width leaves 8 px on each side for the stripe
     * and padding.
     */
    static final class WNote extends W {
        final String text;
        final int color;
        List<String> lines = new ArrayList<>();

        WNote(NBTTagCompound t) {
            text = t.func_74779_i("text");
            color = t.func_74762_e("color");
        }

        @Override
        int measure(GuiWindow g, int width) {
            lines = g.field_146289_q.func_78271_c(text, width - 16);
            // Height is 10 per line plus 8, e.g. 2 lines give 28.
            return lines.size() * 10 + 8;
        }

        @Override
        void draw(GuiWindow g, int mx, int my) {
            int c = UiTheme.kind(color);
            UiTheme.round(x, y, w, h, UiTheme.alpha(c, 0x38));
            UiTheme.rect(x, y + 1, 2, h - 2, UiTheme.lighter(c, 0.2f));
            for (int i = 0; i < lines.size(); i++) {
                UiTheme.text(lines.get(i), x + 8, y + 4 + i * 10, UiTheme.TEXT);
            }
        }
    }

    /**
     * Fixed 4 px of empty space, added to the 3 px gap on each side.
     */
    static final class WSpacer extends W {
        @Override
        int measure(GuiWindow g, int width) {
            return 4;
        }

        @Override
        void draw(GuiWindow g, int mx, int my) {
        }
    }

    /** Small colored label on a row. */
    static final class Chip {
        /**
         * Text and color number, taken unchanged from the model.
         */
        final String text;
        final int color;

        Chip(NBTTagCompound t) {
            text = t.func_74779_i("text");
            color = t.func_74762_e("color");
        }
    }

    /**
     * A list row with an icon, a title, up to three detail lines, chips and buttons; clicking
     * outside the buttons runs the row's own action.
     */
    static final class WRow extends W {
        final ItemStack icon;
        final String title;
        final List<String> lines;
        final List<Chip> chips = new ArrayList<>();
        final List<Btn> btns = new ArrayList<>();
        final String confirm;
        final boolean hl;
        final boolean dim;

        WRow(NBTTagCompound t) {
            icon = t.func_150297_b("icon", 10) ? new ItemStack(t.func_74775_l("icon")) : ItemStack.field_190927_a;
            title = t.func_74779_i("title");
            lines = strings(t.func_150295_c("lines", 8));
            NBTTagList cl = t.func_150295_c("chips", 10);
            for (int i = 0; i < cl.func_74745_c(); i++) chips.add(new Chip(cl.func_150305_b(i)));
            NBTTagList bl = t.func_150295_c("btns", 10);
            for (int i = 0; i < bl.func_74745_c(); i++) btns.add(new Btn(bl.func_150305_b(i)));
            confirm = t.func_74779_i("confirm");
            hl = t.func_74767_n("hl");
            dim = t.func_74767_n("dim");
        }

        @Override
        boolean searchable() {
            return true;
        }

        @Override
        String searchText() {
            // The search covers the title and every line, including lines beyond the three that
            // are drawn.
            StringBuilder sb = new StringBuilder(plain(title));
            for (String l : lines) sb.append(' ').append(plain(l));
            return sb.toString();
        }

        @Override
        int measure(GuiWindow g, int width) {
            // Only three detail lines fit: with none the row is 26 px; with three, 6 + 40 + 3 =
            // 49.
            int n = Math.min(3, lines.size());
            return Math.max(26, 6 + 10 * (1 + n) + 3);
        }

        private int rightWidth() {
            int rw = 0;
            for (Btn b : btns) rw += Math.max(36, UiTheme.width(b.label) + 12) + 3;
            for (Chip c : chips) rw += UiTheme.width(c.text) + 10 + 3;
            return rw;
        }

        @Override
        void draw(GuiWindow g, int mx, int my) {
            boolean overButton = false;
            // Buttons are placed right to left from 5 px inside the row edge; afterwards bx is the
            // left edge of that group, which bounds the title, lines and chips.
            int bx = x + w - 5;
            for (int i = btns.size() - 1; i >= 0; i--) {
                Btn b = btns.get(i);
                b.w = Math.max(36, UiTheme.width(b.label) + 12);
                b.h = 14;
                bx -= b.w;
                b.x = bx;
                b.y = y + (h - 14) / 2;
                overButton |= b.hit(mx, my);
                bx -= 3;
            }

            // Rows without an action, or with the pointer over one of their buttons, do not
            // highlight.
            boolean hover = hover(mx, my) && !overButton && id >= 0;
            int bg = hl ? UiTheme.ROW_HL : hover ? UiTheme.ROW_HOVER : UiTheme.ROW;
            UiTheme.round(x, y, w, h, bg);
            if (hl) UiTheme.rect(x, y + 3, 2, h - 6, UiTheme.ACCENT);

            int ix = x + 5;
            // With no detail lines the icon and title are centered vertically; otherwise they
            // align to the top.
            if (!icon.func_190926_b()) UiTheme.item(icon, ix, y + (lines.isEmpty() ? (h - 16) / 2 : 5));

            int tx = x + 26;
            int room = bx - tx - 4;
            // Chips sit to the title's right, then buttons hug the edge.
            for (Chip c : chips) room -= UiTheme.width(c.text) + 13;
            // The title keeps at least 20 px even if chips and buttons overflow.
            UiTheme.text(UiTheme.trim(title, Math.max(20, room)), tx,
                    y + (lines.isEmpty() ? (h - 8) / 2 : 6), dim ? UiTheme.MUTED : UiTheme.TEXT);
            int n = Math.min(3, lines.size());
            for (int i = 0; i < n; i++) {
                UiTheme.text(UiTheme.trim(lines.get(i), Math.max(20, bx - tx - 4)), tx, y + 16 + i * 10, UiTheme.DIM);
            }

            // Chips, right-to-left, just left of the buttons.
            int chipX = bx;
            // Chips run right to left from the buttons' left edge, so the last chip sits next to
            // the buttons.
            for (int i = chips.size() - 1; i >= 0; i--) {
                Chip c = chips.get(i);
                int cw = UiTheme.width(c.text) + 10;
                chipX -= cw;
                int cy = y + (lines.isEmpty() ? (h - 12) / 2 : 5);
                int col = UiTheme.kind(c.color);
                UiTheme.round(chipX, cy, cw, 12, UiTheme.alpha(col, 0x60));
                UiTheme.text(c.text, chipX + 5, cy + 2, 0xFFFFFFFF);
                chipX -= 3;
            }

            for (Btn b : btns) b.draw(g, mx, my);

            // The row's tooltip shows only while the row itself is highlighted, which button
            // hovering suppresses.
            if (hover && !tip.isEmpty()) g.setTooltip(tip);
        }

        @Override
        void click(GuiWindow g, int mx, int my, int button) {
            for (Btn b : btns) {
                // A button hit takes precedence over the row action, and shift is read at the
                // moment of the click.
                if (b.hit(mx, my)) { b.press(g, button, GuiScreen.func_146272_n()); return; }
            }
            // A click elsewhere on the row runs the row's own action.
            if (id >= 0 && !disabled) g.press(id, confirm, button, GuiScreen.func_146272_n());
        }
    }

    static final class WToggle extends W {
        final String label;
        final String desc;
        boolean val;
        List<String> lines = new ArrayList<>();

        /**
         * val is the server's state; clicking flips it locally ahead of the server's next model.
         */
        WToggle(NBTTagCompound t) {
            label = t.func_74779_i("label");
            desc = t.func_74779_i("desc");
            val = t.func_74767_n("val");
        }

        @Override
        boolean searchable() {
            return true;
        }

        @Override
        String searchText() {
            return plain(label + " " + desc);
        }

        @Override
        int measure(GuiWindow g, int width) {
            // The description wraps 44 px short of the width to leave room for the switch; height
            // is max(22, 20 + 10 per line).
            lines = desc.isEmpty() ? new ArrayList<>() : g.field_146289_q.func_78271_c(desc, width - 44);
            return Math.max(22, 16 + lines.size() * 10 + 4);
        }

        @Override
        void draw(GuiWindow g, int mx, int my) {
            boolean hover = hover(mx, my) && !disabled;
            UiTheme.round(x, y, w, h, hover ? UiTheme.ROW_HOVER : UiTheme.ROW);
            UiTheme.text(UiTheme.trim(label, w - 44), x + 6, y + 6, disabled ? UiTheme.MUTED : UiTheme.TEXT);
            for (int i = 0; i < lines.size(); i++) {
                UiTheme.text(lines.get(i), x + 6, y + 16 + i * 10, UiTheme.MUTED);
            }
            // The switch is centered vertically on the right, and the reset arrow sits 18 px to
            // its left.
            UiTheme.toggle(x + w - 32, y + (h - 12) / 2, val, hover, disabled);
            drawReset(g, mx, my, x + w - 50, y + (h - 12) / 2);
            // The widget tip is suppressed over the reset arrow so the arrow's own tooltip shows.
            if (hover && !tip.isEmpty() && !inside(mx, my, resetX, resetY, 13, 12)) {
                g.setTooltip(tip);
            }
        }

        @Override
        void click(GuiWindow g, int mx, int my, int button) {
            // The reset arrow works even on disabled toggles; otherwise disabled or action-less
            // toggles ignore the click.
            if (clickReset(g, mx, my)) return;
            if (disabled || id < 0) return;
            g.click();
            val = !val; // shown before the server answers
            // Sends "1" or "0" as the value with the new state.
            g.send(id, 0, false, val ? "1" : "0");
        }
    }

    /** Text field, including the pick button of the object pickers. */
    static final class WField extends W {
        final String label;
        final String desc;
        /**
         * Last value known to the server or sent to it; comparing the text against it decides the
         * dirty hint, what apply sends and what Escape restores.
         */
        String val;
        final String kind;
        final int max;
        final String placeholder;
        final String pick;
        final boolean clear;
        /**
         * Action sent after Enter, or -1 when Enter only commits the value.
         */
        final int enterId;
        List<String> lines = new ArrayList<>();

        /** Where the box sits, measured at the last draw — used for hit tests. */
        int boxX, boxY, boxW;

        WField(NBTTagCompound t) {
            label = t.func_74779_i("label");
            desc = t.func_74779_i("desc");
            val = t.func_74779_i("val");
            kind = t.func_74779_i("kind");
            // max feeds the text length limit and is at least 1, so a missing value allows one
            // character.
            max = Math.max(1, t.func_74762_e("max"));
            placeholder = t.func_74779_i("ph");
            pick = t.func_74779_i("pick");
            clear = t.func_74767_n("clear");
            enterId = t.func_74764_b("enter") ? id(t.func_74779_i("enter")) : -1;
        }

        @Override
        boolean searchable() {
            return true;
        }

        @Override
        String searchText() {
            // Password text is never part of the search text.
            return plain(label + " " + desc + ("pass".equals(kind) ? "" : " " + val));
        }

        /** Width of the buttons to the right of the box, gaps included. */
        int buttonsWidth() {
            // 18 px pick button plus 2 gap, and a 16 px clear button plus 2 gap, matching the
            // offsets used in draw and click.
            int bw = 0;
            if (!pick.isEmpty()) bw += 20;
            if (clear) bw += 18;
            return bw;
        }

        @Override
        int measure(GuiWindow g, int width) {
            lines = desc.isEmpty() ? new ArrayList<>() : g.field_146289_q.func_78271_c(desc, width - 12);
            // The text field is rebuilt only when it does not exist yet or the box width changed,
            // carrying over the text being edited and the focus; a fresh field starts from val.
            int newBoxW = width - 12 - buttonsWidth();
            if (tf == null || boxW != newBoxW) {
                String text = tf == null ? val : tf.func_146179_b();
                boolean focused = tf != null && tf.func_146206_l();
                tf = new GuiTextField(id, g.field_146289_q, 0, 0, Math.max(10, newBoxW - 8), 10);
                tf.func_146185_a(false);
                tf.func_146203_f(max);
                tf.func_146180_a(text);
                tf.func_146195_b(focused);
                tf.func_146184_c(!disabled);
            }
            boxW = newBoxW;
            // Height is label 16, description lines, 2, then the 16 px box plus 5 below; with no
            // description that is 39.
            return 16 + lines.size() * 10 + 2 + (16 + 5);
        }

        @Override
        void draw(GuiWindow g, int mx, int my) {
            UiTheme.round(x, y, w, h, UiTheme.ROW);
            // A changed field shows the save hint on the label line, shifted left when a reset
            // arrow occupies the corner.
            boolean changed = tf != null && !tf.func_146179_b().equals(val);
            UiTheme.text(UiTheme.trim(label, w - 90), x + 6, y + 6,
                    disabled ? UiTheme.MUTED : UiTheme.TEXT);
            int right = x + w - 6;
            if (resetId >= 0) {
                drawReset(g, mx, my, right - 13, y + 4);
                right -= 17;
            }
            if (changed) {
                String hint = "Enter — сохранить";
                UiTheme.text(hint, right - UiTheme.width(hint), y + 6, 0xFFE8B339);
            }
            for (int i = 0; i < lines.size(); i++) {
                UiTheme.text(lines.get(i), x + 6, y + 16 + i * 10, UiTheme.MUTED);
            }

            boxX = x + 6;
            // The box sits under the label and the wrapped description.
            boxY = y + 6 + 10 + lines.size() * 10 + 2;
            boolean focused = g.field_193977_u == this;
            UiTheme.panel(boxX, boxY, boxW, 16, UiTheme.INPUT,
                    focused ? UiTheme.ACCENT : UiTheme.INPUT_BORDER);

            // For color fields the current text is passed to Ui.parseColor and, when it returns a
            // value, a swatch is drawn inside the right end of the box.
            if ("color".equals(kind)) {
                // The value is a number nobody can read; show what it is.
                Integer c = Ui.parseColor(tf == null ? val : tf.func_146179_b());
                if (c != null) UiTheme.rect(boxX + boxW - 14, boxY + 3, 10, 10, 0xFF000000 | c);
            }

            if (tf != null) {
                // The text field is repositioned every draw because body scrolling moves the
                // widget.
                tf.field_146209_f = boxX + 4;
                tf.field_146210_g = boxY + 4;
                // GuiTextField has no placeholder of its own; draw it here.
                if (tf.func_146179_b().isEmpty() && !focused && !placeholder.isEmpty()) {
                    UiTheme.text(UiTheme.trim(placeholder, boxW - 8), boxX + 4, boxY + 4, UiTheme.MUTED);
                }
                // Password fields draw one asterisk per character instead of letting the text
                // field draw itself, and blink their own cursor every 500 ms while focused.
                if ("pass".equals(kind)) {
                    StringBuilder dots = new StringBuilder();
                    for (int i = 0; i < tf.func_146179_b().length(); i++) dots.append('*');
                    String shown = UiTheme.trim(dots.toString(), boxW - 10);
                    UiTheme.text(shown, boxX + 4, boxY + 4, UiTheme.TEXT);
                    if (focused && System.currentTimeMillis() / 500 % 2 == 0) {
                        UiTheme.text("_", boxX + 4 + UiTheme.width(shown), boxY + 4, UiTheme.TEXT);
                    }
                } else {
                    tf.func_146194_f();
                }
            }

            // Side buttons follow the box with a 2 px gap; the clear button moves 20 px right when
            // a pick button is present.
            int bx = boxX + boxW + 2;
            if (!pick.isEmpty()) {
                boolean hover = inside(mx, my, bx, boxY, 18, 16);
                UiTheme.button(bx, boxY, 18, 16, "\u2026", 1, hover, disabled);
                if (hover) g.setTooltip(listOf(pickTitle()));
                bx += 20;
            }
            if (clear) {
                boolean hover = inside(mx, my, bx, boxY, 16, 16);
                UiTheme.button(bx, boxY, 16, 16, "\u2715", 0, hover, disabled);
                if (hover) g.setTooltip(listOf("Очистить"));
            }

            // The widget tip is withheld over the input box so it does not cover the text being
            // edited.
            if (hover(mx, my) && !tip.isEmpty() && !inside(mx, my, boxX, boxY, boxW, 16)) {
                g.setTooltip(tip);
            }
        }

        /**
         * Tooltip for the pick button, chosen by the pick kind; unknown kinds get a generic label.
         */
        String pickTitle() {
            switch (pick) {
                case "sound": return "Выбрать звук из списка";
                case "item": return "Выбрать предмет";
                case "player": return "Выбрать игрока";
                case "color": return "Выбрать цвет";
                default: return "Выбрать";
            }
        }

        /** Number fields refuse junk at the keyboard. */
        boolean accepts(char c, int code) {
            // Control characters (below 32) always pass so editing keys keep working. Kinds "text"
            // and "color" accept everything; "int" allows digits, minus and space; "money" allows
            // digits plus the listed separators and suffix letters; any other kind accepts all
            // characters.
            if (c >= 32 && !"text".equals(kind) && !"color".equals(kind)) {
                if ("int".equals(kind)) return Character.isDigit(c) || c == '-' || c == ' ';
                if ("money".equals(kind)) return Character.isDigit(c) || ".,kmbкмб ".indexOf(Character.toLowerCase(c)) >= 0;
            }
            return true;
        }

        /** Sends the value if it changed. On blur and before any action. */
        void apply(GuiWindow g) {
            // Disabled fields and fields that were never measured send nothing; val is updated
            // before sending so a second apply is a no-op.
            if (tf == null || disabled) return;
            String v = tf.func_146179_b();
            if (!v.equals(val)) {
                val = v;
                g.send(id, 0, false, v);
            }
        }

        /** Sets text and applies at once — pickers do not wait for Enter. */
        void setAndApply(GuiWindow g, String value) {
            // Without a text field the value is not stored and apply returns early, so nothing is
            // sent.
            if (tf != null) tf.func_146180_a(value);
            apply(g);
        }

        @Override
        void click(GuiWindow g, int mx, int my, int button) {
            // Order matters: the reset arrow, then the pick and clear buttons, then the box; any
            // other point on the row blurs the field.
            if (clickReset(g, mx, my)) {
                g.focus(null);
                return;
            }
            if (disabled) return;
            int bx = boxX + boxW + 2;
            if (!pick.isEmpty()) {
                if (inside(mx, my, bx, boxY, 18, 16)) {
                    g.click();
                    g.focus(null);
                    // The picker replaces any overlay and is kept across updates by matching this
                    // field's id.
                    g.overlay = new PickerOverlay(g, this, pick);
                    return;
                }
                bx += 20;
            }
            if (clear && inside(mx, my, bx, boxY, 16, 16)) {
                g.click();
                g.focus(null);
                // Clearing commits immediately rather than waiting for Enter.
                setAndApply(g, "");
                return;
            }
            if (inside(mx, my, boxX, boxY, boxW, 16)) {
                g.focus(this);
                if (tf != null) {
                    // A right click empties the text before placing the cursor; the change is sent
                    // later on blur or Enter.
                    if (button == 1) tf.func_146180_a(""); // right click clears
                    tf.func_146192_a(mx, my, 0);
                }
                return;
            }
            g.focus(null);
        }
    }

    static final class Opt {
        /**
         * Option key sent to the server, with its display label, description and optional icon.
         */
        final String key;
        final String label;
        final String desc;
        final ItemStack icon;

        Opt(NBTTagCompound t) {
            key = t.func_74779_i("k");
            label = t.func_74779_i("l");
            desc = t.func_74779_i("d");
            icon = t.func_150297_b("icon", 10) ? new ItemStack(t.func_74775_l("icon")) : ItemStack.field_190927_a;
        }
    }

    /**
     * Closed dropdown control; choosing happens in DropdownOverlay, which calls choose.
     */
    static final class WSelect extends W {
        final String label;
        final String desc;
        String val;
        final List<Opt> opts = new ArrayList<>();
        List<String> lines = new ArrayList<>();

        WSelect(NBTTagCompound t) {
            label = t.func_74779_i("label");
            desc = t.func_74779_i("desc");
            val = t.func_74779_i("val");
            NBTTagList ol = t.func_150295_c("opts", 10);
            for (int i = 0; i < ol.func_74745_c(); i++) opts.add(new Opt(ol.func_150305_b(i)));
        }

        @Override
        boolean searchable() {
            return true;
        }

        @Override
        String searchText() {
            return plain(label + " " + desc + " " + current());
        }

        /**
         * bw is the width of the closed-dropdown box from measure; bx and by are its position from
         * the last draw.
         */
        int bw;
        int bx, by;

        /**
         * Shows the matching option's label; an unmatched value is shown raw and an empty one as a
         * dash.
         */
        String current() {
            for (Opt o : opts) if (o.key.equals(val)) return o.label;
            return val.isEmpty() ? "—" : val;
        }

        @Override
        int measure(GuiWindow g, int width) {
            // The box takes a third of the width clamped to 90..150 px, e.g. 100 px for a 300 px
            // body; the description wraps beside it.
            bw = Math.min(150, Math.max(90, width / 3));
            lines = desc.isEmpty() ? new ArrayList<>() : g.field_146289_q.func_78271_c(desc, width - bw - 18);
            return Math.max(24, 16 + lines.size() * 10 + 4);
        }

        @Override
        void draw(GuiWindow g, int mx, int my) {
            UiTheme.round(x, y, w, h, UiTheme.ROW);
            // The label leaves 18 px more room when a reset arrow sits between it and the box.
            UiTheme.text(UiTheme.trim(label, w - bw - (resetId >= 0 ? 36 : 18)), x + 6, y + 6,
                    disabled ? UiTheme.MUTED : UiTheme.TEXT);
            for (int i = 0; i < lines.size(); i++) {
                UiTheme.text(lines.get(i), x + 6, y + 16 + i * 10, UiTheme.MUTED);
            }

            bx = x + w - bw - 6;
            by = y + (h - 16) / 2;
            boolean hover = inside(mx, my, bx, by, bw, 16) && !disabled;
            UiTheme.panel(bx, by, bw, 16, hover ? 0xFF1A1D25 : UiTheme.INPUT, hover ? UiTheme.ACCENT : UiTheme.INPUT_BORDER);
            UiTheme.text(UiTheme.trim(current(), bw - 16), bx + 5, by + 4, disabled ? UiTheme.MUTED : UiTheme.TEXT);
            UiTheme.text("\u25be", bx + bw - 10, by + 4, UiTheme.DIM);
            // The reset arrow sits 17 px left of the box.
            drawReset(g, mx, my, bx - 17, by + 2);

            if (hover(mx, my) && !tip.isEmpty() && !inside(mx, my, bx, by, bw, 16)) {
                g.setTooltip(tip);
            }
        }

        @Override
        void click(GuiWindow g, int mx, int my, int button) {
            if (clickReset(g, mx, my)) return;
            // Disabled selects, selects without an action and empty option lists do not open.
            if (disabled || id < 0 || opts.isEmpty()) return;
            if (!inside(mx, my, bx, by, bw, 16) && !inside(mx, my, x, y, w, h)) return;
            g.click();
            g.overlay = new DropdownOverlay(g, this);
        }

        /**
         * Sends only when the chosen key differs from the current one, updating val first.
         */
        void choose(GuiWindow g, String key) {
            if (!key.equals(val)) {
                val = key;
                g.send(id, 0, false, key);
            }
        }
    }

    /**
     * A strip of buttons sharing the row width equally.
     */
    static final class WButtons extends W {
        final List<Btn> btns = new ArrayList<>();

        WButtons(NBTTagCompound t) {
            NBTTagList bl = t.func_150295_c("b", 10);
            for (int i = 0; i < bl.func_74745_c(); i++) btns.add(new Btn(bl.func_150305_b(i)));
        }

        @Override
        int measure(GuiWindow g, int width) {
            return 20;
        }

        @Override
        void draw(GuiWindow g, int mx, int my) {
            if (btns.isEmpty()) return;
            int n = btns.size();
            // Widths are equal with 4 px gaps, and the last button absorbs the rounding remainder:
            // w 201 and 3 buttons give 64, 64 and 65.
            int bw = (w - 4 * (n - 1)) / n;
            for (int i = 0; i < n; i++) {
                Btn b = btns.get(i);
                b.x = x + i * (bw + 4);
                b.y = y + 1;
                b.w = i == n - 1 ? (x + w - b.x) : bw;
                b.h = 18;
                b.draw(g, mx, my);
            }
        }

        @Override
        void click(GuiWindow g, int mx, int my, int button) {
            // Disabled buttons swallow the click because Btn.press ignores them.
            for (Btn b : btns) if (b.hit(mx, my)) { b.press(g, button, GuiScreen.func_146272_n()); return; }
        }
    }

    static final class Cell {
        final int id;
        final ItemStack item;
        final int count;
        final boolean sel;
        final List<String> tip;

        /**
         * A cell's item comes from the "item" compound; the count is kept separately from the
         * stack for the large-count display.
         */
        Cell(NBTTagCompound t) {
            id = GuiWindow.id(t.func_74779_i("id"));
            item = t.func_150297_b("item", 10) ? new ItemStack(t.func_74775_l("item")) : ItemStack.field_190927_a;
            count = t.func_74762_e("count");
            sel = t.func_74767_n("sel");
            tip = strings(t.func_150295_c("tip", 8));
        }
    }

    /** Counts above this are printed as text over a single item. */
    static final int GRID_KEEP = 64;

    static final class WGrid extends W {
        /**
         * Cell size in pixels; each cell is drawn 19 px with a 1 px gap.
         */
        static final int CELL = 20;
        final List<Cell> cells = new ArrayList<>();
        int cols = 1;
        final int fixedCols;
        /**
         * Left padding that centers a fixed-column grid, recomputed by measure.
         */
        int offset;

        WGrid(NBTTagCompound t) {
            fixedCols = t.func_74762_e("cols");
            NBTTagList cl = t.func_150295_c("cells", 10);
            for (int i = 0; i < cl.func_74745_c(); i++) cells.add(new Cell(cl.func_150305_b(i)));
        }

        @Override
        boolean searchable() {
            return true;
        }

        @Override
        String searchText() {
            StringBuilder sb = new StringBuilder();
            // Only non-empty items contribute their display names to the search text.
            for (Cell c : cells) if (!c.item.func_190926_b()) sb.append(plain(c.item.func_82833_r())).append(' ');
            return sb.toString();
        }

        @Override
        int measure(GuiWindow g, int width) {
            // Columns fill the width unless a positive column count caps them. Example: width 300
            // with cols 9 gives min(15, 9) = 9 columns and offset (300 − 180) / 2 = 60; 20 cells
            // then need 3 rows, 60 px.
            cols = Math.max(1, width / CELL);
            if (fixedCols > 0) cols = Math.min(cols, fixedCols);
            // Fixed-width grids are centered; otherwise item icons drift to the left edge.
            offset = fixedCols > 0 ? Math.max(0, (width - cols * CELL) / 2) : 0;
            int rows = Math.max(1, (cells.size() + cols - 1) / cols);
            return rows * CELL;
        }

        @Override
        void draw(GuiWindow g, int mx, int my) {
            for (int i = 0; i < cells.size(); i++) {
                Cell c = cells.get(i);
                // Cells fill row by row: index 10 with 9 columns sits in column 1 of row 1.
                int cx = x + offset + (i % cols) * CELL;
                int cy = y + (i / cols) * CELL;
                boolean hover = inside(mx, my, cx, cy, CELL - 1, CELL - 1);
                UiTheme.panel(cx, cy, CELL - 1, CELL - 1, hover ? 0xFF262A35 : 0xFF14161C,
                        c.sel ? UiTheme.ACCENT : (hover ? UiTheme.BORDER_LIGHT : UiTheme.BORDER));
                if (!c.item.func_190926_b()) {
                    // Large counts: draw a single item and print the count over it.
                    ItemStack shown = c.item;
                    // The count is stored on a copy, so the model's stack keeps its own value
                    // while a single item is drawn.
                    if (c.count > GRID_KEEP) {
                        shown = c.item.func_77946_l();
                        shown.func_190920_e(1);
                    }
                    UiTheme.item(shown, cx + 1, cy + 1);
                    if (c.count > GRID_KEEP) {
                        // From 10000 the count is shortened by integer division, e.g. 12345
                        // becomes "12k"; below that the full number is shown.
                        String s = c.count >= 10000 ? c.count / 1000 + "k" : Integer.toString(c.count);
                        GlStateManager.func_179094_E();
                        // The count text is moved forward in depth so it draws over the item.
                        GlStateManager.func_179109_b(0, 0, 300);
                        UiTheme.shadow(s, cx + CELL - 2 - UiTheme.width(s), cy + CELL - 9, 0xFFFFFFFF);
                        GlStateManager.func_179121_F();
                    }
                }
                if (hover && !c.item.func_190926_b()) {
                    List<String> lines = new ArrayList<>();
                    // The item's own tooltip is requested in advanced or normal mode following the
                    // game option; any failure falls back to the display name alone.
                    try {
                        lines.addAll(c.item.func_82840_a(g.field_146297_k.field_71439_g,
                                g.field_146297_k.field_71474_y.field_82882_x
                                        ? ITooltipFlag.TooltipFlags.ADVANCED
                                        : ITooltipFlag.TooltipFlags.NORMAL));
                    } catch (Throwable t) {
                        lines.add(c.item.func_82833_r());
                    }
                    // Large counts get an exact count line, then the cell's extra tip lines
                    // follow.
                    if (c.count > GRID_KEEP) {
                        // Exact, unabbreviated count.
                        lines.add(TextFormatting.GRAY + "Количество: " + c.count);
                    }
                    lines.addAll(c.tip);
                    g.setTooltip(lines);
                }
            }
        }

        @Override
        void click(GuiWindow g, int mx, int my, int button) {
            // Clicks are mapped to a cell by arithmetic, not per-cell hit tests; clicks left of
            // the offset, beyond the columns or past the last cell, and cells with id -1, are
            // ignored.
            if (mx < x + offset) return; // clicking the centering gutter is not a click
            int col = (mx - x - offset) / CELL;
            int row = (my - y) / CELL;
            int i = row * cols + col;
            if (col < 0 || col >= cols || i < 0 || i >= cells.size() || cells.get(i).id < 0) return;
            g.click();
            // The mouse button and shift state go to the server with the cell's id.
            g.send(cells.get(i).id, button, GuiScreen.func_146272_n(), "");
        }
    }

    /**
     * Read-only progress bar, fixed 22 px high.
     */
    static final class WBar extends W {
        final String label;
        final double val;
        final double max;
        final int color;

        WBar(NBTTagCompound t) {
            label = t.func_74779_i("label");
            val = t.func_74769_h("val");
            max = t.func_74769_h("max");
            color = t.func_74762_e("color");
        }

        @Override
        int measure(GuiWindow g, int width) {
            return 22;
        }

        @Override
        void draw(GuiWindow g, int mx, int my) {
            UiTheme.round(x, y, w, h, UiTheme.ROW);
            UiTheme.text(UiTheme.trim(label, w - 12), x + 6, y + 4, UiTheme.TEXT);
            int bw = w - 12;
            UiTheme.round(x + 6, y + 15, bw, 4, 0xFF0C0E12);
            // The fill fraction is clamped to 0..1 and is zero when max is not positive; the fill
            // stays at least 2 px wide. Example: val 30 and max 120 with bw 200 fill 50 px.
            double f = max <= 0 ? 0 : Math.max(0.0, Math.min(1.0, val / max));
            UiTheme.round(x + 6, y + 15, Math.max(2, (int) (bw * f)), 4, UiTheme.kind(color));
        }
    }

    /**
     * A slider whose value changes locally while dragging and is sent once on release.
     */
    static final class WSlider extends W {
        final String label;
        final String desc;
        double val;
        final double min, max, step;
        final String suffix;

        /**
         * Track position from the last draw, used to turn drag x into a value.
         */
        int trackX, trackW;

        WSlider(NBTTagCompound t) {
            label = t.func_74779_i("label");
            desc = t.func_74779_i("desc");
            val = t.func_74769_h("val");
            min = t.func_74769_h("min");
            max = t.func_74769_h("max");
            step = t.func_74769_h("step");
            suffix = t.func_74779_i("suf");
        }

        @Override
        boolean searchable() {
            return true;
        }

        @Override
        String searchText() {
            return plain(label + " " + desc);
        }

        @Override
        int measure(GuiWindow g, int width) {
            return 26;
        }

        String fmt() {
            // A step is a precision promise; do not print 0.30000000000000004.
            String s;
            // Step 1 or more prints a whole number, 0.1 or more one decimal, smaller steps two
            // decimals: val 0.3 with step 0.1 prints "0.3".
            if (step >= 1) s = Long.toString(Math.round(val));
            else if (step >= 0.1) s = String.format(Locale.ROOT, "%.1f", val);
            else s = String.format(Locale.ROOT, "%.2f", val);
            return s + suffix;
        }

        @Override
        void draw(GuiWindow g, int mx, int my) {
            boolean hover = hover(mx, my) && !disabled;
            UiTheme.round(x, y, w, h, hover || g.dragging == this ? UiTheme.ROW_HOVER : UiTheme.ROW);
            String v = fmt();
            // The label stops short of the value on the right.
            UiTheme.text(UiTheme.trim(label, w - 60), x + 6, y + 4,
                    disabled ? UiTheme.MUTED : UiTheme.TEXT);
            UiTheme.text(v, x + w - 6 - UiTheme.width(v), y + 4, UiTheme.ACCENT);

            trackX = x + 6;
            trackW = w - 12;
            int ty = y + 17;
            UiTheme.round(trackX, ty, trackW, 4, 0xFF0C0E12);
            // An empty or inverted range shows the knob at the start, as does a value below min.
            double f = max <= min ? 0 : Math.max(0.0, Math.min(1.0, (val - min) / (max - min)));
            int fx = (int) (trackW * f);
            UiTheme.round(trackX, ty, Math.max(2, fx), 4, UiTheme.ACCENT);
            // The knob is centered on the fill edge and highlighted while hovered or dragged.
            UiTheme.round(trackX + fx - 3, ty - 3, 7, 10, hover || g.dragging == this ? 0xFFFFFFFF : 0xFFC8CDD8);

            if (hover && !desc.isEmpty()) g.setTooltip(listOf(label, desc));
        }

        /**
         * Maps x on the track to a value, snaps it to a multiple of step and clamps it to the
         * range. Example: min 0, max 10, step 0.5, trackW 100, mouse 33 px along: f 0.33 gives
         * 3.3, 3.3 / 0.5 = 6.6 rounds to 7, so 3.5.
         */
        void drag(int mx) {
            double f = trackW <= 0 ? 0
                    : Math.max(0.0, Math.min(1.0, (mx - trackX) / (double) trackW));
            double v = min + (max - min) * f;
            if (step > 0) v = Math.round(v / step) * step;
            val = Math.max(min, Math.min(max, v));
        }

        /** Commits the value — one packet on release, not one per pixel. */
        void release(GuiWindow g) {
            // The value is sent as Double.toString text, e.g. "3.5".
            g.send(id, 0, false, Double.toString(val));
        }

        @Override
        void click(GuiWindow g, int mx, int my, int button) {
            // Disabled sliders and sliders without an action ignore clicks.
            if (disabled || id < 0) return;
            if (button == 1) {
                // Right-click steps down one increment.
                val = Math.max(min, Math.min(max, val - (step > 0 ? step : (max - min) / 100)));
                release(g);
                return;
            }
            // A left click starts a drag and jumps to the click position; mouse drag events move
            // it and release sends it.
            g.dragging = this;
            drag(mx);
        }
    }

    /**
     * Color setting shown as a hex label and swatch; editing happens in ColorOverlay.
     */
    static final class WColor extends W {
        final String label;
        final String desc;
        int val;

        WColor(NBTTagCompound t) {
            label = t.func_74779_i("label");
            desc = t.func_74779_i("desc");
            // Only the low 24 bits are kept, so an alpha byte from the server is dropped before
            // display.
            val = t.func_74762_e("val") & 0xFFffff;
        }

        @Override
        boolean searchable() {
            return true;
        }

        @Override
        String searchText() {
            return plain(label + " " + desc);
        }

        @Override
        int measure(GuiWindow g, int width) {
            return 22;
        }

        @Override
        void draw(GuiWindow g, int mx, int my) {
            boolean hover = hover(mx, my) && !disabled;
            UiTheme.round(x, y, w, h, hover ? UiTheme.ROW_HOVER : UiTheme.ROW);
            UiTheme.text(UiTheme.trim(label, w - 90), x + 6, y + 7,
                    disabled ? UiTheme.MUTED : UiTheme.TEXT);

            // The value prints as six uppercase hex digits, e.g. 16711680 becomes "#FF0000".
            String hex = String.format("#%06X", val);
            UiTheme.text(hex, x + w - 34 - UiTheme.width(hex), y + 7, UiTheme.DIM);
            // A black frame is drawn first and the opaque swatch inset 1 px inside it.
            UiTheme.rect(x + w - 28, y + 4, 22, 14, 0xFF000000);
            UiTheme.rect(x + w - 27, y + 5, 20, 12, 0xFF000000 | val);

            if (hover && !desc.isEmpty()) g.setTooltip(listOf(label, desc));
        }

        @Override
        void click(GuiWindow g, int mx, int my, int button) {
            // Disabled widgets and widgets without an action do not open the picker.
            if (disabled || id < 0) return;
            g.click();
            g.overlay = new ColorOverlay(this);
        }
    }
}
