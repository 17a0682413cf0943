package com.drararia.subworld;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.drararia.TestServer;

/**
 * Runs launcher lines on a TestServer and clicks server windows as a client would: it keeps the
 * last window each player was sent and finds an element's id by the text shown on it.
 */
public final class Screens {

    private static final Pattern UI = Pattern.compile(
            "\\[(\\w+)\\] <- PacketUi \\{close=false, window=(\\d+), model=(.*)");
    private static final Pattern REV = Pattern.compile("rev:(\\d+)");
    private static final Pattern ID = Pattern.compile("id:\"(\\d+)\"");

    public final TestServer s;
    private final Map<String, String[]> last = new HashMap<>();

    public Screens(TestServer s) {
        this.s = s;
    }

    /** Runs lines, noting every window sent, and returns the output. */
    public String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String l : lines) {
            String o = s.run(l);
            for (String line : o.split("\n")) {
                Matcher m = UI.matcher(line);
                if (m.find()) {
                    Matcher r = REV.matcher(m.group(3));
                    last.put(m.group(1), new String[] {m.group(2), r.find() ? r.group(1) : "0", m.group(3)});
                }
            }
            out.append(o);
        }
        return out.toString();
    }

    /** The model of the last window sent to the player. */
    public String model(String player) {
        String[] w = last.get(player);
        return w == null ? "" : w[2];
    }

    /** Clicks the last element shown with this text (a button, a field: value is what is typed). */
    public String click(String player, String label, String value) {
        return run(line(player, label, value, false));
    }

    public String click(String player, String label) {
        return click(player, label, null);
    }

    /** Clicks the first element with this text that follows the anchor text (e.g. a row's ⚙). */
    public String clickAfter(String player, String anchor, String label) {
        String[] w = last.get(player);
        if (w == null) throw new AssertionError("no window for " + player);
        int a = w[2].indexOf(anchor);
        if (a < 0) throw new AssertionError("no \"" + anchor + "\" in " + w[2]);
        return run(line(player, label, null, w[2].indexOf(":\"" + label, a)));
    }

    /** Clicks the first element with this text (the tabs come first). */
    public String tab(String player, String label) {
        return run(line(player, label, null, true));
    }

    private String line(String player, String label, String value, boolean first) {
        String[] w = last.get(player);
        if (w == null) throw new AssertionError("no window for " + player);
        String key = ":\"" + label;
        int i = first ? w[2].indexOf(key) : w[2].lastIndexOf(key);
        // The last mention may be a confirmation text after the element's own id.
        while (!first && i > 0 && !ID.matcher(w[2]).find(i)) i = w[2].lastIndexOf(key, i - 1);
        return line(player, label, value, i);
    }

    private String line(String player, String label, String value, int i) {
        String[] w = last.get(player);
        if (i < 0) throw new AssertionError("no \"" + label + "\" in " + w[2]);
        Matcher m = ID.matcher(w[2]);
        if (!m.find(i)) throw new AssertionError("no id after \"" + label + "\"");
        return player + " send PacketUiAction window=" + w[0] + " revision=" + w[1] + " id=" + m.group(1)
                + (value == null ? "" : " value=" + value.replace(" ", "\\s"));
    }

    /** Creates a subworld through the worlds screen's create tab, as an admin does. */
    public String create(String admin, String name, String type, boolean localWorlds) {
        run(admin + " /world menu");
        tab(admin, "Создать подмир");
        click(admin, "Название", name);
        if (!"normal".equals(type)) click(admin, "Тип мира", type);
        if ("custom".equals(type)) click(admin, "Выбрать");
        if (localWorlds) click(admin, "Свой мир у каждой команды", "1");
        return click(admin, "Создать подмир");
    }
}
