// Stand-in for Minecraft 1.12.2's TextComponentTranslation. There are no language files here: the
// text is String.format of the key when it holds a format, else the key followed by its arguments.
package net.minecraft.util.text;

import java.util.Arrays;
import java.util.IllegalFormatException;

public class TextComponentTranslation extends TextComponentBase {
    private final String key;
    private final Object[] formatArgs;

    public TextComponentTranslation(String key, Object... args) {
        this.key = key;
        // Component arguments are not given this component's style as their parent here, as
        // Minecraft's constructor does.
        this.formatArgs = args == null ? new Object[0] : args;
    }

    public String func_150268_i() {
        return key;
    }

    public Object[] func_150271_j() {
        return formatArgs;
    }

    @Override
    public String func_150261_e() {
        Object[] plain = new Object[formatArgs.length];
        for (int i = 0; i < plain.length; i++) {
            Object a = formatArgs[i];
            // Component arguments give plain text only, so their styles are lost; Minecraft
            // renders them as styled parts.
            plain[i] = a instanceof ITextComponent ? ((ITextComponent) a).func_150260_c() : a;
        }
        if (key.contains("%")) {
            try {
                return String.format(key, plain);
            } catch (IllegalFormatException ignored) {
                // falls through to the plain form
            }
        }
        if (plain.length == 0) return key;
        StringBuilder sb = new StringBuilder(key);
        for (Object a : plain) sb.append(' ').append(a);
        return sb.toString();
    }

    @Override
    public TextComponentTranslation func_150259_f() {
        Object[] args = new Object[formatArgs.length];
        for (int i = 0; i < args.length; i++) {
            Object a = formatArgs[i];
            args[i] = a instanceof ITextComponent ? ((ITextComponent) a).func_150259_f() : a;
        }
        TextComponentTranslation c = new TextComponentTranslation(key, args);
        copyInto(c);
        return c;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TextComponentTranslation && key.equals(((TextComponentTranslation) o).key)
                && Arrays.equals(formatArgs, ((TextComponentTranslation) o).formatArgs) && super.equals(o);
    }

    @Override
    public int hashCode() {
        return 31 * (31 * super.hashCode() + key.hashCode()) + Arrays.hashCode(formatArgs);
    }

    @Override
    public String toString() {
        return "TranslatableComponent{key='" + key + "', args=" + Arrays.toString(formatArgs)
                + ", siblings=" + field_150264_a + ", style=" + func_150256_b() + "}";
    }
}
