package com.drararia.games;

import com.drararia.TestServer;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Runs launcher lines on a TestServer and clicks in the last window each player was shown, by label. */
public final class Play {

    private static final Pattern UI = Pattern.compile("^\\[(\\w+)\\] <- PacketUi \\{close=false, window=(\\d+), model=(.*)\\}$",
            Pattern.MULTILINE);
    public final TestServer server;
    private final Map<String, String[]> last = new HashMap<>();

    public Play(TestServer server) {
        this.server = server;
    }

    public String run(String... lines) {
        String out = server.run(lines);
        Matcher m = UI.matcher(out);
        while (m.find()) last.put(m.group(1), new String[] {m.group(2), m.group(3)});
        return out;
    }

    /** The model of the last window shown to the player. */
    public String model(String player) {
        String[] w = last.get(player);
        return w == null ? "" : w[1];
    }

    /** Clicks the element labelled {@code label}; "ROW / BUTTON" clicks a button after a row title. */
    public String click(String player, String label) {
        return click(player, label, null);
    }

    public String click(String player, String label, String value) {
        return click(player, label, value, false);
    }

    /** Clicks the last element so labelled (a footer button that shares its label with a tab). */
    public String clickLast(String player, String label) {
        return click(player, label, null, true);
    }

    private String click(String player, String label, String value, boolean lastOne) {
        String model = model(player);
        String after = null;
        int cut = label.indexOf(" / ");
        if (cut >= 0) {
            after = label.substring(cut + 3);
            label = label.substring(0, cut);
        }
        int at = lastOne ? model.lastIndexOf('"' + label + '"') : model.indexOf('"' + label + '"');
        if (at >= 0 && after != null) at = model.indexOf("label:\"" + after + '"', at);
        if (at < 0) throw new AssertionError("no \"" + label + "\" in " + player + "'s window: " + model);
        Matcher id = Pattern.compile("id:\"(\\d+)\"").matcher(model);
        if (!id.find(at)) throw new AssertionError("no id after \"" + label + "\"");
        return clickId(player, Integer.parseInt(id.group(1)), value);
    }

    public String clickId(String player, int id, String value) {
        String[] w = last.get(player);
        Matcher rev = Pattern.compile("rev:(\\d+)").matcher(w[1]);
        rev.find();
        return run(player + " send PacketUiAction window=" + w[0] + " revision=" + rev.group(1) + " id=" + id
                + (value == null ? "" : " value=" + value.replace(" ", "\\s")));
    }
}
