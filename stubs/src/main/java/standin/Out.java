// Stand-in's output sink: what the host would show players and the console, one line each.
package standin;

import java.io.PrintStream;

public final class Out {
    public static volatile PrintStream stream = System.out;

    private Out() {}

    /** Strips Minecraft formatting codes (section sign + one char). */
    public static String strip(String s) {
        return s == null ? "" : s.replaceAll("\u00a7.", "");
    }

    /** A chat line or title to player NAME, or to the console when name is "server". */
    public static void line(String name, String text) {
        stream.println("[" + name + "] " + strip(text));
        stream.flush();
    }
}
