/*
 * Builds a screen as one NBT compound through chained calls, registering a server-side handler for
 * each interactive element and writing that handler's list index into the element as its id. Frame
 * keys go straight into the root compound, while tabs, side entries, body elements and footer
 * buttons collect in four lists that finish attaches to the root along with window id, revision
 * and an optional toast. Nested builders (Side, Row, Button, Buttons, Grid, Field, Select, Prop)
 * each hold one compound that is appended to a list when it is created and then decorated by
 * further calls. Value handlers for numbers, sliders, colours and money parse the text sent back
 * with a click and raise UiError when it does not parse or fit. Static helpers parse whole
 * numbers, money shorthand and hex colours, and format a packed colour back as hex.
 */
package com.drararia.ui;

import com.drararia.util.ChatUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;

/**
 * A screen description built on the server and sent to the client as NBT.
 *
 * <p>Clicks are kept as server-side handlers; the client only sends back the
 * id of the handler it wants run, together with the click's value.
 */
public final class Ui {

    // ---- colours ------------------------------------------------------------

    public static final int GREY = 0;
    /**
     * Colour codes are written as plain ints into the color key of side buttons, notes, chips,
     * buttons and bars; nothing here interprets or range-checks them.
     */
    public static final int BLUE = 1;
    public static final int GREEN = 2;
    public static final int RED = 3;
    public static final int YELLOW = 4;
    public static final int PURPLE = 5;

    // ---- pickers ------------------------------------------------------------

    public static final String PICK_NONE = "";
    /**
     * Picker kinds are passed to Field.picker and written under the pick key exactly as given;
     * picker does not check the argument against these constants.
     */
    public static final String PICK_SOUND = "sound";
    public static final String PICK_ITEM = "item";
    public static final String PICK_PLAYER = "player";
    public static final String PICK_COLOR = "color";

    // ---- click --------------------------------------------------------------

    /** A click, reported the way the button was pressed. */
    public static final class Event {
        /** Mouse button; 1 is the right button. */
        public final int button;
        public final boolean shift;
        /** The value sent with the click, never null. */
        public final String value;

        Event(int button, boolean shift, String value) {
            this.button = button;
            this.shift = shift;
            // A null value becomes the empty string, so handlers such as the slider and colour
            // ones can call trim on it without a null check.
            this.value = value == null ? "" : value;
        }

        public boolean right() {
            // Only button number 1 counts as right; 0 and every other number read as not right.
            return button == 1;
        }
    }

    /** A plain click. */
    public interface Click {
        void run();
    }

    /** A click that needs its button or value. */
    public interface ClickEx {
        void run(Event event);
    }

    /** A whole number. */
    public interface Number {
        void set(long value);
    }

    /** A real number. */
    public interface Decimal {
        void set(double value);
    }

    /** A piece of text. */
    public interface Text {
        void set(String value);
    }

    /** A yes/no switch. */
    public interface Toggle {
        void set(boolean value);
    }

    // ---- state --------------------------------------------------------------

    final List<ClickEx> handlers = new ArrayList<>();
    /**
     * Holds the frame keys (title, sub, icon, back, status, search, compact) and, once finish
     * runs, the four lists, window id, revision and toast.
     */
    private final NBTTagCompound root = new NBTTagCompound();
    /**
     * Tabs, side entries, body elements and footer buttons are collected separately and attached
     * to root only in finish.
     */
    private final NBTTagList tabs = new NBTTagList();
    private final NBTTagList side = new NBTTagList();
    private final NBTTagList body = new NBTTagList();
    private final NBTTagList foot = new NBTTagList();
    /**
     * Set only by search(); finish drops the search key unless it is true.
     */
    private boolean search;
    /**
     * A toast waiting to be shown; finish falls back to it when no explicit toast is passed and
     * then flags it as an error.
     */
    String pendingToast;

    /**
     * Package-private, so screens can only be created from inside this package.
     */
    Ui() {}

    // ---- text ---------------------------------------------------------------

    private static final Pattern CODE = Pattern.compile("&([0-9a-fk-orA-FK-OR])");

