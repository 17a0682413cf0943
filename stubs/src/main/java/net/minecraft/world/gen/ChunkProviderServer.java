// Stand-in for Minecraft 1.12.2's ChunkProviderServer: only what the mod calls.
package net.minecraft.world.gen;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.world.WorldServer;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.IChunkProvider;
import net.minecraft.world.chunk.storage.IChunkLoader;

/**
 * The chunks a server world has loaded. Blocks live in the world itself; a chunk is loaded only when
 * asked for here, and a generated or stored chunk then copies its blocks into the world.
 */
public class ChunkProviderServer implements IChunkProvider {
    public final IChunkLoader field_73247_e;
    public final IChunkGenerator field_186029_c;
    public final WorldServer field_73251_h;
    private final Map<Long, Chunk> loaded = new LinkedHashMap<>();
    /** Columns loaded before: their blocks stay in the world after an unload, so they are not read again. */
    private final java.util.Set<Long> seen = new java.util.HashSet<>();

    public ChunkProviderServer(WorldServer world, IChunkLoader loader, IChunkGenerator generator) {
        this.field_73251_h = world;
        this.field_73247_e = loader;
        this.field_186029_c = generator;
    }

    private static long key(int x, int z) {
        return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
    }

    /** The chunk if it is loaded, else null; never loads or generates. */
    @Override
    @Nullable
    public Chunk func_186026_b(int x, int z) {
        return loaded.get(key(x, z));
    }

    /** The loaded chunk, or the stored one loaded now; null if it was never saved. */
    @Nullable
    public Chunk func_186028_c(int x, int z) {
        Chunk chunk = func_186026_b(x, z);
        if (chunk != null) return chunk;
        if (seen.contains(key(x, z))) {
            chunk = new Chunk(field_73251_h, x, z);
            chunk.func_177446_d(true);
            add(chunk);
            return chunk;
        }
        try {
            chunk = field_73247_e.func_75815_a(field_73251_h, x, z);
        } catch (IOException e) {
            chunk = null;
        }
        if (chunk != null) add(chunk);
        return chunk;
    }

    /** Loads the chunk, generating it when it was never saved. */
    @Override
    public Chunk func_186025_d(int x, int z) {
        Chunk chunk = func_186028_c(x, z);
        if (chunk != null) return chunk;
        chunk = field_186029_c.func_185932_a(x, z);
        add(chunk);
        if (!chunk.func_177419_t()) {
            // Population runs at once, without waiting for the neighbouring chunks that
            // Minecraft's populate needs.
            field_186029_c.func_185931_b(x, z);
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                    new net.minecraftforge.event.terraingen.PopulateChunkEvent.Post(field_73251_h, x, z));
            chunk.func_177446_d(true);
        }
        chunk.func_76630_e();
        return chunk;
    }

    private void add(Chunk chunk) {
        loaded.put(key(chunk.field_76635_g, chunk.field_76647_h), chunk);
        seen.add(key(chunk.field_76635_g, chunk.field_76647_h));
        chunk.func_76631_c();
    }

    @Override
    public boolean func_191062_e(int x, int z) {
        return loaded.containsKey(key(x, z)) || field_73247_e.func_191063_a(x, z);
    }

    public int func_73152_e() {
        return loaded.size();
    }

    public Collection<Chunk> func_189548_a() {
        return Collections.unmodifiableCollection(new ArrayList<>(loaded.values()));
    }


    /** Unloads a chunk (its blocks stay in the world). */
    public void func_189549_a(Chunk chunk) {
        // This unloads at once and saves nothing; Minecraft only queues the chunk and saves it
        // when the queue is processed.
        if (loaded.remove(key(chunk.field_76635_g, chunk.field_76647_h)) != null) chunk.func_76623_d();
    }

    public void func_73240_a() {
        for (Chunk c : new ArrayList<>(loaded.values())) func_189549_a(c);
    }

}
