// Stand-in for Minecraft 1.12.2's SPacketUpdateTileEntity: only what the mod calls.
package net.minecraft.network.play.server;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.INetHandler;
import net.minecraft.network.Packet;
import net.minecraft.util.math.BlockPos;

public class SPacketUpdateTileEntity implements Packet<INetHandler> {
    private final BlockPos blockPos;
    private final int tileEntityType;
    private final NBTTagCompound nbt;

    public SPacketUpdateTileEntity(BlockPos blockPos, int tileEntityType, NBTTagCompound nbt) {
        this.blockPos = blockPos;
        this.tileEntityType = tileEntityType;
        this.nbt = nbt;
    }

    public NBTTagCompound func_148857_g() {
        return nbt;
    }
}
