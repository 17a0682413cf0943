// Stand-in for Forge 1.12.2's FMLNetworkEvent: only what the mod calls.
package net.minecraftforge.fml.common.network;

import net.minecraftforge.fml.common.eventhandler.Event;

public class FMLNetworkEvent extends Event {
    public static class ClientDisconnectionFromServerEvent extends FMLNetworkEvent {
    }
    public static class ServerConnectionFromClientEvent extends FMLNetworkEvent {
    }
}
