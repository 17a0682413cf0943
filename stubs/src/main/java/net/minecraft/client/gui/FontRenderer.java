// Stand-in for Minecraft 1.12.2's FontRenderer: only what the mod calls (draws nothing; 6 px per visible character).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

public class FontRenderer {
    public int field_78288_b = 9;

    public int func_78276_b(String text, int x, int y, int color) { return x + func_78256_a(text); }

    public int func_175063_a(String text, float x, float y, int color) { return (int) x + func_78256_a(text); }

    public int func_78256_a(String text) {
        if (text == null) return 0;
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\u00A7' && i + 1 < text.length()) { i++; continue; }
            w += 6;
        }
        return w;
    }

    public String func_78269_a(String text, int width) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            if (func_78256_a(sb.toString() + text.charAt(i)) > width) break;
            sb.append(text.charAt(i));
        }
        return sb.toString();
    }

    /**
     * Unlike the real renderer, a word wider than the limit stays whole on its own line, and
     * formatting codes are not carried onto the following lines.
     */
    public List<String> func_78271_c(String text, int width) {
        List<String> out = new ArrayList<>();
        for (String para : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ")) {
                String next = line.length() == 0 ? word : line + " " + word;
                if (line.length() > 0 && func_78256_a(next) > width) {
                    out.add(line.toString());
                    line = new StringBuilder(word);
                } else {
                    line = new StringBuilder(next);
                }
            }
            out.add(line.toString());
        }
        return out;
    }
}
