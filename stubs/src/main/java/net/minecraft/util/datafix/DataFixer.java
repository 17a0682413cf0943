// Stand-in for Minecraft 1.12.2's DataFixer. Nothing needs upgrading here: data passes unchanged.
package net.minecraft.util.datafix;

import net.minecraft.nbt.NBTTagCompound;

public class DataFixer {
    public NBTTagCompound func_188257_a(FixTypes type, NBTTagCompound compound) {
        return compound;
    }
}
