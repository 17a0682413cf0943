// Stand-in for Forge 1.12.2's ChunkDataEvent: only what the mod calls.
package net.minecraftforge.event.world;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.chunk.Chunk;

/** A chunk's NBT was read (Load) or is being written (Save); the tag is editable. */
public class ChunkDataEvent extends WorldEvent {
    private final Chunk chunk;
    private final NBTTagCompound data;

    public ChunkDataEvent(Chunk chunk, NBTTagCompound data) {
        super(chunk.func_177412_p());
        this.chunk = chunk;
        this.data = data;
    }

    public Chunk getChunk() {
        return chunk;
    }

    public NBTTagCompound getData() {
        return data;
    }

    public static class Load extends ChunkDataEvent {
        public Load(Chunk chunk, NBTTagCompound data) {
            super(chunk, data);
        }
    }

    public static class Save extends ChunkDataEvent {
        public Save(Chunk chunk, NBTTagCompound data) {
            super(chunk, data);
        }
    }
}