    /**
     * Turns each & followed by a formatting character (a digit, a to f, k to o or r, either case)
     * into the section sign Minecraft reads as a format code, so "&aHi" becomes "§aHi"; null gives
     * the empty string. Nearly every label, description and text passes through here.
     */
    static String c(@Nullable String text) {
        return text == null ? "" : CODE.matcher(text).replaceAll("§$1");
    }

    // ---- handlers -----------------------------------------------------------

    private String register(String sig, ClickEx action) {
        // The id is the handler's index; the client sends it back on click.
        String id = Integer.toString(handlers.size());
        // The id is read before the add, so the first handler gets "0" and, with three already
        // registered, the next gets "3".
        handlers.add(action);
        return id;
    }

    // ---- primitives ---------------------------------------------------------

    private static NBTTagCompound stack(ItemStack icon) {
        // A null or empty stack still yields a compound, just an empty one, so callers always
        // write an icon or item key.
        NBTTagCompound tag = new NBTTagCompound();
        if (icon != null && !icon.func_190926_b()) icon.func_77955_b(tag);
        return tag;
    }

    private static NBTTagList lines(List<String> lines) {
        NBTTagList list = new NBTTagList();
        // Null entries are dropped, empty strings are kept, and each kept line is passed through
        // c.
        for (String s : lines) if (s != null) list.func_74742_a(new NBTTagString(c(s)));
        return list;
    }

    // ---- frame --------------------------------------------------------------

    public Ui title(String title) {
        root.func_74778_a("title", c(title));
        return this;
    }

    public Ui subtitle(String subtitle) {
        root.func_74778_a("sub", c(subtitle));
        return this;
    }

    public Ui icon(ItemStack icon) {
        // Written even for a null or empty stack, as an empty compound.
        root.func_74782_a("icon", stack(icon));
        return this;
    }

    /** A back button running the given action. */
    public Ui back(Click action) {
        // The plain Click is wrapped in a ClickEx that ignores the event; every plain Click in
        // this class is registered through the same kind of wrapper.
        root.func_74778_a("back", register("back", e -> action.run()));
        return this;
    }

    /** A status line. */
    public Ui status(String text) {
        root.func_74778_a("status", c(text));
        return this;
    }

    /** Show a filter box. */
    public Ui search(String hint) {
        // Setting the flag is what keeps the search key through finish.
        this.search = true;
        root.func_74778_a("search", c(hint));
        return this;
    }

    public Ui compact() {
        root.func_74757_a("compact", true);
        return this;
    }

    // ---- tabs ---------------------------------------------------------------

    public Ui tab(String label, ItemStack icon, boolean selected, Click action) {
        // Each tab registers its own handler; sel is written for every tab and nothing stops
        // several tabs being marked selected.
        NBTTagCompound t = new NBTTagCompound();
        t.func_74778_a("label", c(label));
        t.func_74782_a("icon", stack(icon));
        t.func_74757_a("sel", selected);
        // The label, run through c and then ChatUtil.strip, is passed as the signature; the id
        // written is still the handler's index.
        t.func_74778_a("id", register("tab:" + ChatUtil.strip(c(label)), e -> action.run()));
        tabs.func_74742_a(t);
        return this;
    }

    // ---- side buttons -------------------------------------------------------

    public Side sideButton(String label, ItemStack icon, int color, Click action) {
        NBTTagCompound t = new NBTTagCompound();
        t.func_74778_a("label", c(label));
        t.func_74782_a("icon", stack(icon));
        t.func_74768_a("color", color);
        t.func_74778_a("id", register("side:" + ChatUtil.strip(c(label)), e -> action.run()));
        side.func_74742_a(t);
        // The returned Side wraps the compound just appended, so confirm and tip write into that
        // entry's compound.
        return new Side(t);
    }

    public static final class Side {
        private final NBTTagCompound tag;

        Side(NBTTagCompound tag) { this.tag = tag; }

        /** Ask before acting. */
        public Side confirm(String question) {
            tag.func_74778_a("confirm", c(question));
            return this;
        }

