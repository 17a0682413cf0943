// Stand-in for Minecraft 1.12.2's PropertyEnum: only what the mod calls.
package net.minecraft.block.properties;

public class PropertyEnum<T extends Enum<T> & Comparable<T>> implements IProperty<T> {
}
