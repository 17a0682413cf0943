// Stand-in for Forge 1.12.2's ForgeHooksClient: only what the mod calls.
package net.minecraftforge.client;

import net.minecraft.util.BlockRenderLayer;

public class ForgeHooksClient {
    private static final ThreadLocal<BlockRenderLayer> RENDER_LAYER = new ThreadLocal<>();

    public static void setRenderLayer(BlockRenderLayer layer) { RENDER_LAYER.set(layer); }
}
