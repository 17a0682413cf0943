// Stand-in for Forge 1.12.2's Configuration: only what the mod calls.
package net.minecraftforge.common.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A Forge-style text config file:
 * <pre>
 * category {
 *     # comment
 *     S:key=value
 *     S:list &lt;
 *         entry
 *      &gt;
 * }
 * </pre>
 * Type letters: S string, I integer, B boolean, D double.
 */
public class Configuration {
    private final File file;
    private final Map<String, ConfigCategory> categories = new TreeMap<>();
    private boolean changed;

    public Configuration(File file) {
        this.file = file;
        load();
    }

    // ---- categories ----

    public boolean hasCategory(String category) {
        return categories.containsKey(category);
    }

    /** The category, created when absent. */
    public ConfigCategory getCategory(String category) {
        ConfigCategory c = categories.get(category);
        if (c == null) {
            c = new ConfigCategory(category);
            categories.put(category, c);
            changed = true;
        }
        return c;
    }

    public Set<String> getCategoryNames() {
        return Collections.unmodifiableSet(new java.util.TreeSet<>(categories.keySet()));
    }

    public void removeCategory(ConfigCategory category) {
        if (category != null && categories.remove(category.getName()) != null) changed = true;
    }

    public boolean hasChanged() {
        if (changed) return true;
        for (ConfigCategory c : categories.values()) {
            if (c.changed) return true;
            for (Property p : c.properties.values()) {
                if (p.changed) return true;
            }
        }
        return false;
    }

    // ---- properties ----

    public Property get(String category, String key, String defaultValue) {
        return get(category, key, defaultValue, null, Property.Type.STRING);
    }

    public Property get(String category, String key, String defaultValue, String comment) {
        return get(category, key, defaultValue, comment, Property.Type.STRING);
    }

    public Property get(String category, String key, int defaultValue) {
        return get(category, key, defaultValue, null);
    }

    public Property get(String category, String key, int defaultValue, String comment) {
        return get(category, key, Integer.toString(defaultValue), comment, Property.Type.INTEGER);
    }

    public Property get(String category, String key, boolean defaultValue) {
        return get(category, key, defaultValue, null);
    }

    public Property get(String category, String key, boolean defaultValue, String comment) {
        return get(category, key, Boolean.toString(defaultValue), comment, Property.Type.BOOLEAN);
    }

    public Property get(String category, String key, double defaultValue) {
        return get(category, key, defaultValue, null);
    }

    public Property get(String category, String key, double defaultValue, String comment) {
        return get(category, key, Double.toString(defaultValue), comment, Property.Type.DOUBLE);
    }

    public Property get(String category, String key, String[] defaultValues, String comment) {
        return getList(category, key, defaultValues, comment, Property.Type.STRING);
    }

    public Property get(String category, String key, int[] defaultValues, String comment) {
        String[] defs = Arrays.stream(defaultValues).mapToObj(Integer::toString).toArray(String[]::new);
        return getList(category, key, defs, comment, Property.Type.INTEGER);
    }

    /** The stored property (its type adjusted) or a new one holding the default. */
    public Property get(String category, String key, String defaultValue, String comment, Property.Type type) {
        ConfigCategory cat = getCategory(category);
        Property p = cat.get(key);
        if (p == null || p.isList()) {
            p = new Property(key, defaultValue, type);
            cat.put(key, p);
        } else {
            p.setType(type);
        }
        p.setDefault(defaultValue);
        p.setComment(comment);
        return p;
    }

    private Property getList(String category, String key, String[] defaults, String comment, Property.Type type) {
        ConfigCategory cat = getCategory(category);
        Property p = cat.get(key);
        if (p == null || !p.isList()) {
            p = new Property(key, defaults, type);
            cat.put(key, p);
        } else {
            p.setType(type);
        }
        p.setDefaults(defaults);
        p.setComment(comment);
        return p;
    }

    public boolean getBoolean(String name, String category, boolean defaultValue, String comment) {
        // Forge's getBoolean and getString add a default note to the comment they are given; here
        // the comment is stored exactly as passed.
        return get(category, name, defaultValue, comment).getBoolean(defaultValue);
    }

