// Stand-in for Minecraft 1.12.2's TileEntity: only what the mod calls.
package net.minecraft.tileentity;

public abstract class TileEntity {
}
