// Stand-in for Minecraft 1.12.2's Potion: only what the mod calls.
package net.minecraft.potion;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.util.ResourceLocation;
import net.minecraftforge.registries.IForgeRegistryEntry;

public class Potion extends IForgeRegistryEntry.Impl<Potion> {
    /** Every potion effect by registry name, numeric ids in registration order from 1. */
    public static final Registry field_188414_b = new Registry();

    private final boolean bad;
    private String name = "";

    protected Potion(boolean isBadEffect, int liquidColor) {
        // The liquidColor argument is ignored here; Minecraft keeps it as the effect's colour.
        this.bad = isBadEffect;
    }

    public static Potion register(String name, boolean bad) {
        Potion p = new Potion(bad, 0);
        p.setRegistryName("minecraft", name);
        p.name = "effect." + name;
        field_188414_b.add(new ResourceLocation("minecraft", name), p);
        return p;
    }

    /** Translation key, e.g. "effect.speed". */
    public String func_76393_a() {
        return name;
    }

    public boolean func_76398_f() {
        return bad;
    }

    /** Instant effects act once; none of the stand-in's do. */
    public boolean func_76403_b() {
        return false;
    }

    public static int func_188409_a(Potion p) {
        return field_188414_b.ids.indexOf(p) + 1;
    }

    @Nullable
    public static Potion func_188412_a(int id) {
        return id >= 1 && id <= field_188414_b.ids.size() ? field_188414_b.ids.get(id - 1) : null;
    }

    public static final class Registry {
        private final Map<ResourceLocation, Potion> byName = new LinkedHashMap<>();
        private final List<Potion> ids = new ArrayList<>();

        void add(ResourceLocation key, Potion p) {
            byName.put(key, p);
            ids.add(p);
        }

        public Set<ResourceLocation> func_148742_b() {
            return byName.keySet();
        }

        @Nullable
        public Potion func_82594_a(ResourceLocation key) {
            return byName.get(key);
        }
    }
}
