// Stand-in for Minecraft 1.12.2's RegionFileCache: only what the mod calls.
package net.minecraft.world.chunk.storage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/** Open region files by path: worldDir/region/r.X.Z.mca. */
public class RegionFileCache {
    private static final Map<File, RegionFile> CACHE = new HashMap<>();

    public static synchronized RegionFile func_76550_a(File worldDir, int chunkX, int chunkZ) {
        File file = new File(new File(worldDir, "region"), "r." + (chunkX >> 5) + "." + (chunkZ >> 5) + ".mca")
                .getAbsoluteFile();
        // There is no limit on open files; Minecraft closes them all once 256 are open.
        return CACHE.computeIfAbsent(file, RegionFile::new);
    }

    /** Forgets the open region files of a world folder (the world unloaded), so a later load reads the files anew. */
    public static synchronized void drop(File worldDir) {
        File region = new File(worldDir, "region").getAbsoluteFile();
        CACHE.keySet().removeIf(f -> region.equals(f.getParentFile()));
    }

    @Nullable
    public static DataInputStream func_76549_c(File worldDir, int chunkX, int chunkZ) {
        return func_76550_a(worldDir, chunkX, chunkZ).func_76704_a(chunkX & 31, chunkZ & 31);
    }

    public static DataOutputStream func_76552_d(File worldDir, int chunkX, int chunkZ) {
        return func_76550_a(worldDir, chunkX, chunkZ).func_76710_b(chunkX & 31, chunkZ & 31);
    }

    public static boolean func_191064_f(File worldDir, int chunkX, int chunkZ) {
        File file = new File(new File(worldDir, "region"), "r." + (chunkX >> 5) + "." + (chunkZ >> 5) + ".mca");
        if (!file.isFile()) return false;
        return func_76550_a(worldDir, chunkX, chunkZ).func_76709_c(chunkX & 31, chunkZ & 31);
    }
}