        public Side tip(String... lines) {
            List<String> list = new ArrayList<>();
            // Unlike Row.tip, empty strings are kept here; only null lines are dropped, by
            // lines().
            for (String l : lines) list.add(l);
            tag.func_74782_a("tip", Ui.lines(list));
            return this;
        }
    }

    /** A caption among the side buttons, with no action. */
    public Ui sideLabel(String text) {
        NBTTagCompound t = new NBTTagCompound();
        t.func_74778_a("label", c(text));
        // A caption gets no id and registers no handler, so it takes no index in handlers.
        t.func_74757_a("caption", true);
        side.func_74742_a(t);
        return this;
    }

    // ---- footer -------------------------------------------------------------

    public Button footer(String label, int color, Click action) {
        // Footer buttons belong to neither a row nor a group, so calling button or add on the
        // returned Button throws IllegalStateException.
        Button b = new Button(label, color, e -> action.run());
        foot.func_74742_a(b.tag);
        return b;
    }

    // ---- text ---------------------------------------------------------------

    public Ui header(String text) {
        return header(text, "");
    }

    public Ui header(String text, String right) {
        NBTTagCompound t = new NBTTagCompound();
        // The t key names the body element type; each body builder writes its own short code (h,
        // p, note, sp, row, btns, grid, fld, sld, clr, sel, tog, bar).
        t.func_74778_a("t", "h");
        t.func_74778_a("text", c(text));
        // The right-hand text is written even when empty, as header(text) does by passing "".
        t.func_74778_a("right", c(right));
        body.func_74742_a(t);
        return this;
    }

    public Ui text(String text) {
        NBTTagCompound t = new NBTTagCompound();
        t.func_74778_a("t", "p");
        t.func_74778_a("text", c(text));
        body.func_74742_a(t);
        return this;
    }

    public Ui note(int color, String text) {
        NBTTagCompound t = new NBTTagCompound();
        t.func_74778_a("t", "note");
        t.func_74778_a("text", c(text));
        t.func_74768_a("color", color);
        body.func_74742_a(t);
        return this;
    }

    public Ui spacer() {
        NBTTagCompound t = new NBTTagCompound();
        // A spacer carries only its type key.
        t.func_74778_a("t", "sp");
        body.func_74742_a(t);
        return this;
    }

    // ---- rows ---------------------------------------------------------------

    public Row row(ItemStack icon, String title) {
        // The row's compound is appended before any lines, chips or buttons are added; those go
        // into the lists its constructor already attached.
        Row r = new Row(icon, title);
        body.func_74742_a(r.tag);
        return r;
    }

    /**
     * Row is an inner class, so its onClick and button calls register handlers on the enclosing
     * Ui.
     */
    public final class Row {
        final NBTTagCompound tag = new NBTTagCompound();
        private final NBTTagList lineList = new NBTTagList();
        private final NBTTagList chips = new NBTTagList();
        private final NBTTagList buttons = new NBTTagList();
        private final String sigBase;

        Row(ItemStack icon, String title) {
            tag.func_74778_a("t", "row");
            tag.func_74782_a("icon", stack(icon));
            tag.func_74778_a("title", c(title));
            // The three lists are attached while still empty and are filled afterwards by line,
            // chip and button.
            tag.func_74782_a("lines", lineList);
            tag.func_74782_a("chips", chips);
            tag.func_74782_a("btns", buttons);
            // sigBase is the title stripped of format codes and prefixed with row:, shared by
            // onClick and onClickEx.
            this.sigBase = "row:" + ChatUtil.strip(c(title));
        }

        /** A line of body text; null or empty text is skipped. */
        public Row line(String text) {
            // The emptiness check runs on the raw text, so text made only of codes such as "&a"
            // still adds a line.
            if (text != null && !text.isEmpty()) lineList.func_74742_a(new NBTTagString(c(text)));
            return this;
        }

        /** A tooltip, one line per non-empty argument. */
        public Row tip(String... lines) {
            List<String> list = new ArrayList<>();
            // Null and empty arguments are dropped; each tip call replaces any earlier tip on the
            // row.
            for (String l : lines) if (l != null && !l.isEmpty()) list.add(l);
            tag.func_74782_a("tip", Ui.lines(list));
            return this;
        }