    /** The stored value clamped to min..max (the file is not rewritten). */
    public int getInt(String name, String category, int defaultValue, int minValue, int maxValue, String comment) {
        // Forge's getInt also adds the range and default to the comment; this stub keeps the
        // comment as given, so saved files omit them.
        Property p = get(category, name, defaultValue, comment);
        p.setMinValue(Integer.toString(minValue));
        p.setMaxValue(Integer.toString(maxValue));
        int v = p.getInt(defaultValue);
        return Math.max(minValue, Math.min(maxValue, v));
    }

    public String getString(String name, String category, String defaultValue, String comment) {
        return get(category, name, defaultValue, comment).getString();
    }

    public String[] getStringList(String name, String category, String[] defaultValues, String comment) {
        return get(category, name, defaultValues, comment).getStringList();
    }

    // ---- file ----

    /** Reads the file anew (nothing when it does not exist yet). */
    public void load() {
        categories.clear();
        changed = false;
        // A missing file is not created here and first appears on save, whereas Forge creates the
        // empty file while loading.
        if (file == null || !file.exists()) return;
        try (BufferedReader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            ConfigCategory cat = null;
            String line;
            while ((line = in.readLine()) != null) {
                String t = line.trim();
                if (t.isEmpty() || t.startsWith("#")) continue;
                if (t.endsWith("{") && t.length() > 1 && t.charAt(1) != ':') {
                    cat = getCategory(unquote(t.substring(0, t.length() - 1).trim()));
                } else if (t.equals("}")) {
                    // Any closing brace ends the current category, because this parser has no
                    // nesting, unlike Forge, which reads child categories inside a parent.
                    cat = null;
                } else if (cat != null && t.length() > 2 && t.charAt(1) == ':') {
                    Property.Type type = Property.Type.of(t.charAt(0));
                    String rest = t.substring(2);
                    if (rest.endsWith("<")) {
                        String key = unquote(rest.substring(0, rest.length() - 1).trim());
                        List<String> items = new ArrayList<>();
                        while ((line = in.readLine()) != null && !line.trim().equals(">")) items.add(line.trim());
                        cat.put(key, new Property(key, items.toArray(new String[0]), type));
                    } else {
                        if (type == Property.Type.STRING) rest = line.stripLeading().substring(2); // keeps trailing spaces
                        int eq = keyEnd(rest);
                        String key = unquote(rest.substring(0, eq).trim());
                        cat.put(key, new Property(key, eq < rest.length() ? rest.substring(eq + 1) : "", type));
                    }
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Cannot read config " + file, e);
        }
        for (ConfigCategory c : categories.values()) c.changed = false;
        changed = false;
    }

    public void save() {
        StringWriter text = new StringWriter();
        PrintWriter out = new PrintWriter(text);
        out.println("# Configuration file");
        for (ConfigCategory cat : categories.values()) {
            out.println();
            out.println(quote(cat.getName()) + " {");
            for (Property p : cat.properties.values()) {
                if (p.getComment() != null && !p.getComment().isEmpty()) {
                    for (String c : p.getComment().split("\n")) out.println("    # " + c);
                }
                String head = "    " + p.getType().id + ":" + quote(p.getName());
                if (p.isList()) {
                    out.println(head + " <");
                    for (String v : p.getStringList()) out.println("        " + v);
                    out.println("     >");
                } else {
                    out.println(head + "=" + p.getString());
                }
                out.println();
            }
            out.println("}");
        }
        out.flush();
        try {
            if (file.getParentFile() != null) file.getParentFile().mkdirs();
            Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException("Cannot write config " + file, e);
        }
        changed = false;
        for (ConfigCategory c : categories.values()) {
            c.changed = false;
            for (Property p : c.properties.values()) p.changed = false;
        }
    }

    private static String quote(String s) {
        return s.matches("[A-Za-z0-9_.\\-]+") ? s : "\"" + s + "\"";
    }

    private static String unquote(String s) {
        return s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }

    /** Index of the '=' ending the (maybe quoted) key. */
    private static int keyEnd(String s) {
        int from = s.startsWith("\"") ? Math.max(1, s.indexOf('"', 1)) : 0;
        int eq = s.indexOf('=', from);
        return eq < 0 ? s.length() : eq;
    }
}
