// Stand-in for Minecraft 1.12.2's PropertyInteger: only what the mod calls.
package net.minecraft.block.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class PropertyInteger extends PropertyHelper<Integer> {
    /**
     * This is an unmodifiable list in ascending order, where the real class keeps an immutable
     * set.
     */
    private final Collection<Integer> values;

    protected PropertyInteger(String name, int min, int max) {
        super(name, Integer.class);
        if (min < 0 || max <= min) throw new IllegalArgumentException("Bad range for " + name + ": " + min + ".." + max);
        List<Integer> list = new ArrayList<>();
        for (int i = min; i <= max; i++) list.add(i);
        values = Collections.unmodifiableList(list);
    }

    public static PropertyInteger func_177719_a(String name, int min, int max) {
        return new PropertyInteger(name, min, max);
    }

    @Override
    public Collection<Integer> func_177700_c() {
        return values;
    }

    @Override
    public String func_177702_a(Integer value) {
        return value.toString();
    }
}
