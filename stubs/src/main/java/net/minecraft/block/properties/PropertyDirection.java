// Stand-in for Minecraft 1.12.2's PropertyDirection: only what the mod calls.
package net.minecraft.block.properties;

import net.minecraft.util.EnumFacing;

public class PropertyDirection extends PropertyEnum<EnumFacing> {
}
