package com.drararia;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.JsonToNBT;
import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraftforge.fml.common.FMLCommonHandler;

/**
 * Reads the server windows in the output ("[NAME] <- PacketUi {close=false, window=…, model=…}") and writes
 * the click lines a client would send ("NAME send PacketUiAction window=… revision=… id=… [value=…]").
 * An instance runs lines on a TestServer and keeps the last window each player was shown; the static
 * methods read one output only.
 */
public final class Screens {

    /**
     * MULTILINE lets ^ and $ match each output line. The greedy model group runs to the last "}"
     * of its line, so the model keeps its own closing braces.
     */
    private static final Pattern UI = Pattern.compile(
            "^\\[(\\w+)\\] <- PacketUi \\{close=false, window=(\\d+), model=(.*)\\}$", Pattern.MULTILINE);
    /**
     * Matches a quoted numeric id such as id:"3" in any compound. Searches by offset therefore
     * take the first id at or after that offset, whichever element it belongs to.
     */
    private static final Pattern ID = Pattern.compile("id:\"(\\d+)\"");

    /** A window as shown: its output line, number, model text and the model read back as NBT. */
    private static final class Window {
        final String line;
        final String win;
        final String model;
        final NBTTagCompound tag;

        Window(Matcher m) {
            line = m.group(0);
            win = m.group(2);
            model = m.group(3);
            try {
                // A model that does not parse fails the whole run instead of being skipped.
                tag = JsonToNBT.func_180713_a(model);
            } catch (Exception e) {
                throw new IllegalStateException("unreadable window: " + line, e);
            }
        }
    }

    public final TestServer server;
    private final Map<String, Window> last = new HashMap<>();

    public Screens(TestServer server) {
        this.server = server;
    }

    /** Runs lines and records the windows they showed. */
    public String run(String... lines) {
        String out = server.run(lines);
        // putAll keeps the window of a player not shown a new one in this output; only players
        // shown something here are replaced.
        last.putAll(windows(out));
        return out;
    }

    /** The model of the last window shown to the player, or "" if none. */
    public String model(String player) {
        Window w = last.get(player);
        return w == null ? "" : w.model;
    }

    /** The online player of that name (to read where a teleport put them). */
    public static EntityPlayerMP player(String name) {
        return FMLCommonHandler.instance().getMinecraftServerInstance().func_184103_al().func_152612_a(name);
    }

    // ---- by label, through the model's elements ----

    /**
     * Clicks the element of the player's last window whose label contains the text; "sel:text" (any element
     * type before the colon: fld, sel, tog, row…) looks only at elements of that type.
     */
    public String click(String player, String label) {
        // Passes "" rather than null, so the click line still ends with an empty "value=".
        return click(player, label, "");
    }

    /**
     * Clicks (or fills) the element with a value, as a field, select or toggle sends it; lines to run right
     * after go in the same run, so what the click starts on later ticks is caught too.
     */
    public String click(String player, String label, String value, String... then) {
        Window w = last.get(player);
        if (w == null) throw new IllegalStateException(player + " has no window");
        NBTTagCompound e = find(w.tag, label);
        if (e == null) throw new IllegalStateException("no element «" + label + "» in " + w.tag);
        // The click line goes first and the extra lines follow, all in one run, so one output
        // covers both.
        String[] lines = new String[then.length + 1];
        lines[0] = action(player, w, e.func_74779_i("id"), value);
        System.arraycopy(then, 0, lines, 1, then.length);
        return run(lines);
    }

