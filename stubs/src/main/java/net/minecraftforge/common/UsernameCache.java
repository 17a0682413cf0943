// Stand-in for Forge 1.12.2's UsernameCache: only what the mod calls.
package net.minecraftforge.common;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

/** Last known names of players by UUID; filled when players log in. */
public class UsernameCache {
    private static final Map<UUID, String> MAP = Collections.synchronizedMap(new LinkedHashMap<>());

    public static void setUsername(UUID uuid, String name) {
        MAP.put(uuid, name);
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
