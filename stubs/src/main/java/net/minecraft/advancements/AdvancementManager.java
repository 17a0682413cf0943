// Stand-in for Minecraft 1.12.2's AdvancementManager: only what the mod calls.
package net.minecraft.advancements;

import net.minecraft.util.ResourceLocation;

/** The stand-in loads no advancements, so a lookup finds none. */
public class AdvancementManager {
    public Advancement func_192778_a(ResourceLocation id) {
        return null;
    }
}
