/*
 * Keeps a fixed table of editor condition types and converts between a condition string of
 * space-separated words and a map of named field values. parse splits the string and assigns the
 * words after the type to the fields of its Def by position; build joins them back, filling blank
 * fields with defaults; describe runs parse and then turns the result into a readable label, using
 * OPS to replace operator symbols. DEFS is filled once by the static block and is only read after
 * that.
 */
package com.drararia.dev;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Каталог условий для редактора. У каждого условия свои понятные поля, и всё
 * сохраняется в строку {@code "тип поле поле"}, разделённую пробелами.
 */
public final class ConditionCatalog {

    /** {@code {оператор, русская подпись}}. */
    public static final String[][] OPS = {
            {">=", "не меньше"}, {">", "больше"}, {"=", "равно"},
            {"!=", "не равно"}, {"<", "меньше"}, {"<=", "не больше"}};

    /** Всё, что нужно редактору про один тип условия. */
    public static final class Def {
        public final String id;
        public final String title;
        public final String icon;
        /** Поля по порядку: {имя поля, подпись, вид} вид ∈ word/int/op/role/item/world/quest/currency. */
        public final String[][] fields;

        Def(String id, String title, String icon, String[][] fields) {
            this.id = id; this.title = title; this.icon = icon; this.fields = fields;
        }
    }

    /**
     * Insertion order is kept, so all() lists types in the order they are registered below; add
     * would replace an entry with a repeated id.
     */
    private static final Map<String, Def> DEFS = new LinkedHashMap<>();

    static {
        add(new Def("role", "Есть роль", "minecraft:name_tag", new String[][]{
                {"role", "Роль", "role"}}));
        add(new Def("var", "Переменная", "minecraft:writable_book", new String[][]{
                {"name", "Переменная", "word"}, {"op", "Сравнение", "op"}, {"value", "Значение", "word"}}));
        add(new Def("money", "Деньги", "minecraft:gold_nugget", new String[][]{
                {"op", "Сравнение", "op"}, {"value", "Сумма", "int"}}));
        add(new Def("currency", "Валюта", "minecraft:diamond", new String[][]{
                {"cur", "Валюта", "currency"}, {"op", "Сравнение", "op"}, {"value", "Сумма", "int"}}));
        add(new Def("item", "Есть предмет", "minecraft:chest", new String[][]{
                {"item", "Предмет", "item"}, {"count", "Сколько", "int"}}));
        add(new Def("level", "Уровень опыта", "minecraft:experience_bottle", new String[][]{
                {"op", "Сравнение", "op"}, {"value", "Уровень", "int"}}));
        add(new Def("world", "В мире", "minecraft:grass", new String[][]{
                {"world", "Мир", "world"}}));
        add(new Def("quest", "Квест выполнен", "minecraft:knowledge_book", new String[][]{
                {"quest", "Квест", "quest"}}));
        add(new Def("chance", "Случайно (шанс %)", "minecraft:rabbit_foot", new String[][]{
                {"value", "Шанс, %", "int"}}));
        // With no fields, this condition's string is just the word "sneaking".
        add(new Def("sneaking", "Крадётся (Shift)", "minecraft:leather_boots", new String[0][]));
    }

    private ConditionCatalog() {}

    private static void add(Def d) { DEFS.put(d.id, d); }

    /**
     * Returns a new list, but the Def objects in it are the same shared instances.
     */
    public static List<Def> all() { return new ArrayList<>(DEFS.values()); }

    @Nullable
    public static Def get(String id) { return DEFS.get(id); }

    /**
     * Разбор строки условия в значения полей + {@code not}.
     * {@code "not role admin"} → type=role, role=admin, not=1.
     */
    public static Map<String, String> parse(String cond) {
        Map<String, String> v = new LinkedHashMap<>();
        String c = cond == null ? "" : cond.trim();
        // Only "not" followed by a space counts as negation; a bare "not" stays as the type word
        // "not", which has no Def.
        if (c.startsWith("not ")) { v.put("not", "1"); c = c.substring(4).trim(); }
        String[] w = c.isEmpty() ? new String[0] : c.split("\\s+");
        // Empty or null input falls back to type "role", so parse("") gives type=role and role="".
        String type = w.length > 0 ? w[0].toLowerCase(Locale.ROOT) : "role";
        v.put("type", type);
        Def d = DEFS.get(type);
        if (d != null) {
            // Word i+1 fills field i; missing words become "" and extra words are dropped, so
            // "money > 5 x" gives op=">" and value="5".
            for (int i = 0; i < d.fields.length; i++)
                v.put(d.fields[i][0], w.length > i + 1 ? w[i + 1] : "");
        }
        return v;
    }

    /** Собрать строку условия обратно из значений полей редактора. */
    public static String build(Map<String, String> v) {
        Def d = DEFS.get(v.get("type"));
        // An unknown or missing type builds an empty string, not a partial one.
        if (d == null) return "";
        StringBuilder b = new StringBuilder();
        if ("1".equals(v.get("not"))) b.append("not ");
        b.append(d.id);
        for (String[] f : d.fields) {
            String x = v.get(f[0]);
            if (x == null || x.trim().isEmpty())
                x = "op".equals(f[2]) ? ">=" : "int".equals(f[2]) ? "1" : "?";
            b.append(' ').append(x.trim());
        }
        return b.toString();
    }

    /** Человеческое описание условия — в надпись на кнопке условия. */
    public static String describe(@Nullable String cond) {
        // A blank condition is shown as always true.
        if (cond == null || cond.trim().isEmpty()) return "всегда";
        Map<String, String> v = parse(cond);
        Def d = DEFS.get(v.get("type"));
        // An unknown type is shown as the raw string, without changes.
        if (d == null) return cond;
        StringBuilder b = new StringBuilder();
        if ("1".equals(v.get("not"))) b.append("НЕ ");
        b.append(d.title.toLowerCase(Locale.ROOT));
        for (String[] f : d.fields) {
            String x = v.get(f[0]);
            if ("op".equals(f[2]))
                for (String[] o : OPS) if (o[0].equals(x)) x = o[1];
            b.append(' ').append(x);
        }
        return b.toString();
    }
}
