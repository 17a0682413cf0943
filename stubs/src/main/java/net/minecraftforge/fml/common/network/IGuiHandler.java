// Stand-in for Forge 1.12.2's IGuiHandler: only what the mod calls.
package net.minecraftforge.fml.common.network;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.world.World;

public interface IGuiHandler {
    /** The server-side container for GUI id, or null. */
    Object getServerGuiElement(int id, EntityPlayer player, World world, int x, int y, int z);

    /** The client-side screen for GUI id, or null. */
    Object getClientGuiElement(int id, EntityPlayer player, World world, int x, int y, int z);
}
