// Stand-in for Forge 1.12.2's Property: only what the mod calls.
package net.minecraftforge.common.config;

import java.util.Arrays;

/** One config value (or list of values) kept as text, with its type, default, comment and range. */
public class Property {
    public enum Type {
        /**
         * Forge's enum also has COLOR and MOD_ID; a file line using one of their letters reads as
         * STRING here through of().
         */
        STRING('S'), INTEGER('I'), BOOLEAN('B'), DOUBLE('D');

        final char id;

        Type(char id) {
            this.id = id;
        }

        static Type of(char id) {
            for (Type t : values()) {
                if (t.id == id) return t;
            }
            return STRING;
        }
    }

    private final String name;
    private Type type;
    private final boolean list;
    private String value;
    private String[] values;
    private String defaultValue;
    private String[] defaultValues;
    private String comment;
    private String minValue;
    private String maxValue;
    boolean changed;

    public Property(String name, String value, Type type) {
        this.name = name;
        this.type = type;
        this.list = false;
        this.value = value;
        this.defaultValue = value;
    }

    public Property(String name, String[] values, Type type) {
        this.name = name;
        this.type = type;
        this.list = true;
        this.values = values.clone();
        this.defaultValues = values.clone();
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    void setType(Type type) {
        this.type = type;
    }

    public boolean isList() {
        return list;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getDefault() {
        return defaultValue;
    }

    public String[] getDefaults() {
        return defaultValues == null ? new String[0] : defaultValues.clone();
    }

    void setDefault(String def) {
        defaultValue = def;
    }

    void setDefaults(String[] defs) {
        defaultValues = defs.clone();
    }

    public String getMinValue() {
        return minValue;
    }

    public void setMinValue(String min) {
        minValue = min;
    }

    public String getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(String max) {
        maxValue = max;
    }

    /** Allowed values of a STRING property; null: any value goes (the mod sets no such lists). */
    public String[] getValidValues() {
        // Forge returns the list stored by setValidValues; this stub has no such setter.
        return null;
    }

    public boolean isDefault() {
        return list ? Arrays.equals(values, defaultValues) : value.equals(defaultValue);
    }

    public void setToDefault() {
        if (list) set(getDefaults());
        else set(defaultValue);
    }

    public boolean hasChanged() {
        return changed;
    }

    public String getString() {
        return value;
    }

    public int getInt() {
        return getInt(parseInt(defaultValue, 0));
    }

    public int getInt(int def) {
        return parseInt(value, def);
    }

    public double getDouble() {
        return getDouble(parseDouble(defaultValue, 0));
    }

    public double getDouble(double def) {
        return parseDouble(value, def);
    }

    public boolean getBoolean() {
        return getBoolean(Boolean.parseBoolean(defaultValue));
    }

    public boolean getBoolean(boolean def) {
        if ("true".equalsIgnoreCase(value)) return true;
        if ("false".equalsIgnoreCase(value)) return false;
        return def;
    }

    public String[] getStringList() {
        return values == null ? new String[0] : values.clone();
    }

    /** The list entries that read as whole numbers. */
    public int[] getIntList() {
        if (values == null) return new int[0];
        return Arrays.stream(values).filter(s -> isInt(s)).mapToInt(s -> Integer.parseInt(s.trim())).toArray();
    }

    public void set(String v) {
        if (v == null) v = "";
        // Forge marks a property changed on every set call, but here a value equal to the current
        // one leaves changed false, and list properties ignore this setter.
        if (!list && !v.equals(value)) {
            value = v;
            changed = true;
        }
    }

    public void set(int v) {
        set(Integer.toString(v));
    }

    public void set(double v) {
        set(Double.toString(v));
    }

    public void set(boolean v) {
        set(Boolean.toString(v));
    }

    public void set(String[] v) {
        if (list && !Arrays.equals(v, values)) {
            values = v.clone();
            changed = true;
        }
    }

    public void set(int[] v) {
        set(Arrays.stream(v).mapToObj(Integer::toString).toArray(String[]::new));
    }

    private static boolean isInt(String s) {
        try {
            Integer.parseInt(s.trim());
            return true;
        } catch (NumberFormatException | NullPointerException e) {
            return false;
        }
    }

    private static int parseInt(String s, int def) {
        return isInt(s) ? Integer.parseInt(s.trim()) : def;
    }

    private static double parseDouble(String s, double def) {
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return def;
        }
    }
}
