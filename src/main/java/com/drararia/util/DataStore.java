package com.drararia.util;

import com.drararia.DraraRia;

import java.io.File;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.DimensionManager;

/**
 * Per-world data directory: {@code <world>/drararia/}.
 */
public final class DataStore {

    /**
     * Null until init() runs and again after shutdown(); dir() fills it lazily on next use.
     */
    private static File worldDir;

    private DataStore() {
    }

    /** Locate the current world's save folder and create the data folder inside it. */
    public static void init(MinecraftServer server) {
        File root = null;
        try {
            root = DimensionManager.getCurrentSaveRootDirectory();
        } catch (Throwable t) {
            DraraRia.LOG.warn("DimensionManager недоступен: {}", t.toString());
        }
        if (root == null && server != null) {
            root = server.func_71209_f(server.func_71270_I());
        }
        if (root == null) {
            root = new File(".");
        }
        worldDir = new File(root, "drararia");
        if (!worldDir.exists() && !worldDir.mkdirs()) {
            DraraRia.LOG.error("Не удалось создать папку данных {}", worldDir);
        }
    }

    public static File dir() {
        if (worldDir == null) {
            // The server may be null here, in which case init() still falls back to the working
            // directory.
            init(PlayerUtil.server());
        }
        return worldDir;
    }

    public static File file(String name) {
        return new File(dir(), name);
    }

    /**
     * <p>The root of the world save folder ({@code <world>/}).</p>
     */
    public static File worldRoot() {
        // dir() never returns null after init(), so this yields the folder that holds "drararia".
        File d = dir();
        return d == null ? null : d.getParentFile();
    }

    public static void shutdown() {
        worldDir = null;
    }
}
