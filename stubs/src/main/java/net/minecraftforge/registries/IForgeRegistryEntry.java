// Stand-in for Forge 1.12.2's IForgeRegistryEntry: only what the mod calls.
package net.minecraftforge.registries;

public interface IForgeRegistryEntry<V> {
    abstract class Impl<T> implements IForgeRegistryEntry<T> {}
}
