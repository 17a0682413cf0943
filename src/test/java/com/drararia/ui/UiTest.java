/*
 * Drives the config window that the server builds, using one shared test server. Ann opens the
 * window with /ecoadmin config. The tests read the window id and an element id out of the printed
 * PacketUi packet, then send PacketUiAction clicks. They check the redrawn model, the toasts and
 * the stored config value. Both helpers read only the last PacketUi in a run's output, so a window
 * must be shown before anything in it is clicked.
 */
package com.drararia.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drararia.TestServer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Server-built windows (the config screen) answer clicks sent as PacketUiAction. */
public class UiTest {

    /**
     * One server for the whole class, started once; every test opens a fresh window on it.
     */
    private static TestServer s;

    @BeforeClass
    public static void start() throws Exception {
        // Ann is the only player in this class; she opens and clicks every window below.
        s = TestServer.startWithAdmin("ui", "Ann");
    }

    @AfterClass
    public static void stop() throws Exception {
        // Run from the console, so admins_open_private is false whatever a test left behind.
        s.run("/ecoadmin config set general admins_open_private false");
        s.stop();
    }

    @Test
    public void clickingAToggleAppliesItAndRedrawsTheWindow() {
        String open = s.run("Ann /ecoadmin config");
        String win = window(open);
        // The lazy .*? takes the first id after the toggle's label, which is the toggle's own id
        // and not that of a later element.
        String toggle = id(open, "label:\"admins_open_private[^\"]*\".*?id:\"(\\d+)\"");
        assertTrue(open, open.contains("title:\"Настройки мода\",sub:\"config/drararia/drararia.cfg\""));

        // A new window is at revision 1, and value=1 switches the toggle on; the reply redraws the
        // same window id at revision 2.
        String on = s.run("Ann send PacketUiAction window=" + win + " revision=1 id=" + toggle + " value=1");
        assertTrue(on, on.contains("[Ann] <- PacketUi {close=false, window=" + win + ", model={"));
        assertTrue(on, on.contains("rev:2,"));
        assertTrue(on, on.contains("toast:\"admins_open_private = да\""));
        // The redrawn toggle carries the new value as val:1b.
        assertTrue(on, on.contains("label:\"admins_open_private §e•\",desc:\"Могут ли админы/операторы открывать чужие"
                + " приватные блоки (по умолчанию нет, для управления есть /ecoadmin blockinfo и setowner)\",val:1b"));
        // Reading the setting through the console shows that the click reached the stored config,
        // not just the window.
        String get = s.run("/ecoadmin config get general admins_open_private");
        assertTrue(get, get.contains("[server] [DraraRia] general.admins_open_private = да\n"));

        // A click drawn on one of the last revisions still counts.
        String off = s.run("Ann send PacketUiAction window=" + win + " revision=1 id=" + toggle + " value=0");
        // The window is at revision 2, so revision 1 is one behind and still applied; switching
        // off also leaves the setting false for the other tests.
        assertTrue(off, off.contains("toast:\"admins_open_private = нет\""));
    }

    @Test
    public void clicksOnClosedWindowsAreIgnoredAndUnknownOnesRedraw() {
        String first = s.run("Ann /ecoadmin config");
        String old = window(first);
        String toggle = id(first, "label:\"admins_open_private[^\"]*\".*?id:\"(\\d+)\"");
        // Opening the config again makes a second window; old keeps the first one's id.
        String second = s.run("Ann /ecoadmin config");
        String win = window(second);

        String stale = s.run("Ann send PacketUiAction window=" + old + " revision=1 id=" + toggle + " value=1");
        // No PacketUi at all comes back for a click on the replaced window.
        assertFalse(stale, stale.contains("PacketUi"));

        // Id 9999 matches no element, so the server only redraws at revision 2, with no toast.
        String unknown = s.run("Ann send PacketUiAction window=" + win + " revision=1 id=9999");
        assertTrue(unknown, unknown.contains("[Ann] <- PacketUi {close=false, window=" + win + ", model={"));
        assertTrue(unknown, unknown.contains("rev:2,"));
        assertFalse(unknown, unknown.contains("toast:"));

        // Id -1 closes the window, and the toggle click sent after it in the same run must then be
        // dropped.
        String closed = s.run("Ann send PacketUiAction window=" + win + " revision=2 id=-1",
                "Ann send PacketUiAction window=" + win + " revision=2 id=" + toggle + " value=1");
        assertFalse(closed, closed.contains("PacketUi"));
        String get = s.run("/ecoadmin config get general admins_open_private");
        // The setting is still off, so the dropped click changed nothing.
        assertTrue(get, get.contains("[server] [DraraRia] general.admins_open_private = нет\n"));
    }

    @Test
    public void aRefusedValueComesBackAsAnErrorToast() {
        String open = s.run("Ann /ecoadmin config");
        String win = window(open);
        // Clicking the Бэкапы tab redraws the window at revision 2, so the next click uses
        // revision 2 and takes keep_count's id from the tab's output.
        String tab = s.run("Ann send PacketUiAction window=" + win + " revision=1 id="
                + id(open, "label:\"Бэкапы\".*?id:\"(\\d+)\""));
        String bad = s.run("Ann send PacketUiAction window=" + win + " revision=2 id="
                + id(tab, "label:\"keep_count\".*?id:\"(\\d+)\"") + " value=abc");
        // abc is not an integer, so it is refused and reported in a toast.
        assertTrue(bad, bad.contains("toast:\"Не записано (keep_count): нужно целое число\""));
        // toastErr:1b marks that toast as an error.
        assertTrue(bad, bad.contains("toastErr:1b"));
        String get = s.run("/ecoadmin config get backup keep_count");
        // keep_count still reads 24, so the refused input was never written.
        assertTrue(get, get.contains("[server] [DraraRia] backup.keep_count = 24\n"));
    }

    /** Window id of the last window shown. */
    static String window(String out) {
        // Loops to the last match, so when one output shows several windows the newest id wins;
        // the test fails if there is none.
        Matcher m = Pattern.compile("<- PacketUi \\{close=false, window=(\\d+),").matcher(out);
        String w = null;
        while (m.find()) w = m.group(1);
        assertTrue(out, w != null);
        return w;
    }

    /** The element id the pattern finds in the last window shown. */
    static String id(String out, String element) {
        // Searches only from the last PacketUi onward, so an id from an earlier window in the same
        // output is never taken; with no PacketUi, lastIndexOf gives -1 and substring throws.
        Matcher m = Pattern.compile(element).matcher(out.substring(out.lastIndexOf("<- PacketUi {close=false")));
        assertTrue(element + " in " + out, m.find());
        return m.group(1);
    }
}
