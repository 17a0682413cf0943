// Stand-in for Minecraft 1.12.2's ILootContainer: only what the mod calls.
package net.minecraft.world.storage.loot;

import javax.annotation.Nullable;

import net.minecraft.util.ResourceLocation;

public interface ILootContainer {
    /** The loot table still to be rolled, or null. */
    @Nullable
    ResourceLocation func_184276_b();
}
