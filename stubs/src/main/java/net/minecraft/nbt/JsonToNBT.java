// Stand-in for Minecraft 1.12.2's JsonToNBT: parses the SNBT text that NBT toString writes.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class JsonToNBT {
    private static final Pattern BYTE = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)b", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHORT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)s", Pattern.CASE_INSENSITIVE);
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");
    private static final Pattern LONG = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)l", Pattern.CASE_INSENSITIVE);
    private static final Pattern FLOAT = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?f", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?d", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE_PLAIN = Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);

    private final String text;
    private int pos;

    private JsonToNBT(String text) {
        this.text = text;
    }

    public static NBTTagCompound func_180713_a(String json) throws NBTException {
        JsonToNBT p = new JsonToNBT(json);
        NBTTagCompound tag = p.compound();
        p.skip();
        if (p.pos < json.length()) throw p.error("Trailing data found");
        return tag;
    }

    private NBTException error(String msg) {
        return new NBTException(msg, text, pos);
    }

    private void skip() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
    }

    private boolean more() {
        skip();
        return pos < text.length();
    }

    private char peek() {
        return text.charAt(pos);
    }

    private void expect(char c) throws NBTException {
        skip();
        if (pos >= text.length() || text.charAt(pos) != c) throw error("Expected '" + c + "'");
        pos++;
    }

    private boolean accept(char c) {
        skip();
        if (pos < text.length() && text.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    private static boolean plain(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                || c == '_' || c == '-' || c == '.' || c == '+';
    }

    private String quoted() throws NBTException {
        char q = text.charAt(pos++);
        StringBuilder sb = new StringBuilder();
        boolean esc = false;
        while (pos < text.length()) {
            char c = text.charAt(pos++);
            if (esc) {
                if (c != '\\' && c != q) throw error("Invalid escape of '" + c + "'");
                sb.append(c);
                esc = false;
            } else if (c == '\\') {
                esc = true;
            } else if (c == q) {
                return sb.toString();
            } else {
                sb.append(c);
            }
        }
        throw error("Missing termination quote");
    }

    private String unquoted() {
        int start = pos;
        while (pos < text.length() && plain(text.charAt(pos))) pos++;
        return text.substring(start, pos);
    }

    private String key() throws NBTException {
        skip();
        if (pos >= text.length()) throw error("Expected key");
        String k = peek() == '"' || peek() == '\'' ? quoted() : unquoted();
        if (k.isEmpty()) throw error("Expected key");
        return k;
    }

    private NBTTagCompound compound() throws NBTException {
        expect('{');
        NBTTagCompound tag = new NBTTagCompound();
        if (accept('}')) return tag;
        do {
            String k = key();
            expect(':');
            tag.func_74782_a(k, value());
        } while (accept(','));
        expect('}');
        return tag;
    }

    private NBTBase value() throws NBTException {
        if (!more()) throw error("Expected value");
        char c = peek();
        if (c == '{') return compound();
        if (c == '[') return listOrArray();
        if (c == '"' || c == '\'') return new NBTTagString(quoted());
        String s = unquoted();
        if (s.isEmpty()) throw error("Expected value");
        return primitive(s);
    }

    private static NBTBase primitive(String s) {
        try {
            if (FLOAT.matcher(s).matches()) return new NBTTagFloat(Float.parseFloat(s.substring(0, s.length() - 1)));
            if (BYTE.matcher(s).matches()) return new NBTTagByte(Byte.parseByte(s.substring(0, s.length() - 1)));
            if (LONG.matcher(s).matches()) return new NBTTagLong(Long.parseLong(s.substring(0, s.length() - 1)));
            if (SHORT.matcher(s).matches()) return new NBTTagShort(Short.parseShort(s.substring(0, s.length() - 1)));
            if (INT.matcher(s).matches()) return new NBTTagInt(Integer.parseInt(s));
            if (DOUBLE.matcher(s).matches()) return new NBTTagDouble(Double.parseDouble(s.substring(0, s.length() - 1)));
            if (DOUBLE_PLAIN.matcher(s).matches()) return new NBTTagDouble(Double.parseDouble(s));
        } catch (NumberFormatException ignored) {
            return new NBTTagString(s);
        }
        if (s.equalsIgnoreCase("true")) return new NBTTagByte((byte) 1);
        if (s.equalsIgnoreCase("false")) return new NBTTagByte((byte) 0);
        return new NBTTagString(s);
    }

    private NBTBase listOrArray() throws NBTException {
        expect('[');
        if (pos + 1 < text.length() && text.charAt(pos + 1) == ';' && "BIL".indexOf(text.charAt(pos)) >= 0) {
            char kind = text.charAt(pos);
            pos += 2;
            List<NBTBase> items = new ArrayList<>();
            if (!accept(']')) {
                do {
                    items.add(value());
                } while (accept(','));
                expect(']');
            }
            return array(kind, items);
        }
        NBTTagList list = new NBTTagList();
        if (accept(']')) return list;
        do {
            NBTBase v = value();
            if (list.func_74745_c() > 0 && list.func_150303_d() != v.func_74732_a()) throw error("Mixed list types");
            list.func_74742_a(v);
        } while (accept(','));
        expect(']');
        return list;
    }

    private NBTBase array(char kind, List<NBTBase> items) throws NBTException {
        int n = items.size();
        for (NBTBase v : items) {
            // Minecraft requires each element to be exactly the array's type, so long array
            // elements need the l suffix; this stub also accepts narrower whole-number tags, so
            // [L;1,2] parses here.
            boolean ok = kind == 'B' ? v instanceof NBTTagByte
                    : kind == 'I' ? v instanceof NBTTagByte || v instanceof NBTTagShort || v instanceof NBTTagInt
                    : v instanceof NBTTagByte || v instanceof NBTTagShort || v instanceof NBTTagInt || v instanceof NBTTagLong;
            if (!ok) throw error("Invalid array element");
        }
        if (kind == 'B') {
            byte[] a = new byte[n];
            for (int i = 0; i < n; i++) a[i] = ((NBTPrimitive) items.get(i)).func_150290_f();
            return new NBTTagByteArray(a);
        }
        if (kind == 'I') {
            int[] a = new int[n];
            for (int i = 0; i < n; i++) a[i] = ((NBTPrimitive) items.get(i)).func_150287_d();
            return new NBTTagIntArray(a);
        }
        long[] a = new long[n];
        for (int i = 0; i < n; i++) a[i] = ((NBTPrimitive) items.get(i)).func_150291_c();
        return new NBTTagLongArray(a);
    }
}
