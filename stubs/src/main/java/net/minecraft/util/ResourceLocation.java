// Stand-in for Minecraft 1.12.2's ResourceLocation: "domain:path", lower-cased, default domain minecraft.
package net.minecraft.util;

import java.util.Locale;

/**
 * Equality, hashing and ordering go by domain, then path.
 */
public class ResourceLocation implements Comparable<ResourceLocation> {
    protected final String field_110626_a;
    protected final String field_110625_b;

    public ResourceLocation(String location) {
        this(split(location));
    }

    public ResourceLocation(String domain, String path) {
        this(new String[]{domain, path});
    }

    private ResourceLocation(String[] parts) {
        this.field_110626_a = parts[0] == null || parts[0].isEmpty() ? "minecraft" : parts[0].toLowerCase(Locale.ROOT);
        this.field_110625_b = parts[1].toLowerCase(Locale.ROOT);
    }

    private static String[] split(String location) {
        int i = location.indexOf(':');
        if (i < 0) return new String[]{"minecraft", location};
        // Keeps a one-letter domain, so "a:b" gives a:b, where Minecraft needs two letters and
        // gives minecraft:b.
        return new String[]{location.substring(0, i), location.substring(i + 1)};
    }

    public String func_110623_a() {
        return field_110625_b;
    }

    public String func_110624_b() {
        return field_110626_a;
    }

    @Override
    public String toString() {
        return field_110626_a + ":" + field_110625_b;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ResourceLocation)) return false;
        ResourceLocation r = (ResourceLocation) o;
        return field_110626_a.equals(r.field_110626_a) && field_110625_b.equals(r.field_110625_b);
    }

    @Override
    public int hashCode() {
        return 31 * field_110626_a.hashCode() + field_110625_b.hashCode();
    }

    @Override
    public int compareTo(ResourceLocation o) {
        int c = field_110626_a.compareTo(o.field_110626_a);
        return c != 0 ? c : field_110625_b.compareTo(o.field_110625_b);
    }
}
