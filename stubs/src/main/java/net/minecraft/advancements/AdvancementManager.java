// Stand-in for Minecraft 1.12.2's AdvancementManager: only what the mod calls.
package net.minecraft.advancements;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.TextComponentTranslation;

/** The stand-in loads only the advancements the mod names (its examples for a subworld and a quest task). */
public class AdvancementManager {
    private final Map<ResourceLocation, Advancement> advancements = new HashMap<>();

    public AdvancementManager() {
        for (String path : new String[]{"story/mine_stone", "story/mine_diamond", "story/enter_the_nether"}) {
            ResourceLocation id = new ResourceLocation("minecraft", path);
            advancements.put(id, new Advancement(id,
                    new DisplayInfo(new TextComponentTranslation("advancements." + path.replace('/', '.') + ".title"))));
        }
    }

    public Advancement func_192778_a(ResourceLocation id) {
        return advancements.get(id);
    }
}
