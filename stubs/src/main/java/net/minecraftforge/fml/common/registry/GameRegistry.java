// Stand-in for Forge 1.12.2's GameRegistry: only what the mod calls.
package net.minecraftforge.fml.common.registry;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.tileentity.TileEntity;

public class GameRegistry {
    private static final Map<String, Class<? extends TileEntity>> TILE_ENTITIES = new LinkedHashMap<>();

    /** key: the id saved in the tile entity's NBT ("drararia:market"). */
    public static void registerTileEntity(Class<? extends TileEntity> tileEntityClass, String key) {
        TILE_ENTITIES.put(key, tileEntityClass);
    }

    /** The tile entity class registered under that id, or null. */
    public static Class<? extends TileEntity> getTileEntityClass(String key) {
        return TILE_ENTITIES.get(key);
    }

    /** The id a tile entity class was registered under, or null. */
    public static String getTileEntityId(Class<? extends TileEntity> tileEntityClass) {
        for (Map.Entry<String, Class<? extends TileEntity>> e : TILE_ENTITIES.entrySet()) {
            if (e.getValue() == tileEntityClass) return e.getKey();
        }
        return null;
    }
}
