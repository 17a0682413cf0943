// Stand-in for Minecraft 1.12.2's RenderManager: only what the mod calls (renders nothing).
package net.minecraft.client.renderer.entity;

import net.minecraft.entity.Entity;

/**
 * Both render methods are empty; the game draws the entity there.
 */
public class RenderManager {
    public double field_78730_l;
    public double field_78731_m;
    public double field_78728_n;
    public float field_78735_i;
    public float field_78732_j;
    private boolean renderShadow = true;

    public void func_178633_a(boolean shadow) { renderShadow = shadow; }

    public void func_188391_a(Entity entity, double x, double y, double z, float yaw, float partialTicks,
                              boolean debugBoundingBox) { }

    public void func_188388_a(Entity entity, float partialTicks, boolean debugBoundingBox) { }
}