        public Row tip(List<String> lines) {
            // The list goes straight to lines, so empty strings are kept and only nulls are
            // dropped.
            tag.func_74782_a("tip", Ui.lines(lines));
            return this;
        }

        /** A small coloured tag on the row. */
        public Row chip(String text, int color) {
            NBTTagCompound t = new NBTTagCompound();
            t.func_74778_a("text", c(text));
            t.func_74768_a("color", color);
            chips.func_74742_a(t);
            return this;
        }

        /** A button on this row. */
        public Button button(String label, int color, Click action) {
            Button b = new Button(label, color, e -> action.run());
            // Linking the button to this row is what lets Button.button chain another button onto
            // the same row.
            b.row = this;
            buttons.func_74742_a(b.tag);
            return b;
        }

        /** Click anywhere on the row. */
        public Row onClick(Click action) {
            // Calling onClick or onClickEx again registers another handler and overwrites id; the
            // earlier handler stays in the list under its old index.
            tag.func_74778_a("id", register(sigBase, e -> action.run()));
            return this;
        }

        public Row onClickEx(ClickEx action) {
            // The ClickEx is registered unwrapped, so the action sees button, shift state and
            // value.
            tag.func_74778_a("id", register(sigBase, action));
            return this;
        }

        /** Ask before acting. */
        public Row confirm(String question) {
            tag.func_74778_a("confirm", c(question));
            return this;
        }

        /** Marks the row as highlighted. */
        public Row highlight(boolean on) {
            tag.func_74757_a("hl", on);
            return this;
        }

        /** Shows the row muted. */
        public Row dim(boolean on) {
            tag.func_74757_a("dim", on);
            return this;
        }
    }

    // ---- buttons ------------------------------------------------------------

    public final class Button {
        /**
         * Button is an inner class, so its constructor registers on the enclosing Ui as soon as
         * the button is built, under the fixed signature btn.
         */
        final NBTTagCompound tag = new NBTTagCompound();
        /**
         * At most one of row and group is set, by Row.button or Buttons.add; both stay null for
         * footer buttons.
         */
        @Nullable Row row;
        @Nullable Buttons group;

        Button(String label, int color, ClickEx action) {
            tag.func_74778_a("label", c(label));
            tag.func_74768_a("color", color);
            tag.func_74778_a("id", register("btn", action));
        }

        // Chain another button onto the same row or button group.

        public Button button(String label, int color, Click action) {
            // Throws unless this button came from Row.button; the new button is appended at the
            // end of that row's buttons.
            if (row == null) throw new IllegalStateException("кнопка не в строке списка");
            return row.button(label, color, action);
        }

        public Button add(String label, int color, Click action) {
            // Throws unless this button came from Buttons.add; the new button is appended at the
            // end of that group.
            if (group == null) throw new IllegalStateException("кнопка не в ряду кнопок");
            return group.add(label, color, action);
        }

        public Button confirm(String question) {
            tag.func_74778_a("confirm", c(question));
            return this;
        }

        public Button disabled(boolean disabled) {
            // dis is written even when false, so an explicit false reaches the client.
            tag.func_74757_a("dis", disabled);
            return this;
        }

        public Button tip(String... lines) {
            List<String> list = new ArrayList<>();
            for (String l : lines) list.add(l);
            tag.func_74782_a("tip", Ui.lines(list));
            return this;
        }
    }

    public Buttons buttons() {
        // The group's compound is appended now; add fills its list afterwards.
        Buttons b = new Buttons();
        body.func_74742_a(b.tag);
        return b;
    }

    public Grid grid() {
        Grid g = new Grid();
        body.func_74742_a(g.tag);
        return g;
    }

    /** A group of buttons side by side. */
    public final class Buttons {
        final NBTTagCompound tag = new NBTTagCompound();
        private final NBTTagList list = new NBTTagList();

        Buttons() {
            tag.func_74778_a("t", "btns");
            tag.func_74782_a("b", list);
        }

        public Button add(String label, int color, Click action) {
            Button b = new Button(label, color, e -> action.run());
            // The group link is what lets Button.add chain further buttons into this group.
            b.group = this;
            list.func_74742_a(b.tag);
            return b;
        }
    }

