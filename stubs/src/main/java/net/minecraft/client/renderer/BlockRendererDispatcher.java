// Stand-in for Minecraft 1.12.2's BlockRendererDispatcher: only what the mod calls (renders nothing).
package net.minecraft.client.renderer;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;

public class BlockRendererDispatcher {
    public boolean func_175018_a(IBlockState state, BlockPos pos, IBlockAccess world, BufferBuilder buffer) { return false; }

    public void func_175016_a(IBlockState state, float brightness) { }

    /**
     * Null here, while Minecraft returns a model for any state.
     */
    public IBakedModel func_184389_a(IBlockState state) { return null; }
}
