// Stand-in for Minecraft 1.12.2's Style: colour, flags and events of a text component; unset
// values come from the parent style.
package net.minecraft.util.text;

import java.util.Objects;
import net.minecraft.util.text.event.ClickEvent;
import net.minecraft.util.text.event.HoverEvent;

public class Style {
    private Style parent;
    private TextFormatting color;
    private Boolean bold;
    private Boolean italic;
    private Boolean underlined;
    private Boolean strikethrough;
    private Boolean obfuscated;
    private ClickEvent clickEvent;
    private HoverEvent hoverEvent;
    private String insertion;

    public TextFormatting func_150215_a() {
        return color != null ? color : parent != null ? parent.func_150215_a() : null;
    }

    public boolean func_150223_b() {
        return bold != null ? bold : parent != null && parent.func_150223_b();
    }

    public boolean func_150242_c() {
        return italic != null ? italic : parent != null && parent.func_150242_c();
    }

    public boolean func_150236_d() {
        return strikethrough != null ? strikethrough : parent != null && parent.func_150236_d();
    }

    public boolean func_150234_e() {
        return underlined != null ? underlined : parent != null && parent.func_150234_e();
    }

    public boolean func_150233_f() {
        return obfuscated != null ? obfuscated : parent != null && parent.func_150233_f();
    }

    public ClickEvent func_150235_h() {
        return clickEvent != null ? clickEvent : parent != null ? parent.func_150235_h() : null;
    }

    public HoverEvent func_150210_i() {
        return hoverEvent != null ? hoverEvent : parent != null ? parent.func_150210_i() : null;
    }

    public String func_179986_j() {
        return insertion != null ? insertion : parent != null ? parent.func_179986_j() : null;
    }

    public boolean func_150229_g() {
        return color == null && bold == null && italic == null && underlined == null && strikethrough == null
                && obfuscated == null && clickEvent == null && hoverEvent == null && insertion == null;
    }

    public Style func_150238_a(TextFormatting color) {
        this.color = color;
        return this;
    }

    public Style func_150227_a(Boolean value) {
        this.bold = value;
        return this;
    }

    public Style func_150217_b(Boolean value) {
        this.italic = value;
        return this;
    }

    public Style func_150225_c(Boolean value) {
        this.strikethrough = value;
        return this;
    }

    public Style func_150228_d(Boolean value) {
        this.underlined = value;
        return this;
    }

    public Style func_150237_e(Boolean value) {
        this.obfuscated = value;
        return this;
    }

    public Style func_150241_a(ClickEvent event) {
        this.clickEvent = event;
        return this;
    }

    public Style func_150209_a(HoverEvent event) {
        this.hoverEvent = event;
        return this;
    }

    public Style func_179989_a(String insertion) {
        this.insertion = insertion;
        return this;
    }

    public Style func_150221_a(Style parent) {
        // A style given as its own parent is stored with no parent in this stub; Minecraft stores
        // it as given.
        this.parent = parent == this ? null : parent;
        return this;
    }

    /** The section-sign codes for the effective colour and flags ("" when none is set). */
    public String func_150218_j() {
        if (func_150229_g() && parent == null) return "";
        StringBuilder sb = new StringBuilder();
        TextFormatting c = func_150215_a();
        if (c != null) sb.append(c);
        if (func_150223_b()) sb.append(TextFormatting.BOLD);
        if (func_150242_c()) sb.append(TextFormatting.ITALIC);
        if (func_150234_e()) sb.append(TextFormatting.UNDERLINE);
        if (func_150233_f()) sb.append(TextFormatting.OBFUSCATED);
        if (func_150236_d()) sb.append(TextFormatting.STRIKETHROUGH);
        return sb.toString();
    }

    /** A copy of this style's own values, with the same parent. */
    public Style func_150232_l() {
        Style s = new Style();
        s.parent = parent;
        s.color = color;
        s.bold = bold;
        s.italic = italic;
        s.underlined = underlined;
        s.strikethrough = strikethrough;
        s.obfuscated = obfuscated;
        s.clickEvent = clickEvent;
        s.hoverEvent = hoverEvent;
        s.insertion = insertion;
        return s;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Style)) return false;
        Style s = (Style) o;
        return func_150215_a() == s.func_150215_a() && func_150223_b() == s.func_150223_b()
                && func_150242_c() == s.func_150242_c() && func_150234_e() == s.func_150234_e()
                && func_150236_d() == s.func_150236_d() && func_150233_f() == s.func_150233_f()
                && Objects.equals(func_150235_h(), s.func_150235_h()) && Objects.equals(func_150210_i(), s.func_150210_i())
                && Objects.equals(func_179986_j(), s.func_179986_j());
    }

    @Override
    public int hashCode() {
        return Objects.hash(func_150215_a(), func_150223_b(), func_150242_c(), func_150234_e(), func_150236_d(),
                func_150233_f(), func_150235_h(), func_150210_i(), func_179986_j());
    }

    @Override
    public String toString() {
        return "Style{hasParent=" + (parent != null) + ", color=" + color + ", bold=" + bold + ", italic=" + italic
                + ", underlined=" + underlined + ", obfuscated=" + obfuscated + ", clickEvent=" + clickEvent
                + ", hoverEvent=" + hoverEvent + ", insertion=" + insertion + "}";
    }
}
