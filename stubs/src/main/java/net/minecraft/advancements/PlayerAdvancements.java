// Stand-in for Minecraft 1.12.2's PlayerAdvancements: only what the mod calls.
package net.minecraft.advancements;

import java.util.HashMap;
import java.util.Map;

/** One player's progress per advancement. */
public class PlayerAdvancements {
    private final Map<Advancement, AdvancementProgress> progress = new HashMap<>();

    public AdvancementProgress func_192747_a(Advancement advancement) {
        return progress.computeIfAbsent(advancement, a -> new AdvancementProgress());
    }
}
