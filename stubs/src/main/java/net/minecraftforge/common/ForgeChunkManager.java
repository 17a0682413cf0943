// Stand-in for Forge 1.12.2's ForgeChunkManager: only what the mod calls.
package net.minecraftforge.common;

import java.util.Collections;
import java.util.Map;

import net.minecraft.util.math.ChunkPos;
import net.minecraft.world.World;

/** Chunk-loading tickets. No mod hands out tickets here, so there are none to list or release. */
public class ForgeChunkManager {
    public static Map<ChunkPos, Ticket> getPersistentChunksFor(World world) {
        return Collections.emptyMap();
    }

    /**
     * Does nothing here; Forge unforces the ticket's chunks.
     */
    public static void releaseTicket(Ticket ticket) {
    }

    public static class Ticket {
    }
}
