// Stand-in for Minecraft 1.12.2's PropertyBool: only what the mod calls.
package net.minecraft.block.properties;

public class PropertyBool implements IProperty<Boolean> {
}
