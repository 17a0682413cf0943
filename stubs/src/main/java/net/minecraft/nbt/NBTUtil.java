// Stand-in for Minecraft 1.12.2's NBTUtil: only what the mod calls.
package net.minecraft.nbt;

public class NBTUtil {
}
