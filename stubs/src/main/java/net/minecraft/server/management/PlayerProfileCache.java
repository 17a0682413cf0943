// Stand-in for Minecraft 1.12.2's PlayerProfileCache: only what the mod calls.
package net.minecraft.server.management;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

/** Profiles of players who have been on the server. */
public class PlayerProfileCache {
    private final Map<String, GameProfile> byName = new LinkedHashMap<>();

    /** Remembers a profile. */
    public void func_152649_a(GameProfile profile) {
        // This cache is kept in memory only, while Minecraft also saves it to usercache.json.
        byName.put(profile.getName().toLowerCase(Locale.ROOT), profile);
    }

    /** Profile by name, ignoring case; null when never seen. */
    public GameProfile func_152655_a(String name) {
        return name == null ? null : byName.get(name.toLowerCase(Locale.ROOT));
    }

    /** Profile by UUID; null when never seen. */
    public GameProfile func_152652_a(UUID id) {
        for (GameProfile p : byName.values()) {
            if (p.getId().equals(id)) return p;
        }
        return null;
    }

    /** Names of all remembered players. */
    public String[] func_152654_a() {
        String[] out = new String[byName.size()];
        int i = 0;
        for (GameProfile p : byName.values()) out[i++] = p.getName();
        return out;
    }
}
