// Stand-in for Minecraft 1.12.2's PropertyEnum: only what the mod calls.
package net.minecraft.block.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

public class PropertyEnum<T extends Enum<T>> extends PropertyHelper<T> {
    private final Collection<T> values;

    protected PropertyEnum(String name, Class<T> valueClass, Collection<T> allowed) {
        super(name, valueClass);
        values = Collections.unmodifiableList(new ArrayList<>(allowed));
    }

    public static <T extends Enum<T>> PropertyEnum<T> func_177709_a(String name, Class<T> clazz) {
        return func_177708_a(name, clazz, t -> true);
    }

    public static <T extends Enum<T>> PropertyEnum<T> func_177708_a(String name, Class<T> clazz, Predicate<T> filter) {
        List<T> list = new ArrayList<>();
        for (T t : clazz.getEnumConstants()) if (filter.test(t)) list.add(t);
        return new PropertyEnum<>(name, clazz, list);
    }

    @Override
    public Collection<T> func_177700_c() {
        return values;
    }

    @Override
    public String func_177702_a(T value) {
        // Minecraft takes the value's IStringSerializable name and rejects duplicates; this stub
        // lowercases the constant name, so UPPER gives upper.
        return value.name().toLowerCase(Locale.ROOT);
    }
}
