// Stand-in for Forge 1.12.2's FMLNetworkEvent: only what the mod calls.
package net.minecraftforge.fml.common.network;

import net.minecraft.network.NetworkManager;
import net.minecraftforge.fml.common.eventhandler.Event;

/**
 * Holds only the connection; Forge's event is generic and also carries the connection's net
 * handler.
 */
public class FMLNetworkEvent extends Event {
    private final NetworkManager manager;

    public FMLNetworkEvent(NetworkManager manager) {
        this.manager = manager;
    }

    /** The connection the event is about. */
    public NetworkManager getManager() {
        return manager;
    }

    public static class ClientDisconnectionFromServerEvent extends FMLNetworkEvent {
        public ClientDisconnectionFromServerEvent(NetworkManager manager) {
            super(manager);
        }
    }

    public static class ServerConnectionFromClientEvent extends FMLNetworkEvent {
        public ServerConnectionFromClientEvent(NetworkManager manager) {
            super(manager);
        }
    }
}
