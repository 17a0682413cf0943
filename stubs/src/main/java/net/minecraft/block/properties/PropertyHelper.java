// Stand-in for Minecraft 1.12.2's PropertyHelper: the shared part of the block properties.
package net.minecraft.block.properties;

/**
 * Unlike the real class, this defines no equals or hashCode, so properties compare by identity.
 */
public abstract class PropertyHelper<T extends Comparable<T>> implements IProperty<T> {
    private final String name;
    private final Class<T> valueClass;

    protected PropertyHelper(String name, Class<T> valueClass) {
        this.name = name;
        this.valueClass = valueClass;
    }

    @Override
    public String func_177701_a() {
        return name;
    }

    @Override
    public Class<T> func_177699_b() {
        return valueClass;
    }

    @Override
    public String toString() {
        return name + "=" + func_177700_c();
    }
}