    public final class Grid {
        final NBTTagCompound tag = new NBTTagCompound();
        /**
         * Cells are appended in call order, and a cell's position in that order becomes part of
         * its handler signature.
         */
        private final NBTTagList cells = new NBTTagList();

        Grid() {
            tag.func_74778_a("t", "grid");
            tag.func_74782_a("cells", cells);
        }

        public Grid columns(int cols) {
            // Written only when called; without it the grid has no cols key.
            tag.func_74768_a("cols", cols);
            return this;
        }

        /** A cell showing an item; the action may be null for a cell that does nothing. */
        public Grid cell(ItemStack item, boolean selected, @Nullable ClickEx action, String... tipLines) {
            NBTTagCompound t = new NBTTagCompound();
            NBTTagCompound it = new NBTTagCompound();
            // A null or empty item leaves item as an empty compound and writes no count key.
            if (item != null && !item.func_190926_b()) {
                item.func_77955_b(it);
                t.func_74768_a("count", item.func_190916_E());
            }
            t.func_74782_a("item", it);
            t.func_74757_a("sel", selected);
            List<String> tip = new ArrayList<>();
            // Null and empty tip lines are dropped before lines() runs.
            for (String s : tipLines) if (s != null && !s.isEmpty()) tip.add(s);
            t.func_74782_a("tip", Ui.lines(tip));
            // Only cells with an action get an id; the signature holds the cell's index, read
            // before this cell is appended, and the item's registry name, so the third cell's
            // begins cell:2:.
            if (action != null)
                t.func_74778_a("id", register("cell:" + cells.func_74745_c() + ":" + (item == null ? "" : item.func_77973_b().getRegistryName()), action));
            cells.func_74742_a(t);
            return this;
        }
    }

    // ---- fields -------------------------------------------------------------

    public final class Field {
        /**
         * The constructor both writes the field's keys and registers its value handler, so every
         * Field has a live id as soon as it exists.
         */
        final NBTTagCompound tag = new NBTTagCompound();

        Field(String label, String desc, String value, String kind, Text action) {
            tag.func_74778_a("t", "fld");
            tag.func_74778_a("label", c(label));
            tag.func_74778_a("desc", c(desc));
            // The starting value is written raw, not through c, so any & in it stays as typed.
            tag.func_74778_a("val", value == null ? "" : value);
            tag.func_74778_a("kind", kind);
            // Default maximum length, replaced by max().
            tag.func_74768_a("max", 256);
            // The handler hands the click's value text to the action; number and money pass
            // actions that parse that text and may throw UiError.
            tag.func_74778_a("id", register("fld:" + ChatUtil.strip(c(label)), e -> action.set(e.value)));
        }

        /** A hint shown while the field is empty. */
        public Field placeholder(String text) {
            tag.func_74778_a("ph", c(text));
            return this;
        }

        public Field max(int length) {
            tag.func_74768_a("max", length);
            return this;
        }

        /** The picker offered for this field, one of the PICK_* kinds. */
        public Field picker(String kind) {
            tag.func_74778_a("pick", kind);
            return this;
        }

        public Field disabled(boolean disabled) {
            tag.func_74757_a("dis", disabled);
            return this;
        }

        /** Give this field a clear control. */
        public Field clearable() {
            tag.func_74757_a("clear", true);
            return this;
        }

        /** An action run when Enter is pressed. */
        public Field onEnter(Click action) {
            // Enter gets its own handler, so its id differs from the field's value handler id.
            tag.func_74778_a("enter", register("enter", e -> action.run()));
            return this;
        }

        /** A reset action with its tooltip. */
        public Field reset(String tip, Click action) {
            tag.func_74778_a("reset", register("reset", e -> action.run()));
            tag.func_74778_a("resetTip", c(tip));
            return this;
        }

        public Field tip(String... lines) {
            List<String> list = new ArrayList<>();
            for (String l : lines) list.add(l);
            tag.func_74782_a("tip", Ui.lines(list));
            return this;
        }
    }

