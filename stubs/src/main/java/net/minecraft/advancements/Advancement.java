// Stand-in for Minecraft 1.12.2's Advancement: only what the mod calls.
package net.minecraft.advancements;

import net.minecraft.util.ResourceLocation;

public class Advancement {
    private final ResourceLocation id;
    private final DisplayInfo display;

    public Advancement(ResourceLocation id, DisplayInfo display) {
        this.id = id;
        this.display = display;
    }

    public ResourceLocation func_192067_g() {
        return id;
    }

    /** Title and look, or null for a hidden one. */
    public DisplayInfo func_192068_c() {
        return display;
    }
}
