// Stand-in for Minecraft 1.12.2's NetHandlerPlayClient: only what the mod calls (sends nothing).
package net.minecraft.client.network;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.network.Packet;

public class NetHandlerPlayClient {
    /**
     * The list stays empty, because nothing here ever adds to it.
     */
    private final List<NetworkPlayerInfo> playerInfos = new ArrayList<>();

    public Collection<NetworkPlayerInfo> func_175106_d() { return playerInfos; }

    @SuppressWarnings("rawtypes")
    public void func_147297_a(Packet packet) { }
}
