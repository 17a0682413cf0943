// Stand-in for Forge 1.12.2's UsernameCache: only what the mod calls.
package net.minecraftforge.common;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

/** Last known names of players by UUID; filled when players log in, kept in the run folder's usernamecache.json. */
public class UsernameCache {
    private static final Map<UUID, String> MAP = Collections.synchronizedMap(new LinkedHashMap<>());
    private static File file;

    /** Points the cache at its file (the launcher's run folder) and reads what it holds. */
    public static void load(File f) {
        file = f;
        MAP.clear();
        try {
            if (f.isFile()) MAP.putAll(new Gson().<Map<UUID, String>>fromJson(
                    new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8),
                    new TypeToken<Map<UUID, String>>() { }.getType()));
        } catch (Exception e) {
            System.err.println("usernamecache.json unreadable: " + e);
        }
    }

    public static void setUsername(UUID uuid, String name) {
        // Writes at once on every call; Forge rejects null, skips unchanged names and saves
        // off-thread.
        MAP.put(uuid, name);
        if (file == null) return;
        try {
            Files.write(file.toPath(), new Gson().toJson(getMap()).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            System.err.println("usernamecache.json not written: " + e);
        }
    }

    public static boolean removeUsername(UUID uuid) {
        return MAP.remove(uuid) != null;
    }

    @Nullable
    public static String getLastKnownUsername(UUID uuid) {
        return MAP.get(uuid);
    }

    public static boolean containsUUID(UUID uuid) {
        return MAP.containsKey(uuid);
    }

    /** A copy of the whole cache. */
    public static Map<UUID, String> getMap() {
        synchronized (MAP) {
            return new LinkedHashMap<>(MAP);
        }
    }
}
