// Stand-in for Forge 1.12.2's NetworkDispatcher: only what the mod calls.
package net.minecraftforge.fml.common.network.handshake;

import java.util.Map;

import net.minecraft.network.NetworkManager;

/** No handshake here: there is never a dispatcher, so a client's mod list is unknown. */
public class NetworkDispatcher {
    public static NetworkDispatcher get(NetworkManager manager) {
        return null;
    }

    /** Mod id to version as the client reported it. */
    public Map<String, String> getModList() {
        return null;
    }
}
