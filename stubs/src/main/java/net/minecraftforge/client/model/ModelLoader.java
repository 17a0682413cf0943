// Stand-in for Forge 1.12.2's ModelLoader: only what the mod calls (remembers the registrations).
package net.minecraftforge.client.model;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.client.renderer.block.model.ModelResourceLocation;
import net.minecraft.client.renderer.block.statemap.IStateMapper;
import net.minecraft.item.Item;

public class ModelLoader {
    /**
     * Nothing reads these maps, so registrations never reach model baking, unlike in Forge.
     */
    private static final Map<Item, Map<Integer, ModelResourceLocation>> ITEM_MODELS = new HashMap<>();
    private static final Map<Block, IStateMapper> STATE_MAPPERS = new HashMap<>();

    public static void setCustomModelResourceLocation(Item item, int metadata, ModelResourceLocation model) {
        ITEM_MODELS.computeIfAbsent(item, k -> new HashMap<>()).put(metadata, model);
    }

    public static void setCustomStateMapper(Block block, IStateMapper mapper) {
        STATE_MAPPERS.put(block, mapper);
    }
}
