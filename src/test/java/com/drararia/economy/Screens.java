package com.drararia.economy;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads the server windows a player was sent and writes the click lines a client would send. */
public final class Screens {

    private Screens() {
    }

    /** The model of the last window sent to the player in this output. */
    public static String last(String out, String player) {
        String found = null;
        for (String line : out.split("\n")) {
            if (line.startsWith("[" + player + "] <- PacketUi {close=false")) found = line;
        }
        if (found == null) throw new AssertionError("no window for " + player + " in:\n" + out);
        return found;
    }

    /**
     * A click on the element found by walking the marks in order (each searched after the previous one),
     * taking the first element id after the last mark; value is what a field sends.
     */
    public static String click(String out, String player, String value, String... marks) {
        String model = last(out, player);
        int at = 0;
        for (String m : marks) {
            at = model.indexOf(m, at);
            if (at < 0) throw new AssertionError("no " + m + " in " + model);
        }
        Matcher id = Pattern.compile("id:\"(\\d+)\"").matcher(model);
        if (!id.find(at)) throw new AssertionError("no element after " + String.join(" / ", marks) + " in " + model);
        return player + " send PacketUiAction window=" + group(model, "window=(\\d+)")
                + " revision=" + group(model, "rev:(\\d+)") + " id=" + id.group(1)
                + (value == null ? "" : " value=" + value.replace(" ", "\\s"));
    }

    /** A click on the window's back arrow. */
    public static String back(String out, String player) {
        String model = last(out, player);
        return player + " send PacketUiAction window=" + group(model, "window=(\\d+)")
                + " revision=" + group(model, "rev:(\\d+)") + " id=" + group(model, "back:\"(\\d+)\"");
    }

    private static String group(String s, String regex) {
        Matcher m = Pattern.compile(regex).matcher(s);
        if (!m.find()) throw new AssertionError("no " + regex + " in " + s);
        return m.group(1);
    }
}
