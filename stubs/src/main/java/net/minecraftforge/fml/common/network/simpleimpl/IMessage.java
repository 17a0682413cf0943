// Stand-in for Forge 1.12.2's IMessage: only what the mod calls.
package net.minecraftforge.fml.common.network.simpleimpl;

public interface IMessage {
}
