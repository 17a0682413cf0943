// Stand-in for Forge 1.12.2's IForgeRegistryEntry: only what the mod calls.
package net.minecraftforge.registries;

import net.minecraft.util.ResourceLocation;

public interface IForgeRegistryEntry<V> {
    V setRegistryName(ResourceLocation name);

    ResourceLocation getRegistryName();

    abstract class Impl<V> implements IForgeRegistryEntry<V> {
        private ResourceLocation registryName;

        /** "domain:path"; a bare path gets the domain "minecraft". Can be set only once. */
        @SuppressWarnings("unchecked")
        public V setRegistryName(String name) {
            if (registryName != null) {
                throw new IllegalStateException("Registry name already set: " + registryName + " (new: " + name + ")");
            }
            // A bare path gets minecraft here; Forge takes the active mod's id.
            registryName = new ResourceLocation(name);
            return (V) this;
        }

        public V setRegistryName(String domain, String path) {
            return setRegistryName(domain + ":" + path);
        }

        public V setRegistryName(ResourceLocation name) {
            return setRegistryName(name.toString());
        }

        public ResourceLocation getRegistryName() {
            return registryName;
        }
    }
}
