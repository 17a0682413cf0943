// Stand-in for Minecraft 1.12.2's NBTTagInt: only what the mod calls.
package net.minecraft.nbt;

public class NBTTagInt extends NBTBase {
}