    /** A text field. */
    public Field field(String label, String desc, String value, Text action) {
        Field f = new Field(label, desc, value, "text", action);
        body.func_74742_a(f.tag);
        return f;
    }

    /** A password field; it always starts empty. */
    public Field password(String label, String desc, Text action) {
        // The starting value is always the empty string, whatever the caller holds, and the kind
        // is pass.
        Field f = new Field(label, desc, "", "pass", action);
        body.func_74742_a(f.tag);
        return f;
    }

    /** A whole number, checked to lie inside [min, max]. */
    public Field number(String label, String desc, long value, long min, long max, Number action) {
        // The stripped label is computed once so the error messages name the field without format
        // codes.
        String plain = ChatUtil.strip(c(label));
        Field f = new Field(label, desc, Long.toString(value), "int", text -> {
            // parseLong ignores spaces, underscores and no-break spaces, so "1 000" is accepted as
            // 1000.
            Long v = Ui.parseLong(text);
            if (v == null) throw new UiError("«" + plain + "»: нужно целое число.");
            // Both bounds are inclusive: with min 1 and max 10, 1 and 10 reach the action while 11
            // throws UiError.
            if (v < min || v > max)
                throw new UiError("«" + plain + "»: от " + min + " до " + max + ".");
            action.set(v);
        });
        body.func_74742_a(f.tag);
        return f;
    }

    /** A slider; the value handed to the action is clamped to [min, max]. */
    public Ui slider(String label, String desc, double value, double min, double max, double step,
                     String suffix, Decimal action) {
        NBTTagCompound t = new NBTTagCompound();
        t.func_74778_a("t", "sld");
        t.func_74778_a("label", c(label));
        t.func_74778_a("desc", c(desc));
        t.func_74780_a("val", value);
        t.func_74780_a("min", min);
        t.func_74780_a("max", max);
        t.func_74780_a("step", step);
        t.func_74778_a("suf", suffix == null ? "" : suffix);
        double lo = min, hi = max;
        t.func_74778_a("id", register("sld:" + ChatUtil.strip(c(label)), e -> {
            // The value arrives from the client as plain text, so the range is
            // enforced here as well.
            try {
                // A comma is accepted as the decimal separator: " 2,5 " becomes 2.5.
                double v = Double.parseDouble(e.value.trim().replace(',', '.'));
                // NaN is rejected because Math.max and Math.min would pass it through unclamped;
                // infinities parse and are clamped, so "Infinity" gives max.
                if (Double.isNaN(v)) throw new NumberFormatException();
                // Example with min 0 and max 10: 12.3 sets 10, -1 sets 0 and 4.5 sets 4.5.
                action.set(Math.max(lo, Math.min(hi, v)));
            } catch (NumberFormatException ex) {
                throw new UiError("Нужно число.");
            }
        }));
        body.func_74742_a(t);
        return this;
    }

    /** A colour as packed RGB. */
    public Ui color(String label, String desc, int rgb, Number action) {
        NBTTagCompound t = new NBTTagCompound();
        t.func_74778_a("t", "clr");
        t.func_74778_a("label", c(label));
        t.func_74778_a("desc", c(desc));
        // Masking keeps the low 24 bits, so an int carrying alpha or a sign is sent as RGB only:
        // 0xFF112233 becomes 0x112233.
        t.func_74768_a("val", rgb & 0xffffff);
        t.func_74778_a("id", register("clr:" + ChatUtil.strip(c(label)), e -> {
            try {
                // The reply is parsed as a base-10 number and masked to 24 bits before the action,
                // so "16777217" sets 1; hex text such as "#FF0000" fails and becomes UiError.
                action.set(Long.parseLong(e.value.trim()) & 0xffffffL);
            } catch (NumberFormatException ex) {
                throw new UiError("Нужен цвет.");
            }
        }));
        body.func_74742_a(t);
        return this;
    }

