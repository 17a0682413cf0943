// Stand-in for Forge 1.12.2's MessageContext: only what the mod calls.
package net.minecraftforge.fml.common.network.simpleimpl;

public class MessageContext {
}
