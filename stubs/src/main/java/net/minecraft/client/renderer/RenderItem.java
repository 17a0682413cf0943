// Stand-in for Minecraft 1.12.2's RenderItem: only what the mod calls (renders nothing).
package net.minecraft.client.renderer;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

/**
 * Draws nothing, and func_184393_a returns null where the game returns a baked model.
 */
public class RenderItem {
    public void func_181564_a(ItemStack stack, ItemCameraTransforms.TransformType type) { }

    public void func_180450_b(ItemStack stack, int x, int y) { }

    public void func_175030_a(FontRenderer font, ItemStack stack, int x, int y) { }

    public IBakedModel func_184393_a(ItemStack stack, World world, EntityLivingBase entity) { return null; }
}