    private static NBTTagCompound find(NBTBase tag, String label) {
        if (tag instanceof NBTTagCompound) {
            NBTTagCompound c = (NBTTagCompound) tag;
            int colon = label.indexOf(':');
            // A type prefix counts only with the colon at index 1 to 3. "sel:Тип" gives type "sel"
            // and text "Тип"; "Время: 5" (colon at 5) is taken whole.
            String type = colon > 0 && colon < 4 ? label.substring(0, colon) : null;
            String text = type == null ? label : label.substring(colon + 1);
            // An element is a compound with an id and no Count key. The label only has to contain
            // the text, so the first match in traversal order wins.
            if (c.func_74764_b("id") && !c.func_74764_b("Count") && label(c).contains(text)
                    && (type == null || type.equals(c.func_74779_i("t")))) return c;
            // Key-set order decides which of several matching elements is returned, so labels used
            // here should be unique.
            for (String k : c.func_150296_c()) {
                // The icon subtree is never searched.
                NBTTagCompound f = k.equals("icon") ? null : find(c.func_74781_a(k), label);
                if (f != null) return f;
            }
        } else if (tag instanceof NBTTagList) {
            for (NBTBase b : (NBTTagList) tag) {
                NBTTagCompound f = find(b, label);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static String label(NBTTagCompound c) {
        // The first of these keys present wins. The § plus its following character (a formatting
        // code) is stripped before matching.
        for (String k : new String[]{"label", "title", "l", "text", "name"}) {
            if (c.func_74764_b(k)) return c.func_74779_i(k).replaceAll("§.", "");
        }
        // 8 is the NBT string tag type. Only the first tip line is used, and "" comes back when
        // there is none.
        NBTTagList tip = c.func_150295_c("tip", 8);
        return tip.func_74745_c() > 0 ? tip.func_150307_f(0).replaceAll("§.", "") : "";
    }

    // ---- by text, through the model's text: the first element id after where the text stands ----

    /** Clicks the last element whose text starts with this (a button; a field: value is what is typed). */
    public String clickText(String player, String label) {
        return clickText(player, label, null);
    }

    public String clickText(String player, String label, String value) {
        String model = window(player).model;
        String key = ":\"" + label;
        // The key matches any quoted value starting with the text, e.g. "Название" finds
        // label:"Название мира".
        int i = model.lastIndexOf(key);
        // The last mention may be a confirmation text after the element's own id.
        while (i > 0 && !ID.matcher(model).find(i)) i = model.lastIndexOf(key, i - 1);
        return clickAt(player, i, label, value);
    }

    /** Clicks the first element whose text starts with this (the tabs come first). */
    public String tab(String player, String label) {
        // A missing text gives -1, which clickAt turns into an assertion failure.
        return clickAt(player, window(player).model.indexOf(":\"" + label), label, null);
    }

    /** Clicks the first element whose text starts with this after the anchor text (e.g. a row's ⚙). */
    public String clickAfter(String player, String anchor, String label) {
        String model = window(player).model;
        int a = model.indexOf(anchor);
        if (a < 0) throw new AssertionError("no \"" + anchor + "\" in " + model);
        // The label is searched only from the anchor's position onward.
        return clickAt(player, model.indexOf(":\"" + label, a), label, null);
    }

    /** Clicks the first element with exactly this text; "ROW / BUTTON" clicks a button after a row title. */
    public String clickLabel(String player, String label) {
        return clickLabel(player, label, null, false);
    }

    public String clickLabel(String player, String label, String value) {
        return clickLabel(player, label, value, false);
    }

    /** Clicks the last element with exactly this text (a footer button that shares its label with a tab). */
    public String clickLast(String player, String label) {
        return clickLabel(player, label, null, true);
    }

    private String clickLabel(String player, String label, String value, boolean lastOne) {
        // Without a window the model is "", so the failure is the "no … in" assertion below.
        String model = model(player);
        String after = null;
        int cut = label.indexOf(" / ");
        if (cut >= 0) {
            after = label.substring(cut + 3);
            label = label.substring(0, cut);
        }
        // Quotes on both sides make the match exact; it may hit a key as well as a value.
        int at = lastOne ? model.lastIndexOf('"' + label + '"') : model.indexOf('"' + label + '"');
        // For "ROW / BUTTON" the button is looked up as label:"BUTTON" after the row title.
        if (at >= 0 && after != null) at = model.indexOf("label:\"" + after + '"', at);
        if (at < 0) throw new AssertionError("no \"" + label + "\" in " + player + "'s window: " + model);
        return clickAt(player, at, label, value);
    }

    private Window window(String player) {
        Window w = last.get(player);
        if (w == null) throw new AssertionError("no window for " + player);
        return w;
    }

    /** Clicks the first element id at or after index {@code at} of the player's last window. */
    private String clickAt(String player, int at, String label, String value) {
        Window w = window(player);
        if (at < 0) throw new AssertionError("no \"" + label + "\" in " + w.model);
        Matcher id = ID.matcher(w.model);
        // The id must come after the text in the model for the right element to be hit.
        if (!id.find(at)) throw new AssertionError("no id after \"" + label + "\"");
        return run(action(player, w, id.group(1), value));
    }

    /** Creates a subworld through the worlds screen's create tab, as an admin does. */
    public String createSubworld(String admin, String name, String type, boolean localWorlds) {
        run(admin + " /world menu");
        tab(admin, "Создать подмир");
        clickText(admin, "Название", name);
        // The type select is skipped for "normal"; only "custom" needs the extra "Выбрать" click,
        // and "1" is the toggle's value.
        if (!"normal".equals(type)) clickText(admin, "Тип мира", type);
        if ("custom".equals(type)) clickText(admin, "Выбрать");
        if (localWorlds) clickText(admin, "Свой мир у каждой команды", "1");
        return clickText(admin, "Создать подмир");
    }

    // ---- one output only ----

    /** The last window each player was shown in this output. */
    private static Map<String, Window> windows(String out) {
        Map<String, Window> found = new HashMap<>();
        Matcher m = UI.matcher(out);
        while (m.find()) found.put(m.group(1), new Window(m));
        return found;
    }

    private static Window lastIn(String out, String player) {
        Window w = windows(out).get(player);
        if (w == null) throw new AssertionError("no window for " + player + " in:\n" + out);
        return w;
    }

    /** The line of the last window shown to the player in this output. */
    public static String last(String out, String player) {
        return lastIn(out, player).line;
    }

    /** The number of the last window shown to the player in this output. */
    public static int window(String out, String player) {
        return Integer.parseInt(lastIn(out, player).win);
    }

    /**
     * The click on the element found in the player's last window of this output by walking the marks in
     * order (each searched after the previous one), taking the first element id after the last mark; value
     * is what a field sends.
     */
    public static String clickIn(String out, String player, String value, String... marks) {
        Window w = lastIn(out, player);
        int at = 0;
        for (String m : marks) {
            // Each mark is searched from where the previous mark starts, not where it ends, so a
            // repeated identical mark finds the same spot.
            at = w.model.indexOf(m, at);
            if (at < 0) throw new AssertionError("no " + m + " in " + w.line);
        }
        Matcher id = ID.matcher(w.model);
        if (!id.find(at)) throw new AssertionError("no element after " + String.join(" / ", marks) + " in " + w.line);
        return action(player, w, id.group(1), value);
    }

    /** The click on the back arrow of the player's last window in this output. */
    public static String back(String out, String player) {
        Window w = lastIn(out, player);
        // Takes the first back:"N" in the model.
        Matcher m = Pattern.compile("back:\"(\\d+)\"").matcher(w.model);
        if (!m.find()) throw new AssertionError("no back arrow in " + w.line);
        return action(player, w, m.group(1), null);
    }

    private static String action(String player, Window w, String id, String value) {
        // Spaces in the value are sent as \s, e.g. "my world" becomes "my\sworld". A null value
        // leaves value= out.
        return player + " send PacketUiAction window=" + w.win + " revision=" + w.tag.func_74762_e("rev")
                + " id=" + id + (value == null ? "" : " value=" + value.replace(" ", "\\s"));
    }
}