    /** A sum of money, written the way one writes money: "1.5k", "2m". */
    public Field money(String label, String desc, long value, Number action) {
        String plain = ChatUtil.strip(c(label));
        // The field starts with the plain decimal form, 1500 rather than 1.5k.
        Field f = new Field(label, desc, Long.toString(value), "money", text -> {
            Long v = Ui.parseMoney(text);
            // Negative sums such as "-5k" parse but are refused here.
            if (v == null || v < 0)
                throw new UiError("«" + plain + "»: нужна сумма, например 500 или 1.5k.");
            action.set(v);
        });
        body.func_74742_a(f.tag);
        return f;
    }

    // ---- dropdowns ----------------------------------------------------------

    public Select select(String label, String desc, String value, Text action) {
        Select s = new Select(label, desc, value, action);
        body.func_74742_a(s.tag);
        return s;
    }

    public final class Select {
        final NBTTagCompound tag = new NBTTagCompound();
        private final NBTTagList options = new NBTTagList();

        Select(String label, String desc, String value, Text action) {
            tag.func_74778_a("t", "sel");
            tag.func_74778_a("label", c(label));
            tag.func_74778_a("desc", c(desc));
            // Like a Field value, the current value is written raw rather than through c.
            tag.func_74778_a("val", value == null ? "" : value);
            tag.func_74782_a("opts", options);
            // The value sent back goes straight to the action without being checked against the
            // listed option keys.
            tag.func_74778_a("id", register("sel:" + ChatUtil.strip(c(label)), e -> action.set(e.value)));
        }

        public Select option(String key, String label) {
            // The empty stack means no icon key is written for this option.
            return option(key, label, "", ItemStack.field_190927_a);
        }

        public Select option(String key, String label, String desc) {
            return option(key, label, desc, ItemStack.field_190927_a);
        }

        public Select option(String key, String label, String desc, ItemStack icon) {
            NBTTagCompound o = new NBTTagCompound();
            o.func_74778_a("k", key);
            o.func_74778_a("l", c(label));
            o.func_74778_a("d", c(desc));
            // The icon key is left out for a null or empty stack, unlike tab and row icons, which
            // are always written.
            if (icon != null && !icon.func_190926_b()) o.func_74782_a("icon", stack(icon));
            options.func_74742_a(o);
            return this;
        }

        public Select disabled(boolean disabled) {
            tag.func_74757_a("dis", disabled);
            return this;
        }

        /** A reset action with its tooltip. */
        public Select reset(String tip, Click action) {
            tag.func_74778_a("reset", register("reset", e -> action.run()));
            tag.func_74778_a("resetTip", c(tip));
            return this;
        }
    }

    // ---- switches & numbers -------------------------------------------------

    public Prop toggle(String label, String desc, boolean value, Toggle action) {
        return toggle(label, desc, value, false, action);
    }

    public Prop toggle(String label, String desc, boolean value, boolean disabled, Toggle action) {
        NBTTagCompound t = new NBTTagCompound();
        t.func_74778_a("t", "tog");
        t.func_74778_a("label", c(label));
        t.func_74778_a("desc", c(desc));
        t.func_74757_a("val", value);
        t.func_74757_a("dis", disabled);
        // Only the exact text "1" means on; any other value, including the empty string, sets
        // false.
        t.func_74778_a("id", register("tog:" + ChatUtil.strip(c(label)), e -> action.set("1".equals(e.value))));
        body.func_74742_a(t);
        // Prop wraps the toggle's compound so reset and tip can still be added.
        return new Prop(t);
    }

    public final class Prop {
        final NBTTagCompound tag;

        Prop(NBTTagCompound tag) { this.tag = tag; }

        public Prop reset(String tip, Click action) {
            tag.func_74778_a("reset", register("reset", e -> action.run()));
            tag.func_74778_a("resetTip", c(tip));
            return this;
        }

        public Prop tip(String... lines) {
            List<String> list = new ArrayList<>();
            for (String l : lines) list.add(l);
            tag.func_74782_a("tip", Ui.lines(list));
            return this;
        }
    }

    /** A progress bar. */
    public Ui bar(String label, double value, double max, int color) {
        NBTTagCompound t = new NBTTagCompound();
        t.func_74778_a("t", "bar");
        t.func_74778_a("label", c(label));
        // Value and max are written as given; nothing checks that value is within max or that max
        // is positive.
        t.func_74780_a("val", value);
        t.func_74780_a("max", max);
        t.func_74768_a("color", color);
        body.func_74742_a(t);
        return this;
    }

