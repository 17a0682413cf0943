// Stand-in for Minecraft 1.12.2's PropertyDirection: only what the mod calls.
package net.minecraft.block.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.util.EnumFacing;

public class PropertyDirection extends PropertyEnum<EnumFacing> {
    protected PropertyDirection(String name, Collection<EnumFacing> values) {
        super(name, EnumFacing.class, values);
    }


    /**
     * Takes a java.util.function Predicate, where Minecraft's takes a Guava Predicate.
     */
    public static PropertyDirection func_177712_a(String name, Predicate<EnumFacing> filter) {
        List<EnumFacing> list = new ArrayList<>();
        for (EnumFacing f : EnumFacing.values()) if (filter.test(f)) list.add(f);
        return new PropertyDirection(name, list);
    }
}
