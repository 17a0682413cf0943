// Stand-in for Forge 1.12.2's FMLCommonHandler: only what the mod calls.
package net.minecraftforge.fml.common;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.relauncher.Side;

/** A dedicated server: the side is always SERVER. */
public class FMLCommonHandler {
    private static final FMLCommonHandler INSTANCE = new FMLCommonHandler();

    /** The running server; the launcher sets it. */
    public static MinecraftServer server;

    public static FMLCommonHandler instance() {
        return INSTANCE;
    }

    public MinecraftServer getMinecraftServerInstance() {
        return server;
    }

    public Side getSide() {
        return Side.SERVER;
    }

    /**
     * Fixed here; Forge answers by the calling thread.
     */
    public Side getEffectiveSide() {
        return Side.SERVER;
    }
}
