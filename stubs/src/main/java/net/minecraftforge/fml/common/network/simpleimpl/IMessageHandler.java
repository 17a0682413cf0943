// Stand-in for Forge 1.12.2's IMessageHandler: only what the mod calls.
package net.minecraftforge.fml.common.network.simpleimpl;

public interface IMessageHandler<REQ extends IMessage, REPLY extends IMessage> {
    /** Handles a received message; a non-null reply goes back to the sender. */
    REPLY onMessage(REQ message, MessageContext ctx);
}
