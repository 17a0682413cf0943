// Stand-in for Forge 1.12.2's IGuiHandler: only what the mod calls.
package net.minecraftforge.fml.common.network;

public interface IGuiHandler {
}
