// Stand-in for Minecraft 1.12.2's NetworkManager: only what the mod calls.
package net.minecraft.network;

/** The channel of one connection; what is sent goes to its player's handler, which prints it. */
public class NetworkManager {
    private NetHandlerPlayServer handler;

    /** The handler packets on this channel are shown through. */
    public void setNetHandler(NetHandlerPlayServer handler) {
        this.handler = handler;
    }

    public void func_179290_a(Packet<?> packet) {
        // Prints instead of writing to a channel as Minecraft does.
        if (handler != null) {
            handler.func_147359_a(packet);
        } else {
            standin.Out.stream.println("[?] <- " + NetHandlerPlayServer.describe(packet));
            standin.Out.stream.flush();
        }
    }
}