    // ---- number parsing -----------------------------------------------------

    /** A whole number, with _ and spaces folded out; null when not a number. */
    @Nullable
    public static Long parseLong(String text) {
        if (text == null) return null;
        // trim does not remove no-break spaces, so they are removed explicitly; " 1_000 000 "
        // becomes "1000000".
        String s = text.trim().replace(" ", "").replace("_", "").replace("\u00A0", "");
        if (s.isEmpty()) return null;
        try {
            // Text outside the long range, such as 9223372036854775808, fails here and returns
            // null.
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Money: "250", "1.5k", "2m", "3б"; null when not a sum. */
    @Nullable
    public static Long parseMoney(String text) {
        if (text == null) return null;
        // Lower-casing lets K, M and B work, and commas become dots so "1,5к" reads like "1.5k".
        String s = text.trim().toLowerCase(Locale.ROOT)
            .replace(" ", "").replace("\u00A0", "").replace("_", "").replace(',', '.');
        if (s.isEmpty()) return null;
        double mult = 1;
        // Only the last character is checked for a suffix: k or к for a thousand, m or м for a
        // million, b or б for a billion, Latin or Cyrillic.
        char last = s.charAt(s.length() - 1);
        if (last == 'k' || last == 'к') { mult = 1_000;     s = s.substring(0, s.length() - 1); }
        else if (last == 'm' || last == 'м') { mult = 1_000_000;   s = s.substring(0, s.length() - 1); }
        else if (last == 'b' || last == 'б') { mult = 1_000_000_000; s = s.substring(0, s.length() - 1); }
        try {
            // Example: "1.5k" gives 1.5 times 1000, so 1500; a bare "k" leaves an empty string,
            // which fails parsing and returns null.
            double v = Double.parseDouble(s) * mult;
            // Sums above a quarter of Long.MAX_VALUE are refused; negative sums pass and are left
            // to the caller.
            if (Double.isNaN(v) || Double.isInfinite(v) || v > Long.MAX_VALUE / 4.0) return null;
            // Rounds to the nearest whole unit, so "2.5" gives 3.
            return Math.round(v);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** #RRGGBB as packed RGB, or null. */
    @Nullable
    public static Integer parseColor(String text) {
        if (text == null) return null;
        String s = text.trim();
        // The leading # is optional, and exactly six characters must remain, so "#fff" is refused.
        if (s.startsWith("#")) s = s.substring(1);
        if (s.length() != 6) return null;
        try {
            // Example: "#FF8800" gives 0xFF8800, which is 16746496.
            return Integer.parseInt(s, 16);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The packed colour as #RRGGBB, or "" for a negative value. */
    public static String hex(int color) {
        // Formats the low 24 bits as six upper-case hex digits: 16746496 gives "#FF8800".
        return color < 0 ? "" : String.format("#%06X", color & 0xffffff);
    }

    // ---- output -------------------------------------------------------------

    NBTTagCompound finish(int windowId, int revision, @Nullable String toast, boolean toastError) {
        // Writes into the same root on every call and returns that object itself.
        root.func_74768_a("win", windowId);
        root.func_74768_a("rev", revision);
        root.func_74782_a("tabs", tabs);
        root.func_74782_a("side", side);
        root.func_74782_a("body", body);
        root.func_74782_a("foot", foot);
        // The search key survives only when search() set the flag.
        if (!search) root.func_82580_o("search");
        // An explicit toast wins over the pending one; a pending toast shown
        // on its own is flagged as an error.
        String t = toast != null ? toast : pendingToast;
        // A null or empty choice writes neither toast nor toastErr.
        if (t != null && !t.isEmpty()) {
            root.func_74778_a("toast", c(t));
            // Example: with toast null and pendingToast "Saved", toastErr is true; with toast
            // "Done" and toastError false, toastErr is false even when pendingToast is set.
            root.func_74757_a("toastErr", toastError || (toast == null && pendingToast != null));
        }
        return root;
    }
}
