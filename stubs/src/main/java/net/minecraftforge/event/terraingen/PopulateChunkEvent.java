// Stand-in for Forge 1.12.2's PopulateChunkEvent: only what the mod calls.
package net.minecraftforge.event.terraingen;

import net.minecraft.world.World;
import net.minecraftforge.fml.common.eventhandler.Event;

/** Chunk decoration around (chunkX, chunkZ). */
public class PopulateChunkEvent extends Event {
    private final World world;
    private final int chunkX;
    private final int chunkZ;

    public PopulateChunkEvent(World world, int chunkX, int chunkZ) {
        this.world = world;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
    }

    public World getWorld() {
        return world;
    }

    public int getChunkX() {
        return chunkX;
    }

    public int getChunkZ() {
        return chunkZ;
    }

    /** Fired after the chunk was decorated. */
    public static class Post extends PopulateChunkEvent {
        public Post(World world, int chunkX, int chunkZ) {
            super(world, chunkX, chunkZ);
        }
    }
}
