// Stand-in for Minecraft 1.12.2's GuiTextField: only what the mod calls (keeps text, cursor, length, focus).
package net.minecraft.client.gui;

public class GuiTextField extends Gui {
    private final int id;
    private final FontRenderer font;
    public int field_146209_f;
    public int field_146210_g;
    public int field_146218_h;
    public int field_146219_i;
    private String text = "";
    private int maxLength = 32;
    private int cursor;
    private boolean focused;
    private boolean enabled = true;
    private boolean background = true;
    private boolean visible = true;
    private int textColor = 0xE0E0E0;

    public GuiTextField(int id, FontRenderer font, int x, int y, int width, int height) {
        this.id = id;
        this.font = font;
        this.field_146209_f = x;
        this.field_146210_g = y;
        this.field_146218_h = width;
        this.field_146219_i = height;
    }

    public int func_175206_d() { return id; }

    public String func_146179_b() { return text; }

    public void func_146180_a(String s) {
        text = s == null ? "" : (s.length() > maxLength ? s.substring(0, maxLength) : s);
        cursor = text.length();
    }

    public void func_146203_f(int length) {
        maxLength = length;
        if (text.length() > length) text = text.substring(0, length);
        cursor = Math.min(cursor, text.length());
    }

    public int func_146208_g() { return maxLength; }

    public int func_146198_h() { return cursor; }

    public void func_146190_e(int pos) { cursor = Math.max(0, Math.min(pos, text.length())); }

    public void func_146202_e() { cursor = text.length(); }

    public void func_146196_d() { cursor = 0; }

    public void func_146195_b(boolean f) { focused = f; }

    public boolean func_146206_l() { return focused; }

    public void func_146184_c(boolean e) { enabled = e; }

    public void func_146185_a(boolean b) { background = b; }

    public void func_146193_g(int color) { textColor = color; }

    public void func_146189_e(boolean v) { visible = v; }

    public boolean func_146176_q() { return visible; }

    public void func_146178_a() { }

    public void func_146194_f() { }

    public void func_146191_b(String s) {
        String ins = s == null ? "" : s;
        String t = text.substring(0, cursor) + ins + text.substring(cursor);
        // The real field filters the text and inserts as much as fits, while here an insert that
        // would pass maxLength is dropped whole.
        if (t.length() > maxLength) return;
        text = t;
        cursor += ins.length();
    }

    public boolean func_146192_a(int mouseX, int mouseY, int button) {
        boolean inside = mouseX >= field_146209_f && mouseX < field_146209_f + field_146218_h
                && mouseY >= field_146210_g && mouseY < field_146210_g + field_146219_i;
        // The real field also moves the cursor to the click, and keeps focus when it cannot lose
        // focus.
        func_146195_b(inside);
        return inside;
    }

    /**
     * Unlike the real field, there is no selection and there are no Ctrl shortcuts for copying,
     * pasting or deleting whole words.
     */
    public boolean func_146201_a(char c, int keyCode) {
        if (!focused) return false;
        switch (keyCode) {
            case 14:
                if (enabled && cursor > 0) { text = text.substring(0, cursor - 1) + text.substring(cursor); cursor--; }
                return true;
            case 211:
                if (enabled && cursor < text.length()) text = text.substring(0, cursor) + text.substring(cursor + 1);
                return true;
            case 203: func_146190_e(cursor - 1); return true;
            case 205: func_146190_e(cursor + 1); return true;
            case 199: func_146196_d(); return true;
            case 207: func_146202_e(); return true;
            default:
                if (c >= ' ' && c != 127 && c != '\u00A7') {
                    if (enabled) func_146191_b(String.valueOf(c));
                    return true;
                }
                return false;
        }
    }
}
