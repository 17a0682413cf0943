// Stand-in for Forge 1.12.2's MessageContext: only what the mod calls.
package net.minecraftforge.fml.common.network.simpleimpl;

import net.minecraft.network.NetHandlerPlayServer;
import net.minecraftforge.fml.relauncher.Side;

public class MessageContext {
    /** The side that received the message. */
    public final Side side;
    private final NetHandlerPlayServer serverHandler;

    public MessageContext(NetHandlerPlayServer serverHandler, Side side) {
        this.serverHandler = serverHandler;
        this.side = side;
    }

    /** The sending player's connection (its player is field_147369_b). */
    public NetHandlerPlayServer getServerHandler() {
        return serverHandler;
    }
}
