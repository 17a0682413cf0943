// Stand-in for Forge 1.12.2's ForgeChunkManager: only what the mod calls.
package net.minecraftforge.common;

public class ForgeChunkManager {
    public static class Ticket {
    }
}
