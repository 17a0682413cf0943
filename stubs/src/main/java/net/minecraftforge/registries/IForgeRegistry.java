// Stand-in for Forge 1.12.2's IForgeRegistry: only what the mod calls.
package net.minecraftforge.registries;

public interface IForgeRegistry<V extends IForgeRegistryEntry<V>> {
}
