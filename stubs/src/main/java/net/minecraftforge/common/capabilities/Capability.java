// Stand-in for Forge 1.12.2's Capability: only what the mod calls.
package net.minecraftforge.common.capabilities;

/** A typed key for what a tile entity can expose (e.g. its item handler). */
public class Capability<T> {
    /** The instance typed as the caller's generic T. */
    @SuppressWarnings("unchecked")
    public <R> R cast(T instance) {
        return (R) instance;
    }
}
