// Stand-in for Minecraft 1.12.2's Biome: only what the mod calls.
package net.minecraft.world.biome;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.entity.EnumCreatureType;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.registries.IForgeRegistryEntry;

public class Biome extends IForgeRegistryEntry.Impl<Biome> {
    /** Name lookup over all biomes. */
    public static final NameRegistry field_185377_q = new NameRegistry();

    private static final List<Biome> ALL = new ArrayList<>();
    private static final Map<String, Integer> VANILLA_IDS = new HashMap<>();

    static {
        VANILLA_IDS.put("plains", 1);
        VANILLA_IDS.put("field_76772_c", 1);
        VANILLA_IDS.put("hell", 8);
        VANILLA_IDS.put("nether", 8);
        VANILLA_IDS.put("sky", 9);
        VANILLA_IDS.put("end", 9);
        VANILLA_IDS.put("void", 127);
    }

    private int id = -1;

    public Biome() {
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    private static void touchVanilla() {
        try {
            Class.forName("net.minecraft.init.Biomes");
        } catch (ClassNotFoundException ignored) {
            // no vanilla biomes
        }
    }

    /** Numeric id of a biome: the vanilla id for known names, else the next free one from 40. */
    public static int func_185362_a(Biome biome) {
        if (biome == null) return -1;
        synchronized (ALL) {
            // Ids are handed out here on first request and depend on the order of asking, unlike
            // Minecraft, where the biome registry fixes each id when the biome is registered.
            if (biome.id < 0) {
                ResourceLocation name = biome.getRegistryName();
                Integer known = name == null ? null : VANILLA_IDS.get(name.func_110623_a());
                int candidate = known != null && byIdRaw(known) == null ? known : 40;
                while (byIdRaw(candidate) != null) candidate++;
                biome.id = candidate;
            }
            return biome.id;
        }
    }

    @Nullable
    private static Biome byIdRaw(int id) {
        for (Biome b : ALL) if (b.id == id) return b;
        return null;
    }

    @Nullable
    public static Biome func_150568_d(int id) {
        touchVanilla();
        synchronized (ALL) {
            for (Biome b : ALL) func_185362_a(b);
            return byIdRaw(id);
        }
    }

    public static Biome func_180276_a(int id, Biome fallback) {
        Biome b = func_150568_d(id);
        return b == null ? fallback : b;
    }

    /**
     * Always returns a new empty list, unlike Minecraft, whose biome returns its own spawn list
     * for the creature type.
     */
    public List<SpawnListEntry> func_76747_a(EnumCreatureType type) {
        return new ArrayList<>();
    }

    public static class SpawnListEntry {
    }

    /** Biomes by registry name. */
    public static class NameRegistry {
        @Nullable
        public Biome func_82594_a(ResourceLocation name) {
            touchVanilla();
            synchronized (ALL) {
                for (Biome b : ALL) if (name.equals(b.getRegistryName())) return b;
            }
            return null;
        }
    }
}
