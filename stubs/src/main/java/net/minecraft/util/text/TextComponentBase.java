// Stand-in for Minecraft 1.12.2's TextComponentBase: siblings and style shared by text components.
package net.minecraft.util.text;

import java.util.ArrayList;
import java.util.List;

public abstract class TextComponentBase implements ITextComponent {
    protected List<ITextComponent> field_150264_a = new ArrayList<>();
    private Style style;

    @Override
    public ITextComponent func_150257_a(ITextComponent sibling) {
        sibling.func_150256_b().func_150221_a(func_150256_b());
        field_150264_a.add(sibling);
        return this;
    }

    @Override
    public ITextComponent func_150258_a(String text) {
        return func_150257_a(new TextComponentString(text));
    }

    @Override
    public List<ITextComponent> func_150253_a() {
        return field_150264_a;
    }

    @Override
    public ITextComponent func_150255_a(Style style) {
        this.style = style;
        for (ITextComponent s : field_150264_a) s.func_150256_b().func_150221_a(func_150256_b());
        return this;
    }

    @Override
    public Style func_150256_b() {
        if (style == null) {
            style = new Style();
            for (ITextComponent s : field_150264_a) s.func_150256_b().func_150221_a(style);
        }
        return style;
    }

    @Override
    public String func_150260_c() {
        StringBuilder sb = new StringBuilder(func_150261_e());
        for (ITextComponent s : field_150264_a) sb.append(s.func_150260_c());
        return sb.toString();
    }

    @Override
    public String func_150254_d() {
        StringBuilder sb = new StringBuilder();
        String code = func_150256_b().func_150218_j();
        String own = func_150261_e();
        if (!own.isEmpty()) {
            sb.append(code).append(own);
            // This stub adds the reset code only after text that has a style code; Minecraft adds
            // it after every non-empty text.
            if (!code.isEmpty()) sb.append("\u00a7r");
        }
        for (ITextComponent s : field_150264_a) sb.append(s.func_150254_d());
        return sb.toString();
    }

    protected void copyInto(TextComponentBase copy) {
        if (style != null) copy.func_150255_a(style.func_150232_l());
        for (ITextComponent s : field_150264_a) copy.func_150257_a(s.func_150259_f());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TextComponentBase)) return false;
        TextComponentBase t = (TextComponentBase) o;
        return field_150264_a.equals(t.field_150264_a) && func_150256_b().equals(t.func_150256_b());
    }

    @Override
    public int hashCode() {
        return 31 * func_150256_b().hashCode() + field_150264_a.hashCode();
    }
}
