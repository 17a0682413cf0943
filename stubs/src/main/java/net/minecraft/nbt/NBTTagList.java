// Stand-in for Minecraft 1.12.2's NBTTagList: only what the mod calls.
package net.minecraft.nbt;

public class NBTTagList extends NBTBase {
}
